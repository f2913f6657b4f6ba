/*
 * Runs on screen broadcasts: each one triggers KeepAliveReceiver.start, and screen-on or unlock
 * brings MainActivity forward when a token is stored and no maintenance period is running.
 */
package cn.syraro.watch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        KeepAliveReceiver.start(context);
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) || Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            Api api = new Api(context);//屏幕亮后openapp
            // maintenance-until is wall-clock milliseconds; the default of 0 means no maintenance
            // period.
            if (!api.token().isEmpty() && api.prefs.getLong("maintenance-until", 0) <= System.currentTimeMillis())
                try {
                    // NEW_TASK is needed to start an activity from a receiver context. A failed
                    // launch is ignored.
                    context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                } catch (RuntimeException ignored) {
                }
        }
    }
}

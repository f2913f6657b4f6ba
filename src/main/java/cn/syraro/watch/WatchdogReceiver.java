/*
 * Re-arms a repeating wake-up alarm and relaunches the main screen on certain device events. Every
 * broadcast received, including its own tick, calls KeepAliveReceiver.start and sets a one-shot
 * alarm 25 s ahead, so each tick schedules the next; screen-on, unlock, boot and package-replaced
 * broadcasts also schedule relaunches of MainActivity.
 */
package cn.syraro.watch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;

public final class WatchdogReceiver extends BroadcastReceiver {
    public static final String ACTION_TICK = "cn.syraro.watch.WATCHDOG_TICK";
    private static final long INTERVAL_MS = 25_000;
    private static final long[] RESTORE_DELAYS_MS = {0, 300, 900, 1_800};
    private static final AtomicLong RESTORE_SEQUENCE = new AtomicLong();

    public static void ensureService(final Context context) {
        if (context == null) return;
        KeepAliveReceiver.start(context.getApplicationContext());
    }

    public static void arm(final Context context) {
        if (context == null) return;
        final Context app = context.getApplicationContext();
        final AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        // The fixed request code and equal intent resolve to one PendingIntent, so each arm
        // replaces the pending alarm rather than adding one.
        final PendingIntent intent = PendingIntent.getBroadcast(app, 3501,
                new Intent(app, WatchdogReceiver.class).setAction(ACTION_TICK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final long trigger = SystemClock.elapsedRealtime() + INTERVAL_MS;
        // canScheduleExactAlarms exists from Android 12 on; without that permission the alarm
        // falls back to an inexact one that may fire later than 25 s.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
            manager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, intent);
        } else {
            manager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    trigger, intent);
        }
    }

    private static void launchUi(final Context context) {
        // NEW_TASK is needed to start an activity from the application context; the other flags
        // reuse an existing instance and bring it forward.
        final Intent intent = new Intent(context.getApplicationContext(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            context.getApplicationContext().startActivity(intent);
        } catch (final RuntimeException ignored) {
            // A refused launch is ignored.
        }
    }

    public static void restoreUi(final Context context) {
        if (context == null) return;
        final Context app = context.getApplicationContext();
        final long sequence = RESTORE_SEQUENCE.incrementAndGet();
        final Handler handler = new Handler(Looper.getMainLooper());
        // Launches are posted at 0, 300, 900 and 1800 ms on the main thread; a later restoreUi
        // call cancels the rest of this burst by moving the sequence on.
        for (final long delay : RESTORE_DELAYS_MS) {
            handler.postDelayed(() -> {
                if (RESTORE_SEQUENCE.get() == sequence) launchUi(app);
            }, delay);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ensureService(context);
        arm(context);
        // A null action becomes the text "null", which matches none of the actions below.
        final String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (Intent.ACTION_SCREEN_ON.equals(action)
                || Intent.ACTION_USER_PRESENT.equals(action)
                || Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            restoreUi(context);
        }
    }
}

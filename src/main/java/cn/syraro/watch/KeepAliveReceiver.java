/*
 * Alarm receiver that restarts SyncService and GuardianService as foreground services and then
 * re-arms itself 45 seconds later, forming a repeating chain. schedule sets one exact wake-up
 * alarm that is allowed while idle; every call builds the same PendingIntent, so each call
 * replaces the pending alarm.
 */
package cn.syraro.watch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/** Restarts dispatch services after process death and otherwise-silent foreground eviction. */
public final class KeepAliveReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    start(context);
    schedule(context, 45_000);
  }

  static void start(Context context) {
    // With an empty token neither service starts, although onReceive still re-arms the alarm.
    if (new Api(context).token().isEmpty()) return;
    startService(context, SyncService.class);
    startService(context, GuardianService.class);
  }

  static void schedule(Context context, long delayMs) {
    AlarmManager alarm = context.getSystemService(AlarmManager.class);
    if (alarm == null) return;
    // Delays under 15 seconds are raised to 15, so a request of 5000 becomes 15000.
    alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + Math.max(15_000, delayMs), intent(context));
  }

  private static PendingIntent intent(Context context) {
    // The fixed request code 71 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each
    // call, which lets a new alarm replace the old one.
    return PendingIntent.getBroadcast(context, 71,
        new Intent(context, KeepAliveReceiver.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static void startService(Context context, Class<?> service) {
    try { context.startForegroundService(new Intent(context, service)); }
    catch (RuntimeException ignored) {}
  }
}

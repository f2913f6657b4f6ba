/*
 * Foreground service that keeps SyncService running. A main-thread pulse runs every 10 seconds. It
 * stops this service when the Api token is empty. Otherwise it starts SyncService, or stops and
 * restarts it when no ACTION_SYNC_OK broadcast has arrived for two minutes, and then pushes the
 * KeepAliveReceiver alarm 45 seconds out. onCreate posts a minimum-importance notification,
 * registers the broadcast receiver, takes a partial wake lock and starts the pulse; onDestroy
 * undoes these and arms a restart alarm.
 */
package cn.syraro.watch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

/** Minimal, non-interactive keepalive owner for the sync foreground service. */
public final class GuardianService extends Service {
  private static final String CHANNEL = "moshi_guardian";
  private static final int NOTIFICATION_ID = 74;
  public static final String ACTION_SYNC_OK = "cn.syraro.watch.SYNC_OK";
  private static final long SYNC_STALE_MS = 120_000;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Set at creation, so a fresh service gets a full two minutes before its first recycle.
   */
  private long lastSyncOk = SystemClock.elapsedRealtime();
  /**
   * Starts at zero, and elapsedRealtime counts from boot, so the first recycle passes the guard
   * unless the device booted under two minutes ago.
   */
  private long lastRecycleAt;
  private PowerManager.WakeLock wakeLock;
  private BroadcastReceiver syncReceiver;

  private final Runnable pulse = new Runnable() {
    @Override public void run() {
      if (new Api(GuardianService.this).token().isEmpty()) {
        stopSelf();
        return;
      }
      if (SystemClock.elapsedRealtime() - lastSyncOk > SYNC_STALE_MS) recycleSync();
      else startSync();
      // Each pulse replaces the single shared alarm, so the alarm only fires once pulses have
      // stopped for 45 seconds.
      KeepAliveReceiver.schedule(GuardianService.this, 45_000);
      handler.postDelayed(this, 10_000);
    }
  };

  private void startSync() {
    try {
      // A failed start is swallowed, and the next pulse retries 10 seconds later.
      startForegroundService(new Intent(this, SyncService.class)
          .setAction(SyncService.ACTION_ENSURE_RUNNING));
    } catch (RuntimeException ignored) {
    }
  }

  private void recycleSync() {
    long now = SystemClock.elapsedRealtime();
    // Allows at most one recycle per two minutes. Resetting lastSyncOk gives the restarted worker
    // a fresh two-minute window, and the 800 ms delay separates the stop from the restart.
    if (now - lastRecycleAt < SYNC_STALE_MS) return;
    lastRecycleAt = now;
    lastSyncOk = now;
    Log.w("MoshiGuardian", "Sync worker unresponsive for 2 minutes; recycling SyncService");
    try { stopService(new Intent(this, SyncService.class)); } catch (RuntimeException ignored) {}
    handler.postDelayed(this::startSync, 800);
  }

  @Override public void onCreate() {
    super.onCreate();
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager != null) {
      NotificationChannel channel = new NotificationChannel(
          CHANNEL, "摩师终端守护", NotificationManager.IMPORTANCE_MIN);
      channel.setSound(null, null);
      channel.enableVibration(false);
      channel.setShowBadge(false);
      manager.createNotificationChannel(channel);
    }

    PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID,
        new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
        .setContentTitle("摩师终端在线")
        .setContentText("后台连接守护中")
        .setOngoing(true)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setContentIntent(contentIntent)
        .setShowWhen(false)
        .setOnlyAlertOnce(true)
        .setSound(null)
        .setVibrate(new long[0])
        .setPriority(Notification.PRIORITY_MIN);
    // Promotes the service to the foreground immediately, which Android requires of services
    // launched with startForegroundService, as KeepAliveReceiver does.
    startForeground(NOTIFICATION_ID, builder.build());

    syncReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        if (ACTION_SYNC_OK.equals(intent.getAction())) lastSyncOk = SystemClock.elapsedRealtime();
      }
    };
    IntentFilter syncFilter = new IntentFilter(ACTION_SYNC_OK);
    try {
      // The flag is passed from API 33 on, and RECEIVER_NOT_EXPORTED keeps other apps' broadcasts
      // out.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(syncReceiver, syncFilter, Context.RECEIVER_NOT_EXPORTED);
      else registerReceiver(syncReceiver, syncFilter);
    } catch (RuntimeException ignored) {}

    PowerManager power = getSystemService(PowerManager.class);
    if (power != null) {
      wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "moshi:guardian");
      // The lock is not reference counted, so the single release in onDestroy frees it.
      wakeLock.setReferenceCounted(false);
      try { wakeLock.acquire(); } catch (RuntimeException ignored) {}
    }
    handler.post(pulse);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Removing the pulse first keeps one pulse chain when start commands repeat; START_STICKY asks
    // the system to recreate the service after it is killed.
    handler.removeCallbacks(pulse);
    handler.post(pulse);
    return START_STICKY;
  }

  @Override public void onTaskRemoved(Intent intent) {
    // The 5-second request is raised to schedule's 15-second floor.
    KeepAliveReceiver.schedule(this, 5_000);
    super.onTaskRemoved(intent);
  }

  @Override public void onDestroy() {
    handler.removeCallbacks(pulse);
    if (syncReceiver != null) {
      try { unregisterReceiver(syncReceiver); } catch (RuntimeException ignored) {}
    }
    if (wakeLock != null && wakeLock.isHeld()) {
      try { wakeLock.release(); } catch (RuntimeException ignored) {}
    }
    // The same floor applies, so the restart alarm fires about 15 seconds after destruction.
    KeepAliveReceiver.schedule(this, 5_000);
    super.onDestroy();
  }

  /**
   * Binding is not supported; the service is only started.
   */
  @Override public IBinder onBind(Intent intent) { return null; }
}

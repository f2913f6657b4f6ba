/*
 * Runs as a foreground service that keeps a work device polling a server for a snapshot and new
 * events, and turns each qualifying event into vibration, a screen wake-up, a high-priority
 * notification and spoken or prerecorded audio. Sync cycles run one at a time on a single-thread
 * scheduled executor: requestSync and ensureSyncScheduled schedule a cycle, and runSyncCycle runs
 * sync and then schedules the next one, either 3 seconds later or at once if requests arrived
 * meanwhile. Text waits in a queue until the speech engine has a Chinese voice, and utterance
 * callbacks post receipts tied back to the event sequence. State tied to the signed-in session is
 * changed under Api.IDENTITY_LOCK and rechecked against the current session, so work started for
 * an older identity is dropped.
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
import android.media.AudioAttributes;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncService extends Service {
    /**
     * Delay from the end of one cycle to the start of the next, not start to start, so a sync
     * taking 2 seconds gives about 5 seconds between starts.
     */
    private static final long SYNC_INTERVAL_MS = 3000;
    /**
     * Low-importance channel with sound, vibration and badge turned off, used only by the
     * persistent foreground notification.
     */
    private static final String SERVICE_CHANNEL = "moshi-sync-silent-v2";
    /**
     * High-importance channel for work reminders and SOS alerts.
     */
    public static final String CHANNEL = "moshi-work";
    public static final String ACTION_ENSURE_RUNNING = "cn.syraro.watch.ENSURE_SYNC_RUNNING";
    /**
     * A single thread, so sync cycles and the receipt posts from ackAsync run one after another; a
     * receipt waits behind a running sync.
     */
    private final ScheduledThreadPoolExecutor worker = new ScheduledThreadPoolExecutor(1);
    /**
     * Guards pendingSync, syncScheduleGeneration, syncRunning, syncAgain and
     * coalescedSyncRequests.
     */
    private final Object syncScheduleLock = new Object();
    /**
     * Main-thread handler that runs the privacy tick, speech engine retries and restoreTerminal.
     */
    private final Handler privacyUi = new Handler(Looper.getMainLooper());
    private Api api;
    private TextToSpeech speech;
    /**
     * Volatile because the speech init callback sets it while the worker thread reads it in
     * drainSpeech.
     */
    private volatile boolean speechReady = false;
    private boolean serviceStarted;
    private BroadcastReceiver screenReceiver;
    private PowerManager.WakeLock serviceWake;
    private WifiManager.WifiLock wifiLock;
    private NetworkTransport.Listener networkListener;
    /**
     * Session whose alerts last produced audio; once it stops being current, stopOldAudio silences
     * its leftovers.
     */
    private Api.Session audioOwner;
    private ScheduledFuture<?> pendingSync;
    /**
     * Incremented on every schedule and on cancel; a scheduled cycle runs only if its captured
     * generation is still the latest.
     */
    private long syncScheduleGeneration;
    private boolean syncRunning;
    /**
     * Set when a request arrives during a running cycle, so the next cycle is scheduled with no
     * delay instead of the normal interval.
     */
    private boolean syncAgain;
    /**
     * Counts requests absorbed into an already running or already due cycle; logged as merged and
     * reset after each cycle.
     */
    private int coalescedSyncRequests;
    private volatile boolean speechInitializing = false;
    private final HardwareAdapter hardware = new HardwareAdapter();
    /**
     * One queued utterance; urgent items are spoken with QUEUE_FLUSH and cut off whatever is
     * playing.
     */
    private static final class PendingSpeech {
        final Api.Session owner;
        final long seq;
        final String text;
        final boolean urgent;

        PendingSpeech(Api.Session owner, long seq, String text, boolean urgent) {
            this.owner = owner;
            this.seq = seq;
            this.text = text;
            this.urgent = urgent;
        }
    }
    /**
     * Links a spoken utterance id back to its session and event sequence so progress callbacks can
     * post receipts.
     */
    private static final class SpeechReceipt {
        final Api.Session owner;
        final long seq;

        SpeechReceipt(Api.Session owner, long seq) {
            this.owner = owner;
            this.seq = seq;
        }
    }

    private final ConcurrentLinkedQueue<PendingSpeech> pendingSpeech = new ConcurrentLinkedQueue<>();
    /**
     * Keyed by the random utterance id that drainSpeech passes to speak.
     */
    private final ConcurrentMap<String, SpeechReceipt> utterances = new ConcurrentHashMap<>();
    private volatile boolean stopped = false;
    /**
     * Runs every second on the main thread until stopped, silencing audio from a replaced session
     * and letting RetentionCache expire stored data; onDestroy also removes the pending callback.
     */
    private final Runnable privacyTick = new Runnable() {
        @Override
        public void run() {
            if (stopped) return;
            synchronized (Api.IDENTITY_LOCK) {
                if (audioOwner != null && !api.current(audioOwner)) stopOldAudio();
                RetentionCache.maintain(SyncService.this, api.prefs);
            }
            privacyUi.postDelayed(this, 1000);
        }
    };

    /**
     * Sent at several points during sync, so a long cycle still reports progress to
     * GuardianService before it ends.
     */
    private void reportSyncHealthy() {
        sendBroadcast(new Intent(GuardianService.ACTION_SYNC_OK).setPackage(getPackageName())
                .putExtra("elapsed", SystemClock.elapsedRealtime()));
    }
    /**
     * Clearing utterances first means later engine callbacks for the stopped speech find no
     * receipt and post nothing.
     */
    private void stopOldAudio() {
        utterances.clear();
        pendingSpeech.clear();
        audioOwner = null;
        if (speech != null) speech.stop();
        Vibrator vibrator = getSystemService(Vibrator.class);
        if (vibrator != null) vibrator.cancel();
    }

    /**
     * Channels are created before startForeground because the foreground notification uses
     * SERVICE_CHANNEL.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        api = new Api(this);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "工作消息", NotificationManager.IMPORTANCE_HIGH));
            NotificationChannel serviceChannel = new NotificationChannel(
                    SERVICE_CHANNEL, "摩师后台连接", NotificationManager.IMPORTANCE_LOW);
            serviceChannel.setSound(null, null);
            serviceChannel.enableVibration(false);
            serviceChannel.setShowBadge(false);
            manager.createNotificationChannel(serviceChannel);
        }
        startForeground(1, new Notification.Builder(this, SERVICE_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("摩师工作连接已开启")
                .setContentText("正在保持任务、SOS与房态同步")
                .setContentIntent(openIntent()).setOngoing(true).setOnlyAlertOnce(true)
                .setSound(null).setVibrate(new long[]{})
                .setPriority(Notification.PRIORITY_LOW).build());
        acquireTerminalLocks(); registerScreenRecovery(); initSpeech();
        privacyUi.post(privacyTick);
        // Cancelled pending syncs are removed from the executor queue at once instead of waiting
        // for their delay.
        worker.setRemoveOnCancelPolicy(true);
        // Network changes trigger a sync only when the transport reports itself available.
        networkListener = route -> { if (!stopped && api.transport.available()) requestSync("network_changed"); };
        api.transport.addListener(networkListener);
        requestSync("created"); KeepAliveReceiver.schedule(this, 60000);
    }
    /**
     * Unlike requestSync, never replaces a pending cycle or marks a running one for repeat; it
     * only fills the gap when nothing is scheduled or running.
     */
    private void ensureSyncScheduled() {
        synchronized (syncScheduleLock) {
            if (stopped || syncRunning || pendingSync != null) return;
            scheduleSyncLocked(0, "ensure_running");
        }
    }
    /**
     * Folds requests together: during a run it sets syncAgain; a pending cycle already due is left
     * alone and counted; a pending cycle still waiting, say 2000 ms into its 3000 ms interval, is
     * cancelled and replaced by one with no delay.
     */
    private void requestSync(String reason) {
        synchronized (syncScheduleLock) {
            if (stopped) return;
            if (syncRunning) {
                syncAgain = true; coalescedSyncRequests++; return;
            }
            if (pendingSync != null) {
                if (pendingSync.getDelay(TimeUnit.MILLISECONDS) <= 0) {
                    coalescedSyncRequests++;
                    return;
                }
                pendingSync.cancel(false); pendingSync = null;
            }
            scheduleSyncLocked(0, reason);
        }
    }
    /**
     * Caller must hold syncScheduleLock; if the executor has been shut down, pendingSync stays
     * null and no cycle is queued.
     */
    private void scheduleSyncLocked(final long delay, final String reason) {
        if (stopped) return;
        final long generation = ++syncScheduleGeneration;
        final long scheduledAt = SystemClock.elapsedRealtime() + delay;
        try { pendingSync = worker.schedule(() -> runSyncCycle(generation, scheduledAt, reason),
                delay, TimeUnit.MILLISECONDS); }
        catch (RejectedExecutionException ignore) { pendingSync = null; }
    }
    /**
     * A task from an older generation returns silently, which is how cancelScheduledSync and
     * replaced schedules take effect even after the task has started.
     */
    private void runSyncCycle(long generation, long scheduledAt, String reason) {
        synchronized (syncScheduleLock) {
            if (stopped || generation != syncScheduleGeneration || syncRunning) return;
            pendingSync = null; syncRunning = true;
        }
        long started = SystemClock.elapsedRealtime(); long interval = SYNC_INTERVAL_MS;
        // The finally block reschedules even when sync throws an unchecked exception, so the
        // periodic loop keeps going.
        try { sync(); }
        finally {
            long elapsed = SystemClock.elapsedRealtime() - started; int merged;
            synchronized (syncScheduleLock) {
                syncRunning = false;
                merged = coalescedSyncRequests; coalescedSyncRequests = 0;
                boolean again = syncAgain; syncAgain = false;
                if (!stopped) scheduleSyncLocked(again ? 0 : interval, again
                        ? "coalesced" : "periodic");
            }
            // queue_ms is how late the cycle started against its planned time, clamped at zero.
            Log.i("MoshiSync", "sync_cycle reason=" + reason + " queue_ms="
                    + Math.max(0, started - scheduledAt) + " elapsed_ms=" + elapsed
                    + " merged=" + merged);
        }
    }
    /**
     * Bumping the generation also stops a task that has already been dequeued but has not yet
     * taken the lock.
     */
    private void cancelScheduledSync() {
        synchronized (syncScheduleLock) {
            syncScheduleGeneration++; syncAgain = false;
            if (pendingSync != null) { pendingSync.cancel(false); pendingSync = null; }
        }
    }
    /**
     * Both locks are not reference counted and stay held until onDestroy; a new lock is created
     * only when none is held, so repeated calls from onStartCommand do not stack.
     */
    private void acquireTerminalLocks() {
        PowerManager power = getSystemService(PowerManager.class);
        if (power != null && (serviceWake == null || !serviceWake.isHeld())) {
            serviceWake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "moshi:dedicated-terminal");
            serviceWake.setReferenceCounted(false); serviceWake.acquire();
        }
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifi != null && (wifiLock == null || !wifiLock.isHeld())) {
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "moshi:work-wifi");
            wifiLock.setReferenceCounted(false); wifiLock.acquire();
        }
    }
    /**
     * Brings MainActivity forward only while a token exists, no maintenance window is active and
     * the screen is interactive; a failed start is ignored.
     */
    private void restoreTerminal() {
        if (api == null || api.token().isEmpty() || api.prefs.getLong("maintenance-until", 0) > System.currentTimeMillis()) return;
        PowerManager power = getSystemService(PowerManager.class);
        if (power != null && !power.isInteractive()) return;
        try {
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } catch (RuntimeException ignore) {}
    }
    /**
     * On screen on or unlock, asks for an immediate sync and lets WatchdogReceiver restore the UI.
     */
    private void registerScreenRecovery() {
        screenReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
                    requestSync("screen_active");
                    WatchdogReceiver.restoreUi(context);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON); filter.addAction(Intent.ACTION_USER_PRESENT);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(screenReceiver, filter, RECEIVER_EXPORTED);
            else registerReceiver(screenReceiver, filter);
        } catch (RuntimeException ignore) {}
    }
    /**
     * The flags stop overlapping inits; an old engine is stopped and shut down before a new one
     * replaces it.
     */
    private void initSpeech() {
        if (stopped || speechInitializing || speechReady) return;
        speechInitializing = true;
        if (speech != null) { speech.stop(); speech.shutdown(); speech = null; }
        speech = new TextToSpeech(getApplicationContext(), this::onSpeechInit);
    }
    /**
     * On failure, or when no Chinese voice can be set, retries initSpeech every 3 seconds until it
     * succeeds or the service stops.
     */
    private void onSpeechInit(int status) {
        speechInitializing = false;
        if (stopped) return;
        if (status == TextToSpeech.SUCCESS && configureChineseSpeech()) {
            speechReady = true; drainSpeech();
        } else {
            speechReady = false; privacyUi.postDelayed(this::initSpeech, 3000);
        }
    }
    /**
     * Tries the locales in order and takes the first one the engine both offers and accepts; alarm
     * usage plays speech on the alarm audio stream.
     */
    private boolean configureChineseSpeech() {
        if (speech == null) return false;
        Locale[] candidates = {Locale.SIMPLIFIED_CHINESE, Locale.CHINA, Locale.CHINESE,
                Locale.forLanguageTag("zh-CN")};
        boolean ready = false;
        for (Locale candidate : candidates) {
            if (speech.isLanguageAvailable(candidate) >= TextToSpeech.LANG_AVAILABLE
                    && speech.setLanguage(candidate) >= TextToSpeech.LANG_AVAILABLE) {
                ready = true; break;
            }
        }
        if (!ready) return false;
        speech.setSpeechRate(0.92f); speech.setPitch(1.0f);
        speech.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
        speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            public void onStart(String id) { ackAsync(id, "speech_started"); }
            public void onDone(String id) { ackAsync(id, "speech_completed"); }
            public void onError(String id) { ackAsync(id, "speech_failed"); }
            public void onError(String id, int code) { ackAsync(id, "speech_failed"); }
            // A stopped utterance loses its receipt without posting any stage.
            public void onStop(String id, boolean interrupted) { utterances.remove(id); }
        });
        return true;
    }
    /**
     * If the engine is not ready the item waits in the queue, and onSpeechInit drains it after a
     * successful init.
     */
    private void enqueueSpeech(Api.Session owner, long seq, String text, boolean sos) {
        pendingSpeech.offer(new PendingSpeech(owner, seq, text, sos));
        if (speechReady) drainSpeech(); else privacyUi.post(this::initSpeech);
    }
    /**
     * Items whose session is no longer current are dropped. If speak returns ERROR, the item goes
     * back to the tail of the queue, later items stay queued, and the engine is reinitialised
     * after 1 second.
     */
    private void drainSpeech() {
        if (!speechReady || speech == null) return;
        PendingSpeech item;
        while ((item = pendingSpeech.poll()) != null) {
            if (!api.current(item.owner)) continue;
            String id = UUID.randomUUID().toString();
            utterances.put(id, new SpeechReceipt(item.owner, item.seq));
            Bundle params = new Bundle(); params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f);
            if (speech.speak(item.text, item.urgent ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD,
                    params, id) == TextToSpeech.ERROR) {
                utterances.remove(id); pendingSpeech.offer(item); speechReady = false;
                privacyUi.postDelayed(this::initSpeech, 1000); return;
            }
        }
    }
    private PendingIntent openIntent() {
        return PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    /**
     * speech_started leaves the receipt in place so the later completed or failed callback still
     * finds it, while those remove it, so each utterance posts at most one final stage. The post
     * runs on the worker and its failures are ignored.
     */
    private void ackAsync(String id, String stage) {
        SpeechReceipt target = stage.equals("speech_started") ? utterances.get(id) : utterances.remove(id);
        if (stopped || target == null) return;
        try {
            worker.execute(() -> { try { if (stopped) return; api.begin(target.owner);
                api.call("/receipts", Api.obj("event_seq", target.seq, "stage", stage)); } catch (Exception ignore) {} finally { api.end(); } });
        } catch (RejectedExecutionException ignore) {}
    }
    /**
     * Throws when the service has stopped or when the session passed in is no longer current,
     * which aborts the rest of sync.
     */
    private void requireOwner(Api.Session owner) throws Exception {
        if (stopped) throw new Exception("同步已停止");
        api.requireCurrent(owner);
    }
    /**
     * Fetches the snapshot, stores it, fetches events after the saved cursor, presents each
     * qualifying event, then saves the new cursor, renews the device once a day and records
     * success; every state change rechecks that the session is still current.
     */
    private void sync() {
        if (stopped) return;
        final Api.Session session = api.session();
        PowerManager.WakeLock wake = null; JSONArray events = null; JSONArray alerts = null; long cursor = 0;
        JSONObject snap = null; JSONObject batch = null; boolean renew = false;
        try {
            PowerManager power = getSystemService(PowerManager.class);
            if (power != null) { wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "moshi:sync");
                wake.acquire(30000); }
            api.prefs.edit().putLong("sync-attempt-at", System.currentTimeMillis()).apply();
            // An empty token means no one is signed in, so the service silences audio and stops
            // itself.
            api.begin(session); synchronized (Api.IDENTITY_LOCK) { requireOwner(session); if (api.token().isEmpty()) { stopOldAudio(); stopSelf(); return; } }
            reportSyncHealthy();
            snap = api.call("/snapshot", null); reportSyncHealthy();
            alerts = snap.optJSONArray("alerts");
            synchronized (Api.IDENTITY_LOCK) { requireOwner(session);
                RetentionCache.store(api, snap);
                cursor = api.prefs.getLong("cursor", 0); }
            batch = api.call("/events?after=" + cursor, null); events = batch.optJSONArray("events");
            for (int i = 0; events != null && i < events.length(); i++) {
                requireOwner(session);
                JSONObject event = events.getJSONObject(i); String type = event.optString("type");
                String stateId = event.optString("entity_id"); long seq = event.optLong("seq");
                // State changes get no delivered receipt and no alert.
                if (type.equals("state.changed")) continue;
                // Every other event is acknowledged as delivered before the filters below decide
                // whether it is shown.
                api.call("/receipts", Api.obj("event_seq", seq, "stage", "delivered"));
                boolean sos = type.equals("sos.active");
                // An SOS event is shown only while the snapshot still lists an active alert whose
                // id matches its entity_id.
                boolean exists = false; for (int a = 0; alerts != null && a < alerts.length(); a++) if (alerts.getJSONObject(a).optString("id").equals(stateId)) exists = true;
                if (sos && !exists) continue;
                JSONObject payload = event.optJSONObject("payload"); if (payload == null) payload = new JSONObject();
                long normalRemaining = sos ? 0 : RetentionCache.remaining(event.optLong("created", -1));
                // Normal events need time left in their retention window and a payload not marked
                // expired or quarantined.
                if (!sos && (normalRemaining <= 0 || payload.optString("retention_status").equals("expired") || payload.optString("retention_status").equals("quarantined"))) continue;
                // All SOS alerts share id 2, so a newer SOS replaces the older one; other ids are
                // seq mod 100000 plus 10, so for a non-negative seq such as 123456 the id is
                // 23466, never 1 or 2. The default text applies only when the key is missing; an
                // empty text is still shown for SOS.
                String text = payload.optString("text", "收到工作通知"); if (text.isEmpty() && !sos) continue; int id = sos ? 2 : (int)(seq % 100000) + 10;
                synchronized (Api.IDENTITY_LOCK) { requireOwner(session);
                    // Switching to this session first silences audio left over from a different,
                    // no longer current session.
                    if (audioOwner != null && !api.current(audioOwner)) stopOldAudio(); audioOwner = session;
                    if (sos) api.prefs.edit().putLong("sos-seq-" + stateId, seq).apply(); else RetentionCache.registerNotice(api, id, event.optLong("created", -1));
                    hardware.vibrate(this, sos ? 5000 : 4000);
                    if (power != null) power.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "moshi:work-alert").acquire(sos ? 15000 : 8000);
                    Notification.Builder notification = new Notification.Builder(this, CHANNEL)
                        .setSmallIcon(android.R.drawable.ic_dialog_alert).setContentTitle(sos ? "SOS · 紧急通知" : "摩师工作提醒")
                        .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setVisibility(Notification.VISIBILITY_PRIVATE)
                        .setContentIntent(openIntent()).setFullScreenIntent(openIntent(), true)
                        .setCategory(sos ? Notification.CATEGORY_ALARM : Notification.CATEGORY_REMINDER)
                        .setPriority(Notification.PRIORITY_MAX).setAutoCancel(!sos).setOngoing(sos);
                    // A normal reminder disappears once its retention time runs out.
                    if (!sos) notification.setTimeoutAfter(normalRemaining);
                    getSystemService(NotificationManager.class).notify(id, notification.build());
                    // Prerecorded offline audio is tried first; text-to-speech is used only when
                    // it reports failure.
                    if (!OfflineVoicePlayer.play(this, text, sos)) enqueueSpeech(session, seq, text, sos); }
                if (sos && !getSystemService(NotificationManager.class).areNotificationsEnabled()) api.call("/receipts", Api.obj("event_seq", seq, "stage", "presentation_failed"));
            }
            synchronized (Api.IDENTITY_LOCK) { requireOwner(session);
                // The cursor is saved only after the whole batch; if an exception aborts midway,
                // the same events are fetched again next cycle and may be acknowledged twice.
                api.prefs.edit().putLong("cursor", batch.optLong("cursor", cursor)).apply();
                if (alerts == null || alerts.length() == 0) {
                    // With no active alerts left, the shared SOS notification is removed.
                    getSystemService(NotificationManager.class).cancel(2);
                }
                // Device renewal is due once more than 24 hours have passed since the last
                // successful renewal.
                long day = 24 * 60 * 60 * 1000L; renew = System.currentTimeMillis() - api.prefs.getLong("renewed-at", 0) > day; }
            if (renew) { api.call("/device/renew", Api.obj()); synchronized (Api.IDENTITY_LOCK) { requireOwner(session);
                    api.prefs.edit().putLong("renewed-at", System.currentTimeMillis()).apply(); } }
            synchronized (Api.IDENTITY_LOCK) { requireOwner(session);
                api.prefs.edit().putLong("sync-success-at", System.currentTimeMillis()).remove("last-error").apply();
                sendBroadcast(new Intent("cn.syraro.watch.SYNC").setPackage(getPackageName()));
                reportSyncHealthy(); }
        } catch (Api.Error e) { Log.w("MoshiSync", "API sync failure status=" + e.status + " code=" + e.code);
            synchronized (Api.IDENTITY_LOCK) { if (!stopped && api.current(session)) {
                api.prefs.edit().putString("last-error", e.getMessage()).apply();
                if (e.status == 401 || e.status == 403) { api.clearToken(); stopOldAudio(); stopSelf(); }
            } }
        } catch (Exception e) { Log.w("MoshiSync", "Transport sync failure type=" + e.getClass().getSimpleName()); synchronized (Api.IDENTITY_LOCK) { if (!stopped && api.current(session)) api.prefs.edit().putString("last-error", "连接异常，显示最后同步数据").apply(); } }
        finally { api.end(); if (wake != null && wake.isHeld()) wake.release(); }
    }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        acquireTerminalLocks();
        // The first start, and any start carrying ACTION_ENSURE_RUNNING, only makes sure a cycle
        // is scheduled; any other later start requests an immediate sync.
        boolean ensure = !serviceStarted || (intent != null && ACTION_ENSURE_RUNNING.equals(intent.getAction()));
        serviceStarted = true;
        if (ensure) ensureSyncScheduled();
        else requestSync("service_start");
        KeepAliveReceiver.schedule(this, 60000);
        return START_STICKY;
    }
    /**
     * When the app task is swiped away, a keep-alive is scheduled in 1 second and the main screen
     * is brought back after 300 ms.
     */
    @Override public void onTaskRemoved(Intent root) {
        KeepAliveReceiver.schedule(this, 1000);
        privacyUi.postDelayed(this::restoreTerminal, 300);
        super.onTaskRemoved(root);
    }
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Called by the system when the foreground service hits its time limit; a keep-alive is
     * scheduled before the service stops.
     */
    public void onTimeout(int startId, int fgsType) {
        KeepAliveReceiver.schedule(this, 60000); stopSelf();
    }
    /**
     * stopped is set first so running cycles, callbacks and scheduled tasks bail out, and
     * shutdownNow then interrupts the worker.
     */
    @Override public void onDestroy() { stopped = true; cancelScheduledSync();
        privacyUi.removeCallbacksAndMessages(null);
        if (screenReceiver != null) try { unregisterReceiver(screenReceiver); }
            catch (RuntimeException ignore) {}
        if (api != null && networkListener != null) api.transport.removeListener(networkListener);
        worker.shutdownNow(); synchronized (Api.IDENTITY_LOCK) { utterances.clear(); pendingSpeech.clear(); audioOwner = null; RetentionCache.hideHistory(); if (speech != null) { speech.stop(); speech.shutdown(); } }
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        if (serviceWake != null && serviceWake.isHeld()) serviceWake.release();
        // A restart keep-alive is scheduled only while someone is still signed in.
        if (api != null && !api.token().isEmpty()) KeepAliveReceiver.schedule(this, 5000);
        super.onDestroy(); }
}

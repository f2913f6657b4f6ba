/*
 * Maps a notification summary to a bundled raw speech clip and plays the clips one at a time from
 * a shared queue. play and test add a clip under LOCK and call startNext, which starts a
 * MediaPlayer only when none is current. The completion and error callbacks release that player
 * and call startNext again, so the queue drains in order. An urgent request clears the pending
 * clips and stops the current one before queuing itself. Each clip takes a partial wake lock with
 * a 30-second timeout, which is dropped when the player is released or the queue runs empty.
 */
package cn.syraro.watch;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.util.ArrayDeque;

final class OfflineVoicePlayer {
    /**
     * LOCK guards queue, current and wakeLock, and every path into startNext and releaseCurrent
     * holds it, including the player callbacks.
     */
    private static final Object LOCK = new Object();
    private static final ArrayDeque<Clip> queue = new ArrayDeque<>();
    /**
     * Non-null only while a clip is playing, so startNext treats it as the busy flag.
     */
    private static MediaPlayer current;
    private static PowerManager.WakeLock wakeLock;

    private OfflineVoicePlayer() {}

    /**
     * Returns false without queuing when the summary maps to no clip or the named raw resource is
     * absent (getIdentifier gives 0). True means the clip was queued, not that playback succeeded.
     */
    static boolean play(Context context, String summary, boolean urgent) {
        String key = select(summary, urgent);
        if (key == null) return false;
        int sound = context.getResources().getIdentifier(key, "raw", context.getPackageName());
        if (sound == 0) return false;
        synchronized (LOCK) {
            // Clearing first makes the urgent clip play next, ahead of anything waiting, and cuts
            // off a clip in progress.
            if (urgent) {
                queue.clear();
                releaseCurrent();
            }
            queue.offer(new Clip(context.getApplicationContext(), sound, urgent));
            startNext();
        }
        return true;
    }

    /**
     * Queues voice_test as a non-urgent clip behind anything pending, and does nothing if that
     * resource is missing.
     */
    static void test(Context context) {
        int sound = context.getResources().getIdentifier("voice_test", "raw", context.getPackageName());
        if (sound != 0)
            synchronized (LOCK) {
                queue.offer(new Clip(context.getApplicationContext(), sound, false));
                startNext();
            }
    }

    /**
     * Must run with LOCK held. It returns at once while a clip is current, and with an empty queue
     * it only drops the wake lock.
     */
    private static void startNext() {
        if (current != null) return;
        Clip clip = queue.poll();
        if (clip == null) {
            releaseWake();
            return;
        }
        try {
            PowerManager power = (PowerManager) clip.context.getSystemService(Context.POWER_SERVICE);
            if (power != null) {
                wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "moshi:offline-voice");
                // The timeout ends the lock after 30 s even if no callback ever releases it.
                wakeLock.acquire(30_000L);
            }
            // Urgent clips use alarm usage and others use notification-event usage.
            // MediaPlayer.create returns a prepared player, or null on failure.
            MediaPlayer player = MediaPlayer.create(clip.context, clip.sound,
                    new AudioAttributes.Builder()
                            .setUsage(clip.urgent ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION_EVENT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(), AudioManager.AUDIO_SESSION_ID_GENERATE);
            // A clip whose player can't be created is dropped, and the next clip is tried
            // recursively until one starts or the queue is empty.
            if (player == null) {
                releaseWake();
                startNext();
                return;
            }
            current = player;
            player.setVolume(1f, 1f);
            player.setOnCompletionListener(done -> {
                synchronized (LOCK) {
                    releaseCurrent();
                    startNext();
                }
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and advance the queue twice.
            player.setOnErrorListener((failed, what, extra) -> {
                synchronized (LOCK) {
                    releaseCurrent();
                    startNext();
                }
                return true;
            });
            player.start();
        } catch (Exception ignored) {
            // Any failure during setup or start releases whatever was assigned and moves on to the
            // next clip.
            releaseCurrent();
            startNext();
        }
    }

    /**
     * Errors from stop and release are swallowed, so current and the wake lock are cleared in
     * every case.
     */
    private static void releaseCurrent() {
        try {
            if (current != null) {
                // A player in the error state throws from stop, and it is still released.
                try {
                    current.stop();
                } catch (IllegalStateException ignored) {
                }
                current.release();
            }
        } catch (Exception ignored) {
        }
        current = null;
        releaseWake();
    }

    private static void releaseWake() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {
        }
        wakeLock = null;
    }

    /**
     * The first match wins, so specific phrases are checked before the general ones they contain:
     * a summary containing 28号技师已知晓预警 gives voice_tech_28_sos_ack, not voice_sos_ack. urgent
     * overrides any text, and a null summary is treated as empty, which matches nothing.
     */
    private static String select(String summary, boolean urgent) {
        String value = summary == null ? "" : summary;
        if (urgent || value.contains("SOS") || value.contains("紧急通知")) return "voice_sos";
        if (value.contains("08号服务员已知晓预警")) return "voice_waiter_08_sos_ack";
        if (value.contains("28号技师已知晓预警")) return "voice_tech_28_sos_ack";
        if (value.contains("58号技师已知晓预警")) return "voice_tech_58_sos_ack";
        if (value.contains("66号技师已知晓预警")) return "voice_tech_66_sos_ack";
        if (value.contains("已知晓预警")) return "voice_sos_ack";
        if (value.contains("28号技师已拒绝")) return "voice_tech_28_rejected";
        if (value.contains("58号技师已拒绝")) return "voice_tech_58_rejected";
        if (value.contains("66号技师已拒绝")) return "voice_tech_66_rejected";
        if (value.contains("换技师") || value.contains("换人")) return "voice_replacement";
        if (value.contains("28号技师已下钟")) return "voice_tech_28_stopped";
        if (value.contains("58号技师已下钟")) return "voice_tech_58_stopped";
        if (value.contains("66号技师已下钟")) return "voice_tech_66_stopped";
        if (value.contains("28号技师已加钟")) return "voice_tech_28_extended";
        if (value.contains("58号技师已加钟")) return "voice_tech_58_extended";
        if (value.contains("66号技师已加钟")) return "voice_tech_66_extended";
        if (value.contains("28号技师已起钟")) return "voice_tech_28_started";
        if (value.contains("58号技师已起钟")) return "voice_tech_58_started";
        if (value.contains("66号技师已起钟")) return "voice_tech_66_started";
        if (value.contains("起钟任务")) return "voice_start";
        // A call clip needs 包厢 together with at least one of the three request words.
        if (value.contains("包厢") && (value.contains("请求") || value.contains("呼叫") || value.contains("需要服务"))) return "voice_call";
        if (value.contains("操作成功") || value.contains("操作失败")) return "voice_result";
        return null;
    }

    /**
     * One queued request: the raw resource id, the context that creates the player, and the urgent
     * flag that picks the audio usage.
     */
    private static final class Clip {
        final Context context;
        final int sound;
        final boolean urgent;

        Clip(Context context, int sound, boolean urgent) {
            this.context = context;
            this.sound = sound;
            this.urgent = urgent;
        }
    }
}

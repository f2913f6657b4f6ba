/*
 * Captures 16 kHz mono 16-bit microphone audio on one thread and streams it to a cloud speech
 * recognizer on another, with the bounded chunks queue as the only data path between them. The
 * capture thread holds audio in a pre-roll buffer until speech is detected. In barge-in mode it
 * also asks the listener to pause playback and runs a short probe before committing. After that it
 * queues each chunk until 450 ms of quiet marks the endpoint. The upload thread batches queued
 * audio, appends it to a stream and delivers partial and final text to the listener on the main
 * thread. The completed flag lets only one of result, error or idle reach the listener, and
 * release callbacks fire once both threads have cleaned up.
 */
package cn.syraro.watch;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * One instance serves one utterance: start() launches both threads, and valid() stays tied to the
 * session and network route captured at construction, so a later session or route change quietly
 * ends both loops.
 */
public final class CloudVoiceInput {
    private static final String TAG = "MoshiVoice";
    private final Api api;
    private final Api.Session owner;
    /**
     * Snapshot of the route at construction; valid() compares against it, so audio is never
     * appended over a different route than the one the stream was opened on.
     */
    private final NetworkTransport.Route networkRoute;
    private final Listener listener;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Holds at most 200 chunks, about 20 s at 3200 bytes each; a failed offer on the capture side
     * turns into the "network too slow" failure.
     */
    private final ArrayBlockingQueue<byte[]> chunks = new ArrayBlockingQueue<>(200);
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Set by whichever of fail, idle or the final result wins its compareAndSet first; status and
     * partial updates are dropped once it is set.
     */
    private final AtomicBoolean completed = new AtomicBoolean(false);
    private final Object releaseLock = new Object();
    /**
     * Both callbacks and the two released flags are read and written only under releaseLock,
     * because the capture and upload threads finish independently.
     */
    private Runnable onReleased, onStopped;
    private boolean released;
    private boolean uploadReleased;
    private volatile AudioRecord recorder;
    /**
     * Set by finish, cancel, endpoint detection or capture teardown; both loops check it, and a
     * non-positive read while it is set counts as a normal end rather than an error.
     */
    private volatile boolean stopping = false;
    /**
     * Written only in the capture finally block; lets the upload loop tell an empty queue that
     * will fill again from one that never will.
     */
    private volatile boolean captureDone = false;
    private volatile boolean microphoneReady;
    private volatile boolean streamReady;
    /**
     * Readiness is announced once, after both the microphone is recording and the cloud stream is
     * open, whichever of the two threads gets there last.
     */
    private final AtomicBoolean readinessNotified = new AtomicBoolean(false);
    /**
     * Zero until readiness is announced; idleDeadlineReached treats zero as not started, so the
     * idle timer cannot fire before listening actually began.
     */
    private volatile long listeningReadyAt;
    private final boolean bargeIn;
    private final PlaybackEchoReference echoReference;
    /**
     * Set only when the barge-in probe confirms near speech; the non-barge speech path leaves it
     * false.
     */
    private volatile boolean confirmedNearSpeech;

    public boolean hasConfirmedNearSpeech() { return confirmedNearSpeech; }

    /**
     * Time at which silence ended capture; upload logs how long finishing took after it, and it
     * stays zero when capture ended another way.
     */
    private volatile long endpointAt;
    private final Runnable overall = () -> fail("语音处理超时，请重试或使用手动页面");

    private static final int UPLOAD_BATCH_BYTES = 32000; // exactly 1 second of PCM
    /**
     * After the first chunk of a batch arrives, upload waits at most this long for more before
     * sending, trading request count against latency.
     */
    private static final long UPLOAD_BATCH_WINDOW_MS = 200;
    /**
     * Measured from listeningReadyAt; applies only outside barge-in mode, when no speech has
     * started yet.
     */
    private static final long CONVERSATION_IDLE_MS = 15_000;

    /**
     * Keeps only the most recent maxBytes of audio so that the start of an utterance detected late
     * can still be sent, and zeroes every buffer it drops.
     */
    private static final class PreRoll {
        private final ArrayDeque<byte[]> parts = new ArrayDeque<>();
        private int bytes;
        void add(byte[] source, int length, int maxBytes) {
            byte[] part = Arrays.copyOf(source, length);
            parts.offer(part); bytes += length;
            while (bytes > maxBytes) {
                // Trims from the oldest part; example with maxBytes 9600 holding 9600 bytes and a
                // 2000-byte add: bytes becomes 11600, cut = min(3200, 2000) = 2000, so the oldest
                // 3200-byte part loses its first 2000 bytes and its last 1200 go back at the
                // front.
                byte[] oldest = parts.poll(); int cut = Math.min(oldest.length, bytes - maxBytes);
                if (cut < oldest.length) parts.addFirst(Arrays.copyOfRange(oldest, cut, oldest.length));
                Arrays.fill(oldest, (byte) 0); bytes -= cut;
            }
        }
        boolean isEmpty() { return parts.isEmpty(); }
        /**
         * Keeps the running byte count in step with what remains, so later adds trim against the
         * true total.
         */
        byte[] poll() { byte[] value = parts.poll(); if (value != null) bytes -= value.length; return value; }
        void clear() { byte[] value; while ((value = poll()) != null) Arrays.fill(value, (byte) 0); bytes = 0; }
    }
    /**
     * Callbacks are posted to the main thread, except pausePlaybackForProbe and
     * resumePlaybackAfterProbe, which the capture thread calls directly.
     */
    public interface Listener {
        void status(String text);
        void partial(String text);
        void result(String text);
        void error(String text);
        void speechStarted();
        void idle();
        /**
         * Returning false means playback was not paused, so the barge-in candidate is dropped
         * instead of probed.
         */
        default boolean pausePlaybackForProbe() { return false; }
        default void resumePlaybackAfterProbe() {}
    }

    public CloudVoiceInput(Api api, Listener listener) { this(api, listener, false, null); }
    public CloudVoiceInput(Api api, Listener listener, boolean bargeIn) {
        this(api, listener, bargeIn, null);
    }
    public CloudVoiceInput(Api api, Listener listener, boolean bargeIn,
            PlaybackEchoReference echoReference) {
        // Captures the current API session and network route once; every later validity check
        // compares against these values.
        this.api = api; owner = api.session(); networkRoute = api.transport.snapshot();
        this.listener = listener; this.bargeIn = bargeIn; this.echoReference = echoReference;
    }

    /**
     * False after cancel, or once the API has moved to another session or the transport to another
     * route; both worker loops and every posted callback re-check it.
     */
    private boolean valid() {
        return !cancelled.get() && api.current(owner)
                && api.transport.current(networkRoute);
    }

    /**
     * The 40 s overall timeout is posted before the threads start, so a hang anywhere in capture
     * or upload still ends in fail.
     */
    public void start() {
        status("正在连接"); Log.i(TAG, "capture_open barge_in=" + bargeIn); ui.postDelayed(overall, 40000);
        new Thread(this::capture, "moshi-active-microphone").start();
        new Thread(this::upload, "moshi-voice-upload").start();
    }

    /**
     * Status is posted, then re-checked on the main thread, so a message queued just before cancel
     * or completion is dropped rather than shown.
     */
    private void status(String text) { ui.post(() -> { if (valid() && !completed.get()) listener.status(text); }); }

    private void partial(String text) { ui.post(() -> { if (valid() && !completed.get()) listener.partial(text); }); }

    /**
     * Called from both threads; the compareAndSet makes the "listening" status and the readiness
     * timestamp happen only once even if both conditions become true at the same moment.
     */
    private void announceReady() {
        if (!microphoneReady || !streamReady || !valid() || stopping
                || !readinessNotified.compareAndSet(false, true)) return;
        listeningReadyAt = SystemClock.elapsedRealtime();
        Log.i(TAG, "asr_listening_ready epoch=" + networkRoute.epoch
                + " barge_in=" + bargeIn);
        status("正在听");
    }

    private boolean idleDeadlineReached(long now) {
        return listeningReadyAt > 0 && now - listeningReadyAt >= CONVERSATION_IDLE_MS;
    }

    /**
     * Stopping the recorder makes the pending read return, which capture treats as a normal end;
     * upload then drains what was queued and finishes the stream.
     */
    public void finish() { stopping = true; stopRecorder(); status("正在理解"); }

    /**
     * Clears queued audio and the timeout but posts nothing to the listener; fail and idle call
     * this after claiming completion.
     */
    public void cancel() { cancelled.set(true); stopping = true; chunks.clear(); ui.removeCallbacks(overall); stopRecorder(); }

    /**
     * If the microphone is already released the callback is posted right away; otherwise it is
     * stored, and a later call replaces an earlier one that has not fired yet.
     */
    public void whenReleased(Runnable callback) { boolean done; synchronized (releaseLock) { done = released; if (!done) onReleased = callback; } if (done) ui.post(callback); }

    /**
     * Fires only after both the microphone and the upload side have been released, whichever
     * finishes last.
     */
    public void whenStopped(Runnable callback) {
        boolean done; synchronized (releaseLock) { done = released && uploadReleased; if (!done) onStopped = callback; }
        if (done) ui.post(callback);
    }

    /**
     * Callbacks are taken and cleared under the lock but posted after leaving it, so each runs at
     * most once and never while the lock is held.
     */
    private void notifyReleased() {
        Runnable microphone, callback;
        synchronized (releaseLock) {
            released = true; microphone = onReleased; onReleased = null;
            callback = uploadReleased ? onStopped : null; if (callback != null) onStopped = null;
        }
        if (microphone != null) ui.post(microphone); if (callback != null) ui.post(callback);
    }

    private void notifyUploadReleased() {
        Runnable callback;
        synchronized (releaseLock) {
            uploadReleased = true; callback = released ? onStopped : null; if (callback != null) onStopped = null;
        }
        if (callback != null) ui.post(callback);
    }

    /**
     * Reads the volatile field once because the capture thread clears it during teardown; stop
     * errors are ignored since capture releases the recorder itself.
     */
    private void stopRecorder() { AudioRecord value = recorder; if (value != null) { try { value.stop(); } catch (RuntimeException ignored) {} } }
    /**
     * The owner check is taken before cancel() and again on the main thread, because valid() is
     * already false after cancel and cannot be used to decide whether to report the error.
     */
    private void fail(String message) { if (!completed.compareAndSet(false, true)) return; boolean owned = api.current(owner); Log.w(TAG, "capture_failed " + message); cancel(); if (owned) ui.post(() -> { if (api.current(owner)) listener.error(message); }); }
    /**
     * Same single-outcome pattern as fail, but reports idle; it is reached only from capture when
     * no speech started within the idle window.
     */
    private void idle() { if (!completed.compareAndSet(false, true)) return; boolean owned = api.current(owner); Log.i(TAG, "conversation_idle_15s"); cancel(); if (owned) ui.post(() -> { if (api.current(owner)) listener.idle(); }); }

    private void capture() {
        PreRoll preRoll = new PreRoll();
        AudioRecord record = null; AcousticEchoCanceler echoCanceler = null;
        NoiseSuppressor noiseSuppressor = null; boolean probing = false;
        boolean confirmed = false;
        // A non-positive minimum buffer size means the device cannot record this format, so
        // capture fails before any recorder is created.
        try { int min = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT); if (min <= 0) throw new Exception("手表不支持16kHz麦克风采样，请联系厂家"); int audioSource = bargeIn ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
                : MediaRecorder.AudioSource.VOICE_RECOGNITION;
            // 12800 bytes is 400 ms of audio at 32000 bytes per second; a larger platform minimum
            // wins.
            int bufferSize = Math.max(min, 12800);
            // Barge-in prefers the communication source; if the device rejects it, by throwing or
            // by leaving the recorder uninitialized, capture falls back to the recognition source,
            // and without barge-in the rejection is fatal.
            try { record = new AudioRecord(audioSource, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize); }
            catch (IllegalArgumentException rejected) {
                if (!bargeIn) throw rejected;
                audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
                record = new AudioRecord(audioSource, 16000, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            }
            if (bargeIn && record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release(); audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
                record = new AudioRecord(audioSource, 16000, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            } recorder = record; if (record.getState() != AudioRecord.STATE_INITIALIZED) throw new Exception("麦克风初始化失败");
            // Echo cancellation and noise suppression are best effort: any runtime failure just
            // leaves the effect off and recording continues.
            boolean echoAvailable = false; boolean echoEnabled = false;
            try { echoAvailable = AcousticEchoCanceler.isAvailable();
                if (echoAvailable) { echoCanceler = AcousticEchoCanceler.create(record.getAudioSessionId());
                    if (echoCanceler != null) { echoCanceler.setEnabled(true);
                        echoEnabled = echoCanceler.getEnabled(); }
                } } catch (RuntimeException ignored) {}
            if (bargeIn) Log.i(TAG, "barge_audio_source=" + audioSource + " aec_available="
                    + echoAvailable + " aec_enabled=" + echoEnabled);
            try { if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(record.getAudioSessionId());
                if (noiseSuppressor != null) noiseSuppressor.setEnabled(true);
            } } catch (RuntimeException ignored) {}
            // Bails out before recording if the session was cancelled or finished during setup;
            // the finally block still releases the recorder.
            if (!valid() || stopping) return; record.startRecording(); microphoneReady = true; announceReady();
            // 3200 bytes are 1600 samples, so each read covers 100 ms.
            byte[] buffer = new byte[3200];
            long started = SystemClock.elapsedRealtime(); long lastSound = started;
            long lastNearSpeech = 0, lastEchoLog = 0;
            int totalAudioBytes = 0;
            boolean spoken = false, timestamped = false; int loud = 0;
            BargeInGate gate = new BargeInGate();
            BargeInGate.Candidate candidate = new BargeInGate.Candidate();
            AudioTimestamp timestamp = new AudioTimestamp(); long framesRead = 0;
            // 640000 bytes is a 20 s cap on audio sent for one utterance, counting flushed
            // pre-roll.
            while (valid() && !stopping && totalAudioBytes < 640000) {
                int read = record.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING);
                // A failed read is an error only while capture is still wanted; after finish or
                // cancel stop the recorder it simply ends the loop.
                if (read <= 0) { if (!stopping && valid()) throw new Exception("麦克风读取失败，请重新授权后重试"); break; }
                if (read % 2 != 0) throw new Exception("麦克风数据格式异常"); framesRead += read / 2;
                // Decodes little-endian signed 16-bit samples and averages their absolute values;
                // one sample of 1000 and one of -3000 give a level of 2000.
                long level = 0; for (int i = 0; i + 1 < read; i += 2) level += Math.abs((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8)));
                level /= Math.max(1, read / 2); long now = SystemClock.elapsedRealtime();
                // Barge-in uses a higher threshold because playback may leak into the microphone.
                int threshold = bargeIn ? 1800 : 650; boolean speech = level > threshold;
                // While the probe runs, every chunk is held back in a pre-roll of up to 1600 ms,
                // 51200 bytes, until the gate decides.
                if (bargeIn && gate.probing()) {
                    preRoll.add(buffer, read, 1600 * 16000 * 2 / 1000);
                    // With a usable capture timestamp the chunk is placed on the capture clock;
                    // otherwise wall time is used.
                    long capturedNow = timestamped ? capturedEndMs(record, timestamp, framesRead, now) : now;
                    if (capturedNow >= 0) {
                        // A full 3200-byte read gives 3200 * 1000 / 32000 = 100 ms, so the gate
                        // sees the interval the chunk covered.
                        long chunkDurationMs = read * 1000L / (16000 * 2);
                        // The lower 650 threshold is used here because playback has been paused
                        // for the probe.
                        int decision = gate.observe(capturedNow - chunkDurationMs, capturedNow, level > 650);
                        // REJECT resumes playback and discards the held audio. CONFIRM confirms
                        // speech and flushes the held audio ahead of live chunks.
                        if (decision == BargeInGate.REJECT) {
                            listener.resumePlaybackAfterProbe();
                            candidate.reset(); preRoll.clear();
                            Log.i(TAG, "barge_probe_rejected reason=no_near_speech");
                            // Cleared so the finally block does not resume playback a second time.
                            probing = false;
                            continue;
                        } else if (decision == BargeInGate.CONFIRM) {
                            confirmed = true;
                            confirmedNearSpeech = true;
                            lastSound = now;
                            Log.i(TAG, "barge_probe_confirmed");
                            Log.i(TAG, "speech_started_ms=" + (now - started));
                            ui.post(() -> { if (valid()) listener.speechStarted(); });
                            spoken = true;
                            while (!preRoll.isEmpty()) { byte[] queued = preRoll.poll(); totalAudioBytes += queued.length;
                                if (!chunks.offer(queued)) throw new Exception("网络过慢，语音已停止，请重试"); }
                        }
                        // An undecided probe keeps collecting audio in the pre-roll without
                        // sending anything.
                        continue;
                    } else { listener.resumePlaybackAfterProbe(); candidate.reset();
                        // The capture clock became unusable mid-probe, so the gate is replaced to
                        // start the next probe from a clean state.
                        gate = new BargeInGate(); preRoll.clear();
                        Log.i(TAG, "barge_probe_rejected reason=capture_clock_unavailable");
                        probing = false; continue; }
                }
                // Only barge-in with an echo reference classifies chunks; every other case uses
                // NOT_READY.
                PlaybackEchoReference.Decision playbackDecision = bargeIn && echoReference != null
                        ? echoReference.classify(buffer, read)
                        : PlaybackEchoReference.Decision.NOT_READY;
                // Before speech, audio judged to be playback echo resets the candidate and drops
                // the pre-roll so echo is neither sent nor counted.
                if (bargeIn && !spoken && playbackDecision.ready && playbackDecision.echo) {
                    if (now - lastEchoLog >= 1000) { lastEchoLog = now; Log.i(TAG, "barge_echo_suppressed corr="
                            + playbackDecision.correlation
                            + " lag_ms=" + playbackDecision.lagMs
                            + " residual=" + playbackDecision.residual
                            + " excess=" + playbackDecision.nearExcess); }
                    candidate.reset(); preRoll.clear(); continue; }
                // Nothing is queued yet here; chunks only fill the pre-roll until speech is
                // detected.
                if (!spoken) {
                    // Pre-roll kept is 600 ms, 19200 bytes, in barge-in mode and 300 ms, 9600
                    // bytes, otherwise.
                    preRoll.add(buffer, read, bargeIn ? 600 * 16000 * 2 / 1000 : 300 * 16000 * 2 / 1000);
                    // The first 350 ms of a barge-in capture cannot count as near speech.
                    boolean allowed = !bargeIn || now - started >= 350;
                    boolean active;
                    if (bargeIn) {
                        boolean near = allowed && speech;
                        active = candidate.observe(read, near, playbackDecision.ready,
                                playbackDecision.calibrated, playbackDecision.echo,
                                playbackDecision.nearExcess, playbackDecision.correlation,
                                playbackDecision.residual);
                        // Logging is limited to once per 1500 ms of candidate activity.
                        if (allowed && speech && now - lastNearSpeech >= 1500) {
                            Log.i(TAG, "barge_near_candidate level=" + level + " ref_ready="
                                    + playbackDecision.ready + " calibrated="
                                    + playbackDecision.calibrated
                                    + " corr=" + playbackDecision.correlation
                                    + " lag_ms=" + playbackDecision.lagMs
                                    + " residual=" + playbackDecision.residual
                                    + " excess=" + playbackDecision.nearExcess
                                    + " candidate_ms=" + candidate.durationMs()
                                    + " required_ms=" + candidate.requiredMs());
                            lastNearSpeech = now;
                        }
                    } else {
                        // Counts consecutive loud chunks; two in a row, about 200 ms, start speech
                        // outside barge-in mode.
                        loud = speech ? loud + 1 : 0;
                        active = false;
                    }
                    // Barge-in leaves here to start a probe instead of starting speech directly;
                    // the non-barge path flushes the pre-roll and switches to live sending.
                    if (bargeIn ? active : loud >= 2) {
                        if (!bargeIn) {
                            Log.i(TAG, "speech_started_ms=" + (now - started));
                            ui.post(() -> { if (valid()) listener.speechStarted(); });
                            while (!preRoll.isEmpty()) { byte[] queued = preRoll.poll(); totalAudioBytes += queued.length;
                                if (!chunks.offer(queued)) throw new Exception("网络过慢，语音已停止，请重试"); }
                            lastSound = now; spoken = true;
                            continue;
                        }
                        Log.i(TAG, "barge_probe_candidate path=" + candidate.path()
                                + " candidate_ms=" + candidate.durationMs()
                                + " required_ms=" + candidate.requiredMs()
                                + " level=" + level
                                + " ref_ready=" + playbackDecision.ready
                                + " calibrated=" + playbackDecision.calibrated
                                + " corr=" + playbackDecision.correlation
                                + " lag_ms=" + playbackDecision.lagMs
                                + " residual=" + playbackDecision.residual
                                + " excess=" + playbackDecision.nearExcess);
                        candidate.reset();
                        // If the listener does not pause playback, the held audio is discarded and
                        // detection continues.
                        if (!listener.pausePlaybackForProbe()) { preRoll.clear(); continue; }
                        long probeStarted = SystemClock.elapsedRealtime();
                        // Whether the probe uses capture timestamps is decided once, at probe
                        // start.
                        timestamped = capturedEndMs(record, timestamp, framesRead, probeStarted) >= 0;
                        // Without a capture timestamp, the recorder's buffered audio delays the probe.
                        long bufferedMs = timestamped ? 0 : record.getBufferSizeInFrames() * 1000L / 16000L;
                        // Without timestamps the probe start is delayed by the recorder buffer,
                        // e.g. 6400 frames gives 6400 * 1000 / 16000 = 400 ms.
                        gate.begin(probeStarted, bufferedMs);
                        Log.i(TAG, "barge_probe_started timestamped=" + timestamped
                                + " buffered_ms=" + bufferedMs);
                        probing = true;
                        continue;
                    }
                    // Barge-in waits for speech indefinitely; otherwise 15 s after listening
                    // became ready with no speech ends the session as idle.
                    if (bargeIn || !idleDeadlineReached(now)) continue;
                    idle(); return;
                }
                // After speech starts each chunk is copied and queued, because the read buffer is
                // reused.
                byte[] copy = Arrays.copyOf(buffer, read); totalAudioBytes += copy.length;
                if (!chunks.offer(copy)) throw new Exception("网络过慢，语音已停止，请重试");
                if (level > 650) { lastSound = now; }
                else { long silentRun = now - lastSound; if (silentRun >= 450) {
                    Log.i(TAG, "endpoint_detected_ms=" + silentRun); endpointAt = now;
                    stopping = true; break; } }
            }
        } catch (Exception exception) { if (valid() && !stopping) fail(exception.getMessage() == null ? "无法使用麦克风，请检查权限" : exception.getMessage());
        } finally { preRoll.clear();
            // A probe that paused playback without confirming speech must resume it on any exit.
            if (probing && !confirmed) listener.resumePlaybackAfterProbe();
            // Upload keys its exit on captureDone, so it is set before the slower effect and
            // recorder release.
            stopping = true; captureDone = true;
            if (echoCanceler != null) try { echoCanceler.release(); }
            catch (RuntimeException ignored) {}
            if (noiseSuppressor != null) try { noiseSuppressor.release(); }
            catch (RuntimeException ignored) {}
            if (record != null) { try { record.stop(); } catch (RuntimeException ignored) {}
                try { record.release(); } catch (RuntimeException ignored) {} }
            // Clearing recorder before notifying keeps stopRecorder from touching a released
            // recorder.
            recorder = null; Log.i(TAG, "microphone_released"); notifyReleased(); }
    }

    /**
     * Returns the capture time of the newest read frame, or -1 if no usable timestamp exists.
     */
    private long capturedEndMs(AudioRecord record, AudioTimestamp timestamp,
            long writtenFrames, long now) {
        try {
            // The boot time base counts like SystemClock.elapsedRealtime, so the result is
            // comparable with now.
            if (record.getTimestamp(timestamp, AudioTimestamp.TIMEBASE_BOOTTIME) != 0) return -1;
            // Example: timestamp at 10000 ms for frame 30400 with 32000 frames read adds 1600 *
            // 1000 / 16000 = 100 ms, giving 10100.
            long presentationMs = timestamp.nanoTime / 1_000_000L
                    + (writtenFrames - timestamp.framePosition) * 1000L / 16000L;
            // Accepts at most 50 ms in the future, clamped to now, and at most 2000 ms in the
            // past; anything else is -1.
            return presentationMs <= now + 50 && now - presentationMs <= 2000
                    ? Math.min(presentationMs, now) : -1;
        } catch (RuntimeException ignored) { return -1; }
    }

    /**
     * Retries only the rate error, doubling the wait from 150 ms up to 1000 ms and giving up 16 s
     * after the first attempt.
     */
    private JSONObject startStreamWhenReady() throws Exception {
        long firstAttempt = SystemClock.elapsedRealtime(); long delay = 150;
        while (valid()) {
            try {
                // The callback lets the API abort a blocked start by throwing once this input
                // stops being valid.
                JSONObject response = api.startVoiceSession(owner, networkRoute, () -> {
                    if (!valid()) throw new InterruptedIOException("Voice capture cancelled"); });
                Log.i(TAG, "asr_start_wait_ms=" + (SystemClock.elapsedRealtime() - firstAttempt));
                return response;
            } catch (Api.Error error) {
                long waited = SystemClock.elapsedRealtime() - firstAttempt;
                if (!"ASR_RATE".equals(error.code) || waited >= 16000) throw error;
                Log.i(TAG, "asr_start_busy_retry_ms=" + waited);
                Thread.sleep(Math.min(delay, 16000 - waited)); delay = Math.min(delay * 2, 1000);
            }
        }
        // Reached only when the input became invalid while waiting.
        throw new IllegalStateException("语音已结束");
    }

    /**
     * Opens the stream, sends audio in batches until capture is done, then finishes the stream;
     * cleanup always runs and reports release.
     */
    private void upload() {
        JSONObject start; String stream = null;
        long sessionStart = SystemClock.elapsedRealtime();
        try { api.begin(owner, networkRoute); if (!valid()) return;
            byte[] carry = null;
            // In barge-in mode the cloud stream is opened only once captured audio is queued.
            if (bargeIn) {
                // If capture ends without queuing any audio, upload returns without opening a
                // stream.
                while (valid()) {
                    carry = chunks.poll(100, TimeUnit.MILLISECONDS);
                    if (carry != null) break;
                    if (captureDone) return;
                }
                if (!valid()) { if (carry != null) Arrays.fill(carry, (byte) 0); return; }
            }
            // The stream ID is stored at once so cleanup can cancel the stream if anything after
            // this fails.
            start = startStreamWhenReady(); stream = start.getString("stream_id");
            // The replay flag from the start response is passed unchanged to every append.
            boolean appendReplay = start.optInt("append_replay_version", 0) == 1;
            Log.i(TAG, "cloud_session_ready_ms=" + (SystemClock.elapsedRealtime() - sessionStart)
                    + " append_replay=" + appendReplay);
            streamReady = true; announceReady();
            int sequence = 0; String lastPartial = "";
            while (valid()) { byte[] first = carry != null ? carry : chunks.poll(100, TimeUnit.MILLISECONDS);
                // A carried chunk is used only once, as the first part of the next batch.
                carry = null;
                // An empty poll ends the loop only after capture has finished; otherwise it keeps
                // waiting.
                if (first == null) { if (captureDone) break; continue; }
                ByteArrayOutputStream batch = new ByteArrayOutputStream(UPLOAD_BATCH_BYTES);
                batch.write(first, 0, first.length); Arrays.fill(first, (byte) 0);
                long deadline = SystemClock.elapsedRealtime() + UPLOAD_BATCH_WINDOW_MS;
                // A batch grows until it reaches 32000 bytes or the 200 ms window runs out.
                while (batch.size() < UPLOAD_BATCH_BYTES && valid()) {
                    long wait = deadline - SystemClock.elapsedRealtime(); if (wait <= 0) break;
                    // Polls in slices of at most 80 ms so the deadline and stop flags are checked
                    // often.
                    first = chunks.poll(Math.min(wait, 80), TimeUnit.MILLISECONDS);
                    if (first == null) { if (captureDone || stopping) break; continue; }
                    // A chunk that would overflow is carried; e.g. 30400 bytes batched plus 3200
                    // exceeds 32000, so that chunk starts the next batch.
                    if (batch.size() + first.length > UPLOAD_BATCH_BYTES) { carry = first; break; }
                    batch.write(first, 0, first.length); Arrays.fill(first, (byte) 0); }
                byte[] payload = batch.toByteArray(); if (!valid()) { Arrays.fill(payload, (byte) 0); break; }
                JSONObject response;
                // Each batch is zeroed after the request, whether or not it succeeds.
                try { response = api.appendVoiceAudio(Api.obj("stream_id", stream, "sequence", sequence, "audio_base64",
                        Base64.encodeToString(payload, Base64.NO_WRAP)), appendReplay);
                } finally { Arrays.fill(payload, (byte) 0); }
                // The sequence counts appends and is sent again with finish.
                sequence += 1; String text = response.optString("partial_text", "").trim();
                // Only new, non-empty partial text is forwarded, so repeated responses do not
                // re-post.
                if (!text.isEmpty() && !text.equals(lastPartial)) {
                    Log.i(TAG, "first_or_updated_partial_ms=" + (SystemClock.elapsedRealtime() - sessionStart));
                    partial(text); lastPartial = text; }
            } if (carry != null) Arrays.fill(carry, (byte) 0); if (!valid()) return; status("正在理解"); long finishStarted = SystemClock.elapsedRealtime(); if (endpointAt > 0) Log.i(TAG, "upload_after_endpoint_ms=" + (finishStarted - endpointAt)); JSONObject result = api.call("/voice/stream/finish", Api.obj("stream_id", stream, "sequence", sequence)); api.completeVoiceSession(owner, stream);
            // A completed session must not be cancelled during cleanup.
            stream = null;
            // Each timing field missing from the finish response is logged as -1.
            JSONObject metrics = result.optJSONObject("asr"); if (metrics == null) metrics = new JSONObject(); Log.i(TAG, "asr_finish_metrics queue_ms=" + metrics.optLong("finish_queue_ms", -1) + " cloud_ms=" + metrics.optLong("cloud_result_ms", -1) + " after_ms=" + metrics.optLong("after_finish_ms", -1) + " connect_ms=" + metrics.optLong("connection_ready_ms", -1) + " ws_ms=" + metrics.optLong("websocket_connect_ms", -1) + " first_partial_ms=" + metrics.optLong("first_partial_ms", -1) + " latency_ms=" + metrics.optLong("latency_ms", -1));
            // Empty text or more than 600 characters is a failure.
            String text = result.optString("text", "").trim(); if (text.isEmpty() || text.length() > 600) throw new Exception("没有识别到有效短指令，请重试");
            Log.i(TAG, "final_transcript_ms=" + (SystemClock.elapsedRealtime() - finishStarted));
            // Only the first completion wins; losing to fail or idle drops the result.
            if (valid() && completed.compareAndSet(false, true)) { ui.removeCallbacks(overall); ui.post(() -> { if (valid()) listener.result(text); }); }
        } catch (Exception exception) { if (valid()) fail(exception.getMessage() == null ? "语音连接失败，请重试或输入文字" : exception.getMessage());
        } finally { long cleanupStarted = SystemClock.elapsedRealtime();
            try {
            // Only a stream that was opened and not completed is cancelled, and only for the
            // current session; cancel errors are logged and not thrown.
            if (stream != null && api.current(owner)) try { api.cancelVoiceSession(owner, stream); }
            catch (Exception exception) { Log.w(TAG, "asr_cleanup_deferred type="
                    + exception.getClass().getSimpleName()); }
            } finally {
            // Nested finally blocks keep api.end, queue clearing, recorder stop and the upload
            // release notice running even if an earlier step throws.
            try { api.end(); } finally { chunks.clear();  stopRecorder();
                Log.i(TAG, "upload_cleanup_ms=" + (SystemClock.elapsedRealtime() - cleanupStarted)); notifyUploadReleased(); } } }
    }
}

/*
 * Runs the watch's single screen: a sign-in form when no token is stored, otherwise a work view
 * rebuilt from the cached snapshot with SOS alerts, sorted tasks and voice controls. Network work
 * runs on one executor thread bound to the identity that was current when the work was queued.
 * Results return to the main thread through deliver, which drops them once that identity has
 * changed. A voice conversation cycles through listen, result, command, reply and play. During
 * playback a barge-in input listens, and plain listening resumes only after the previous input has
 * let go of the microphone. refresh runs on resume, on sync broadcasts, on token or last-error
 * changes, and after each state change.
 */
package cn.syraro.watch;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sign-in, the work screen, SOS acknowledgement and the spoken command conversation. */
public final class MainActivity extends Activity implements CloudVoiceInput.Listener {
    private static final String TAG = "MoshiMain";
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so SOS acknowledgements, commands and TTS requests run one at a time in the
     * order they were queued.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private final HardwareAdapter hardware = new HardwareAdapter();
    private final PlaybackEchoReference echo = new PlaybackEchoReference();
    private Api api;
    private LinearLayout screen;
    /**
     * Keeps showSignIn from rebuilding the form, and wiping typed text, on every refresh while
     * signed out. It is cleared once the work screen is shown.
     */
    private boolean signInShown;
    private String message = "";
    private String voiceLine = "";
    private String replyLine = "";
    /** The conversation now, its live input, and the reply last spoken in it. */
    private String conversation;
    private CloudVoiceInput input;
    private String lastReply = "";
    /**
     * Read by the playback thread; volatile so a null set by stopPlayback, or a track swapped by a
     * newer play, is seen in its loops.
     */
    private volatile AudioTrack track;
    /**
     * Set by probe pauses on the main thread and read by the playback thread to hold its clock.
     */
    private volatile boolean paused;
    /**
     * True from reply until playback ends or is stopped; listenAfter does not restart plain
     * listening while it is set.
     */
    private boolean speaking;

    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };
    /** A sync's sign-out or error shows at once, not only at its next successful cycle. */
    private final SharedPreferences.OnSharedPreferenceChangeListener stored = (prefs, key) -> {
        if ("token".equals(key) || "last-error".equals(key)) refresh();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = new Api(this);
        screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(screen);
        setContentView(scroll);
        IntentFilter filter = new IntentFilter("cn.syraro.watch.SYNC");
        // Android 13 added the export flag for registered receivers; NOT_EXPORTED limits this one
        // to broadcasts from inside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(syncReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(syncReceiver, filter);
        api.prefs.registerOnSharedPreferenceChangeListener(stored);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void onStop() {
        // Leaving the screen cancels the live input and any playback, so the microphone and
        // speaker are not held in the background.
        endConversation("");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered; the exception is ignored so
        // the rest of teardown still runs.
        try { unregisterReceiver(syncReceiver); } catch (RuntimeException ignored) {}
        api.prefs.unregisterOnSharedPreferenceChangeListener(stored);
        // shutdownNow interrupts running work and discards queued tasks.
        work.shutdownNow();
        super.onDestroy();
    }

    /**
     * These helpers append to screen in call order, and that order is the layout order of the
     * rebuilt screen.
     */
    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        screen.addView(view);
        return view;
    }

    private Button button(String label, Runnable action) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener(clicked -> action.run());
        screen.addView(view);
        return view;
    }

    private void showSignIn() {
        if (signInShown) return;
        signInShown = true;
        screen.removeAllViews();
        text("摩师终端登录");
        EditText server = new EditText(this);
        server.setHint("后台地址");
        server.setText(api.prefs.getString("server", ""));
        screen.addView(server);
        EditText token = new EditText(this);
        token.setHint("设备令牌");
        screen.addView(token);
        // After a sync signed the device out, its stored reason.
        TextView notice = text(message.isEmpty() ? api.prefs.getString("last-error", "") : message);
        // Both fields are required. The stored error is removed before sign-in so an old reason
        // does not carry over to the new session.
        button("登录", () -> {
            String address = server.getText().toString().trim();
            String value = token.getText().toString().trim();
            if (address.isEmpty() || value.isEmpty()) {
                notice.setText("请填写后台地址和设备令牌");
                return;
            }
            api.prefs.edit().remove("last-error").apply();
            api.signIn(address, value);
            // Runs after signIn has committed the token, so the service and watchdog start with
            // the new identity in the preferences.
            WatchdogReceiver.ensureService(this);
            WatchdogReceiver.arm(this);
            message = "";
            refresh();
        });
    }

    /** Rebuilds the work screen from the cache and the stored sync state. */
    void refresh() {
        // Can be reached from preference listeners and posted tasks after teardown; a destroyed
        // activity does nothing.
        if (isDestroyed()) return;
        // An empty token means signed out: the conversation and the alert hardware are stopped
        // before the form is shown.
        if (api.token().isEmpty()) {
            endConversation("");
            hardware.clearAlert(this);
            showSignIn();
            return;
        }
        signInShown = false;
        screen.removeAllViews();
        JSONObject snapshot = RetentionCache.read(api);
        JSONObject staff = snapshot == null ? null : snapshot.optJSONObject("staff");
        // The staff id against which priority ranks tasks; it is empty when there is no snapshot.
        String identity = staff == null ? "" : staff.optString("id");
        text("身份：" + WatchRolePolicy.roleName(staff == null ? null : staff.optString("role", null))
                + (staff == null ? "" : " " + staff.optString("name")));
        text(api.transport.reachable() ? "在线" : "离线");
        long synced = api.prefs.getLong("sync-success-at", 0);
        text("上次同步：" + (synced == 0 ? "尚未同步" : new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date(synced))));
        String error = api.prefs.getString("last-error", "");
        if (!error.isEmpty()) text("错误：" + error);
        // A non-empty "pending" record means an earlier request's outcome is unconfirmed (see
        // clearPending), and the screen shows a notice for it.
        if (!api.prefs.getString("pending", "").isEmpty()) text("有操作结果待核对，请到后台核对");
        if (!message.isEmpty()) text(message);

        boolean alerting = false;
        JSONArray alerts = snapshot == null ? null : snapshot.optJSONArray("alerts");
        for (int index = 0; alerts != null && index < alerts.length(); index++) {
            JSONObject alert = alerts.optJSONObject(index);
            // Only active SOS alerts get a line and an acknowledge button, and only they turn the
            // alert hardware on.
            if (alert == null || !"sos".equals(alert.optString("kind")) || !"active".equals(alert.optString("status"))) continue;
            alerting = true;
            String id = alert.optString("id");
            text("SOS · " + alert.optString("text"));
            button("确认SOS " + id, () -> acknowledge(id));
        }
        if (alerting) hardware.showAlert(this);
        else hardware.clearAlert(this);

        List<JSONObject> tasks = new ArrayList<>();
        JSONArray list = snapshot == null ? null : snapshot.optJSONArray("tasks");
        for (int index = 0; list != null && index < list.length(); index++)
            if (list.optJSONObject(index) != null) tasks.add(list.optJSONObject(index));
        // List.sort is stable, so tasks with equal priority keep their snapshot order.
        tasks.sort((first, second) -> Integer.compare(priority(first, identity), priority(second, identity)));
        for (JSONObject task : tasks) {
            text("【" + WatchRolePolicy.taskStatus(task.optString("status")) + "】" + task.optString("title"));
            text("  " + task.optString("description"));
            JSONObject latest = null;
            JSONArray messages = task.optJSONArray("messages");
            for (int index = 0; messages != null && index < messages.length(); index++) {
                JSONObject item = messages.optJSONObject(index);
                // The latest message has the largest "at". With >= a later entry wins ties, and a
                // message with no "at" counts as 0.
                if (item != null && (latest == null || item.optLong("at") >= latest.optLong("at"))) latest = item;
            }
            if (latest != null) text("  最新：" + latest.optString("text"));
        }

        text(replyLine);
        text(voiceLine);
        // Starts a conversation or, while one is open, finishes the current utterance.
        button(conversation == null ? "语音指令" : "说完了", this::voiceButton);
        button("播放测试语音", () -> OfflineVoicePlayer.test(this));
        text(hardware.capabilities());
    }

    private static int priority(JSONObject task, String identity) {
        return WatchRolePolicy.taskPriority(task.optString("status"), task.optString("assigned_to"),
                task.optString("from"), identity);
    }

    /**
     * Hands a result to the screen while the work's identity is current; the refresh that ends
     * the work is a terminal cleanup and runs whenever the screen is alive.
     */
    private void deliver(Api.Session owner, Runnable show) {
        ui.post(() -> {
            // Both checks run on the main thread at delivery time, not when the work finished, so
            // a sign-out queued in between is taken into account.
            boolean alive = !isDestroyed();
            boolean current = api.current(owner);
            if (AsyncResultPolicy.mayDeliver(alive, current, false)) show.run();
            if (AsyncResultPolicy.mayDeliver(alive, current, true)) refresh();
        });
    }

    /** Removes the pending record of this request, if it is still the one waiting. */
    private void clearPending(Api.Session owner, String requestId) {
        // Holding IDENTITY_LOCK makes the identity check and the removal one step with respect to
        // signIn and clearToken.
        synchronized (Api.IDENTITY_LOCK) {
            String pending = api.prefs.getString("pending", "");
            // The record is matched by finding the quoted request id in its text, so a newer
            // request's record is left in place.
            if (api.current(owner) && pending.contains("\"" + requestId + "\"")) api.prefs.edit().remove("pending").apply();
        }
    }

    private void acknowledge(String alertId) {
        Api.Session owner = api.session();
        String requestId = UUID.randomUUID().toString();
        // The last stored event sequence for this alert, or 0 if none, is sent with the ack.
        long seq = api.prefs.getLong("sos-seq-" + alertId, 0);
        // Stored before the request, so a lost answer or a crash leaves the record for the screen
        // to report.
        RetentionCache.rememberPending(api, Api.obj("request_id", requestId, "action", "sos_ack"));
        message = "正在确认SOS…";
        refresh();
        work.execute(() -> {
            String result;
            // Bound to the identity at tap time. After a sign-out the call throws an IOException
            // before sending and lands in the generic catch.
            api.begin(owner);
            try {
                JSONObject answer = api.call("/sos/ack", Api.obj("request_id", requestId, "alert_id", alertId, "event_seq", seq));
                synchronized (Api.IDENTITY_LOCK) {
                    // The answer is merged only while the identity is still current, under the
                    // same lock that sign-in uses.
                    if (api.current(owner)) RetentionCache.acceptSosResult(api, answer);
                }
                clearPending(owner, requestId);
                result = "已确认SOS";
            } catch (Api.Error error) {
                // For statuses that AsyncResultPolicy marks as not clearing pending work, the
                // record stays.
                if (AsyncResultPolicy.clearsPendingAfterDirectError(error.status)) clearPending(owner, requestId);
                result = error.getMessage();
            } catch (Exception error) {
                Log.w(TAG, "sos_ack_failed type=" + error.getClass().getSimpleName());
                // With no answer the outcome is unknown, so the pending record is kept.
                result = "网络异常，SOS确认结果待核对";
            } finally {
                api.end();
            }
            String shown = result;
            deliver(owner, () -> message = shown);
        });
    }

    private void voiceButton() {
        // With a conversation open, the button only finishes the current input; listening starts
        // again later through the listener callbacks.
        if (conversation != null) {
            if (input != null) input.finish();
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // After a grant, onRequestPermissionsResult calls voiceButton again to start the
            // conversation.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }
        // A new random conversation id. Async results compare it on return and are dropped once it
        // no longer matches.
        conversation = UUID.randomUUID().toString();
        lastReply = "";
        listen();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Only one permission is requested, so only the first result is checked.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) voiceButton();
        else show("需要麦克风权限才能使用语音");
    }

    private void listen() {
        if (conversation == null) return;
        input = new CloudVoiceInput(api, this);
        input.start();
        refresh();
    }

    /** Listens again once the finished input has let go of the microphone and its stream. */
    private void listenAfter(CloudVoiceInput previous) {
        // Captures the conversation now, so a restart is skipped if the conversation ended or was
        // replaced, or if a reply began, while the old input was stopping.
        String current = conversation;
        previous.whenStopped(() -> { if (current != null && current.equals(conversation) && !speaking) listen(); });
    }

    private void endConversation(String text) {
        // Also runs when no conversation is open: fields are reset and playback is stopped either
        // way, and an empty text keeps the current voice line.
        if (input != null) input.cancel();
        input = null;
        conversation = null;
        stopPlayback();
        if (!text.isEmpty()) voiceLine = text;
    }

    private void show(String text) {
        voiceLine = text;
        refresh();
    }

    @Override
    public void status(String text) {
        show(text);
    }

    @Override
    public void partial(String text) {
        show("听到：" + text);
    }

    @Override
    public void error(String text) {
        endConversation(text);
        refresh();
    }

    @Override
    public void idle() {
        endConversation("对话已结束");
        refresh();
    }

    @Override
    public void speechStarted() {
        // The user talking over a reply stops its playback at once.
        if (speaking) stopPlayback();
    }

    @Override
    public void result(String text) {
        // input is read once, so the checks and listenAfter use the same instance. Results that
        // arrive after the conversation ended are dropped.
        CloudVoiceInput heard = input;
        if (conversation == null || heard == null) return;
        // Text judged to be the device hearing its own last reply is discarded, and listening
        // resumes instead of a command being sent.
        if (SpeechEchoMatcher.shouldIgnore(text, lastReply, heard.hasConfirmedNearSpeech())) {
            Log.i(TAG, "echo_dropped");
            listenAfter(heard);
            return;
        }
        show("你说：" + text);
        command(text);
    }

    /** Sends a recognised command through hedged attempts; the reply is shown and spoken. */
    private void command(String text) {
        // The identity, conversation and request id are captured on the main thread before the
        // work is queued, and the pending record is stored first, as for SOS.
        Api.Session owner = api.session();
        String session = conversation;
        String requestId = UUID.randomUUID().toString();
        RetentionCache.rememberPending(api, Api.obj("request_id", requestId, "action", "voice_command"));
        JSONObject body = Api.obj("session_id", session, "request_id", requestId, "text", text);
        work.execute(() -> {
            try {
                // fetch calls the lambda once per attempt with that attempt's timeouts. Each
                // attempt binds and unbinds the thread itself, and every attempt sends the same
                // body with the same request_id.
                JSONObject answer = VoiceResultDelivery.fetch((attempt, connectMs, readMs) -> {
                    api.begin(owner);
                    try {
                        return api.call("/voice/command", body, connectMs, readMs);
                    } finally {
                        api.end();
                    }
                });
                clearPending(owner, requestId);
                String reply = answer.optString("reply");
                deliver(owner, () -> {
                    // The reply is applied only if the answer's session_id matches the
                    // conversation open at delivery time.
                    if (AsyncResultPolicy.mayApplySession(answer.optString("session_id"), conversation)) reply(reply);
                });
            } catch (Exception error) {
                boolean direct = error instanceof Api.Error;
                if (direct && AsyncResultPolicy.clearsPendingAfterDirectError(((Api.Error) error).status))
                    clearPending(owner, requestId);
                String shown = direct ? error.getMessage() : "网络异常，指令结果待核对";
                deliver(owner, () -> {
                    // An error ends the conversation only if it is still the one that sent the
                    // command.
                    if (session.equals(conversation)) endConversation(shown);
                });
            }
        });
    }

    private void reply(String text) {
        lastReply = text;
        replyLine = "回复：" + text;
        // Set before the TTS request, so listenAfter does not restart a plain input while the
        // audio is being fetched.
        speaking = true;
        Api.Session owner = api.session();
        String session = conversation;
        work.execute(() -> {
            byte[] pcm;
            api.begin(owner);
            try {
                // Any failure yields empty audio. play still runs with it, so the end-of-playback
                // path hands over to listening as usual.
                pcm = Base64.decode(api.call("/voice/tts", Api.obj("text", text)).getString("audio_base64"), Base64.DEFAULT);
            } catch (Exception error) {
                Log.w(TAG, "tts_failed type=" + error.getClass().getSimpleName());
                pcm = new byte[0];
            } finally {
                api.end();
            }
            byte[] audio = pcm;
            // Played only if the conversation that asked is still open; otherwise speaking is
            // cleared so listening can resume.
            ui.post(() -> { if (session.equals(conversation)) play(audio); else speaking = false; });
        });
    }

    /** Plays the reply while a barge-in input listens; the played PCM feeds its echo reference. */
    private void play(byte[] pcm) {
        // 16 kHz mono 16-bit PCM is 32000 bytes per second, or 32 bytes per ms. The buffer is at
        // least 6400 bytes, which is 200 ms.
        int minimum = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack player = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(16000)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(Math.max(minimum, 6400)).setTransferMode(AudioTrack.MODE_STREAM).build();
        // The echo reference is reset for this reply, handed to the barge-in input that replaces
        // input, and fed each chunk as it is written below.
        echo.reset();
        track = player;
        paused = false;
        input = new CloudVoiceInput(api, this, true, echo);
        input.start();
        refresh();
        // Captured so the end-of-playback post can tell whether this barge-in input is still the
        // live one.
        CloudVoiceInput bargeIn = input;
        new Thread(() -> {
            player.play();
            echo.started(player);
            long begun = System.currentTimeMillis();
            int offset = 0;
            // Writing stops once all bytes are written, or once stopPlayback or a newer play has
            // swapped track.
            while (offset < pcm.length && track == player) {
                // Writes keep at most 200 ms ahead of the audio clock; a probe's pause holds it.
                long ahead = offset / 32 - (System.currentTimeMillis() - begun) - 200;
                // For example, 1.5 s after start with 64000 bytes written (2000 ms of audio),
                // ahead is 2000 − 1500 − 200 = 300, so the thread sleeps 300 ms before writing
                // more.
                if (paused || ahead > 0) {
                    sleep(paused ? 20 : ahead);
                    // Each paused sleep moves the start time forward by 20 ms, so time spent
                    // paused does not count as played.
                    if (paused) begun += 20;
                    continue;
                }
                // At most 3200 bytes, or 100 ms, per write.
                int written = player.write(pcm, offset, Math.min(3200, pcm.length - offset));
                if (written <= 0) break;
                echo.append(pcm, offset, written);
                offset += written;
            }
            while (track == player && (paused || (player.getPlaybackHeadPosition() & 0xffffffffL) < pcm.length / 2)) sleep(20);
            // Only the run whose track is still current ends the playback.
            ui.post(() -> { if (track == player) playbackEnded(bargeIn); });
        }, "moshi-reply-playback").start();
    }

    private static void sleep(long ms) {
        // Restores the interrupt flag so the thread's interrupted state is not lost.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }

    /** With nobody speaking over the reply, the barge-in input gives way to a plain one. */
    private void playbackEnded(CloudVoiceInput bargeIn) {
        // If a result or error has already replaced the barge-in input, nothing more is done.
        // Otherwise it is cancelled, and a plain input starts once it has stopped.
        stopPlayback();
        if (bargeIn != input) return;
        bargeIn.cancel();
        listenAfter(bargeIn);
    }

    private void stopPlayback() {
        AudioTrack player = track;
        // track is cleared before the player is touched, so both playback-thread loops exit at
        // their next check.
        track = null;
        speaking = false;
        paused = false;
        echo.stopped();
        if (player == null) return;
        // pause and flush drop queued audio before stop. Exceptions from a player in a bad state
        // are ignored so release still runs.
        try {
            player.pause();
            player.flush();
            player.stop();
        } catch (RuntimeException ignored) {
        }
        player.release();
    }

    @Override
    public boolean pausePlaybackForProbe() {
        AudioTrack player = track;
        // The return value tells the caller whether a pause took effect; the playback thread sees
        // paused and holds its clock.
        if (player == null) return false;
        try { player.pause(); } catch (RuntimeException ignored) { return false; }
        paused = true;
        return true;
    }

    @Override
    public void resumePlaybackAfterProbe() {
        AudioTrack player = track;
        // Does nothing unless a probe pause is in effect, so a stopped or replaced track is not
        // restarted.
        if (player == null || !paused) return;
        try { player.play(); } catch (RuntimeException ignored) {}
        paused = false;
    }
}

/*
 * Tests spoken conversation on MainActivity with the base's fake microphone. Each test signs in as
 * tech-28, grants recording, counts every byte written to any AudioTrack and keeps the last track
 * written, then opens the activity. The tests drive speech with speak() and wait on screen text,
 * bytes played and the office's command log to check a reply, barge-in and an idle end.
 */
package cn.syraro.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioTrack;
import android.widget.Button;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioTrack;

public class ConversationTest extends AppTestBase {
    private MainActivity activity;
    /**
     * Bytes written to any AudioTrack in this test; track is the last one written. Both are read
     * from await conditions.
     */
    private final AtomicInteger played = new AtomicInteger();
    private volatile AudioTrack track;

    @Before
    public void openSignedIn() {
        signIn("tech-28");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioTrack.addAudioDataListener((written, data, format) -> {
            track = written;
            played.addAndGet(data.length);
        });
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The host's capture timestamp is all zeros; past 2 s the input reads it as stale and
        // probes on its own clock, as on a device without one.
        idleFor(2_500);
    }

    /**
     * Only whole texts match, not substrings.
     */
    private boolean shows(String text) {
        return texts(activity.getWindow().getDecorView()).contains(text);
    }

    /**
     * Counts the commands the back office has logged.
     */
    private int commands() throws Exception {
        return office.log().getJSONArray("commands").length();
    }

    private void startTalking() throws Exception {
        find(activity.getWindow().getDecorView(), Button.class, "语音指令").performClick();
        await(() -> shows("正在听"));
    }

    @Test
    public void spokenCommandIsAnsweredAndPlayedAndItsEchoIsDropped() throws Exception {
        startTalking();
        speak(600);
        await(() -> shows("回复：你有1个进行中的任务"));
        assertEquals(1, commands());
        // Expected bytes are characters × 300 × 32: the 10-character reply gives 96,000 bytes, 3 s
        // of audio at 32 bytes per ms.
        await(() -> played.get() == "你有1个进行中的任务".length() * 300 * 32);
        await(() -> shows("正在听"));

        // Hands the activity its own reply, as the microphone would hear it. The sleep and idle
        // give it time to send; the command count stays at 1 and nothing is left pending.
        activity.result("你有1个进行中的任务。");
        Thread.sleep(300);
        idleFor(300);
        assertEquals(1, commands());
        assertEquals("", api.prefs.getString("pending", ""));
    }

    @Test
    public void bargeInProbePausesTheReplyAndConfirmedSpeechStopsIt() throws Exception {
        startTalking();
        speak(600);
        await(() -> shows("回复：你有1个进行中的任务"));
        await(() -> played.get() > 0);
        // Voice that overlaps the reply still playing.
        speak(1500);
        AtomicBoolean paused = new AtomicBoolean();
        // Notes whether the track was ever seen paused before it reaches the stopped state.
        await(() -> {
            AudioTrack now = track;
            if (now != null && now.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) paused.set(true);
            return now != null && now.getPlayState() == AudioTrack.PLAYSTATE_STOPPED;
        });
        assertTrue(paused.get());
        // Fewer bytes than the full reply means playback was cut short.
        assertTrue(played.get() < "你有1个进行中的任务".length() * 300 * 32);
        // The speech that stopped the reply is sent as a second command.
        await(() -> {
            try { return commands() == 2; } catch (Exception error) { throw new IllegalStateException(error); }
        });
    }

    @Test
    public void conversationWithNoSpeechEndsOnIdle() throws Exception {
        startTalking();
        // Moves the main clock 15.1 s on while the microphone stays silent.
        idleFor(15_100);
        await(() -> shows("对话已结束"));
        assertTrue(shows("语音指令"));
    }
}

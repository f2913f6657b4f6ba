/*
 * Checks which raw clip OfflineVoicePlayer plays for a notice, by recording each MediaPlayer
 * created and reading its data source. Known notices play their clips, an urgent one displaces the
 * queue, an unknown one is refused, and the screen's test button plays the test clip.
 */
package cn.syraro.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class OfflineVoicePlayerTest extends AppTestBase {
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void listen() {
        // Set before each test, so every player created in the test is recorded in order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private List<DataSource> played() {
        List<DataSource> sources = new ArrayList<>();
        for (ShadowMediaPlayer player : players) sources.add(player.getDataSource());
        return sources;
    }

    /**
     * Builds the android.resource URI of a raw clip by name, the form compared against each
     * player's data source.
     */
    private DataSource clip(String name) {
        return DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/"
                + app.getResources().getIdentifier(name, "raw", app.getPackageName())));
    }

    @Test
    public void knownNoticePlaysItsClipAndAnUrgentOneCutsTheQueue() {
        assertTrue(OfflineVoicePlayer.play(app, "28号技师已起钟", false));
        assertTrue(OfflineVoicePlayer.play(app, "8号包厢请求服务", false));
        assertTrue(OfflineVoicePlayer.play(app, "3号包厢", true));
        // Each clip lasts 400 ms under the base setup, so 2 s is time enough for queued clips.
        // Only the first notice's clip and the SOS clip play; the urgent notice drops the second
        // one.
        idleFor(2_000);
        assertEquals(List.of(clip("voice_tech_28_started"), clip("voice_sos")), played());
        // Text with no matching clip returns false.
        assertFalse(OfflineVoicePlayer.play(app, "请到前台取物", false));
    }

    @Test
    public void testButtonPlaysTheTestClip() {
        signIn("tech-28");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(activity.getWindow().getDecorView(), Button.class, "播放测试语音").performClick();
        // The tap starts the clip with no idling needed.
        assertEquals(List.of(clip("voice_test")), played());
    }
}

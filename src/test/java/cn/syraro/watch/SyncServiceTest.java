package cn.syraro.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;

public class SyncServiceTest extends AppTestBase {
    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Collects the stage of every receipt filed for one event sequence, in the order the back
     * office stored them. Any JSON error is rethrown unchecked, so the method can run inside await
     * lambdas.
     */
    private List<String> stages(long seq) {
        List<String> stages = new ArrayList<>();
        try {
            JSONArray receipts = office.log().getJSONArray("receipts");
            for (int index = 0; index < receipts.length(); index++) {
                JSONObject receipt = receipts.getJSONObject(index);
                if (receipt.getLong("event_seq") == seq) stages.add(receipt.getString("stage"));
            }
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        return stages;
    }

    private static String text(Notification notice) {
        return String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void noticesAreNotifiedReceiptedAndPlayedOrSpoken() throws Exception {
        signIn("tech-28");
        AtomicInteger clips = new AtomicInteger();
        // Counts created media players, so the test can tell the clip path from the spoken path.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> clips.incrementAndGet());
        long clip = office.notice("8号包厢请求服务");
        long spoken = office.notice("请到前台取物");
        Robolectric.buildService(SyncService.class).create();
        // The test signals the speech engine's successful init by hand. Until this callback runs,
        // the spoken notice cannot reach speech_completed.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        await(() -> stages(spoken).contains("speech_completed"));

        // Each notification id is the event sequence plus 10. The first notice plays one clip and
        // files only a delivered receipt. The second is spoken and files started and completed
        // receipts, and the cursor ends at its sequence.
        assertEquals("8号包厢请求服务", text(notifications().getNotification((int) clip + 10)));
        assertEquals("请到前台取物", text(notifications().getNotification((int) spoken + 10)));
        assertEquals(List.of("delivered"), stages(clip));
        assertEquals(1, clips.get());
        assertEquals(List.of("delivered", "speech_started", "speech_completed"), stages(spoken));
        assertEquals(List.of("请到前台取物"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
        assertEquals(spoken, api.prefs.getLong("cursor", 0));
    }

    @Test
    public void sosIsShownOnlyWhileItsAlertIsListedAndCancelledWhenNoneIs() throws Exception {
        signIn("tech-28");
        // This produces event 1 raising sos-1, event 2 resolving it and event 3 raising sos-2.
        // Only sos-2, still listed, is shown under the fixed notification id 2. Its sequence 3 is
        // stored as sos-seq-sos-2, and no sequence is kept for sos-1.
        office.raiseSos("1号包厢SOS");
        office.resolveSos("sos-1");
        office.raiseSos("2号包厢SOS");
        Robolectric.buildService(SyncService.class).create();
        await(() -> notifications().getNotification(2) != null);
        assertEquals("2号包厢SOS", text(notifications().getNotification(2)));
        await(() -> api.prefs.getLong("cursor", 0) >= 3);
        assertEquals(List.of("delivered"), stages(1));
        assertEquals(List.of("delivered"), stages(3));
        assertEquals(3, api.prefs.getLong("sos-seq-sos-2", 0));
        assertFalse(api.prefs.contains("sos-seq-sos-1"));

        office.resolveSos("sos-2");
        await(() -> notifications().getNotification(2) == null);

        // With notifications blocked, the newly raised alert must get a presentation_failed
        // receipt. The lookup default of -1 matches no receipt until the alert's sequence has been
        // stored.
        notifications().setNotificationsEnabled(false);
        String blocked = office.raiseSos("3号包厢SOS");
        await(() -> stages(api.prefs.getLong("sos-seq-" + blocked, -1)).contains("presentation_failed"));
    }

    @Test
    public void deviceIsRenewedOncePerDay() throws Exception {
        signIn("tech-28");
        // The first start renews and syncs. The second start syncs again without renewing, so the
        // back office holds one renewal.
        ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        await(() -> api.prefs.getLong("renewed-at", 0) > 0);
        long first = api.prefs.getLong("sync-success-at", 0);
        sync.startCommand(0, 2);
        await(() -> api.prefs.getLong("sync-success-at", 0) > first);
        assertEquals(1, office.log().getJSONArray("renewals").length());

        // Moving the stored renewal time two days back makes the next start renew again, bringing
        // the count to 2.
        api.prefs.edit().putLong("renewed-at", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L).apply();
        sync.startCommand(0, 3);
        await(() -> {
            try { return office.log().getJSONArray("renewals").length() == 2; }
            catch (Exception error) { throw new IllegalStateException(error); }
        });
        assertNotNull(api.prefs.getString("snapshot", null));
        assertNull(api.prefs.getString("last-error", null));
        assertTrue(api.transport.reachable());
    }
}

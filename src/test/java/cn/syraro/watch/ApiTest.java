/*
 * Robolectric tests of Api against the office server provided by AppTestBase: an identity change
 * driven by sync, recovery of a stream whose cancel failed, and resending a failed append only
 * when replay is on. count tallies matching entries in office's request log while holding its
 * lock.
 */
package cn.syraro.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ApiTest extends AppTestBase {
    /** Records what a voice input tells its listener. */
    static final class Heard implements CloudVoiceInput.Listener {
        final List<String> results = Collections.synchronizedList(new ArrayList<>());
        final List<String> errors = Collections.synchronizedList(new ArrayList<>());
        @Override public void status(String text) {}
        @Override public void partial(String text) {}
        @Override public void result(String text) { results.add(text); }
        @Override public void error(String text) { errors.add(text); }
        @Override public void speechStarted() {}
        @Override public void idle() { errors.add("idle"); }
    }

    private long count(String request) {
        synchronized (office) { return office.requests.stream().filter(request::equals).count(); }
    }

    @Test
    public void rejectedTokenInSyncSignsOutAndOldIdentityCallsFail() throws Exception {
        // The sync service, meeting a token the office rejects, must sign out on its own, stop
        // itself and store the reason.
        api.signIn(office.address(), "revoked-token");
        Api.Session old = api.session();
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        await(() -> api.token().isEmpty());
        await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("设备未授权", api.prefs.getString("last-error", ""));

        signIn("tech-28");
        // A call bound to the session from before the sign-out must throw an IOException before
        // reaching the server, while an unbound call uses the new identity.
        api.begin(old);
        try {
            api.call("/snapshot", null);
            fail("a call bound to the old identity went out");
        } catch (java.io.IOException expected) {
        } finally {
            api.end();
        }
        assertEquals("tech-28", api.call("/snapshot", null).getJSONObject("staff").getString("id"));
    }

    @Test
    public void streamWhoseCancelFailedIsCancelledAtNextStart() throws Exception {
        signIn("tech-28");
        // The first cancel fails, so its stream id stays recorded and must be cancelled again at
        // the next start.
        office.failingCancels = 1;
        CloudVoiceInput first = new CloudVoiceInput(api, new Heard());
        first.start();
        await(() -> count("POST /voice/stream/start") == 1);
        first.cancel();
        await(() -> count("POST /voice/stream/cancel") == 1);
        // Gives the failed cancel time to finish before the next start.
        Thread.sleep(100);

        CloudVoiceInput second = new CloudVoiceInput(api, new Heard());
        second.start();
        await(() -> count("POST /voice/stream/start") == 2);
        second.cancel();
        List<String> voice = new ArrayList<>();
        synchronized (office) { for (String request : office.requests) if (request.contains("/voice/")) voice.add(request); }
        // Expected order: start, the failed cancel, the cancel resent through drain, then the new
        // start.
        assertEquals(List.of("POST /voice/stream/start", "POST /voice/stream/cancel", "POST /voice/stream/cancel",
                "POST /voice/stream/start"), voice.subList(0, 4));
    }

    @Test
    public void appendIsSentAgainAfterRetryableFailureOnlyWithReplay() throws Exception {
        signIn("tech-28");
        office.failingAppends = 1;
        Heard replayed = new Heard();
        new CloudVoiceInput(api, replayed).start();
        // Waits for the stream to start before speaking 600 ms of audio.
        Thread.sleep(400);
        speak(600);
        await(() -> !replayed.results.isEmpty() || !replayed.errors.isEmpty());
        assertEquals(List.of("查看任务"), replayed.results);

        // The second round expects no resend: exactly one more append, no result, the error
        // reported to the listener, and the device still signed in.
        office.appendReplayVersion = 0;
        office.failingAppends = 1;
        long appends = count("POST /voice/stream/append");
        Heard plain = new Heard();
        new CloudVoiceInput(api, plain).start();
        Thread.sleep(400);
        speak(600);
        await(() -> !plain.results.isEmpty() || !plain.errors.isEmpty());
        assertTrue(plain.results.isEmpty());
        assertEquals(List.of("识别服务暂不可用"), plain.errors);
        assertEquals(appends + 1, count("POST /voice/stream/append"));
        assertFalse(api.token().isEmpty());
    }
}

/*
 * Unit checks of the decision rules behind the watch's jobs: which async results may reach a
 * target, role and task labels and priorities, echo matching of spoken replies, the barge-in gate,
 * hedged fetching of voice results, and the session cleanup backlog. Each test calls the rules
 * directly with chosen values and asserts the outcome. The only shared pieces are hang, which
 * blocks until its cancellation fires, and Memory, an in-memory store for the cleanup tests.
 */
package cn.syraro.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest {
    @Test
    public void asyncResultsReachOnlyTheirOwnTarget() {
        // sameIdentity is expected to need both equal numbers and equal non-null keys. Null keys
        // fail even with matching numbers 1 and 1, and matching keys fail with numbers 1 and 2.
        assertFalse(AsyncResultPolicy.sameIdentity(1, 1, null, null));
        assertFalse(AsyncResultPolicy.sameIdentity(1, 2, "a", "a"));
        assertTrue(AsyncResultPolicy.sameIdentity(3, 3, "a", "a"));
        // A false first flag blocks delivery even when the other two are true. With the first flag
        // true, the outcome follows the third flag in these cases.
        assertFalse(AsyncResultPolicy.mayDeliver(false, true, true));
        assertFalse(AsyncResultPolicy.mayDeliver(true, false, false));
        assertTrue(AsyncResultPolicy.mayDeliver(true, false, true));
        // Statuses from 400 through 499, including the 499 edge, are expected to clear the pending
        // state after a direct error. The codes 302, 408, 425, 429, 500 and 503 are expected to
        // leave it in place.
        for (int status : new int[]{400, 404, 409, 499}) assertTrue(AsyncResultPolicy.clearsPendingAfterDirectError(status));
        for (int status : new int[]{302, 408, 425, 429, 500, 503}) assertFalse(AsyncResultPolicy.clearsPendingAfterDirectError(status));
        // A session may apply only when both ids are equal and non-empty. Null, two empty strings
        // and two differing ids are each refused.
        assertFalse(AsyncResultPolicy.mayApplySession(null, "s"));
        assertFalse(AsyncResultPolicy.mayApplySession("", ""));
        assertFalse(AsyncResultPolicy.mayApplySession("s", "t"));
        assertTrue(AsyncResultPolicy.mayApplySession("s", "s"));
        // (10, 11, 1, 2) may merge. Each of these refuses the merge: a negative first value, equal
        // first and second values, equal third and fourth values, or a negative third value.
        assertTrue(AsyncResultPolicy.mayMergeSos(10, 11, 1, 2));
        assertFalse(AsyncResultPolicy.mayMergeSos(-1, 11, 1, 2));
        assertFalse(AsyncResultPolicy.mayMergeSos(10, 10, 1, 2));
        assertFalse(AsyncResultPolicy.mayMergeSos(10, 11, 2, 2));
        assertFalse(AsyncResultPolicy.mayMergeSos(10, 11, -1, 0));
    }

    @Test
    public void rolesAndTasksGetTheirLabelsAndPriorities() {
        // Known role keys map to Chinese labels. Both null and an unknown key such as boss fall
        // back to the unrecognised-identity label.
        assertEquals("技师", WatchRolePolicy.roleName("technician"));
        assertEquals("服务员", WatchRolePolicy.roleName("waiter"));
        assertEquals("店长", WatchRolePolicy.roleName("manager"));
        assertEquals("未识别身份", WatchRolePolicy.roleName(null));
        assertEquals("未识别身份", WatchRolePolicy.roleName("boss"));
        // An unknown status such as archived gets the unknown-task-status label rather than
        // failing.
        assertEquals("待回复", WatchRolePolicy.taskStatus("waiting"));
        assertEquals("已取消", WatchRolePolicy.taskStatus("cancelled"));
        assertEquals("未知任务状态", WatchRolePolicy.taskStatus("archived"));
        // Lower numbers rank first. A waiting task whose third argument is the caller ranks 0.
        // Tasks whose second argument is the caller rank 1 when processing, 2 when pending and 3
        // when waiting. A pending task whose second argument is the string "null" ranks 4, other
        // open tasks rank 5, and completed ranks 99.
        assertEquals(0, WatchRolePolicy.taskPriority("waiting", "w", "me", "me"));
        assertEquals(1, WatchRolePolicy.taskPriority("processing", "me", "w", "me"));
        assertEquals(2, WatchRolePolicy.taskPriority("pending", "me", "w", "me"));
        assertEquals(3, WatchRolePolicy.taskPriority("waiting", "me", "w", "me"));
        assertEquals(4, WatchRolePolicy.taskPriority("pending", "null", "w", "me"));
        assertEquals(5, WatchRolePolicy.taskPriority("processing", "other", "w", "me"));
        // Here the caller is also the string "null", so the third argument equals the caller, yet
        // the expected rank is 5 and not 0. The text "null" is never taken as a match.
        assertEquals(5, WatchRolePolicy.taskPriority("waiting", "null", "null", "null"));
        assertEquals(99, WatchRolePolicy.taskPriority("completed", "me", "me", "me"));
    }

    @Test
    public void echoMatchingReadsChineseNumeralsAndIgnoresPunctuation() {
        // normalize turns Chinese numerals into digits. 三百二十 gives 320, the spoken digit 幺 reads
        // as 1, and 十五 gives 15 with an implied leading one. 两万 gives 20000, 一千零五 keeps the zero
        // placeholder to give 1005, and the full-width comma in 1，000 is dropped.
        assertEquals("320", SpeechEchoMatcher.normalize("三百二十"));
        assertEquals("123", SpeechEchoMatcher.normalize("幺二三"));
        assertEquals("15", SpeechEchoMatcher.normalize("十五"));
        assertEquals("20000", SpeechEchoMatcher.normalize("两万"));
        assertEquals("1005", SpeechEchoMatcher.normalize("一千零五"));
        assertEquals("1000", SpeechEchoMatcher.normalize("1，000"));
        // 三点。 normalizes to 3点, which appears inside 现在3点了！ once punctuation is ignored. Text made
        // only of punctuation counts as an echo of any reply. 四点 does not match 3点, and the empty
        // reply here is not matched.
        assertTrue(SpeechEchoMatcher.isEcho("三点。", "现在3点了！"));
        assertTrue(SpeechEchoMatcher.isEcho("，。？", "任何回复"));
        assertFalse(SpeechEchoMatcher.isEcho("四点", "现在3点了"));
        assertFalse(SpeechEchoMatcher.isEcho("三点", ""));
        // shouldIgnore agrees with isEcho while its flag is false. Setting the flag keeps the same
        // echo from being ignored.
        assertTrue(SpeechEchoMatcher.shouldIgnore("三点", "现在3点了", false));
        assertFalse(SpeechEchoMatcher.shouldIgnore("三点", "现在3点了", true));
    }

    @Test
    public void bargeInGateConfirmsOnlyContinuousSpeechAfterTheEchoTail() {
        // In the first run, a 10 ms unvoiced slice from 350 to 360 does not stop the gate. The
        // gate confirms at 480 ms, and confirming ends probing.
        BargeInGate gate = new BargeInGate();
        gate.begin(0, 100);
        assertEquals(BargeInGate.WAIT, gate.observe(0, 250, true));
        assertEquals(BargeInGate.WAIT, gate.observe(250, 350, true));
        assertEquals(BargeInGate.WAIT, gate.observe(350, 360, false));
        assertEquals(BargeInGate.WAIT, gate.observe(360, 460, true));
        assertEquals(BargeInGate.CONFIRM, gate.observe(460, 480, true));
        assertFalse(gate.probing());

        // begin accepts the negative second value. 100 ms of voice followed by 300 ms of silence
        // rejects the candidate, and voice after the rejection starts waiting again rather than
        // confirming.
        gate.begin(1_000, -50);
        assertEquals(BargeInGate.WAIT, gate.observe(1_180, 1_280, true));
        assertEquals(BargeInGate.REJECT, gate.observe(1_280, 1_580, false));
        assertEquals(BargeInGate.WAIT, gate.observe(1_580, 1_700, true));
    }

    @Test
    public void bargeInCandidateNeedsMoreVoiceOnTheWeakPath() {
        // Three plain reads confirm on the fast path with a duration of 300 ms, so each 3,200-byte
        // read counts as 100 ms here.
        BargeInGate.Candidate candidate = new BargeInGate.Candidate();
        assertFalse(candidate.observe(3_200, true, false, false, false, 0, 0, 0));
        assertFalse(candidate.observe(3_200, true, false, false, false, 0, 0, 0));
        assertTrue(candidate.observe(3_200, true, false, false, false, 0, 0, 0));
        assertEquals("fast", candidate.path());
        assertEquals(300, candidate.durationMs());

        // With the next three flags true, true, false and a 1,000 argument, five reads stay
        // unconfirmed on the weak path, and the sixth confirms. The weak path therefore needs six
        // reads against the fast path's three.
        for (int read = 0; read < 5; read++) assertFalse(candidate.observe(3_200, true, true, true, false, 1_000, 0, 0));
        assertEquals("weak", candidate.path());
        assertTrue(candidate.observe(3_200, true, true, true, false, 1_000, 0, 0));
        // A read of 3,201 bytes resets the duration to 0 instead of adding to it. A read whose
        // fifth flag is set does the same.
        assertFalse(candidate.observe(3_201, true, false, false, false, 0, 0, 0));
        assertEquals(0, candidate.durationMs());
        assertFalse(candidate.observe(3_200, true, true, false, true, 0, 0, 0));
        assertEquals(0, candidate.durationMs());
    }

    /**
     * Never returns normally. It polls the cancellation every 5 ms, so it ends only when check
     * throws. The generic result type lets it stand in for any attempt.
     */
    private static <T> T hang(VoiceResultDelivery.Cancellation cancellation) throws Exception {
        while (true) {
            cancellation.check();
            Thread.sleep(5);
        }
    }

    @Test
    public void deliveryHedgesRetriesAndStopsOnFinalErrors() throws Exception {
        // The first attempt hangs until cancelled, so the value comes from a second attempt. The
        // delivery reports attempt 2.
        VoiceResultDelivery.Delivery<String> hedged = VoiceResultDelivery.fetchResult(
                (attempt, connect, read, cancel) -> attempt == 1 ? hang(cancel) : "second", 50, 2_000);
        assertEquals("second", hedged.value);
        assertEquals(2, hedged.attempt);

        // A connection reset wrapped in an IOException is retried. The result arrives in under
        // 1,000 ms, so the retry does not wait out that first limit.
        VoiceResultDelivery.Delivery<String> retried = VoiceResultDelivery.fetchResult((attempt, connect, read, cancel) -> {
            if (attempt == 1) throw new IOException(new SocketException("reset"));
            return "retried";
        }, 1_000, 3_000);
        assertEquals("retried", retried.value);
        assertTrue(retried.elapsedMs < 1_000);

        // Each failing call below throws on its first attempt, and the shared counter ends at 2.
        // So neither a TLS handshake failure, even one caused by a socket timeout, nor an
        // IllegalStateException is attempted a second time.
        AtomicInteger attempts = new AtomicInteger();
        assertThrows(IOException.class, () -> VoiceResultDelivery.fetchResult((attempt, connect, read, cancel) -> {
            attempts.incrementAndGet();
            throw new IOException("tls", new SSLException("handshake", new SocketTimeoutException()));
        }, 500, 2_000));
        assertThrows(IllegalStateException.class, () -> VoiceResultDelivery.fetchResult((attempt, connect, read, cancel) -> {
            attempts.incrementAndGet();
            throw new IllegalStateException("final");
        }, 500, 2_000));
        assertEquals(2, attempts.get());
    }

    @Test
    public void thirdAttemptRunsOnlyWhenAllowedAndTheDeadlineEndsTheCall() throws Exception {
        // Fails with SocketException on attempts 1 and 2. On attempt 3 it also checks that the
        // read timeout it was handed is at most 4,000 ms.
        VoiceResultDelivery.CancellableAttempt<String> twoFail = (attempt, connect, read, cancel) -> {
            if (attempt < 3) throw new SocketException("down");
            assertTrue(read <= 4_000);
            return "third";
        };
        // A true fourth argument allows the third attempt. With false, the second SocketException
        // reaches the caller.
        assertEquals(3, VoiceResultDelivery.fetchResult(twoFail, 50, 2_000, true).attempt);
        assertThrows(SocketException.class, () -> VoiceResultDelivery.fetchResult(twoFail, 50, 2_000, false));
        // An attempt that only hangs must end in SocketTimeoutException once the 300 ms limit
        // passes. The 1,500 ms bound leaves room for scheduling while catching a call that keeps
        // waiting.
        long started = System.nanoTime();
        assertThrows(SocketTimeoutException.class, () -> VoiceResultDelivery.fetchResult(
                (attempt, connect, read, cancel) -> hang(cancel), 50, 300));
        assertTrue((System.nanoTime() - started) / 1_000_000 < 1_500);
    }

    /** A store in memory, as the preferences keep it. */
    private static final class Memory implements VoiceSessionCleanup.Store {
        String owner = "";
        Set<String> ids = new LinkedHashSet<>();
        @Override public String owner() { return owner; }
        @Override public Set<String> ids() { return ids; }
        /**
         * Replaces the stored owner and set with the given ones and reports success, so the test
         * sees exactly what the cleanup last saved.
         */
        @Override public boolean save(String owner, Set<String> ids) { this.owner = owner; this.ids = ids; return true; }
    }

    @Test
    public void sessionCleanupKeepsItsOwnersBacklogAndStopsDrainingAtAFailure() throws Exception {
        Memory store = new Memory();
        // Sixteen distinct ids are accepted and remembering the first again adds nothing. A
        // seventeenth id raises IOException, so the backlog holds at most 16. A value that is not
        // a UUID is refused with IllegalArgumentException.
        VoiceSessionCleanup mine = new VoiceSessionCleanup(store, "me");
        List<String> ids = new ArrayList<>();
        for (int index = 0; index < 16; index++) {
            ids.add(UUID.randomUUID().toString());
            mine.remember(ids.get(index));
        }
        mine.remember(ids.get(0));
        assertThrows(IOException.class, () -> mine.remember(UUID.randomUUID().toString()));
        assertThrows(IllegalArgumentException.class, () -> mine.remember("not-a-uuid"));

        List<String> cancelled = new ArrayList<>();
        // A cleanup for another owner cancels none of the stored ids and leaves all 16 in place.
        new VoiceSessionCleanup(store, "other").drain(() -> {}, cancelled::add);
        assertTrue(cancelled.isEmpty());
        assertEquals(16, store.ids.size());

        // Draining stops at the first failure. Ids 0 and 1 are cancelled in insertion order, id 2
        // throws, and ids 2 through 15 stay stored, including the one that failed.
        assertThrows(IOException.class, () -> mine.drain(() -> {}, id -> {
            if (id.equals(ids.get(2))) throw new IOException("offline");
            cancelled.add(id);
        }));
        assertEquals(ids.subList(0, 2), cancelled);
        assertEquals(new LinkedHashSet<>(ids.subList(2, 16)), store.ids);

        // Remembering under a different owner replaces the whole backlog with that owner's single
        // id.
        new VoiceSessionCleanup(store, "other").remember(ids.get(0));
        assertEquals("other", store.owner);
        assertEquals(Set.of(ids.get(0)), store.ids);
    }
}

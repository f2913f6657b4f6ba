/*
 * Runs a request with a hedge and one overall deadline and returns the first success. fetchResult
 * starts attempt 1 on a two-thread daemon pool; if nothing finishes by the hedge delay, or attempt
 * 1 fails with a retryable network error, attempt 2 starts alongside it, and a third may follow
 * another retryable failure when allowed. Each launch has its own Cancellation bound to the shared
 * deadline. Whether the loop returns or throws, every Cancellation is set, every future is
 * cancelled with interruption and the pool is shut down.
 */
package cn.syraro.watch;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

public final class VoiceResultDelivery {
    public interface Attempt<T> {
        T request(int attempt, int connect_ms, int read_ms) throws Exception;
    }

    /**
     * Gets a Cancellation it can poll during a long request to stop once a winner is chosen or the
     * deadline passes.
     */
    public interface CancellableAttempt<T> {
        T request(int attempt, int connect_ms, int read_ms, Cancellation cancellation)
                throws Exception;
    }

    public static final class Cancellation {
        private final long deadline_ns;
        private volatile boolean cancelled;

        private Cancellation(final long deadline_ns) {
            this.deadline_ns = deadline_ns;
        }

        /**
         * Also true when the worker thread is interrupted, as fetchResult does through
         * cancel(true) on the futures.
         */
        public boolean isCancelled() {
            return cancelled || Thread.currentThread().isInterrupted();
        }

        /**
         * Cancellation surfaces as a plain InterruptedIOException, which retryable rejects; a
         * deadline overrun is a SocketTimeoutException, which retryable accepts.
         */
        public void check() throws InterruptedIOException {
            if (isCancelled()) {
                throw new InterruptedIOException("Voice result request cancelled");
            }
            if (System.nanoTime() >= deadline_ns) {
                throw new SocketTimeoutException("Voice result deadline exceeded");
            }
        }

        private void cancel() {
            cancelled = true;
        }
    }

    public static final class Delivery<T> {
        public final T value;
        /**
         * attempt is the id that won and requests the number submitted by then: attempt 1
         * finishing after the hedge started gives 1 and 2.
         */
        public final int attempt;
        public final int requests;
        public final long elapsedMs;

        private Delivery(final T value, final int attempt, final int requests,
                final long elapsedMs) {
            this.value = value;
            this.attempt = attempt;
            this.requests = requests;
            this.elapsedMs = elapsedMs;
        }
    }

    private static final class Completed<T> {
        final T value;
        final int attempt;

        Completed(final T value, final int attempt) {
            this.value = value;
            this.attempt = attempt;
        }
    }

    private static final int HEDGE_DELAY_MS = 600;
    private static final int TOTAL_TIMEOUT_MS = 7_000;

    private VoiceResultDelivery() {
    }

    public static <T> T fetch(final Attempt<T> attempt) throws Exception {
        return fetch((id, connect_ms, read_ms, cancellation) ->
                attempt.request(id, connect_ms, read_ms));
    }

    public static <T> T fetch(final CancellableAttempt<T> attempt) throws Exception {
        return fetchResult(attempt).value;
    }

    public static <T> Delivery<T> fetchResult(final CancellableAttempt<T> attempt)
            throws Exception {
        return fetchResult(attempt, false);
    }

    public static <T> Delivery<T> fetchResult(final CancellableAttempt<T> attempt,
            final boolean allow_third_attempt) throws Exception {
        return fetchResult(attempt, HEDGE_DELAY_MS, TOTAL_TIMEOUT_MS, allow_third_attempt);
    }

    static <T> Delivery<T> fetchResult(final CancellableAttempt<T> attempt,
            final int hedge_delay_ms, final int total_timeout_ms) throws Exception {
        return fetchResult(attempt, hedge_delay_ms, total_timeout_ms, false);
    }

    static <T> Delivery<T> fetchResult(final CancellableAttempt<T> attempt,
            final int hedge_delay_ms, final int total_timeout_ms,
            final boolean allow_third_attempt) throws Exception {
        if (attempt == null || hedge_delay_ms < 1 || total_timeout_ms <= hedge_delay_ms) {
            throw new IllegalArgumentException();
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Voice result caller interrupted");
        }
        final long start_ns = System.nanoTime();
        final long deadline_ns = start_ns + TimeUnit.MILLISECONDS.toNanos(total_timeout_ms);
        final long hedge_at_ns = start_ns + TimeUnit.MILLISECONDS.toNanos(hedge_delay_ms);
        // Two threads cover the overlapping attempts 1 and 2; a third is submitted only after an
        // attempt has finished with a failure. Daemon threads do not keep the process alive.
        final ExecutorService executor = Executors.newFixedThreadPool(2, runnable -> {
            final Thread thread = new Thread(runnable, "moshi-asr-result");
            thread.setDaemon(true);
            return thread;
        });
        final CompletionService<Completed<T>> completion =
                new ExecutorCompletionService<>(executor);
        final List<Future<Completed<T>>> futures = new ArrayList<>(2);
        final List<Cancellation> cancellations = new ArrayList<>(2);
        // Counts futures taken from the queue, successful or failed; once it equals submitted with
        // no attempt left to start, the latest retryable error is thrown.
        int completed_result_attempts = 0;
        int submitted = 0;
        try {
            futures.add(launch(completion, attempt, 1, deadline_ns, cancellations));
            submitted = 1;
            while (true) {
                long now = System.nanoTime();
                final long remaining_ns = deadline_ns - now;
                if (remaining_ns <= 0) {
                    throw new SocketTimeoutException("Voice result deadline exceeded");
                }
                long wait_ns = remaining_ns;
                if (submitted == 1) {
                    // While only attempt 1 runs, the wait ends at the hedge time: 250 ms after
                    // start it is 350 ms, and once past it the wait is 0.
                    wait_ns = Math.min(wait_ns, Math.max(0, hedge_at_ns - now));
                }
                final Future<Completed<T>> finished =
                        completion.poll(wait_ns, TimeUnit.NANOSECONDS);
                if (finished == null) {
                    if (System.nanoTime() >= deadline_ns) {
                        throw new SocketTimeoutException("Voice result deadline exceeded");
                    }
                    // A result can land just as the timed poll expires, so the queue is checked
                    // once more without waiting before the hedge is launched.
                    final Future<Completed<T>> ready = completion.poll();
                    if (ready == null) {
                        if (submitted == 1) {
                            futures.add(launch(completion, attempt, 2, deadline_ns, cancellations));
                            submitted = 2;
                        }
                        continue;
                    }
                    completed_result_attempts += 1;
                    Completed<T> result;
                    try {
                        result = ready.get();
                        // A caller interrupt that arrived while waiting wins over a result already
                        // in hand and leaves through the InterruptedException handler.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException();
                        }
                    } catch (final ExecutionException e) {
                        final Throwable cause = e.getCause();
                        if (cause instanceof Error) throw (Error) cause;
                        final Exception request_error =
                                cause instanceof Exception ? (Exception) cause : new Exception(cause);
                        // A non-retryable failure ends the fetch at once, and the finally block
                        // cancels any attempt still running.
                        if (!retryable(request_error)) throw request_error;
                        if (submitted == 1) {
                            futures.add(launch(completion, attempt, 2, deadline_ns, cancellations));
                            submitted = 2;
                            continue;
                        }
                        if (allow_third_attempt && submitted == 2
                                && System.nanoTime() < deadline_ns) {
                            futures.add(launch(completion, attempt, 3, deadline_ns, cancellations));
                            submitted = 3;
                            continue;
                        }
                        // If another attempt is still running, its outcome is awaited instead of
                        // failing now.
                        if (completed_result_attempts == submitted) throw request_error;
                        continue;
                    }
                    return new Delivery<>(result.value, result.attempt, submitted,
                            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start_ns));
                }
                // A future from the timed poll is handled the same way; a retryable failure of
                // attempt 1 here starts attempt 2 at once, without waiting for the hedge time.
                completed_result_attempts += 1;
                Completed<T> result;
                try {
                    result = finished.get();
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                } catch (final ExecutionException e) {
                    final Throwable cause = e.getCause();
                    if (cause instanceof Error) throw (Error) cause;
                    final Exception request_error =
                            cause instanceof Exception ? (Exception) cause : new Exception(cause);
                    if (!retryable(request_error)) throw request_error;
                    if (submitted == 1) {
                        futures.add(launch(completion, attempt, 2, deadline_ns, cancellations));
                        submitted = 2;
                    } else if (allow_third_attempt && submitted == 2
                            && System.nanoTime() < deadline_ns) {
                        futures.add(launch(completion, attempt, 3, deadline_ns, cancellations));
                        submitted = 3;
                    } else if (completed_result_attempts == submitted) {
                        throw request_error;
                    }
                    continue;
                }
                return new Delivery<>(result.value, result.attempt, submitted,
                        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start_ns));
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            final InterruptedIOException interrupted =
                    new InterruptedIOException("Voice result caller interrupted");
            interrupted.initCause(e);
            throw interrupted;
        } finally {
            // Cleanup runs on every exit: the flags stop cooperative requests, cancel(true)
            // interrupts running workers, and shutdownNow discards anything still queued.
            for (final Cancellation item : cancellations) item.cancel();
            for (final Future<Completed<T>> future : futures) future.cancel(true);
            executor.shutdownNow();
        }
    }

    private static <T> Future<Completed<T>> launch(
            final CompletionService<Completed<T>> completion,
            final CancellableAttempt<T> attempt,
            final int id, final long deadline_ns, final List<Cancellation> cancellations) {
        final Cancellation cancellation = new Cancellation(deadline_ns);
        // The token is recorded before submission so the finally block can reach it even if the
        // task has not started.
        cancellations.add(cancellation);
        return completion.submit(() -> {
            cancellation.check();
            int connect_ms = 1_500;
            // Attempt 1 reads for 2 s; attempts 2 and 3 get 4 s, and every attempt connects within
            // 1.5 s unless clamped below.
            int read_ms = id == 1 ? 2_000 : 4_000;
            if (id == 3) {
                // Only attempt 3 is clamped to the time left, at least 1 ms: with 900 ms left it
                // gets 900 ms to connect and 900 ms to read.
                final int remaining_ms = (int) Math.max(1, TimeUnit.NANOSECONDS.toMillis(
                        deadline_ns - System.nanoTime()));
                connect_ms = Math.min(connect_ms, remaining_ms);
                read_ms = Math.min(read_ms, remaining_ms);
            }
            final T result = attempt.request(id, connect_ms, read_ms, cancellation);
            // A result produced after cancellation or past the deadline becomes a failure instead
            // of being delivered.
            cancellation.check();
            return new Completed<>(result, id);
        });
    }

    private static boolean retryable(final Throwable error) {
        Throwable current = error;
        boolean retryable = false;
        for (int depth = 0; current != null && depth < 8; depth += 1, current = current.getCause()) {
            // An SSLException anywhere in the first eight levels of the cause chain rules out a
            // retry even beside a timeout; otherwise a socket timeout, socket error or EOF at any
            // of those levels makes it retryable.
            if (current instanceof SSLException) return false;
            if (current instanceof SocketTimeoutException || current instanceof SocketException
                    || current instanceof EOFException) retryable = true;
        }
        return retryable;
    }
}

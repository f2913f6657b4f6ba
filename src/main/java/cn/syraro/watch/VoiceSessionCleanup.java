/*
 * Keeps a persisted set of voice session ids that still need cancelling, and cancels them later.
 * remember and forget edit the set held by Store, and drain cancels each stored id through the
 * caller's Cancel, forgetting it once that succeeds; all three run under the shared static LOCK,
 * so every instance in the process is serialized.
 */
package cn.syraro.watch;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class VoiceSessionCleanup {
    public static final Object LOCK = new Object();

    public interface Store {
        String owner();
        Set<String> ids();
        boolean save(String owner, Set<String> ids);
    }

    public interface Check {
        void run() throws Exception;
    }

    public interface Cancel {
        void run(String id) throws Exception;
    }

    private final Store store;
    private final String owner;

    public VoiceSessionCleanup(final Store store, final String owner) {
        this.store = store;
        this.owner = owner;
    }

    private Set<String> pending() {
        // Ids saved under a different owner are treated as none; the next save replaces them with
        // this owner's set.
        return owner.equals(store.owner()) ? new LinkedHashSet<>(store.ids())
                : new LinkedHashSet<>();
    }

    private void save(final Set<String> ids) throws IOException {
        if (!store.save(owner, new LinkedHashSet<>(ids))) {
            throw new IOException("Voice session cleanup could not be persisted");
        }
    }

    /**
     * Requires a canonical UUID, ignoring case. A malformed string throws from UUID.fromString, a
     * repeat in either case is a no-op, and a 17th id is refused.
     */
    public void remember(final String id) throws Exception {
        // For example "1-2-3-4-5" parses but prints back zero-padded, so it is rejected with
        // IOException.
        if (id == null || !UUID.fromString(id).toString().equalsIgnoreCase(id)) {
            throw new IOException("Invalid voice session identifier");
        }
        synchronized (LOCK) {
            final Set<String> ids = pending();
            if (ids.stream().anyMatch(id::equalsIgnoreCase)) return;
            if (ids.size() >= 16) throw new IOException("Voice session cleanup backlog is full");
            ids.add(id);
            save(ids);
        }
    }

    public void forget(final String id) throws Exception {
        synchronized (LOCK) {
            final Set<String> ids = pending();
            if (ids.removeIf(id::equalsIgnoreCase)) save(ids);
        }
    }

    public void drain(final Check check, final Cancel cancel) throws Exception {
        synchronized (LOCK) {
            check.run();
            // The loop walks a copy, so forget, which re-enters LOCK on the same thread, can
            // rewrite the store meanwhile; if check or cancel throws, draining stops and that id
            // and the rest stay stored.
            for (final String id : pending()) {
                check.run();
                cancel.run(id);
                check.run();
                forget(id);
            }
        }
    }
}

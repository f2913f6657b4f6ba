/*
 * Sends JSON requests to the back office over HttpURLConnection and tracks which signed-in
 * identity each request belongs to. The token stored in the "watch" preferences defines one
 * process-wide Session, which is replaced by one with a higher generation whenever the stored
 * token changes. Sign-in and sign-out rewrite that token under IDENTITY_LOCK. A worker thread may
 * bind a session and route with begin, make calls, then end. call uses that binding, or else the
 * current session and the transport's snapshot route, and refuses to send for a session that is no
 * longer current. Voice-stream helpers keep a preferences-backed record of stream ids that still
 * need a cancel.
 */
package cn.syraro.watch;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Client of the shop's back office. The signed-in identity is one for the whole process, so every
 * instance sees the same session; a thread may bind its calls to one identity and route.
 */
public final class Api {
    /**
     * Guards generation and identity, and is held across the token write and the session refresh
     * in signIn and clearToken. It is public so other code can make its own identity check and
     * preference update one step with respect to sign-in and sign-out.
     */
    public static final Object IDENTITY_LOCK = new Object();
    /**
     * Only ever incremented, so within this process each new Session gets an id no earlier one
     * had.
     */
    private static long generation;
    private static Session identity;
    /**
     * Set by begin and removed by end. call reads it so a worker keeps the identity and route it
     * started with, even if a sign-in happens meanwhile.
     */
    private static final ThreadLocal<Binding> bound = new ThreadLocal<>();

    public final SharedPreferences prefs;
    public final NetworkTransport transport;

    /** One signed-in identity: a new one begins at every sign-in and sign-out. */
    public static final class Session {
        final long id;
        final String token;

        private Session(long id, String token) {
            this.id = id;
            this.token = token;
        }
    }

    /** A non-2xx answer of the back office. */
    public static final class Error extends Exception {
        public final int status;
        /**
         * The answer's "code" field; it is empty when the field is absent or the body was empty.
         */
        public final String code;

        Error(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static final class Binding {
        final Session session;
        final NetworkTransport.Route route;

        Binding(Session session, NetworkTransport.Route route) {
            this.session = session;
            this.route = route;
        }
    }

    public Api(Context context) {
        // Every instance opens the same "watch" file, so all of them see one token and one server
        // address.
        prefs = context.getApplicationContext().getSharedPreferences("watch", Context.MODE_PRIVATE);
        transport = NetworkTransport.get(context);
    }

    /**
     * Takes alternating key and value arguments and passes each key through String.valueOf. With
     * an odd count the last key is dropped, since the loop needs index + 1 in range: obj("a", 1,
     * "b") gives {"a":1}. A JSONException from put becomes an IllegalArgumentException, so callers
     * need no checked handling.
     */
    public static JSONObject obj(Object... keysAndValues) {
        JSONObject result = new JSONObject();
        try {
            for (int index = 0; index + 1 < keysAndValues.length; index += 2)
                result.put(String.valueOf(keysAndValues[index]), keysAndValues[index + 1]);
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
        return result;
    }

    /** The identity now; a token stored or removed begins a new one. */
    public Session session() {
        // The stored token is compared on every read, so a token written or removed by any
        // preferences writer is noticed here, and an unchanged token returns the same Session
        // object. Being signed out is also a session, with an empty token: the first read with no
        // token gets id 1, and a later sign-in gets id 2.
        synchronized (IDENTITY_LOCK) {
            String token = prefs.getString("token", "");
            if (identity == null || !identity.token.equals(token)) identity = new Session(++generation, token);
            return identity;
        }
    }

    public String token() {
        return session().token;
    }

    public void signIn(String server, String token) {
        synchronized (IDENTITY_LOCK) {
            // commit writes synchronously, so session() on the next line already reads the new
            // token, and the new Session exists before the lock is released.
            prefs.edit().putString("server", server).putString("token", token).commit();
            session();
            // Runs while the lock is still held, so the cache reset and the identity change happen
            // together for any code that synchronizes on IDENTITY_LOCK.
            RetentionCache.reset(prefs);
        }
    }

    public void clearToken() {
        synchronized (IDENTITY_LOCK) {
            // With the key removed, getString falls back to "". The next session therefore has an
            // empty token, which the screen's refresh treats as signed out.
            prefs.edit().remove("token").commit();
            session();
            RetentionCache.reset(prefs);
        }
    }

    /**
     * Calls session() first, so a token change made elsewhere is picked up before the comparison.
     * A null value is never current.
     */
    public boolean current(Session value) {
        Session now = session();
        return value != null && AsyncResultPolicy.sameIdentity(value.id, now.id, value.token, now.token);
    }

    public void requireCurrent(Session value) throws IOException {
        if (!current(value)) throw new IOException("登录身份已变更");
    }

    public void begin(Session session) {
        begin(session, null);
    }

    /**
     * Replaces any earlier binding on this thread. A null route makes call take the transport's
     * snapshot on each call.
     */
    public void begin(Session session, NetworkTransport.Route route) {
        bound.set(new Binding(session, route));
    }

    /**
     * Must run in a finally after begin; otherwise the next task on a reused thread would inherit
     * the old session.
     */
    public void end() {
        bound.remove();
    }

    public JSONObject call(String path, JSONObject body) throws Exception {
        // Default timeouts are 10 s to connect and 15 s to read.
        return call(path, body, 10_000, 15_000);
    }

    public JSONObject call(String path, JSONObject body, int connectMs, int readMs) throws Exception {
        Binding binding = bound.get();
        // Without a binding, both the session and the route are read fresh for this call. A
        // binding with a null route still fixes the session.
        Session session = binding == null ? session() : binding.session;
        NetworkTransport.Route route = binding == null || binding.route == null
                ? transport.snapshot() : binding.route;
        // Checked before any connection opens, so a thread bound to a replaced identity fails with
        // an IOException and nothing is sent.
        requireCurrent(session);
        // The correlation id for the transport is stream_id if the body has one, else request_id,
        // else empty. A null body gives empty.
        String correlation = body == null ? "" : body.optString("stream_id", body.optString("request_id"));
        try (NetworkTransport.Lease lease = transport.open(
                new URL(prefs.getString("server", "") + path), route, kind(path), correlation)) {
            try {
                HttpURLConnection connection = lease.connection;
                connection.setConnectTimeout(connectMs);
                connection.setReadTimeout(readMs);
                connection.setRequestProperty("Authorization", "Bearer " + session.token);
                // Phase marks run in the order connect, upload (POST only), headers, body.
                // connected, uploaded, headers, received and complete report each step as it
                // finishes, and any exception in this block goes to failed before it is rethrown.
                lease.phase("connect");
                // A body makes the request a POST with a fixed length; without one the connection
                // keeps HttpURLConnection's default GET.
                if (body != null) {
                    byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // Content-Length is the count of UTF-8 bytes, not of characters, and must
                    // match exactly what is written below.
                    connection.setFixedLengthStreamingMode(data.length);
                    try (OutputStream out = connection.getOutputStream()) {
                        // getOutputStream opens the connection, so connected is reported only once
                        // it returns.
                        lease.connected();
                        lease.phase("upload");
                        out.write(data);
                    }
                    lease.uploaded();
                } else {
                    connection.connect();
                    lease.connected();
                }
                lease.phase("headers");
                int status = connection.getResponseCode();
                lease.headers(status);
                lease.phase("body");
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                // Non-2xx answers are read from the error stream, which may be null when there is
                // no body; the content is then empty and parses as {}.
                InputStream in = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
                if (in != null) try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = stream.read(buffer)) >= 0; ) {
                        lease.received(count);
                        text.write(buffer, 0, count);
                    }
                }
                lease.complete();
                String content = text.toString("UTF-8").trim();
                // A body that is not JSON throws a JSONException, which reaches failed and is
                // rethrown like any other error.
                JSONObject answer = content.isEmpty() ? new JSONObject() : new JSONObject(content);
                // Thrown inside the try after complete, so a non-2xx answer is reported to the
                // lease both as complete and as failed. The message falls back to a text carrying
                // the status.
                if (status / 100 != 2)
                    throw new Error(status, answer.optString("code"), answer.optString("message", "服务器返回 " + status));
                // Only a 2xx answer marks the route reachable.
                transport.markReachable(route);
                return answer;
            } catch (Exception error) {
                lease.failed(error);
                throw error;
            }
        }
    }

    /** Voice paths get the kinds that NetworkTransport logs; others their own name. */
    private static String kind(String path) {
        // Strips one leading slash and any query, so "/voice/tts?x=1" becomes "voice/tts" and then
        // "tts".
        String name = path.replaceFirst("^/", "").replaceFirst("\\?.*$", "");
        switch (name) {
            case "voice/stream/start": return "asr_start";
            case "voice/stream/append": return "voice_append";
            case "voice/stream/finish": return "asr_finish";
            case "voice/stream/cancel": return "voice_cancel";
            case "voice/tts": return "tts";
            default: return name;
        }
    }

    /** Stream ids still to be cancelled, kept in prefs under the identity's token. */
    private VoiceSessionCleanup cleanup(Session owner) {
        // A new VoiceSessionCleanup is built for each use. Its state lives only in the two
        // preference keys, so separate instances see the same pending ids. ids() returns a copy
        // because the set from getStringSet must not be modified.
        return new VoiceSessionCleanup(new VoiceSessionCleanup.Store() {
            @Override public String owner() {
                return prefs.getString("voice-cleanup-owner", "");
            }

            @Override public Set<String> ids() {
                return new LinkedHashSet<>(prefs.getStringSet("voice-cleanup-ids", new LinkedHashSet<>()));
            }

            @Override public boolean save(String owner, Set<String> ids) {
                // commit reports whether the write reached storage, and save passes that result
                // back.
                return prefs.edit().putString("voice-cleanup-owner", owner)
                        .putStringSet("voice-cleanup-ids", ids).commit();
            }
        }, owner.token);
    }

    public JSONObject startVoiceSession(Session owner, NetworkTransport.Route route,
            VoiceSessionCleanup.Check check) throws Exception {
        // The identity and route are checked before anything is sent.
        requireCurrent(owner);
        transport.require(route);
        VoiceSessionCleanup cleanup = cleanup(owner);
        // Streams left over from this owner are handed to drain with a callback that cancels each
        // one on the server, before a new stream is started.
        cleanup.drain(check, id -> call("/voice/stream/cancel", obj("stream_id", id)));
        JSONObject started = call("/voice/stream/start", obj());
        // The new id is recorded before returning, so a stream that is never completed or
        // cancelled is cancelled at a later start.
        cleanup.remember(started.getString("stream_id"));
        return started;
    }

    /**
     * The back office keeps one copy of a sequence, so with replay an append that failed in a way
     * that keeps work pending is sent once more.
     */
    public JSONObject appendVoiceAudio(JSONObject body, boolean appendReplay) throws Exception {
        try {
            return call("/voice/stream/append", body);
        } catch (Exception error) {
            // An Error is retryable unless AsyncResultPolicy says its status clears pending work.
            // Other IOExceptions are retryable except NetworkTransport.Changed. Any other
            // exception, such as a JSONException, is not retryable.
            boolean retryable = error instanceof Error
                    ? !AsyncResultPolicy.clearsPendingAfterDirectError(((Error) error).status)
                    : error instanceof IOException && !(error instanceof NetworkTransport.Changed);
            // Only one resend is made; a second failure propagates.
            if (!appendReplay || !retryable) throw error;
            return call("/voice/stream/append", body);
        }
    }

    public void completeVoiceSession(Session owner, String stream) throws Exception {
        // Only drops the id from the record; nothing is sent.
        cleanup(owner).forget(stream);
    }

    public void cancelVoiceSession(Session owner, String stream) throws Exception {
        // The id is forgotten only after the cancel returns. If the cancel throws, the id stays
        // recorded and the next start cancels it again.
        call("/voice/stream/cancel", obj("stream_id", stream));
        cleanup(owner).forget(stream);
    }
}

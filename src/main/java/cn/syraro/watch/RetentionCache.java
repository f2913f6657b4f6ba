/*
 * Keeps the synced snapshot in memory and in SharedPreferences, hiding message text and
 * finished-task descriptions older than seven days. Age is measured against a clock anchored to
 * server time: observe sets the anchor from each server_time, and now() advances it by local
 * elapsed time without ever going back. scrub rewrites expired text, or all of it when forced, to
 * a placeholder. The in-memory copy keeps text still inside the window, but every write of the
 * stored snapshot is force-scrubbed, so text read back after a restart is hidden. The same window
 * governs pending-action records and notification lifetimes through remaining and maintain.
 */
package cn.syraro.watch;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RetentionCache {
    private static final String HIDDEN = "[历史交互未缓存，请联网查看]";
    private static final String NOTICE = "retention-notice-";
    /**
     * Seven days in milliseconds.
     */
    private static final long WINDOW = 7L * 24 * 60 * 60 * 1000;
    private static JSONObject memory;
    /**
     * -1 means no server time has been seen; now() then returns -1, and every visible and
     * remaining check fails.
     */
    private static long anchor = -1;
    private static long elapsed;
    private static long wall;
    /**
     * The largest value now() has returned since the last observe, which keeps it from going
     * backward.
     */
    private static long floor = -1;
    private RetentionCache() {
    }
    /**
     * Advances by the larger of the elapsed-realtime and wall-clock deltas, never a negative one.
     * Example: anchor 1000, 50 ms of realtime, and the wall clock set back 10 s give 1050.
     */
    public static long now() {
        synchronized (RetentionCache.class) {
            if (anchor < 0) return -1;
            long delta = Math.max(0, Math.max(SystemClock.elapsedRealtime() - elapsed, System.currentTimeMillis() - wall));
            floor = Math.max(floor, anchor + delta);
            return floor;
        }
    }
    /**
     * Ignores a missing server_time (-1), any negative value, and values within seven days of
     * Long.MAX_VALUE.
     */
    private static synchronized void observe(long server) {
        if (server < 0 || server > Long.MAX_VALUE - WINDOW) return;

        long reference = now();
        // The clock never moves back: a server time older than the current reading keeps the
        // current reading.
        anchor = Math.max(server, reference);
        elapsed = SystemClock.elapsedRealtime();
        wall = System.currentTimeMillis();
        floor = anchor;
    }
    /**
     * The start must be known and not in the future. Text exactly seven days old is already
     * hidden.
     */
    private static boolean visible(long start, long reference) {
        return start >= 0 && reference >= start && reference - start < WINDOW;
    }
    private static JSONObject copy(JSONObject source) throws Exception { //深拷贝
        return new JSONObject(source.toString());
    }
    /**
     * Works on a deep copy and leaves the source unchanged. forced hides all message text and
     * finished-task descriptions regardless of age.
     */
    private static JSONObject scrub(JSONObject source, boolean forced) throws Exception {
        //清除过期文本
        JSONObject result = copy(source);
        long reference = now();
        JSONArray tasks = result.optJSONArray("tasks");
        for (int index = 0; tasks != null && index < tasks.length(); index++) {
            JSONObject task = tasks.optJSONObject(index);
            if (task == null) continue;
            JSONArray messages = task.optJSONArray("messages");
            for (int offset = 0; messages != null && offset < messages.length(); offset++) {
                JSONObject message = messages.optJSONObject(offset);
                if (message == null) continue;
                if (forced || !visible(message.optLong("at", -1), reference)) {
                    message.put("text", HIDDEN);
                    message.put("retention_status", "hidden_locally");
                }
            }
            String status = task.optString("status");
            if ((status.equals("completed") || status.equals("cancelled")) &&
                    (forced || !visible(task.optLong("description_at", task.optLong("created_at", -1)), reference))) {
                task.put("description", HIDDEN);
                task.put("description_retention_status", "hidden_locally");
            }
        }
        return result;
    }
    /**
     * observe runs first so the scrub uses the new server time. Only a force-scrubbed copy is
     * persisted.
     */
    public static synchronized void store(Api api, JSONObject source) throws Exception {
        //调用写文件本地缓存
        observe(source.optLong("server_time", -1));
        memory = scrub(source, false);
        api.prefs.edit()
                .putString("snapshot", scrub(memory, true).toString())
                .putLong("synced-at", System.currentTimeMillis())
                .putLong("server-offset", source.optLong("server_time") - System.currentTimeMillis())
                .apply();
    }
    /**
     * After a restart, the first read loads the stored copy with all text hidden. Every read
     * re-scrubs memory so aged-out text expires, then returns a copy. Any failure drops memory and
     * the stored snapshot and returns null.
     */
    public static synchronized JSONObject read(Api api) { //安全兜底
        try {
            if (memory == null) {
                String cached = api.prefs.getString("snapshot", "");
                if (cached.isEmpty()) return null;

                memory = scrub(new JSONObject(cached), true);
            }
            memory = scrub(memory, false);
            return copy(memory);
        } catch (Exception ignored) {
            memory = null;
            api.prefs.edit().remove("snapshot").apply();
            return null;
        }
    }
    /**
     * Merges only active sos entities that have an id. It returns false and changes nothing when
     * there is no snapshot or mayMergeSos refuses.
     */
    public static synchronized boolean acceptSosResult(Api api, JSONObject source) throws Exception {
        JSONObject entity = source.optJSONObject("entity");
        if (entity == null || !entity.optString("kind").equals("sos") || !entity.optString("status").equals("active") || entity.optString("id").isEmpty())
            return false;

        JSONObject snapshot = read(api);
        if (snapshot == null) return false;

        JSONArray alerts = snapshot.optJSONArray("alerts");
        if (alerts == null) alerts = new JSONArray();
        int existing = -1;
        long currentVersion = 0;
        // Matches by id: an existing alert is replaced in place, otherwise the entity is appended,
        // and currentVersion stays 0 for a new alert.
        for (int index = 0; index < alerts.length(); index++) { //增量更新
            JSONObject current = alerts.optJSONObject(index);
            if (current == null || !current.optString("id").equals(entity.optString("id"))) continue;
            existing = index;
            currentVersion = current.optLong("version", 0);
            break;
        }
        if (!AsyncResultPolicy.mayMergeSos(
                snapshot.optLong("server_time", -1),
                source.optLong("server_time", -1),
                currentVersion,
                entity.optLong("version", 0)
        )) return false;

        if (existing >= 0) alerts.put(existing, copy(entity));
        else alerts.put(copy(entity));

        // snapshot is a copy from read, so memory changes only when it is reassigned below.
        snapshot.put("alerts", alerts);
        observe(source.optLong("server_time", -1));
        memory = scrub(snapshot, false);
        api.prefs.edit().putString("snapshot", scrub(memory, true).toString()).apply();
        return true;
    }
    /**
     * Affects memory only, because the stored copy is already fully hidden.
     */
    public static synchronized void hideHistory() { //隐藏历史
        try {
            if (memory != null) memory = scrub(memory, true);
        } catch (Exception ignored) {
            memory = null;
        }
    }
    /**
     * Clearing anchor and floor makes now() return -1 until the next store or accepted SOS result.
     */
    public static synchronized void reset(SharedPreferences prefs) {
        memory = null;
        anchor = -1;
        floor = -1;
        prefs.edit()
                .remove("snapshot")
                .remove("pending")
                .remove("synced-at")
                .remove("server-offset")
                .apply();
    }
    /**
     * Keeps one pending record, replacing any earlier one. recorded_at is now(), which is -1
     * before any server time, and remaining treats that as expired.
     */
    public static synchronized void rememberPending(Api api, JSONObject source) { //承诺记忆
        api.prefs.edit().putString("pending", Api.obj(
                "request_id", source.optString("request_id"),
                "action", source.optString("action"),
                "recorded_at", now()
        ).toString()).apply();
    }
    /**
     * Milliseconds left in the window, or 0 when expired or unknown. Example: a record made 6 days
     * before now gives 86,400,000.
     */
    public static synchronized long remaining(long recordedAt) { //剩余时间
        long reference = now();
        return visible(recordedAt, reference) ? WINDOW - (reference - recordedAt) : 0;
    }
    public static synchronized void registerNotice(Api api, int id, long recordedAt) { //记录通知
        api.prefs.edit().putLong(notice(id), recordedAt).apply();
    }
    private static String notice(int id) {
        return NOTICE + id;
    }
    /**
     * Memory is scrubbed by age, and the stored snapshot is rewritten only when a forced scrub
     * changes it; a snapshot that can't be parsed is removed.
     */
    public static synchronized void maintain(Context context, SharedPreferences prefs) {
        //保留维护
        try {
            if (memory != null) memory = scrub(memory, false);
            String cached = prefs.getString("snapshot", "");
            if (!cached.isEmpty()) { //如果这里需要擦除则回写
                String scrubbed = scrub(new JSONObject(cached), true).toString();
                if (!scrubbed.equals(cached))
                    prefs.edit().putString("snapshot",
                            scrubbed).apply();
            }
        } catch (Exception ignored) { //失败抹掉
            memory = null;
            prefs.edit().remove("snapshot").apply();
        }
        //规范化历史 pending 承诺
        String pending = prefs.getString("pending", "");
        if (!pending.isEmpty()) { //规范化 pending
            try {
                JSONObject current = new JSONObject(pending);
                String requestId = current.optString("request_id");
                // A record without request_id is handled like an unparsable one: it is removed and
                // an error message is saved.
                if (requestId.isEmpty()) throw new IllegalArgumentException("Missing request identity");

                // Rewrites the record to exactly three fields; a missing recorded_at becomes -1.
                String normalized = Api.obj(
                        "request_id", requestId,
                        "action", current.optString("action"),
                        "recorded_at", current.optLong("recorded_at", -1)
                ).toString();
                if (!normalized.equals(pending))
                    prefs.edit().putString(
                            "pending",
                            normalized).apply();
            } catch (Exception ignored) {
                prefs.edit()
                        .remove("pending")
                        .putString("last-error",
                                "旧待核对记录不可解析，请到后台核对业务结果")
                        .apply();
            }
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        try {
            for (StatusBarNotification notice : manager.getActiveNotifications()) { //清除 notice 中 id-时间
                int id = notice.getId();
                // Ids 1 and 2 are never cancelled here. Any other active notification without an
                // unexpired registered time (a missing one reads -1, giving 0 remaining) is
                // cancelled and its record removed.
                if (id != 1 && id != 2 && remaining(prefs.getLong(notice(id), -1)) <= 0) {
                    manager.cancel(id);
                    prefs.edit().remove(notice(id)).apply();
                }
            }
            // Removes expired records that remain, including those whose notifications are no
            // longer showing.
            for (String key : prefs.getAll().keySet()) { //清除held notice
                if (key.startsWith(NOTICE) && remaining(prefs.getLong(key, -1)) <= 0) prefs.edit().remove(key).apply();
            }
        } catch (RuntimeException ignored) {
    prefs.edit().putString("last-error", "系统通知清理需检查设备支持情况").apply();
        }
    }
}

// Stand-in for the shop's back office, which can't be had here: a small server on a loopback port
// with real state (staff and device tokens, tasks, SOS alerts with versions, an event log, receipts,
// renewals, acknowledgements, voice streams). Recognition and speech are plain stand-ins: the
// transcript comes from how long the received audio is voiced, the reply from the command's text,
// the speech PCM from the reply's text. The /office/ paths are the back office's own side.
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackOffice {
    private static final long DAY = 24L * 60 * 60 * 1000;
    /** Streams open at once before a start is refused with ASR_RATE. */
    private static final int MAX_OPEN_STREAMS = 2;

    private final HttpServer server;
    private final Map<String, JSONObject> staff = new LinkedHashMap<>();
    private final List<JSONObject> tasks = new ArrayList<>();
    private final List<JSONObject> alerts = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final JSONArray receipts = new JSONArray();
    private final JSONArray renewals = new JSONArray();
    private final JSONArray acknowledgements = new JSONArray();
    private final Map<String, JSONObject> answers = new LinkedHashMap<>();
    private final Map<String, Stream> streams = new LinkedHashMap<>();
    /** Answers of the append replay flag and faults a test sets: the next n appends or cancels fail. */
    public volatile int appendReplayVersion = 1;
    public volatile int failingAppends;
    public volatile int failingCancels;
    public final List<String> requests = new ArrayList<>();
    private int raised;

    private static final class Stream {
        final String staff;
        final TreeMap<Integer, byte[]> audio = new TreeMap<>();
        boolean open = true;

        Stream(String staff) {
            this.staff = staff;
        }
    }

    private static final class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public static BackOffice start(int port) throws IOException {
        return new BackOffice(port);
    }

    private BackOffice(int port) throws IOException {
        long now = System.currentTimeMillis();
        addStaff("tech-28", "28号技师", "technician", "tech-28-token");
        addStaff("waiter-08", "08号服务员", "waiter", "waiter-08-token");
        addStaff("manager-01", "店长", "manager", "manager-01-token");
        addTask("pending", "", "waiter-08", "8号包厢需要技师", now - 600_000, now - 300_000, "请尽快接手");
        addTask("processing", "tech-28", "waiter-08", "3号包厢足疗", now - 3_600_000, now - 1_800_000, "客人要求加热毛巾");
        addTask("waiting", "waiter-08", "tech-28", "5号包厢补充茶水", now - 900_000, now - 600_000, "已送达请确认");
        addTask("completed", "tech-28", "manager-01", "上周盘点", now - 9 * DAY, now - 8 * DAY, "盘点已完成");
        addTask("cancelled", "", "waiter-08", "取消的预约", now - 2 * DAY, now - 10 * DAY, "客人取消");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "back-office");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String tokenOf(String staffId) {
        for (JSONObject member : staff.values()) if (member.optString("id").equals(staffId)) return member.optString("token");
        throw new IllegalArgumentException(staffId);
    }

    public void stop() {
        server.stop(0);
    }

    private void addStaff(String id, String name, String role, String token) {
        staff.put(token, new JSONObject(Map.of("id", id, "name", name, "role", role, "token", token)));
    }

    private void addTask(String status, String assigned, String from, String title, long created,
            long messageAt, String message) {
        try {
            tasks.add(new JSONObject().put("id", "task-" + (tasks.size() + 1)).put("title", title)
                    .put("status", status).put("assigned_to", assigned).put("from", from)
                    .put("description", title + "：" + message).put("description_at", created)
                    .put("created_at", created)
                    .put("messages", new JSONArray().put(new JSONObject().put("at", messageAt).put("text", message))));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** Adds an event to the log and returns its sequence number. */
    public synchronized long addEvent(String type, String entity, String text) throws Exception {
        long seq = events.size() + 1;
        events.add(new JSONObject().put("seq", seq).put("type", type).put("entity_id", entity)
                .put("created", System.currentTimeMillis())
                .put("payload", new JSONObject().put("text", text).put("retention_status", "active")));
        return seq;
    }

    public synchronized long notice(String text) throws Exception {
        return addEvent("notice", "notice-" + (events.size() + 1), text);
    }

    public synchronized String raiseSos(String text) throws Exception {
        String id = "sos-" + ++raised;
        alerts.add(new JSONObject().put("id", id).put("kind", "sos").put("status", "active")
                .put("version", 1).put("text", text).put("created", System.currentTimeMillis()));
        addEvent("sos.active", id, text);
        return id;
    }

    public synchronized void resolveSos(String id) throws Exception {
        JSONObject alert = alert(id);
        alerts.remove(alert);
        addEvent("state.changed", id, "SOS已解除");
    }

    /** What the back office was told: receipts, renewals, acknowledgements and commands. */
    public synchronized JSONObject log() throws Exception {
        JSONArray commands = new JSONArray();
        for (JSONObject answer : answers.values()) if (answer.has("reply")) commands.put(answer);
        return new JSONObject().put("receipts", new JSONArray(receipts.toString()))
                .put("renewals", new JSONArray(renewals.toString()))
                .put("acknowledgements", new JSONArray(acknowledgements.toString()))
                .put("commands", commands).put("alerts", new JSONArray(alerts.toString()));
    }

    private JSONObject alert(String id) throws Failure {
        for (JSONObject alert : alerts) if (alert.optString("id").equals(id)) return alert;
        throw new Failure(404, "NOT_FOUND", "没有这条预警");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            synchronized (this) { requests.add(exchange.getRequestMethod() + " " + path); }
            if (path.startsWith("/office/")) answer = office(path, body);
            else {
                String header = exchange.getRequestHeaders().getFirst("Authorization");
                JSONObject who = header == null ? null : staff.get(header.replaceFirst("^Bearer ", ""));
                if (who == null) throw new Failure(401, "UNAUTHORIZED", "设备未授权");
                answer = app(who, path, query, body);
            }
        } catch (Failure failure) {
            status = failure.status;
            answer = new JSONObject(Map.of("code", failure.code, "message", failure.getMessage()));
        } catch (Exception error) {
            status = 400;
            answer = new JSONObject(Map.of("code", "BAD_REQUEST", "message", String.valueOf(error.getMessage())));
        }
        byte[] data = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private synchronized JSONObject office(String path, JSONObject body) throws Exception {
        switch (path) {
            case "/office/notice": return new JSONObject().put("seq", notice(body.getString("text")));
            case "/office/sos": return new JSONObject().put("id", raiseSos(body.getString("text")));
            case "/office/sos/resolve": resolveSos(body.getString("id")); return new JSONObject();
            case "/office/log": return log();
            default: throw new Failure(404, "NOT_FOUND", "未知路径");
        }
    }

    private JSONObject app(JSONObject who, String path, String query, JSONObject body) throws Exception {
        String me = who.getString("id");
        long now = System.currentTimeMillis();
        switch (path) {
            case "/snapshot": synchronized (this) {
                return new JSONObject().put("server_time", now)
                        .put("staff", new JSONObject().put("id", me).put("name", who.get("name")).put("role", who.get("role")))
                        .put("tasks", new JSONArray(tasks.toString())).put("alerts", new JSONArray(alerts.toString()));
            }
            case "/events": synchronized (this) {
                long after = query != null && query.startsWith("after=") ? Long.parseLong(query.substring(6)) : 0;
                JSONArray batch = new JSONArray();
                long cursor = after;
                for (JSONObject event : events) if (event.getLong("seq") > after && batch.length() < 50) {
                    batch.put(event);
                    cursor = event.getLong("seq");
                }
                return new JSONObject().put("cursor", cursor).put("events", batch);
            }
            case "/receipts": synchronized (this) {
                receipts.put(new JSONObject().put("staff", me).put("event_seq", body.getLong("event_seq"))
                        .put("stage", body.getString("stage")).put("at", now));
                return new JSONObject();
            }
            case "/device/renew": synchronized (this) {
                renewals.put(new JSONObject().put("staff", me).put("at", now));
                return new JSONObject().put("renewed_at", now);
            }
            case "/sos/ack": synchronized (this) {
                String request = body.getString("request_id");
                if (answers.containsKey(request)) return answers.get(request);
                JSONObject alert = alert(body.getString("alert_id"));
                alert.put("version", alert.getLong("version") + 1);
                acknowledgements.put(new JSONObject().put("staff", me).put("request_id", request)
                        .put("alert_id", alert.get("id")).put("event_seq", body.optLong("event_seq")).put("at", now));
                addEvent("state.changed", alert.getString("id"), who.getString("name") + "已知晓预警");
                JSONObject result = new JSONObject().put("request_id", request).put("server_time", now)
                        .put("entity", new JSONObject(alert.toString()));
                answers.put(request, result);
                return result;
            }
            case "/voice/command": synchronized (this) {
                String request = body.getString("request_id");
                if (answers.containsKey(request)) return answers.get(request);
                JSONObject result = new JSONObject().put("session_id", body.getString("session_id"))
                        .put("request_id", request).put("reply", reply(who, body.getString("text")));
                answers.put(request, result);
                return result;
            }
            case "/voice/tts": return new JSONObject().put("audio_base64",
                    Base64.getEncoder().encodeToString(speech(body.getString("text"))));
            default: return voice(me, path, body);
        }
    }

    private synchronized JSONObject voice(String me, String path, JSONObject body) throws Exception {
        if (path.equals("/voice/stream/start")) {
            int open = 0;
            for (Stream stream : streams.values()) if (stream.open) open++;
            if (open >= MAX_OPEN_STREAMS) throw new Failure(429, "ASR_RATE", "识别繁忙，请稍后");
            String id = UUID.randomUUID().toString();
            streams.put(id, new Stream(me));
            return new JSONObject().put("stream_id", id).put("append_replay_version", appendReplayVersion);
        }
        Stream stream = streams.get(body.getString("stream_id"));
        if (stream == null || !stream.staff.equals(me)) throw new Failure(404, "STREAM_NOT_FOUND", "语音会话不存在");
        switch (path) {
            case "/voice/stream/cancel":
                if (failingCancels > 0) { failingCancels--; throw new Failure(503, "UNAVAILABLE", "识别服务暂不可用"); }
                stream.open = false;
                return new JSONObject();
            case "/voice/stream/append":
                if (!stream.open) throw new Failure(409, "STREAM_CLOSED", "语音会话已结束");
                stream.audio.putIfAbsent(body.getInt("sequence"), Base64.getDecoder().decode(body.getString("audio_base64")));
                // A fault after the audio was kept: a replay of the same sequence is safe.
                if (failingAppends > 0) { failingAppends--; throw new Failure(503, "UNAVAILABLE", "识别服务暂不可用"); }
                return new JSONObject().put("partial_text", transcript(stream));
            case "/voice/stream/finish":
                if (!stream.open) throw new Failure(409, "STREAM_CLOSED", "语音会话已结束");
                stream.open = false;
                return new JSONObject().put("text", transcript(stream))
                        .put("asr", new JSONObject().put("sequences", stream.audio.size()));
            default: throw new Failure(404, "NOT_FOUND", "未知路径");
        }
    }

    /** The stand-in recogniser: the command is told by how long the audio is voiced. */
    private static String transcript(Stream stream) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (byte[] part : stream.audio.values()) pcm.writeBytes(part);
        byte[] audio = pcm.toByteArray();
        int voicedMs = 0;
        for (int start = 0; start + 3200 <= audio.length; start += 3200) {
            long level = 0;
            for (int index = start; index < start + 3200; index += 2)
                level += Math.abs((short) ((audio[index] & 0xff) | (audio[index + 1] << 8)));
            if (level / 1600 > 650) voicedMs += 100;
        }
        if (voicedMs == 0) return "";
        if (voicedMs < 1000) return "查看任务";
        if (voicedMs < 2000) return "呼叫服务员";
        return "我要加钟";
    }

    private String reply(JSONObject who, String text) throws Exception {
        String me = who.getString("id");
        if (text.contains("任务")) {
            int open = 0;
            for (JSONObject task : tasks) {
                String status = task.getString("status");
                if (me.equals(task.getString("assigned_to")) && (status.equals("pending") || status.equals("processing")
                        || status.equals("waiting"))) open++;
            }
            return "你有" + open + "个进行中的任务";
        }
        if (text.contains("呼叫")) {
            notice(who.getString("name") + "呼叫服务员");
            return "已呼叫服务员";
        }
        return "收到指令：" + text;
    }

    /** The stand-in speech engine: 16 kHz mono 16-bit PCM, a tone a character from its code. */
    private static byte[] speech(String text) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int index = 0; index < text.length(); index++) {
            double frequency = 200 + text.charAt(index) % 400;
            for (int sample = 0; sample < 16000 * 300 / 1000; sample++) {
                short value = (short) (8000 * Math.sin(2 * Math.PI * frequency * sample / 16000));
                pcm.write(value & 0xff);
                pcm.write((value >> 8) & 0xff);
            }
        }
        return pcm.toByteArray();
    }
}

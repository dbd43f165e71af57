package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's cloud backend (its real service cannot be reached here): accounts and
 * sign-in, user info with an avatar PNG, subscriptions and package lists, offline translation packs
 * (zip + md5), transcription tasks with summaries, usage records, history pages and summary
 * templates. A JDK HttpServer on 127.0.0.1 and a free port, keeping its state in memory. The
 * transcription and summary engines are plain stand-ins: their text is derived from the uploaded
 * WAV's length. Errors are HTTP errors with a body {errCode, errMsg}.
 * Subscriptions start at level 0 with nothing usable; only setSubscription/setSubscriptionItem
 * (a test's or the start run's own call) change them.
 */
public class BackendServer {

    /**
     * The category of transcription, as the app's DataManager.SubscriptionType.CONVERT.
     */
    public static final int CATEGORY_CONVERT = 6;
    private static final String[] CATEGORY_NAMES = {"", "Offline translation", "Online translation",
            "Simultaneous interpretation", "Call translation", "Translation subscription", "Transcription",
            "Real-time transcription"};
    private static final String[][] TEMPLATES = {{"meeting", "Meeting minutes"}, {"interview", "Interview"},
            {"lecture", "Lecture notes"}};
    private static final int PAGE_SIZE = 10;
    private static final int SEGMENT_SECONDS = 5;
    private static final int MIN_SUMMARY_SECONDS = 3;
    private static final int MAX_SUMMARIES = 3;

    private final Gson gson = new Gson();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Map.Entry<String, Integer>> uploads = new HashMap<>();
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;
    private long processingMillis = 300;
    private int ids;

    static class Account {
        String account, password, deviceId;
        int level;
        double leftDays;
        final Map<Integer, Item> items = new TreeMap<>();
        final List<Usage> usage = new ArrayList<>();
    }

    static class Item {
        int category;
        boolean forever;
        int remainingTime, periodicRemainingTime, durationRemainingTime, leftDays;
    }

    static class Usage {
        String name;
        int duration;
        long createTime;
    }

    static class Task {
        String taskId, deviceTaskId, account, name;
        int seconds;
        long createTime, doneAt;
        JsonElement editedContent;
        final List<long[]> summaries = new ArrayList<>();
        final Map<Integer, String> summaryEdits = new HashMap<>();
    }

    static class Err extends RuntimeException {
        final int status;
        final String code;

        Err(int status, String code, String msg) {
            super(msg);
            this.status = status;
            this.code = code;
        }
    }

    public BackendServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * What the app's PREF_API_BASE_URL is set to, e.g. "http://127.0.0.1:41234/".
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * An account that can sign in; deviceId is the serial of the card bound to it.
     */
    public synchronized void addAccount(String account, String password, String deviceId) {
        Account a = new Account();
        a.account = account;
        a.password = password;
        a.deviceId = deviceId;
        accounts.put(account, a);
        int rgb = account.hashCode() & 0xFFFFFF;
        files.put("files/avatar/" + account + ".png", png(64, 64, rgb));
    }

    /**
     * The VIP level (0 none, 1 basic, 2 advanced, 3 supreme) and its days left.
     */
    public synchronized void setSubscription(String account, int level, double leftDays) {
        Account a = account(account);
        a.level = level;
        a.leftDays = leftDays;
    }

    /**
     * What the account has of one category: unlimited, or seconds (monthly and bought) and days.
     */
    public synchronized void setSubscriptionItem(String account, int category, boolean forever,
            int periodicSeconds, int durationSeconds, int leftDays) {
        Item item = new Item();
        item.category = category;
        item.forever = forever;
        item.periodicRemainingTime = periodicSeconds;
        item.durationRemainingTime = durationSeconds;
        item.remainingTime = periodicSeconds + durationSeconds;
        item.leftDays = leftDays;
        account(account).items.put(category, item);
    }

    /**
     * A usage record, as a transcription of that many seconds leaves one.
     */
    public synchronized void addUsage(String account, String name, int seconds) {
        Usage u = new Usage();
        u.name = name;
        u.duration = seconds;
        u.createTime = System.currentTimeMillis();
        account(account).usage.add(0, u);
    }

    /**
     * How long a transcription (and then its summary) takes; 300 ms unless set.
     */
    public synchronized void setProcessingMillis(long millis) {
        processingMillis = millis;
    }

    private Account account(String account) {
        Account a = accounts.get(account);
        if (a == null) {
            throw new IllegalArgumentException("no account " + account);
        }
        return a;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Object answer;
            synchronized (this) {
                answer = route(ex, ex.getRequestURI().getPath().substring(1), query(ex));
            }
            if (answer instanceof byte[]) {
                sendFile(ex, (byte[]) answer);
            } else {
                send(ex, 200, gson.toJson(answer));
            }
        } catch (Err e) {
            send(ex, e.status, error(e.code, e.getMessage()));
        } catch (RuntimeException e) {
            send(ex, 500, error("SERVER_ERROR", String.valueOf(e)));
        }
    }

    private Object route(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.startsWith("files/")) {
            byte[] file = files.get(path);
            if (file == null) {
                throw new Err(404, "NOT_FOUND", path);
            }
            return file;
        }
        byte[] raw = ex.getRequestBody().readAllBytes();
        if (path.equals("api/login")) {
            JsonObject body = json(raw);
            Account a = accounts.get(str(body, "account"));
            if (a == null || !a.password.equals(str(body, "password"))) {
                throw new Err(401, "LOGIN_FAILED", "Wrong account or password");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, a.account);
            Map<String, Object> login = new LinkedHashMap<>();
            login.put("token", token);
            login.put("userRespVO", user(a));
            return login;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replace("Bearer ", "");
        Account a = accounts.get(tokens.get(token));
        if (a == null) {
            throw new Err(401, "TOKEN_INVALID", "Please sign in again");
        }
        switch (path) {
            case "api/logout":
                tokens.remove(token);
                return new JsonObject();
            case "api/user/info":
                return user(a);
            case "api/subscriptions": {
                Map<String, Object> resp = new LinkedHashMap<>();
                resp.put("level", a.level);
                resp.put("leftDays", a.leftDays);
                resp.put("infoList", a.items.values());
                return resp;
            }
            case "api/packages":
                return packages(num(q, "category"), num(q, "period"));
            case "api/offline/packs":
                return offlinePack(q.getOrDefault("type", ""), q.getOrDefault("lang", ""), num(q, "version"));
            case "api/convert/use":
                return usage(a, q);
            case "api/convert/upload": {
                ByteBuffer wav = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
                String fileId = "F" + (++ids);
                uploads.put(fileId, Map.entry(a.account, (raw.length - 44) / wav.getInt(28)));
                return Map.of("fileId", fileId);
            }
            case "api/convert/submit":
                return submit(a, json(raw));
            case "api/convert/status":
                return status(a, json(raw));
            case "api/convert/result":
                return content(task(a, q.get("taskId"), true));
            case "api/convert/summary":
                return "POST".equals(ex.getRequestMethod()) ? resummarize(a, json(raw)) : summary(a, q.get("summaryId"));
            case "api/convert/update":
                return update(a, json(raw));
            case "api/convert/history":
                return history(a, num(q, "page"));
            case "api/convert/history/delete": {
                int deleted = 0;
                for (JsonElement id : json(raw).getAsJsonArray("taskIds")) {
                    deleted += tasks.remove(task(a, id.getAsString(), false).taskId) != null ? 1 : 0;
                }
                return Map.of("deleted", deleted);
            }
            case "api/convert/templates": {
                List<Map<String, String>> list = new ArrayList<>();
                for (String[] t : TEMPLATES) {
                    list.add(Map.of("id", t[0], "name", t[1]));
                }
                return list;
            }
            case "api/convert/template":
                for (String[] t : TEMPLATES) {
                    if (t[0].equals(q.get("id"))) {
                        return Map.of("id", t[0], "name", t[1], "markdown", "# " + t[1] + "\n\n## Summary\n\n"
                                + "What the recording is about, in a few sentences.\n\n## Key points\n\n- "
                                + "One line per point of the " + t[1].toLowerCase() + "\n");
                    }
                }
                throw new Err(404, "TEMPLATE_NOT_FOUND", "No such template");
            default:
                throw new Err(404, "NOT_FOUND", path);
        }
    }

    private Map<String, Object> user(Account a) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("account", a.account);
        user.put("nickName", a.account.split("@")[0]);
        user.put("avatar", baseUrl() + "files/avatar/" + a.account + ".png");
        user.put("deviceId", a.deviceId);
        return user;
    }

    private List<Map<String, String>> packages(int category, int period) {
        String cat = CATEGORY_NAMES[category];
        double base = 2.99 + category;
        List<Map<String, String>> list = new ArrayList<>();
        if (period == 0) {
            list.add(pkg("month", cat + ", 1 month", base));
            list.add(pkg("month_duration", cat + ", 10 hours a month", base * 1.5));
            list.add(pkg("duration_10h", cat + ", 10 hours", base * 2));
        } else {
            list.add(pkg("year", cat + ", 1 year", base * 10));
            list.add(pkg("month_duration", cat + ", 10 hours a month for a year", base * 15));
        }
        return list;
    }

    private static Map<String, String> pkg(String sku, String name, double price) {
        return Map.of("sku", sku, "name", name, "price", String.format("%.2f", price));
    }

    private Map<String, String> offlinePack(String type, String lang, int version) throws IOException {
        String path = "files/offline/" + type + "/" + lang + ".zip";
        if (!files.containsKey(path)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry(lang + "/pack.properties"));
                zip.write(("type=" + type + "\nlanguage=" + lang + "\nversion=" + version + "\n").getBytes());
                zip.putNextEntry(new ZipEntry(lang + "/model.bin"));
                byte[] model = new byte[4096];
                new Random((type + lang).hashCode()).nextBytes(model);
                zip.write(model);
            }
            files.put(path, bytes.toByteArray());
        }
        try {
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(files.get(path))) {
                md5.append(String.format("%02x", b & 0xFF));
            }
            return Map.of("checksum", md5.toString(), "url", baseUrl() + path, "backupUrl", baseUrl() + path + "?backup=1");
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private Map<String, Object> usage(Account a, Map<String, String> q) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String start = q.getOrDefault("start", ""), end = q.getOrDefault("end", "");
        List<Usage> list = new ArrayList<>();
        for (Usage u : a.usage) {
            String d = day.format(new Date(u.createTime));
            if ((start.isEmpty() || d.compareTo(start) >= 0) && (end.isEmpty() || d.compareTo(end) <= 0)) {
                list.add(u);
            }
        }
        int page = Math.max(1, num(q, "page"));
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("size", PAGE_SIZE);
        resp.put("records", list.subList(Math.min(list.size(), (page - 1) * PAGE_SIZE), Math.min(list.size(), page * PAGE_SIZE)));
        return resp;
    }

    /**
     * Starts a transcription of an upload, paid from the account's transcription time.
     */
    private Map<String, Object> submit(Account a, JsonObject body) {
        Map.Entry<String, Integer> upload = uploads.get(str(body, "fileId"));
        if (upload == null || !upload.getKey().equals(a.account)) {
            throw new Err(404, "FILE_NOT_FOUND", "No such upload");
        }
        int seconds = upload.getValue();
        Item item = a.items.get(CATEGORY_CONVERT);
        if (item == null || (!item.forever && item.remainingTime < seconds)) {
            throw new Err(403, "CONVERT_TIME_NOT_ENOUGH", "Not enough transcription time left");
        }
        if (!item.forever) {
            int fromPeriodic = Math.min(seconds, item.periodicRemainingTime);
            item.periodicRemainingTime -= fromPeriodic;
            item.durationRemainingTime -= seconds - fromPeriodic;
            item.remainingTime -= seconds;
        }
        Task t = new Task();
        t.taskId = "T" + (++ids);
        t.deviceTaskId = str(body, "deviceTaskId");
        t.account = a.account;
        t.name = str(body, "name");
        t.seconds = seconds;
        t.createTime = System.currentTimeMillis();
        t.doneAt = t.createTime + processingMillis;
        t.summaries.add(new long[]{t.doneAt + processingMillis});
        tasks.put(t.taskId, t);
        addUsage(a.account, t.name, seconds);
        return Map.of("taskId", t.taskId, "deviceTaskId", t.deviceTaskId, "status", 0);
    }

    private Map<String, Object> status(Account a, JsonObject body) {
        List<String> ids = new ArrayList<>();
        for (String key : new String[]{"deviceTaskIds", "taskIds"}) {
            body.getAsJsonArray(key).forEach(e -> ids.add(e.getAsString()));
        }
        List<Map<String, Object>> snapshots = new ArrayList<>();
        for (Task t : tasks.values()) {
            if (t.account.equals(a.account) && (ids.contains(t.taskId) || ids.contains(t.deviceTaskId))) {
                Map<String, Object> s = snapshot(t);
                s.put("deviceTaskId", t.deviceTaskId);
                snapshots.add(s);
            }
        }
        return Map.of("snapshots", snapshots);
    }

    private Map<String, Object> snapshot(Task t) {
        long now = System.currentTimeMillis();
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("taskId", t.taskId);
        s.put("name", t.name);
        s.put("duration", t.seconds);
        s.put("createTime", t.createTime);
        s.put("status", now >= t.doneAt ? 1 : 0);
        int last = t.summaries.size() - 1;
        s.put("summaryId", t.taskId + "-S" + last);
        s.put("summaryStatus", now < t.summaries.get(last)[0] ? 0 : t.seconds < MIN_SUMMARY_SECONDS ? 2 : 1);
        s.put("summaryFailCode", t.seconds < MIN_SUMMARY_SECONDS ? "TRANSCRIPTION_CONTENT_TOO_SHORT" : "");
        return s;
    }

    private Task task(Account a, String taskId, boolean done) {
        Task t = tasks.get(taskId);
        if (t == null || !t.account.equals(a.account)) {
            throw new Err(404, "TASK_NOT_FOUND", "No such task");
        }
        if (done && System.currentTimeMillis() < t.doneAt) {
            throw new Err(409, "CONVERTING", "The transcription is not finished yet");
        }
        return t;
    }

    /**
     * The transcript: one phrase per 5 s of audio (or the app's edited version).
     */
    private JsonElement content(Task t) {
        if (t.editedContent != null) {
            return t.editedContent;
        }
        List<Map<String, Object>> phrases = new ArrayList<>();
        StringBuilder all = new StringBuilder();
        for (int from = 0; from < Math.max(1, t.seconds); from += SEGMENT_SECONDS) {
            int to = Math.min(Math.max(1, t.seconds), from + SEGMENT_SECONDS);
            String text = "Segment " + (from / SEGMENT_SECONDS + 1) + " of " + t.name + ", " + clock(from) + " to " + clock(to) + ".";
            all.append(all.length() > 0 ? " " : "").append(text);
            phrases.add(Map.of("channel", 0, "nBest", List.of(Map.of("display", text))));
        }
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("recognizedPhrases", phrases);
        content.put("combinedRecognizedPhrases", List.of(Map.of("channel", 0, "display", all.toString())));
        return gson.toJsonTree(content);
    }

    private static String clock(int seconds) {
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    private Map<String, Object> summary(Account a, String summaryId) {
        String[] parts = String.valueOf(summaryId).split("-S");
        Task t = task(a, parts[0], false);
        int index = parts.length == 2 && parts[1].matches("\\d+") ? Integer.parseInt(parts[1]) : -1;
        if (index < 0 || index >= t.summaries.size()) {
            throw new Err(404, "SUMMARY_NOT_FOUND", "No such summary");
        }
        Map<String, Object> s = snapshot(t);
        s.put("summaryId", summaryId);
        int phrases = (Math.max(1, t.seconds) + SEGMENT_SECONDS - 1) / SEGMENT_SECONDS;
        String text = s.get("summaryStatus").equals(1) ? "## Summary\n\n" + t.name + ": " + clock(t.seconds)
                + " of audio in " + phrases + " segments.\n" : "";
        s.put("text", t.summaryEdits.getOrDefault(index, text));
        return s;
    }

    private Map<String, String> resummarize(Account a, JsonObject body) {
        Task t = task(a, str(body, "taskId"), true);
        if (System.currentTimeMillis() < t.summaries.get(t.summaries.size() - 1)[0]) {
            throw new Err(400, "REPEAT_SUBMIT_SUMMARY_ERROR", "A summary is being made");
        }
        if (t.summaries.size() >= MAX_SUMMARIES) {
            throw new Err(400, "REACH_MAX_SUMMARY_TIMES", "No more summaries for this recording");
        }
        t.summaries.add(new long[]{System.currentTimeMillis() + processingMillis});
        return Map.of("summaryId", t.taskId + "-S" + (t.summaries.size() - 1));
    }

    private JsonObject update(Account a, JsonObject body) {
        Task t = task(a, str(body, "taskId"), false);
        String content = str(body, "content");
        switch (str(body, "purpose")) {
            case "MODIFY_RESULT":
                t.editedContent = JsonParser.parseString(content);
                break;
            case "MODIFY_SUMMARY":
                t.summaryEdits.put(t.summaries.size() - 1, content);
                break;
            case "RENAME":
                t.name = content;
                break;
            default:
                throw new Err(400, "BAD_REQUEST", "Unknown purpose");
        }
        return new JsonObject();
    }

    private Map<String, Object> history(Account a, int page) {
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Task t : tasks.values()) {
            if (t.account.equals(a.account)) {
                Map<String, Object> s = snapshot(t);
                s.put("deviceTaskId", t.deviceTaskId);
                mine.add(0, s);
            }
        }
        page = Math.max(1, page);
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("total", mine.size());
        resp.put("records", mine.subList(Math.min(mine.size(), (page - 1) * PAGE_SIZE), Math.min(mine.size(), page * PAGE_SIZE)));
        return resp;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static int num(Map<String, String> q, String key) {
        return Integer.parseInt(q.get(key));
    }

    private static JsonObject json(byte[] raw) {
        return JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String str(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
    }

    private String error(String code, String msg) {
        return gson.toJson(Map.of("errCode", code, "errMsg", msg));
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * A file, or its tail from a "Range: bytes=N-" request.
     */
    private static void sendFile(HttpExchange ex, byte[] file) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        if (from >= file.length && from > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
            ex.sendResponseHeaders(416, -1);
            ex.close();
            return;
        }
        if (range != null) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
        }
        ex.sendResponseHeaders(range == null ? 200 : 206, file.length - from);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(file, from, file.length - from);
        }
    }

    /**
     * A PNG of one colour.
     */
    private static byte[] png(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < height; y++) {
                    z.write(0);
                    for (int x = 0; x < width; x++) {
                        z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0}).array());
            chunk(png, "IDAT", raw.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(type.getBytes(StandardCharsets.US_ASCII));
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}

// Stand-in for the agency's server (it cannot be had here): a small local HTTP server that answers
// the app's requests (login, case by QR code, plan images, case states, data and photo uploads, two
// tiny web pages) from a data folder, re-read on every request, and stores what is uploaded.
// JDK only. Run from the repo root: java stubs/server/agency/AgencyServer.java [port] [dataDir] [storeDir]
package agency;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class AgencyServer {
    private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9_-]+");
    private static final int MAX_BODY = 64 * 1024 * 1024;

    private final HttpServer server;
    private final ExecutorService pool;
    private final File dataDir, storeDir;

    private AgencyServer(int port, File dataDir, File storeDir) throws IOException {
        this.dataDir = dataDir;
        this.storeDir = storeDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    public static AgencyServer start(int port, File dataDir, File storeDir) throws IOException {
        AgencyServer s = new AgencyServer(port, dataDir, storeDir);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        File store = new File(args.length > 2 ? args[2] : "target/received");
        start(port, data, store);
        System.out.println("Agency stand-in on http://127.0.0.1:" + port + "/ data=" + data + " store=" + store);
    }

    // ---- routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            boolean get = method.equals("GET"), post = method.equals("POST");
            if (get && path.equals("/app/login")) login(ex, q);
            else if (get && path.startsWith("/app/apk/")) apk(ex, path.substring(9));
            else if (get && path.equals("/app/case")) caseInfo(ex, q);
            else if (get && path.startsWith("/app/plan/")) plan(ex, path.substring(10));
            else if (get && path.equals("/app/casests")) caseStates(ex, q);
            else if (post && path.equals("/app/dataupload")) dataUpload(ex);
            else if (post && path.equals("/app/photoupload")) photoUpload(ex);
            else if (get && path.equals("/web/upload")) webUpload(ex);
            else if (get && path.equals("/web/query")) webQuery(ex, q);
            else send(ex, 404, "application/json; charset=utf-8", json("msg", "Not found").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "application/json; charset=utf-8", json("msg", "伺服器錯誤: " + e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    // ---- handlers

    private void login(HttpExchange ex, Map<String, String> q) throws IOException {
        String raw = q.get("peonum");
        if (raw == null || raw.isBlank()) { msg(ex, "缺少peonum"); return; }
        String id;
        try {
            id = new String(Base64.getDecoder().decode(raw.replaceAll("\\s", "")), StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException e) {
            msg(ex, "peonum格式錯誤，無法解碼"); return;
        }
        if (id.isEmpty()) { msg(ex, "peonum格式錯誤，無法解碼"); return; }
        String cert = load(new File(dataDir, "inspectors.properties")).getProperty(id);
        if (cert == null) { msg(ex, "查無此檢查人資料，請確認後再輸入"); return; }
        Properties app = load(new File(dataDir, "app.properties"));
        String apk = app.getProperty("apk_file", "");
        sendJson(ex, json("msg", "OK", "decpeo", cert, "ver_android", app.getProperty("ver_android", ""),
                "url_android", app.getProperty("url_android", base(ex) + "/app/apk/" + enc(apk))));
    }

    private void apk(HttpExchange ex, String name) throws IOException {
        File f = new File(new File(dataDir, "apk"), name);
        if (!safeName(name) || !f.isFile()) { notFound(ex); return; }
        send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(f.toPath()));
    }

    private void caseInfo(HttpExchange ex, Map<String, String> q) throws IOException {
        String decid = trim(q.get("decid"));
        if (decid.isEmpty()) { msg(ex, "缺少decid"); return; }
        Properties c = loadCase(decid);
        if (c == null) { msg(ex, "查無此案件"); return; }
        StringBuilder plans = new StringBuilder("[");
        for (String[] p : plans(c)) {
            if (plans.length() > 1) plans.append(',');
            plans.append(json("file_name", p[0], "filedesc", p[1],
                    "url", base(ex) + "/app/plan/" + enc(decid) + "/" + enc(p[0])));
        }
        plans.append(']');
        String head = json("msg", "OK", "decid", decid, "decnam", c.getProperty("decnam", ""),
                "deccor", c.getProperty("deccor", ""), "deccorno", c.getProperty("deccorno", ""),
                "decpeo", c.getProperty("decpeo", ""), "decpeono", c.getProperty("decpeono", ""),
                "chkdate_s", c.getProperty("chkdate_s", ""), "chkdate_e", c.getProperty("chkdate_e", ""));
        sendJson(ex, head.substring(0, head.length() - 1) + ",\"planImg\":" + plans + "}");
    }

    private void plan(HttpExchange ex, String rest) throws IOException {
        int slash = rest.indexOf('/');
        String decid = slash < 0 ? "" : rest.substring(0, slash), name = slash < 0 ? "" : rest.substring(slash + 1);
        Properties c = loadCase(decid);
        boolean listed = false;
        if (c != null) for (String[] p : plans(c)) listed |= p[0].equals(name);
        File f = new File(new File(new File(dataDir, "cases"), decid), name);
        if (!listed || !safeName(name) || !f.isFile()) { notFound(ex); return; }
        String lower = name.toLowerCase(Locale.ROOT);
        String type = lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg" : "image/png";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private void caseStates(HttpExchange ex, Map<String, String> q) throws IOException {
        StringBuilder data = new StringBuilder("[");
        for (String decid : new LinkedHashSet<>(Arrays.asList(trim(q.get("decid")).split(",")))) {
            Properties c = loadCase(decid.trim());
            if (c == null) continue;
            if (data.length() > 1) data.append(',');
            data.append(json("decid", decid.trim(), "casestate", c.getProperty("casestate", "0"),
                    "desc", c.getProperty("desc", "")));
        }
        sendJson(ex, "{\"msg\":\"OK\",\"data\":" + data + "]}");
    }

    private void dataUpload(HttpExchange ex) throws IOException {
        Map<String, Part> parts = readMultipart(ex);
        if (parts == null) return;
        String decid = text(parts, "decid");
        if (decid.isEmpty()) { msg(ex, "缺少decid"); return; }
        Properties c = loadCase(decid);
        if (c == null) { msg(ex, "查無此案件"); return; }
        if ("1".equals(c.getProperty("casestate", "0").trim())) { msg(ex, "此案件已結案，無法上傳"); return; }
        StringBuilder sb = new StringBuilder("# fields received by /app/dataupload\n");
        for (Part p : parts.values())
            if (p.filename == null) sb.append(esc(p.name)).append('=').append(esc(p.text())).append('\n');
        File dir = new File(storeDir, decid);
        dir.mkdirs();
        Files.write(new File(dir, "fields.properties").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        msg(ex, "OK");
    }

    private void photoUpload(HttpExchange ex) throws IOException {
        Map<String, Part> parts = readMultipart(ex);
        if (parts == null) return;
        String decid = text(parts, "decid"), fileId = text(parts, "file_id");
        Part photo = parts.get("photo");
        if (decid.isEmpty()) { msg(ex, "缺少decid"); return; }
        if (fileId.isEmpty()) { msg(ex, "缺少file_id"); return; }
        if (photo == null || photo.data.length == 0) { msg(ex, "缺少photo"); return; }
        if (loadCase(decid) == null) { msg(ex, "查無此案件"); return; }
        if (!SAFE_ID.matcher(fileId).matches()) { msg(ex, "file_id格式錯誤"); return; }
        File dir = new File(storeDir, decid);
        dir.mkdirs();
        Files.write(new File(dir, fileId + ".jpg").toPath(), photo.data);
        msg(ex, "OK");
    }

    private void webUpload(HttpExchange ex) throws IOException {
        StringBuilder b = new StringBuilder("<h1>已收到的案件</h1><ul>");
        File[] dirs = storeDir.listFiles(File::isDirectory);
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File d : dirs)
                b.append("<li><a href=\"/web/query?file_type=U2,U5&amp;decid=").append(html(enc(d.getName()))).append("\">")
                        .append(html(d.getName())).append("</a></li>");
        }
        if (dirs == null || dirs.length == 0) b.append("<li>尚無上傳資料</li>");
        page(ex, "上傳資料", b.append("</ul>").toString());
    }

    private void webQuery(HttpExchange ex, Map<String, String> q) throws IOException {
        String decid = trim(q.get("decid"));
        StringBuilder b = new StringBuilder("<h1>案件 ").append(html(decid)).append("</h1>");
        Properties c = loadCase(decid);
        if (c == null) b.append("<p>查無此案件</p>");
        else b.append("<p>").append(html(c.getProperty("decnam", ""))).append("：").append(html(c.getProperty("desc", "")))
                .append("（casestate ").append(html(c.getProperty("casestate", ""))).append("）</p>");
        b.append("<p>file_type: ").append(html(trim(q.get("file_type")))).append("</p><h2>已收到的檔案</h2><ul>");
        File[] files = SAFE_ID.matcher(decid).matches() ? new File(storeDir, decid).listFiles(File::isFile) : null;
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) b.append("<li>").append(html(f.getName())).append(" (").append(f.length()).append(" bytes)</li>");
        }
        if (files == null || files.length == 0) b.append("<li>尚未收到檔案</li>");
        page(ex, "案件查詢", b.append("</ul>").toString());
    }

    // ---- data folder

    private Properties loadCase(String decid) throws IOException {
        if (decid == null || !SAFE_ID.matcher(decid).matches()) return null;
        File f = new File(new File(new File(dataDir, "cases"), decid), "case.properties");
        return f.isFile() ? load(f) : null;
    }

    /** Plans of a case as {file_name, filedesc}, from plan.1.* upward until the first missing number. */
    private static List<String[]> plans(Properties c) {
        List<String[]> list = new ArrayList<>();
        for (int i = 1; c.getProperty("plan." + i + ".file_name") != null; i++)
            list.add(new String[]{c.getProperty("plan." + i + ".file_name").trim(), c.getProperty("plan." + i + ".filedesc", "")});
        return list;
    }

    private static Properties load(File f) throws IOException {
        Properties p = new Properties();
        if (f.isFile()) try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) { p.load(r); }
        return p;
    }

    // ---- multipart/form-data

    static final class Part {
        String name, filename;
        byte[] data;
        String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    /** Parses the request body; answers the request itself and returns null if it is not usable. */
    private Map<String, Part> readMultipart(HttpExchange ex) throws IOException {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = ct == null ? null : param(ct, "boundary");
        if (ct == null || !ct.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || boundary == null || boundary.isEmpty()) {
            msg(ex, "需要multipart/form-data"); return null;
        }
        byte[] body = ex.getRequestBody().readNBytes(MAX_BODY + 1);
        if (body.length > MAX_BODY) { send(ex, 413, "application/json; charset=utf-8", json("msg", "資料過大").getBytes(StandardCharsets.UTF_8)); return null; }
        return parseMultipart(body, boundary);
    }

    static Map<String, Part> parseMultipart(byte[] body, String boundary) {
        Map<String, Part> parts = new LinkedHashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            pos += delim.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') break; // closing delimiter
            while (pos < body.length && (body[pos] == ' ' || body[pos] == '\t')) pos++;
            if (pos + 1 < body.length && body[pos] == '\r' && body[pos + 1] == '\n') pos += 2;
            else if (pos < body.length && body[pos] == '\n') pos++;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headEnd < 0) break;
            int end = indexOf(body, next, headEnd + 4);
            if (end < 0) break;
            Part p = new Part();
            for (String h : new String(body, pos, headEnd - pos, StandardCharsets.UTF_8).split("\r\n"))
                if (h.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                    p.name = param(h, "name");
                    p.filename = param(h, "filename");
                }
            p.data = Arrays.copyOfRange(body, headEnd + 4, end);
            if (p.name != null) parts.put(p.name, p);
            pos = end + 2; // at the next "--boundary"
        }
        return parts;
    }

    /** Value of a ';'-separated header parameter (quotes removed), or null. */
    private static String param(String header, String key) {
        for (String s : header.split(";")) {
            int eq = s.indexOf('=');
            if (eq < 0 || !s.substring(0, eq).trim().equalsIgnoreCase(key)) continue;
            String v = s.substring(eq + 1).trim();
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
            return v;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String text(Map<String, Part> parts, String name) {
        Part p = parts.get(name);
        return p == null ? "" : p.text().trim();
    }

    // ---- helpers

    /** Query parameters, percent-decoded as UTF-8; '+' is kept as is because Base64 uses it. */
    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(pctDecode(pair.substring(0, eq)), pctDecode(pair.substring(eq + 1)));
        }
        return m;
    }

    private static String pctDecode(String s) {
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            int hi = i + 2 < in.length ? Character.digit(in[i + 1], 16) : -1, lo = hi < 0 ? -1 : Character.digit(in[i + 2], 16);
            if (in[i] == '%' && hi >= 0 && lo >= 0) { out.write(hi * 16 + lo); i += 2; } else out.write(in[i]);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static boolean safeName(String n) {
        return !n.isEmpty() && !n.contains("/") && !n.contains("\\") && !n.equals(".") && !n.equals("..");
    }

    private static String trim(String s) { return s == null ? "" : s.trim(); }

    private static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null || host.isBlank() ? "127.0.0.1:" + ex.getLocalAddress().getPort() : host.trim());
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }

    /** A flat JSON object from key/value pairs. */
    static String json(String... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i + 1 < kv.length; i += 2)
            b.append(i == 0 ? "" : ",").append(jstr(kv[i])).append(':').append(jstr(kv[i + 1]));
        return b.append('}').toString();
    }

    static String jstr(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c == '\r') b.append("\\r");
            else if (c == '\t') b.append("\\t");
            else if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** Escapes a key or value for a .properties file written as UTF-8. */
    private static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\n') b.append("\\n");
            else if (c == '\r') b.append("\\r");
            else if (c == '\t') b.append("\\t");
            else if (c == '\f') b.append("\\f");
            else if ("\\=:#! ".indexOf(c) >= 0) b.append('\\').append(c);
            else b.append(c);
        }
        return b.toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void msg(HttpExchange ex, String msg) throws IOException { sendJson(ex, json("msg", msg)); }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "application/json; charset=utf-8", json("msg", "Not found").getBytes(StandardCharsets.UTF_8));
    }

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void page(HttpExchange ex, String title, String body) throws IOException {
        String doc = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body>"
                + body + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", doc.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}

/*
 * Stand-in for the app's back office, which cannot be reached from here. A small HTTP server on
 * 127.0.0.1, written from what the app's code sends and reads (shared/reference/protocol.md):
 * it serves the settings, element data, images, KML and KMZ files of its data folder (with
 * ${BASE} replaced by its own base URL and ${NOW+1h} / ${DAY+2d} style dates computed), and it
 * stores in memory what the app sends (REST users, pushs, locations, elements and their uploaded
 * files, comments, access requests, statistics) and answers from what it stored.
 *
 * Endpoints (base = http://127.0.0.1:PORT):
 *   GET  /settings?token=T                settings array (data/appsettings.json, or what setSettings gave for T)
 *   GET  /data                            every root element (element data, fallback URL)
 *   GET  /data/element?id=N | ?elemID=N   element N with its children: {"status":"OK","value":{..}}
 *   GET  /data/NAME                       file data/files/NAME (-xW-yH size parts are ignored)
 *   GET  /comments?elemID=N               comments of element N (array)
 *   POST /comments/add?elemID=N&userId=U  form field POST_COMMENT_TEXT
 *   GET  /api/requestcode?action=ACTION_USER_REQUEST_CODE&email=..&message=..&token=..
 *   GET  /stats/{ApplicationManagement|UtilisateurManagement|SessionManagement}.php?action=..
 *   REST /users /pushs /locations /elements [/{id}], PUT /users/{id}/resetPassword (marks passwordReset),
 *        POST /elements/{id}/uploads/file (multipart part "file"), GET /uploads/{id}/{name}
 *   Admin: POST /admin/users/{id}/accept?password=P (status 2 and the MD5 of P), GET /admin (dump)
 */
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackOffice {

    /** The port the app's bundled settings point at. */
    public static final int DEFAULT_PORT = 8089;
    /** Data folder, relative to the project root. */
    public static final String DEFAULT_DATA_DIR = "stubs/backoffice/data";

    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern DATE = Pattern.compile("\\$\\{(NOW|DAY)(?:([+-])(\\d+)([mhd]))?\\}");

    private final HttpServer _server;
    private final ExecutorService _executor;
    private final File _dataDir;
    private final String _base;

    // type name ("user", "push", "location", "element") -> id -> object
    private final Map<String, Map<Integer, Map<String, Object>>> _objects = new HashMap<>();
    private final Map<String, Integer> _lastIds = new HashMap<>();
    private final Map<String, byte[]> _uploads = new TreeMap<>();
    private final Map<Integer, List<Object>> _comments = new TreeMap<>();
    private int _lastCommentId;
    private final List<Object> _accessRequests = new ArrayList<>();
    private final List<Map<String, Object>> _statUsers = new ArrayList<>();
    private final List<Map<String, Object>> _statSessions = new ArrayList<>();
    private final List<Map<String, Object>> _statPages = new ArrayList<>();
    private final List<Map<String, Object>> _statEvents = new ArrayList<>();
    private final Map<String, String> _settings = new HashMap<>();

    private BackOffice(int port, File dataDir) throws IOException {
        _dataDir = dataDir;
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _base = "http://127.0.0.1:" + _server.getAddress().getPort();
        _executor = Executors.newFixedThreadPool(4);
        _server.setExecutor(_executor);
        _server.createContext("/", this::handle);
        loadComments();
    }

    /** Starts a server on the port (0 = any free port) serving the given data folder. */
    public static BackOffice start(int port, File dataDir) throws IOException {
        BackOffice bo = new BackOffice(port, dataDir);
        bo._server.start();
        return bo;
    }

    /** Starts a server with the data folder at DEFAULT_DATA_DIR (relative to the working folder). */
    public static BackOffice start(int port) throws IOException {
        return start(port, new File(DEFAULT_DATA_DIR));
    }

    public void stop() {
        _server.stop(0);
        _executor.shutdownNow();
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    /** e.g. http://127.0.0.1:8089 — also the REST base (RainbowAPI.API_BASE_URL). */
    public String baseUrl() {
        return _base;
    }

    /** The settings array as served, e.g. to put in the app's cache when not on DEFAULT_PORT. */
    public String settingsJson() throws IOException {
        return text("appsettings.json");
    }

    /** The admin's act: serves json as the settings of the app with this token (null: the data folder's). */
    public synchronized void setSettings(String token, String json) {
        if (json == null) _settings.remove(token);
        else _settings.put(token, json);
    }

    /** The admin's act: accepts a pending user and gives it a password. False if unknown. */
    public synchronized boolean acceptUser(int userId, String password) {
        Map<String, Object> user = store("user").get(userId);
        if (user == null) return false;
        user.put("status", 2L);
        user.put("password", md5(password));
        return true;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dir = new File(args.length > 1 ? args[1] : DEFAULT_DATA_DIR);
        System.out.println(start(port, dir).baseUrl());
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(int status, Object o) {
        return new Reply(status, JSON, Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String msg) {
        return json(status, map("error", msg));
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            synchronized (this) {
                r = route(ex.getRequestMethod(), path, q, body, ex.getRequestHeaders().getFirst("Content-Type"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.body);
        }
    }

    private Reply route(String method, String path, Map<String, String> q, byte[] body, String contentType)
            throws IOException {
        String[] p = path.substring(1).split("/");
        boolean get = method.equals("GET");
        switch (p[0]) {
            case "settings":
                if (!get) return error(405, method);
                String settings = _settings.containsKey(q.get("token")) ? _settings.get(q.get("token")) : settingsJson();
                return new Reply(200, JSON, settings.getBytes(StandardCharsets.UTF_8));
            case "data":
                if (p.length == 1) return json(200, tree());
                if (p.length == 2 && p[1].equals("element")) return element(q);
                return file(String.join("/", Arrays.copyOfRange(p, 1, p.length)));
            case "comments":
                if (p.length == 1 && get) return comments(q);
                if (p.length == 2 && p[1].equals("add") && method.equals("POST")) return addComment(q, body);
                break;
            case "api":
                if (p.length == 2 && p[1].equals("requestcode")) return accessRequest(q);
                break;
            case "stats":
                if (p.length == 2) return stats(p[1], q);
                break;
            case "uploads":
                byte[] data = _uploads.get(path);
                if (data != null) return new Reply(200, contentType(path), data);
                break;
            case "admin":
                return admin(method, p, q);
            case "users":
            case "pushs":
            case "locations":
            case "elements":
                return rest(method, p, body, contentType);
        }
        return error(404, "Not found: " + path);
    }

    // ---------------------------------------------------------------- data folder

    private String text(String name) throws IOException {
        String t = new String(Files.readAllBytes(new File(_dataDir, name).toPath()), StandardCharsets.UTF_8);
        t = t.replace("${BASE}", _base);
        long now = System.currentTimeMillis() / 1000;
        long day = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        Matcher m = DATE.matcher(t);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            long v = m.group(1).equals("NOW") ? now : day;
            if (m.group(2) != null) {
                long unit = m.group(4).equals("m") ? 60 : m.group(4).equals("h") ? 3600 : 86400;
                v += (m.group(2).equals("-") ? -1 : 1) * Long.parseLong(m.group(3)) * unit;
            }
            m.appendReplacement(b, Long.toString(v));
        }
        m.appendTail(b);
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    private List<Object> tree() throws IOException {
        return (List<Object>) Json.parse(text("elements.json"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> find(List<Object> nodes, int id) {
        if (nodes == null) return null;
        for (Object n : nodes) {
            Map<String, Object> e = (Map<String, Object>) n;
            if (toInt(e.get("id")) == id) return e;
            Map<String, Object> found = find((List<Object>) e.get("children"), id);
            if (found != null) return found;
        }
        return null;
    }

    private Reply element(Map<String, String> q) throws IOException {
        String id = q.containsKey("id") ? q.get("id") : q.get("elemID");
        Map<String, Object> e = find(tree(), toInt(id));
        if (e == null) return json(404, map("status", "KO", "error_msg", "Élément inconnu : " + id));
        return json(200, map("status", "OK", "value", e));
    }

    private Reply file(String name) throws IOException {
        name = URLDecoder.decode(name, "UTF-8");
        if (name.contains("..")) return error(404, name);
        if (name.contains("RessourcesManagement")) name = name.replaceAll("-x[0-9]*-y[0-9]*", "");
        File f = new File(_dataDir, "files/" + name);
        if (!f.isFile()) return error(404, "Not found: " + name);
        String type = contentType(name);
        byte[] bytes = type.startsWith("text") || type.contains("kml+xml")
                ? text("files/" + name).getBytes(StandardCharsets.UTF_8)
                : Files.readAllBytes(f.toPath());
        return new Reply(200, type, bytes);
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".kml")) return "application/vnd.google-earth.kml+xml; charset=utf-8";
        if (name.endsWith(".kmz")) return "application/vnd.google-earth.kmz";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------- comments

    @SuppressWarnings("unchecked")
    private void loadComments() throws IOException {
        Map<String, Object> seed = (Map<String, Object>) Json.parse(text("comments.json"));
        for (Map.Entry<String, Object> e : seed.entrySet()) {
            for (Object c : (List<Object>) e.getValue()) {
                ((Map<String, Object>) c).put("id", (long) ++_lastCommentId);
                commentsOf(toInt(e.getKey())).add(c);
            }
        }
    }

    private List<Object> commentsOf(int elementId) {
        return _comments.computeIfAbsent(elementId, k -> new ArrayList<>());
    }

    private Reply comments(Map<String, String> q) {
        int id = toInt(q.get("elemID"));
        if (id <= 0) return error(400, "elemID manquant");
        return json(200, _comments.containsKey(id) ? _comments.get(id) : new ArrayList<>());
    }

    private Reply addComment(Map<String, String> q, byte[] body) throws IOException {
        int id = toInt(q.get("elemID"));
        String text = params(new String(body, StandardCharsets.UTF_8)).get("POST_COMMENT_TEXT");
        if (find(tree(), id) == null) return json(200, map("status", "KO", "error_msg", "Élément inconnu"));
        if (text == null || text.trim().isEmpty()) return json(200, map("status", "KO", "error_msg", "Commentaire vide"));
        String userId = q.containsKey("userId") ? q.get("userId") : "";
        Map<String, Object> user = store("user").get(toInt(userId));
        String pseudo = "Anonyme";
        if (user != null) {
            String name = (str(user.get("firstname")) + " " + str(user.get("lastname"))).trim();
            pseudo = name.isEmpty() ? str(user.get("email")) : name;
        }
        long cid = ++_lastCommentId;
        commentsOf(id).add(map("id", cid, "pseudo", pseudo, "texte", text,
                "date", System.currentTimeMillis() / 1000, "utilisateur", userId, "type", 0L));
        return json(200, map("status", "OK", "value", Long.toString(cid), "extra_msg", "Commentaire publié"));
    }

    // ---------------------------------------------------------------- access request

    private Reply accessRequest(Map<String, String> q) {
        if (!"ACTION_USER_REQUEST_CODE".equals(q.get("action"))) return error(200, "Action inconnue");
        String email = q.get("email");
        if (email == null || !email.contains("@")) return error(200, "Adresse e-mail invalide");
        long id = _accessRequests.size() + 1;
        _accessRequests.add(map("id", id, "email", email, "message", str(q.get("message")),
                "token", str(q.get("token")), "date", System.currentTimeMillis() / 1000));
        return json(200, map("status", "OK", "value", map("id", id)));
    }

    // ---------------------------------------------------------------- statistics

    private Reply stats(String file, Map<String, String> q) {
        String action = str(q.get("action"));
        String expected = action.equals("newUser") ? "ApplicationManagement.php"
                : action.equals("addSession") || action.equals("changeAppareilData") ? "UtilisateurManagement.php"
                : action.equals("addEvent") || action.equals("addPage") || action.equals("changeGeoLoc") ? "SessionManagement.php"
                : null;
        if (!file.equals(expected)) return statKo("Unknown action");
        if (action.equals("newUser")) {
            long id = _statUsers.size() + 1;
            _statUsers.add(map("id", id, "dateUser", str(q.get("dateUser")), "langue", str(q.get("langue")),
                    "platforme", str(q.get("platforme")), "token", str(q.get("token"))));
            return statOk(id);
        }
        int userId = toInt(q.get("user"));
        if (userId <= 0 || userId > _statUsers.size()) return statKo("Invalid user id");
        Map<String, Object> user = _statUsers.get(userId - 1);
        if (action.equals("addSession")) {
            long id = _statSessions.size() + 1;
            _statSessions.add(map("id", id, "user", (long) userId, "date", str(q.get("date"))));
            return statOk(id);
        }
        if (action.equals("changeAppareilData")) {
            for (String k : new String[]{"marque", "modele", "resolutionX", "resolutionY", "systemeName", "systemeNum"}) {
                user.put(k, str(q.get(k)));
            }
            return statOk(userId);
        }
        int sessionId = toInt(q.get("session"));
        if (sessionId <= 0 || sessionId > _statSessions.size()
                || toInt(_statSessions.get(sessionId - 1).get("user")) != userId) {
            return statKo("Invalid session id");
        }
        Map<String, Object> session = _statSessions.get(sessionId - 1);
        if (action.equals("changeGeoLoc")) {
            session.put("latitude", str(q.get("latitude")));
            session.put("longitude", str(q.get("longitude")));
            return statOk(sessionId);
        }
        List<Map<String, Object>> list = action.equals("addPage") ? _statPages : _statEvents;
        Map<String, Object> entry = map("id", (long) list.size() + 1, "session", (long) sessionId, "user", (long) userId);
        if (action.equals("addEvent")) entry.put("eventName", str(q.get("eventName")));
        list.add(entry);
        return statOk(list.size());
    }

    private static Reply statOk(long value) {
        return json(200, map("statut", "OK", "value", value));
    }

    private static Reply statKo(String msg) {
        return json(200, map("statut", "KO", "error_msg", msg));
    }

    // ---------------------------------------------------------------- REST object API

    private Map<Integer, Map<String, Object>> store(String type) {
        return _objects.computeIfAbsent(type, k -> new TreeMap<>());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> sentObject(String type, byte[] body) {
        try {
            Object root = Json.parse(new String(body, StandardCharsets.UTF_8));
            Object o = root instanceof Map ? ((Map<String, Object>) root).get(type) : null;
            if (o instanceof Map) return (Map<String, Object>) o;
        } catch (RuntimeException e) {
            // form body ("user=") or empty: no object sent
        }
        return new LinkedHashMap<>();
    }

    private Reply rest(String method, String[] p, byte[] body, String contentType) throws IOException {
        String type = p[0].substring(0, p[0].length() - 1);
        Map<Integer, Map<String, Object>> store = store(type);
        if (p.length == 1) {
            if (!method.equals("POST")) return error(405, method);
            return json(200, map(type, create(type, sentObject(type, body))));
        }
        int id = toInt(p[1]);
        Map<String, Object> o = store.get(id);
        if (o == null && type.equals("element")) {
            Map<String, Object> e = find(tree(), id);
            if (e != null) o = restView(e);
        }
        if (o == null) return error(404, type + " " + p[1] + " inconnu");
        if (p.length == 2) {
            switch (method) {
                case "GET":
                    return json(200, map(type, o));
                case "PUT":
                    for (Map.Entry<String, Object> e : sentObject(type, body).entrySet()) {
                        String k = e.getKey();
                        if (!k.equals("id") && !(type.equals("user") && (k.equals("status") || k.equals("password")))) {
                            o.put(k, e.getValue());
                        }
                    }
                    store.put(id, o);
                    return json(200, map(type, o));
                case "DELETE":
                    store.remove(id);
                    return json(200, new LinkedHashMap<>());
            }
        } else if (p.length == 3 && type.equals("user") && p[2].equals("resetPassword") && method.equals("PUT")) {
            o.put("passwordReset", true); // the real back office mails a new password
            return json(200, map(type, o));
        } else if (p.length == 4 && type.equals("element") && p[2].equals("uploads") && p[3].equals("file")
                && method.equals("POST")) {
            return upload(id, o, body, contentType);
        }
        return error(405, method);
    }

    private Map<String, Object> create(String type, Map<String, Object> sent) {
        Map<Integer, Map<String, Object>> store = store(type);
        for (Map<String, Object> existing : store.values()) {
            if (type.equals("user") && str(existing.get("email")).equalsIgnoreCase(str(sent.get("email")))) {
                return existing;
            }
            if (type.equals("push") && str(existing.get("tokenDevice")).equals(str(sent.get("tokenDevice")))) {
                for (Map.Entry<String, Object> e : sent.entrySet()) {
                    if (!e.getKey().equals("id")) existing.put(e.getKey(), e.getValue());
                }
                return existing;
            }
        }
        int id = _lastIds.getOrDefault(type, type.equals("element") ? 1000 : 0) + 1;
        _lastIds.put(type, id);
        Map<String, Object> o = map("id", (long) id);
        for (Map.Entry<String, Object> e : sent.entrySet()) {
            if (!e.getKey().equals("id")) o.put(e.getKey(), e.getValue());
        }
        if (type.equals("user")) {
            o.put("status", 1L);
            o.put("password", "");
        }
        if (type.equals("element")) o.putIfAbsent("children", new ArrayList<>());
        store.put(id, o);
        return o;
    }

    /** An element of the data tree as the REST API gives it: children by id, parameters as an object. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> restView(Map<String, Object> e) {
        Map<String, Object> r = map("id", (long) toInt(e.get("id")), "type", (long) toInt(e.get("type")),
                "title", str(e.get("title")), "description", str(e.get("description")));
        String img = str(e.get("image"));
        if (img.startsWith("./")) img = img.substring(1);
        if (img.startsWith("/")) img = _base + "/data" + img;
        if (!img.isEmpty()) r.put("icon", img);
        List<Object> children = new ArrayList<>();
        if (e.get("children") instanceof List) {
            for (Object c : (List<Object>) e.get("children")) children.add((long) toInt(((Map<String, Object>) c).get("id")));
        }
        r.put("children", children);
        Map<String, Object> parameters = new LinkedHashMap<>();
        if (e.get("parameters") instanceof List) {
            for (Object o : (List<Object>) e.get("parameters")) {
                Map<String, Object> kv = (Map<String, Object>) o;
                parameters.put(str(kv.get("key")), String.valueOf(kv.get("value")));
            }
        }
        r.put("parameters", parameters);
        return r;
    }

    private Reply upload(int id, Map<String, Object> element, byte[] body, String contentType) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!m.find()) return error(400, "multipart attendu");
        byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        // The body starts with "--boundary" without CRLF: one is put in front so every part starts
        // with the same delimiter.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int headersStart = pos + delimiter.length + 2;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0) break;
            int next = indexOf(data, delimiter, headersEnd + 4);
            if (next < 0) break;
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            if (headers.matches("(?is).*name=\"file\".*")) {
                Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                String name = fn.find() ? fn.group(1).replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_") : "";
                if (name.isEmpty()) name = "file";
                String path = "/uploads/" + id + "/" + name;
                _uploads.put(path, Arrays.copyOfRange(data, headersEnd + 4, next));
                element.put("icon", _base + path);
                store("element").put(id, element);
                return json(200, map("element", element));
            }
            pos = next;
        }
        return error(400, "partie \"file\" absente");
    }

    // ---------------------------------------------------------------- admin

    private Reply admin(String method, String[] p, Map<String, String> q) {
        if (p.length == 1 && method.equals("GET")) {
            Map<String, Object> dump = new LinkedHashMap<>();
            for (String type : new String[]{"user", "push", "location", "element"}) {
                dump.put(type + "s", new ArrayList<Object>(store(type).values()));
            }
            dump.put("uploads", new ArrayList<Object>(_uploads.keySet()));
            Map<String, Object> comments = new LinkedHashMap<>();
            for (Map.Entry<Integer, List<Object>> e : _comments.entrySet()) comments.put(e.getKey().toString(), e.getValue());
            dump.put("comments", comments);
            dump.put("accessRequests", _accessRequests);
            dump.put("stats", map("users", _statUsers, "sessions", _statSessions, "pages", _statPages, "events", _statEvents));
            return json(200, dump);
        }
        if (p.length == 4 && p[1].equals("users") && p[3].equals("accept") && method.equals("POST")) {
            String password = q.get("password");
            if (password == null || password.isEmpty()) return error(400, "password manquant");
            int id = toInt(p[2]);
            if (!acceptUser(id, password)) return error(404, "user " + p[2] + " inconnu");
            return json(200, map("user", store("user").get(id)));
        }
        return error(404, "admin");
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String str(Object o) {
        return o instanceof String ? (String) o : "";
    }

    private static int toInt(Object o) {
        if (o instanceof Number) return ((Number) o).intValue();
        try {
            return Integer.parseInt(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (query == null) return m;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

// Stand-in for the help-desk server that the SDK talks to: a small in-memory replacement, not the real service.
package helpdesk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * HTTPS on the loopback address under /sdkmobile/: in-memory users, tickets, comments, attachments and push tokens;
 * categories, forums, posts and ticket fields from a tab-separated data file. Every answer is HTTP 200 JSON
 * (a refusal is {"error":1,"message":...}); only an unknown path or attachment file is 404.
 */
public class HelpDeskServer {
    private static final String PREFIX = "/sdkmobile/", FILES = "attachments/file/", CLOSED = "已关闭";
    private static final int PAGE_SIZE = 10;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Set<String> ROUTES = Set.of("init/user", "init/UserWithoutPassword", "init/setting",
            "init/EndUserSaveToken", "init/EndUserDelToken", "ticketFields/active", "requests/list",
            "requests/create", "requests/update", "requests/comments", "requests/view", "categories/list",
            "categories/forums", "forums/list", "forums/posts", "posts/list", "posts/view", "posts/search",
            "attachments/create");

    public static class Ticket {
        public final String id;
        public final String email;
        public String title, description, status, createdAt, updatedAt;
        public final List<Comment> comments = new ArrayList<>();
        /** Field name (e.g. "field_3") -> value. */
        public final Map<String, String> customFields = new LinkedHashMap<>();

        private Ticket(String id, String email) {
            this.id = id;
            this.email = email;
        }
    }

    public static class Comment {
        public final String id;
        public final String content, author, createdAt;
        public final List<Attachment> attachments;

        private Comment(String id, String content, String author, String createdAt, List<Attachment> attachments) {
            this.id = id;
            this.content = content;
            this.author = author;
            this.createdAt = createdAt;
            this.attachments = attachments;
        }
    }

    public static class Attachment {
        public final String name, token;
        public final byte[] bytes;

        private Attachment(String name, String token, byte[] bytes) {
            this.name = name;
            this.token = token;
            this.bytes = bytes;
        }
    }

    private static class User {
        final String id, email, token = UUID.randomUUID().toString();
        final Set<String> pushTokens = new LinkedHashSet<>();
        String name, password;

        User(String id, String email) {
            this.id = id;
            this.email = email;
        }
    }

    /** Answered as {"error":1,"message":...}. */
    private static class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refusal(String message) {
            super(message);
        }
    }

    /** A parsed request: params (query plus form or multipart fields), the uploaded file and the Host header. */
    private static class Req {
        final Map<String, String> p = new HashMap<>();
        String host, fileName;
        byte[] fileBytes;

        String get(String key) {
            return p.getOrDefault(key, "");
        }
    }

    private final String appId, siteName;
    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    // Data file records without their kind, in file order: category {id,title}, forum {id,category_id,title},
    // post {id,forum_id,title,content,created_at}, field {id,title,type}.
    private final Map<String, List<String[]>> data = new HashMap<>();
    private final Map<String, User> users = new HashMap<>(), usersByToken = new HashMap<>();
    private final Map<String, Ticket> tickets = new LinkedHashMap<>();
    private final Map<String, Attachment> attachments = new HashMap<>();
    private int lastUser, lastTicket, lastComment;

    private HelpDeskServer(int port, String appId, String siteName, Path dataFile, Path keyStore) throws Exception {
        this.appId = appId;
        this.siteName = siteName;
        Map<String, Integer> columns = Map.of("category", 2, "forum", 3, "post", 5, "field", 3);
        int n = 0;
        for (String line : Files.readAllLines(dataFile, UTF_8)) {
            String[] f = line.split("\t", -1);
            n++;
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            } else if (!columns.containsKey(f[0]) || f.length <= columns.get(f[0])) {
                throw new IOException(dataFile + ":" + n + ": bad record");
            }
            data.computeIfAbsent(f[0], k -> new ArrayList<>()).add(Arrays.copyOfRange(f, 1, 1 + columns.get(f[0])));
        }
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Starts a server on the loopback address; port 0 picks a free port. */
    public static HelpDeskServer start(int port, String appId, String siteName, Path dataFile, Path keyStore)
            throws Exception {
        HelpDeskServer s = new HelpDeskServer(port, appId, siteName, dataFile, keyStore);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public synchronized Ticket ticket(String id) {
        return tickets.get(id);
    }

    public synchronized void closeTicket(String id) {
        Ticket t = known(id);
        t.status = CLOSED;
        t.updatedAt = later(t.updatedAt);
    }

    public synchronized void addAgentReply(String id, String author, String content) {
        addComment(known(id), content, author, new ArrayList<>());
    }

    public synchronized Set<String> pushTokens(String email) {
        User u = users.get(email);
        return u == null ? new LinkedHashSet<>() : new LinkedHashSet<>(u.pushTokens);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: java HelpDeskServer.java <port> <appid> <site name> <data file> <key store>");
            System.exit(2);
        }
        HelpDeskServer s = start(Integer.parseInt(args[0]), args[1], args[2], Path.of(args[3]), Path.of(args[4]));
        System.out.println("HelpDeskServer: https://localhost:" + s.port() + PREFIX);
    }

    private Ticket known(String id) {
        Ticket t = tickets.get(id);
        if (t == null) {
            throw new IllegalArgumentException("no ticket " + id);
        }
        return t;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestURI().getPath();
        route = route.startsWith(PREFIX) ? route.substring(PREFIX.length()) : "";
        String body;
        try (ex) {
            if (route.startsWith(FILES)) {
                Attachment a;
                synchronized (this) {
                    a = attachments.get(route.substring(FILES.length()));
                }
                if (a != null) {
                    String type = URLConnection.guessContentTypeFromName(a.name.toLowerCase(Locale.ROOT));
                    send(ex, 200, type == null ? "application/octet-stream" : type, a.bytes);
                    return;
                }
                route = ""; // no such file: 404 below
            }
            if (!ROUTES.contains(route)) {
                send(ex, 404, null, refusal("接口不存在").getBytes(UTF_8));
                return;
            }
            try {
                Req r = read(ex);
                synchronized (this) {
                    body = dispatch(route, r);
                }
            } catch (Refusal e) {
                body = refusal(e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                body = refusal("服务器错误: " + e);
            }
            send(ex, 200, null, body.getBytes(UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/json; charset=utf-8" : type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.host = ex.getRequestHeaders().getFirst("Host");
        decodeForm(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            readMultipart(type, body, r);
        } else {
            decodeForm(new String(body, UTF_8), r.p);
        }
        return r;
    }

    private static void decodeForm(String s, Map<String, String> into) {
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            into.put(urlDecode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : urlDecode(pair.substring(eq + 1)));
        }
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) { // a stray '%': keep the text as sent
            return s;
        }
    }

    /** Splits a multipart body on its boundary, on bytes so that the file comes through exactly. */
    private static void readMultipart(String type, byte[] body, Req r) {
        int b = type.indexOf("boundary=");
        if (b < 0) {
            throw new Refusal("缺少boundary");
        }
        byte[] delim = ("\r\n--" + type.substring(b + 9).split(";")[0].trim().replace("\"", "")).getBytes(ISO_8859_1);
        byte[] data = new byte[body.length + 2]; // "\r\n" + body, so that the first delimiter matches too
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        for (int at = indexOf(data, delim, 0), next; at >= 0; at = next) {
            int start = at + delim.length;
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(ISO_8859_1), start);
            next = indexOf(data, delim, start);
            if (headEnd < 0 || next < 0 || headEnd > next) {
                break; // the closing delimiter ("--" after it) or a broken part
            }
            String head = new String(data, start, headEnd - start, UTF_8);
            byte[] content = Arrays.copyOfRange(data, headEnd + 4, next);
            String name = headerParam(head, "name"), fileName = headerParam(head, "filename");
            if (fileName != null) {
                r.fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
                r.fileBytes = content;
            } else if (name != null) {
                r.p.put(name, new String(content, UTF_8));
            }
        }
    }

    /** The value of key="..." in a part's headers. */
    private static String headerParam(String head, String key) {
        for (String sep : new String[] {" ", ";"}) {
            int i = head.indexOf(sep + key + "=\""), to = head.indexOf('"', i + key.length() + 3);
            if (i >= 0 && to >= 0) {
                return head.substring(i + key.length() + 3, to);
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- routes ----

    private String dispatch(String route, Req r) {
        if (!appId.equals(r.get("appid"))) {
            throw new Refusal("appid错误");
        } else if (route.equals("init/user") || route.equals("init/UserWithoutPassword")) {
            return login(r, route.equals("init/user"));
        } else if (route.equals("init/setting")) {
            return obj("setting", obj("name", q(siteName)));
        }
        User u = usersByToken.get(r.get("jwttoken"));
        if (u == null) {
            throw new Refusal("用户未登录");
        }
        switch (route) {
            case "init/EndUserSaveToken":
                if (!r.get("device_token").isBlank()) {
                    u.pushTokens.add(r.get("device_token"));
                }
                return "{}";
            case "init/EndUserDelToken":
                u.pushTokens.remove(r.get("device_token"));
                return "{}";
            case "ticketFields/active":
                return obj("ticket_fields", arr(rows("field").map(f -> obj("id", q(f[0]), "name", q("field_" + f[0]),
                        "title", q(f[1]), "type", q(f[2])))));
            case "requests/list":
                return list(u, r);
            case "requests/create":
                return create(u, r);
            case "requests/update": {
                Ticket t = own(u, r);
                if (CLOSED.equals(t.status)) {
                    throw new Refusal("工单已关闭");
                }
                return obj("comment", json(addComment(t, content(r), u.name, uploads(r)), r.host));
            }
            case "requests/comments": {
                Ticket t = own(u, r);
                return obj("request", json(t), "comments", arr(t.comments.stream().map(c -> json(c, r.host))),
                        "count", String.valueOf(t.comments.size()), "next_page", "null", "previous_page", "null");
            }
            case "requests/view": {
                Ticket t = own(u, r);
                Stream<String> custom = t.customFields.entrySet().stream().map(e -> field(rows("field")
                        .filter(f -> e.getKey().equals("field_" + f[0])).map(f -> f[1]).findFirst()
                        .orElse(e.getKey()), e.getValue()));
                return obj("ticket_field", arr(Stream.concat(Stream.of(field("状态", t.status),
                        field("创建时间", t.createdAt)), custom)));
            }
            case "categories/list":
                return obj("categories", items("category", -1, null, 1));
            case "categories/forums":
                return obj("forums", items("forum", 1, r.get("category_id"), 2));
            case "forums/list":
                return obj("forums", items("forum", -1, null, 2));
            case "forums/posts":
                return obj("posts", items("post", 1, r.get("forum_id"), 2));
            case "posts/list":
                return obj("posts", items("post", -1, null, 2));
            case "posts/view":
                return obj("post", rows("post").filter(p -> p[0].equals(r.get("post_id"))).map(HelpDeskServer::post)
                        .findFirst().orElseThrow(() -> new Refusal("文档不存在")));
            case "posts/search": {
                String query = r.get("query").toLowerCase(Locale.ROOT);
                return obj("posts", arr(rows("post").filter(p -> (p[2] + "\n" + p[3]).toLowerCase(Locale.ROOT)
                        .contains(query)).map(HelpDeskServer::post)));
            }
            case "attachments/create": {
                if (r.fileBytes == null) {
                    throw new Refusal("没有上传文件");
                }
                Attachment a = new Attachment(r.fileName, UUID.randomUUID().toString().replace("-", ""), r.fileBytes);
                attachments.put(a.token, a);
                return obj("error", "0", "datas", arr(Stream.of(json(a, r.host))));
            }
            default:
                throw new IllegalStateException(route);
        }
    }

    private String login(Req r, boolean checkPassword) {
        String email = r.get("email").trim();
        if (email.isEmpty()) {
            throw new Refusal("邮箱不能为空");
        }
        User u = users.get(email);
        if (u == null) {
            u = new User(String.valueOf(++lastUser), email);
            u.name = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
            u.password = r.get("password");
            users.put(email, u);
            usersByToken.put(u.token, u);
        } else if (checkPassword && !u.password.equals(r.get("password"))) {
            throw new Refusal("密码错误");
        }
        if (!r.get("name").isBlank()) {
            u.name = r.get("name").trim();
        }
        return obj("user", obj("id", q(u.id), "name", q(u.name), "email", q(u.email), "jwttoken", q(u.token)));
    }

    private String list(User u, Req r) {
        List<Ticket> mine = new ArrayList<>();
        for (Ticket t : tickets.values()) {
            if (t.email.equals(u.email)) {
                mine.add(0, t); // newest (highest id) first
            }
        }
        int page;
        try {
            page = Math.max(1, Integer.parseInt(r.get("page").trim()));
        } catch (NumberFormatException e) {
            page = 1;
        }
        int from = Math.min(mine.size(), (page - 1) * PAGE_SIZE), to = Math.min(mine.size(), page * PAGE_SIZE);
        return obj("requests", arr(mine.subList(from, to).stream().map(HelpDeskServer::json)),
                "count", String.valueOf(mine.size()),
                "next_page", to < mine.size() ? String.valueOf(page + 1) : "null",
                "previous_page", page > 1 ? String.valueOf(page - 1) : "null");
    }

    private String create(User u, Req r) {
        String content = content(r);
        List<Attachment> files = uploads(r);
        Map<String, String> custom = new LinkedHashMap<>();
        for (Object o : jsonList(r, "custom_fields")) {
            if (!(o instanceof Map) || ((Map<?, ?>) o).get("name") == null) {
                throw new Refusal("custom_fields格式错误");
            }
            custom.put(((Map<?, ?>) o).get("name").toString(), Objects.toString(((Map<?, ?>) o).get("value"), ""));
        }
        Ticket t = new Ticket(String.valueOf(++lastTicket), u.email);
        t.title = r.get("title");
        t.description = content;
        t.status = "新建";
        t.createdAt = now();
        t.updatedAt = t.createdAt;
        t.customFields.putAll(custom);
        t.comments.add(new Comment(String.valueOf(++lastComment), content, u.name, t.createdAt, files));
        tickets.put(t.id, t);
        return obj("request", json(t));
    }

    /** The caller's ticket named by ticket_id, or a refusal. */
    private Ticket own(User u, Req r) {
        Ticket t = tickets.get(r.get("ticket_id"));
        if (t == null || !t.email.equals(u.email)) {
            throw new Refusal("工单不存在");
        }
        return t;
    }

    private static String content(Req r) {
        if (r.get("content").isBlank()) {
            throw new Refusal("内容不能为空");
        }
        return r.get("content");
    }

    /** The attachments whose tokens the uploads param (a JSON array) names. */
    private List<Attachment> uploads(Req r) {
        List<Attachment> list = new ArrayList<>();
        for (Object token : jsonList(r, "uploads")) {
            Attachment a = attachments.get(String.valueOf(token));
            if (a == null) {
                throw new Refusal("附件不存在");
            }
            list.add(a);
        }
        return list;
    }

    private Comment addComment(Ticket t, String content, String author, List<Attachment> files) {
        t.updatedAt = later(t.updatedAt);
        Comment c = new Comment(String.valueOf(++lastComment), content, author, t.updatedAt, files);
        t.comments.add(c);
        return c;
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    /** Now, or one second after old when now would not move the time forward. */
    private static String later(String old) {
        String t = now();
        return t.compareTo(old) > 0 ? t : LocalDateTime.parse(old, TIME).plusSeconds(1).format(TIME);
    }

    // ---- JSON out: obj and arr take JSON text, q makes a string literal ----

    private static String obj(String... keysAndJson) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keysAndJson.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append(q(keysAndJson[i])).append(':').append(keysAndJson[i + 1]);
        }
        return sb.append('}').toString();
    }

    private static String arr(Stream<String> items) {
        return items.collect(Collectors.joining(",", "[", "]"));
    }

    private static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : Objects.toString(s, "").toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static String refusal(String message) {
        return obj("error", "1", "message", q(message));
    }

    private static String json(Ticket t) {
        return obj("id", q(t.id), "title", q(t.title), "description", q(t.description), "status", q(t.status),
                "created_at", q(t.createdAt), "updated_at", q(t.updatedAt));
    }

    private String json(Comment c, String host) {
        return obj("id", q(c.id), "content", q(c.content), "author_name", q(c.author), "created_at", q(c.createdAt),
                "attachments", arr(c.attachments.stream().map(a -> json(a, host))));
    }

    /** content_url names the host the client used (its Host header). */
    private String json(Attachment a, String host) {
        String url = "https://" + Objects.toString(host, "localhost:" + port()) + PREFIX + FILES + a.token;
        return obj("name", q(a.name), "content_url", q(url), "token", q(a.token));
    }

    private static String field(String name, String value) {
        return obj("name", q(name), "value", q(value));
    }

    private static String post(String[] p) {
        return obj("id", q(p[0]), "title", q(p[2]), "content", q(p[3]), "created_at", q(p[4]));
    }

    private Stream<String[]> rows(String kind) {
        return data.getOrDefault(kind, List.of()).stream();
    }

    /** Help items {id,title} of the rows whose column col equals value (all rows when col < 0). */
    private String items(String kind, int col, String value, int titleCol) {
        return arr(rows(kind).filter(x -> col < 0 || x[col].equals(value))
                .map(x -> obj("id", q(x[0]), "title", q(x[titleCol]))));
    }

    // ---- JSON in: just enough for uploads and custom_fields ----

    /**
     * The JSON array in param key (empty when the param is blank): items are scalars (as their text, null for
     * null) or flat objects (a Map of such scalars). Anything else is refused.
     */
    private static List<Object> jsonList(Req r, String key) {
        String s = r.get(key);
        List<Object> list = new ArrayList<>();
        int[] at = {0};
        if (s.isBlank()) {
            return list;
        }
        try {
            if (peek(s, at) != '[') {
                throw new IllegalArgumentException();
            }
            at[0]++;
            if (peek(s, at) == ']') {
                at[0]++;
            } else {
                do {
                    if (peek(s, at) == '{') {
                        Map<String, String> m = new LinkedHashMap<>();
                        at[0]++;
                        do {
                            String k = scalar(s, at);
                            if (peek(s, at) != ':') {
                                throw new IllegalArgumentException();
                            }
                            at[0]++;
                            m.put(k, scalar(s, at));
                        } while (separator(s, at, '}'));
                        list.add(m);
                    } else {
                        list.add(scalar(s, at));
                    }
                } while (separator(s, at, ']'));
            }
            if (s.substring(at[0]).isBlank()) {
                return list;
            }
        } catch (RuntimeException e) {
            // refused below
        }
        throw new Refusal(key + "格式错误");
    }

    /** A string (unescaped) or a bare literal such as 12 or true (as its text; null for null). */
    private static String scalar(String s, int[] at) {
        char c = peek(s, at);
        StringBuilder sb = new StringBuilder();
        if (c != '"') {
            while (at[0] < s.length() && ",]}: \t\r\n".indexOf(s.charAt(at[0])) < 0) {
                sb.append(s.charAt(at[0]++));
            }
            if (sb.length() == 0 || "[{".indexOf(sb.charAt(0)) >= 0) {
                throw new IllegalArgumentException();
            }
            return sb.toString().equals("null") ? null : sb.toString();
        }
        for (at[0]++; (c = s.charAt(at[0]++)) != '"'; sb.append(c)) {
            if (c == '\\') {
                c = s.charAt(at[0]++);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(at[0], at[0] += 4), 16);
                } else if ("bfnrt".indexOf(c) >= 0) {
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
        }
        return sb.toString();
    }

    /** The next non-blank char, not consumed. */
    private static char peek(String s, int[] at) {
        while (Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
        return s.charAt(at[0]);
    }

    /** Consumes ',' (true: more follows) or the closing bracket (false). */
    private static boolean separator(String s, int[] at, char close) {
        char c = peek(s, at);
        at[0]++;
        if (c != ',' && c != close) {
            throw new IllegalArgumentException();
        }
        return c == ',';
    }
}

// Stand-in tracker server for Slack, Jira and Asana, which can't be reached from here. It answers the
// calls the library's connectors make (SlackAPI, JiraAPI, AsanaAPI) and the browser's visit to the
// Slack authorize page, from what it receives: it checks tokens and credentials, issues OAuth codes
// and tokens, numbers issues and tasks, logs every request and saves the files it is sent.
// Plain HTTP on --port; slack.com's absolute URLs reach it over TLS on 127.0.0.1:443 with the
// certificate in stubs/slack.p12, where the client's hosts file names slack.com as 127.0.0.1.
// Run: java stubs/TrackerStub.java [--port 8080] [--files DIR] [--slack-token T] [--client-id ID
//      --client-secret S --redirect-uri URI] [--jira-user U --jira-password P] [--asana-token T]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackerStub {

    private final Map<String, String> options = new HashMap<>();
    private final Set<String> slackTokens = new HashSet<>();
    private final Map<String, String> slackCodes = new HashMap<>();      // code -> client id
    private final Map<String, String> slackScopes = new HashMap<>();     // code -> scope asked
    private final Map<String, Integer> jiraCounters = new HashMap<>();   // project key -> last number
    private final Set<String> jiraKeys = new HashSet<>();
    private final Set<Long> asanaTasks = new HashSet<>();
    private long nextId = 10000;
    private Path files;

    public static void main(String[] args) throws Exception {
        TrackerStub stub = new TrackerStub();
        for (int i = 0; i + 1 < args.length; i += 2) {
            stub.options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        stub.run();
    }

    private void run() throws Exception {
        files = Files.createDirectories(Paths.get(options.getOrDefault("files", "target/stub-files")));
        if (options.containsKey("slack-token")) slackTokens.add(options.get("slack-token"));
        int port = Integer.parseInt(options.getOrDefault("port", "8080"));

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        log("HTTP on http://localhost:" + port + "/, files into " + files.toAbsolutePath());

        Path keyStore = Paths.get(options.getOrDefault("keystore", "stubs/slack.p12"));
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore, options.getOrDefault("keystore-password", "shakereport"))));
            https.createContext("/", this::handle);
            https.start();
            log("TLS for slack.com on https://127.0.0.1:443/");
        } catch (IOException e) {
            log("no TLS on port 443 (" + e.getMessage() + "): Slack OAuth is not served");
        }
    }

    private static SSLContext sslContext(Path keyStorePath, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStorePath.toFile())) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " (" + body.length + " bytes)");
        try {
            Matcher m;
            // This stub parses files.upload only as multipart form data; any other body throws and
            // gets HTTP 400, whereas Slack also takes url-encoded forms and reports errors with
            // HTTP 200 and ok false.
            if (path.endsWith("/api/files.upload")) {
                slackUpload(exchange, parts(exchange, body));
            } else if (path.endsWith("/oauth/authorize")) {
                slackAuthorize(exchange, query);
            } else if (path.endsWith("/api/oauth.access")) {
                slackAccess(exchange, query);
            } else if ((m = Pattern.compile(".*/issue/([^/]+)/attachments$").matcher(path)).matches()) {
                jiraAttach(exchange, m.group(1), parts(exchange, body));
            } else if (path.endsWith("/issue")) {
                jiraCreate(exchange, new String(body, StandardCharsets.UTF_8));
            } else if ((m = Pattern.compile(".*/tasks/(\\d+)/attachments$").matcher(path)).matches()) {
                asanaAttach(exchange, Long.parseLong(m.group(1)), parts(exchange, body));
            } else if (path.endsWith("/tasks")) {
                asanaCreate(exchange, new String(body, StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "{\"error\":\"not_found\"}");
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "{\"error\":" + quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    // Slack

    private void slackUpload(HttpExchange exchange, Map<String, Part> parts) throws IOException {
        String token = text(parts, "token");
        // In this stub the token must arrive as a form field and a missing channels field is
        // refused with channel_not_found; Slack also takes the token from an Authorization header,
        // treats channels as optional and accepts text in a content field instead of a file.
        String error = !slackTokens.contains(token) ? "invalid_auth"
                : !parts.containsKey("channels") ? "channel_not_found"
                : !parts.containsKey("file") ? "no_file_data" : null;
        if (error != null) {
            log("Slack upload refused: " + error);
            reply(exchange, 200, "{\"ok\":false,\"error\":\"" + error + "\"}");
            return;
        }
        Path saved = save("slack", parts.get("file"));
        log("Slack upload kept: channel=" + parts.get("channels").text() + " title=" + text(parts, "title")
                + " comment=" + text(parts, "initial_comment") + " file=" + saved);
        reply(exchange, 200, "{\"ok\":true,\"file\":{\"name\":" + quote(parts.get("file").filename) + "}}");
    }

    private void slackAuthorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        String clientId = query.get("client_id");
        if (clientId == null || !clientId.equals(options.get("client-id")) || !options.containsKey("redirect-uri")) {
            reply(exchange, 400, "{\"ok\":false,\"error\":\"invalid_client_id\"}");
            return;
        }
        // The stub issues the code at once with a 302 and shows no consent page as Slack does; it
        // ignores any state or redirect_uri parameter, so unlike Slack it echoes no state back on
        // the redirect.
        String code = UUID.randomUUID().toString();
        slackCodes.put(code, clientId);
        slackScopes.put(code, query.getOrDefault("scope", ""));
        String location = options.get("redirect-uri") + "?code=" + code;
        log("Slack code issued for " + clientId + ", redirect to " + location);
        exchange.getResponseHeaders().set("Location", location);
        reply(exchange, 302, "");
    }

    private void slackAccess(HttpExchange exchange, Map<String, String> query) throws IOException {
        String code = query.get("code");
        String clientId = slackCodes.remove(code == null ? "" : code);
        if (clientId == null || !clientId.equals(query.get("client_id"))
                || !query.getOrDefault("client_secret", "").equals(options.get("client-secret"))) {
            reply(exchange, 200, "{\"ok\":false,\"error\":\"invalid_code\"}");
            return;
        }
        String token = "xoxp-" + UUID.randomUUID();
        slackTokens.add(token);
        String scope = slackScopes.remove(code);
        log("Slack token issued for " + clientId + " with scope " + scope);
        reply(exchange, 200, "{\"ok\":true,\"access_token\":" + quote(token) + ",\"scope\":" + quote(scope) + "}");
    }

    // Jira

    private boolean jiraAuthorized(HttpExchange exchange) throws IOException {
        if (!options.containsKey("jira-user")) return true;
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (options.get("jira-user") + ":" + options.get("jira-password")).getBytes(StandardCharsets.UTF_8));
        if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) return true;
        reply(exchange, 401, "{\"errorMessages\":[\"You are not authenticated.\"]}");
        return false;
    }

    @SuppressWarnings("unchecked")
    private void jiraCreate(HttpExchange exchange, String json) throws IOException {
        if (!jiraAuthorized(exchange)) return;
        Map<String, Object> fields = (Map<String, Object>) ((Map<String, Object>) new Json(json).value()).get("fields");
        Object project = fields == null ? null : fields.get("project");
        String projectKey = project instanceof Map ? (String) ((Map<String, Object>) project).get("key") : null;
        if (projectKey == null) {
            reply(exchange, 400, "{\"errorMessages\":[],\"errors\":{\"project\":\"project is required\"}}");
            return;
        }
        String key = projectKey + "-" + jiraCounters.merge(projectKey, 1, Integer::sum);
        long id = nextId++;
        jiraKeys.add(key);
        log("Jira issue " + key + " kept: " + fields);
        String self = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath() + "/" + id;
        reply(exchange, 201, "{\"id\":\"" + id + "\",\"key\":\"" + key + "\",\"self\":" + quote(self) + "}");
    }

    private void jiraAttach(HttpExchange exchange, String key, Map<String, Part> parts) throws IOException {
        if (!jiraAuthorized(exchange)) return;
        if (!"nocheck".equals(exchange.getRequestHeaders().getFirst("X-Atlassian-Token"))) {
            reply(exchange, 403, "{\"errorMessages\":[\"XSRF check failed\"]}");
        } else if (!jiraKeys.contains(key)) {
            reply(exchange, 404, "{\"errorMessages\":[\"Issue does not exist\"]}");
        } else if (!parts.containsKey("file")) {
            reply(exchange, 400, "{\"errorMessages\":[\"no file\"]}");
        } else {
            Path saved = save("jira-" + key, parts.get("file"));
            log("Jira attachment kept for " + key + ": " + saved);
            // The stub's reply lists only filename and size; Jira's attachment response also
            // carries fields such as id, self, author, created, mimeType and content.
            reply(exchange, 200, "[{\"filename\":" + quote(parts.get("file").filename) + ",\"size\":" + parts.get("file").data.length + "}]");
        }
    }

    // Asana

    private boolean asanaAuthorized(HttpExchange exchange) throws IOException {
        if (("Bearer " + options.get("asana-token")).equals(exchange.getRequestHeaders().getFirst("Authorization"))) return true;
        reply(exchange, 401, "{\"errors\":[{\"message\":\"Not Authorized\"}]}");
        return false;
    }

    @SuppressWarnings("unchecked")
    private void asanaCreate(HttpExchange exchange, String json) throws IOException {
        if (!asanaAuthorized(exchange)) return;
        Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) new Json(json).value()).get("data");
        if (data == null || data.get("workspace") == null) {
            reply(exchange, 400, "{\"errors\":[{\"message\":\"workspace: Missing input\"}]}");
            return;
        }
        long id = nextId++;
        asanaTasks.add(id);
        log("Asana task " + id + " kept: " + data);
        // The stub identifies tasks by a numeric id; Asana's current API identifies objects by a
        // string gid.
        reply(exchange, 201, "{\"data\":{\"id\":" + id + ",\"name\":" + quote(String.valueOf(data.get("name"))) + "}}");
    }

    private void asanaAttach(HttpExchange exchange, long id, Map<String, Part> parts) throws IOException {
        if (!asanaAuthorized(exchange)) return;
        if (!asanaTasks.contains(id)) {
            reply(exchange, 404, "{\"errors\":[{\"message\":\"task: Unknown object\"}]}");
        } else if (!parts.containsKey("file")) {
            reply(exchange, 400, "{\"errors\":[{\"message\":\"file: Missing input\"}]}");
        } else {
            Path saved = save("asana-" + id, parts.get("file"));
            log("Asana attachment kept for task " + id + ": " + saved);
            reply(exchange, 200, "{\"data\":{\"id\":" + (nextId++) + ",\"name\":" + quote(parts.get("file").filename) + "}}");
        }
    }

    // Plumbing

    private Path save(String prefix, Part file) throws IOException {
        String name = Paths.get(file.filename == null ? "file" : file.filename).getFileName().toString();
        return Files.write(files.resolve(prefix + "-" + System.currentTimeMillis() + "-" + name), file.data);
    }

    private static String text(Map<String, Part> parts, String name) {
        return parts.containsKey(name) ? parts.get(name).text() : null;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
        log("  -> " + status + " " + json);
    }

    private static void log(String line) {
        System.out.println(line);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    static class Part {
        String filename;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** The parts of a multipart/form-data body by their form names. */
    private static Map<String, Part> parts(HttpExchange exchange, byte[] body) {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!b.find()) throw new IllegalArgumentException("not multipart/form-data");
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                Part part = new Part();
                part.filename = filename.find() ? filename.group(1) : null;
                part.data = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                parts.put(name.group(1), part);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers doubles. */
    static class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return map; }
                do {
                    skip();
                    String key = string();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("bad JSON object at " + i);
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return list; }
                do {
                    list.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("bad JSON array at " + i);
                return list;
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw new IllegalArgumentException("bad JSON at " + i);
            return Double.parseDouble(s.substring(start, i));
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { out.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: out.append(e);
                }
            }
            return out.toString();
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}

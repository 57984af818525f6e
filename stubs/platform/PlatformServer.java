// Replacement for the publisher's distribution platform, which can't be had here: a small working server on this
// machine (the JDK's com.sun.net.httpserver) that answers the platform endpoints the app calls, computed from the
// content folder beside it (stubs/platform/content) and from each request. Not the vendor's code.
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PlatformServer {

    /** Password of the keystore (localhost.p12) and of the truststore (truststore.p12) beside this file. */
    public static final String STORE_PASSWORD = "changeit";

    private static final List<String> API_PREFIXES = Arrays.asList("/api/2/", "/reader/3/");
    private static final List<String> REMOTE_TYPES = Arrays.asList("webviewer", "online-article");
    private static final List<String> URL_KEYS = Arrays.asList("logoUrl", "privacyPolicyUrl", "entitlementsUrl",
            "coverImageUrl", "tocImageUrl", "contentData", "contentUrlString", "articleUrl");
    private static final List<String> OBJECT_LISTS = Arrays.asList("fonts", "cellStyles", "collectionStyles",
            "collections", "templates", "durations");

    private static final Map<String, List<Map<String, String>>> RECEIVED = new ConcurrentHashMap<>();
    private static final Map<String, String> ENTITLEMENTS_ACCOUNTS = new ConcurrentHashMap<>(); // user -> password
    private static final Map<String, String> ENTITLEMENT_TOKENS = new ConcurrentHashMap<>();   // token -> projectId
    private static final Map<String, String> ADMIN_API_KEYS = new ConcurrentHashMap<>();       // key -> username
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpServer httpServer;
    private static HttpsServer httpsServer;
    private static ExecutorService executor;
    private static File platformDir;
    private static boolean logRequests;

    private PlatformServer() {
    }

    /** Starts the platform on http port 8080 and https port 443 (or the ports given as arguments; 0 = no https). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        logRequests = true;
        start(port, httpsPort);
        System.out.println("Platform replacement serving " + platformDir + "/content on http://localhost:" + port + "/api/2/"
                + (httpsPort > 0 ? " and https://localhost:" + httpsPort + "/reader/3/" : ""));
    }

    public static void start(int port) throws IOException {
        start(port, 0);
    }

    /** Serves on localhost: http on {@code port}, and https on {@code httpsPort} unless it is 0. */
    public static synchronized void start(int port, int httpsPort) throws IOException {
        stop();
        File dir = new File(System.getProperty("platform.dir", "stubs/platform")).getAbsoluteFile();
        if (!new File(dir, "content/projects").isDirectory()) {
            throw new IOException("No platform content folder in " + dir + " (set -Dplatform.dir)");
        }
        platformDir = dir;
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "platform-server");
            thread.setDaemon(true);
            return thread;
        });
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try {
            httpServer = HttpServer.create(new InetSocketAddress(loopback, port), 0);
            httpServer.createContext("/", PlatformServer::handle);
            httpServer.setExecutor(executor);
            httpServer.start();
            if (httpsPort > 0) {
                httpsServer = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
                httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(dir, "localhost.p12"))));
                httpsServer.createContext("/", PlatformServer::handle);
                httpsServer.setExecutor(executor);
                httpsServer.start();
            }
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
    }

    /** Stops the servers and forgets what they were told (received requests, accounts, tokens, API keys). */
    public static synchronized void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
        }
        if (httpsServer != null) {
            httpsServer.stop(0);
            httpsServer = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        RECEIVED.clear();
        ENTITLEMENTS_ACCOUNTS.clear();
        ENTITLEMENT_TOKENS.clear();
        ADMIN_API_KEYS.clear();
    }

    /**
     * The requests received for an endpoint ("application", "download", "register", "register-test-device", "purchase",
     * "report-a-problem", "analytics", "login", "applications", "entitlements"), oldest first: their form parameters
     * (for analytics the members of the JSON body, non-strings as JSON text) plus the path parts as "projectId",
     * "itemId", "deviceUuid".
     */
    public static List<Map<String, String>> received(String endpoint) {
        List<Map<String, String>> list = RECEIVED.get(endpoint);
        if (list == null) {
            return new ArrayList<>();
        }
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /** Adds an account to the entitlements sign-in service, which otherwise knows none. */
    public static void addEntitlementsAccount(String user, String password) {
        ENTITLEMENTS_ACCOUNTS.put(user, password);
    }

    // ------------------------------------------------------------------------------------------------ dispatch

    private static void handle(HttpExchange exchange) throws IOException {
        int status;
        try {
            status = route(exchange);
        } catch (Exception e) {
            status = sendError(exchange, 500, "Server error: " + e);
        } finally {
            exchange.close();
        }
        if (logRequests) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        }
    }

    private static int route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        for (String prefix : API_PREFIXES) {
            if (path.startsWith(prefix)) {
                return api(exchange, segments(path.substring(prefix.length())));
            }
        }
        List<String> parts = segments(path);
        if (parts.size() >= 3 && parts.get(0).equals("files")) {
            File projectDir = projectDir(parts.get(1));
            return projectDir == null ? sendError(exchange, 404, "Unknown project " + parts.get(1))
                    : sendFile(exchange, new File(projectDir, "files"), String.join("/", parts.subList(2, parts.size())));
        }
        if (parts.size() == 4 && parts.get(0).equals("content")) {
            return itemFile(exchange, parts.get(1), parts.get(2), parts.get(3));
        }
        if ((parts.size() == 2 || parts.size() == 3) && parts.get(0).equals("entitlements")) {
            return entitlements(exchange, parts);
        }
        return sendError(exchange, 404, "Not found: " + path);
    }

    private static int api(HttpExchange exchange, List<String> parts) throws IOException {
        if (parts.isEmpty()) {
            return sendError(exchange, 404, "Unknown endpoint");
        }
        String action = parts.get(0);
        if (!exchange.getRequestMethod().equals("POST")) {
            return sendError(exchange, 405, action + " needs a POST");
        }
        Map<String, String> params = requestParameters(exchange);
        switch (action) {
            case "application":
                if (parts.size() != 2) break;
                params.put("projectId", parts.get(1));
                record(action, params);
                return application(exchange, parts.get(1), params);
            case "download":
                if (parts.size() != 3) break;
                params.put("projectId", parts.get(1));
                params.put("itemId", parts.get(2));
                record(action, params);
                return download(exchange, parts.get(1), parts.get(2));
            case "register-test-device":
                if (parts.size() != 3) break;
                params.put("projectId", parts.get(1));
                params.put("deviceUuid", parts.get(2));
                record(action, params);
                return projectDir(parts.get(1)) == null ? sendError(exchange, 404, "Unknown project " + parts.get(1))
                        : sendJson(exchange, 200, map("status", "ok"));
            case "register":
                if (parts.size() != 1) break;
                record(action, params);
                return isEmpty(params.get("token")) ? sendError(exchange, 400, "Missing push token")
                        : sendJson(exchange, 200, map("status", "ok"));
            case "purchase":
                if (parts.size() != 1) break;
                record(action, params);
                return purchase(exchange, params);
            case "report-a-problem":
                if (parts.size() != 1) break;
                record(action, params);
                if (isEmpty(params.get("email")) || isEmpty(params.get("report_text"))) {
                    return sendError(exchange, 400, "Please enter your email address and describe the problem");
                }
                return sendJson(exchange, 200, new LinkedHashMap<String, Object>());
            case "analytics":
                if (parts.size() != 1) break;
                record(action, params);
                return params.containsKey("analyticsData") ? sendJson(exchange, 200, new LinkedHashMap<String, Object>())
                        : sendError(exchange, 400, "Missing analyticsData");
            case "login":
                if (parts.size() != 1) break;
                record(action, params);
                return login(exchange, params);
            case "applications":
                if (parts.size() != 1) break;
                record(action, params);
                return applications(exchange, params);
            default:
                break;
        }
        return sendError(exchange, 404, "Unknown endpoint " + String.join("/", parts));
    }

    // ------------------------------------------------------------------------------------------------ endpoints

    /** The whole state of a project: project, fonts, styles, collections, templates, items, durations (+ entitlements). */
    private static int application(HttpExchange exchange, String projectId, Map<String, String> params) throws IOException {
        Map<String, Object> document = loadProject(projectId);
        if (document == null) {
            return sendError(exchange, 404, "Unknown project " + projectId);
        }
        String base = baseUrl(exchange);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("project", absoluteUrls(asMap(document.get("project")), base));
        for (String key : OBJECT_LISTS) {
            List<Object> objects = asList(document.get(key));
            for (Object object : objects) {
                asMap(object).put("projectId", projectId);
            }
            response.put(key, objects);
        }
        for (Object font : asList(response.get("fonts"))) {
            fontData(projectId, asMap(font), params.getOrDefault("installed_fonts", ""));
        }
        response.put("items", loadItems(projectId, base));
        String token = params.get("entitlement_token");
        if (token != null && projectId.equals(ENTITLEMENT_TOKENS.get(token))) {
            response.put("entitlements", map("token", token));
        }
        return sendJson(exchange, 200, response);
    }

    /** Where the content of an item is: a file on this server (packaged types) or the remote URL (web viewer). */
    private static int download(HttpExchange exchange, String projectId, String itemId) throws IOException {
        if (projectDir(projectId) == null) {
            return sendError(exchange, 404, "Unknown project " + projectId);
        }
        Map<String, Object> item = loadItem(projectId, itemId, baseUrl(exchange));
        if (item == null) {
            return sendError(exchange, 404, "Unknown content item " + itemId);
        }
        String fileName = contentFileName(projectId, item);
        if (fileName != null) {
            return sendJson(exchange, 200, map("url", baseUrl(exchange) + "/content/" + projectId + "/" + itemId + "/" + fileName));
        }
        String remote = remoteUrl(item);
        if (remote != null) {
            return sendJson(exchange, 200, map("url", remote));
        }
        return sendError(exchange, 404, "Content not available for " + itemId);
    }

    private static int itemFile(HttpExchange exchange, String projectId, String itemId, String fileName) throws IOException {
        Map<String, Object> item = projectDir(projectId) == null ? null : loadItem(projectId, itemId, "");
        if (item == null || !fileName.equals(contentFileName(projectId, item))) {
            return sendError(exchange, 404, "No such content: " + fileName);
        }
        File itemDir = itemDir(projectId, itemId);
        File packageDir = new File(itemDir, "package");
        if (packageDir.isDirectory()) {
            return send(exchange, 200, "application/zip", zip(packageDir));
        }
        return send(exchange, 200, contentType(fileName), Files.readAllBytes(new File(itemDir, fileName).toPath()));
    }

    private static int purchase(HttpExchange exchange, Map<String, String> params) throws IOException {
        Object transactions;
        try {
            transactions = Json.parse(params.get("transactions"));
        } catch (RuntimeException e) {
            transactions = null;
        }
        if (!(transactions instanceof List)) {
            return sendError(exchange, 400, "Missing or invalid transactions");
        }
        Map<String, Object> response = map("status", "ok");
        response.put("transactions", ((List<?>) transactions).size());
        return sendJson(exchange, 200, response);
    }

    private static int login(HttpExchange exchange, Map<String, String> params) throws IOException {
        Map<String, Object> user = reviewer(params.get("username"));
        if (user == null || params.get("password") == null || !params.get("password").equals(user.get("password"))) {
            return sendError(exchange, 401, "Invalid username or password");
        }
        String key = randomToken();
        ADMIN_API_KEYS.put(key, (String) user.get("username"));
        Map<String, Object> response = map("admin_api_key", key);
        response.put("fullname", user.get("fullname"));
        response.put("user_type", user.get("user_type"));
        return sendJson(exchange, 200, response);
    }

    /** The reviewer's projects of the filter "me" or "other" (a JSON array), for the user the API key was given to. */
    private static int applications(HttpExchange exchange, Map<String, String> params) throws IOException {
        String key = params.get("admin_api_key");
        String username = key == null ? null : ADMIN_API_KEYS.get(key);
        if (username == null || !username.equals(params.get("username"))) {
            return sendError(exchange, 401, "Not logged in");
        }
        String filter = params.get("filter");
        if (!"me".equals(filter) && !"other".equals(filter)) {
            return sendError(exchange, 400, "Unknown filter " + filter);
        }
        List<Object> projects = new ArrayList<>();
        for (Object projectId : asList(asMap(reviewer(username).get("projects")).get(filter))) {
            Map<String, Object> document = loadProject((String) projectId);
            if (document != null) {
                Map<String, Object> project = absoluteUrls(asMap(document.get("project")), baseUrl(exchange));
                project.put("owner", filter);
                projects.add(project);
            }
        }
        return send(exchange, 200, "application/json; charset=utf-8", Json.write(projects).getBytes(StandardCharsets.UTF_8));
    }

    /** The publisher's entitlements sign-in service: its pages and do=signin, for accounts that a test added. */
    private static int entitlements(HttpExchange exchange, List<String> parts) throws IOException {
        String projectId = parts.get(1);
        Map<String, String> params = requestParameters(exchange);
        String action = parts.size() == 3 ? parts.get(2) : params.getOrDefault("do", "");
        params.put("projectId", projectId);
        record("entitlements", params);
        Map<String, Object> document = loadProject(projectId);
        if (document == null) {
            return sendError(exchange, 404, "Unknown project " + projectId);
        }
        String title = escape(String.valueOf(asMap(document.get("project")).get("title")));
        switch (action) {
            case "signin": {
                String user = params.get("username");
                String password = params.get("password");
                if (user == null || password == null || !password.equals(ENTITLEMENTS_ACCOUNTS.get(user))) {
                    return sendError(exchange, 401, "Invalid username or password");
                }
                String token = randomToken();
                ENTITLEMENT_TOKENS.put(token, projectId);
                return sendJson(exchange, 200, map("token", token));
            }
            case "signin_form": {
                String token = params.get("token");
                if (token != null && projectId.equals(ENTITLEMENT_TOKENS.get(token))) {
                    return sendPage(exchange, title, "<p>You are signed in.</p>"
                            + "<p><a href=\"tp-entitlements-clear-token:\">Sign out</a></p>"
                            + "<p><a href=\"tp-close:\">Close</a></p>");
                }
                return sendPage(exchange, title, "<p>Sign in to read the members content.</p>"
                        + "<form method=\"get\" action=\"/entitlements/" + escape(projectId) + "\">"
                        + "<input type=\"hidden\" name=\"do\" value=\"signin\">"
                        + "<p><label>User name <input type=\"text\" name=\"username\" id=\"username\"></label></p>"
                        + "<p><label>Password <input type=\"password\" name=\"password\" id=\"password\"></label></p>"
                        + "<p><button type=\"submit\" id=\"signin\">Sign in</button></p></form>"
                        + "<p><a href=\"tp-close:\">Cancel</a></p>");
            }
            case "signin_succeeded":
                return sendPage(exchange, title, "<p>You are signed in.</p><p><a href=\"tp-close:\">Continue</a></p>");
            case "signin_error":
                return sendPage(exchange, title, "<p>Sign-in failed: " + escape(params.getOrDefault("error", "")) + "</p>"
                        + "<p><a href=\"tp-entitlements-signin:\">Try again</a></p><p><a href=\"tp-close:\">Cancel</a></p>");
            default:
                return sendError(exchange, 404, "Unknown entitlements action " + action);
        }
    }

    // ------------------------------------------------------------------------------------------------ content

    private static File projectDir(String projectId) {
        if (!isName(projectId)) {
            return null;
        }
        File dir = new File(platformDir, "content/projects/" + projectId);
        return new File(dir, "project.json").isFile() ? dir : null;
    }

    private static File itemDir(String projectId, String itemId) {
        return new File(projectDir(projectId), "items/" + itemId);
    }

    private static Map<String, Object> loadProject(String projectId) throws IOException {
        File dir = projectDir(projectId);
        return dir == null ? null : asMap(readJson(new File(dir, "project.json")));
    }

    private static List<Object> loadItems(String projectId, String base) throws IOException {
        List<Object> items = new ArrayList<>();
        String[] names = new File(projectDir(projectId), "items").list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                Map<String, Object> item = loadItem(projectId, name, base);
                if (item != null) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /** An item from items/{id}/item.json, with its id, projectId, hasContent, contentSize and absolute URLs. */
    private static Map<String, Object> loadItem(String projectId, String itemId, String base) throws IOException {
        if (!isName(itemId)) {
            return null;
        }
        File itemDir = itemDir(projectId, itemId);
        File file = new File(itemDir, "item.json");
        if (!file.isFile()) {
            return null;
        }
        Map<String, Object> item = absoluteUrls(asMap(readJson(file)), base);
        item.put("id", itemId);
        item.put("projectId", projectId);
        File packageDir = new File(itemDir, "package");
        File contentFile = contentFile(itemDir);
        item.put("hasContent", packageDir.isDirectory() || contentFile != null || remoteUrl(item) != null);
        item.put("contentSize", packageDir.isDirectory() ? size(packageDir) : contentFile != null ? contentFile.length() : 0L);
        return item;
    }

    /** The name of the item's file on this server: "{id}-v{contentVersion}.zip" for a package folder, else its content.* file. */
    private static String contentFileName(String projectId, Map<String, Object> item) {
        File itemDir = itemDir(projectId, (String) item.get("id"));
        if (new File(itemDir, "package").isDirectory()) {
            Object version = item.get("contentVersion");
            return item.get("id") + "-v" + (version == null ? 1 : version) + ".zip";
        }
        File file = contentFile(itemDir);
        return file == null ? null : file.getName();
    }

    private static File contentFile(File itemDir) {
        File[] files = itemDir.listFiles((dir, name) -> name.startsWith("content."));
        return files == null || files.length == 0 ? null : files[0];
    }

    /** A font's checksum (MD5 of fonts/{id}.{fontType}) and rawData: the file in base64, "" when the app has it installed. */
    private static void fontData(String projectId, Map<String, Object> font, String installedFonts) throws IOException {
        File file = new File(projectDir(projectId), "fonts/" + font.get("id") + "." + font.get("fontType"));
        byte[] data = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        String checksum;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            checksum = hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        font.put("checksum", checksum);
        boolean installed = Arrays.asList(installedFonts.split(",")).contains(checksum);
        font.put("rawData", installed ? "" : java.util.Base64.getEncoder().encodeToString(data));
    }

    private static String remoteUrl(Map<String, Object> item) {
        if (!REMOTE_TYPES.contains(item.get("contentType"))) {
            return null;
        }
        for (String key : Arrays.asList("contentUrlString", "contentData")) {
            if (item.get(key) instanceof String && !isEmpty((String) item.get(key))) {
                return (String) item.get(key);
            }
        }
        return null;
    }

    private static Map<String, Object> reviewer(String username) throws IOException {
        for (Object user : asList(readJson(new File(platformDir, "content/users.json")))) {
            if (asMap(user).get("username").equals(username)) {
                return asMap(user);
            }
        }
        return null;
    }

    /** Content files name this server's files by absolute path ("/files/..."); the app gets full URLs. */
    private static Map<String, Object> absoluteUrls(Map<String, Object> object, String base) {
        for (String key : URL_KEYS) {
            Object value = object.get(key);
            if (value instanceof String && ((String) value).startsWith("/")) {
                object.put(key, base + value);
            }
        }
        return object;
    }

    private static byte[] zip(File packageDir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, packageDir, "");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        String[] names = dir.list();
        Arrays.sort(names);
        for (String name : names) {
            File file = new File(dir, name);
            if (file.isDirectory()) {
                zip.putNextEntry(new ZipEntry(prefix + name + "/"));
                zip.closeEntry();
                addToZip(zip, file, prefix + name + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + name));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static long size(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long total = 0;
        for (File child : file.listFiles()) {
            total += size(child);
        }
        return total;
    }

    // ------------------------------------------------------------------------------------------------ http helpers

    private static Map<String, String> requestParameters(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String text = new String(body, StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/json")) {
            Object json;
            try {
                json = Json.parse(text);
            } catch (RuntimeException e) {
                json = null;
            }
            if (json instanceof Map) {
                for (Map.Entry<String, Object> entry : asMap(json).entrySet()) {
                    Object value = entry.getValue();
                    params.put(entry.getKey(), value instanceof String ? (String) value : Json.write(value));
                }
            }
        } else {
            parseForm(text, params);
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            if (!key.isEmpty()) {
                params.put(key, value);
            }
        }
    }

    private static void record(String endpoint, Map<String, String> params) {
        RECEIVED.computeIfAbsent(endpoint, k -> Collections.synchronizedList(new ArrayList<>()))
                .add(Collections.unmodifiableMap(new LinkedHashMap<>(params)));
    }

    private static String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "localhost:" + exchange.getLocalAddress().getPort();
        }
        return (exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://") + host;
    }

    private static int sendFile(HttpExchange exchange, File root, String relative) throws IOException {
        File file = new File(root, relative).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
            return sendError(exchange, 404, "Not found: " + relative);
        }
        return send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private static int sendPage(HttpExchange exchange, String title, String body) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + title + "</title></head>"
                + "<body style=\"font-family: sans-serif; margin: 16px\"><h2>" + title + "</h2>" + body + "</body></html>";
        return send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static int sendJson(HttpExchange exchange, int status, Map<String, Object> object) throws IOException {
        return send(exchange, status, "application/json; charset=utf-8", Json.write(object).getBytes(StandardCharsets.UTF_8));
    }

    private static int sendError(HttpExchange exchange, int status, String message) throws IOException {
        return sendJson(exchange, status, map("error", message));
    }

    private static int send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        return status;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".pdf")) return "application/pdf";
        if (lower.endsWith(".html")) return "text/html; charset=utf-8";
        if (lower.endsWith(".json")) return "application/json; charset=utf-8";
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    private static SSLContext sslContext(File keystore) throws IOException {
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, STORE_PASSWORD.toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("Cannot use keystore " + keystore, e);
        }
    }

    // ------------------------------------------------------------------------------------------------ small helpers

    private static Object readJson(File file) throws IOException {
        return Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object object) {
        return object instanceof Map ? (Map<String, Object>) object : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object object) {
        return object instanceof List ? (List<Object>) object : new ArrayList<>();
    }

    private static List<String> segments(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts;
    }

    private static boolean isName(String name) {
        return name != null && name.matches("[A-Za-z0-9][A-Za-z0-9._-]*");
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String randomToken() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Minimal JSON reader/writer: objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double. */
    static final class Json {

        private final String text;
        private int pos;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            if (text == null) {
                throw new IllegalArgumentException("no JSON");
            }
            Json reader = new Json(text);
            Object value = reader.value();
            reader.skipSpace();
            if (reader.pos != text.length()) {
                throw reader.error("trailing text");
            }
            return value;
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value == null) {
                out.append("null");
            } else if (value instanceof String) {
                writeString((String) value, out);
            } else if (value instanceof Map) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (!first) out.append(',');
                    first = false;
                    writeString(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                boolean first = true;
                for (Object element : (List<?>) value) {
                    if (!first) out.append(',');
                    first = false;
                    write(element, out);
                }
                out.append(']');
            } else {
                out.append(value);
            }
        }

        private static void writeString(String s, StringBuilder out) {
            out.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': out.append("\\\""); break;
                    case '\\': out.append("\\\\"); break;
                    case '\n': out.append("\\n"); break;
                    case '\r': out.append("\\r"); break;
                    case '\t': out.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            out.append(String.format("\\u%04x", (int) c));
                        } else {
                            out.append(c);
                        }
                }
            }
            out.append('"');
        }

        private Object value() {
            skipSpace();
            if (pos >= text.length()) {
                throw error("unexpected end");
            }
            char c = text.charAt(pos);
            if (c == '{') return object();
            if (c == '[') return array();
            if (c == '"') return string();
            if (text.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
            if (text.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
            if (text.startsWith("null", pos)) { pos += 4; return null; }
            return number();
        }

        private Map<String, Object> object() {
            Map<String, Object> map = new LinkedHashMap<>();
            pos++;
            skipSpace();
            if (peek() == '}') {
                pos++;
                return map;
            }
            while (true) {
                skipSpace();
                if (peek() != '"') throw error("expected a key");
                String key = string();
                skipSpace();
                if (peek() != ':') throw error("expected ':'");
                pos++;
                map.put(key, value());
                skipSpace();
                char c = next();
                if (c == '}') return map;
                if (c != ',') throw error("expected ',' or '}'");
            }
        }

        private List<Object> array() {
            List<Object> list = new ArrayList<>();
            pos++;
            skipSpace();
            if (peek() == ']') {
                pos++;
                return list;
            }
            while (true) {
                list.add(value());
                skipSpace();
                char c = next();
                if (c == ']') return list;
                if (c != ',') throw error("expected ',' or ']'");
            }
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            pos++;
            while (true) {
                char c = next();
                if (c == '"') return out.toString();
                if (c == '\\') {
                    char e = next();
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 'r': out.append('\r'); break;
                        case 't': out.append('\t'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u':
                            if (pos + 4 > text.length()) throw error("bad escape");
                            out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                            pos += 4;
                            break;
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
        }

        private Object number() {
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            String number = text.substring(start, pos);
            if (number.isEmpty()) throw error("unexpected character");
            try {
                if (number.contains(".") || number.contains("e") || number.contains("E")) {
                    return Double.parseDouble(number);
                }
                return Long.parseLong(number);
            } catch (NumberFormatException e) {
                throw error("bad number " + number);
            }
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private char peek() {
            return pos < text.length() ? text.charAt(pos) : '\0';
        }

        private char next() {
            if (pos >= text.length()) throw error("unexpected end");
            return text.charAt(pos++);
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException("JSON: " + message + " at " + pos);
        }
    }
}

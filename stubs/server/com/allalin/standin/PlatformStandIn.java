// Stand-in for the distribution platform and the sample entitlements server that the app talks to (see the class comment).
package com.allalin.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.sqlite.SQLiteDataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the distribution platform that the reader app loads its project from (the calls of
 * TWXDistributionPlatformApi and the app's other calls under apps/{appKey}/), and for the
 * publisher's entitlements server that the sample project names (entitlements/{appKey}, query style).
 * It runs in-process on a loopback port and computes each answer from the request and the data
 * folder: accounts.json gives each app key's account state; {appKey}/ holds the project as the
 * models' JSON (project, collections, items, collectionStyles, itemStyles, fonts, durations), the
 * items' files in content/, images in media/, the resources zip's folders in resources/ and the
 * entitlement users. In the data, "{base}" stands for the server's address. What the app sends
 * (registrations, purchases, reports, analytics, sign-ins) is kept for a test to read (recorded).
 */
public final class PlatformStandIn implements AutoCloseable {

    /** A call the stand-in kept: its name (as in the path), the app key, the query and form fields, the body. */
    public record Recorded(String call, String appKey, Map<String, String> fields, String body) { }

    private record Reply(int status, String type, byte[] body, Map<String, String> headers) { }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final long ZIP_TIME = 315662400000L; // 1980-01-02: the same bytes on every request
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private static final List<String> POSTS = List.of("push-token", "test-device", "purchases", "report-problem", "analytics-submit");

    private final File data;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "platform-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Recorded> recorded = new CopyOnWriteArrayList<>();

    private PlatformStandIn(File data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts on a free loopback port with the data in stubs/server/data (run from the checkout). */
    public static PlatformStandIn start() throws IOException {
        return start(new File("stubs/server/data"), 0);
    }

    public static PlatformStandIn start(File data, int port) throws IOException {
        return new PlatformStandIn(data, port);
    }

    /** The address to give the app as reader.apiUrl, ending in "/". */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /** The calls of that name that the app made, oldest first. */
    public List<Recorded> recorded(String call) {
        return recorded.stream().filter(r -> r.call().equals(call)).toList();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: [port [data folder]]. */
    public static void main(String[] args) throws IOException {
        PlatformStandIn standIn = start(new File(args.length > 1 ? args[1] : "stubs/server/data"), args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Distribution platform stand-in at " + standIn.url() + " (-Dreader.apiUrl=" + standIn.url() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Reply reply;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, String> fields = decode(exchange.getRequestURI().getRawQuery());
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                    fields.putAll(decode(body));
                }
                String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
                String host = exchange.getRequestHeaders().getFirst("Host");
                String base = host == null ? url() : "http://" + host + "/";
                if (path.length >= 3 && path[0].equals("apps")) {
                    reply = app(exchange, base, path[1], Arrays.copyOfRange(path, 2, path.length), fields, body);
                } else if (path.length == 2 && path[0].equals("entitlements")) {
                    reply = entitlements(path[1], fields);
                } else {
                    reply = error(404, "Not found");
                }
            } catch (Exception e) {
                reply = error(500, e.toString());
            }
            send(exchange, reply);
        } finally {
            exchange.close();
        }
    }

    private Reply app(HttpExchange exchange, String base, String key, String[] path, Map<String, String> fields, String body) throws Exception {
        Reply refused = account(key);
        if (refused != null) {
            return refused;
        }
        File app = new File(data, key);
        String call = path[0];
        if (POSTS.contains(call) != exchange.getRequestMethod().equals("POST")) {
            return error(405, "Method not allowed");
        }
        String etag = exchange.getRequestHeaders().getFirst("If-None-Match");
        switch (call) {
            case "configuration":
                return configuration(app, base, fields.get("entitlement_token"), etag);
            case "resources":
                return tagged(new Reply(200, "application/zip", zip(new File(app, "resources")), new HashMap<>()), etag);
            case "items":
                if (path.length < 3) {
                    break;
                }
                JsonObject item = items(app).stream().filter(i -> path[1].equals(text(i, "id"))).findFirst().orElse(null);
                File content = item == null ? null : content(app, item);
                if (item == null) {
                    return error(404, "Unknown item");
                } else if (content == null) {
                    return error(404, "The item has no content to download");
                } else if (path[2].equals("download-url")) {
                    if (!bought(app, key, item, fields.get("uuid"))) {
                        return error(403, "This item's collection has not been bought on this device");
                    }
                    return json(200, Map.of("url", base + "apps/" + key + "/items/" + path[1] + "/content/" + content.getName() + (content.isDirectory() ? ".zip" : "")));
                } else if (path[2].equals("content")) {
                    return file(content);
                }
                break;
            case "media":
                if (Arrays.asList(path).contains("..")) {
                    break;
                }
                File media = new File(app, String.join("/", path));
                return media.isFile() ? file(media) : error(404, "Not found");
            case "search":
                return json(200, Map.of("items", search(app, fields.getOrDefault("q", ""))));
            case "search-db":
                return new Reply(200, "application/x-sqlite3", searchDb(app), new HashMap<>());
            case "push-token":
                if (fields.getOrDefault("token", "").isEmpty()) {
                    return json(400, Map.of("result", "error", "error", "The token is missing"));
                }
                return record(call, key, fields, null);
            case "test-device":
                return record(call, key, fields, null);
            case "purchases":
                JsonElement purchases = JsonParser.parseString(fields.getOrDefault("purchases", ""));
                if (!purchases.isJsonArray()) {
                    return error(400, "The purchases are not a JSON array");
                }
                return record(call, key, fields, null);
            case "report-problem":
                if (fields.getOrDefault("email", "").isBlank() || !fields.get("email").contains("@")) {
                    return error(400, "A valid e-mail address is required");
                } else if (fields.getOrDefault("description", "").isBlank()) {
                    return error(400, "A description of the problem is required");
                }
                return record(call, key, fields, null);
            case "analytics-submit":
                if (!JsonParser.parseString(body).isJsonObject()) {
                    return error(400, "The body is not a JSON object");
                }
                return record(call, key, fields, body);
            default:
                break;
        }
        return error(404, "Not found");
    }

    /** An app key's account: null when it may be served, else the platform's refusal. */
    private Reply account(String key) throws IOException {
        JsonElement state = read(data, "accounts.json").getAsJsonObject().get(key);
        if (state == null || !new File(data, key).isDirectory() && state.getAsString().equals("active")) {
            return error(404, "Invalid app key");
        }
        return switch (state.getAsString()) {
            case "active" -> null;
            case "unlicensed" -> error(403, "This app is not licensed");
            case "deactivated" -> error(403, "Account is deactivated");
            default -> error(403, "Account is expired");
        };
    }

    /**
     * The project as the app stores it. The platform adds what it knows: the project id on every
     * row, each item's download size and whether the reader may have its content (a collection that
     * requires entitlements needs a valid token), each font's MD5 checksum, and the next full reload.
     * The ETag covers all but the reload time.
     */
    private Reply configuration(File app, String base, String token, String etag) throws Exception {
        JsonObject project = read(app, "project.json").getAsJsonObject();
        String projectId = text(project, "id");
        boolean entitled = users(app).stream().anyMatch(user -> token(app, user).equals(token));
        JsonArray collections = read(app, "collections.json").getAsJsonArray();
        List<JsonObject> items = items(app);
        for (JsonObject item : items) {
            File content = content(app, item);
            JsonObject collection = null;
            for (JsonElement c : collections) {
                if (text(c.getAsJsonObject(), "id").equals(text(item, "collectionId"))) {
                    collection = c.getAsJsonObject();
                }
            }
            boolean allowed = collection == null || !collection.has("requiresEntitlements")
                    || !collection.get("requiresEntitlements").getAsBoolean() || entitled;
            item.addProperty("projectId", projectId);
            item.addProperty("hasContent", content != null && allowed);
            item.addProperty("contentSize", content == null ? 0 : payload(content).length);
        }
        JsonObject configuration = new JsonObject();
        configuration.add("project", project);
        configuration.add("collections", collections);
        configuration.add("items", GSON.toJsonTree(items));
        for (String rows : List.of("collectionStyles", "itemStyles", "fonts", "durations")) {
            JsonArray array = read(app, rows + ".json").getAsJsonArray();
            for (JsonElement row : array) {
                row.getAsJsonObject().addProperty("projectId", projectId);
                if (rows.equals("fonts")) {
                    File font = new File(app, "resources/fonts/" + text(row.getAsJsonObject(), "id") + "." + text(row.getAsJsonObject(), "fontType"));
                    row.getAsJsonObject().addProperty("checksum", hex("MD5", Files.readAllBytes(font.toPath())));
                }
            }
            configuration.add(rows, array);
        }
        String json = GSON.toJson(configuration).replace("{base}", base);
        String tag = "\"" + hex("SHA-1", json.getBytes(StandardCharsets.UTF_8)) + "\"";
        if (tag.equals(etag)) {
            return new Reply(304, null, new byte[0], Map.of("ETag", tag));
        }
        JsonObject answer = JsonParser.parseString(json).getAsJsonObject();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        answer.getAsJsonObject("project").addProperty("nextFullReload", format.format(new Date(System.currentTimeMillis() + 3600_000L)));
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8), Map.of("ETag", tag));
    }

    /** The ids of the items whose words start with every word asked for; hits in the title count thrice. */
    private List<String> search(File app, String query) throws IOException {
        List<String> asked = words(query);
        Map<String, Integer> scores = new LinkedHashMap<>();
        for (JsonObject item : items(app)) {
            List<String> title = words(text(item, "title"));
            List<String> text = words(texts(app, item));
            int score = 0;
            for (String word : asked) {
                int hits = 3 * (int) title.stream().filter(w -> w.startsWith(word)).count() + (int) text.stream().filter(w -> w.startsWith(word)).count();
                score = hits == 0 || score < 0 ? -1 : score + hits;
            }
            if (score > 0) {
                scores.put(text(item, "id"), score);
            }
        }
        return scores.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).map(Map.Entry::getKey).toList();
    }

    /** An SQLite file with the FTS4 table search_index(ContentItemUUID, Title, Text) over the items. */
    private byte[] searchDb(File app) throws Exception {
        File file = File.createTempFile("search", ".sqlite");
        try {
            SQLiteDataSource source = new SQLiteDataSource();
            source.setUrl("jdbc:sqlite:" + file.getPath());
            try (Connection connection = source.getConnection(); Statement statement = connection.createStatement()) {
                statement.execute("CREATE VIRTUAL TABLE search_index USING fts4(ContentItemUUID, Title, Text, notindexed=ContentItemUUID)");
                try (PreparedStatement insert = connection.prepareStatement("INSERT INTO search_index (ContentItemUUID, Title, Text) VALUES (?, ?, ?)")) {
                    for (JsonObject item : items(app)) {
                        insert.setString(1, text(item, "id"));
                        insert.setString(2, text(item, "title"));
                        insert.setString(3, texts(app, item));
                        insert.executeUpdate();
                    }
                }
            }
            return Files.readAllBytes(file.toPath());
        } finally {
            Files.deleteIfExists(file.toPath());
        }
    }

    /** Query style: do=signin_form, signin (POSTed by the app, or the form's GET), signin_succeeded, signin_error. */
    private Reply entitlements(String key, Map<String, String> fields) throws IOException {
        Reply refused = account(key);
        if (refused != null) {
            return refused;
        }
        File app = new File(data, key);
        JsonObject signingIn = null;
        String user = null;
        for (JsonObject candidate : users(app)) {
            if (text(candidate, "username").equals(fields.get("username")) && text(candidate, "password").equals(fields.get("password"))) {
                signingIn = candidate;
            }
            if (token(app, candidate).equals(fields.get("token"))) {
                user = text(candidate, "username");
            }
        }
        String close = "<p><a href=\"tp-close://\">Close</a></p>";
        switch (fields.getOrDefault("do", "signin_form")) {
            case "signin":
                recorded.add(new Recorded("signin", key, fields, null));
                if (signingIn == null) {
                    return error(401, "Unknown user name or password");
                }
                return json(200, Map.of("token", token(app, signingIn)));
            case "signin_form":
                if (user != null) {
                    return page("Signed in", "<p>You are signed in as " + escape(user) + ".</p><p><a href=\"tp-entitlements-clear-token://\">Sign out</a></p>" + close);
                }
                return page("Sign in", "<form method=\"get\" action=\"/entitlements/" + escape(key) + "\">"
                        + "<input type=\"hidden\" name=\"do\" value=\"signin\">"
                        + "<p><label>User name<br><input name=\"username\" autocapitalize=\"none\"></label></p>"
                        + "<p><label>Password<br><input name=\"password\" type=\"password\"></label></p>"
                        + "<p><button type=\"submit\">Sign in</button></p></form>" + close);
            case "signin_succeeded":
                return page("Signed in", "<p>Welcome" + (user == null ? "" : ", " + escape(user)) + ". The members' collection is open to you now.</p>"
                        + "<p><a href=\"tp-close://\">Continue</a></p>");
            case "signin_error":
                return page("Sign-in failed", "<p class=\"error\">" + escape(fields.getOrDefault("error", "")) + "</p>"
                        + "<p><a href=\"tp-entitlements-signin://\">Try again</a></p>" + close);
            default:
                return error(400, "Unknown action");
        }
    }

    private List<JsonObject> items(File app) throws IOException {
        List<JsonObject> items = new ArrayList<>();
        read(app, "items.json").getAsJsonArray().forEach(item -> items.add(item.getAsJsonObject()));
        return items;
    }

    /**
     * Whether the device may download the item: its collection is free, or the device posted a
     * purchase of the collection's product or of a subscription's (a duration's) product.
     */
    private boolean bought(File app, String key, JsonObject item, String uuid) throws IOException {
        JsonObject collection = null;
        for (JsonElement c : read(app, "collections.json").getAsJsonArray()) {
            if (text(c.getAsJsonObject(), "id").equals(text(item, "collectionId"))) {
                collection = c.getAsJsonObject();
            }
        }
        if (collection == null || !collection.has("isFree") || collection.get("isFree").getAsBoolean()) {
            return true;
        }
        List<String> products = new ArrayList<>(List.of(text(collection, "productIdentifier")));
        read(app, "durations.json").getAsJsonArray().forEach(duration -> products.add(text(duration.getAsJsonObject(), "productIdentifier")));
        return recorded.stream().filter(call -> call.call().equals("purchases") && call.appKey().equals(key) && uuid != null && uuid.equals(call.fields().get("uuid")))
                .flatMap(call -> JsonParser.parseString(call.fields().get("purchases")).getAsJsonArray().asList().stream())
                .anyMatch(purchase -> purchase.isJsonObject() && products.contains(text(purchase.getAsJsonObject(), "product_identifier")));
    }

    private List<JsonObject> users(File app) throws IOException {
        File file = new File(app, "users.json");
        List<JsonObject> users = new ArrayList<>();
        if (file.exists()) {
            read(app, "users.json").getAsJsonArray().forEach(user -> users.add(user.getAsJsonObject()));
        }
        return users;
    }

    /** A user's token: a digest of the app key and the credentials, so it outlives a restart. */
    private static String token(File app, JsonObject user) {
        try {
            String credentials = app.getName() + "\n" + text(user, "username") + "\n" + text(user, "password");
            return hex("SHA-256", credentials.getBytes(StandardCharsets.UTF_8)).substring(0, 32);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The item's file or folder in content/ (its contentData), or null when it has none. */
    private static File content(File app, JsonObject item) {
        String name = text(item, "contentData");
        File file = new File(app, "content/" + name);
        return name.isEmpty() || name.contains(":") || name.contains("..") || !file.exists() ? null : file;
    }

    /** An item's words: its title, text library and the strings of its article's index.json, without tags. */
    private static String texts(File app, JsonObject item) throws IOException {
        StringBuilder text = new StringBuilder(text(item, "title"));
        List<JsonElement> values = new ArrayList<>();
        if (item.has("textLibrary")) {
            values.addAll(item.getAsJsonObject("textLibrary").asMap().values());
        }
        File content = content(app, item);
        if (content != null && new File(content, "index.json").isFile()) {
            values.addAll(read(content, "index.json").getAsJsonObject().asMap().values());
        }
        for (JsonElement value : values) {
            if (value.isJsonPrimitive()) {
                text.append(' ').append(value.getAsString().replaceAll("<[^>]*>", " "));
            }
        }
        return text.toString();
    }

    private static List<String> words(String text) {
        return Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty()).toList();
    }

    private static JsonElement read(File folder, String name) throws IOException {
        return JsonParser.parseString(Files.readString(new File(folder, name).toPath()));
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static byte[] payload(File file) throws IOException {
        return file.isDirectory() ? zip(file) : Files.readAllBytes(file.toPath());
    }

    /** The folder's files zipped, in name order with one fixed time, so the bytes don't change between requests. */
    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(folder.toPath())) {
            for (Path path : walk.filter(Files::isRegularFile).sorted(Comparator.comparing(Path::toString)).toList()) {
                ZipEntry entry = new ZipEntry(folder.toPath().relativize(path).toString().replace(File.separatorChar, '/'));
                entry.setTime(ZIP_TIME);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(path));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static Reply file(File file) throws IOException {
        String name = file.getName().toLowerCase(Locale.ROOT);
        String type = file.isDirectory() ? "application/zip" : name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        return new Reply(200, type, payload(file), Map.of("Accept-Ranges", "bytes"));
    }

    /** 304 when the client holds this content already, else the reply with its ETag. */
    private static Reply tagged(Reply reply, String etag) throws Exception {
        String tag = "\"" + hex("SHA-1", reply.body()) + "\"";
        if (tag.equals(etag)) {
            return new Reply(304, null, new byte[0], Map.of("ETag", tag));
        }
        reply.headers().put("ETag", tag);
        return reply;
    }

    private Reply record(String call, String key, Map<String, String> fields, String body) {
        recorded.add(new Recorded(call, key, fields, body));
        return json(200, Map.of("result", "ok"));
    }

    private static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8), Map.of());
    }

    private static Reply error(int status, String message) {
        return json(status, Map.of("error", message));
    }

    private static Reply page(String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + title + "</title><style>body{font-family:sans-serif;margin:24px;color:#212121} .error{color:#C62828}"
                + " input,button{font-size:16px;padding:8px;width:100%;box-sizing:border-box} button{background:#1565C0;color:#FFFFFF;border:0}</style>"
                + "</head><body><h1>" + title + "</h1>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), Map.of());
    }

    /** Sends the reply; a file asked for from a byte on (Range: bytes=N-, a resumed download) gets that part as 206. */
    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        byte[] body = reply.body();
        int status = reply.status();
        reply.headers().forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        if (status == 200 && reply.headers().containsKey("Accept-Ranges") && matcher != null && matcher.matches()) {
            long from = Long.parseLong(matcher.group(1));
            if (from >= body.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                status = 416;
                body = new byte[0];
            } else {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                status = 206;
                body = Arrays.copyOfRange(body, (int) from, body.length);
            }
        }
        if (reply.type() != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type());
        }
        boolean empty = status == 304 || body.length == 0;
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> decode(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String hex(String algorithm, byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
    }
}

// Local stand-in for the app's backend server: answers the app's API calls and the search page from
// its own data files on the test class path.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Plain HTTP server on 127.0.0.1 at a free port. Accounts and settings live in memory; phrases,
 * custom actions, videos and places are read from the data files on each call.
 */
public class BackendServer {
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<String, Account> accountsByApiKey = new HashMap<>();
    private final AiServer aiServer = new AiServer();
    private int lastUserId = 0;

    /**
     * One request: its query parameters and its body text.
     */
    interface Route {
        Reply answer(Map<String, String> query, String body) throws Exception;
    }

    static class Reply {
        final int status;
        final String contentType;
        final String body;

        Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static class Account {
        int userId;
        String password;
        String apiKey;
        JsonObject settings;
    }

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);

        routes.put("POST /api/login", (query, body) -> login(body));
        routes.put("POST /api/register", (query, body) -> register(body));
        routes.put("GET /api/settings", (query, body) -> getSettings(query.get("api_key")));
        routes.put("POST /api/settings/update", (query, body) -> updateSettings(body));
        routes.put("GET /api/intentsdbversion", (query, body) -> intentsDBVersion());
        routes.put("GET /api/intents", (query, body) -> intents());
        routes.put("GET /api/custom_actions", (query, body) -> customActions());
        routes.put("GET /api/custom/reverse", (query, body) -> reverseWords(query.get("query")));
        routes.put("GET /api/youtube", (query, body) -> youtube(query.get("query"), query.get("max_results")));
        routes.put("GET /api/geocoding", (query, body) -> geocoding(query.get("query"), query.get("lon"), query.get("lat")));
        routes.put("POST /api/ai_server", (query, body) -> aiServer(body));
        routes.put("GET /search", (query, body) -> new Reply(200, "text/html; charset=utf-8", SearchPage.build(query.get("q"))));
    }

    /**
     * Binds 127.0.0.1 at a free port and serves at once on daemon threads.
     */
    public static BackendServer start() throws IOException {
        BackendServer backend = new BackendServer();
        // The dispatcher thread takes its daemon flag from the thread that starts the server.
        Thread starter = new Thread(backend.server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return backend;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public String searchUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/search";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Stack traces received in crash report packets (1008), oldest first.
     */
    public List<String> crashReports() {
        return aiServer.crashReports();
    }

    /**
     * Search result packets (1009) as received, oldest first.
     */
    public List<JsonObject> savedSearchResults() {
        return aiServer.savedSearchResults();
    }

    /**
     * The settings stored for the account with this api_key, or null for an unknown key.
     */
    public synchronized JsonObject settingsOf(String apiKey) {
        Account account = accountsByApiKey.get(apiKey);
        return account == null ? null : account.settings.deepCopy();
    }

    //region HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Route route = routes.get(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            if (route == null) {
                reply = new Reply(404, "text/plain", "Not found");
            } else {
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                reply = route.answer(parseQuery(exchange.getRequestURI().getRawQuery()), body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e));
        }

        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    static Reply json(JsonElement element) {
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(element));
    }

    //endregion

    //region Data files

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            input.transferTo(out);
            return out.toByteArray();
        }
    }

    static byte[] resourceBytes(String name) throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("/" + name);
        if (in == null) {
            throw new IOException("Missing data file " + name);
        }
        return readAll(in);
    }

    /**
     * The tab-separated rows of a data file, blank lines skipped.
     */
    static List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : new String(resourceBytes(name), StandardCharsets.UTF_8).split("\r?\n")) {
            if (!line.trim().isEmpty()) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    /**
     * Folds a text for matching: lower case, no diacritics, words separated by single spaces.
     */
    static String normalize(String text) {
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return decomposed.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : normalize(text).split(" ")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    //endregion

    //region Accounts and settings

    private synchronized Reply login(String body) {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        Account account = accountsByEmail.get(text(request, "email"));
        JsonObject response = new JsonObject();
        if (account != null && account.password.equals(text(request, "password"))) {
            response.addProperty("success", true);
            response.addProperty("userId", account.userId);
            response.addProperty("api_key", account.apiKey);
            response.add("name", account.settings.get("name"));
        } else {
            response.addProperty("success", false);
        }
        return json(response);
    }

    private synchronized Reply register(String body) throws IOException {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        String email = text(request, "email");
        JsonObject response = new JsonObject();
        if (accountsByEmail.containsKey(email)) {
            response.addProperty("errorCode", 1);
            return json(response);
        }

        Account account = new Account();
        account.userId = ++lastUserId;
        account.password = text(request, "password");
        account.apiKey = UUID.randomUUID().toString().replace("-", "");
        // A new account's settings: its key and name, then the flags from the defaults file.
        account.settings = new JsonObject();
        account.settings.addProperty("api_key", account.apiKey);
        account.settings.addProperty("name", text(request, "userName"));
        JsonObject defaults = JsonParser.parseString(new String(resourceBytes("default_settings.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : defaults.entrySet()) {
            account.settings.add(entry.getKey(), entry.getValue());
        }
        accountsByEmail.put(email, account);
        accountsByApiKey.put(account.apiKey, account);

        response.addProperty("errorCode", 0);
        return json(response);
    }

    private synchronized Reply getSettings(String apiKey) {
        Account account = accountsByApiKey.get(apiKey);
        if (account == null) {
            return new Reply(404, "text/plain", "Unknown api_key");
        }
        return json(account.settings);
    }

    private synchronized Reply updateSettings(String body) {
        JsonObject settings = JsonParser.parseString(body).getAsJsonObject();
        Account account = accountsByApiKey.get(text(settings, "api_key"));
        if (account == null) {
            return new Reply(404, "text/plain", "Unknown api_key");
        }
        account.settings = settings;
        return json(settings);
    }

    synchronized boolean isApiKey(String apiKey) {
        return accountsByApiKey.containsKey(apiKey);
    }

    static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    //endregion

    //region Phrases, custom actions, videos, places

    private Reply intentsDBVersion() throws Exception {
        // The version is the SHA-1 of the phrase file, so it changes whenever the file does.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(resourceBytes("intent_phrases.tsv"));
        StringBuilder version = new StringBuilder();
        for (byte b : digest) {
            version.append(String.format("%02x", b));
        }
        JsonObject response = new JsonObject();
        response.addProperty("version", version.toString());
        return json(response);
    }

    private Reply intents() throws IOException {
        JsonArray results = new JsonArray();
        for (String[] row : rows("intent_phrases.tsv")) {
            JsonObject result = new JsonObject();
            result.addProperty("languageIso", row[0]);
            result.addProperty("intentName", row[1]);
            result.addProperty("phrase", row[2]);
            results.add(result);
        }
        return json(results);
    }

    private Reply customActions() throws IOException {
        // "{base}" in the file stands for this server's base URL.
        String text = new String(resourceBytes("custom_actions.json"), StandardCharsets.UTF_8).replace("{base}", baseUrl());
        return json(JsonParser.parseString(text));
    }

    /**
     * Handler of the "api" custom action: the words of the query in reverse order, as a JSON
     * string.
     */
    private Reply reverseWords(String query) {
        List<String> words = new ArrayList<>();
        for (String word : (query == null ? "" : query).trim().split("\\s+")) {
            words.add(0, word);
        }
        return json(GSON.toJsonTree(String.join(" ", words)));
    }

    /**
     * Videos whose title shares words with the query, most shared words first, ties in file order.
     */
    private Reply youtube(String query, String maxResults) throws IOException {
        List<String> queryWords = words(query == null ? "" : query);
        List<String[]> matches = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (String[] row : rows("videos.tsv")) {
            List<String> titleWords = words(row[1]);
            int score = 0;
            for (String word : queryWords) {
                for (String titleWord : titleWords) {
                    if (sameWord(word, titleWord)) {
                        score++;
                        break;
                    }
                }
            }
            if (score > 0) {
                // Insert after every match with an equal or higher score, which keeps file order
                // among ties.
                int index = 0;
                while (index < scores.size() && scores.get(index) >= score) {
                    index++;
                }
                matches.add(index, row);
                scores.add(index, score);
            }
        }

        int limit = maxResults == null ? matches.size() : Integer.parseInt(maxResults);
        JsonArray results = new JsonArray();
        for (int i = 0; i < matches.size() && i < limit; i++) {
            JsonObject result = new JsonObject();
            result.addProperty("videoId", matches.get(i)[0]);
            results.add(result);
        }
        return json(results);
    }

    // Equal words, or one a prefix covering more than 70% of the other, e.g. "cat" and "cats".
    private static boolean sameWord(String first, String second) {
        if (first.length() > second.length()) {
            return sameWord(second, first);
        }
        return second.startsWith(first) && first.length() * 10 > second.length() * 7;
    }

    /**
     * Places whose name contains the query, nearest to the given point first.
     */
    private Reply geocoding(String query, String lon, String lat) throws IOException {
        String needle = normalize(query == null ? "" : query);
        double latitude = lat == null ? 0 : Double.parseDouble(lat);
        double longitude = lon == null ? 0 : Double.parseDouble(lon);

        List<String[]> matches = new ArrayList<>();
        for (String[] row : rows("places.tsv")) {
            if (normalize(row[0]).contains(needle)) {
                matches.add(row);
            }
        }
        matches.sort((a, b) -> Double.compare(
                distance(latitude, longitude, Double.parseDouble(a[1]), Double.parseDouble(a[2])),
                distance(latitude, longitude, Double.parseDouble(b[1]), Double.parseDouble(b[2]))));

        JsonArray results = new JsonArray();
        for (String[] row : matches) {
            JsonObject result = new JsonObject();
            result.addProperty("name", row[0]);
            result.addProperty("latitude", Double.parseDouble(row[1]));
            result.addProperty("longitude", Double.parseDouble(row[2]));
            results.add(result);
        }
        return json(results);
    }

    // Great-circle distance in kilometres.
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    //endregion

    private Reply aiServer(String body) throws IOException {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        JsonObject packet = null;
        if (isApiKey(text(request, "api_key")) && text(request, "packet") != null) {
            packet = aiServer.answer(JsonParser.parseString(text(request, "packet")).getAsJsonObject());
        }

        JsonObject response = new JsonObject();
        response.addProperty("success", packet != null);
        if (packet != null) {
            response.addProperty("packet", GSON.toJson(packet));
        }
        return json(response);
    }
}

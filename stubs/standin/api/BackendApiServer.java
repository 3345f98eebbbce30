// Stand-in for the library's backend API (the deployment's server behind the settings' apiUrl and
// auditUrl), which is not part of the tree. A loopback HTTP server (JDK com.sun.net.httpserver) doing
// the work of the routes the app calls, over users and persons read from seed JSON:
//   GET  /api/user            the user of the Bearer token
//   POST /api/embedding/all   the paged embedding sync (plain, by external ids, forced batches)
//   POST /api/audit/add/raw   stores the posted audit_list
// Errors answer 200 with {"success":false,...}, as the client expects.
//
// Seed:
// { "page_size": 100,                       (optional, persons per page)
//   "brarovio_white_label": false,          (optional)
//   "response_delay_ms": 0,                 (optional, network latency added to every answer)
//   "users":   [ { "token": "<JWT whose payload has usr, company_id, group_id>" } ],
//   "persons": [ { "_id": "...", "external_id": "...", "company_id": "...", "company_external_id": "...",
//                  "is_active": true, "updated_at": 1700000000, "embeddings": [ [512 numbers], ... ] } ] }
// Times are epoch seconds, as server_time_stamp.
package standin.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendApiServer {

    private final HttpServer server;
    private final ExecutorService executor;
    private final int pageSize;
    private final boolean whiteLabel;
    private final long responseDelayMs;
    /** token -> JWT payload (usr, company_id, group_id) */
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** _id -> person */
    private final Map<String, JsonObject> persons = new LinkedHashMap<>();
    private final List<JsonObject> audits = new ArrayList<>();

    /** Starts on an ephemeral loopback port with the seed given as JSON text. */
    public static BackendApiServer start(String seedJson) throws IOException {
        return new BackendApiServer(JsonParser.parseString(seedJson).getAsJsonObject());
    }

    private BackendApiServer(JsonObject seed) throws IOException {
        pageSize = seed.has("page_size") ? seed.get("page_size").getAsInt() : 100;
        whiteLabel = seed.has("brarovio_white_label") && seed.get("brarovio_white_label").getAsBoolean();
        responseDelayMs = seed.has("response_delay_ms") ? seed.get("response_delay_ms").getAsLong() : 0L;
        for (JsonElement user : array(seed, "users")) {
            String token = user.getAsJsonObject().get("token").getAsString();
            users.put(token, jwtPayload(token));
        }
        for (JsonElement element : array(seed, "persons")) {
            JsonObject person = element.getAsJsonObject();
            persons.put(person.get("_id").getAsString(), person);
        }

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend-api-standin");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/api/user", exchange -> handle(exchange, "GET", this::user));
        server.createContext("/api/embedding/all", exchange -> handle(exchange, "POST", this::embeddings));
        server.createContext("/api/audit/add/raw", exchange -> handle(exchange, "POST", this::addAudits));
        server.start();
    }

    /** Base URL to give the app as secretApiUrl / secretAuditUrl, e.g. http://127.0.0.1:41234 */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The audits stored so far, each as the JSON text it was posted with. */
    public synchronized List<String> storedAudits() {
        List<String> copy = new ArrayList<>();
        for (JsonObject audit : audits) copy.add(audit.toString());
        return copy;
    }

    /** Marks a person active or inactive, as an operator would on the backend; it counts as updated now. */
    public synchronized void setActive(String externalId, boolean active) {
        boolean found = false;
        for (JsonObject person : persons.values()) {
            if (person.get("external_id").getAsString().equals(externalId)) {
                person.addProperty("is_active", active);
                person.addProperty("updated_at", now());
                found = true;
            }
        }
        if (!found) throw new IllegalArgumentException("no person " + externalId);
    }

    private interface Route {
        JsonObject answer(JsonObject user, JsonObject body);
    }

    private void handle(HttpExchange exchange, String method, Route route) throws IOException {
        JsonObject answer;
        try {
            JsonObject user = userOf(exchange.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                answer = failure("invalid token");
            } else {
                JsonObject body = new JsonObject();
                if ("POST".equals(method)) {
                    String text = read(exchange.getRequestBody());
                    JsonElement parsed = text.isEmpty() ? null : JsonParser.parseString(text);
                    if (parsed == null || !parsed.isJsonObject()) throw new IllegalArgumentException("body must be a JSON object");
                    body = parsed.getAsJsonObject();
                }
                synchronized (this) {
                    answer = route.answer(user, body);
                }
            }
        } catch (RuntimeException e) {
            answer = failure("bad request: " + e.getMessage());
        }
        if (responseDelayMs > 0) {
            try {
                Thread.sleep(responseDelayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject userOf(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        return users.get(authorization.substring("Bearer ".length()).trim());
    }

    private JsonObject user(JsonObject user, JsonObject body) {
        JsonObject data = new JsonObject();
        data.add("username", user.get("usr"));
        data.add("company_id", user.get("company_id"));
        data.add("group_id", user.get("group_id"));
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("user", data);
        return answer;
    }

    /**
     * One page of the sync. The request's scope is the user's company's persons updated at or after
     * last_sync_time or, when external_ids lists ids, those persons updated at or after the entry's
     * updated_at (else last_sync_time). Persons already listed in persons_already_synced are skipped;
     * the page's ids are added to that list, which the client sends back until retrieved_all.
     */
    private JsonObject embeddings(JsonObject user, JsonObject body) {
        String company = user.get("company_id").getAsString();
        long lastSyncTime = body.has("last_sync_time") && !body.get("last_sync_time").isJsonNull()
                ? body.get("last_sync_time").getAsLong() : 0L;
        Map<String, Long> sinceByExternalId = null;
        if (body.has("external_ids") && body.getAsJsonArray("external_ids").size() > 0) {
            sinceByExternalId = new LinkedHashMap<>();
            for (JsonElement entry : body.getAsJsonArray("external_ids")) {
                JsonObject item = entry.getAsJsonObject();
                long since = item.has("updated_at") ? item.get("updated_at").getAsLong() : lastSyncTime;
                sinceByExternalId.put(item.get("external_id").getAsString(), since);
            }
        }
        Set<String> alreadySynced = new HashSet<>();
        JsonArray alreadySyncedOut = new JsonArray();
        if (body.has("persons_already_synced")) {
            for (JsonElement id : body.getAsJsonArray("persons_already_synced")) {
                if (alreadySynced.add(id.getAsString())) alreadySyncedOut.add(id.getAsString());
            }
        }

        List<JsonObject> scope = new ArrayList<>();
        for (JsonObject person : persons.values()) {
            if (!person.get("company_id").getAsString().equals(company)) continue;
            long since = lastSyncTime;
            if (sinceByExternalId != null) {
                Long listed = sinceByExternalId.get(person.get("external_id").getAsString());
                if (listed == null) continue;
                since = listed;
            }
            if (person.get("updated_at").getAsLong() >= since) scope.add(person);
        }
        scope.sort(Comparator.comparingLong((JsonObject p) -> p.get("updated_at").getAsLong())
                .thenComparing(p -> p.get("_id").getAsString()));

        JsonArray page = new JsonArray();
        JsonArray removed = new JsonArray();
        int pending = 0;
        for (JsonObject person : scope) {
            String id = person.get("_id").getAsString();
            if (!person.get("is_active").getAsBoolean()) {
                JsonObject gone = new JsonObject();
                gone.addProperty("_id", id);
                gone.add("external_id", person.get("external_id"));
                removed.add(gone);
            }
            if (alreadySynced.contains(id)) continue;
            pending++;
            if (page.size() < pageSize) {
                page.add(toClient(person));
                alreadySyncedOut.add(id);
            }
        }

        JsonObject data = new JsonObject();
        data.add("embeddings", page);
        data.add("removed_embeddings", removed);
        data.add("persons_already_synced", alreadySyncedOut);
        data.addProperty("retrieved_all", pending <= pageSize);
        data.addProperty("total_persons", scope.size());
        data.addProperty("server_time_stamp", now());
        data.addProperty("brarovio_white_label", whiteLabel);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("data", data);
        return answer;
    }

    private static JsonObject toClient(JsonObject person) {
        JsonObject out = new JsonObject();
        out.add("_id", person.get("_id"));
        out.add("external_id", person.get("external_id"));
        out.add("company_id", person.get("company_id"));
        out.add("company_external_id", person.has("company_external_id") ? person.get("company_external_id") : person.get("company_id"));
        out.add("is_active", person.get("is_active"));
        out.add("updated_at", person.get("updated_at"));
        JsonArray embeddings = new JsonArray();
        for (JsonElement values : person.getAsJsonArray("embeddings")) {
            JsonObject embedding = new JsonObject();
            embedding.add("embedding", values);
            embeddings.add(embedding);
        }
        out.add("embeddings", embeddings);
        return out;
    }

    private JsonObject addAudits(JsonObject user, JsonObject body) {
        if (!body.has("audit_list") || !body.get("audit_list").isJsonArray()) return failure("audit_list missing");
        for (JsonElement audit : body.getAsJsonArray("audit_list")) {
            if (!audit.isJsonObject()) return failure("audit_list items must be objects");
        }
        for (JsonElement audit : body.getAsJsonArray("audit_list")) {
            audits.add(audit.getAsJsonObject());
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        return answer;
    }

    private static JsonObject failure(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("message", message);
        return answer;
    }

    private static JsonObject jwtPayload(String token) {
        return JsonParser.parseString(
                new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonArray array(JsonObject seed, String name) {
        return seed.has(name) ? seed.getAsJsonArray(name) : new JsonArray();
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }
}

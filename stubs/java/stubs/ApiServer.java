// Stand-in for the sensor cloud REST API (RestRequests.url), used by the tests and the start command.
// A small HTTP server on 127.0.0.1 that logs users in from stubs/users.txt, checks bearer tokens and
// keeps what is posted to it per owner (ApiData), computing every answer from that.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {
    private final HttpServer server;
    private final ExecutorService executor;
    // user name -> {password, owner name}
    private final Map<String, String[]> users;
    // token -> owner name and expiry
    private final Map<String, Token> tokens = new HashMap<>();
    // owner name -> what that owner posted
    private final Map<String, ApiData> owners = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int tokenLifetimeSeconds = 3600;

    private static class Token {
        final String owner;
        final long expiresAt;

        Token(String owner, long expiresAt) {
            this.owner = owner;
            this.expiresAt = expiresAt;
        }
    }

    /** One answer: status code and JSON text. */
    static class Reply {
        final int code;
        final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private ApiServer(Map<String, String[]> users) throws IOException {
        this.users = users;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Reads the users from usersFile, binds 127.0.0.1 on a free port and starts serving. */
    public static ApiServer start(File usersFile) throws IOException {
        ApiServer api = new ApiServer(readUsers(usersFile));
        api.server.start();
        return api;
    }

    /** "http://127.0.0.1:<port>/", to be put in RestRequests.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Lifetime of tokens handed out from now on (login and refresh). */
    public void setTokenLifetimeSeconds(int s) {
        synchronized (this) {
            tokenLifetimeSeconds = s;
        }
    }

    public static void main(String[] args) throws IOException {
        ApiServer api = start(new File(args.length > 0 ? args[0] : "stubs/users.txt"));
        System.out.println(api.baseUrl());
    }

    /** One line per user: "username password owner", '#' starts a comment line. */
    private static Map<String, String[]> readUsers(File file) throws IOException {
        Map<String, String[]> users = new HashMap<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            if (parts.length < 3) {
                throw new IOException("Bad line in " + file + ": " + line);
            }
            users.put(parts[0], new String[]{parts[1], parts[2]});
        }
        return users;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            // Paths are matched without their leading and trailing slashes.
            path = path.replaceAll("^/+", "").replaceAll("/+$", "");
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), path, query, body, auth);
            }
        } catch (Exception e) {
            reply = error(500, e.toString());
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private Reply route(String method, String path, Map<String, String> query, String body, String auth) throws Exception {
        if (method.equals("POST") && path.equals("login")) {
            return login(body);
        }
        String owner = ownerOf(auth);
        if (owner == null) {
            return error(401, "Missing, unknown or expired token");
        }
        if (method.equals("POST") && path.equals("refresh")) {
            return ok(new JSONObject().put("access_token", newToken(owner))
                    .put("expires_in", tokenLifetimeSeconds).toString());
        }
        ApiData data = owners.get(owner);
        if (data == null) {
            data = new ApiData();
            owners.put(owner, data);
        }
        String key = method + " " + path;
        switch (key) {
            case "GET sensor":
                return ok(data.sensors().toString());
            case "POST sensor":
                return data.addSensor(body);
            case "POST sensorData":
                return data.postSensorData(body);
            case "GET locations":
                return ok(data.locationNames().toString());
            case "GET locations/custom":
                return data.trend(query.get("name"), query.get("num"), query.get("days"));
            case "GET locations/signal":
                return data.signal(query.get("name"), query.get("stamp"));
            case "POST locations/setlimits":
                return data.setLimits(body);
            case "GET locations/getlimits":
                return data.getLimits(query.get("name"));
            case "DELETE locations/delete":
                return data.deleteLocation(query.get("name"));
            default:
                return error(404, "No such endpoint: " + key);
        }
    }

    private Reply login(String body) throws Exception {
        String username;
        String password;
        try {
            JSONObject json = new JSONObject(body);
            username = (String) json.get("username");
            password = (String) json.get("password");
        } catch (Exception e) {
            return error(400, "Body must be JSON with string username and password");
        }
        String[] user = users.get(username);
        if (user == null || !user[0].equals(password)) {
            return error(401, "Wrong user name or password");
        }
        return ok(new JSONObject().put("access_token", newToken(user[1])).put("owner", user[1])
                .put("expires_in", tokenLifetimeSeconds).toString());
    }

    /** The owner of a valid "Bearer <token>" header, or null. Expired tokens are forgotten. */
    private String ownerOf(String auth) {
        if (auth == null || !auth.startsWith("Bearer ")) {
            return null;
        }
        String value = auth.substring("Bearer ".length()).trim();
        Token token = tokens.get(value);
        if (token == null) {
            return null;
        }
        if (System.currentTimeMillis() >= token.expiresAt) {
            tokens.remove(value);
            return null;
        }
        return token.owner;
    }

    private String newToken(String owner) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), new Token(owner, System.currentTimeMillis() + tokenLifetimeSeconds * 1000L));
        return token.toString();
    }

    static Reply ok(String json) {
        return new Reply(200, json);
    }

    static Reply error(int code, String message) {
        return new Reply(code, "{\"error\":" + JSONObject.quote(message) + "}");
    }
}

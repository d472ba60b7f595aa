/*
 * Stand-in for the vault HTTP API that the SDK's TokenizerConfig talks to. It is not part of the
 * SDK: tests and the example start it in-process, and it runs standalone for local tries.
 *
 *   POST .../v1/token         {"volatile": bool, "value": "..."} -> 200 {"token": "..."}
 *   POST .../v1/token/reveal  {"token": "..."}                   -> 200 {"value": "..."}
 *
 * A volatile token is revealed once, then forgotten. Every request needs
 * "Authorization: Bearer <access token>" with one of the access tokens given at start, or it gets
 * 401. An unreadable body gets 400 and an unknown token 404. Errors carry a JSON body with
 * error, description and message. Tokens live in memory only.
 *
 * Standalone (see README): mvn -q test-compile exec:java@vault -Dvault.port=8080 -Dvault.accessToken=...
 */
package vault;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VaultServer {
    private record Stored(String value, boolean isVolatile) {}

    private final HttpServer server;
    private final List<String> accessTokens;
    private final Map<String, Stored> store = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();

    private VaultServer(int port, List<String> accessTokens) throws IOException {
        this.accessTokens = accessTokens;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public static VaultServer start(int port, String... accessTokens) throws IOException {
        if (accessTokens.length == 0 || Arrays.stream(accessTokens).anyMatch(t -> t == null || t.isBlank())) {
            throw new IllegalArgumentException("give one access token or more, none blank");
        }
        return new VaultServer(port, List.of(accessTokens));
    }

    /** The base URL to give the SDK. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String path = exchange.getRequestURI().getPath();
            boolean reveal = path.endsWith("/v1/token/reveal");
            if (!reveal && !path.endsWith("/v1/token")) {
                error(exchange, 404, "not_found", "No such endpoint: " + path);
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                error(exchange, 405, "method_not_allowed", "Use POST");
            } else if (auth == null || !auth.startsWith("Bearer ") || !accessTokens.contains(auth.substring(7))) {
                error(exchange, 401, "unauthorized", "Missing or wrong access token");
            } else {
                String text;
                boolean isVolatile;
                try {
                    JsonObject body = JsonParser.parseString(new String(
                            exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                    text = body.get(reveal ? "token" : "value").getAsString();
                    isVolatile = body.has("volatile") && body.get("volatile").getAsBoolean();
                } catch (RuntimeException e) {
                    error(exchange, 400, "bad_request", "The body could not be read");
                    return;
                }
                if (reveal) reveal(exchange, text);
                else tokenize(exchange, text, isVolatile);
            }
        } finally {
            exchange.close();
        }
    }

    private void tokenize(HttpExchange exchange, String value, boolean isVolatile) throws IOException {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = "tok_" + HexFormat.of().formatHex(bytes);
        store.put(token, new Stored(value, isVolatile));
        send(exchange, 200, Map.of("token", token));
    }

    private void reveal(HttpExchange exchange, String token) throws IOException {
        Stored stored = store.get(token);
        if (stored != null && stored.isVolatile() && !store.remove(token, stored)) stored = null;
        if (stored == null) error(exchange, 404, "not_found", "Token not found");
        else send(exchange, 200, Map.of("value", stored.value()));
    }

    private void error(HttpExchange exchange, int code, String error, String message) throws IOException {
        send(exchange, code, Map.of("error", error, "description", message, "message", message));
    }

    private void send(HttpExchange exchange, int code, Map<String, String> body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: VaultServer <port> <access token> [<access token> ...]");
            System.exit(2);
        }
        VaultServer server = start(Integer.parseInt(args[0]),
                Arrays.copyOfRange(args, 1, args.length));
        System.out.println("vault stub listening on " + server.url());
    }
}

package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend: the app's own protocol (form or multipart fields, token in
 * "access_token", reply {status, message, data} with HTTP 200), state in memory, seeded from seed.json.
 * Routes are registered by SessionRoutes, TaskRoutes and FileRoutes; add more with {@link #route}.
 */
public class StubServer {

    /** Returns the reply's data (wrapped as status 200), a {@link Reply}, or throws {@link ApiError}. */
    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** A reply with a chosen status and message. */
    public static final class Reply {
        final int status;
        final String message;
        final Object data;

        Reply(int status, String message, Object data) {
            this.status = status;
            this.message = message;
            this.data = data;
        }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final Store store;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<String, Handler> prefixRoutes = new LinkedHashMap<>();
    private HttpServer server;

    public StubServer(Store store) {
        this.store = store;
        SessionRoutes.register(this);
        TaskRoutes.register(this);
        FileRoutes.register(this);
        AccountRoutes.register(this);
        EarningsRoutes.register(this);
        TaskDetailRoutes.register(this);
        SignupRoutes.register(this);
        HomeRoutes.register(this);
        DetailsRoutes.register(this);
        ScheduleRoutes.register(this);
        WalletRoutes.register(this);
        StripeRoutes.register(this);
        FreelancerRoutes.register(this);
        MapRoutes.register(this);
        CreateTaskRoutes.register(this);
        CustomFieldRoutes.register(this);
        LocationRoutes.register(this);
        OfflineRoutes.register(this);
        RekognitionRoutes.register(this);
    }

    /** Starts on 127.0.0.1:port (0 = a free port), seeded from the classpath resource /seed.json. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(Store.fromClasspath()).listen(port);
    }

    /** Starts on 127.0.0.1:port, seeded from the given file. */
    public static StubServer start(int port, Path seedFile) throws IOException {
        return new StubServer(Store.fromFile(seedFile)).listen(port);
    }

    public StubServer listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Base URL with a trailing slash, e.g. http://127.0.0.1:8080/ */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public Store store() {
        return store;
    }

    /** Registers a handler for an exact path. */
    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** The handler of an exact path, for a route that hands part of its work to another. */
    Handler handler(String path) {
        return routes.get(path);
    }

    /** Registers a handler for every path that starts with the prefix. */
    public void routePrefix(String prefix, Handler handler) {
        prefixRoutes.put(prefix, handler);
    }

    static Reply ok(String message, Object data) {
        return new Reply(200, message, data);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        Req req = null;
        try {
            req = new Req(exchange);
            Handler handler = routes.get(req.path);
            if (handler == null) {
                for (Map.Entry<String, Handler> e : prefixRoutes.entrySet()) {
                    if (req.path.startsWith(e.getKey())) handler = e.getValue();
                }
            }
            if (handler == null) throw new ApiError(404, "Unknown endpoint " + req.path);
            Object result;
            synchronized (store) {
                result = handler.handle(req);
            }
            if (result == RAW_SENT) return;
            reply = result instanceof Reply ? (Reply) result : ok("Successful", result);
        } catch (ApiError e) {
            reply = new Reply(e.status, e.getMessage(), e.data);
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(404, "Execution error: " + e, null);
        }
        JsonObject body = new JsonObject();
        body.addProperty("status", reply.status);
        body.addProperty("message", reply.message);
        body.add("data", reply.data == null ? new JsonObject() : GSON.toJsonTree(reply.data));
        if (req != null && req.get("app_id") != null) body.addProperty("app_id", req.get("app_id"));
        send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** Returned by a handler that has already written its own (non-envelope) response. */
    static final Object RAW_SENT = new Object();

    static void send(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Usage: StubServer [port (default 8080, 0 = free)] [seed.json path (default: classpath /seed.json)] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer s = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println(s.url());
        System.out.flush();
        Thread.currentThread().join();
    }
}

// Stands in for the parcel-forwarding service the app talks to: a test stand-in, not the real service.
package parcelservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP front of the stand-in: routes {@code /1.0/<Controller>/<action>} to the actions, takes
 * parameters from the query string and from a url-encoded form body alike, checks the session
 * headers and writes every answer as {@code {"Result":{...}}} or {@code {"Error":{...}}}.
 */
public final class StubService {

    /** Thrown by an action to answer with an Error carrying this number. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int number;

        Fail(int number, String message) {
            super(message);
            this.number = number;
        }
    }

    /** One request as the actions see it. */
    static final class Call {
        final Map<String, String> params;
        final Store.User user;

        Call(Map<String, String> params, Store.User user) {
            this.params = params;
            this.user = user;
        }

        /** The trimmed parameter, or "" when it is absent. */
        String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        /** The trimmed parameter; an empty one fails with {@code number}. */
        String required(String name, int number, String message) {
            String v = p(name);
            if (v.isEmpty()) throw new Fail(number, message);
            return v;
        }

        /** An id parameter: "" and "0" both count as not given. */
        String id(String name) {
            String v = p(name);
            return v.equals("0") ? "" : v;
        }

        /** The Page parameter (1 when absent); a non-number or a page below 1 fails with {@code number}. */
        int page(int number) {
            String v = p("Page");
            if (v.isEmpty()) return 1;
            try {
                int page = Integer.parseInt(v);
                if (page >= 1) return page;
            } catch (NumberFormatException ignored) {
                // falls through to the error
            }
            throw new Fail(number, "Неверный номер страницы");
        }
    }

    interface Action {
        JsonObject run(Store store, Call call);
    }

    private static final class Route {
        final boolean needsSession;
        final Action action;

        Route(boolean needsSession, Action action) {
            this.needsSession = needsSession;
            this.action = action;
        }
    }

    static final String AUTH_ERROR = "401";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Path seed;
    private volatile Store store;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Route> routes = new LinkedHashMap<>();

    private StubService(Path seed, HttpServer server) throws IOException {
        this.seed = seed;
        this.store = new Store(seed);
        this.server = server;
        this.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "parcel-stub");
            t.setDaemon(true);
            return t;
        });

        routes.put("Auth/check", new Route(false, AccountActions::check));
        routes.put("Auth/login", new Route(false, AccountActions::login));
        routes.put("Reg/reg", new Route(false, AccountActions::register));
        routes.put("Billing/history", new Route(true, AccountActions::billing));
        routes.put("News/get", new Route(true, AccountActions::news));
        routes.put("Address/get", new Route(true, AccountActions::addresses));
        routes.put("Address/getOne", new Route(true, AccountActions::addressOne));
        routes.put("Address/add", new Route(true, AccountActions::addressAdd));
        routes.put("Address/edit", new Route(true, AccountActions::addressEdit));
        routes.put("Address/delete", new Route(true, AccountActions::addressDelete));
        routes.put("Geo/countries", new Route(false, AccountActions::countries));
        routes.put("Geo/regions", new Route(false, AccountActions::regions));
        routes.put("Geo/cities", new Route(false, AccountActions::cities));

        routes.put("Parcels/get", new Route(true, ParcelActions::list));
        routes.put("Parcels/getOne", new Route(true, ParcelActions::getOne));
        routes.put("Parcels/add", new Route(true, ParcelActions::add));
        routes.put("Parcels/edit", new Route(true, ParcelActions::edit));
        routes.put("Parcels/delete", new Route(true, ParcelActions::delete));
        routes.put("Parcels/merge", new Route(true, ParcelActions::merge));
        routes.put("Parcels/divide", new Route(true, ParcelActions::divide));
        routes.put("Parcels/send", new Route(true, ParcelActions::send));
        routes.put("Parcels/pay", new Route(true, ParcelActions::pay));
        routes.put("Parcels/confirm", new Route(true, ParcelActions::confirm));
        routes.put("Archive/add", new Route(true, ParcelActions::archiveAdd));
        routes.put("Archive/get", new Route(true, ParcelActions::archiveList));
        routes.put("Rates/get", new Route(true, ParcelActions::rates));
        routes.put("Declaration/get", new Route(true, ParcelActions::declaration));
        routes.put("Declaration/getOne", new Route(true, ParcelActions::product));
        routes.put("Declaration/add", new Route(true, ParcelActions::productAdd));
        routes.put("Declaration/edit", new Route(true, ParcelActions::productEdit));
        routes.put("Declaration/delete", new Route(true, ParcelActions::productDelete));

        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts the stand-in on 127.0.0.1 (port 0 picks a free port) with a fresh copy of the seed. */
    public static StubService start(int port, Path seed) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            StubService service = new StubService(seed, server);
            server.start();
            return service;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts it with the seed at stubs/service/seed.json below the working directory. */
    public static StubService start(int port) {
        return start(port, Paths.get("stubs", "service", "seed.json"));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL the app is pointed at, e.g. {@code http://127.0.0.1:40123/}. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Drops every change and starts again from a fresh copy of the seed. */
    public void reset() {
        try {
            store = new Store(seed);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Usage: StubService [port [seed path]]; port defaults to 8080, the seed to stubs/service/seed.json. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/service/seed.json");
        StubService service = start(port, seed);
        Runtime.getRuntime().addShutdownHook(new Thread(service::stop));
        System.out.println(service.baseUrl());
        System.out.flush();
    }

    // ---- HTTP -----------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            String path = ex.getRequestURI().getPath();
            String prefix = "/1.0/";
            Route route = path.startsWith(prefix) ? routes.get(path.substring(prefix.length())) : null;
            if (route == null) {
                status = 404;
                answer = error(404, "Неизвестное действие: " + path);
            } else {
                Map<String, String> params = new HashMap<>();
                parse(ex.getRequestURI().getRawQuery(), params);
                try (InputStream in = ex.getRequestBody()) {
                    String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    String type = ex.getRequestHeaders().getFirst("Content-Type");
                    if (type == null || type.startsWith("application/x-www-form-urlencoded")) parse(body, params);
                }
                Store store = this.store;
                synchronized (store) {
                    Store.User user = store.sessionUser(ex.getRequestHeaders().getFirst("User-Id"),
                            ex.getRequestHeaders().getFirst("User-Token"));
                    if (route.needsSession && user == null) {
                        answer = error(Integer.parseInt(AUTH_ERROR), "Требуется авторизация");
                    } else {
                        try {
                            answer = result(route.action.run(store, new Call(params, user)));
                        } catch (Fail f) {
                            answer = error(f.number, f.getMessage());
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            status = 500;
            answer = error(500, "Внутренняя ошибка: " + e);
        }
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parse(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(key), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static JsonObject result(JsonElement result) {
        JsonObject o = new JsonObject();
        o.add("Result", result);
        return o;
    }

    private static JsonObject error(int number, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("Number", Integer.toString(number));
        err.addProperty("Code", Integer.toString(number));
        err.addProperty("Message", message);
        JsonObject o = new JsonObject();
        o.add("Error", err);
        return o;
    }
}

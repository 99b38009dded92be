// Stand-in for the mclink service (the maker's game service at lobby.example and relay.example) and LittleSkin: Jetty, TLS, routing.
package mclink.stubs.service;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/*
 * The real service is not rebuilt; this plain program answers its names on this machine (stubs/hosts sends
 * lobby.example, relay.example, mclink.example, updates.example and littleskin.cn to 127.0.0.1) with HTTPS on port 443
 * and the self-signed key in ${mclink.stubs.tls}/service.p12. All state is kept in memory by the area classes
 * (Identities, Social, Rooms, Characters, Misc, Policy, Skins, Official); each adds its paths to the route table below,
 * and Relay carries the hosts' and guests' WebSockets and TCP entries. Every handler runs under
 * one lock, so the areas use plain collections. Errors answer {"error": code} with the status the callers expect.
 */
public final class ServiceMain {
    static final String LOBBY = "lobby.example";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final List<Route> ROUTES = new ArrayList<>();
    private static ServiceMain running;
    private final Server server;

    /** A route's work: returns a JsonObject (answered as JSON), a Reply, or null (an empty JSON object). */
    interface Action {
        Object run(Call call) throws Exception;
    }

    /** A raw answer. */
    record Reply(int status, String type, byte[] body, Map<String, String> headers) {
    }

    /** An error answer: {"error": code} with this status (and Retry-After when set). */
    static final class Fail extends RuntimeException {
        final int status;
        final int retryAfter;

        Fail(int status, String code) {
            this(status, code, 0);
        }

        Fail(int status, String code, int retryAfter) {
            super(code, null, false, false);
            this.status = status;
            this.retryAfter = retryAfter;
        }
    }

    private record Route(String site, String method, Pattern path, Action action) {
    }

    /** Adds a route; {name} in the path matches one segment, read back with Call.param(index). */
    static void route(String site, String method, String path, Action action) {
        ROUTES.add(new Route(site, method, Pattern.compile(path.replaceAll("\\{\\w+}", "([^/]+)")), action));
    }

    /** One request: its path parameters, headers, query and the whole body, read before the lock is taken. */
    static final class Call {
        final Request request;
        final byte[] body;
        private final Matcher match;
        private JsonObject json;

        Call(Request request, byte[] body, Matcher match) {
            this.request = request;
            this.body = body;
            this.match = match;
        }

        String param(int index) {
            return URLDecoder.decode(match.group(index + 1), StandardCharsets.UTF_8);
        }

        String header(String name) {
            String value = request.getHeaders().get(name);
            return value == null ? "" : value.trim();
        }

        String bearer() {
            String value = header("Authorization");
            return value.startsWith("Bearer ") ? value.substring(7).trim() : "";
        }

        String query(String name) {
            String value = Request.extractQueryParameters(request).getValue(name);
            return value == null ? "" : value;
        }

        JsonObject json() {
            if (json == null) {
                try {
                    json = body.length == 0 ? new JsonObject()
                            : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException error) {
                    throw new Fail(400, "invalid_request");
                }
            }
            return json;
        }

        String text(String key) {
            JsonElement value = json().get(key);
            if (value == null || !value.isJsonPrimitive()) throw new Fail(400, "invalid_request");
            return value.getAsString();
        }

        String text(String key, String fallback) {
            JsonElement value = json().get(key);
            return value == null || !value.isJsonPrimitive() ? fallback : value.getAsString();
        }

        boolean flag(String key) {
            JsonElement value = json().get(key);
            return value != null && value.isJsonPrimitive() && value.getAsBoolean();
        }

        int number(String key, int fallback) {
            JsonElement value = json().get(key);
            return value == null || !value.isJsonPrimitive() ? fallback : value.getAsInt();
        }
    }

    /** Builds a JSON object from key, value pairs (String, Number, Boolean or JsonElement values). */
    static JsonObject obj(Object... pairs) {
        JsonObject result = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            result.add((String) pairs[i], value instanceof JsonElement element ? element
                    : value instanceof Number number ? new JsonPrimitive(number)
                    : value instanceof Boolean bool ? new JsonPrimitive(bool)
                    : new JsonPrimitive(String.valueOf(value)));
        }
        return result;
    }

    /** A random lower-case hex string of this many bytes. */
    static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    static String uuid() {
        return java.util.UUID.randomUUID().toString();
    }

    private ServiceMain(Server server) {
        this.server = server;
    }

    /** Starts the service in this JVM once; later calls return the running one. */
    public static synchronized ServiceMain start() {
        if (running != null) return running;
        Identities.routes();
        Social.routes();
        Rooms.routes();
        Characters.routes();
        Misc.routes();
        Policy.routes();
        Skins.routes();
        Official.routes();
        Releases.routes();
        Path keys = Path.of(System.getProperty("mclink.stubs.tls", "stubs/tls"));
        SslContextFactory.Server tls = new SslContextFactory.Server();
        tls.setKeyStorePath(keys.resolve("service.p12").toAbsolutePath().toString());
        tls.setKeyStoreType("PKCS12");
        tls.setKeyStorePassword("changeit");
        tls.setCertAlias("service");
        HttpConfiguration http = new HttpConfiguration();
        http.addCustomizer(new SecureRequestCustomizer());
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server, tls, new HttpConnectionFactory(http));
        connector.setHost("127.0.0.1");
        connector.setPort(443);
        server.addConnector(connector);
        ServiceMain service = new ServiceMain(server);
        server.setHandler(Relay.install(server, new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) {
                return dispatch(request, response, callback);
            }
        }));
        try {
            server.start();
        } catch (Exception error) {
            throw new IllegalStateException("mclink service stand-in could not start on 127.0.0.1:443", error);
        }
        return running = service;
    }

    public static void main(String[] args) throws Exception {
        ServiceMain service = start();
        System.out.println("mclink service stand-in listening on https://127.0.0.1:443"
                + " (lobby.example, relay.example, mclink.example, updates.example, littleskin.cn)");
        service.server.join();
    }

    private static boolean dispatch(Request request, Response response, Callback callback) {
        String site = Request.getServerName(request).toLowerCase(java.util.Locale.ROOT);
        if (site.equals("relay.example")) site = LOBBY; // the dedicated servers' default apiUrl is the same API
        String path = request.getHttpURI().getPath();
        Reply reply;
        try {
            Route found = null;
            Matcher match = null;
            boolean known = false;
            for (Route route : ROUTES) {
                Matcher candidate = route.path().matcher(path);
                if (!route.site().equals(site) || !candidate.matches()) continue;
                known = true;
                if (route.method().equals(request.getMethod())) {
                    found = route;
                    match = candidate;
                    break;
                }
            }
            if (found == null) throw new Fail(known ? 405 : 404, known ? "method_not_allowed" : "not_found");
            byte[] body;
            try (InputStream input = Request.asInputStream(request)) {
                body = input.readNBytes(Rooms.FILE_LIMIT + 1);
            } catch (java.io.IOException error) {
                throw new Fail(400, "invalid_request");
            }
            if (body.length > Rooms.FILE_LIMIT) throw new Fail(413, "request_too_large");
            Call call = new Call(request, body, match);
            Object result;
            synchronized (ServiceMain.class) {
                result = found.action().run(call);
            }
            reply = result instanceof Reply raw ? raw : json(200, result == null ? new JsonObject() : (JsonObject) result);
        } catch (Fail fail) {
            reply = json(fail.status, obj("error", fail.getMessage()));
            if (fail.retryAfter > 0) reply.headers().put("Retry-After", Integer.toString(fail.retryAfter));
        } catch (Exception error) {
            error.printStackTrace();
            reply = json(400, obj("error", "invalid_request"));
        }
        response.setStatus(reply.status());
        response.getHeaders().put("Content-Type", reply.type());
        reply.headers().forEach((name, value) -> response.getHeaders().put(name, value));
        response.write(true, ByteBuffer.wrap(reply.body()), callback);
        return true;
    }

    static Reply json(int status, JsonObject value) {
        return new Reply(status, "application/json; charset=utf-8",
                value.toString().getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>());
    }
}

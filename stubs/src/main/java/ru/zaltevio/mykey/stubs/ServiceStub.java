package ru.zaltevio.mykey.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the SDK's service, the server side of a Kinit QR code's url, which can't be had
 * here. It is told at start which Kinit tokens it issued and which API versions each endpoint
 * serves, and answers from that:
 * GET /&lt;endpoint&gt;/versions gives a JSON array of versions (404 for an endpoint it doesn't
 * serve); POST /kinit/activate with form fields kid, data, code and id gives 200 for an issued
 * token and its code, 403 for a wrong code, 404 for a token it didn't issue, 400 when a field is
 * missing.
 */
public final class ServiceStub {
    private final HttpServer server;
    /** kid to {data, code} */
    private final Map<String, String[]> tokens;
    private final Map<String, List<String>> versions;

    private ServiceStub(int port, Map<String, String[]> tokens, Map<String, List<String>> versions) throws IOException {
        this.tokens = tokens;
        this.versions = versions;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server on a port of this machine (0: any free one).
     *
     * @param tokens   the issued Kinit tokens, kid to {data, code}
     * @param versions the API versions that each endpoint serves
     */
    public static ServiceStub start(int port, Map<String, String[]> tokens, Map<String, List<String>> versions) throws IOException {
        return new ServiceStub(port, tokens, versions);
    }

    /**
     * Arguments: the port, then any of token=KID:DATA:CODE and versions=ENDPOINT:V1,V2.
     */
    public static void main(String[] args) throws IOException {
        final Map<String, String[]> tokens = new HashMap<>();
        final Map<String, List<String>> versions = new HashMap<>();
        for (final String arg : Arrays.asList(args).subList(1, args.length)) {
            final String[] parts = arg.substring(arg.indexOf('=') + 1).split(":");
            if (arg.startsWith("token=")) {
                tokens.put(parts[0], new String[]{parts[1], parts[2]});
            } else {
                versions.put(parts[0], Arrays.asList(parts[1].split(",")));
            }
        }
        System.out.println("ServiceStub listening at " + start(Integer.parseInt(args[0]), tokens, versions).getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String[] path = exchange.getRequestURI().getPath().split("/");
        final String body;
        if (path.length == 3 && path[2].equals("versions") && exchange.getRequestMethod().equals("GET")) {
            final List<String> served = versions.get(path[1]);
            body = served == null ? null : served.stream().map(v -> '"' + v + '"').collect(Collectors.joining(",", "[", "]"));
            reply(exchange, served == null ? 404 : 200, body);
        } else if (String.join("/", path).equals("/kinit/activate") && exchange.getRequestMethod().equals("POST")) {
            reply(exchange, activate(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)), null);
        } else {
            reply(exchange, 404, null);
        }
    }

    private int activate(String form) {
        final Map<String, String> fields = new HashMap<>();
        for (final String pair : form.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (!fields.keySet().containsAll(List.of("kid", "data", "code", "id"))) {
            return 400;
        }
        final String[] token = tokens.get(fields.get("kid"));
        if (token == null || !token[0].equals(fields.get("data"))) {
            return 404;
        }
        return token[1].equals(fields.get("code")) ? 200 : 403;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        final byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

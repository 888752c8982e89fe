// A stand-in for the vendor's servers, which can't be had here: the manifest server (an app's
// manifest, a manifest API key's manifest, the allInOne key check), the PIN check and the push
// history. It listens where the setting norvario.api.host points (this machine) and answers from
// stubs/data/server.json.
package com.norvario.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public final class StubServer {

    /** The server's data: apps, manifestapi and allinone (key to manifest), pins (pinID to PIN), pushHistory. */
    public static JsonObject data;

    private static HttpServer server;

    private StubServer() {
    }

    /** Starts the server once, with the data of stubs/data/server.json. */
    public static synchronized void start() throws IOException {
        try (FileReader reader = new FileReader("stubs/data/server.json", StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        if (server == null) {
            URI host = URI.create(System.getProperty("norvario.api.host"));
            server = HttpServer.create(new InetSocketAddress(host.getHost(), host.getPort()), 0);
            server.createContext("/", StubServer::handle);
            server.start();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // Paths: /apps/<appId>/manifest, /apps/pin/check/, /manifestapi/<key>, /allinone/<key>,
        // /push/history/<appId>
        String[] path = exchange.getRequestURI().getPath().split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply = null;
        if (path.length == 4 && path[1].equals("apps") && path[2].equals("pin")) {
            // The body is "<pin>/<pinID>"
            String[] pin = body.split("/", 2);
            JsonElement expected = pin.length == 2 ? data.getAsJsonObject("pins").get(pin[1]) : null;
            reply = expected != null && expected.getAsString().equals(pin[0]) ? "PIN verified" : "PIN rejected";
        } else if (path.length == 4 && path[1].equals("apps")) {
            reply = lookup("apps", path[2]);
        } else if (path.length == 3 && (path[1].equals("manifestapi") || path[1].equals("allinone"))) {
            reply = lookup(path[1], path[2]);
        } else if (path.length == 4 && path[1].equals("push")) {
            reply = lookup("pushHistory", path[3]);
        }
        byte[] out = (reply == null ? "Not found" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static synchronized String lookup(String group, String key) {
        JsonElement value = data.getAsJsonObject(group).get(key);
        return value == null ? null : value.toString();
    }
}

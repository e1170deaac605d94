/*
 * Stand-in for the collection server, which can't be had here: a small working replacement
 * written from what NetworkService sends, for tests and local runs on 127.0.0.1.
 */
package com.seldevan.bi.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionServer {
    public static final String PATH = "/example-global-api/service";
    static final String SAVE_METHOD = "zalnovex.mobile.global.bidata.save";

    private final HttpServer server;
    private final List<JsonObject> records = new ArrayList<>();

    /** Listens on 127.0.0.1 at port (0 for a free one). */
    public CollectionServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::save);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public synchronized List<JsonObject> records() {
        return new ArrayList<>(records);
    }

    public void stop() {
        server.stop(0);
    }

    private void save(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                form.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
        String data = SAVE_METHOD.equals(form.get("method")) && keep(form.get("params")) ? "1" : "0";
        byte[] answer = ("{\"data\":\"" + data + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Keeps the records of params' biData when it is a JSON array of objects. */
    private synchronized boolean keep(String params) {
        try {
            JsonElement biData = JsonParser.parseString(params).getAsJsonObject().get("biData");
            JsonArray array = JsonParser.parseString(biData.getAsString()).getAsJsonArray();
            List<JsonObject> sent = new ArrayList<>();
            for (JsonElement record : array) {
                sent.add(record.getAsJsonObject());
            }
            records.addAll(sent);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}

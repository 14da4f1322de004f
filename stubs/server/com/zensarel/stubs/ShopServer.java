/*
 * Serves the app's two form calls and the catalogue images from the JDK HttpServer, bound to the
 * host and port of the base URL. readForm splits each POST body into multipart text fields, and
 * both calls answer success 0 when phpCheck differs from UnitClass.phpPassCheck. getAllCheese
 * rereads the catalogue on every request, prefixes image paths with the base URL, keys cheeses by
 * id from startOffset on and keeps each tag once, in first-seen order; an unreadable catalogue
 * gives success -1. orderCheese is synchronized and appends each order that has a user object and
 * a non-empty cartList as one JSON line.
 */
package com.zensarel.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zensarel.UnitClass;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the shop's PHP server, which can't be had here. It answers the two calls the app
 * makes, as the app makes them (POST, multipart form, field phpCheck equal to
 * UnitClass.phpPassCheck, else success 0), on the JDK's HTTP server:
 * getAllCheese.php answers from a catalogue data file (catalogue.json beside this folder's
 * sources), and orderCheeseJson.php appends each order with a user and a non-empty cart to an
 * orders file, one JSON line an order. Image paths in the catalogue are served as URLs on this
 * server, which answers GET for them from the images folder beside the catalogue (404 for a name
 * it doesn't hold).
 */
public class ShopServer {

    private static final Pattern FIELD_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final HttpServer server;
    private final String baseUrl;
    private final Path catalogue;
    private final Path orders;

    /**
     * Listens on the host and port of baseUrl (the app's R.string.url).
     */
    public ShopServer(String baseUrl, Path catalogue, Path orders) throws IOException {
        URI uri = URI.create(baseUrl);
        this.baseUrl = baseUrl;
        this.catalogue = catalogue;
        this.orders = orders;
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/getAllCheese.php", exchange -> answer(exchange, getAllCheese(readForm(exchange))));
        server.createContext("/orderCheeseJson.php", exchange -> answer(exchange, orderCheese(readForm(exchange))));
        server.createContext("/images/", this::image);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private JsonObject getAllCheese(Map<String, String> form) {
        if (!UnitClass.phpPassCheck.equals(form.get("phpCheck"))) {
            return success(0);
        }
        JsonObject answer = success(1);
        JsonObject cheeseArray = new JsonObject();
        Set<String> tags = new LinkedHashSet<>();
        try {
            JsonObject data = JsonParser.parseString(Files.readString(catalogue)).getAsJsonObject();
            JsonArray cheeses = data.getAsJsonArray("cheeses");
            for (int i = Integer.parseInt(form.getOrDefault("startOffset", "0")); i < cheeses.size(); i++) {
                JsonObject cheese = cheeses.get(i).getAsJsonObject().deepCopy();
                cheese.addProperty("imageUrl", baseUrl + cheese.get("imageUrl").getAsString());
                for (Map.Entry<String, JsonElement> tag : cheese.getAsJsonObject("catTagArray").entrySet()) {
                    tags.add(tag.getValue().getAsString());
                }
                cheeseArray.add(cheese.get("id").getAsString(), cheese);
            }
            answer.add("promoCheeseId", data.get("promoCheeseId"));
            answer.addProperty("promoCheeseUrl", baseUrl + data.get("promoCheeseImage").getAsString());
        } catch (IOException | RuntimeException e) {
            return success(-1);
        }
        answer.add("cheeseArray", cheeseArray);
        JsonArray uniqueCatTagArray = new JsonArray();
        tags.forEach(uniqueCatTagArray::add);
        answer.add("uniqueCatTagArray", uniqueCatTagArray);
        return answer;
    }

    private synchronized JsonObject orderCheese(Map<String, String> form) {
        if (!UnitClass.phpPassCheck.equals(form.get("phpCheck"))) {
            return success(0);
        }
        try {
            JsonObject order = JsonParser.parseString(form.get("orderMain")).getAsJsonObject();
            JsonElement cartList = order.get("cartList");
            if (order.get("user") == null || !order.get("user").isJsonObject()
                    || cartList == null || !cartList.isJsonArray() || cartList.getAsJsonArray().size() == 0) {
                return success(0);
            }
            Files.writeString(orders, order + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return success(1);
        } catch (IOException | RuntimeException e) {
            return success(0);
        }
    }

    private void image(HttpExchange exchange) throws IOException {
        Path file = catalogue.resolveSibling("images")
                .resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject success(int code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", code);
        return answer;
    }

    /**
     * The text fields of a multipart/form-data body, by name.
     */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (type == null || !type.contains("boundary=")) {
            return fields;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = FIELD_NAME.matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                continue;
            }
            String value = part.substring(headersEnd + 4);
            fields.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

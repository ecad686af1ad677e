/*
 * Answers Graph-style people and contact requests from in-memory lists on a loopback port: handle
 * checks for a bearer header, routes on the path segments after the version, and writes each
 * result as JSON; each matched route runs under the server's own lock, which also guards the setup
 * and inspection methods.
 */
package com.sydera.graphserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Microsoft Graph REST host that the app's PeopleApi calls (AppModule.BASE_URL,
 * set with the system property "graph.base.url"). A JDK HttpServer on loopback that keeps, in
 * memory, the people that GET /{version}/me/people searches and the personal contacts that
 * GET /{version}/me/contacts pages through, and stores what POST /{version}/me/contacts creates
 * and PATCH /{version}/me/contacts/{id} changes. A request without a bearer Authorization header
 * is answered 401. Answers are JSON pages {"value": [...]} as Graph sends them.
 */
public class GraphServer {
    private final HttpServer server;
    private final List<JsonObject> people = new ArrayList<>();
    private final Map<String, JsonObject> contacts = new LinkedHashMap<>();
    private final List<String> anchorMailboxes = new ArrayList<>();
    private int nextId = 1;

    public GraphServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    /**
     * Starts serving and returns the base URL, e.g. "http://127.0.0.1:40123".
     */
    public String start() {
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Adds a person that the people search finds (a Graph person object, e.g. with displayName,
     * givenName, surname, phones, scoredEmailAddresses, personType).
     */
    public synchronized void addPerson(JsonObject person) {
        people.add(person);
    }

    /**
     * Adds a personal contact; it gets an id when it has none. Returns the id.
     */
    public synchronized String addContact(JsonObject contact) {
        String id = contact.has("id") ? contact.get("id").getAsString() : newId();
        contact.addProperty("id", id);
        contacts.put(id, contact);
        return id;
    }

    public synchronized JsonObject getContact(String id) {
        return contacts.get(id);
    }

    public synchronized List<JsonObject> getContacts() {
        return new ArrayList<>(contacts.values());
    }

    /**
     * The X-AnchorMailbox header of each create and update, in order.
     */
    public synchronized List<String> getAnchorMailboxes() {
        return new ArrayList<>(anchorMailboxes);
    }

    private String newId() {
        return "contact-" + (nextId++);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Only the "Bearer " prefix is checked and the token itself is never validated,
            // whereas Graph rejects an invalid or expired token with 401.
            if (auth == null || !auth.startsWith("Bearer ")) {
                send(exchange, 401, error("InvalidAuthenticationToken", "Access token is empty."));
                return;
            }
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().split("/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            // path: "", version, "me", collection[, id]
            if (path.length >= 4 && "me".equals(path[2])) {
                synchronized (this) {
                    if ("people".equals(path[3]) && path.length == 4 && "GET".equals(method)) {
                        send(exchange, 200, page(searchPeople(query.get("$search"))));
                        return;
                    }
                    if ("contacts".equals(path[3]) && path.length == 4 && "GET".equals(method)) {
                        send(exchange, 200, page(listContacts(query)));
                        return;
                    }
                    if ("contacts".equals(path[3]) && path.length == 4 && "POST".equals(method)) {
                        anchorMailboxes.add(exchange.getRequestHeaders().getFirst("X-AnchorMailbox"));
                        JsonObject contact = JsonParser.parseString(body(exchange)).getAsJsonObject();
                        contact.addProperty("id", newId());
                        contact.addProperty("createdDateTime", java.time.Instant.now().toString());
                        contacts.put(contact.get("id").getAsString(), contact);
                        send(exchange, 201, contact);
                        return;
                    }
                    if ("contacts".equals(path[3]) && path.length == 5
                            && "PATCH".equals(method)) {
                        anchorMailboxes.add(exchange.getRequestHeaders().getFirst("X-AnchorMailbox"));
                        JsonObject contact = contacts.get(path[4]);
                        if (contact == null) {
                            send(exchange, 404, error("ErrorItemNotFound", "The specified object was not found in the store."));
                            return;
                        }
                        JsonObject changes = JsonParser.parseString(body(exchange)).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
                            contact.add(e.getKey(), e.getValue());
                        }
                        send(exchange, 200, contact);
                        return;
                    }
                }
            }
            send(exchange, 404, error("ResourceNotFound", "Resource not found for the segment."));
        } catch (RuntimeException e) {
            send(exchange, 400, error("BadRequest", String.valueOf(e.getMessage())));
        }
    }

    /**
     * People whose display name, given name, surname or an email address contains the search
     * text (Graph quotes it: "\"ann\""), ignoring case; all people without a search.
     */
    private List<JsonObject> searchPeople(String search) {
        List<JsonObject> result = new ArrayList<>();
        String key = search == null ? "" : search.replace("\"", "").trim().toLowerCase(Locale.ROOT);
        for (JsonObject person : people) {
            if (key.isEmpty() || matches(person, key)) {
                result.add(person);
            }
        }
        return result;
    }

    private static boolean matches(JsonObject person, String key) {
        for (String field : new String[]{"displayName", "givenName", "surname"}) {
            if (person.has(field) && !person.get(field).isJsonNull()
                    && person.get(field).getAsString().toLowerCase(Locale.ROOT).contains(key)) {
                return true;
            }
        }
        if (person.has("scoredEmailAddresses") && person.get("scoredEmailAddresses").isJsonArray()) {
            for (JsonElement e : person.getAsJsonArray("scoredEmailAddresses")) {
                JsonObject mail = e.getAsJsonObject();
                if (mail.has("address") && mail.get("address").getAsString().toLowerCase(Locale.ROOT).contains(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Contacts ordered by the $orderby field (when given), then $skip and $top applied.
     */
    private List<JsonObject> listContacts(Map<String, String> query) {
        List<JsonObject> all = new ArrayList<>(contacts.values());
        final String order = query.get("$orderby");
        if (order != null && !order.isEmpty()) {
            // $orderby is taken as a bare field name and compared as text. A direction such as
            // "displayName desc", which Graph accepts, names no field here, so every key is empty
            // and the stable sort keeps insertion order.
            all.sort(Comparator.comparing((JsonObject c) -> c.has(order) && !c.get(order).isJsonNull()
                    ? c.get(order).getAsString() : ""));
        }
        int skip = query.containsKey("$skip") ? Integer.parseInt(query.get("$skip")) : 0;
        int top = query.containsKey("$top") ? Integer.parseInt(query.get("$top")) : all.size();
        int from = Math.min(skip, all.size());
        int to = Math.min(all.size(), from + Math.max(top, 0));
        return all.subList(from, to);
    }

    private static JsonObject page(List<JsonObject> values) {
        JsonArray array = new JsonArray();
        for (JsonObject v : values) {
            array.add(v);
        }
        JsonObject page = new JsonObject();
        page.add("value", array);
        return page;
    }

    private static JsonObject error(String code, String message) {
        JsonObject inner = new JsonObject();
        inner.addProperty("code", code);
        inner.addProperty("message", message);
        JsonObject error = new JsonObject();
        error.add("error", inner);
        return error;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) {
            return result;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return result;
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

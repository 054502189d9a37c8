package com.drabeza.playkids.talk.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Quiver family and contacts REST API on 127.0.0.1:8282, where the app's
 * quiver_server_url points. The family graph lives in memory: supervisors (parents, keyed by their
 * chat user id, found by email), their subordinates (children), contacts between supervisors with
 * a status (pending, connected, blocked), invites by email and push-moderation logins. Every call
 * needs the X-Kiwi-Token and X-Kiwi-Email headers (401 without). A search for an email with no
 * supervisor answers 493, as the app expects; unknown ids answer 404, duplicates 409, bad bodies
 * 400.
 */
public class QuiverServer {
    public static final int PORT = 8282;
    public static final int NOT_A_GRAPH_USER = 493;

    private static final Gson GSON = new Gson();

    /** A supervisor or a subordinate: a node of the family graph. */
    static class Node {
        String graph_id;
        String application_id;
        String chat_id;
        String name;
        String email;
        JsonObject user_settings;
        JsonObject push_information;
        transient Map<String, Node> subordinates = new LinkedHashMap<>();
    }

    /** A contact between two supervisors, asked for by requester. */
    static class Contact {
        String requester;
        String receiver;
        String status;
    }

    private final Map<String, Node> supervisors = new LinkedHashMap<>();
    private final List<Contact> contacts = new ArrayList<>();
    /** Invites to emails that have no supervisor yet: email to requester graph ids. */
    private final Map<String, List<String>> invites = new LinkedHashMap<>();
    /** Push-moderation logins: graph id to the install id last logged in. */
    private final Map<String, String> logins = new LinkedHashMap<>();
    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Stops it; a server that never started has nothing to stop. */
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The install id last logged in for a graph id, or null. */
    public synchronized String loginOf(String graphId) {
        return logins.get(graphId);
    }

    /** The names of a supervisor's subordinates, oldest first. */
    public synchronized List<String> subordinateNames(String graphId) {
        List<String> names = new ArrayList<>();
        for (Node child : supervisors.get(graphId).subordinates.values()) {
            names.add(child.name);
        }
        return names;
    }

    /** The graph ids that invited an email which has no supervisor yet. */
    public synchronized List<String> invitesTo(String email) {
        return invites.getOrDefault(email.toLowerCase(), new ArrayList<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        Object body = null;
        try {
            String token = exchange.getRequestHeaders().getFirst("X-Kiwi-Token");
            String email = exchange.getRequestHeaders().getFirst("X-Kiwi-Email");
            if (token == null || token.isEmpty() || email == null || email.isEmpty()) {
                status = 401;
            } else {
                Object[] result;
                synchronized (this) {
                    result = route(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                            query(exchange.getRequestURI().getRawQuery()), read(exchange), email);
                }
                status = (Integer) result[0];
                body = result[1];
            }
        } catch (RuntimeException e) {
            status = 400;
        }
        byte[] bytes = body == null ? new byte[0] : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object[] route(String method, String path, Map<String, List<String>> query, JsonElement in,
                           String callerEmail) {
        String[] p = path.replaceAll("/+$", "").split("/");
        String head = p.length > 1 ? p[1] : "";
        if (head.equals("supervisor")) {
            if (p.length == 2 && method.equals("GET")) {
                Node found = bySupervisorEmail(first(query, "email_search"));
                return found == null ? answer(NOT_A_GRAPH_USER) : answer(200, supervisorJson(found));
            }
            if (p.length == 2 && method.equals("POST")) {
                return createSupervisor(in.getAsJsonObject(), callerEmail);
            }
            Node supervisor = supervisors.get(p[2]);
            if (p.length == 3 && method.equals("PUT")) {
                return updateSupervisor(p[2], supervisor, in.getAsJsonObject(), callerEmail);
            }
            if (supervisor == null) {
                return answer(404);
            }
            if (p.length == 3 && method.equals("GET")) {
                return answer(200, supervisorJson(supervisor));
            }
            if (p.length == 4 && p[3].equals("subordinates")) {
                return subordinates(method, supervisor, in, query);
            }
            if (p.length >= 4 && p[3].equals("subordinate")) {
                return subordinate(method, supervisor, p.length == 5 ? p[4] : null, in);
            }
        } else if (head.equals("contacts") && method.equals("GET") && p.length >= 3) {
            Node user = supervisors.get(p[2]);
            if (user == null) {
                return answer(404);
            }
            boolean withSubordinates = p.length >= 4 && p[3].equals("subordinates");
            String status = p.length == 5 ? p[4] : p.length == 4 && !withSubordinates ? p[3] : null;
            return answer(200, contactList(user, withSubordinates, status));
        } else if (head.equals("contact")) {
            return contact(method, method.equals("DELETE") ? null : in.getAsJsonObject(), query);
        } else if (head.equals("invite") && p.length == 2 && method.equals("POST")) {
            return invite(in.getAsJsonObject());
        } else if (path.equals("/push_moderation/login") && method.equals("PUT")) {
            JsonObject login = in.getAsJsonObject();
            String graphId = string(login, "graph_id");
            if (!supervisors.containsKey(graphId) && owner(graphId) == null) {
                return answer(404);
            }
            logins.put(graphId, string(login, "install_id"));
            return answer(200);
        }
        return answer(404);
    }

    private Object[] createSupervisor(JsonObject in, String callerEmail) {
        String graphId = string(in, "chat_id");
        if (graphId == null || string(in, "name") == null) {
            return answer(400);
        }
        if (supervisors.containsKey(graphId) || bySupervisorEmail(callerEmail) != null) {
            return answer(409);
        }
        Node node = new Node();
        node.graph_id = graphId;
        node.chat_id = graphId;
        node.application_id = string(in, "application_id");
        node.email = callerEmail;
        apply(node, in);
        addSupervisor(node);
        return answer(201);
    }

    /** Updates a supervisor; the first update of an unknown id creates it for the caller's email. */
    private Object[] updateSupervisor(String graphId, Node supervisor, JsonObject in, String callerEmail) {
        if (supervisor == null) {
            Node other = bySupervisorEmail(callerEmail);
            if (other != null) {
                return answer(409);
            }
            supervisor = new Node();
            supervisor.graph_id = graphId;
            supervisor.chat_id = graphId;
            supervisor.email = callerEmail;
            apply(supervisor, in);
            addSupervisor(supervisor);
        } else {
            apply(supervisor, in);
        }
        return answer(200);
    }

    private void addSupervisor(Node node) {
        supervisors.put(node.graph_id, node);
        // invites sent to this email before it had a supervisor become pending contacts
        List<String> waiting = invites.remove(node.email.toLowerCase());
        if (waiting != null) {
            for (String requester : waiting) {
                connect(requester, node.graph_id, "pending");
            }
        }
    }

    private Object[] subordinates(String method, Node supervisor, JsonElement in, Map<String, List<String>> query) {
        if (method.equals("GET")) {
            List<JsonObject> list = new ArrayList<>();
            for (Node child : supervisor.subordinates.values()) {
                list.add(subordinateJson(child));
            }
            return answer(200, list);
        }
        if (method.equals("POST")) {
            List<JsonObject> created = new ArrayList<>();
            for (JsonElement each : in.getAsJsonArray()) {
                created.add(addSubordinate(supervisor, each.getAsJsonObject()));
            }
            return answer(200, created);
        }
        if (method.equals("PUT")) {
            JsonArray list = in.getAsJsonArray();
            for (JsonElement each : list) {
                if (!supervisor.subordinates.containsKey(string(each.getAsJsonObject(), "graph_id"))) {
                    return answer(404);
                }
            }
            for (JsonElement each : list) {
                JsonObject child = each.getAsJsonObject();
                apply(supervisor.subordinates.get(string(child, "graph_id")), child);
            }
            return answer(200);
        }
        if (method.equals("DELETE")) {
            List<String> ids = query.get("graph_id");
            if (ids == null) {
                return answer(400);
            }
            for (String id : ids) {
                if (!supervisor.subordinates.containsKey(id)) {
                    return answer(404);
                }
            }
            for (String id : ids) {
                supervisor.subordinates.remove(id);
            }
            return answer(200);
        }
        return answer(405);
    }

    private Object[] subordinate(String method, Node supervisor, String id, JsonElement in) {
        if (id == null) {
            return method.equals("POST") ? answer(200, addSubordinate(supervisor, in.getAsJsonObject())) : answer(405);
        }
        Node child = supervisor.subordinates.get(id);
        if (child == null) {
            return answer(404);
        }
        if (method.equals("PUT")) {
            apply(child, in.getAsJsonObject());
            return answer(200);
        }
        if (method.equals("DELETE")) {
            supervisor.subordinates.remove(id);
            return answer(200);
        }
        return answer(405);
    }

    private JsonObject addSubordinate(Node supervisor, JsonObject in) {
        if (string(in, "name") == null) {
            throw new IllegalArgumentException("a subordinate needs a name");
        }
        Node child = new Node();
        child.graph_id = UUID.randomUUID().toString();
        apply(child, in);
        supervisor.subordinates.put(child.graph_id, child);
        JsonObject created = new JsonObject();
        created.addProperty("graph_id", child.graph_id);
        created.addProperty("external_id", string(in, "external_id"));
        return created;
    }

    private Object[] contact(String method, JsonObject in, Map<String, List<String>> query) {
        String requester = in != null ? string(in, "requester_graph_id") : first(query, "requester_graph_id");
        String receiver = in != null ? string(in, "receiver_graph_id") : first(query, "receiver_graph_id");
        if (!supervisors.containsKey(requester) || !supervisors.containsKey(receiver)) {
            return answer(404);
        }
        Contact existing = contactOf(requester, receiver);
        if (method.equals("POST")) {
            if (existing != null || requester.equals(receiver)) {
                return answer(409);
            }
            connect(requester, receiver, "pending");
            return answer(200);
        }
        if (existing == null) {
            return answer(404);
        }
        if (method.equals("PUT")) {
            String status = string(in, "status");
            if (!"connected".equals(status) && !"pending".equals(status) && !"blocked".equals(status)) {
                return answer(400);
            }
            existing.status = status;
            return answer(200);
        }
        if (method.equals("DELETE")) {
            contacts.remove(existing);
            return answer(200);
        }
        return answer(405);
    }

    private Object[] invite(JsonObject in) {
        String requester = string(in, "requester_graph_id");
        String email = string(in, "email");
        if (!supervisors.containsKey(requester)) {
            return answer(404);
        }
        if (email == null || !email.contains("@")) {
            return answer(400);
        }
        Node invited = bySupervisorEmail(email);
        if (invited == null) {
            List<String> waiting = invites.computeIfAbsent(email.toLowerCase(), k -> new ArrayList<>());
            if (!waiting.contains(requester)) {
                waiting.add(requester);
            }
            return answer(200);
        }
        if (invited.graph_id.equals(requester) || contactOf(requester, invited.graph_id) != null) {
            return answer(409);
        }
        connect(requester, invited.graph_id, "pending");
        return answer(200);
    }

    /**
     * The contacts of a supervisor. With subordinates it is the caller's whole graph: the
     * supervisor itself comes first (connected, with its own children), then each contact with
     * theirs.
     */
    private JsonObject contactList(Node user, boolean withSubordinates, String status) {
        JsonArray list = new JsonArray();
        if (withSubordinates && (status == null || status.equals("connected"))) {
            list.add(entry(user, "connected", false, true));
        }
        for (Contact contact : contacts) {
            boolean asker = contact.requester.equals(user.graph_id);
            if ((!asker && !contact.receiver.equals(user.graph_id))
                    || (status != null && !status.equals(contact.status))) {
                continue;
            }
            // requester: true when the listed contact is the one who asked for the connection
            list.add(entry(supervisors.get(asker ? contact.receiver : contact.requester), contact.status, !asker, withSubordinates));
        }
        JsonObject response = new JsonObject();
        response.add("contacts", list);
        return response;
    }

    private static JsonObject entry(Node other, String status, boolean requester, boolean withSubordinates) {
        JsonObject entry = new JsonObject();
        entry.addProperty("graph_id", other.graph_id);
        entry.addProperty("name", other.name);
        entry.addProperty("status", status);
        entry.addProperty("requester", requester);
        entry.add("user_settings", other.user_settings);
        if (withSubordinates) {
            JsonArray children = new JsonArray();
            for (Node child : other.subordinates.values()) {
                JsonObject each = subordinateJson(child);
                each.addProperty("status", status);
                children.add(each);
            }
            entry.add("subordinates", children);
        }
        return entry;
    }

    private void connect(String requester, String receiver, String status) {
        Contact contact = new Contact();
        contact.requester = requester;
        contact.receiver = receiver;
        contact.status = status;
        contacts.add(contact);
    }

    private Contact contactOf(String one, String other) {
        for (Contact contact : contacts) {
            if ((contact.requester.equals(one) && contact.receiver.equals(other))
                    || (contact.requester.equals(other) && contact.receiver.equals(one))) {
                return contact;
            }
        }
        return null;
    }

    private Node bySupervisorEmail(String email) {
        for (Node node : supervisors.values()) {
            if (email != null && email.equalsIgnoreCase(node.email)) {
                return node;
            }
        }
        return null;
    }

    private Node owner(String subordinateId) {
        for (Node node : supervisors.values()) {
            if (node.subordinates.containsKey(subordinateId)) {
                return node;
            }
        }
        return null;
    }

    private static void apply(Node node, JsonObject in) {
        if (string(in, "name") != null) {
            node.name = string(in, "name");
        }
        if (in.has("user_settings") && in.get("user_settings").isJsonObject()) {
            node.user_settings = in.getAsJsonObject("user_settings");
        }
        if (in.has("push_information") && in.get("push_information").isJsonObject()) {
            node.push_information = in.getAsJsonObject("push_information");
        }
    }

    private static JsonObject supervisorJson(Node node) {
        return GSON.toJsonTree(node).getAsJsonObject();
    }

    private static JsonObject subordinateJson(Node child) {
        JsonObject json = new JsonObject();
        json.addProperty("graph_id", child.graph_id);
        json.addProperty("name", child.name);
        json.add("user_settings", child.user_settings);
        return json;
    }

    private static String string(JsonObject in, String key) {
        JsonElement value = in.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Object[] answer(int status) {
        return new Object[] {status, null};
    }

    private static Object[] answer(int status, Object body) {
        return new Object[] {status, body};
    }

    private static String first(Map<String, List<String>> query, String key) {
        List<String> values = query.get(key);
        return values == null ? null : values.get(0);
    }

    private static Map<String, List<String>> query(String raw) throws IOException {
        Map<String, List<String>> query = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                query.computeIfAbsent(URLDecoder.decode(pair.substring(0, at), "UTF-8"), k -> new ArrayList<>())
                        .add(URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static JsonElement read(HttpExchange exchange) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader);
        }
    }
}

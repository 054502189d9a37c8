package com.drabeza.chat.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the Potsdam REST API (under /2.0) that PotsdamApiClient calls: registration of main
 * and child accounts (start, then confirm with a CSR that is signed into the client certificate),
 * push token, contacts and profiles. Success is HTTP 200 with JSON; failures carry
 * {"status", "error", "error_message"}.
 */
final class PotsdamRestApi implements HttpHandler {

    private final ChatServer mServer;

    PotsdamRestApi(ChatServer server) {
        mServer = server;
    }

    private static final class Failure extends Exception {
        final int status;
        final String error;

        Failure(int status, String error, String message) {
            super(message);
            this.status = status;
            this.error = error;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/2\\.0", "");
        String method = exchange.getRequestMethod();
        String body = new String(MediaFileStore.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        JsonElement reply;
        int status = 200;
        try {
            JsonObject request = body.isEmpty() ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject();
            synchronized (mServer) {
                reply = route(exchange, method, path, request);
            }
        } catch (Failure failure) {
            status = failure.status;
            JsonObject error = new JsonObject();
            error.addProperty("status", failure.status);
            error.addProperty("error", failure.error);
            error.addProperty("error_message", failure.getMessage());
            reply = error;
        } catch (RuntimeException e) {
            status = 400;
            JsonObject error = new JsonObject();
            error.addProperty("status", 400);
            error.addProperty("error", "MISSING_PARAMETERS");
            error.addProperty("error_message", String.valueOf(e.getMessage()));
            reply = error;
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JsonElement route(HttpExchange exchange, String method, String path, JsonObject request) throws Failure {
        if ("POST".equals(method) && path.equals("/pre_register/subordinate")) {
            return startSubordinate(supervisor(exchange), request);
        } else if ("POST".equals(method) && path.equals("/register/subordinate")) {
            // The library sends the child's (still empty) token here, so the body's supervisor
            // user id is what ties the child to its pre-registration.
            ChatServer.Account child = mServer.accounts.get(request.getAsJsonObject("user").get("user_id").getAsString());
            if (child == null || !child.supervisorId.equals(string(request, "supervisor_user_id"))) {
                throw new Failure(401, "UNAUTHORIZED", "not a child of this supervisor");
            }
            return confirm(request.getAsJsonObject("user"), null);
        } else if ("POST".equals(method) && path.startsWith("/register/")) {
            return start(request);
        } else if ("POST".equals(method) && path.equals("/register")) {
            JsonObject email = request.getAsJsonObject("email");
            return confirm(request.getAsJsonObject("user"), email != null ? string(email, "name") : null);
        } else if ("PUT".equals(method) && path.equals("/installs/push_token")) {
            authorized(exchange);
            return new JsonObject();
        } else if ("GET".equals(method) && path.startsWith("/contacts/")) {
            return contacts(authorized(exchange));
        } else if (path.startsWith("/profiles/")) {
            authorized(exchange);
            ChatServer.Account account = mServer.accounts.get(path.substring("/profiles/".length()));
            if (account == null) {
                throw new Failure(404, "NOT_FOUND", "no such user");
            }
            if ("PUT".equals(method)) {
                account.name = string(request, "name");
                account.picture = string(request, "picture");
                return new JsonObject();
            }
            return profile(account);
        }
        throw new Failure(404, "NOT_FOUND", method + " " + path);
    }

    /** A main account is found by its e-mail; every start makes a new install. */
    private JsonObject start(JsonObject request) throws Failure {
        String email = string(request, "email");
        if (email == null) {
            throw new Failure(400, "MISSING_PARAMETERS", "email");
        }
        ChatServer.Account account = mServer.accountByEmail(email);
        boolean isNew = account == null;
        if (isNew) {
            account = new ChatServer.Account(UUID.randomUUID().toString());
            account.email = email;
            mServer.accounts.put(account.userId, account);
        }
        return newInstall(account, isNew);
    }

    /** A child's user id is its graph id. */
    private JsonObject startSubordinate(ChatServer.Account supervisor, JsonObject request) throws Failure {
        String graphId = string(request, "graph_id");
        if (graphId == null) {
            throw new Failure(400, "MISSING_PARAMETERS", "graph_id");
        }
        ChatServer.Account child = mServer.accounts.get(graphId);
        boolean isNew = child == null;
        if (isNew) {
            child = new ChatServer.Account(graphId);
            mServer.accounts.put(graphId, child);
        }
        child.supervisorId = supervisor.userId;
        return newInstall(child, isNew);
    }

    private JsonObject newInstall(ChatServer.Account account, boolean isNew) {
        String installId = UUID.randomUUID().toString();
        mServer.installOwners.put(installId, account.userId);
        JsonObject user = new JsonObject();
        user.addProperty("user_id", account.userId);
        user.addProperty("install_id", installId);
        user.addProperty("new_user", isNew);
        return user;
    }

    private JsonObject confirm(JsonObject register, String name) throws Failure {
        String userId = string(register, "user_id");
        String installId = string(register, "install_id");
        ChatServer.Account account = mServer.accounts.get(userId);
        if (account == null || !userId.equals(mServer.installOwners.get(installId))) {
            throw new Failure(400, "INVALID_USER_ID", "unknown user or install");
        }
        String certificate;
        try {
            certificate = mServer.issuer.issue(string(register, "csr"));
        } catch (Exception e) {
            throw new Failure(400, "CREDENTIAL_NOT_CREATED", "bad csr: " + e.getMessage());
        }
        if (name != null) {
            account.name = name;
        }
        if (account.authToken == null) {
            account.authToken = UUID.randomUUID().toString();
        }
        account.installs.add(installId);
        JsonObject credentials = new JsonObject();
        credentials.addProperty("broker_hostname", ChatServer.HOST);
        credentials.addProperty("broker_port", String.valueOf(ChatServer.BROKER_PORT));
        credentials.addProperty("crt", certificate);
        credentials.addProperty("auth_token", account.authToken);
        JsonObject user = new JsonObject();
        user.addProperty("user_id", userId);
        user.addProperty("install_id", installId);
        user.add("profile", profile(account));
        user.add("credentials", credentials);
        return user;
    }

    /** The family: the main account, its children, and the children's supervisor. */
    private JsonArray contacts(ChatServer.Account self) {
        String family = self.supervisorId != null ? self.supervisorId : self.userId;
        JsonArray contacts = new JsonArray();
        for (ChatServer.Account account : mServer.accounts.values()) {
            boolean inFamily = family.equals(account.userId) || family.equals(account.supervisorId);
            if (inFamily && account != self && account.authToken != null) {
                JsonObject contact = profile(account);
                contact.addProperty("user_id", account.userId);
                contacts.add(contact);
            }
        }
        return contacts;
    }

    private static JsonObject profile(ChatServer.Account account) {
        JsonObject profile = new JsonObject();
        profile.addProperty("name", account.name);
        profile.addProperty("picture", account.picture);
        return profile;
    }

    private ChatServer.Account authorized(HttpExchange exchange) throws Failure {
        ChatServer.Account account = mServer.accountByToken(exchange.getRequestHeaders().getFirst("X-Auth-Token"));
        if (account == null) {
            throw new Failure(401, "UNAUTHORIZED", "unknown auth token");
        }
        return account;
    }

    private ChatServer.Account supervisor(HttpExchange exchange) throws Failure {
        ChatServer.Account account = mServer.accountByToken(exchange.getRequestHeaders().getFirst("X-Supervisor-Auth-Token"));
        if (account == null) {
            throw new Failure(401, "UNAUTHORIZED", "unknown supervisor auth token");
        }
        return account;
    }

    static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}

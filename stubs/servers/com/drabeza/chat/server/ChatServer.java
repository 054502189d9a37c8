package com.drabeza.chat.server;

import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in for the chat service (the Potsdam REST API, the MQTT broker and the Kamikaze router
 * behind it) and for the media file store, all on this machine. start() brings them up on the
 * ports below, which the app's resources name (potsdam_server_url, potsdam_media_url); the
 * broker's host and port reach the app in the credentials of the register reply. State lives in
 * memory and ends with stop().
 */
public final class ChatServer {

    public static final String HOST = "127.0.0.1";
    public static final int REST_PORT = 8181;
    public static final int BROKER_PORT = 1883;
    public static final int MEDIA_PORT = 8182;

    private static ChatServer sRunning;

    final Map<String, Account> accounts = new HashMap<String, Account>();
    final Map<String, String> installOwners = new HashMap<String, String>();
    final Map<String, Group> groups = new HashMap<String, Group>();
    final CertificateIssuer issuer;

    private final HttpServer mRest;
    private final HttpServer mMedia;
    private final Server mBroker = new Server();
    private final KamikazeRouter mRouter;

    /** A chat user: an account of the main kind, or a child's (which names its supervisor). */
    static final class Account {
        final String userId;
        String email;
        String name;
        String picture;
        String supervisorId;
        String authToken;
        long lastSeen;
        final Set<String> installs = new LinkedHashSet<String>();
        final Set<String> muted = new LinkedHashSet<String>();

        Account(String userId) {
            this.userId = userId;
        }
    }

    static final class Group {
        final String id;
        final long createdAt;
        String subject;
        String imageUrl;
        final List<String> owners = new ArrayList<String>();
        final Set<String> participants = new LinkedHashSet<String>();

        Group(String id, long createdAt) {
            this.id = id;
            this.createdAt = createdAt;
        }
    }

    private ChatServer() throws Exception {
        issuer = new CertificateIssuer();
        mRouter = new KamikazeRouter(this, mBroker);
        mRest = HttpServer.create(new InetSocketAddress(HOST, REST_PORT), 0);
        mRest.createContext("/", new PotsdamRestApi(this));
        mMedia = HttpServer.create(new InetSocketAddress(HOST, MEDIA_PORT), 0);
        mMedia.createContext("/", new MediaFileStore());
    }

    /** Starts the servers unless they already run in this class loader. */
    public static synchronized void start() throws Exception {
        if (sRunning != null) {
            return;
        }
        ChatServer server = new ChatServer();
        Properties properties = new Properties();
        properties.setProperty("host", HOST);
        properties.setProperty("port", String.valueOf(BROKER_PORT));
        properties.setProperty("websocket_port", "disabled");
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("telemetry_enabled", "false");
        properties.setProperty("immediate_buffer_flush", "true");
        // MQTT's own limit (the largest remaining length), so that a video message's inline thumbnail fits
        properties.setProperty("netty.mqtt.message_size", "268435455");
        server.mBroker.startServer(new MemoryConfig(properties), Collections.singletonList(server.mRouter));
        server.mRest.start();
        server.mMedia.start();
        sRunning = server;
    }

    public static synchronized void stop() {
        if (sRunning != null) {
            sRunning.mRest.stop(0);
            sRunning.mMedia.stop(0);
            sRunning.mBroker.stopServer();
            sRunning = null;
        }
    }

    /** The running server, for tests that look at what it keeps. */
    public static ChatServer get() {
        return sRunning;
    }

    public synchronized Set<String> mutedConversations(String userId) {
        return new LinkedHashSet<String>(accounts.get(userId).muted);
    }

    public synchronized String nameOf(String userId) {
        return accounts.get(userId).name;
    }

    public synchronized String supervisorOf(String userId) {
        return accounts.get(userId).supervisorId;
    }

    public synchronized Set<String> groupParticipants(String groupId) {
        Group group = groups.get(groupId);
        return group == null ? null : new LinkedHashSet<String>(group.participants);
    }

    public synchronized String groupSubject(String groupId) {
        return groups.get(groupId).subject;
    }

    Account accountByToken(String token) {
        for (Account account : accounts.values()) {
            if (token != null && token.equals(account.authToken)) {
                return account;
            }
        }
        return null;
    }

    Account accountByEmail(String email) {
        for (Account account : accounts.values()) {
            if (email != null && email.equalsIgnoreCase(account.email)) {
                return account;
            }
        }
        return null;
    }
}

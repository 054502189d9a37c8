package com.drabeza.chat.server;

import com.drabeza.android.potsdam.mqtt.utils.MqttUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.moquette.broker.Server;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Kamikaze chat router inside the broker. It reads every package that a client
 * publishes on its write topic (MqttUtils' layout names the user and install), and answers on the
 * inbox topics: messages go to the recipients' installs with from, to, timestamp and source
 * (online, or kept as pending for an install that is offline until it sends get_pending), with a
 * monitored copy for the supervisor of a child taking part and a delivered receipt for the
 * sender; get_history, get_conversations, groups (create, modify, leave), typing, presence and
 * mute are answered from what it keeps.
 */
final class KamikazeRouter extends AbstractInterceptHandler {

    private final ChatServer mServer;
    private final Server mBroker;
    private final Map<String, String> mOnlineClients = new HashMap<String, String>();
    private final Map<String, String> mInstallApps = new HashMap<String, String>();
    private final Map<String, List<JsonObject>> mPending = new HashMap<String, List<JsonObject>>();
    private final List<JsonObject> mHistory = new ArrayList<JsonObject>();
    private long mLastTimestamp;

    KamikazeRouter(ChatServer server, Server broker) {
        mServer = server;
        mBroker = broker;
    }

    @Override
    public String getID() {
        return "kamikaze-router";
    }

    @Override
    public void onSessionLoopError(Throwable error) {
        error.printStackTrace();
    }

    @Override
    public void onSubscribe(InterceptSubscribeMessage message) {
        String[] topic = message.getTopicFilter().split("/");
        if (topic.length == 4 && "inbox".equals(topic[2])) {
            synchronized (mServer) {
                mOnlineClients.put(message.getClientID(), topic[3]);
                mInstallApps.put(topic[3], topic[1]);
            }
        }
    }

    @Override
    public void onDisconnect(InterceptDisconnectMessage message) {
        offline(message.getClientID());
    }

    @Override
    public void onConnectionLost(InterceptConnectionLostMessage message) {
        offline(message.getClientID());
    }

    private void offline(String clientId) {
        synchronized (mServer) {
            String installId = mOnlineClients.remove(clientId);
            ChatServer.Account account = installId != null ? mServer.accounts.get(mServer.installOwners.get(installId)) : null;
            if (account != null) {
                account.lastSeen = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onPublish(InterceptPublishMessage message) {
        String[] topic = message.getTopicName().split("/");
        if (topic.length != 5 || !"outbox".equals(topic[2])) {
            return;
        }
        try {
            JsonObject pkg = new JsonParser().parse(message.getPayload().toString(StandardCharsets.UTF_8)).getAsJsonObject();
            synchronized (mServer) {
                mInstallApps.put(topic[4], topic[1]);
                handle(topic[3], topic[4], pkg);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void handle(String userId, String installId, JsonObject pkg) {
        String to = PotsdamRestApi.string(pkg, "to");
        JsonObject payload = pkg.has("payload") && pkg.get("payload").isJsonObject() ? pkg.getAsJsonObject("payload") : null;
        ChatServer.Account sender = mServer.accounts.get(userId);
        if (sender == null || !sender.installs.contains(installId)) {
            return;
        }
        sender.lastSeen = System.currentTimeMillis();
        String type = PotsdamRestApi.string(pkg, "type");
        if ("message".equals(type)) {
            message(userId, to, payload);
        } else if ("delivered".equals(type) || "message_action".equals(type)) {
            ChatServer.Group group = mServer.groups.get(to);
            for (String recipient : group != null ? group.participants : setOf(to)) {
                if (!recipient.equals(userId)) {
                    toUser(recipient, envelope(type, userId, to, payload), "delivered".equals(type));
                }
            }
        } else if ("get_pending".equals(type)) {
            List<JsonObject> pending = mPending.remove(installId);
            for (JsonObject stored : pending != null ? pending : new ArrayList<JsonObject>()) {
                publish(installId, withSource(stored, "pending"));
                receipt(stored);
            }
        } else if ("get_history".equals(type)) {
            history(userId, installId, to, payload);
        } else if ("get_conversations".equals(type)) {
            conversations(userId, installId, payload);
        } else if ("get_presence".equals(type)) {
            ChatServer.Account target = mServer.accounts.get(to);
            if (target != null) {
                JsonObject presence = new JsonObject();
                presence.addProperty("status", isOnline(target) ? "online" : "offline");
                presence.addProperty("last_sync_timestamp", target.lastSeen);
                publish(installId, envelope("presence", to, userId, presence));
            }
        } else if ("mute_conversation".equals(type)) {
            sender.muted.add(to);
        } else if ("unmute_conversation".equals(type)) {
            sender.muted.remove(to);
        } else if ("create_group".equals(type)) {
            ChatServer.Group group = new ChatServer.Group(to, timestamp());
            group.owners.add(userId);
            mServer.groups.put(to, group);
            modify(group, userId, payload, "participants", null);
        } else if ("modify_group".equals(type) && mServer.groups.containsKey(to)) {
            modify(mServer.groups.get(to), userId, payload, "added_participants", "removed_participants");
        } else if ("leave_group".equals(type) && mServer.groups.containsKey(to)) {
            ChatServer.Group group = mServer.groups.get(to);
            group.participants.remove(userId);
            toUser(userId, envelope("leave_group", userId, to, null), false);
            for (String participant : group.participants) {
                toUser(participant, envelope("group", userId, to, groupInfo(group)), true);
            }
        }
    }

    private void message(String from, String to, JsonObject payload) {
        JsonObject message = envelope("message", from, to, payload);
        mHistory.add(message);
        ChatServer.Group group = mServer.groups.get(to);
        if (group != null) {
            for (String participant : group.participants) {
                if (!participant.equals(from)) {
                    toUser(participant, message, true);
                }
            }
            return;
        }
        if (toUser(to, message, true)) {
            receipt(message);
        }
        Set<String> supervisors = new LinkedHashSet<String>();
        for (String party : new String[] {from, to}) {
            ChatServer.Account account = mServer.accounts.get(party);
            if (account != null && account.supervisorId != null && !account.supervisorId.equals(from)
                    && !account.supervisorId.equals(to)) {
                supervisors.add(account.supervisorId);
            }
        }
        for (String supervisor : supervisors) {
            JsonObject copy = message.deepCopy();
            copy.addProperty("monitored", true);
            toUser(supervisor, copy, true);
        }
    }

    /** Tells the sender of a chat message that it reached the recipient's device. */
    private void receipt(JsonObject message) {
        if ("message".equals(PotsdamRestApi.string(message, "type")) && !message.get("monitored").getAsBoolean()
                && !mServer.groups.containsKey(PotsdamRestApi.string(message, "to"))) {
            JsonObject id = new JsonObject();
            id.add("id", message.getAsJsonObject("payload").get("id"));
            String sender = PotsdamRestApi.string(message, "from");
            toUser(sender, envelope("delivered", PotsdamRestApi.string(message, "to"), sender, id), true);
        }
    }

    private void modify(ChatServer.Group group, String userId, JsonObject payload, String added, String removed) {
        Set<String> removedUsers = new LinkedHashSet<String>();
        if (payload != null) {
            if (payload.has("subject")) {
                group.subject = PotsdamRestApi.string(payload, "subject");
            }
            if (payload.has("image_url")) {
                group.imageUrl = PotsdamRestApi.string(payload, "image_url");
            }
            for (JsonElement user : payload.has(added) ? payload.getAsJsonArray(added) : new JsonArray()) {
                group.participants.add(user.getAsString());
            }
            for (JsonElement user : removed != null && payload.has(removed) ? payload.getAsJsonArray(removed) : new JsonArray()) {
                if (group.participants.remove(user.getAsString())) {
                    removedUsers.add(user.getAsString());
                }
            }
        }
        group.participants.add(group.owners.get(0));
        for (String participant : group.participants) {
            toUser(participant, envelope("group", userId, group.id, groupInfo(group)), true);
        }
        for (String user : removedUsers) {
            toUser(user, envelope("leave_group", userId, group.id, null), true);
        }
    }

    /**
     * The conversation of from_target (else the requester) with to_target (else the package's
     * recipient), before or after a time, newest max_result of them; monitored when the requester
     * is not one of the two.
     */
    private void history(String userId, String installId, String to, JsonObject payload) {
        String subject = payload != null && payload.has("from_target") ? PotsdamRestApi.string(payload, "from_target") : userId;
        String peer = payload != null && payload.has("to_target") ? PotsdamRestApi.string(payload, "to_target") : to;
        boolean before = payload == null || !"after".equals(PotsdamRestApi.string(payload, "direction"));
        Long time = payload != null && payload.has("timestamp") ? payload.get("timestamp").getAsLong() : null;
        int max = payload != null && payload.has("max_result") ? payload.get("max_result").getAsInt() : Integer.MAX_VALUE;
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject message : mHistory) {
            String from = PotsdamRestApi.string(message, "from");
            String target = PotsdamRestApi.string(message, "to");
            long timestamp = message.get("timestamp").getAsLong();
            boolean inConversation = mServer.groups.containsKey(peer) ? peer.equals(target)
                    : (subject.equals(from) && peer.equals(target)) || (peer.equals(from) && subject.equals(target));
            if (inConversation && (time == null || (before ? timestamp < time : timestamp > time))) {
                found.add(message);
            }
        }
        List<JsonObject> reply = before ? found.subList(Math.max(0, found.size() - max), found.size())
                : found.subList(0, Math.min(max, found.size()));
        for (JsonObject message : reply) {
            JsonObject copy = withSource(message, "history");
            copy.addProperty("monitored", !subject.equals(userId));
            publish(installId, copy);
        }
    }

    private void conversations(String userId, String installId, JsonObject payload) {
        String subject = payload != null && payload.has("from_target") ? PotsdamRestApi.string(payload, "from_target") : userId;
        JsonArray types = payload != null && payload.has("conversation_types") ? payload.getAsJsonArray("conversation_types") : new JsonArray();
        JsonArray items = new JsonArray();
        if (types.size() == 0 || types.toString().contains("\"chat\"")) {
            Set<String> peers = new LinkedHashSet<String>();
            for (JsonObject message : mHistory) {
                String from = PotsdamRestApi.string(message, "from");
                String to = PotsdamRestApi.string(message, "to");
                if (!mServer.groups.containsKey(to) && (subject.equals(from) || subject.equals(to))) {
                    peers.add(subject.equals(from) ? to : from);
                }
            }
            for (String peer : peers) {
                JsonObject item = new JsonObject();
                item.addProperty("user_id", peer);
                item.addProperty("conversation_type", "chat");
                items.add(item);
            }
        }
        if (types.size() == 0 || types.toString().contains("\"group\"")) {
            for (ChatServer.Group group : mServer.groups.values()) {
                if (group.participants.contains(subject)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("conversation_type", "group");
                    item.add("group_info", groupInfo(group));
                    items.add(item);
                }
            }
        }
        JsonObject conversations = new JsonObject();
        conversations.add("items", items);
        JsonObject reply = envelope("conversations", subject, userId, conversations);
        reply.addProperty("monitored", !subject.equals(userId));
        publish(installId, reply);
    }

    private JsonObject groupInfo(ChatServer.Group group) {
        JsonObject info = new JsonObject();
        info.addProperty("group_id", group.id);
        info.addProperty("created_at", group.createdAt);
        info.addProperty("subject", group.subject);
        info.addProperty("image_url", group.imageUrl);
        JsonArray owners = new JsonArray();
        for (String owner : group.owners) {
            owners.add(owner);
        }
        JsonArray participants = new JsonArray();
        for (String participant : group.participants) {
            participants.add(participant);
        }
        info.add("owners", owners);
        info.add("participants", participants);
        return info;
    }

    /**
     * Sends to every install of the user: now to those online, later (get_pending) to the others
     * when keep is set. Returns whether an install got it now.
     */
    private boolean toUser(String userId, JsonObject pkg, boolean keep) {
        ChatServer.Account account = mServer.accounts.get(userId);
        boolean sent = false;
        for (String installId : account != null ? account.installs : new LinkedHashSet<String>()) {
            if (mOnlineClients.containsValue(installId)) {
                publish(installId, withSource(pkg, "online"));
                sent = true;
            } else if (keep) {
                if (!mPending.containsKey(installId)) {
                    mPending.put(installId, new ArrayList<JsonObject>());
                }
                mPending.get(installId).add(pkg);
            }
        }
        return sent;
    }

    private boolean isOnline(ChatServer.Account account) {
        for (String installId : account.installs) {
            if (mOnlineClients.containsValue(installId)) {
                return true;
            }
        }
        return false;
    }

    private void publish(String installId, JsonObject pkg) {
        String topic = MqttUtils.createReadTopicInbox(mInstallApps.get(installId), installId);
        mBroker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false).qos(MqttQoS.AT_LEAST_ONCE)
                .payload(Unpooled.copiedBuffer(pkg.toString(), StandardCharsets.UTF_8)).build(), getID());
    }

    private JsonObject envelope(String type, String from, String to, JsonObject payload) {
        JsonObject pkg = new JsonObject();
        pkg.addProperty("type", type);
        pkg.addProperty("from", from);
        pkg.addProperty("to", to);
        pkg.addProperty("timestamp", timestamp());
        pkg.addProperty("monitored", false);
        if (payload != null) {
            pkg.add("payload", payload);
        }
        return pkg;
    }

    /** Milliseconds, strictly increasing, so history order and "before" are exact. */
    private long timestamp() {
        mLastTimestamp = Math.max(mLastTimestamp + 1, System.currentTimeMillis());
        return mLastTimestamp;
    }

    private static JsonObject withSource(JsonObject pkg, String source) {
        JsonObject copy = pkg.deepCopy();
        copy.addProperty("source", source);
        return copy;
    }

    private static Set<String> setOf(String value) {
        Set<String> set = new LinkedHashSet<String>();
        set.add(value);
        return set;
    }
}

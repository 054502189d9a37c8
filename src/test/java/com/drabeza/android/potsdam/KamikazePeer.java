package com.drabeza.android.potsdam;

import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.drabeza.android.potsdam.api.PotsdamApiCallback;
import com.drabeza.android.potsdam.api.PotsdamApiClient;
import com.drabeza.android.potsdam.api.bean.UserRegister;
import com.drabeza.android.potsdam.api.bean.register.ConfirmRegisterBody;
import com.drabeza.android.potsdam.api.bean.register.Email;
import com.drabeza.android.potsdam.api.bean.register.StartUserRegister;
import com.drabeza.android.potsdam.bean.RegisterType;
import com.drabeza.android.potsdam.bean.User;
import com.drabeza.android.potsdam.mqtt.utils.MqttUtils;
import com.drabeza.android.potsdam.utils.http.PotsdamResponse;
import com.drabeza.chat.kamikaze.crypto.cert.CertificateAuthority;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The other user of a chat test (B when the library is A, or the reverse): registered through the
 * REST API like any client, then a plain MQTT client on the wire protocol.
 */
public final class KamikazePeer implements MqttCallback {

    /**
     * Public so tests can address messages to this peer and compare sender ids against it.
     */
    public final String userId;
    private final String installId;
    private final String appId;
    /**
     * Filled on the MQTT callback thread and drained by next on the test thread; the blocking
     * queue carries packages safely between the two.
     */
    private final LinkedBlockingQueue<JsonObject> mInbox = new LinkedBlockingQueue<JsonObject>();
    private MqttClient mClient;

    private KamikazePeer(String userId, String installId, String appId) {
        this.userId = userId;
        this.installId = installId;
        this.appId = appId;
    }

    public static KamikazePeer register(Context context, String email) {
        // A one-slot array lets the anonymous callback store its result; a failure leaves the slot
        // as it was.
        final User[] user = new User[1];
        PotsdamApiCallback<User> callback = new PotsdamApiCallback<User>() {
            public void success(User result) {
                user[0] = result;
            }

            public void failure(PotsdamResponse response) {
            }
        };
        PotsdamApiClient api = new PotsdamApiClient(context);
        api.startRegistration(RegisterType.EMAIL, new StartUserRegister.EmailRegisterBuilder(email, "peer", null).build(), callback);
        // Read straight after the call, so this relies on startRegistration having run the
        // callback before returning; if it failed, user[0] is still null here and this line
        // throws.
        String userId = user[0].userId();
        String installId = user[0].installId();
        String appId = context.getString(R.string.potsdam_application_id);
        String csr = new CertificateAuthority().createCSR(userId, installId, appId).csrBase64();
        api.confirmRegistration(new ConfirmRegisterBody(new Email("token", email, email),
                new UserRegister(userId, installId, csr), appId), callback);
        // A failed confirm leaves the start-step User in user[0], so the check is on its
        // credentials rather than on user[0] itself.
        assertNotNull(user[0].credentials());
        return new KamikazePeer(userId, installId, appId);
    }

    public KamikazePeer connect() throws Exception {
        mClient = new MqttClient("tcp://127.0.0.1:1883", MqttUtils.formatMqttClientId(installId), new MemoryPersistence());
        // The callback is set before connect and subscribe so that packages delivered right after
        // subscribing reach messageArrived.
        mClient.setCallback(this);
        mClient.connect();
        mClient.subscribe(MqttUtils.createReadTopicInbox(appId, installId), 1);
        return this;
    }

    public void disconnect() throws Exception {
        if (mClient != null && mClient.isConnected()) {
            mClient.disconnect();
        }
    }

    public void send(String json) throws Exception {
        // Published at QoS 1 and not retained, on the write topic built from this peer's app, user
        // and install ids.
        mClient.publish(MqttUtils.createWriteTopic(appId, userId, installId), json.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** Sends a text message to a user, as the library would; returns its id. */
    public String sendText(String to, String text) throws Exception {
        String id = UUID.randomUUID().toString();
        // The values are put into the JSON as they are, without escaping, so to and text must not
        // contain quotes or backslashes.
        send("{\"to\":\"" + to + "\",\"type\":\"message\",\"payload\":{\"id\":\"" + id
                + "\",\"message_type\":\"text\",\"conversation_type\":\"chat\",\"text\":\"" + text + "\"}}");
        return id;
    }

    /** The next package of that type in the inbox; fails after 20 seconds. */
    public JsonObject next(String type) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Each poll waits only for the time left before the shared deadline: after 15 s the next
        // poll waits at most 5 s, and once the deadline has passed poll returns null at once.
        // Packages of other types are taken off the queue and dropped.
        for (JsonObject pkg; (pkg = mInbox.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (type.equals(pkg.get("type").getAsString())) {
                return pkg;
            }
        }
        throw new AssertionError("no " + type + " package arrived");
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // Any payload that is not a JSON object makes getAsJsonObject throw here, on the MQTT
        // client's thread.
        mInbox.add(new JsonParser().parse(new String(message.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject());
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}

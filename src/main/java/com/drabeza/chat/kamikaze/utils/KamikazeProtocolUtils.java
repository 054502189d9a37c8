/*
 * Decodes one server package from JSON into a KamikazePackageResponse and attaches a typed payload
 * object. The string is first parsed into a tree so the raw "payload" element can be kept. The
 * whole object is then mapped onto the response, and the package type picks the class that the
 * payload element is mapped to. Errors while building the payload are logged and leave it
 * unassigned, while malformed JSON throws to the caller.
 */
package com.drabeza.chat.kamikaze.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePackageResponse;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadAudio;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadBase;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadConversationItems;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadDelivered;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadGroupCreate;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadImage;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadMessageAction;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadPresence;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadText;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadUserSettings;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadVideo;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadWelcome;
import com.drabeza.chat.kamikaze.enums.KamikazePayloadType;

import java.util.Locale;

public class KamikazeProtocolUtils {

    private static final String LOG_TAG = KamikazeProtocolUtils.class.getSimpleName();

    public static KamikazePackageResponse parseKamikazePayloadResponse(String packageString) {
        JsonParser parser = new JsonParser();
        // Throws if the text is not valid JSON or not a JSON object, because this step sits
        // outside the try block.
        JsonObject packageObject = parser.parse(packageString).getAsJsonObject();
        JsonElement jsonPayload = packageObject.get("payload");

        GsonBuilder builder = new GsonBuilder();
        // Payload type values go through EnumParserAdapter; other enums, including the package
        // type, use Gson's default mapping through their @SerializedName values.
        builder.registerTypeAdapter(KamikazePayloadType.class, new EnumParserAdapter());
        Gson gson = builder.create();

        KamikazePackageResponse response = gson.fromJson(packageObject, KamikazePackageResponse.class);

        try {
            KamikazePayloadBase payloadBase = null;

            // A null package type makes this switch throw, which the catch turns into a log entry
            // with no payload attached. Types without a case, such as GET_HISTORY, leave
            // payloadBase null.
            switch (response.type) {
                case PRESENCE:
                    payloadBase = gson.fromJson(jsonPayload, KamikazePayloadPresence.class);
                    break;
                case WELCOME:
                    payloadBase = gson.fromJson(jsonPayload, KamikazePayloadWelcome.class);
                    break;
                case MESSAGE_ACTION:
                    payloadBase = gson.fromJson(jsonPayload, KamikazePayloadMessageAction.class);
                    break;
                case MESSAGE:
                    JsonObject jsonObject = jsonPayload.getAsJsonObject();
                    KamikazePayloadType payloadType;
                    JsonElement type = jsonObject.get("message_type");
                    // Looked up by upper-cased constant name, so "image" selects IMAGE. A missing
                    // message_type or an unknown value throws and is caught below.
                    payloadType = KamikazePayloadType.valueOf(type.getAsString().toUpperCase(Locale.ROOT));

                    // Only the four content kinds are mapped; any other message_type, such as
                    // "delivered", leaves payloadBase null.
                    if (payloadType.equals(KamikazePayloadType.TEXT)) {
                        payloadBase = gson.fromJson(jsonPayload, KamikazePayloadText.class);
                    } else if (payloadType.equals(KamikazePayloadType.IMAGE)) {
                        payloadBase = gson.fromJson(jsonPayload, KamikazePayloadImage.class);
                    } else if (payloadType.equals(KamikazePayloadType.AUDIO)) {
                        payloadBase = gson.fromJson(jsonPayload, KamikazePayloadAudio.class);
                    } else if (payloadType.equals(KamikazePayloadType.VIDEO)) {
                        payloadBase = gson.fromJson(jsonPayload, KamikazePayloadVideo.class);
                    }

                    break;
                case DELIVERED:
                    payloadBase = gson.fromJson(jsonPayload, KamikazePayloadDelivered.class);
                    break;
                case GROUP:
                    // Group packages are read with the same payload class as group creation.
                    payloadBase = gson.fromJson(jsonPayload, KamikazePayloadGroupCreate.class);
                    break;
                case CONVERSATIONS:
                    payloadBase = gson.fromJson(jsonPayload, KamikazePayloadConversationItems.class);
                    break;
                case USER_SETTINGS:
                    payloadBase = gson.fromJson(jsonPayload, KamikazePayloadUserSettings.class);
                    break;
            }

            // Reached only when nothing above threw; after an exception the response is returned
            // without this assignment.
            response.payloadBase = payloadBase;
        } catch (Exception e) {
            Log.d(LOG_TAG, e.getMessage());
        }

        return response;
    }
}

package com.drabeza.playkids.talk.utils;

import android.util.Log;

import com.drabeza.android.potsdam.bean.chat.PotsdamMessage;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageText;
import com.drabeza.playkids.talk.model.PKTMessage;

/**
 * Turns the chat library's messages into the app's own.
 */
public class PKTMessageUtils {

    /**
     * A text message becomes a PKTMessage read from its JSON payload. Other kinds, and a payload
     * that is not the app's JSON, give null.
     */
    public static PKTMessage potsdamMessageToPKTMessage(PotsdamMessage message) {
        if (message instanceof PKTMessage) {
            return (PKTMessage) message;
        }
        if (!(message instanceof PotsdamMessageText)) {
            return null;
        }
        try {
            return new PKTMessage((PotsdamMessageText) message);
        } catch (RuntimeException e) {
            Log.w("PKTMessageUtils", "Not a message of this app: " + ((PotsdamMessageText) message).getText(), e);
            return null;
        }
    }
}

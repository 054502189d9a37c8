// Stand-in (Kiwi SDK): a user's feedback on the app, sent with KiwiSDK.feedback().track().
package com.drabeza.kiwi.sdk.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Feedback {

    private final JSONObject fields = new JSONObject();

    public Feedback withEmail(String email) {
        return with("email", email);
    }

    public Feedback withComment(String comment) {
        return with("comment", comment);
    }

    public Feedback withRecommend(int recommend) {
        return with("recommend", recommend);
    }

    public Feedback withLike(int like) {
        return with("like", like);
    }

    public Feedback withNeedResponse(boolean needResponse) {
        return with("need_response", needResponse);
    }

    public Feedback withExtraInfo(String extraInfo) {
        return with("extra_info", extraInfo);
    }

    private Feedback with(String name, Object value) {
        try {
            fields.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /** The fields set, as JSON; a null value is left out. */
    @Override
    public String toString() {
        return fields.toString();
    }
}

/*
 * Validates the email and password typed at login and sign-up; each boolean method and its message
 * form apply the same rules: a trimmed email matching Android's address pattern, and a password of
 * 6 to 30 characters with no space.
 */
package com.drabeza.playkids.talk.utils;

import android.content.Context;
import android.util.Patterns;

import com.drabeza.playkids.talk.R;

/**
 * Checks of the email and password typed on the login and sign-up screens. The message forms
 * return null for valid input, else the text to show.
 */
public class PKTInputValidation {

    /**
     * Both bounds are inclusive: 6 and 30 characters pass.
     */
    public static final int PASSWORD_MIN_LENGTH = 6;
    public static final int PASSWORD_MAX_LENGTH = 30;

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static String isEmailValidMessage(Context context, String email) {
        // An empty or spaces-only email gets its own message before the pattern is checked, e.g. "
        // " gives PKT_INPUT_EMAIL_EMPTY.
        if (email == null || email.trim().isEmpty()) {
            return context.getString(R.string.PKT_INPUT_EMAIL_EMPTY);
        }
        return isEmailValid(email) ? null : context.getString(R.string.PKT_INPUT_EMAIL_INVALID);
    }

    public static boolean isPasswordValid(String password) {
        return password != null && password.length() >= PASSWORD_MIN_LENGTH
                && password.length() <= PASSWORD_MAX_LENGTH && !password.contains(" ");
    }

    /**
     * Checks run in order short, long, space, so only the first broken rule is reported, e.g. a
     * 31-character password with a space is reported as too long.
     */
    public static String isPasswordValid(Context context, String password) {
        if (password == null || password.length() < PASSWORD_MIN_LENGTH) {
            return context.getString(R.string.PKT_INPUT_PASSWORD_TOO_SHORT, PASSWORD_MIN_LENGTH);
        }
        if (password.length() > PASSWORD_MAX_LENGTH) {
            return context.getString(R.string.PKT_INPUT_PASSWORD_TOO_LONG, PASSWORD_MAX_LENGTH);
        }
        return password.contains(" ") ? context.getString(R.string.PKT_INPUT_PASSWORD_SPACE) : null;
    }
}

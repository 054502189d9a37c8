package com.drabeza.android.feedback_controller_android.util;

import android.util.Patterns;

/**
 * Checks of what the feedback form's user types.
 */
public class ValidationUtils {

    /** True for an address of the form name@host.domain. */
    public boolean validateEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}

/*
 * Checks the static validators used by the login and sign-up screens: each boolean form reports
 * validity, while the context form returns null for valid input and otherwise the message the
 * screen shows.
 */
package com.drabeza.playkids.talk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The email and password rules of the login and sign-up screens, and the messages they show. */
@RunWith(RobolectricTestRunner.class)
public class InputValidationRulesTest {

    @Test
    public void emailsNeedAUserAndADomain() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(PKTInputValidation.isEmailValid("mum@family.com"));
        assertNull(PKTInputValidation.isEmailValidMessage(context, "mum@family.com"));
        // Input with a user but no domain, or a domain but no user, is rejected.
        assertFalse(PKTInputValidation.isEmailValid("mum@"));
        assertFalse(PKTInputValidation.isEmailValid("family.com"));
        assertEquals("Enter a valid email address", PKTInputValidation.isEmailValidMessage(context, "mum at family"));
        // A lone space counts as empty input, so it gets "Enter your email" rather than the
        // invalid-address message.
        assertEquals("Enter your email", PKTInputValidation.isEmailValidMessage(context, " "));
    }

    @Test
    public void passwordsHaveSixToThirtyCharactersAndNoSpace() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(PKTInputValidation.isPasswordValid("secret"));
        assertNull(PKTInputValidation.isPasswordValid(context, "secret"));
        // Five characters, one fewer than the minimum of six.
        assertFalse(PKTInputValidation.isPasswordValid("short"));
        assertEquals("The password needs at least 6 characters", PKTInputValidation.isPasswordValid(context, "short"));
        // Thirty-one characters, one more than the maximum of thirty.
        assertFalse(PKTInputValidation.isPasswordValid("x234567890123456789012345678901"));
        assertEquals("The password can have at most 30 characters",
                PKTInputValidation.isPasswordValid(context, "x234567890123456789012345678901"));
        // A space is rejected even when the length is within range.
        assertFalse(PKTInputValidation.isPasswordValid("two words"));
        assertEquals("The password cannot contain spaces", PKTInputValidation.isPasswordValid(context, "two words"));
    }
}

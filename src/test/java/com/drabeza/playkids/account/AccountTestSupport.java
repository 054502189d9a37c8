/*
 * Static helpers shared by the account tests. initializeSdk resets the SDK's static state by
 * reflection and initializes it again against the current test application. waitUntil is the one
 * way the tests wait: it advances the main looper and sleeps briefly until a condition holds. The
 * rest either wrap Robolectric activity handling, view search, typing and clicking, or turn the
 * SDK's callbacks into blocking calls (signUpAndIn, fetchAccount), each of which waits through
 * waitUntil.
 */
package com.drabeza.playkids.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabeza.playkids.account.business.PlaykidsAccountSDK;
import com.drabeza.playkids.account.business.bo.KiwiBOImpl;
import com.drabeza.playkids.account.business.callback.ResultCallback;
import com.drabeza.playkids.account.business.manager.AccountFlowManager;
import com.drabeza.playkids.account.business.manager.KiwiManager;
import com.drabeza.playkids.account.business.manager.ParentalGateManager;
import com.drabeza.playkids.account.business.manager.ProfilesFlowManager;
import com.drabeza.playkids.account.data.model.UserAccount;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** Starts the SDK afresh in each test's application, as the host app does, and waits for it. */
final class AccountTestSupport {

    /**
     * Must run before any SDK call in a test; a renamed field makes getDeclaredField throw,
     * failing every test.
     */
    static void initializeSdk() throws Exception {
        // The SDK keeps its state in statics, which outlive a test's application.
        for (String field : new String[]{"applicationContext", "childPreference", "theme", "themePath",
                "childPreferencePath", "preferenceApplicationID", "analyticsEventLogger", "country", "language"}) {
            set(PlaykidsAccountSDK.class, field, null);
        }
        set(PlaykidsAccountSDK.class, "sdkInitialized", false);
        set(KiwiManager.class, "kiwiSDK", null);
        // Each of these managers keeps a static callbackManager that would otherwise hold
        // callbacks from an earlier test.
        for (Class<?> manager : new Class<?>[]{AccountFlowManager.class, ParentalGateManager.class, ProfilesFlowManager.class}) {
            set(manager, "callbackManager", null);
        }
        // As on Android, unbinding a service does not report it disconnected.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        PlaykidsAccountSDK.sdkInitialize(RuntimeEnvironment.getApplication());
    }

    /**
     * The fields are static, so the target object is null.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper, its delayed tasks included, until the condition holds (10 s at most). */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Each round advances the looper clock by 100 ms and sleeps 20 ms of real time: 500 rounds
        // give 50 s of looper time and 10 s of sleep.
        for (int i = 0; i < 500; i++) {
            // idleFor also runs tasks posted with a delay that falls inside the 100 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            // The real sleep gives work on other threads time to finish and post back to the main
            // looper.
            Thread.sleep(20);
        }
        // One last check after the loop; a false result fails with this message.
        assertTrue("condition not reached", condition.call());
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that the given one started for a result. */
    static <T extends Activity> T startNext(Activity from, Class<T> type) {
        // Only activities started for a result are taken here; the assertion message is the class
        // actually started.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
        return start(type, intent);
    }

    /** Hands the finished activity's result back to the activity that started it. */
    static void returnResult(Activity from, Activity finished) {
        assertTrue(finished.isFinishing());
        // The result is delivered with the finished activity's own intent, which lets the caller
        // match it to its request.
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    static boolean shows(View root, String text) {
        // Only an exact text match counts, and only when the view and all its ancestors are
        // visible.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return true;
        }
        // Children are searched depth-first, and the search stops at the first match.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    static void click(Activity activity, int id) {
        // performClick returns false when the view has no click listener, so an inert button fails
        // the test.
        assertTrue(activity.findViewById(id).performClick());
    }

    /**
     * setText bypasses key events, but the field's text watchers still see the change.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Signs an account up and in through the SDK, as the sign-up screen does. */
    static void signUpAndIn(final String email, final String password) throws Exception {
        // done is set only when sign-in succeeds; a failed sign-up or sign-in never sets it, so
        // waitUntil times out.
        final AtomicReference<Object> done = new AtomicReference<>();
        new KiwiBOImpl().signUp(email, password, new ResultCallback<Void, com.drabeza.kiwi.sdk.api.model.auth.SignUpResultStatus>() {
            @Override
            public void onSuccess(Void result) {
                // Sign-in starts only after sign-up has succeeded.
                new KiwiBOImpl().signIn(email, password, new ResultCallback<Void, com.drabeza.kiwi.sdk.api.model.auth.SignInResultStatus>() {
                    @Override
                    public void onSuccess(Void result) {
                        done.set(true);
                    }
                });
            }
        });
        // The local token is waited for as well, so callers can read it at once.
        waitUntil(() -> done.get() != null && PlaykidsAccountSDK.getLocalAuthenticationToken() != null);
    }

    /** The account as Kiwi holds it now. */
    static UserAccount fetchAccount() throws Exception {
        final AtomicReference<UserAccount> account = new AtomicReference<>();
        PlaykidsAccountSDK.fetchUserAccount(new ResultCallback<UserAccount, com.drabeza.kiwi.sdk.api.model.account.FetchAccountResponse>() {
            @Override
            public void onSuccess(UserAccount result) {
                account.set(result);
            }
        });
        // Only a success sets the account, so a failed fetch ends in waitUntil's failure.
        waitUntil(() -> account.get() != null);
        return account.get();
    }

    private AccountTestSupport() {
    }
}

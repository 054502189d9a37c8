/*
 * Robolectric tests that call PlaykidsAccountSDK directly rather than through its screens: the
 * theme read at initialization, the shared-login feedback screen, and automatic sign-in with
 * tokens shared between apps. bind maps a component of this app to a binder so that the
 * application's bindService hands that binder back, which lets the token test use the real token
 * services first and then a fake one standing in for another app. signInAutomatically turns the
 * SDK's callback into a blocking call that returns the success status.
 */
package com.drabeza.playkids.account;

import static com.drabeza.playkids.account.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.widget.TextView;

import com.drabeza.kiwi.sdk.api.KiwiSDK;
import com.drabeza.kiwi.sdk.api.KiwiSDKBuilder;
import com.drabeza.kiwi.sdk.api.model.Subscription;
import com.drabeza.kiwi.sdk.api.model.SubscriptionStatus;
import com.drabeza.kiwi.sdk.api.model.auth.SignInWithTokenResultStatus;
import com.drabeza.playkids.account.business.PlaykidsAccountSDK;
import com.drabeza.playkids.account.business.callback.ResultCallback;
import com.drabeza.playkids.account.data.model.SignInWithTokenSuccessStatus;
import com.drabeza.playkids.account.data.model.Theme;
import com.drabeza.playkids.account.presentation.activities.FeedbackSharedLoginActivity;
import com.drabeza.playkids.account.services.AuthTokenReceiver;
import com.drabeza.playkids.account.services.RemoveUserAuthTokenReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/** The SDK's own calls: start, shared-login feedback, and sign-in with tokens shared between apps. */
@RunWith(RobolectricTestRunner.class)
public class AccountSdkTest {

    /**
     * JUnit makes a new instance per test, so this is always the application of the running test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        initializeSdk();
    }

    @Test
    public void sdkInitializeReadsTheDefaultThemeAndStartsKiwi() {
        assertTrue(PlaykidsAccountSDK.isInitialized());
        assertNotNull(PlaykidsAccountSDK.getKiwiSDK());
        Theme theme = PlaykidsAccountSDK.getTheme();
        // These expected values are those of the default theme that sdkInitialize loads; changing
        // that theme changes them.
        assertEquals("#1D3557", theme.getFlowUI().getBasicColor().getPrimaryColor());
        assertEquals("#2BB673", theme.getFlowUI().getNormalButtonColor().getDefaultColor());
        assertEquals("default", theme.getCreative().getName());
        // The register button text is looked up by a language code.
        assertEquals("Create an account", theme.getCreative().getRegisterButton().getText("EN"));
        assertEquals(3, theme.getCreative().getCardList().size());
        assertEquals("https://example.com/privacy", theme.getLegal().getPrivacyPolicyUrl());
    }

    @Test
    public void feedbackScreenShowsTheEmailAndThePremiumState() throws Exception {
        signUpAndIn("hana@example.com", "secret1");
        waitUntil(() -> "hana@example.com".equals(fetchAccount().getEmail()));
        // An ACTIVE subscription ending one day from now (86400000 ms = 24 h) is what the screen
        // should show as premium.
        PlaykidsAccountSDK.getKiwiSDK().subscription().setSubscriptions(Collections.singleton(
                new Subscription(SubscriptionStatus.ACTIVE, System.currentTimeMillis() + 86400000L)));
        // The activity is started asynchronously, so its intent is polled for.
        PlaykidsAccountSDK.startFeedbackSharedLogin();
        final AtomicReference<Intent> started = new AtomicReference<>();
        waitUntil(() -> {
            // compareAndSet keeps the first intent found, so later polls do not replace it.
            started.compareAndSet(null, shadowOf(app).getNextStartedActivity());
            return started.get() != null;
        });
        FeedbackSharedLoginActivity activity = start(FeedbackSharedLoginActivity.class, started.get());
        assertEquals("hana@example.com", ((TextView) activity.findViewById(R.id.textView_user_email)).getText().toString());
        assertEquals("Premium account", ((TextView) activity.findViewById(R.id.textView_subscription_type)).getText().toString());
    }

    @Test
    public void tokensAreSharedBetweenAppsAndLogoutRemovesThem() throws Exception {
        // This app's own token services, as Android would bind them.
        bind("com.drabeza.playkids.account.services.RemoveUserAuthTokenReceiver",
                (Binder) Robolectric.setupService(RemoveUserAuthTokenReceiver.class).onBind(new Intent()));
        // Both services are bound before sign-in, because automatic sign-in reaches them through
        // bindService.
        bind("com.drabeza.playkids.account.services.AuthTokenReceiver",
                (Binder) Robolectric.setupService(AuthTokenReceiver.class).onBind(new Intent()));

        signUpAndIn("ivo@example.com", "secret1");
        String token = PlaykidsAccountSDK.getLocalAuthenticationToken();
        // The token found is the one this app is already signed in with, hence this status rather
        // than a plain success.
        assertEquals(SignInWithTokenSuccessStatus.SUCCESS_ALREADY_LOGGED_TO_TOKEN, signInAutomatically());
        final AtomicReference<String> refreshed = new AtomicReference<>();
        PlaykidsAccountSDK.refreshToken(new ResultCallback<String, Void>() {
            @Override
            public void onSuccess(String newToken) {
                refreshed.set(newToken);
            }
        });
        waitUntil(() -> refreshed.get() != null);
        // A refresh must yield a new token and store it as the local one.
        assertNotEquals(token, refreshed.get());
        assertEquals(refreshed.get(), PlaykidsAccountSDK.getLocalAuthenticationToken());

        PlaykidsAccountSDK.logoutSDK(new ResultCallback<Void, Void>());
        // Logout clears the local token asynchronously.
        waitUntil(() -> PlaykidsAccountSDK.getLocalAuthenticationToken() == null);

        // Another app of the device signed in; its token service answers like AuthTokenReceiver.
        KiwiSDK otherApp = KiwiSDKBuilder.create().withContext(app).build();
        otherApp.auth().signUpWithEmailAndPassword("joao@example.com", "secret1").get();
        otherApp.auth().signInWithEmailAndPasswordSkipValidation("joao@example.com", "secret1").get();
        final String otherToken = otherApp.auth().retrieveAuthenticationToken().get();
        otherApp.auth().logout().get();
        // Binding the same component again replaces the real AuthTokenReceiver with this fake,
        // which echoes the int at the start of the request and answers with the other app's token
        // as JSON.
        bind("com.drabeza.playkids.account.services.AuthTokenReceiver", new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeInt(data.readInt());
                reply.writeString("{\"authentication_token\":\"" + otherToken + "\",\"date\":1}");
                return true;
            }
        });
        // This app is logged out, so it takes the other app's token and reports plain SUCCESS.
        assertEquals(SignInWithTokenSuccessStatus.SUCCESS, signInAutomatically());
        assertEquals(otherToken, PlaykidsAccountSDK.getLocalAuthenticationToken());
        // After the shared sign-in, the other SDK instance also yields that token.
        assertEquals(otherToken, otherApp.auth().retrieveAuthenticationToken().get());
    }

    private void bind(String service, Binder binder) {
        ComponentName component = new ComponentName(app.getPackageName(), service);
        // Robolectric stores the binder for this intent and component; a bindService call with a
        // matching intent receives it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, binder);
    }

    private SignInWithTokenSuccessStatus signInAutomatically() throws Exception {
        // The reference holds either the success status or an "error ..." string; an error makes
        // the cast below fail, which fails the test.
        final AtomicReference<Object> result = new AtomicReference<>();
        PlaykidsAccountSDK.signInWithTokenAutomatically(false, new ResultCallback<SignInWithTokenSuccessStatus, SignInWithTokenResultStatus>() {
            @Override
            public void onSuccess(SignInWithTokenSuccessStatus status) {
                result.set(status);
            }

            @Override
            public void onError(SignInWithTokenResultStatus status) {
                result.set("error " + status);
            }
        });
        waitUntil(() -> result.get() != null);
        return (SignInWithTokenSuccessStatus) result.get();
    }
}

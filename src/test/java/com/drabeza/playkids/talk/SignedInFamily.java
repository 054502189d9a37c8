package com.drabeza.playkids.talk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.drabeza.android.potsdam.ChatTestHelper;
import com.drabeza.android.potsdam.KamikazePeer;
import com.drabeza.android.potsdam.bean.User;
import com.drabeza.android.potsdam.utils.http.PotsdamError;
import com.drabeza.chat.server.ChatServer;
import com.drabeza.kiwi.sdk.api.KiwiSDKBuilder;
import com.drabeza.kiwi.sdk.api.model.auth.SignInResponse;
import com.drabeza.playkids.talk.activities.chat.ChatWindowActivity;
import com.drabeza.playkids.talk.activities.contactlist.PKTContactListActivity;
import com.drabeza.playkids.talk.helper.PKTQuiverHelper;
import com.drabeza.playkids.talk.manager.KiwiManager;
import com.drabeza.playkids.talk.manager.PKTChatManager;
import com.drabeza.playkids.talk.manager.PKTContactManager;
import com.drabeza.playkids.talk.model.PKTUser;
import com.drabeza.playkids.talk.stubs.QuiverServer;
import com.google.gson.JsonObject;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A device signed in as a parent ("Mum", named Ana) with a child (Bia) and a connected contact
 * (Rosa, another parent, who speaks the chat protocol as a KamikazePeer), set up on the local
 * servers through the app's own managers as the sign-up screens leave it; then the app is
 * launched from its launcher. As a test's rule it is set up before each test and let go after.
 */
public final class SignedInFamily extends ExternalResource {

    public static final String EMAIL = "mum@family.com";
    public static final String PASSWORD = "secret1";

    public final Application app = RuntimeEnvironment.getApplication();
    public final QuiverServer quiver = new QuiverServer();
    public User mum;
    public String bia;
    public KamikazePeer rosa;

    public static SignedInFamily create() throws Exception {
        SignedInFamily family = new SignedInFamily();
        family.before();
        return family;
    }

    /** Sets the family up; a set-up that fails stops what it started, so no later test meets it. */
    @Override
    protected void before() throws Exception {
        try {
            setUp();
        } catch (Exception | AssertionError e) {
            tearDown();
            throw e;
        }
    }

    @Override
    protected void after() {
        try {
            tearDown();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void setUp() throws Exception {
        ChatServer.start();
        quiver.start();
        AppHost.bindServices(app);
        KiwiSDKBuilder.create().withContext(app).build().auth().signUpWithEmailAndPassword(EMAIL, PASSWORD).get();
        KiwiManager.getInstance().initialize(app);
        final SignInResponse[] signedIn = new SignInResponse[1];
        KiwiManager.getInstance().signInUnverified(EMAIL, PASSWORD, new KiwiManager.SignInListener() {
            public void done(SignInResponse result) {
                signedIn[0] = result;
            }

            public void failed(Exception error) {
            }
        });
        ChatTestHelper.await(() -> signedIn[0] != null);

        final Object[] registered = new Object[1];
        PKTChatManager.getInstance().fullSignup("Mum", new PKTChatManager.FullSignUpCallback() {
            public void onSignUpSuccess(User user) {
                registered[0] = user;
            }

            public void onSignUpFailed(FullSignUpPhase phase, PotsdamError error) {
                registered[0] = phase;
            }
        });
        ChatTestHelper.await(() -> registered[0] != null);
        mum = (User) registered[0];

        final Object[] done = new Object[2];
        PKTContactManager contacts = PKTContactManager.getInstance();
        contacts.updateUser(mum.userId(), "Ana", "Mum", EMAIL, null, null, new PKTContactManager.UpdateUserCallback() {
            public void success(PKTUser user) {
                done[0] = user;
            }

            public void failed(Exception exception) {
                done[0] = exception;
            }
        });
        ChatTestHelper.await(() -> done[0] != null);
        contacts.createSubordinatesWithParent(mum.userId(), "Ana",
                Collections.singletonList(contacts.new AvatarUrls(null, null)), Collections.singletonList("Bia"),
                new PKTContactManager.CreateSubordinatesListCallback() {
                    public void success(List<PKTUser> users) {
                        done[1] = users.get(0).id();
                    }

                    public void failed(Exception exception) {
                        done[1] = exception;
                    }
                });
        ChatTestHelper.await(() -> done[1] != null);
        for (Object outcome : done) {
            if (outcome instanceof Exception) {
                throw (Exception) outcome;
            }
        }
        bia = (String) done[1];

        rosa = KamikazePeer.register(app, "rosa@family.com").connect();
        PKTQuiverHelper rosaOnQuiver = invitedBy(rosa.userId, "Rosa", "rosa@family.com");
        quiverCall(answer -> rosaOnQuiver.updateContactsStatus(mum.userId(), rosa.userId, "connected", answer));
    }

    /** Another parent, on Quiver under that email, asks to talk with this family. */
    public PKTQuiverHelper invitedBy(String graphId, String name, String email) throws Exception {
        KiwiManager.getInstance().setKiwiEmail(email);
        PKTQuiverHelper other = new PKTQuiverHelper(app);
        other.init(graphId, name);
        KiwiManager.getInstance().setKiwiEmail(EMAIL);
        quiverCall(other::createSupervisor);
        quiverCall(answer -> other.createInvitedContact(mum.userId(), graphId, answer));
        return other;
    }

    /** A Quiver call of the setup, waited for; it must succeed. */
    public static void quiverCall(Consumer<Callback<Void>> call) throws Exception {
        final RetrofitError[] error = new RetrofitError[1];
        final boolean[] done = new boolean[1];
        call.accept(new Callback<Void>() {
            public void success(Void nothing, Response response) {
                done[0] = true;
            }

            public void failure(RetrofitError e) {
                error[0] = e;
                done[0] = true;
            }
        });
        ChatTestHelper.await(() -> done[0]);
        assertNull(error[0]);
    }

    /** Launches the launcher as Android does; signed in, it opens the home screen at once. */
    public PKTContactListActivity launchHome() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo found = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo;
        launch.setClassName(found.packageName, found.name);
        // it finishes in onCreate, so Android starts it no further
        Activity launcher = Robolectric.buildActivity(Class.forName(found.name).asSubclass(Activity.class), launch).create().get();
        assertTrue(launcher.isFinishing());
        Intent home = shadowOf(launcher).getNextStartedActivity();
        return openHome(home);
    }

    /** Opens the home screen with this intent and waits until Quiver's answer fills it. */
    public PKTContactListActivity openHome(Intent home) throws Exception {
        PKTContactListActivity activity = Robolectric.buildActivity(PKTContactListActivity.class, home).setup().get();
        ChatTestHelper.await(() -> PKTChatManager.getInstance().getUserFromGraphId(rosa.userId) != null
                && PKTChatManager.getInstance().isChatConnected());
        return activity;
    }

    /**
     * A chat message of the app (its content as the flat JSON map of PKTMessage: type, text,
     * media_url, thumbnail) sent by a peer on the chat protocol.
     */
    public static void write(KamikazePeer from, String to, String... keysAndValues) throws Exception {
        JsonObject content = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            content.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("id", UUID.randomUUID().toString());
        payload.addProperty("message_type", "text");
        payload.addProperty("conversation_type", "chat");
        payload.addProperty("text", content.toString());
        JsonObject message = new JsonObject();
        message.addProperty("to", to);
        message.addProperty("type", "message");
        message.add("payload", payload);
        from.send(message.toString());
    }

    /** The cell of a contact on the home grid. */
    public static View cell(Activity home, String name) {
        RecyclerView grid = home.findViewById(R.id.contact_list_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView cellName = grid.getChildAt(i).findViewById(R.id.contact_list_item_name);
            if (cellName != null && name.equals(cellName.getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError(name + " is not on the grid");
    }

    /** Taps a contact on the home grid and opens the chat that the tap starts. */
    public ChatWindowActivity openChat(PKTContactListActivity home, String name) throws Exception {
        cell(home, name).findViewById(R.id.contact_list_item_frame).performClick();
        return Robolectric.buildActivity(ChatWindowActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    public void tearDown() throws Exception {
        ChatTestHelper.tearDown();
        if (rosa != null) {
            rosa.disconnect();
        }
        quiver.stop();
    }
}

/*
 * Drives the account and contacts settings screens under Robolectric against a local QuiverServer
 * and the chat server, then checks both PKTChatManager's in-memory family and what Quiver returns.
 * setUp has to run in order: it starts the servers, binds services, creates a second supervisor
 * "dad-graph", signs up the parent, gives her a child and "dad-graph" as contact, loads the family
 * from Quiver, and then fills PKTChatManager by hand. Tests read Quiver back through contactsOf as
 * the other parent, so edits are checked from outside the app. Screen rows are reached through
 * row(), which idles the main looper first.
 */
package com.drabeza.playkids.talk.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.drabeza.android.potsdam.ChatTestHelper;
import com.drabeza.chat.server.ChatServer;
import com.drabeza.playkids.talk.AppHost;
import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.kidsprofile.PKTKidsProfileActivity;
import com.drabeza.playkids.talk.helper.PKTImageCache;
import com.drabeza.playkids.talk.helper.PKTQuiverHelper;
import com.drabeza.playkids.talk.manager.ChatManagerTest;
import com.drabeza.playkids.talk.manager.FamilyOnQuiverTest.Answer;
import com.drabeza.playkids.talk.manager.PKTChatManager;
import com.drabeza.playkids.talk.manager.PKTContactManager;
import com.drabeza.playkids.talk.model.PKTFamilyDataHolder;
import com.drabeza.playkids.talk.model.PKTUser;
import com.drabeza.playkids.talk.model.PKTUserSettings;
import com.drabeza.playkids.talk.quiver.contacts.QVRContactModel;
import com.drabeza.playkids.talk.quiver.contacts.api.QVRContactListResponse;
import com.drabeza.playkids.talk.quiver.subordinates.QVRSubordinateModel;
import com.drabeza.playkids.talk.quiver.subordinates.api.QVRCreateSubordinateResponse;
import com.drabeza.playkids.talk.stubs.QuiverServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The settings screens as home opens them, for a parent signed in on the local servers with a
 * child and another parent as contact; home's data is PKTChatManager's family and Quiver.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Quiver is started in each setUp and stopped in each tearDown, while ChatServer is started in
     * each setUp but stopped only once, after the whole class.
     */
    private QuiverServer quiver;
    private PKTQuiverHelper helper;
    private PKTChatManager chat;
    /**
     * The parent's chat user id from signUp, used as her Quiver graph id too.
     */
    private String mumId;

    @Before
    public void setUp() throws Exception {
        quiver = new QuiverServer();
        quiver.start();
        ChatServer.start();
        Application app = RuntimeEnvironment.getApplication();
        AppHost.bindServices(app);
        // another parent on Quiver, then the signed-in one with a child and that parent as contact
        ChatManagerTest.kiwiSession(app, "dad@family.com");
        helper = new PKTQuiverHelper(app);
        helper.init("dad-graph", "Dad");
        Answer<Void> dad = new Answer<>();
        helper.createSupervisor(dad);
        dad.await();
        ChatManagerTest.kiwiSession(app, "mum@family.com");
        // signUp registers the parent on the chat server and fails the test if registration
        // reports an error.
        mumId = ChatManagerTest.signUp("Mum").userId();
        helper.init(mumId, "Mum");
        Answer<Void> mum = new Answer<>();
        helper.createSupervisor(mum);
        mum.await();
        QVRSubordinateModel child = new QVRSubordinateModel();
        child.name = "Bia";
        Answer<QVRCreateSubordinateResponse> bia = new Answer<>();
        // This answer is not awaited here; bia.await() further down blocks until the child's
        // creation has answered, so it overlaps with the contact creation.
        helper.createSubordinate(mumId, child, bia);
        Answer<Void> contact = new Answer<>();
        helper.createInvitedContact("dad-graph", mumId, contact);
        contact.await();
        // what home keeps of the family, loaded from Quiver
        Answer<QVRContactListResponse> family = new Answer<>();
        // Fills PKTContactManager from Quiver before any screen is built.
        PKTContactManager.getInstance().getUserContactsFromServer(family);
        family.await();
        chat = PKTChatManager.getInstance();
        PKTUser parent = user(mumId, "mum@family.com", "Mum", "Ana", null);
        chat.setParent(parent);
        chat.setCurrentUser(parent);
        // The child's id comes from Quiver's create response, so the in-memory child is the same
        // one the tests later rename and delete on the server.
        chat.addSubordinates(user(bia.await().body.graph_id, null, "Bia", null, parent));
        // The child is both a subordinate and a chat user; the other parent is only a chat user.
        chat.addChatUsers(chat.getSubordinates().get(0));
        chat.addChatUsers(user("dad-graph", "dad@family.com", "Dad", "Daniel", null));
    }

    @After
    public void tearDown() {
        quiver.stop();
    }

    @AfterClass
    public static void stopServer() {
        ChatServer.stop();
    }

    /**
     * Builds a PKTUser whose nickname is the display name and whose PKTUserSettings holds the real
     * name; a null parent selects the constructor without one. For example, user("dad-graph", ...,
     * "Dad", "Daniel", null) gives nickname "Dad" and user_name "Daniel".
     */
    private static PKTUser user(String id, String email, String nickname, String name, PKTUser parent) {
        PKTUser user = parent == null ? new PKTUser(id, email, null, null, nickname) : new PKTUser(id, email, null, null, nickname, parent);
        PKTUserSettings settings = new PKTUserSettings();
        settings.setUser_name(name);
        user.setUserSettings(settings);
        return user;
    }

    /**
     * A 64x64 ARGB bitmap filled with one colour, put in PKTImageCache as if a camera had produced
     * it.
     */
    private static Bitmap photo() {
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        return photo;
    }

    /** The contacts of a parent on Quiver, with their children (the parent's own entry left out). */
    private List<QVRContactModel> contactsOf(String graphId) throws Exception {
        Answer<QVRContactListResponse> answer = new Answer<>();
        helper.getContactsAndSubordinates(graphId, answer);
        // Copied into a list the test owns, so removeIf does not change the response's own list.
        List<QVRContactModel> contacts = new ArrayList<>(answer.await().body.contacts);
        // Drops the caller's own entry, which Quiver lists first, so
        // contactsOf("dad-graph").get(0) is the signed-in parent's family.
        contacts.removeIf(contact -> graphId.equals(contact.graph_id));
        return contacts;
    }

    private static <T extends View> T row(RecyclerView rows, int position, int id) {
        // Idling first lets pending layout and binding run; otherwise
        // findViewHolderForAdapterPosition can return null for a row not yet laid out.
        shadowOf(Looper.getMainLooper()).idle();
        // The tests use position 1 for the parent's fields and position 3 for the first child's.
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void parentEditsTheFamilyAddsAChildAndDeletesOne() throws Exception {
        // setup() runs create, start and resume, so the toolbar menu exists before its items are
        // clicked.
        PKTSettingsAccountActivity settings = Robolectric.buildActivity(PKTSettingsAccountActivity.class).setup().get();
        RecyclerView rows = settings.findViewById(R.id.childrenListView);
        final Toolbar toolbar = settings.findViewById(R.id.settings_account_composer_toolbar);
        shadowOf(settings).clickMenuItem(R.id.pkt_menu_settings_account_edit);
        ((EditText) row(rows, 1, R.id.settingsAccountEName)).setText("Ana Maria");
        ((EditText) row(rows, 1, R.id.settingsAccountENickname)).setText("Mummy");
        ((EditText) row(rows, 3, R.id.settingsAccountEName)).setText("Bia B.");
        // The avatar button opens a list dialog; its first item starts an activity, which the test
        // captures instead of running.
        row(rows, 1, R.id.settingsAccountEButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent capture = shadowOf(settings).getNextStartedActivity();
        // The photo goes into the cache before the result arrives, because the result carries null
        // data and the screen has to take the image from PKTImageCache.
        PKTImageCache.getInstance().holdTempBitmapWithNoUser(photo());
        shadowOf(settings).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(settings).clickMenuItem(R.id.pkt_menu_settings_account_save);
        // Saving is asynchronous; the edit item shows again once edit mode ends.
        ChatTestHelper.await(() -> toolbar.getMenu().findItem(R.id.pkt_menu_settings_account_edit).isVisible());

        final String avatar = chat.getCurrentUser().getRemoteAvatarImageURL();
        // The upload can finish after the save, so the avatar URL is polled until the server
        // answers 200.
        ChatTestHelper.await(() -> ((HttpURLConnection) new URL(avatar).openConnection()).getResponseCode() == 200);
        QVRContactModel mum = contactsOf("dad-graph").get(0);
        assertEquals("Mummy", mum.name);
        assertEquals(avatar, mum.user_settings.get("avatar_url"));
        // The real name is stored inside the "settings" string of user_settings, so only
        // containment is checked.
        assertTrue(mum.user_settings.get("settings").contains("Ana Maria"));
        assertEquals("Bia B.", mum.subordinates.get(0).name);
        assertEquals("Mummy", chat.getParent().getNickname());
        assertEquals("Bia B.", chat.getSubordinates().get(0).getNickname());

        // the child's profile screen leaves the new child and its photo behind
        shadowOf(settings).clickMenuItem(R.id.pkt_menu_settings_account_add_child);
        Intent profile = shadowOf(settings).getNextStartedActivity();
        assertEquals(PKTKidsProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The test fills PKTFamilyDataHolder and the image cache with what the profile screen
        // would leave, then delivers an OK result.
        PKTFamilyDataHolder.getInstance().addChild(new PKTUser("0", null, null, null, "Caio"));
        PKTImageCache.getInstance().holdTempBitmapWithNoUser(photo());
        shadowOf(settings).receiveResult(profile, Activity.RESULT_OK, null);
        // Two children now: the renamed one and "Caio".
        ChatTestHelper.await(() -> chat.getSubordinates().size() == 2);

        shadowOf(settings).clickMenuItem(R.id.pkt_menu_settings_account_edit);
        // Row 3 is still the first child, "Bia B.", as "Caio" is the only child left after the
        // deletion.
        row(rows, 3, R.id.settingsAccountCheckbox).performClick();
        shadowOf(settings).clickMenuItem(R.id.pkt_menu_settings_account_delete_child);
        // Delete only marks the checked child; the removal is sent to Quiver and the manager on
        // save.
        shadowOf(settings).clickMenuItem(R.id.pkt_menu_settings_account_save);
        ChatTestHelper.await(() -> chat.getSubordinates().size() == 1);
        assertEquals("Caio", chat.getSubordinates().get(0).getNickname());
        List<String> children = new ArrayList<>();
        for (QVRContactModel each : contactsOf("dad-graph").get(0).subordinates) {
            children.add(each.name);
        }
        assertEquals(Collections.singletonList("Caio"), children);
    }

    @Test
    public void savingSendsOnlyChangesAndKeepsThemWhenQuiverFails() throws Exception {
        PKTSettingsAccountActivity settings = Robolectric.buildActivity(PKTSettingsAccountActivity.class).setup().get();
        RecyclerView rows = settings.findViewById(R.id.childrenListView);
        MenuItem edit = ((Toolbar) settings.findViewById(R.id.settings_account_composer_toolbar)).getMenu()
                .findItem(R.id.pkt_menu_settings_account_edit);
        shadowOf(settings).clickMenuItem(R.id.pkt_menu_settings_account_edit);
        // names are compared trimmed: nothing to send, and edit mode ends at once
        ((EditText) row(rows, 1, R.id.settingsAccountENickname)).setText("Mum ");
        shadowOf(settings).clickMenuItem(R.id.pkt_menu_settings_account_save);
        // The edit item is visible again and no dialog has opened, so the save returned without a
        // request.
        assertTrue(edit.isVisible());
        assertNull(ShadowDialog.getLatestDialog());

        // With Quiver down, the next save fails.
        quiver.stop();
        shadowOf(settings).clickMenuItem(R.id.pkt_menu_settings_account_edit);
        ((EditText) row(rows, 1, R.id.settingsAccountENickname)).setText("Mummy");
        shadowOf(settings).clickMenuItem(R.id.pkt_menu_settings_account_save);
        // The failure is reported with the delete-contacts error string.
        final String error = settings.getString(R.string.PKT_MANAGE_CONTACTS_DELETE_ERROR_MESSAGE);
        ChatTestHelper.await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // The edit item stays hidden, so edit mode and the typed text remain, and the manager
        // keeps the old nickname.
        assertFalse(edit.isVisible());
        assertEquals("Mum", chat.getParent().getNickname());
        // Restarted so the server is running again when tearDown stops it.
        quiver.start();
    }

    @Test
    public void parentDeletesAContactAndTheListIsRefreshed() throws Exception {
        PKTSettingsContactsActivity contacts = Robolectric.buildActivity(PKTSettingsContactsActivity.class).setup().get();
        final ListView list = contacts.findViewById(R.id.settings_contact_contacts_list);
        // setUp leaves two entries in this list.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(contacts).clickMenuItem(R.id.pkt_menu_settigns_contacts_edit);
        // Entering edit mode changes the list rows; idling lets them lay out before getChildAt
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(1).findViewById(R.id.pkt_settings_contacts_checkbox).performClick();
        shadowOf(contacts).clickMenuItem(R.id.pkt_menu_settigns_contacts_delete);
        // The deletion is asynchronous; the list is polled until it is empty.
        ChatTestHelper.await(() -> list.getAdapter().getCount() == 0);
        // Seen from the parent's side on Quiver, no contact remains.
        assertTrue(contactsOf(mumId).isEmpty());
    }
}

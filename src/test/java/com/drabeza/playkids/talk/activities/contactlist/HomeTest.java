/*
 * Launches PKTContactListActivity as a signed-in parent through the SignedInFamily rule and
 * follows what it does. It checks the chat manager's users after launch, the section layout and
 * unread badges, and opening chats from a cell, from a chat's result and from a notification
 * extra. It also covers refreshing invites by broadcast, menu navigation and the permission gate.
 * The second test switches to the child's account and back, which asks for the parent's password.
 * grid() turns the laid-out cells into a list of texts; HomeRulesTest reuses it.
 */
package com.drabeza.playkids.talk.activities.contactlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drabeza.android.potsdam.ChatTestHelper;
import com.drabeza.chat.server.ChatServer;
import com.drabeza.playkids.talk.AppHost;
import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.SignedInFamily;
import com.drabeza.playkids.talk.activities.chat.ChatWindowActivity;
import com.drabeza.playkids.talk.activities.common.PKTFeedbackActivity;
import com.drabeza.playkids.talk.activities.common.PKTPermissionGateAllActivity;
import com.drabeza.playkids.talk.activities.settings.PKTSettingsAccountActivity;
import com.drabeza.playkids.talk.manager.PKTChatManager;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home screen of a signed-in parent, launched from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class HomeTest {

    /**
     * JUnit applies the rule around each test method, giving it mum, bia, rosa and the app used
     * below.
     */
    @Rule
    public final SignedInFamily family = new SignedInFamily();

    /**
     * Runs once, after every test in the class has finished, because ChatServer.stop is static.
     */
    @AfterClass
    public static void stopServer() {
        ChatServer.stop();
    }

    /** The texts of the grid: section titles and contact names, in order. */
    static List<String> grid(Activity home) {
        RecyclerView grid = home.findViewById(R.id.contact_list_grid);
        List<String> texts = new ArrayList<>();
        // Reads only the children the RecyclerView has laid out, so the @Config screen height
        // decides how many cells are visible.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            // Section titles are bare TextViews; contact cells expose their name through
            // contact_list_item_name.
            TextView text = cell instanceof TextView ? (TextView) cell : (TextView) cell.findViewById(R.id.contact_list_item_name);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    @Test
    public void homeShowsTheFamilyWithUnreadBadgesAndOpensChats() throws Exception {
        PKTContactListActivity home = family.launchHome();
        PKTChatManager chat = PKTChatManager.getInstance();
        // After launch, Mum is both the parent and the current user, and Bia is the first
        // subordinate.
        assertEquals(family.mum.userId(), chat.getParent().id());
        assertEquals(Arrays.asList(family.bia), Arrays.asList(chat.getSubordinates().get(0).id()));
        assertEquals(chat.getParent(), chat.getCurrentUser());
        // True while the home is resumed; the onPause at the end turns it off.
        assertTrue(PKTContactListActivity.isChatRunning());
        assertEquals(Arrays.asList("Family", "Bia", "Contacts", "Rosa"), grid(home));

        // two messages from Rosa: her cell counts them
        SignedInFamily.write(family.rosa, family.mum.userId(), "type", "text", "text", "Hi");
        SignedInFamily.write(family.rosa, family.mum.userId(), "type", "text", "text", "Hello?");
        // Polls because Rosa's messages arrive through the chat server.
        ChatTestHelper.await(() -> "2".equals(((TextView) SignedInFamily.cell(home, "Rosa").findViewById(R.id.contact_list_unread_count_text)).getText().toString()));

        SignedInFamily.cell(home, "Rosa").findViewById(R.id.contact_list_item_frame).performClick();
        // Tapping Rosa's cell starts ChatWindowActivity with her id in USER_ID_EXTRA.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatWindowActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(family.rosa.userId, opened.getStringExtra(ChatWindowActivity.USER_ID_EXTRA));

        // a chat banner asks for another chat: the home opens it
        shadowOf(home).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra(ChatWindowActivity.USER_ID_EXTRA, family.bia));
        assertEquals(family.bia, shadowOf(home).getNextStartedActivity().getStringExtra(ChatWindowActivity.USER_ID_EXTRA));

        // a chat notification opens the home with the conversation, which opens the chat
        PKTContactListActivity fromPush = family.openHome(new Intent(home, PKTContactListActivity.class)
                .putExtra(PKTContactListActivity.CONVERSATION_ID_EXTRA, family.rosa.userId));
        assertEquals(family.rosa.userId, shadowOf(fromPush).getNextStartedActivity().getStringExtra(ChatWindowActivity.USER_ID_EXTRA));

        // another parent invites the family; the invite push refreshes the home
        family.invitedBy("caio-graph", "Caio", "caio@family.com");
        family.invitedBy("dora-graph", "Dora", "dora@family.com");
        // Sending the UPDATE_CONTACTS_INTENT action makes the home reload its contacts and pick up
        // both invites.
        home.sendBroadcast(new Intent(PKTContactListActivity.UPDATE_CONTACTS_INTENT));
        // Rosa has written this week: she is among the recent ones now
        ChatTestHelper.await(() -> grid(home).equals(Arrays.asList("Invites", "Caio", "Dora", "Family", "Bia", "Recent", "Rosa")));
        // an invite shows no unread badge, whichever cell showed one before
        for (String invite : new String[] {"Caio", "Dora"}) {
            assertEquals(View.GONE, SignedInFamily.cell(home, invite).findViewById(R.id.notification_unread_count_layout).getVisibility());
        }

        // the menu leads to the settings, contacts, permission and feedback screens
        shadowOf(home).clickMenuItem(R.id.pkt_menu_contact_list_settings_account);
        // Each menu item is followed by the activity it starts.
        assertEquals(PKTSettingsAccountActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.pkt_menu_contact_list_feedback);
        assertEquals(PKTFeedbackActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // the permission gate, once everything is granted there, leaves the menu
        assertTrue(shadowOf(home).getOptionsMenu().findItem(R.id.pkt_menu_contact_list_permissions).isVisible());
        shadowOf(home).clickMenuItem(R.id.pkt_menu_contact_list_permissions);
        PKTPermissionGateAllActivity gate = AppHost.next(home, PKTPermissionGateAllActivity.class);
        // All three permissions the gate checks are granted, so the gate is no longer needed.
        shadowOf(family.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                "com.drabeza.playkids.talk.permission.C2D_MESSAGE");
        gate.findViewById(R.id.pkt_permission_gate_done_button).performClick();
        assertTrue(gate.isFinishing());
        // Pause and resume go through the instrumentation, and the looper is idled, so the home
        // re-checks the gate and rebuilds its menu.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(home);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(home).getOptionsMenu().findItem(R.id.pkt_menu_contact_list_permissions).isVisible());

        home.onPause();
        // Pausing the home clears the running flag.
        assertFalse(PKTContactListActivity.isChatRunning());
    }


    @Test
    public void parentSwitchesToTheChildsAccountAndBackWithThePassword() throws Exception {
        PKTContactListActivity home = family.launchHome();
        PKTChatManager chat = PKTChatManager.getInstance();
        shadowOf(home).clickMenuItem(R.id.pkt_menu_contact_list_switch_account);
        // Item 1 of the account list is Bia, as the next wait confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        ChatTestHelper.await(() -> family.bia.equals(chat.getCurrentUser().id()));
        assertEquals(family.bia, chat.getCurrentLoggedUser().userId());
        // seen from Bia, her mother is her family; a message to Bia reaches her account
        SignedInFamily.write(family.rosa, family.bia, "type", "text", "text", "Hi Bia");
        // Waits for both the new layout seen from Bia and Rosa's message badge.
        ChatTestHelper.await(() -> grid(home).equals(Arrays.asList("Family", "Mum", "Recent", "Rosa"))
                && SignedInFamily.cell(home, "Rosa").findViewById(R.id.notification_text_layout).getVisibility() == View.VISIBLE);
        // The account settings item is hidden while the child's account is active.
        assertFalse(shadowOf(home).getOptionsMenu().findItem(R.id.pkt_menu_contact_list_settings_account).isVisible());

        // the parent's account asks for the parent's password
        for (String password : new String[] {"wrong", SignedInFamily.PASSWORD}) {
            // Resetting the toasts lets the wait below tell a refusal in this round from one in an
            // earlier round.
            ShadowToast.reset();
            shadowOf(home).clickMenuItem(R.id.pkt_menu_contact_list_switch_account);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
            AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(asked).getView()).setText(password);
            asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Returns on either outcome: a refusal toast or the switch to Mum.
            ChatTestHelper.await(() -> ShadowToast.getLatestToast() != null || family.mum.userId().equals(chat.getCurrentUser().id()));
            // For "wrong", Bia must still be current; for the real password, she must not be.
            assertEquals(password.equals("wrong"), family.bia.equals(chat.getCurrentUser().id()));
        }
        assertEquals(family.mum.userId(), chat.getCurrentLoggedUser().userId());
        // back on the parent's account, which gets the parent's messages again
        SignedInFamily.write(family.rosa, family.mum.userId(), "type", "text", "text", "Hi");
        // Messages to Mum reach her again, and Rosa shows as recent.
        ChatTestHelper.await(() -> grid(home).equals(Arrays.asList("Family", "Bia", "Recent", "Rosa")));
    }
}

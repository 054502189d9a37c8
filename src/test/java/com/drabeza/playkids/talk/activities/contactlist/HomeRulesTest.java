/*
 * Seeds PKTChatManager with users and the local conversation store with conversations, then checks
 * how ContactListAdapter, inside SectionedGridRecyclerViewAdapter, splits them into Invites,
 * Family, Recent and Contacts. It also checks which badge each cell shows. The first test hosts
 * the grid in a bare Activity, so only the adapters are involved. The second test launches the
 * home, stops Quiver and clears the chat users, so the home can only show the graph it saved
 * earlier. It then answers two invites through dialogs and checks the grid, the blocked users and
 * the logged session counters.
 */
package com.drabeza.playkids.talk.activities.contactlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.drabeza.android.potsdam.ChatTestHelper;
import com.drabeza.android.potsdam.bean.chat.PotsdamConversation;
import com.drabeza.android.potsdam.data.dao.conversation.ConversationDAO;
import com.drabeza.chat.server.ChatServer;
import com.drabeza.playkids.talk.PKTApplication;
import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.SessionAnalyticsTest;
import com.drabeza.playkids.talk.SignedInFamily;
import com.drabeza.playkids.talk.adapters.ContactListAdapter;
import com.drabeza.playkids.talk.adapters.SectionedGridRecyclerViewAdapter;
import com.drabeza.playkids.talk.manager.PKTChatManager;
import com.drabeza.playkids.talk.model.PKTUser;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** How the home sorts and marks contacts, and where its graph comes from. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class HomeRulesTest {

    /**
     * Runs once, after every test in the class has finished, because ChatServer.stop is static.
     */
    @AfterClass
    public static void stopServer() {
        ChatServer.stop();
    }

    private static PKTUser user(String id, String name, String status, PKTUser parent) {
        // A user with a parent takes the six-argument constructor; each user is registered with
        // PKTChatManager so the adapter can find it.
        PKTUser user = parent == null ? new PKTUser(id, null, null, null, name) : new PKTUser(id, null, null, null, name, parent);
        user.setStatus(status);
        PKTChatManager.getInstance().addChatUsers(user);
        return user;
    }

    /** The local chat store's conversation with that user. */
    private static void conversation(String id, long daysAgo, int unread, String lastMessage) {
        // The conversation id is the user's id, which ties it to that contact's cell.
        PotsdamConversation conversation = new PotsdamConversation(id);
        conversation.setConversationType(PotsdamConversation.ConversationType.PRIVATE);
        // Dates the conversation daysAgo days back; for example, 8 gives now minus 691,200,000 ms,
        // beyond the one-week recent window.
        conversation.setLastUpdate(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo));
        conversation.setUnreadCount(unread);
        conversation.setLastMessage(lastMessage);
        // Stored in the local chat store, where the adapter reads conversations from.
        new ConversationDAO(PKTApplication.getAppContext()).insert(conversation);
    }

    private static View badge(Activity host, String name, int badge) {
        // Looks the badge view up inside the named contact's cell.
        return SignedInFamily.cell(host, name).findViewById(badge);
    }

    @Test
    public void contactsGoToInvitesFamilyRecentsAndContactsWithTheirUnreadBadges() {
        PKTUser mum = user("mum", "Mum", PKTUser.StatusConnected, null);
        // Mum is her own parent, and the adapter is built for her; Bia, created with Mum as
        // parent, is her child.
        mum.setParentID(mum.id());
        user("bia", "Bia", PKTUser.StatusConnected, mum);
        user("rosa", "Rosa", PKTUser.StatusPending, null);
        user("luz", "Luz", PKTUser.StatusConnected, null);
        user("zeca", "Zeca", PKTUser.StatusConnected, null);
        user("ana", "Ana", PKTUser.StatusConnected, null);
        // Luz wrote one sticker a day ago, Zeca has 150 unread from eight days ago, Bia has 2 from
        // twenty days ago, and Ana has no conversation.
        conversation("luz", 1, 1, "{\"type\":\"sticker\",\"text\":\":1_cat:\"}");
        conversation("zeca", 8, 150, "{\"type\":\"text\",\"text\":\"hi\"}");
        conversation("bia", 20, 2, "{\"type\":\"text\",\"text\":\"hi\"}");

        // A bare Activity hosts the grid under contact_list_grid, the id HomeTest.grid looks up.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(host);
        grid.setId(R.id.contact_list_grid);
        grid.setLayoutManager(new GridLayoutManager(host, 3));
        host.setContentView(grid);
        ContactListAdapter contacts = new ContactListAdapter(host, mum);
        SectionedGridRecyclerViewAdapter sections = new SectionedGridRecyclerViewAdapter(host, grid, contacts);
        // The two adapters refer to each other, so the link is set before the grid gets the
        // section adapter.
        contacts.setSectionAdapter(sections);
        grid.setAdapter(sections);
        contacts.updateContactList();
        // updateContactList posts its results, so the looper is idled before the grid is read.
        shadowOf(Looper.getMainLooper()).idle();

        // a child is family whenever she wrote; others are recent for a week
        assertEquals(Arrays.asList("Invites", "Rosa", "Family", "Bia", "Recent", "Luz", "Contacts", "Ana", "Zeca"), HomeTest.grid(host));
        // one unread message shows its kind, more show their number up to 99
        assertEquals(View.VISIBLE, badge(host, "Luz", R.id.notification_sticker_layout).getVisibility());
        // A single unread message shows its kind, a sticker here, and hides the count.
        assertEquals(View.GONE, badge(host, "Luz", R.id.notification_unread_count_layout).getVisibility());
        assertEquals("2", ((TextView) badge(host, "Bia", R.id.contact_list_unread_count_text)).getText().toString());
        // 150 unread messages show as 99.
        assertEquals("99", ((TextView) badge(host, "Zeca", R.id.contact_list_unread_count_text)).getText().toString());
        // Rosa is pending, so her cell carries the invite badge.
        assertEquals(View.VISIBLE, badge(host, "Rosa", R.id.notification_invite_layout).getVisibility());
    }

    private static void answer(Activity home, String name, int button) {
        // Tapping an invite cell opens a dialog; the given button of that dialog answers the
        // invite.
        SignedInFamily.cell(home, name).findViewById(R.id.contact_list_item_frame).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    @Test
    public void theLastGraphShowsWhileQuiverIsDownAndInvitesAreAcceptedOrDeclined() throws Exception {
        // Created by hand rather than by a rule, so the finally block has to tear it down.
        SignedInFamily family = SignedInFamily.create();
        try {
            family.invitedBy("caio-graph", "Caio", "caio@family.com");
            family.invitedBy("davi-graph", "Davi", "davi@family.com");
            family.launchHome();
            // With Quiver stopped and the chat users cleared, the graph saved at the first launch
            // is the only source for the new home.
            family.quiver.stop();
            PKTChatManager.getInstance().clearChatUsers();
            PKTContactListActivity home = family.openHome(new android.content.Intent(family.app, PKTContactListActivity.class));
            assertEquals(Arrays.asList("Invites", "Caio", "Davi", "Family", "Bia", "Contacts", "Rosa"), HomeTest.grid(home));

            // Quiver is restarted before the answers so that they can reach it.
            family.quiver.start();
            answer(home, "Caio", DialogInterface.BUTTON_POSITIVE);
            // Accepting moves Caio into Contacts, ahead of Rosa.
            ChatTestHelper.await(() -> HomeTest.grid(home).equals(Arrays.asList("Invites", "Davi", "Family", "Bia", "Contacts", "Caio", "Rosa")));
            answer(home, "Davi", DialogInterface.BUTTON_NEGATIVE);
            // Declining removes Davi, and the Invites section goes with its last entry.
            ChatTestHelper.await(() -> HomeTest.grid(home).equals(Arrays.asList("Family", "Bia", "Contacts", "Caio", "Rosa")));
            assertTrue(PKTChatManager.getInstance().getBlockedChatUsers().contains(new PKTUser("davi-graph")));
            // each answer is counted in the session that the app reports
            assertTrue(SessionAnalyticsTest.sessionsLogged().stream().anyMatch(session -> session.contains("Invites - Accepted=1")));
            assertTrue(SessionAnalyticsTest.sessionsLogged().stream().anyMatch(session -> session.contains("Invites - Declined=1")));
        } finally {
            family.tearDown();
        }
    }
}

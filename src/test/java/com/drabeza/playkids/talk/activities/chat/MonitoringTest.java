/*
 * Signs in a family through the SignedInFamily rule, has Rosa write to Bia through the chat
 * server, then opens Bia's chat from the home and follows the monitoring path. The path selects
 * the second tab, waits for the conversation grid to list Rosa, and taps her. That tap starts a
 * second ChatWindowActivity for a result, carrying Bia's id in MONITORED_ID_EXTRA; the second chat
 * shows Rosa's message with its input toolbar hidden. A result fed back into Bia's chat makes it
 * finish and pass the requested user id on as its own result.
 */
package com.drabeza.playkids.talk.activities.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.drabeza.android.potsdam.ChatTestHelper;
import com.drabeza.chat.server.ChatServer;
import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.SignedInFamily;
import com.drabeza.playkids.talk.model.PKTUser;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A parent watching a child's conversations from the child's chat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MonitoringTest {

    /**
     * JUnit applies the rule around each test method, giving it the family members used below:
     * rosa, bia and mum.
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

    @Test
    public void parentOpensTheChildsConversationsReadOnly() throws Exception {
        // Written before Bia's chat opens, so the server already holds a conversation for the
        // monitoring list to find.
        SignedInFamily.write(family.rosa, family.bia, "type", "text", "text", "HI BIA");
        ChatWindowActivity biaChat = family.openChat(family.launchHome(), "Bia");
        TabLayout tabs = biaChat.findViewById(R.id.monitor_tablayout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Index 1 is the second tab; the tutorial tap and the contact grid that follow belong to
        // it.
        tabs.getTabAt(1).select();
        biaChat.findViewById(R.id.chat_monitoring_tutorial_container).performClick();
        // Runs the main looper's pending tasks so the tab change and the click take effect before
        // the grid is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Bia's conversations come from the chat server: she talks with Rosa
        GridView contacts = biaChat.findViewById(R.id.chat_monitoring_contact_list_grid_view);
        // Polls because the conversations arrive from the server asynchronously; exactly one
        // partner is expected.
        ChatTestHelper.await(() -> contacts.getAdapter().getCount() == 1);
        assertEquals(family.rosa.userId, ((PKTUser) contacts.getAdapter().getItem(0)).id());
        shadowOf(contacts).performItemClick(0);
        // The chat has to be started for a result, because the final step feeds a result back for
        // this same intent.
        Intent opened = shadowOf(biaChat).getNextStartedActivityForResult().intent;
        assertEquals(family.bia, opened.getStringExtra(ChatWindowActivity.MONITORED_ID_EXTRA));

        // Built from the very intent Bia's chat sent, so the new activity sees the monitored id.
        ChatWindowActivity watched = Robolectric.buildActivity(ChatWindowActivity.class, opened).setup().get();
        assertEquals(View.GONE, watched.findViewById(R.id.inputToolbar).getVisibility());
        RecyclerView messages = watched.findViewById(R.id.messagesContainer);
        // Waits for two adapter items; Rosa's text is then read from position 1.
        ChatTestHelper.await(() -> messages.getAdapter().getItemCount() == 2);
        // Lets layout run, because findViewHolderForAdapterPosition returns null for a position
        // that has no bound view.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HI BIA", ((TextView) messages.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txtMessage)).getText().toString());

        // a banner tap in the watched chat asks for another chat: Bia's chat hands it on to the home
        shadowOf(biaChat).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra(ChatWindowActivity.USER_ID_EXTRA, family.rosa.userId));
        // Bia's chat closes instead of opening the chat itself, and hands the requested id back to
        // whoever started it.
        assertTrue(biaChat.isFinishing());
        assertEquals(family.rosa.userId, shadowOf(biaChat).getResultIntent().getStringExtra(ChatWindowActivity.USER_ID_EXTRA));
    }
}

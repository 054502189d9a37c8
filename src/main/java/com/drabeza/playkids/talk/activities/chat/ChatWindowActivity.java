/*
 * Hosts one chat thread and lets its user send text, sticker, audio and photo messages. onCreate
 * resolves the receiver and an optional monitored user from the intent, builds the conversation,
 * then wires composers, message list, pager and monitoring tab before loading history, so later
 * steps depend on fields set by earlier ones. Each composer is started for a result whose request
 * code is a message-kind ordinal, and onActivityResult turns that code back into a kind to build,
 * queue and display the message. A broadcast receiver, live only between onResume and onPause,
 * slides in a banner for messages from other conversations. Supervisors get a second page listing
 * the receiver's other contacts, and opening one starts a nested read-only monitoring chat.
 */
package com.drabeza.playkids.talk.activities.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drabeza.android.potsdam.bean.chat.PotsdamConversation;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageConversations;
import com.drabeza.android.potsdam.business.chat.PotsdamChatManager;
import com.drabeza.android.potsdam.data.dao.conversation.ConversationMonitoredDAO;
import com.drabeza.android.potsdam.enums.PotsdamConversationType;
import com.drabeza.playkids.talk.PKTApplication;
import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.chat.audiocomposer.AudioComposerActivity;
import com.drabeza.playkids.talk.activities.chat.photocomposer.PhotoComposerActivity;
import com.drabeza.playkids.talk.activities.chat.stickercomposer.StickerComposerActivity;
import com.drabeza.playkids.talk.activities.chat.textcomposer.TextComposerActivity;
import com.drabeza.playkids.talk.activities.common.PKTAutoResizeTextView;
import com.drabeza.playkids.talk.activities.common.PKTBaseActivity;
import com.drabeza.playkids.talk.activities.common.PKTChatToolbarNotification;
import com.drabeza.playkids.talk.activities.contactlist.PKTContactListActivity;
import com.drabeza.playkids.talk.adapters.MessageListAdapter;
import com.drabeza.playkids.talk.adapters.MonitoringContactListAdapter;
import com.drabeza.playkids.talk.analytics.PKTAnalyticsManager;
import com.drabeza.playkids.talk.analytics.PKTAppSessionData;
import com.drabeza.playkids.talk.helper.PKTImageCompressorHelper;
import com.drabeza.playkids.talk.helper.picasso.PKTCropCircleTransformation;
import com.drabeza.playkids.talk.helper.picasso.PKTPicassoHelper;
import com.drabeza.playkids.talk.manager.PKTChatManager;
import com.drabeza.playkids.talk.manager.PKTUploadManager;
import com.drabeza.playkids.talk.model.PKTAudioMessageContent;
import com.drabeza.playkids.talk.model.PKTConversation;
import com.drabeza.playkids.talk.model.PKTMessage;
import com.drabeza.playkids.talk.model.PKTMessageContent;
import com.drabeza.playkids.talk.model.PKTPhotoMessageContent;
import com.drabeza.playkids.talk.model.PKTStickerMessageContent;
import com.drabeza.playkids.talk.model.PKTTextMessageContent;
import com.drabeza.playkids.talk.model.PKTUser;
import com.drabeza.playkids.talk.utils.PKTAudioMessageUtils;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;
import com.drabeza.playkids.talk.utils.PKTPhotoMessageUtils;
import com.drabeza.playkids.talk.utils.PKTSoundUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.xmlpull.v1.XmlPullParser;

public class ChatWindowActivity extends PKTBaseActivity
{
    /**
     * Preference key whose mere presence, whatever its value, means the monitoring tutorial was
     * dismissed.
     */
    static final String MONITORING_TUTORIAL_KEY = "monitoringTutorial";
    private final String       LOG_TAG              = ChatWindowActivity.class.getSimpleName();
    public static final String USER_ID_EXTRA        = "user_id";
    public static final String MONITORED_ID_EXTRA  = "monitored_id";
    /**
     * Broadcast action this activity listens for between onResume and onPause; the extras carry a
     * "conversation_id".
     */
    public static final String MESSAGE_RECEIVED_INTENT = "new_message_received";
    private final static int   FADE_ANIMATION_DURATION = 250;

    private MessageListAdapter                      messageListAdapter;
    private PKTChatToolbarNotification              mNotificationManager;

    private View mPushNotificationToolbar;
    private ImageView mPushNotificationToolbarAvatar;
    private ImageView mPushNotificationToolbarIcon;
    private PKTAutoResizeTextView mPushNotificationToolbarName;
    private PKTAutoResizeTextView mPushNotificationToolbarDescr;

    private ViewPager                               chatPager;
    private LinearLayout                            monitoringContactListContainer;
    private LinearLayout                            monitoringTutorialContainer;

    /**
     * Set once in onCreate. Every later step reads it: the adapter, the history loader, the send
     * path and the banner filter.
     */
    private PKTConversation conversation;
    /**
     * True when the current user supervises the receiver; enables the monitoring page, the contact
     * grid and the monitored-conversation DAO.
     */
    private boolean canBeMonitored;
    /**
     * True when opened with MONITORED_ID_EXTRA. The conversation is then between monitoredUser and
     * the receiver, and the input toolbar is hidden.
     */
    private boolean isMonitoring;
    private PKTUser        monitoredUser;
    /**
     * Sticker drawable ids and their thumbnail ids, kept in matching order by mapStickerPList and
     * handed to the sticker composer.
     */
    private ArrayList<Integer> mStickersId;
    private ArrayList<Integer> mThumbStickersId;
    /**
     * Maps a sticker drawable id to its raw sound id. Key 0 holds the default sound.
     */
    private Map<Integer, Integer> mMp3Id;

    /**
     * Only created when canBeMonitored; getSubordinateConversations queries it and is reached only
     * in that same case.
     */
    private ConversationMonitoredDAO conversationMonitoredDAO;
    private MonitoringContactListAdapter            subordinateContactsMessageAdapter;
    /**
     * Number of messages per history page, from local storage first and then from the server.
     */
    private static final int HISTORY_LIMIT = 10;
    /**
     * Request code for a nested monitoring chat. A RESULT_OK for it carries the id of a chat to
     * open next.
     */
    private static final int CHAT_DIALOG = 100;

    /**
     * Shows the slide-in banner when a message arrives for a conversation other than the open one.
     * It reads the sender's unread count and last message through a fresh PKTConversation. Tapping
     * the banner closes this chat and hands the sender's id back to the caller.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String conversationId = null;
            if (bundle != null) {
                conversationId = bundle.getString("conversation_id");
                Log.v(LOG_TAG, "Intent received: " + conversationId);
            }

            // Broadcasts for the conversation already on screen, or with no id, are ignored, since
            // the message list itself shows them.
            if (conversationId != null && !conversation.getTo().id().equalsIgnoreCase(conversationId)) {
                final PKTUser pktUser = PKTChatManager.getInstance().getUserFromGraphId(conversationId);
                PKTUser user = PKTChatManager.getInstance().getCurrentUser();
                if (pktUser != null && user != null) {
                    final PKTConversation conversationMessage = new PKTConversation(user, pktUser, false);
                    // A message echoed back from the current user's own id shows no banner.
                    if (!user.id().equals(conversationId)) {
                        String key;
                        // The avatar decryption key is the sender's own id for a parent and the
                        // parent's id for a child. It must be registered for the URL before
                        // Picasso loads it.
                        if (pktUser.isParent())
                            key = pktUser.id();
                        else
                            key = pktUser.getParentID();
                        PKTPicassoHelper.addCryptoKey(pktUser.getRemoteAvatarImageURL(), key);
                        PKTPicassoHelper.getPicassoAvatar(ChatWindowActivity.this).load(pktUser.getRemoteAvatarImageURL()).fit().transform(new PKTCropCircleTransformation()).into(mPushNotificationToolbarAvatar);
                        mPushNotificationToolbarName.setText(pktUser.nameForUser(user));
                        int count = conversationMessage.getUnreadCount();
                        // The count is capped at 99 but only tested for at least one. With zero
                        // unread the banner still shows, but the icon and description are not
                        // changed.
                        int numbers = Math.min(count, 99);
                        if (numbers >= 1) {
                            PKTMessage message = conversationMessage.getLastMessage();
                            if (message != null) {
                                switch (message.getKind()) {
                                    case PKTMessageKindAudio:
                                        mPushNotificationToolbarIcon.setImageResource(R.drawable.notification_bullet_audio);
                                        mPushNotificationToolbarDescr.setText(R.string.sent_an_audio);
                                        break;
                                    case PKTMessageKindPhoto:
                                        mPushNotificationToolbarIcon.setImageResource(R.drawable.notification_bullet_photo);
                                        mPushNotificationToolbarDescr.setText(R.string.sent_a_photo);
                                        break;
                                    case PKTMessageKindSticker:
                                        mPushNotificationToolbarIcon.setImageResource(R.drawable.notification_bullet_sticker);
                                        mPushNotificationToolbarDescr.setText(R.string.sent_a_sticker);
                                        break;
                                    case PKTMessageKindText:
                                        mPushNotificationToolbarIcon.setImageResource(R.drawable.notification_bullet_text);
                                        mPushNotificationToolbarDescr.setText(R.string.sent_a_message);
                                        break;
                                    // Video and unknown kinds leave the icon and text from the
                                    // previous banner unchanged.
                                    case PKTMessageKindVideo:
                                    default:
                                        break;
                                }
                            }
                        }

                        mPushNotificationToolbar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mPushNotificationToolbar.clearAnimation();
                                // Closing goes through finishChatAndOpenNewOne, so the caller
                                // receives the sender's id and can open that chat.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finishChatAndOpenNewOne(pktUser.id());
                                    }
                                });
                            }
                        });

                        // Stops any banner animation still running, so a second broadcast restarts
                        // the slide-in cleanly.
                        mPushNotificationToolbar.clearAnimation();

                        final Animation fadeIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.notification_slide_in);
                        final Animation fadeOut = AnimationUtils.loadAnimation(getBaseContext(), R.anim.notification_slide_out);

                        // The slide-out is only attached and started when the slide-in ends. The
                        // banner therefore shows for the slide-in duration and is hidden once the
                        // slide-out finishes.
                        fadeIn.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        mPushNotificationToolbar.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });

                                mPushNotificationToolbar.startAnimation(fadeOut);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        mPushNotificationToolbar.setVisibility(View.VISIBLE);
                        mPushNotificationToolbar.startAnimation(fadeIn);
                    }
                }
            }
        }
    };

    /**
     * The setup order matters. conversation must exist before initControls builds the adapter.
     * chatPager, created in initControls, must exist before initMonitoringTab links tabs to it.
     * The adapter must exist before loadMessageHistory adds messages.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pkt_chat);

        Intent intent = getIntent();
        String receiverId = intent.getStringExtra(USER_ID_EXTRA);
        // With no receiver id or no logged-in user there is nothing to show, so the activity backs
        // out at once.
        if (TextUtils.isEmpty(receiverId) || PKTChatManager.getInstance().getCurrentUser() == null) {
            onBackPressed();
            return;
        }

        String monitoredId = null;
        if (intent.hasExtra(MONITORED_ID_EXTRA))
            monitoredId = intent.getStringExtra(MONITORED_ID_EXTRA);

        PKTUser receiverUser = PKTChatManager.getInstance().getUserFromGraphId(receiverId);
        if (receiverUser != null) {
            // Supervision is judged against the receiver. For a supervisor this chat gains the
            // monitoring page, unless it is itself a monitoring view.
            canBeMonitored = PKTChatManager.getInstance().getCurrentUser().isSupervisorOfUser(receiverUser);

            if (monitoredId != null) {
                // In monitoring mode the conversation belongs to the monitored user rather than
                // the current user, and the composer toolbar is hidden so nothing can be sent as
                // them.
                isMonitoring = true;
                monitoredUser = PKTChatManager.getInstance().getUserFromGraphId(monitoredId);
                disableChatControlsForMonitoring();
            }

            if (conversation == null) {
                if (!isMonitoring)
                    conversation = new PKTConversation(PKTChatManager.getInstance().getCurrentUser(), receiverUser, false);
                else
                    conversation = new PKTConversation(monitoredUser, receiverUser, true);
            }

            if (canBeMonitored) {
                // Tells the chat manager which supervised user is on screen, and opens the DAO
                // holding that user's locally stored conversations.
                PKTChatManager.getInstance().setMonitoredUser(receiverUser);
                conversationMonitoredDAO = new ConversationMonitoredDAO(this, receiverUser.id());
            }

            this.configureToolbar(receiverUser.nameForUser(PKTChatManager.getInstance().getCurrentUser()), PKTLayoutUtils.NavigationButtons.ArrowBack, R.id.chat_header, R.id.chat_elevation_header);
            View header = findViewById(R.id.chat_header);
            // The last flag is true only for a supervisor viewing a direct chat, the same
            // condition that adds the monitoring page.
            mNotificationManager = new PKTChatToolbarNotification(this, header, canBeMonitored && !isMonitoring);

            initControls();
            initMonitoringTab();
            // Unread marks are cleared on open, and again in onBackPressed on leaving.
            conversation.clearUnread();
            // The first load starts at the current time and scrolls to the newest message.
            loadMessageHistory(new Date(), true);
            initPushNotificationComponent();
            PKTAnalyticsManager.getInstance().tagScreen(this);
        }
        else {
            onBackPressed();
        }
    }

    /**
     * Looks up the banner views that mMessageReceiver fills. This runs in onCreate, before
     * onResume registers the receiver.
     */
    private void initPushNotificationComponent() {
        mPushNotificationToolbar = findViewById(R.id.pkt_chat_push_notification);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation exists only from Lollipop on, so older versions skip it.
            mPushNotificationToolbar.setElevation(20.0f);
        }
        mPushNotificationToolbarAvatar = (ImageView) findViewById(R.id.pkt_chat_push_notification_avatar);
        mPushNotificationToolbarIcon = (ImageView) findViewById(R.id.pkt_chat_push_notification_icon);
        mPushNotificationToolbarName = (PKTAutoResizeTextView) findViewById(R.id.pkt_chat_push_notification_name);
        mPushNotificationToolbarDescr = (PKTAutoResizeTextView) findViewById(R.id.pkt_chat_push_notification_description);
    }

    /**
     * Reasserts this screen's toolbar notification with the chat manager on every focus change.
     * When focus is gained, it also sets the connection status from the current network state.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        PKTChatManager.getInstance().setToolbarNotification(mNotificationManager);

        if (hasFocus){
            if (!isNetworkConnected()) {
                mNotificationManager.setStatus(PKTChatToolbarNotification.CONNECTION_STATUS.STATUS_DISCONNECTED);
            }
            else {
                mNotificationManager.setStatus(PKTChatToolbarNotification.CONNECTION_STATUS.STATUS_CONNECTED);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Flag read by the contact list to know a chat is in front. It is cleared again in
        // onPause.
        PKTContactListActivity.setIsChatRunning(true);

        try {
            // Connection failures are only logged, so the chat still opens offline.
            PKTChatManager.getInstance().connectPotsdamChatManager();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Paired with unregisterReceiver in onPause, so banners appear only while this activity is
        // in the foreground.
        registerReceiver(mMessageReceiver, new IntentFilter(MESSAGE_RECEIVED_INTENT));
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(mMessageReceiver);
        PKTContactListActivity.setIsChatRunning(false);
        // Stops any voice message still playing when the chat leaves the screen.
        PKTAudioMessageUtils.stopAudio();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the adapter that initControls registered, so the chat manager stops delivering
        // messages to a dead list.
        PKTChatManager.getInstance().removeMessageListenerAdapter(messageListAdapter);
    }

    /**
     * Counts the device as online whenever an active network exists, without checking whether it
     * has finished connecting.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return false;
        }
        else
            return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open full-screen photo, and only a second press leaves the chat.
        if(PKTPhotoMessageUtils.isFullScreenImageOpened()){
            PKTPhotoMessageUtils.forceHideFullScreenImage(this);
        }else {
            // conversation is null when onCreate backed out early, so it is checked here.
            if (conversation != null)
                conversation.clearUnread();
            super.onBackPressed();
            // Slide-out animation matching the slide-in used when a chat or composer opens.
            overridePendingTransition(R.animator.stay, R.animator.slide_out);
        }
    }

    /**
     * The toolbar's up arrow behaves like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A monitored chat asked to open another one: this chat closes and hands the id on.
        if (resultCode == RESULT_OK && requestCode == CHAT_DIALOG) {
            finishChatAndOpenNewOne(data.getStringExtra(USER_ID_EXTRA));
        }
        if (resultCode == RESULT_OK) {
            // Request codes are PKTMessageKind ordinals, set by the composer buttons. This range
            // check keeps values()[requestCode] in bounds. Reordering the enum so Text is not
            // first or Video is not last changes which codes are accepted.
            if (requestCode >= PKTMessage.PKTMessageKind.PKTMessageKindText.ordinal() && requestCode <= PKTMessage.PKTMessageKind.PKTMessageKindVideo.ordinal()) {
                PKTMessageContent content = null;
                PKTMessage.PKTMessageKind mKind = PKTMessage.PKTMessageKind.values()[requestCode];

                // Updates per-session counters by relationship. A parent's recipient is another
                // adult, their own child, or another kid. A child's recipient is their parent,
                // another adult, a sibling with the same parent id, or another kid. Any exception
                // here only skips the count; the message is still sent.
                try {
                    PKTUser currentUser = PKTChatManager.getInstance().getCurrentUser();
                    PKTUser receiver = this.conversation.getTo();

                    if (currentUser.isParent()) {
                        if (receiver.isParent()) {
                            PKTAppSessionData.messagesToOtherAdult++;
                        } else if (currentUser.id().equals(receiver.getParentID())) {
                            PKTAppSessionData.messagesToChild++;
                        } else {
                            PKTAppSessionData.messagesToOtherKid++;
                        }
                    } else {
                        if (receiver.isParent()) {
                            //Check if its parent
                            if (receiver.id().equals(currentUser.getParentID())) {
                                PKTAppSessionData.messagesToParent++;
                            } else {
                                PKTAppSessionData.messagesToOtherAdult++;
                            }
                        } else {
                            //Check if its sibling
                            if (receiver.getParentID().equals(currentUser.getParentID())) {
                                PKTAppSessionData.messagesToSibling++;
                            } else {
                                PKTAppSessionData.messagesToOtherKid++;
                            }
                        }
                    }
                } catch (Exception error) {
                    error.printStackTrace();
                }

                switch (mKind) {
                    case PKTMessageKindAudio:
                        // Audio needs the recorded file path from the composer. Without it, or if
                        // the extras cannot be read, no message is created.
                        String aacPath = null;
                        int audioType = 0;
                        boolean canBuild;
                        try{
                            aacPath = data.getStringExtra("filepath");
                            audioType = data.getIntExtra("audiotype", 0);
                            canBuild = true;
                        } catch (Exception e){
                            canBuild = false;
                        }
                        if(canBuild && aacPath != null) {
                            try {
                                content = new PKTAudioMessageContent(aacPath, audioType);
                            }catch (Exception e){
                                Log.e(ChatWindowActivity.class.getSimpleName(), "Error trying to get MessageContent") ;
                            }
                        }
                        break;
                    case PKTMessageKindPhoto:
                        // The local thumbnail is made from the full file at once, so the message
                        // can show before its upload finishes.
                        String imagePath = data.getStringExtra(PhotoComposerActivity.IMAGE_PATH_EXTRA);
                        if (imagePath != null && !imagePath.isEmpty()) {
                            content = new PKTPhotoMessageContent(imagePath, generateLocalThumbnail(imagePath));
                        }
                        break;
                    case PKTMessageKindSticker:
                        // The composer returns a drawable id as a string. Its resource entry name
                        // minus the prefix becomes the sticker code: an entry named stickers_cat
                        // gives ":cat:".
                        int stickerThumbId  = Integer.parseInt(data.getStringExtra("stickerthumbId")) ;
                        String stickerName = getResources().getResourceEntryName(stickerThumbId).replace("stickers_", "");
                        content = new PKTStickerMessageContent(":"+stickerName+":");
                        // A sticker plays its own sound when it has one, and otherwise the generic
                        // send sound. The check after sending skips stickers so only one sound
                        // plays.
                        if (content.canPlaySound())
                            content.playSound();
                        else
                            PKTSoundUtils.playSound(this, R.raw.send_04);
                        break;
                    case PKTMessageKindText:
                        String s = data.getStringExtra("edittextvalue");
                        content = new PKTTextMessageContent(s);
                        break;
                    case PKTMessageKindVideo:
                        break;
                }

                if (content != null) {
                    // The message always goes from the logged-in user, even though this path sits
                    // behind the toolbar that monitoring mode hides.
                    PKTMessage message = new PKTMessage(PKTChatManager.getInstance().getCurrentUser(), conversation.getTo(), content);
                    // Audio and photo carry files, so they go through the upload manager. The
                    // other kinds are recorded as unsent, then stored and sent directly.
                    if (mKind == PKTMessage.PKTMessageKind.PKTMessageKindAudio || mKind == PKTMessage.PKTMessageKind.PKTMessageKindPhoto) {
                        PKTUploadManager.addUpload(message);
                    }
                    else{
                        PKTChatManager.getInstance().addMessageToUnsentList(message);
                        PotsdamChatManager.getInstance().potsdamMessageBO().persistAndSendMessage(message);
                    }
                    // Appended to the list at once, before delivery completes.
                    messageListAdapter.add(message);

                    if (mKind != PKTMessage.PKTMessageKind.PKTMessageKindSticker){
                        PKTSoundUtils.playSound(this, R.raw.send_04);
                    }

                }
            }
        }
    }

    /**
     * Reads the whole image into memory and decodes it. Only the compressed thumbnail is kept, and
     * the full bitmap is recycled. If the file cannot be read the result is null.
     */
    private Bitmap generateLocalThumbnail(String imagePath) {
        Bitmap result = null;
        byte[] bytes = null;

        try {
            bytes = FileUtils.readFileToByteArray(new File(imagePath));
        }
        catch (Exception e){}

        if(bytes != null){
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            result = PKTImageCompressorHelper.thumbnailFromImage(bitmap);
            bitmap.recycle();
        }

        return result;
    }

    /**
     * Sticker data is parsed first because the sticker button hands its lists to the composer and
     * the adapter takes the sound map. Each composer is started with its message-kind ordinal as
     * request code, which onActivityResult maps back to a kind.
     */
    private void initControls() {
        mapStickerPList();

        final RecyclerView messagesView = (RecyclerView) findViewById(R.id.messagesContainer);
        ImageButton textComposerButton = (ImageButton) findViewById(R.id.textComposerButton);
        ImageButton stickerComposerButton = (ImageButton) findViewById(R.id.stickerComposerButton);
        ImageButton audioComposerButton = (ImageButton) findViewById(R.id.audioComposerButton);
        ImageButton imageComposerButton = (ImageButton) findViewById(R.id.imageComposerButton);

        textComposerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(view.getContext(), TextComposerActivity.class);
                ChatWindowActivity.this.startActivityForResult(i, PKTMessage.PKTMessageKind.PKTMessageKindText.ordinal());
                overridePendingTransition(R.animator.slide_in, R.animator.stay);
            }
        });

        stickerComposerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), StickerComposerActivity.class);
                Bundle extras = new Bundle();
                extras.putIntegerArrayList("stickerListId", mStickersId);
                extras.putIntegerArrayList("thumbListId", mThumbStickersId);

                intent.putExtras(extras);
                ChatWindowActivity.this.startActivityForResult(intent, PKTMessage.PKTMessageKind.PKTMessageKindSticker.ordinal());
                overridePendingTransition(R.animator.slide_in, R.animator.stay);
            }
        });
        audioComposerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), AudioComposerActivity.class);
                ChatWindowActivity.this.startActivityForResult(intent, PKTMessage.PKTMessageKind.PKTMessageKindAudio.ordinal());
                overridePendingTransition(R.animator.slide_in, R.animator.stay);
            }
        });
        imageComposerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), PhotoComposerActivity.class);
                ChatWindowActivity.this.startActivityForResult(intent, PKTMessage.PKTMessageKind.PKTMessageKindPhoto.ordinal());
                overridePendingTransition(R.animator.slide_in, R.animator.stay);
            }
        });

        // The adapter is created and registered with the chat manager only once. onDestroy removes
        // that same instance.
        if (messageListAdapter == null) {
            messageListAdapter = new MessageListAdapter(this, this.conversation, mMp3Id, messagesView);
            PKTChatManager.getInstance().addMessageListenerAdapter(messageListAdapter);
        }

        messagesView.setAdapter(messageListAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        messagesView.setLayoutManager(layoutManager);

        // The pager has two pages only when the monitoring tab applies, and one page otherwise.
        ChatPagerAdapter chatPagerAdapter = new ChatPagerAdapter(canBeMonitored && !isMonitoring);

        this.chatPager = (ViewPager)findViewById(R.id.chat_pager);
        this.chatPager.setAdapter(chatPagerAdapter);
    }

    /**
     * Loads up to HISTORY_LIMIT older messages before lastDate from local storage. If fewer are
     * found, the remainder is requested from the server, starting at the date of the last local
     * message. For example, 4 local messages lead to a request for 6 more before the 4th message's
     * date; none lead to 10 before lastDate.
     */
    public void loadMessageHistory(Date lastDate, boolean firstLoad) {
        ArrayList<PKTMessage> localHistory = this.conversation.loadLocalMessagesBefore(lastDate, HISTORY_LIMIT);
        Log.d(LOG_TAG, "chatHistorySize: " + localHistory.size());

        int lastLocalHistoryDateIndex = localHistory.size() - 1;

        if (localHistory.size() > 0) {
            // The history control shows only when the local store returned something.
            messageListAdapter.setShowHistoryControl(true);
        } else {
            messageListAdapter.setShowHistoryControl(false);
        }

        if (localHistory.size() < HISTORY_LIMIT) {
            Log.d(LOG_TAG, "asking history for: " + (HISTORY_LIMIT - localHistory.size()) + " messages");
            Date newDate = lastDate;
            if (localHistory.size() > 0) {
                PKTMessage m = localHistory.get(lastLocalHistoryDateIndex);
                newDate = m.getDate();
            }
            this.conversation.loadHistoryMessages(newDate, HISTORY_LIMIT - localHistory.size());

            // The scroll-to-bottom flag is set only when a server request is made, and only with
            // firstLoad.
            PKTChatManager.getInstance().setScrollHistoryToBottom(firstLoad);
        }

        for (int i = 0; i < localHistory.size(); i++) {
            PKTMessage message = localHistory.get(i);
            // The local messages are added in the order the conversation returned them.
            messageListAdapter.add(message, firstLoad);
        }


        if (firstLoad) {
            messageListAdapter.scrollToBottom();
        }
    }

    void disableChatControlsForMonitoring() {
        LinearLayout inputToolbar = (LinearLayout)findViewById(R.id.inputToolbar);
        inputToolbar.setVisibility(View.GONE);
    }

    /**
     * Fades one container in and the other out, both over FADE_ANIMATION_DURATION. Only the
     * fade-in has a listener. Because both fades last equally long, its end also marks the
     * fade-out's end, where alphas are set and the hidden view is removed from layout.
     */
    void transitionView(final LinearLayout viewToShow, final LinearLayout viewToHide) {
        AlphaAnimation showView = new AlphaAnimation(0.0f, 1.0f);
        showView.setDuration(FADE_ANIMATION_DURATION);
        showView.setStartOffset(0);

        showView.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                viewToHide.setAlpha(0f);
                viewToShow.setAlpha(1.0f);
                viewToHide.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        AlphaAnimation hideView = new AlphaAnimation(1.0f, 0.0f);
        hideView.setDuration(FADE_ANIMATION_DURATION);
        hideView.setStartOffset(0);

        // The view being shown must be visible before its fade starts, or the animation would not
        // be drawn.
        viewToShow.setVisibility(View.VISIBLE);
        viewToShow.startAnimation(showView);
        viewToHide.startAnimation(hideView);
    }

    /**
     * Runs only for a supervisor in a direct chat. It links the tabs to the pager built in
     * initControls, fills the contact grid with the receiver's other conversations and starts
     * fetching them. Otherwise the tab bar is hidden.
     */
    private void initMonitoringTab() {
        TabLayout monitoringTabs = (TabLayout)findViewById(R.id.monitor_tablayout);

        if (this.canBeMonitored && !this.isMonitoring) {
            monitoringTabs.setVisibility(View.VISIBLE);
            monitoringTabs.setupWithViewPager(this.chatPager);

            this.monitoringTutorialContainer = (LinearLayout)findViewById(R.id.chat_monitoring_tutorial_container);
            this.monitoringContactListContainer = (LinearLayout)findViewById(R.id.chat_monitoring_contact_list_container);

            monitoringTabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Each time a tab is selected, the tutorial shows until its preference key
                    // exists and the contact grid shows after that.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PKTApplication.getAppContext());
                    if(!prefs.contains(MONITORING_TUTORIAL_KEY)) {
                        monitoringTutorialContainer.setVisibility(View.VISIBLE);
                        monitoringContactListContainer.setVisibility(View.GONE);
                    } else {
                        monitoringTutorialContainer.setVisibility(View.GONE);
                        monitoringContactListContainer.setVisibility(View.VISIBLE);
                    }
                    chatPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            GridView contactListView = (GridView) findViewById(R.id.chat_monitoring_contact_list_grid_view);
            this.subordinateContactsMessageAdapter = new MonitoringContactListAdapter(this, this.conversation.getTo());
            // The grid is filled only by updateSubordinateConversations, not from the chat
            // manager's own contacts.
            this.subordinateContactsMessageAdapter.setUseChatManagerContacts(false);
            contactListView.setAdapter(this.subordinateContactsMessageAdapter);
            contactListView.setOnItemClickListener(contactListItemClickListener);

            this.getSubordinateConversations();
        } else {
            monitoringTabs.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the tutorial as seen for good and fades from the tutorial to the contact grid.
     */
    public void monitoringTutorialClicked(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PKTApplication.getAppContext());
        prefs.edit().putBoolean(MONITORING_TUTORIAL_KEY, true).apply();
        transitionView(this.monitoringContactListContainer, this.monitoringTutorialContainer);
        Log.d(LOG_TAG, "monitoring tutorial clicked");
    }

    /**
     * Opening a contact starts a nested chat between that contact and this chat's receiver, with
     * the receiver as the monitored user. It is started under CHAT_DIALOG so a returned id can be
     * passed along. Contacts not connected open nothing.
     */
    private AdapterView.OnItemClickListener contactListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PKTUser user = subordinateContactsMessageAdapter.getItem(position);

            if(user.getStatus() == PKTUser.PKTUserStatus.PKTUserStatusConnected) {
                Intent intent = new Intent(view.getContext(), ChatWindowActivity.class);
                intent.putExtra(USER_ID_EXTRA, user.id());
                intent.putExtra(MONITORED_ID_EXTRA, conversation.getTo().id());
                startActivityForResult(intent, CHAT_DIALOG);
            }

            overridePendingTransition(R.animator.slide_in, R.animator.stay);
        }
    };

    /**
     * Builds the sticker lists and sound map from the stickers raw XML. Each string element's
     * text, prefixed with "stickers_", names a drawable. Its "_thumb" variant is the thumbnail, or
     * the full image when no variant exists. Names that resolve to no drawable or already contain
     * "_thumb" are skipped.
     */
    private void mapStickerPList(){
        XmlPullParser xmlPullParser = Xml.newPullParser();
        InputStream inputStream = getResources().openRawResource(R.raw.stickers);
        try {
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, Boolean.valueOf(false));
            xmlPullParser.setInput(inputStream, null);

            // Assume valid XML
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT){
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // The collections are created here on the document start event rather than
                        // as fields, so every parse starts from empty ones.
                        mStickersId = new ArrayList<Integer>();
                        mThumbStickersId = new ArrayList<Integer>();
                        mMp3Id = new HashMap<Integer, Integer>();
                        break;
                    case XmlPullParser.START_TAG:
                        if(xmlPullParser.getName().contentEquals("string")) {

                            // nextText moves the parser to the element's end tag, so the loop's
                            // next() continues after this element.
                            String imageName     = "stickers_" + xmlPullParser.nextText();
                            String imageNameThumb = imageName + "_thumb";

                            int imageId = getResources().getIdentifier(imageName, "drawable", getPackageName());
                            int imageIdThumb = getResources().getIdentifier(imageNameThumb, "drawable", getPackageName());
                            if(imageIdThumb == 0){
                                imageIdThumb = imageId;
                            }
                            if (imageId != 0 && !imageName.contains("_thumb")) {
                                mStickersId.add(imageId);
                                mThumbStickersId.add(imageIdThumb);

                                //map sound id here
                                String soundName = imageName.replaceAll("stickers_[0-9]+", "mp3");
                                int soundId = getResources().getIdentifier(soundName, "raw", getPackageName());
                                // getIdentifier returns 0 for a missing resource, so stickers
                                // without a sound get no map entry.
                                if(soundId != 0){
                                    mMp3Id.put(imageId, soundId);
                                }
                            }
                        }
                        break;
                }
                eventType = xmlPullParser.next();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Key 0 holds the default sound id, added after parsing; it is 0 if no "mp3_default"
        // resource exists.
        mMp3Id.put(0, getResources().getIdentifier("mp3_default", "raw", getPackageName()));
    }

    /**
     * Returns RESULT_OK with the id to the caller and closes. A caller that is itself a chat
     * receives it under CHAT_DIALOG and calls this in turn, so the id passes up through nested
     * chats.
     */
    private void finishChatAndOpenNewOne(String newId) {
        Intent i = new Intent();
        i.putExtra(USER_ID_EXTRA, newId);
        setResult(RESULT_OK, i);
        finish();
        overridePendingTransition(R.animator.stay, R.animator.slide_out);
    }

    /**
     * canBeMonitored is checked first, so a supervisor's own direct chat is tagged before the
     * monitoring case.
     */
    @Override
    public String screenName() {
        if(this.canBeMonitored) {
            return "Kids | Conversation";
        } else if(this.isMonitoring) {
            return "Conversation | Monitoring";
        } else {
            return "Conversation";
        }
    }

    /**
     * Pages are views that already exist in the layout and are looked up by id, not inflated.
     * instantiateItem therefore adds nothing to the container, and pages match by identity.
     */
    class ChatPagerAdapter extends PagerAdapter {
        boolean isMonitored = false;

        public ChatPagerAdapter(boolean isMonitored) {
            this.isMonitored = isMonitored;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String pageTitle = "";

            switch (position) {
                case 0:
                    pageTitle = PKTApplication.getAppContext().getResources().getString(R.string.PKT_MONITORING_CONVERSATION);
                    break;
                case 1:
                    pageTitle = PKTApplication.getAppContext().getResources().getString(R.string.PKT_MONITORING_TITLE);
                    break;
                default:
                    break;
            }

            return pageTitle;
        }

        @Override
        public int getCount() {
            // The second page, the monitoring contacts, exists only when the adapter was built
            // with true.
            return this.isMonitored ? 2 : 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return (view == o);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int resourceId = 0;
            switch (position) {
                case 0:
                    resourceId = R.id.chat_messages_container;
                    break;
                case 1:
                    resourceId = R.id.chat_monitoring_container;
                    break;
                default:
                    break;
            }

            return findViewById(resourceId);
        }
    }

    /**
     * Rebuilds the contact grid from scratch, so the local and the server results do not add up to
     * duplicates. It leaves out the parent's own conversation, the receiver being watched,
     * conversations already monitored, ids with no known user, and users not connected.
     */
    private void updateSubordinateConversations(List<PotsdamConversation> dbConversations) {
        this.subordinateContactsMessageAdapter.clear();

        for (PotsdamConversation conversation : dbConversations) {
            if (!conversation.id().equalsIgnoreCase(PKTChatManager.getInstance().getParent().id()) &&
                    !conversation.id().equalsIgnoreCase(this.conversation.getTo().id()) &&
                    !conversation.isMonitored()) {

                PKTUser user = PKTChatManager.getInstance().getUserFromId(conversation.id());

                if(user != null){
                    if (user.getStatus() == PKTUser.PKTUserStatus.PKTUserStatusConnected) {
                        this.subordinateContactsMessageAdapter.add(user);
                    }
                }
            }
        }
        this.subordinateContactsMessageAdapter.notifyDataSetChanged();
    }

    /**
     * The callback is registered before the server fetch so no response is missed. The locally
     * stored list then fills the grid at once, and the server result replaces it when it arrives.
     */
    private void getSubordinateConversations() {
        PKTChatManager.getInstance().registerConversationReceivedCallback(new PKTChatManager.ConversationReceivedCallback() {
            @Override
            public void onConversationReceived(PotsdamMessageConversations conversations) {
                List<PotsdamConversation> list = conversations.getMessageChatConversationList();
                updateSubordinateConversations(list);
            }
        });
        PotsdamChatManager.getInstance().potsdamConversationBO().fetchConversations(PotsdamConversationType.CHAT, this.conversation.getTo().id());

        List<PotsdamConversation> dbList = this.conversationMonitoredDAO.query();
        updateSubordinateConversations(dbList);
    }
}

package com.drabeza.playkids.talk.adapters;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.common.PKTAnimatedEnvelop;
import com.drabeza.playkids.talk.activities.common.PKTAutoResizeTextView;
import com.drabeza.playkids.talk.helper.picasso.PKTPicassoHelper;
import com.drabeza.playkids.talk.manager.PKTChatManager;
import com.drabeza.playkids.talk.model.PKTConversation;
import com.drabeza.playkids.talk.model.PKTMessage;
import com.drabeza.playkids.talk.model.PKTUser;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ContactViewHolder> {

    private static final int RECENT_DAYS_LIMIT = 7;
    private static final int MAX_UNREAD_COUNT = 99;

    private final Activity mContext;
    // Item clicked listener

    public interface OnContactClickListener {
        void onItemClick(final PKTUser pktUser, final int position);
    }

    private OnContactClickListener mOnContactClickListener;

    // List attributes

    private PKTUser mReferenceUser;
    private final List<PKTUser> mFamilyUsers = new ArrayList<>();
    private HashMap<String, PKTConversation> mConversations;

    // Constructor

    public ContactListAdapter(Activity context, PKTUser referenceUser) {
        super();
        mContext = context;
        mConversations = new HashMap<>();
        mReferenceUser = referenceUser;
        updateContactList();
    }

    // List methods

    public void setOnContactClickListener(OnContactClickListener listener) {
        mOnContactClickListener = listener;
    }

    public void setReferenceUser(PKTUser referenceUser) {
        mReferenceUser = referenceUser;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_item, parent, false);
        return new ContactViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        PKTUser contact = mFamilyUsers.get(position);
        if (contact != null) {
            holder.populate(contact, position);
            holder.setupUI();
        }
    }

    @Override
    public int getItemCount() {
        return mFamilyUsers.size();
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {

        public FrameLayout contactLayout;
        public FrameLayout avatarLayout;
        public FrameLayout nameLayout;
        public RelativeLayout inviteNotificationLayout;
        public RelativeLayout textNotificationLayout;
        public RelativeLayout stickerNotificationLayout;
        public RelativeLayout photoNotificationLayout;
        public RelativeLayout audioNotificationLayout;
        public RelativeLayout unreadNotificationLayout;
        public PKTAutoResizeTextView unreadNotificationText;
        public ImageView avatarImage;
        public ImageView contactListItemBorder;
        public PKTAutoResizeTextView nameTextView;
        public ImageView nameFrameImage;
        public ImageView inviteNotificationImage;
        public PKTAnimatedEnvelop inviteNotificationEnvelopeImage;

        PKTUser contact;
        int position;

        public ContactViewHolder(View view) {
            super(view);
            contactLayout = (FrameLayout) view.findViewById(R.id.contact_list_item_frame);
            avatarLayout = (FrameLayout) view.findViewById(R.id.contact_list_item_avatar_layout);
            nameLayout = (FrameLayout) view.findViewById(R.id.contact_list_name_layout);
            inviteNotificationLayout = (RelativeLayout) view.findViewById(R.id.notification_invite_layout);
            avatarImage = (ImageView) view.findViewById(R.id.contact_list_item_avatar);
            contactListItemBorder = (ImageView) view.findViewById(R.id.contact_list_item_border);
            nameTextView = (PKTAutoResizeTextView) view.findViewById(R.id.contact_list_item_name);
            nameTextView.setTypeface(PKTLayoutUtils.getTitleFont());
            nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, PKTLayoutUtils.getContactListNameFontSize(mContext));
            inviteNotificationImage = (ImageView) view.findViewById(R.id.contact_list_invite_item_notification);
            inviteNotificationEnvelopeImage = (PKTAnimatedEnvelop) view.findViewById(R.id.contact_list_item_notification_envelope);
            nameFrameImage = (ImageView) view.findViewById(R.id.contact_list_name_border);
            audioNotificationLayout = (RelativeLayout) view.findViewById(R.id.notification_audio_layout);
            photoNotificationLayout = (RelativeLayout) view.findViewById(R.id.notification_photo_layout);
            stickerNotificationLayout = (RelativeLayout) view.findViewById(R.id.notification_sticker_layout);
            textNotificationLayout = (RelativeLayout) view.findViewById(R.id.notification_text_layout);
            unreadNotificationLayout = (RelativeLayout) view.findViewById(R.id.notification_unread_count_layout);
            unreadNotificationText = (PKTAutoResizeTextView) view.findViewById(R.id.contact_list_unread_count_text);

            contactLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnContactClickListener.onItemClick(contact, position);
                }
            });
        }

        public void populate(PKTUser contact, int position) {
            this.contact = contact;
            this.position = position;
        }

        // Helpers

        private void setupUI() {
            // Set contact name
            nameTextView.setText(contact.nameForUser(mReferenceUser));

            // Set contact border
            setBorderImage(contactListItemBorder);

            // Get cached image for current contact
            getUserCachedImage(contact, avatarImage);

            // Checks if is an invite or family
            if (contact.getStatus() == PKTUser.PKTUserStatus.PKTUserStatusConnected) {
                setConnectedStatus(contact);
            }
            else {
                setPendingStatus();
            }
        }

        private void setPendingStatus() {
            avatarLayout.setForeground(new ColorDrawable(ContextCompat.getColor(mContext, R.color.color_avatar_pending_foreground)));
            inviteNotificationLayout.setVisibility(View.VISIBLE);
            inviteNotificationEnvelopeImage.setVisibility(View.VISIBLE);
            inviteNotificationEnvelopeImage.startEnvelopeAnimation();
            inviteNotificationImage.setImageResource(R.drawable.notification_bullet_invite);
            audioNotificationLayout.setVisibility(View.GONE);
            photoNotificationLayout.setVisibility(View.GONE);
            stickerNotificationLayout.setVisibility(View.GONE);
            textNotificationLayout.setVisibility(View.GONE);
            unreadNotificationLayout.setVisibility(View.GONE);
            nameFrameImage.setImageResource(R.drawable.avatar_sign_pending);
            nameTextView.setTextColor(ContextCompat.getColor(ContactListAdapter.this.mContext, R.color.color_avatar_pending_name));
        }

        private void setConnectedStatus(PKTUser contact) {
            avatarLayout.setForeground(new ColorDrawable(0x00000000));
            inviteNotificationLayout.setVisibility(View.INVISIBLE);
            inviteNotificationEnvelopeImage.setVisibility(View.INVISIBLE);
            nameFrameImage.setImageResource(R.drawable.login_register_avatar_sign);
            nameTextView.setTextColor(ContextCompat.getColor(ContactListAdapter.this.mContext, R.color.pkt_sun_yellow_color));
            updateNotifications(contact);
        }

        private void setBorderImage(ImageView borderImage) {
            PKTPicassoHelper.getPicassoAvatar(mContext)
                    .load(R.drawable.home_contacts_avatar_border)
                    .placeholder(R.drawable.home_contacts_avatar_border)
                    .fit()
                    .into(borderImage);
        }

        private void getUserCachedImage(PKTUser contact, ImageView appearingImage) {
            String cryptoKey = contact.getCryptoKey();
            String avatarUrl = contact.getRemoteAvatarImageURL();

            // An empty avatar URL is passed on as null
            avatarUrl = TextUtils.isEmpty(avatarUrl) ? null : avatarUrl;
            PKTPicassoHelper.addCryptoKey(avatarUrl, cryptoKey);

            PKTPicassoHelper.getPicassoAvatar(mContext).load(avatarUrl)
                    .placeholder(R.drawable.home_contacts_avatar_placeholder)
                    .fit()
                    .into(appearingImage);
        }

        private void updateNotifications(PKTUser user) {
            PKTConversation conversation = null;
            if (mConversations.containsKey(user.id())) {
                conversation = mConversations.get(user.id());
            }
            int unreadCount = 0;
            int visibleUnread = View.GONE;
            int visibleText = View.GONE;
            int visibleSticker = View.GONE;
            int visiblePhoto = View.GONE;
            int visibleAudio = View.GONE;
            if (conversation != null) {
                unreadCount = Math.min(conversation.getUnreadCount(), MAX_UNREAD_COUNT);
            }

            if (unreadCount == 1) {
                PKTMessage message = conversation.getLastMessage();

                if (message != null) {
                    switch (message.getKind()) {
                        case PKTMessageKindAudio:
                            visibleAudio = View.VISIBLE;
                            break;
                        case PKTMessageKindPhoto:
                            visiblePhoto = View.VISIBLE;
                            break;
                        case PKTMessageKindSticker:
                            visibleSticker = View.VISIBLE;
                            break;
                        case PKTMessageKindText:
                            visibleText = View.VISIBLE;
                            break;
                    }
                }
            }
            else if (unreadCount > 1) {
                visibleUnread = View.VISIBLE;
                unreadNotificationText.setText(String.valueOf(unreadCount));
                unreadNotificationText.setTypeface(PKTLayoutUtils.getTitleFont());
                unreadNotificationText.setTextColor(ContextCompat.getColor(mContext, R.color.color_unread_count_color));
                unreadNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, PKTLayoutUtils.getUnreadCountFontSize(mContext));
            }
            audioNotificationLayout.setVisibility(visibleAudio);
            photoNotificationLayout.setVisibility(visiblePhoto);
            stickerNotificationLayout.setVisibility(visibleSticker);
            textNotificationLayout.setVisibility(visibleText);
            unreadNotificationLayout.setVisibility(visibleUnread);
        }
    }

    // Helpers

    public void updateContactList() {
        mFamilyUsers.clear();
        mFamilyUsers.addAll(PKTChatManager.getInstance().getChatUsers());

        PKTUser loggedUser = mReferenceUser;

        mConversations.clear();
        for (PKTUser user : mFamilyUsers) {
            PKTConversation conversation = new PKTConversation(loggedUser, user, false);
            mConversations.put(user.id(), conversation);
        }

        mFamilyUsers.remove(loggedUser);
        sortContacts();
        notifyDataSetChanged();
    }

    void sortContacts() {
        ArrayList<PKTUser> pendingInvites = new ArrayList<>();
        ArrayList<PKTUser> families = new ArrayList<>();
        ArrayList<PKTUser> recents = new ArrayList<>();
        ArrayList<PKTUser> others = new ArrayList<>();

        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        today.add(Calendar.DAY_OF_MONTH, -RECENT_DAYS_LIMIT);
        long timeLimit = today.getTime().getTime();

        //Separate users in pending invites, families, recents and others
        for (PKTUser user : mFamilyUsers) {
            if (user.getStatus() == PKTUser.PKTUserStatus.PKTUserStatusPending) {
                pendingInvites.add(user);
            }
            else if (user.getStatus() == PKTUser.PKTUserStatus.PKTUserStatusConnected && user.isFamily(mReferenceUser)) {
                addUserToListOrderedByConversationDate(families, user);
            }
            else if (mConversations.get(user.id()).getLastUpdate() >= timeLimit) {
                addUserToListOrderedByConversationDate(recents, user);
            }
            else {
                others.add(user);
            }
        }

        Collections.sort(pendingInvites);
        Collections.sort(families);
        Collections.sort(recents);
        Collections.sort(others);

        mFamilyUsers.clear();
        mFamilyUsers.addAll(pendingInvites);
        mFamilyUsers.addAll(families);
        mFamilyUsers.addAll(recents);
        mFamilyUsers.addAll(others);

        if (mSectionAdapter != null) {
            List<SectionedGridRecyclerViewAdapter.Section> sections = new ArrayList<>();
            if (!pendingInvites.isEmpty()) {
                sections.add(new SectionedGridRecyclerViewAdapter.Section(0, mContext.getString(R.string.PKT_HOME_SECTION_INVITES)));
            }
            if (!families.isEmpty()) {
                sections.add(new SectionedGridRecyclerViewAdapter.Section(pendingInvites.size(), mContext.getString(R.string.PKT_HOME_SECTION_FAMILY)));
            }
            if (!recents.isEmpty()) {
                sections.add(new SectionedGridRecyclerViewAdapter.Section(pendingInvites.size() + families.size(), mContext.getString(R.string.PKT_HOME_SECTION_RECENTS)));
            }
            if (!others.isEmpty()) {
                sections.add(new SectionedGridRecyclerViewAdapter.Section(pendingInvites.size() + families.size() + recents.size(), mContext.getString(R.string.PKT_HOME_SECTION_CONTACTS)));
            }

            SectionedGridRecyclerViewAdapter.Section[] dummy = new SectionedGridRecyclerViewAdapter.Section[sections.size()];
            mSectionAdapter.setSections(sections.toArray(dummy));
        }
    }

    private void addUserToListOrderedByConversationDate(ArrayList<PKTUser> list, PKTUser user) {
        PKTConversation conversation = mConversations.get(user.id());
        int i = 0;
        for (; i < list.size(); i++) {
            PKTConversation item = mConversations.get(list.get(i).id());
            if (conversation.isConversationOlder(item)) {
                break;
            }
        }
        list.add(i, user);
    }

    // Section header adapter methods

    private SectionedGridRecyclerViewAdapter mSectionAdapter;

    public void setSectionAdapter(SectionedGridRecyclerViewAdapter adapter) {
        mSectionAdapter = adapter;
    }
}

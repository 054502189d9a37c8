/*
 * Feeds a RecyclerView chat window with messages kept in pktMessages in date order, each bound
 * through the text, photo, sticker or audio helper for its kind. When showHistoryControl is set,
 * an extra row at adapter position 0 offers loading older messages, and every mapping between
 * adapter positions and list indexes shifts by one. Adding an audio message starts its download
 * and records it in audioUrlBeingDownloaded; the finish callback clears that record and refreshes
 * the row, which hides its progress bar. Attach and detach hooks restore or stop playback for
 * audio rows that scroll in and out while playing.
 */
package com.drabeza.playkids.talk.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabeza.android.potsdam.enums.PotsdamMessageSource;
import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.chat.ChatWindowActivity;
import com.drabeza.playkids.talk.helper.picasso.PKTAvatarClipTransformation;
import com.drabeza.playkids.talk.helper.picasso.PKTPicassoHelper;
import com.drabeza.playkids.talk.manager.PKTDownloadManager;
import com.drabeza.playkids.talk.model.PKTAudioMessageContent;
import com.drabeza.playkids.talk.model.PKTConversation;
import com.drabeza.playkids.talk.model.PKTMessage;
import com.drabeza.playkids.talk.model.PKTStickerMessageContent;
import com.drabeza.playkids.talk.model.PKTUser;
import com.drabeza.playkids.talk.services.transfermanager.TransferRequest;
import com.drabeza.playkids.talk.utils.PKTAudioMessageUtils;
import com.drabeza.playkids.talk.utils.PKTHistoryMessageUtils;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;
import com.drabeza.playkids.talk.utils.PKTPhotoMessageUtils;
import com.drabeza.playkids.talk.utils.PKTStickerMessageUtils;
import com.drabeza.playkids.talk.utils.PKTTextMessageUtils;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.ViewHolder> {

    private final String LOG_TAG = MessageListAdapter.class.getSimpleName();

    private final List<PKTMessage> pktMessages;
    private ChatWindowActivity activity;
    private RecyclerView container;
    private PKTConversation pktConversation;
    private boolean showHistoryControl;
    /**
     * Maps message id to remote file URL while that message's audio downloads. An entry keeps the
     * row's progress bar visible, and the entry is found again by URL when the download finishes.
     */
    private HashMap<String, String> audioUrlBeingDownloaded;
    private Map<Integer, Integer> mp3Ids;

    public MessageListAdapter(ChatWindowActivity activity, PKTConversation pktConversation, Map<Integer, Integer> mp3Ids, RecyclerView container) {
        this.activity = activity;
        pktMessages = new ArrayList<>();
        this.pktConversation = pktConversation;

        // The shared layout resources are loaded when an adapter is built while chatFont is still
        // null.
        if (PKTLayoutUtils.chatFont == null) {
            PKTLayoutUtils.loadResources(activity);
        }

        this.mp3Ids = mp3Ids;
        this.container = container;

        audioUrlBeingDownloaded = new HashMap<>();
    }

    public PKTUser getFrom() {
        return pktConversation.getFrom();
    }

    public PKTUser getTo() {
        return pktConversation.getTo();
    }

    @Override
    public int getItemCount() {
        // The history row adds one to the count of messages.
        return showHistoryControl ? pktMessages.size() + 1 : pktMessages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // -1 cannot clash with a message kind, whose view types are ordinals starting at 0.
        if (position == 0 && showHistoryControl) {
            // The history control row uses its own view type
            return -1;
        }

        if (showHistoryControl) {
            position--;
        }
        // onCreateViewHolder passes this ordinal to fromInt to pick the layout.
        PKTMessage.PKTMessageKind kind = pktMessages.get(position).getKind();

        return kind.ordinal();
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // Only audio holders pass this cast; any other holder throws ClassCastException, which the
        // catch ignores.
        try {
            ViewAudioHolder audioHolder = (ViewAudioHolder)holder;

            // The adapter position minus one, when the history row is on top, gives the index in
            // pktMessages.
            int position = isShowHistoryControl() ? audioHolder.getAdapterPosition() - 1 : audioHolder.getAdapterPosition();
            PKTMessage pktMessage = pktMessages.get(position);
            PKTAudioMessageContent audioMessageContent = (PKTAudioMessageContent)pktMessage.getContent();

            // A message that is still playing when its row comes back on screen gets its button
            // and mouth animation restored.
            if (audioMessageContent.isPlaying()) {
                PKTAudioMessageUtils.showButtonAndAnimateMouthAlreadyPlaying(activity, audioHolder, audioMessageContent.getAudioComposerMouthType());
            }
        } catch(ClassCastException e) {
            // Not an audio message
        }
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        try {
            ViewAudioHolder audioHolder = (ViewAudioHolder)holder;

            int position = isShowHistoryControl() ? audioHolder.getAdapterPosition() - 1 : audioHolder.getAdapterPosition();
            PKTMessage pktMessage = pktMessages.get(position);
            PKTAudioMessageContent audioMessageContent = (PKTAudioMessageContent)pktMessage.getContent();

            // Playback is stopped when a playing row leaves the window.
            if (audioMessageContent.isPlaying()) {
                PKTAudioMessageUtils.stopSoundAndHideButtonAlreadyPlaying(activity, audioHolder);
            }
        } catch(ClassCastException e) {
            // Not an audio message
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Example: with the history row shown, adapter position 0 becomes -1 (the history row) and
        // position 3 becomes message index 2.
        int pos = position;

        if (showHistoryControl) {
            pos--;
        }

        if (pos == -1) {
            ((ViewHistoryHolder) holder).mHistoryImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The control is hidden before history is requested; add turns it on again if
                    // a message from history arrives.
                    setShowHistoryControl(false);
                    final Date lateDate = new Date();
                    // pktMessages is sorted ascending by date, so index 0 is the oldest loaded
                    // message; with no messages loaded, the current time is used.
                    final Date date = pktMessages.size() > 0 ? pktMessages.get(0).getDate() : lateDate;
                    activity.loadMessageHistory(date, false);
                }
            });
        }

        // Stops here for the history row and for a position one past the last message.
        if (pos == pktMessages.size() || pos < 0) {
            return;
        }

        PKTMessage pktMessage = pktMessages.get(pos);

        switch (pktMessage.getKind()) {
            case PKTMessageKindText:
                PKTTextMessageUtils.setTextAlignment((ViewTextHolder)holder, pktConversation.isMessageOutgoing(pktMessage), pktMessage.getContent().getText());
                break;
            case PKTMessageKindPhoto:
                PKTPhotoMessageUtils.setPhotoAlignment((ViewPhotoHolder)holder, pktMessage.getRemoteFileURL(),
                        pktMessage.getThumbnail(), pktConversation.isMessageOutgoing(pktMessage), activity, pktMessage.getEncryptionKey(),
                        pktMessage.isMonitored());
                break;
            case PKTMessageKindSticker:
                PKTStickerMessageUtils.setStickerAlignment((ViewStickerHolder) holder, pktConversation.isMessageOutgoing(pktMessage), activity,
                        ((PKTStickerMessageContent) pktMessage.getContent()).getImageResourceId(),
                        ((PKTStickerMessageContent) pktMessage.getContent()).getAudioResourceId(),
                        ((PKTStickerMessageContent) pktMessage.getContent()).isSpecial(), false);
                break;
            case PKTMessageKindAudio:
                ViewAudioHolder audioHolder = (ViewAudioHolder)holder;

                PKTAudioMessageUtils.setAudioAlignment(audioHolder, pktConversation.isMessageOutgoing(pktMessage),
                        activity, ((PKTAudioMessageContent) pktMessage.getContent()).getAudioComposerMouthType(),
                        pktMessage.getContent().getMediaFileURL(), pktMessage);

                // The progress bar stays visible while the message id is in
                // audioUrlBeingDownloaded, so a rebind after the finish callback hides it.
                if (audioUrlBeingDownloaded.containsKey(pktMessage.id())) {
                    audioHolder.mAudioDownloadProgress.setVisibility(View.VISIBLE);
                } else {
                    audioHolder.mAudioDownloadProgress.setVisibility(View.GONE);
                }

                break;
            default:
                break;
        }

        // Every message row, whatever its kind, gets the avatar of the conversation's getTo user,
        // with that user's crypto key registered before the load.
        String url_crypto = pktConversation.getTo().getCryptoKey();
        PKTPicassoHelper.addCryptoKey(pktConversation.getTo().getRemoteAvatarImageURL(), url_crypto);
        PKTPicassoHelper.getPicassoAvatar(activity)
                .load(pktConversation.getTo().getRemoteAvatarImageURL())
                .placeholder(PKTLayoutUtils.getCroppedAvatarPlaceholder(activity))
                .fit()
                .transform(new PKTAvatarClipTransformation())
                .into(holder.mAvatarImage);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;
        // -1 is the history row from getItemViewType; other values are kind ordinals, and a kind
        // without its own case falls back to the text layout.
        if (viewType == -1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_history, parent, false);
            holder = PKTHistoryMessageUtils.createViewHistoryHolder(view, activity);
        } else {
            final PKTMessage.PKTMessageKind messageKind = PKTMessage.PKTMessageKind.fromInt(viewType);
            View view;
            switch (messageKind) {
                case PKTMessageKindText:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_message_text, parent, false);
                    holder = PKTTextMessageUtils.createViewTextHolder(view, activity);
                    break;
                case PKTMessageKindPhoto:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_message_photo, parent, false);
                    holder = PKTPhotoMessageUtils.createViewPhotoHolder(view, activity);
                    break;
                case PKTMessageKindSticker:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_message_sticker, parent, false);
                    holder = PKTStickerMessageUtils.createViewStickerHolder(view, activity);
                    break;
                case PKTMessageKindAudio:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_message_audio, parent, false);
                    holder = PKTAudioMessageUtils.createViewAudioHolder(view, activity);
                    break;
                default:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_message_text, parent, false);
                    holder = PKTTextMessageUtils.createViewTextHolder(view, activity);
                    break;
            }
        }


        return holder;
    }

    /**
     * Scans linearly for the first index whose date is not before the message's date, so inserting
     * there keeps the list sorted. Example: dates [1, 3, 5] and a new message dated 3 give index
     * 1, ahead of the existing 3. An empty list, or a message newer than all others, gives the
     * list size.
     */
    public int findMessageIndex(PKTMessage pktMessage) {
        int i = 0;
        while (i < pktMessages.size() && pktMessages.get(i).getDate().before(pktMessage.getDate())) {
            i++;
        }
        return i;
    }

    public void add(PKTMessage pktMessage, boolean updateUI) {
        // Messages already present, by equals, are ignored.
        if (!pktMessages.contains(pktMessage)) {

            Log.d(LOG_TAG, "message_id: " + pktMessage.id() + " message_text: " + pktMessage.getText());

            // A message from history turns the control row on before the adapter position is
            // worked out, so the offset below matches the row count.
            if (pktMessage.getSource() == PotsdamMessageSource.HISTORY) {
                setShowHistoryControl(true);
            }

            int index = findMessageIndex(pktMessage);
            pktMessages.add(index, pktMessage);


            if (pktMessage.getKind() == PKTMessage.PKTMessageKind.PKTMessageKindAudio) {
                this.DownloadAudio(pktMessage);
            }


            // Converts the list index to an adapter position below the history row.
            if (isShowHistoryControl()) {
                index += 1;
            }

            notifyItemInserted(index);
            if (updateUI) {
                container.scrollToPosition(index);
            }

        }
    }

    /**
     * Appends without the date search, so messages added this way must be newer than all others
     * present to keep the order. getItemCount() - 1 is the right adapter position with or without
     * the history row.
     */
    public void add(PKTMessage pktMessage) {
        if (!pktMessages.contains(pktMessage)) {
            pktMessages.add(pktMessage);

            if (pktMessage.getKind() == PKTMessage.PKTMessageKind.PKTMessageKindAudio) {
                this.DownloadAudio(pktMessage);
            }

            notifyItemInserted(getItemCount() - 1);
            container.scrollToPosition(getItemCount() - 1);
        }
    }

    /**
     * Maps a finished download's URL back to a message id, then finds that message's row in
     * pktMessages.
     */
    private PKTDownloadManager.PKTDownloadFinishedCallback audioDownloadFinishedCallback = new PKTDownloadManager.PKTDownloadFinishedCallback() {
        @Override
        public void downloadFinished(TransferRequest request) {
            String messageId = "";
            for (Map.Entry<String, String> entry : audioUrlBeingDownloaded.entrySet()) {
                if (entry.getValue().equals(request.url)) {
                    messageId = entry.getKey();
                    break;
                }
            }

            // messageId stays empty when no recorded URL matches, so downloads not recorded here
            // are ignored.
            if (messageId.isEmpty()) {
                return;
            }

            for(int i = 0; i<pktMessages.size(); i++) {
                PKTMessage pktMessage = pktMessages.get(i);
                if (pktMessage.id().equals(messageId)) {
                    // The entry is removed only when the message is still in the list; the
                    // refreshed row then hides its progress bar.
                    audioUrlBeingDownloaded.remove(messageId);
                    notifyItemChanged(isShowHistoryControl() ? i + 1 : i);
                    break;
                }
            }

        }
    };

    /**
     * Sets this adapter's callback as the shared manager's listener on every call, then enqueues
     * the file with the message's local path and encryption key.
     */
    private void DownloadAudio(PKTMessage pktMessage) {
        try {
            PKTDownloadManager downloadManager = PKTDownloadManager.getInstance(activity);
            downloadManager.setDownloadListener(audioDownloadFinishedCallback);
            // The entry is written before the download is enqueued, so the finish callback can
            // match the URL. A failure here is printed and the entry is dropped.
            audioUrlBeingDownloaded.put(pktMessage.id(), pktMessage.getRemoteFileURL());
            downloadManager.enqueueDownloadWithURL(pktMessage.getRemoteFileURL(), pktMessage.getLocalFilePath(), null, true, pktMessage.getEncryptionKey());
        } catch (Exception e) {
            e.printStackTrace();
            audioUrlBeingDownloaded.remove(pktMessage.id());
        }
    }

    public void scrollToBottom() {
        // Scrolls to the last adapter position, a count that includes the history row.
        container.scrollToPosition(getItemCount() - 1);
    }

    public boolean isShowHistoryControl() {
        return showHistoryControl;
    }

    public void setShowHistoryControl(boolean showHistoryControl) {
        // Notifies only when the value actually changes, as a removal or insertion at adapter
        // position 0.
        if (this.showHistoryControl && !showHistoryControl) {
            this.notifyItemRemoved(0);
        } else if (!this.showHistoryControl && showHistoryControl) {
            this.notifyItemInserted(0);
        }

        this.showHistoryControl = showHistoryControl;
    }

    /**
     * Appends the list as given, with no duplicate check, date ordering, audio download or notify;
     * the caller must notify the adapter.
     */
    public void add(List<PKTMessage> messageList) {
        pktMessages.addAll(messageList);
    }

    public PKTConversation getPktConversation() {
        return pktConversation;
    }

    public void setPktConversation(PKTConversation pktConversation) {
        // Replaces the conversation without notifying, so rows already bound keep the old avatar
        // and alignment until they are rebound.
        this.pktConversation = pktConversation;
    }

    /**
     * Base holder with the avatar views; each subclass adds the views for one message kind and is
     * built by the matching utils' create method.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mAvatarImage;
        public ImageView mAvatarBorder;
        public RelativeLayout mAvatarFrame;

        public ViewHolder(View v) {
            super(v);
        }
    }

    public static class ViewTextHolder extends ViewHolder {
        public TextView mTxtMessage;
        public TextView mTxtMessageRight;
        public RelativeLayout mContentWithBG;
        public RelativeLayout mContentWithBGRight;
        public RelativeLayout mContent;

        public ViewTextHolder(View v) {
            super(v);
        }
    }

    public static class ViewStickerHolder extends ViewHolder {
        public ImageView mStickerImageView;
        public RelativeLayout mContent;

        public ViewStickerHolder(View v) {
            super(v);
        }
    }

    public static class ViewPhotoHolder extends ViewHolder {
        public ImageView photoImageViewSender;
        public ImageView photoImageViewReceiver;
        public ImageView borderImageViewSender;
        public ImageView borderImageViewReceiver;
        public RelativeLayout contentSender;
        public RelativeLayout contentReceiver;
        public ProgressBar photoSenderDownloadProgress;
        public ProgressBar photoReceiverDownloadProgress;
        public Target photoTarget;

        public ViewPhotoHolder(View v) {
            super(v);
        }
    }

    public static class ViewAudioHolder extends ViewHolder {
        public ImageView mMouth;
        public RelativeLayout mAudioContent;
        public RelativeLayout mBalloonContent;
        public ImageView mBalloon;
        public ImageView mShareButton;
        public ProgressBar mAudioDownloadProgress;

        public ViewAudioHolder(View v) {
            super(v);
        }
    }

    /**
     * Holder for the history control row; onBindViewHolder gives its image the click listener.
     */
    public static class ViewHistoryHolder extends ViewHolder {
        public ImageView mHistoryImageView;
        public ViewHistoryHolder(View v) {
            super(v);
        }
    }
}

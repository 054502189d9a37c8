/*
 * Translates between the app's chat message beans and the transport's package and payload beans,
 * in both directions. parsePotsdamMessage takes a received response package and branches on its
 * package type. It casts the payload to the matching payload class and builds the matching message
 * bean, then copies the envelope's sender, recipient, timestamp and monitored flag onto it.
 * parseKamikazePackage goes the other way, picking a payload class and package type from the
 * message type. Both methods are static and keep no state. Enum values cross the boundary by name:
 * upper-case constants on the app side, lower-case strings inside payloads.
 */
package com.drabeza.android.potsdam.business.chat;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.drabeza.android.potsdam.bean.chat.PotsdamConversation;
import com.drabeza.android.potsdam.bean.chat.PotsdamGetConversations;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessage;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageAction;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageAudio;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageConversations;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageDelivered;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageGetHistory;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageGroupCreate;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageGroupLeave;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageGroupModify;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageImage;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageMuteConversation;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessagePresence;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageText;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageUnmuteConversation;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageUserSettings;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageVideo;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageWelcome;
import com.drabeza.android.potsdam.business.processor.ImageUtils;
import com.drabeza.android.potsdam.enums.PotsdamConversationType;
import com.drabeza.android.potsdam.enums.PotsdamMessageActions;
import com.drabeza.android.potsdam.enums.PotsdamMessageSource;
import com.drabeza.android.potsdam.enums.PotsdamMessageState;
import com.drabeza.android.potsdam.enums.PotsdamMessageType;
import com.drabeza.android.potsdam.enums.PotsdamStatus;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazeMessagePackage;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePackageResponse;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadAudio;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadConversation;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadConversationItems;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadDelivered;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadGetConversations;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadGetHistory;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadGroupCreate;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadGroupModify;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadImage;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadMessage;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadMessageAction;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadPresence;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadText;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadUserSettings;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadVideo;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePayloadWelcome;
import com.drabeza.chat.kamikaze.enums.KamikazeConversationType;
import com.drabeza.chat.kamikaze.enums.KamikazeMessageAction;
import com.drabeza.chat.kamikaze.enums.KamikazePackageType;
import com.drabeza.chat.kamikaze.enums.KamikazePayloadType;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stateless converter with only static methods, so callers never need an instance and concurrent
 * calls share nothing but the log tag.
 */
public class PotsdamProtocolParser {
    private static final String LOG_TAG = PotsdamProtocolParser.class.getSimpleName();

    /**
     * Returns null when the package type has no branch, when a payload cast or enum lookup throws,
     * or when a message payload has an unrecognised subtype. Every exception inside the switch is
     * caught, logged and turned into null, so callers must null-check rather than catch. After the
     * switch, the envelope fields are copied onto whatever bean was built.
     */
    public static PotsdamMessage parsePotsdamMessage(KamikazePackageResponse kamikazeMessagePackage) {
        PotsdamMessage messageResult = null;

        try {
            // Each branch assumes payloadBase already holds the payload class that belongs to this
            // package type. A mismatch raises ClassCastException, which the outer catch turns into
            // a null result.
            switch (kamikazeMessagePackage.type) {
                case CONVERSATIONS: {
                    KamikazePayloadConversationItems items = (KamikazePayloadConversationItems) kamikazeMessagePackage.payloadBase;
                    PotsdamMessageConversations messageConversations = new PotsdamMessageConversations();
                    messageConversations.setType(PotsdamMessageType.CONVERSATIONS);
                    // Walks the item list, filling two separate lists on one result. CHAT items go
                    // to the chat conversation list and GROUP items to the group-create list.
                    // Items of any other conversation type are skipped without error.
                    for (KamikazePayloadConversation item : items.getItems()) {
                        if (item.getConversationType() == KamikazeConversationType.CHAT) {
                            PotsdamConversation potsdamConversation = new PotsdamConversation();
                            // A private conversation is keyed by the other user's id, not by a
                            // conversation id from the payload.
                            potsdamConversation.setId(item.getUserId());
                            potsdamConversation.setConversationType(PotsdamConversation.ConversationType.PRIVATE);
                            messageConversations.getMessageChatConversationList().add(potsdamConversation);
                        } else if (item.getConversationType() == KamikazeConversationType.GROUP) {
                            KamikazePayloadGroupCreate kamikazePayloadGroupCreate = item.getKamikazePayloadGroupCreate();
                            PotsdamMessageGroupCreate messageGroupCreate = new PotsdamMessageGroupCreate();

                            // createdAt is passed to the Date constructor, so it is read as
                            // milliseconds since the epoch; for example, 1000 becomes one second
                            // after midnight UTC on the epoch day.
                            messageGroupCreate.setDate(new Date(kamikazePayloadGroupCreate.getCreatedAt()));
                            // The group id is used as the recipient of each listed group. Only the
                            // outer conversations bean receives the envelope copy at the end, so
                            // these per-group values stay as set here.
                            messageGroupCreate.setTo(kamikazePayloadGroupCreate.getGroupId());

                            messageGroupCreate.setSubject(kamikazePayloadGroupCreate.getSubject());
                            messageGroupCreate.setOwners(kamikazePayloadGroupCreate.getOwners());
                            messageGroupCreate.setParticipants(kamikazePayloadGroupCreate.getParticipants());
                            messageGroupCreate.setImageUrl(kamikazePayloadGroupCreate.getImage_url());

                            messageConversations.getMessageGroupCreateList().add(messageGroupCreate);
                        }
                    }
                    messageResult = messageConversations;
                    break;
                }
                case GROUP: {
                    KamikazePayloadGroupCreate groupCreate = (KamikazePayloadGroupCreate) kamikazeMessagePackage.payloadBase;
                    PotsdamMessageGroupCreate messageGroupCreate = new PotsdamMessageGroupCreate();

                    // Unlike the group entries in a conversation list, this bean gets no "to" from
                    // the payload. Its recipient comes from the package envelope in the header
                    // copy below.
                    messageGroupCreate.setState(PotsdamMessageState.RECEIVED);

                    messageGroupCreate.setSubject(groupCreate.getSubject());
                    messageGroupCreate.setOwners(groupCreate.getOwners());
                    messageGroupCreate.setParticipants(groupCreate.getParticipants());
                    messageGroupCreate.setImageUrl(groupCreate.getImage_url());

                    messageResult = messageGroupCreate;
                    break;
                }
                case MESSAGE: {
                    KamikazePayloadMessage messagePayload = (KamikazePayloadMessage) kamikazeMessagePackage.payloadBase;
                    // The payload subtype decides the bean. TEXT, IMAGE, AUDIO and VIDEO each have
                    // a branch. Any other subtype leaves messageResult null, which the source step
                    // below then handles.
                    if (messagePayload.getType().equals(KamikazePayloadType.TEXT)) {
                        KamikazePayloadText textPayload = (KamikazePayloadText) messagePayload;
                        PotsdamMessageText attached = new PotsdamMessageText();
                        attached.setId(textPayload.getId());
                        attached.setState(PotsdamMessageState.RECEIVED);
                        attached.setType(PotsdamMessageType.TEXT);
                        attached.setText(textPayload.getText());
                        // The payload carries the conversation type as a string. Upper-casing with
                        // Locale.ROOT maps, for example, "chat" to CHAT regardless of device
                        // locale. A missing value defaults to CHAT. A non-matching string makes
                        // valueOf throw, so the whole parse returns null.
                        attached.setConversationType(textPayload.getConversationType() != null ?
                                PotsdamConversationType.valueOf(textPayload.getConversationType().toUpperCase(Locale.ROOT)) : PotsdamConversationType.CHAT);
                        messageResult = attached;
                    } else if (messagePayload.getType().equals(KamikazePayloadType.IMAGE)) {
                        KamikazePayloadImage imagePayload = (KamikazePayloadImage) messagePayload;
                        PotsdamMessageImage image = new PotsdamMessageImage();
                        image.setId(imagePayload.getId());
                        // The thumbnail arrives as Base64 text, the form parseKamikazePackage
                        // writes. It is decoded into raw bytes and stored as the media file. A
                        // null or empty string leaves the media file unset, so no decode is
                        // attempted on empty input.
                        if (imagePayload.getThumbnail() != null) {
                            byte[] bytesThumb = imagePayload.getThumbnail().getBytes();
                            if (bytesThumb.length > 0) {
                                image.setMediaFile(Base64.decode(bytesThumb, Base64.DEFAULT));
                            }
                        }
                        image.setConversationType(imagePayload.getConversationType() != null ? PotsdamConversationType.valueOf(imagePayload.getConversationType().toUpperCase(Locale.ROOT)) : PotsdamConversationType.CHAT);
                        image.setState(PotsdamMessageState.RECEIVED);
                        image.setType(PotsdamMessageType.IMAGE);
                        // Only the remote URL is kept for the full image; the decoded bytes are
                        // just the preview.
                        image.setMediaFileURL(imagePayload.getUrl());
                        messageResult = image;
                    } else if (messagePayload.getType().equals(KamikazePayloadType.AUDIO)) {
                        KamikazePayloadAudio audioPayload = (KamikazePayloadAudio) messagePayload;
                        PotsdamMessageAudio audio = new PotsdamMessageAudio();
                        audio.setId(audioPayload.getId());
                        audio.setState(PotsdamMessageState.RECEIVED);
                        audio.setType(PotsdamMessageType.AUDIO);
                        // Audio payloads carry no thumbnail, so only the URL and conversation type
                        // are mapped.
                        audio.setMediaFileURL(audioPayload.getUrl());
                        audio.setConversationType(audioPayload.getConversationType() != null ? PotsdamConversationType.valueOf(audioPayload.getConversationType().toUpperCase(Locale.ROOT)) : PotsdamConversationType.CHAT);
                        messageResult = audio;
                    } else if (messagePayload.getType().equals(KamikazePayloadType.VIDEO)) {
                        KamikazePayloadVideo videoPayload = (KamikazePayloadVideo) messagePayload;
                        PotsdamMessageVideo video = new PotsdamMessageVideo();
                        video.setState(PotsdamMessageState.RECEIVED);
                        video.setType(PotsdamMessageType.VIDEO);
                        video.setId(videoPayload.getId());
                        // Same thumbnail handling as the image branch: decode only a non-empty
                        // Base64 string.
                        if (videoPayload.getThumbnail() != null) {
                            byte[] bytesThumb = videoPayload.getThumbnail().getBytes();
                            if (bytesThumb.length > 0) {
                                video.setMediaFile(Base64.decode(bytesThumb, Base64.DEFAULT));
                            }
                        }
                        video.setMediaFileURL(videoPayload.getUrl());
                        video.setConversationType(videoPayload.getConversationType() != null ?
                                PotsdamConversationType.valueOf(videoPayload.getConversationType().toUpperCase(Locale.ROOT)) : PotsdamConversationType.CHAT);
                        messageResult = video;
                    }

                    // only message packages get their source resolved
                    try {
                        // A null source maps to UNKNOWN. Otherwise the transport source is matched
                        // by constant name, so both source enums must keep identical names.
                        if (kamikazeMessagePackage.source == null || kamikazeMessagePackage.source.name().equals("")) {
                            messageResult.setSource(PotsdamMessageSource.UNKNOWN);
                        } else {
                            messageResult.setSource(PotsdamMessageSource.valueOf(kamikazeMessagePackage.source.name()));
                        }
                    } catch (Exception ex) {
                        Log.d(LOG_TAG, ex.getMessage());
                        return messageResult;
                    }
                    break;
                }
                case DELIVERED: {
                    KamikazePayloadDelivered deliveredPayload = (KamikazePayloadDelivered) kamikazeMessagePackage.payloadBase;
                    PotsdamMessageDelivered deliveredMessage = new PotsdamMessageDelivered();
                    // A missing payload still yields a delivered bean, but without id, type or
                    // state. Only the envelope fields will be filled in.
                    if (deliveredPayload != null) {
                        deliveredMessage.setId(deliveredPayload.getId());
                        deliveredMessage.setType(PotsdamMessageType.DELIVERED);
                        deliveredMessage.setState(PotsdamMessageState.DELIVERED);
                    }
                    messageResult = deliveredMessage;
                    break;
                }
                case LEAVE_GROUP: {
                    // The date given here is the current time, but the header step below calls
                    // setDate again with the package timestamp. Sender and recipient are likewise
                    // filled from the envelope.
                    messageResult = new PotsdamMessageGroupLeave(null, null, new Date());
                    break;
                }
                case UNMUTE_CONVERSATION: {
                    PotsdamMessageUnmuteConversation messageUnmuteConversation = new PotsdamMessageUnmuteConversation();
                    messageUnmuteConversation.setType(PotsdamMessageType.UNMUTE_CONVERSATION);
                    messageUnmuteConversation.setState(PotsdamMessageState.RECEIVED);
                    messageResult = messageUnmuteConversation;
                    break;
                }
                case MUTE_CONVERSATION: {
                    PotsdamMessageMuteConversation messageMuteConversation = new PotsdamMessageMuteConversation();
                    messageMuteConversation.setType(PotsdamMessageType.MUTE_CONVERSATION);
                    messageMuteConversation.setState((PotsdamMessageState.RECEIVED));
                    messageResult = messageMuteConversation;
                    break;
                }
                case MESSAGE_ACTION: {
                    KamikazePayloadMessageAction messagePayload = (KamikazePayloadMessageAction) kamikazeMessagePackage.payloadBase;

                    PotsdamMessageAction action = new PotsdamMessageAction();
                    // The action is mapped by enum constant name, so an action name absent from
                    // PotsdamMessageActions throws and the parse returns null. A null payload
                    // gives an empty action bean.
                    if (messagePayload != null) {
                        action.setAction(PotsdamMessageActions.valueOf(messagePayload.getAction().toString()));
                        action.setConversationType(PotsdamConversationType.valueOf(messagePayload.getConversationType().toUpperCase(Locale.ROOT)));
                    }
                    messageResult = action;
                    break;
                }
                case USER_SETTINGS: {
                    KamikazePayloadUserSettings userSettings = (KamikazePayloadUserSettings) kamikazeMessagePackage.payloadBase;
                    // The muted conversation list is passed straight into the constructor; no
                    // other settings field is read from the payload.
                    PotsdamMessageUserSettings potsdamMessageUserSettings = new PotsdamMessageUserSettings(userSettings.getMutedConversations());
                    potsdamMessageUserSettings.setState(PotsdamMessageState.RECEIVED);
                    messageResult = potsdamMessageUserSettings;
                    break;
                }
                case PRESENCE: {
                    KamikazePayloadPresence payloadPresence = (KamikazePayloadPresence) kamikazeMessagePackage.payloadBase;

                    PotsdamMessagePresence presence = new PotsdamMessagePresence();

                    // Without a payload, presence still comes back with RECEIVED state but no
                    // timestamp or status. A status string is upper-cased before lookup, as with
                    // conversation types.
                    if (payloadPresence != null) {
                        presence.setLastSyncTimestamp(payloadPresence.getLast_sync_timestamp());
                        presence.setStatus(PotsdamStatus.valueOf(payloadPresence.getStatus().toUpperCase(Locale.ROOT)));
                    }
                    presence.setState(PotsdamMessageState.RECEIVED);
                    messageResult = presence;
                    break;
                }
                case WELCOME: {
                    KamikazePayloadWelcome payloadWelcome = (KamikazePayloadWelcome) kamikazeMessagePackage.payloadBase;

                    PotsdamMessageWelcome welcome = new PotsdamMessageWelcome();

                    // The welcome payload is not null-checked, so a missing payload throws here
                    // and the outer catch returns null.
                    welcome.setLastSyncTimestamp(payloadWelcome.getLast_sync_timestamp());
                    welcome.setState(PotsdamMessageState.RECEIVED);
                    messageResult = welcome;
                    break;
                }
            }
        } catch (Exception ex) {
            Log.d(LOG_TAG, ex.getMessage());
            return null;
        }

        // Covers package types without a branch, which leave messageResult null after the switch.
        if (messageResult == null) {
            return messageResult;
        }

        // Envelope fields go onto every successfully built bean. A failure here is only logged,
        // and the partly filled bean is still returned.
        try {
            messageResult.setFromId(kamikazeMessagePackage.from);
            messageResult.setTo(kamikazeMessagePackage.to);
            // The package timestamp is read as epoch milliseconds, the same unit getDateInMillis
            // uses on the outgoing side.
            messageResult.setDate(new Date(kamikazeMessagePackage.timestamp));
            messageResult.setMonitored(kamikazeMessagePackage.monitored);
        } catch (Exception ex) {
            Log.d(LOG_TAG, ex.getMessage());
        }

        return messageResult;
    }

    /**
     * Builds an outgoing package from a message bean. The recipient and any non-empty extra are
     * always copied. The message type then chooses the payload and package type. Types without a
     * case, and GET_CONVERSATIONS with no conversation types, return a package with only the
     * recipient and extras set.
     */
    public static KamikazeMessagePackage parseKamikazePackage(PotsdamMessage message) {
        KamikazeMessagePackage kamikazeMessagePackage = new KamikazeMessagePackage();
        kamikazeMessagePackage.setTo(message.getTo());
        if (!TextUtils.isEmpty(message.getExtra())) {
            kamikazeMessagePackage.setExtras(message.getExtra());
        }

        // A zero date means none was set, so the caller's message is stamped with the current
        // time. This changes the message object passed in, not just the package.
        if (message.getDateInMillis() == 0) {
            message.setDate(new Date());
        }

        // Each case casts the message to its concrete bean class. A bean whose type field
        // disagrees with its class throws ClassCastException to the caller, since this method
        // catches nothing.
        switch (message.getType()) {
            case TEXT:
                PotsdamMessageText text = (PotsdamMessageText) message;
                KamikazePayloadText payloadText = new KamikazePayloadText();

                payloadText.setText(text.getText());
                payloadText.setType(KamikazePayloadType.TEXT);
                payloadText.setId(message.id());
                // Lower-casing is the inverse of the upper-casing in parsePotsdamMessage; for
                // example, CHAT is sent as "chat".
                payloadText.setConversationType(message.getConversationType().name().toLowerCase(Locale.ROOT));

                kamikazeMessagePackage.setPayload(payloadText);
                kamikazeMessagePackage.setType(KamikazePackageType.MESSAGE);
                break;
            case AUDIO:
                PotsdamMessageAudio audioMessage = (PotsdamMessageAudio) message;
                KamikazePayloadAudio payloadAudio = new KamikazePayloadAudio();

                payloadAudio.setUrl(audioMessage.getMediaFileURL());
                payloadAudio.setType(KamikazePayloadType.AUDIO);
                payloadAudio.setId(message.id());
                payloadAudio.setConversationType(message.getConversationType().name().toLowerCase(Locale.ROOT));

                kamikazeMessagePackage.setType(KamikazePackageType.MESSAGE);
                kamikazeMessagePackage.setPayload(payloadAudio);
                break;
            case IMAGE:
                PotsdamMessageImage imageMessage = (PotsdamMessageImage) message;
                KamikazePayloadImage payloadImage = new KamikazePayloadImage();
                // Raw image bytes, when present, go out as a Base64 thumbnail. NO_WRAP keeps the
                // string on one line, and the receiving side decodes it with Base64.DEFAULT.
                // Without bytes, only the URL is sent.
                if (imageMessage.getMediaFile() != null) {
                    payloadImage.setThumbnail(Base64.encodeToString(imageMessage.getMediaFile(), Base64.NO_WRAP));
                }
                payloadImage.setUrl(imageMessage.getMediaFileURL());
                payloadImage.setType(KamikazePayloadType.IMAGE);
                payloadImage.setId(message.id());
                payloadImage.setConversationType(message.getConversationType().name().toLowerCase(Locale.ROOT));
                kamikazeMessagePackage.setPayload(payloadImage);
                kamikazeMessagePackage.setType(KamikazePackageType.MESSAGE);
                break;
            case VIDEO:
                PotsdamMessageVideo videoMessage = (PotsdamMessageVideo) message;
                KamikazePayloadVideo payloadVideo = new KamikazePayloadVideo();
                // The video thumbnail is generated from the local file path instead of being taken
                // from stored bytes, so a sender must still have the local file when the package
                // is built.
                payloadVideo.setThumbnail(Base64.encodeToString(ImageUtils.createVideoThumbnail(videoMessage.getLocalFilePath()), Base64.NO_WRAP));

                payloadVideo.setUrl(videoMessage.getMediaFileURL());
                payloadVideo.setType(KamikazePayloadType.VIDEO);
                payloadVideo.setId(message.id());
                payloadVideo.setConversationType(message.getConversationType().name().toLowerCase(Locale.ROOT));

                kamikazeMessagePackage.setType(KamikazePackageType.MESSAGE);
                kamikazeMessagePackage.setPayload(payloadVideo);
                break;
            case GROUP_CREATE:
                PotsdamMessageGroupCreate messageGroupCreate = (PotsdamMessageGroupCreate) message;
                KamikazePayloadGroupCreate payloadGroupCreate = new KamikazePayloadGroupCreate();

                // Group creation sends subject, owners, participants and image URL. The group id
                // is not set in the payload here; only the envelope recipient copied above is
                // sent.
                payloadGroupCreate.setSubject(messageGroupCreate.getSubject());
                payloadGroupCreate.setOwners(messageGroupCreate.getOwners());
                payloadGroupCreate.setParticipants(messageGroupCreate.getParticipants());

                payloadGroupCreate.setImage_url(messageGroupCreate.getImageUrl());

                kamikazeMessagePackage.setType(KamikazePackageType.GROUP_CREATE);
                kamikazeMessagePackage.setPayload(payloadGroupCreate);
                break;
            case GROUP_MODIFY:
                PotsdamMessageGroupModify messageGroupModify = (PotsdamMessageGroupModify) message;
                KamikazePayloadGroupModify payloadGroupModify = new KamikazePayloadGroupModify();

                payloadGroupModify.setSubject(messageGroupModify.getSubject());
                payloadGroupModify.setImageUrl(messageGroupModify.getImageUrl());
                // Modifications are sent as deltas, with added and removed participant lists,
                // rather than the full membership.
                payloadGroupModify.setAddedParticipants(messageGroupModify.getAddedParticipants());
                payloadGroupModify.setRemovedParticipants(messageGroupModify.getRemovedParticipants());

                kamikazeMessagePackage.setType(KamikazePackageType.GROU_MODIFY);
                kamikazeMessagePackage.setPayload(payloadGroupModify);
                break;
            // Leaving a group, muting, unmuting and the presence requests below carry no payload.
            // Their target is only the envelope recipient.
            case GROUP_LEAVE:
                kamikazeMessagePackage.setType(KamikazePackageType.LEAVE_GROUP);
                break;
            case MESSAGE_ACTION:
                PotsdamMessageAction messageAction = (PotsdamMessageAction) message;

                // The conversation type goes into the constructor, so it is required. The action
                // is optional and, when set, is mapped by constant name into the transport's
                // action enum.
                KamikazePayloadMessageAction payloadMessageAction = new KamikazePayloadMessageAction(messageAction.getConversationType().name().toLowerCase(Locale.ROOT));
                if (((PotsdamMessageAction) message).getAction() != null) {
                    payloadMessageAction.setAction(KamikazeMessageAction.valueOf(((PotsdamMessageAction) message).getAction().toString()));
                }

                kamikazeMessagePackage.setPayload(payloadMessageAction);
                kamikazeMessagePackage.setType(KamikazePackageType.MESSAGE_ACTION);
                break;
            case DELIVERED:
                // Only the id of the acknowledged message is sent back.
                KamikazePayloadDelivered payloadDelivered = new KamikazePayloadDelivered();
                payloadDelivered.setId(message.id());
                kamikazeMessagePackage.setPayload(payloadDelivered);
                kamikazeMessagePackage.setType(KamikazePackageType.DELIVERED);
                break;
            case MUTE_CONVERSATION:
                kamikazeMessagePackage.setType(KamikazePackageType.MUTE_CONVERSATION);
                break;
            case UNMUTE_CONVERSATION:
                kamikazeMessagePackage.setType(KamikazePackageType.UNMUTE_CONVERSATION);
                break;
            case PRESENCE:
                kamikazeMessagePackage.setType(KamikazePackageType.PRESENCE);
                break;
            case GET_PRESENCE:
                kamikazeMessagePackage.setType(KamikazePackageType.GET_PRESENCE);
                break;
            case GET_PENDING:
                kamikazeMessagePackage.setType(KamikazePackageType.GET_PENDING);
                break;
            case GET_CONVERSATIONS:
                PotsdamGetConversations getConversations = (PotsdamGetConversations) message;

                List<PotsdamConversationType> potsdamConversationTypes = getConversations.potsdamConversationTypes();
                // A null or empty list sets neither payload nor type, so the returned package has
                // only recipient and extras.
                if (potsdamConversationTypes != null && !potsdamConversationTypes.isEmpty()) {
                    KamikazePayloadGetConversations payloadGetConversations = new KamikazePayloadGetConversations();

                    String[] conversationTypes = new String[getConversations.potsdamConversationTypes().size()];

                    // Each type becomes a lower-case string in list order; for example, [CHAT]
                    // becomes ["chat"].
                    for (int i = 0; i < potsdamConversationTypes.size(); i++) {
                        conversationTypes[i] = potsdamConversationTypes.get(i).name().toLowerCase(Locale.ROOT);
                    }

                    payloadGetConversations.setFromTarget(getConversations.fromTarget());
                    payloadGetConversations.setConversationTypes(conversationTypes);

                    kamikazeMessagePackage.setPayload(payloadGetConversations);
                    kamikazeMessagePackage.setType(KamikazePackageType.GET_CONVERSATIONS);
                }
                break;
            case GET_HISTORY:
                PotsdamMessageGetHistory getHistory = (PotsdamMessageGetHistory) message;

                KamikazePayloadGetHistory payloadGetHistory = new KamikazePayloadGetHistory();
                // The direction is always sent, lower-cased by constant name, so direction() must
                // not be null.
                payloadGetHistory.setDirection(getHistory.direction().name().toLowerCase(Locale.ROOT));

                // Zero or negative limits and timestamps are treated as unset and left out of the
                // payload, leaving their defaults to the payload bean.
                if (getHistory.maxResult() > 0) {
                    payloadGetHistory.setMaxResult(getHistory.maxResult());
                }

                if (getHistory.timestamp() > 0) {
                    payloadGetHistory.setTimestamp(getHistory.timestamp());
                }

                // The range targets are sent only as a pair. If either is null or empty, neither
                // is set, so the request never names just one end.
                if (getHistory.fromTarget() != null && !getHistory.fromTarget().isEmpty() && getHistory.toTarget() != null && !getHistory.toTarget().isEmpty()) {
                    payloadGetHistory.setFromTarget(getHistory.fromTarget());
                    payloadGetHistory.setToTarget(getHistory.toTarget());
                }

                kamikazeMessagePackage.setPayload(payloadGetHistory);
                kamikazeMessagePackage.setType(KamikazePackageType.GET_HISTORY);
                break;
        }
        return kamikazeMessagePackage;
    }
}

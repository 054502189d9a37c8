/*
 * Wraps a chat text message whose text body is a JSON map of string fields: sender name, kind,
 * text, media URL and a Base64 JPEG thumbnail. Incoming messages go through parseText, which fills
 * the fields, then createMessageContent, which builds the matching content object. Outgoing
 * messages start from a content object that setMessageContent copies into the fields, and getText
 * rebuilds the JSON from those fields on each call. Java serialization writes the base fields and
 * that JSON by hand, and readObject replays the same parse-then-build order. Equality and hashing
 * use the message id only.
 */
package com.drabeza.playkids.talk.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageText;
import com.drabeza.android.potsdam.enums.PotsdamConversationType;
import com.drabeza.android.potsdam.enums.PotsdamMessageSource;
import com.drabeza.playkids.talk.PKTApplication;
import com.drabeza.playkids.talk.helper.picasso.PKTPicassoHelper;
import com.drabeza.playkids.talk.manager.PKTUploadManager;
import com.drabeza.playkids.talk.utils.PKTUrlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PKTMessage extends PotsdamMessageText implements Serializable {		
	/**
	 * JPEG quality on the 0 to 100 scale that getText uses to compress the thumbnail; a low value
	 * keeps the Base64 string in the JSON short.
	 */
	private static final int ThumbQuality =10;

    /**
     * Keys of the JSON map; parseText reads and getText writes the same strings, so renaming one
     * side drops that field when a message is read back.
     */
    final String PKTMessageGraphNameFrom = "name_from";
    final String PKTMessageTypeKey = "type";
    final String PKTMessageTextKey = "text";
    final String PKTMessageMediaURLKey = "media_url";
    final String PKTMessageThumbnailKey = "thumbnail";
    private static byte[] bytesar=null;
    private static ByteBuffer dst=null;
    
    /**
     * Meaning depends on kind: plain text for text messages, a sticker code such as ":12:" for
     * stickers, and the audio composer type as a decimal string for audio.
     */
    String messageText = "";
    String graphIdFrom = "";
    String graphIdTo = "";
    String graphNameFrom = "";
    String graphNameTo = "";
    // states
    int pktread = -1;

    /**
     * fromInt indexes by declaration order, so reordering constants changes which kind an integer
     * maps to.
     */
    public enum PKTMessageKind {
        PKTMessageKindText,
        PKTMessageKindSticker,
        PKTMessageKindPhoto,
        PKTMessageKindAudio,
        PKTMessageKindVideo;
        
        private static PKTMessageKind[] values = null;
        
        /**
         * Caches the values array on first use; fromInt(2) returns PKTMessageKindPhoto, and any
         * index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
         */
        public static PKTMessageKind fromInt(int i) {
            if(values == null) { values = PKTMessageKind.values(); }
            return values[i];
        }
        
    }

    // MESSAGE KIND
    PKTMessageKind kind = PKTMessageKind.PKTMessageKindText;

    // CONTENT DATA
    String localFilePath = "";
    /**
     * An empty string means no remote media; getText writes null instead of the empty string for
     * it.
     */
    String remoteFileURL = "";
    Bitmap thumbnail = null;

    public void setGraphIdFrom(String graphIdFrom) {
        this.graphIdFrom = graphIdFrom;
    }

    public void setGraphIdTo(String graphIdTo) {
        this.graphIdTo = graphIdTo;
    }

    public void setGraphNameFrom(String graphNameFrom) {
        this.graphNameFrom = graphNameFrom;
    }

    public void setGraphNameTo(String graphNameTo) {
        this.graphNameTo = graphNameTo;
    }

    PKTMessageContent pktMessageContent;

    int messageHash = -1;

    /**
     * Copies id, source and monitored flag from the incoming message. parseText must run before
     * createMessageContent because the switch reads the kind and messageText that parsing sets.
     * With null text the content stays null.
     */
    public PKTMessage(PotsdamMessageText message) {
        super(message.getFromId(), message.getTo(), message.getDate(), message.getText());

        setId(message.id());
        setSource(message.getSource());
        setMonitored(message.isMonitored());

        if (message.getText() != null) {
            parseText(message.getText());
            createMessageContent();
        }
    }

    /**
     * Starts with empty base text. setMessageContent fills kind, text and paths from the content,
     * and only then does setText(getText()) store the JSON snapshot; swapping these steps would
     * store a default text-kind body.
     */
    public PKTMessage(PKTUser from, PKTUser to, PKTMessageContent messageContent) {
        super(from.id(), to.id(), new Date(), "");

        // participant identifier
        setGraphIdTo(to.id());
        setGraphNameTo(to.name());

        setGraphIdFrom(from.id());
        setGraphNameFrom(from.name());

        pktMessageContent = messageContent;
        setMessageContent(messageContent);
        setText(getText());
    }

    /**
     * Builds a message from a JSON body alone. Sender, recipient and date are left to the base
     * class no-argument constructor.
     */
    public PKTMessage(String text) {
        if (text != null) {
            parseText(text);
            createMessageContent();
        }
    }

    public PKTMessageKind getKind() {
        return kind;
    }

    public void setKind(PKTMessageKind kind) {
        this.kind = kind;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public String getRemoteFileURL() {
        return remoteFileURL;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    /**
     * Builds the content object from parsed fields. Video has no case, so for video the content
     * stays null. Audio parses messageText as an integer: "2" gives a composer type of 2, while a
     * non-numeric text throws NumberFormatException.
     */
    private void createMessageContent() {
        switch (kind) {
            case PKTMessageKindText: {
                pktMessageContent = new PKTTextMessageContent(messageText);
                kind = PKTMessageKind.PKTMessageKindText;
            }
            break;
            case PKTMessageKindSticker: {
                pktMessageContent = new PKTStickerMessageContent(messageText);
                kind = PKTMessageKind.PKTMessageKindSticker;
            }
            break;
            case PKTMessageKindAudio: {
                pktMessageContent = new PKTAudioMessageContent(getLocalFilePath(), Integer.valueOf(messageText));
                kind = PKTMessageKind.PKTMessageKindAudio;
            }
            break;
            case PKTMessageKindPhoto: {
                pktMessageContent = new PKTPhotoMessageContent(getLocalFilePath(), thumbnail);
                kind = PKTMessageKind.PKTMessageKindPhoto;
            }
            break;
        }
    }

    /**
     * Sticker content reports itself as media, so it is handled in the media branch. A non-media
     * content must be a PKTTextMessageContent or the cast throws ClassCastException. A media class
     * matching none of the checks leaves every field unchanged.
     */
    public void setMessageContent(PKTMessageContent messageContent) {
        if (messageContent.isMediaMessage()) {
            if (PKTPhotoMessageContent.class.isInstance(messageContent)) {
                PKTPhotoMessageContent photoMessage = (PKTPhotoMessageContent)messageContent;
                localFilePath = photoMessage.getMediaFileURL();
                // The remote URL is built from the file name only. For "/dir/a.jpg", lastIndexOf
                // gives the last slash and +1 yields "a.jpg". A path with no slash gives -1+1=0,
                // which keeps the whole path.
                remoteFileURL = PKTUploadManager.getRemoteMediaURL(localFilePath.substring(localFilePath.lastIndexOf("/")+1));// monta
                // Registers the remote URL against the local file with the Picasso helper cache.
                PKTPicassoHelper.addUrlDataToCache(PKTApplication.getAppContext(), remoteFileURL, localFilePath);
                thumbnail = photoMessage.thumbnail;
                kind = PKTMessageKind.PKTMessageKindPhoto;
            } else if (PKTAudioMessageContent.class.isInstance(messageContent)) {
                PKTAudioMessageContent audioMessage = (PKTAudioMessageContent)messageContent;
                localFilePath = audioMessage.getMediaFileURL();
                remoteFileURL = PKTUploadManager.getRemoteMediaURL(localFilePath.substring(localFilePath.lastIndexOf("/")+1));// monta

                kind = PKTMessageKind.PKTMessageKindAudio;
                // Stores the composer type as text so getText carries it and createMessageContent
                // can parse it back with Integer.valueOf.
                messageText = Integer.toString(audioMessage.audioComposerType);
            } else if (PKTStickerMessageContent.class.isInstance(messageContent)) {
                PKTStickerMessageContent stickerMessage = (PKTStickerMessageContent)messageContent;
                messageText = stickerMessage.getText();
                kind = PKTMessageKind.PKTMessageKindSticker;
            } else if (PKTPaintMessageContent.class.isInstance(messageContent)) {
                // Paint content is stored as the photo kind and leaves remoteFileURL at its
                // earlier value, so the JSON names it "photo".
                PKTPaintMessageContent paintMessage = (PKTPaintMessageContent)messageContent;
                localFilePath = paintMessage.getMediaFileURL();
                thumbnail = paintMessage.thumbnail;
                kind = PKTMessageKind.PKTMessageKindPhoto;
            }
        } else {
            PKTTextMessageContent textMessage = (PKTTextMessageContent)messageContent;
            messageText = textMessage.getText();
            kind = PKTMessageKind.PKTMessageKindText;
        }
    }

    public PKTMessageContent getContent() {
        return pktMessageContent;
    }

	/**
	 * Gson reads the body as a map of strings and throws if it is not such a JSON object. Keys
	 * that are absent leave the matching field at its current value.
	 */
	void parseText(String jsonText) {
        Gson gson = new Gson();

        java.lang.reflect.Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        Map<String, String> odata = gson.fromJson(jsonText, type);

        if (odata.containsKey(PKTMessageGraphNameFrom))
            graphNameFrom = odata.get(PKTMessageGraphNameFrom);

        if (odata.containsKey(PKTMessageTypeKey)) {
            kind = kindFromText(odata.get(PKTMessageTypeKey));
        }

        if (odata.containsKey(PKTMessageTextKey)) {
            messageText = odata.get(PKTMessageTextKey);
        }

        if (odata.containsKey(PKTMessageMediaURLKey)) {
            remoteFileURL = odata.get(PKTMessageMediaURLKey);
            // The local copy lives in the media directory under the same file name as the remote
            // URL, taken after its last slash.
            localFilePath = PKTUrlUtils.getMediaDirectory()+remoteFileURL.substring(remoteFileURL.lastIndexOf("/")+1);
        }

        if (odata.containsKey(PKTMessageThumbnailKey)) {
            // Flag 0 is Base64.DEFAULT. If the bytes are not an image, decodeByteArray returns
            // null and the thumbnail ends up null.
            byte[] stringBuffer = Base64.decode(odata.get(PKTMessageThumbnailKey), 0);
            thumbnail = BitmapFactory.decodeByteArray(stringBuffer, 0, stringBuffer.length);
        }
    }

    /**
     * Overrides the base text so callers always get JSON built from the current fields rather than
     * the stored body. Null fields are skipped, except that kind is always written.
     */
    @Override
    public String getText() {
        Map<String,String> odata = new HashMap<>();

        if (graphNameFrom != null)
            odata.put(PKTMessageGraphNameFrom, graphNameFrom);

        String kindString = stringFromKind(kind);
        odata.put(PKTMessageTypeKey, kindString);

        if (messageText != null)
            odata.put(PKTMessageTextKey, messageText);

        if (remoteFileURL != null)
            odata.put(PKTMessageMediaURLKey, remoteFileURL.isEmpty() ? null : remoteFileURL);

        if (thumbnail != null)
        {
        	ByteArrayOutputStream stream = new ByteArrayOutputStream();
        	// The thumbnail is compressed again on every call, so building the text repeatedly
        	// costs one JPEG encode per call.
        	thumbnail.compress(Bitmap.CompressFormat.JPEG, ThumbQuality, stream);
        	String base64=Base64.encodeToString(stream.toByteArray(),0);
            odata.put(PKTMessageThumbnailKey, base64);
        }

        Gson gson = new GsonBuilder().create();
        String jsonResult = gson.toJson(odata);

        return jsonResult;
    }

    /**
     * Unknown strings and "text" both map to the text kind. A null value, as from "type":null in
     * the JSON, makes the string switch throw NullPointerException.
     */
    PKTMessageKind kindFromText(String text) {
        PKTMessageKind kind = PKTMessageKind.PKTMessageKindText;

        switch(text) {
            case "sticker":
                kind = PKTMessageKind.PKTMessageKindSticker;
                break;
            case "photo":
                kind = PKTMessageKind.PKTMessageKindPhoto;
                break;
            case "audio":
                kind = PKTMessageKind.PKTMessageKindAudio;
                break;
            case "video":
                kind = PKTMessageKind.PKTMessageKindVideo;
                break;
            case "text":
            default:
                break;
        }

        return kind;
    }

    /**
     * Reverse of kindFromText: each kind maps to the string that kindFromText maps back to it, so
     * kinds survive the round trip.
     */
    String stringFromKind(PKTMessageKind kind) {
        String str = "text";

        return switch (kind) {
            case PKTMessageKindSticker -> "sticker";
            case PKTMessageKindAudio -> "audio";
            case PKTMessageKindPhoto -> "photo";
            case PKTMessageKindVideo -> "video";
            default -> str;
        };
    }
	
	/**
	 * Joins sender and recipient ids, so "a" to "b" gives "a-b". Direction matters, because a
	 * reply from "b" to "a" gives "b-a".
	 */
	public String getEncryptionKey() {
		return getFromId() + "-" + getTo();
	}

    /**
     * Requires the exact class, so subclass instances never compare equal. Identity is the id
     * alone, which matches hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || PKTMessage.class != o.getClass()) {
            return false;
        }

        PKTMessage other = (PKTMessage) o;
        return id().equals(other.id());
    }

    @Override
    public int hashCode() {
        return id().hashCode();
    }
    
    /**
     * The write order must match the read order in readObject exactly. writeUTF throws on a null
     * string, and on a string longer than 65535 encoded bytes, which a JSON body holding a
     * thumbnail can reach.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeUTF(getFromId());
        out.writeUTF(getTo());
        // Date.toString drops milliseconds, and readObject parses the result back with the
        // Date(String) constructor, or with the same pattern where that constructor fails.
        out.writeUTF(getDate().toString());
        out.writeUTF(id());
		out.writeObject(getSource());
		out.writeBoolean(isMonitored());
        out.writeUTF(getText());
    }

    /**
     * Reads fields in the same order writeObject wrote them, then sets them through the base
     * setters. It also sets the conversation id to the recipient and the conversation type to
     * chat.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	Date date = null;
    	
        String from = in.readUTF();
        String to = in.readUTF();
        String dateString = in.readUTF();
        String identifier = in.readUTF();
		PotsdamMessageSource source = (PotsdamMessageSource) in.readObject();
		boolean monitored = in.readBoolean();
        String text = in.readUTF();
        
		try {
            date = new Date(dateString);
		} catch (IllegalArgumentException e) {
            try {
                date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(dateString);
            } catch (Exception e2) {}
		}
		
        setId(identifier);
        setFromId(from);
        setTo(to);
        setDate(date);
        setText(text);
        setConversationId(to);
        setConversationType(PotsdamConversationType.CHAT);
		setSource(source);
		setMonitored(monitored);
        
        // Rebuilds kind, paths and content from the JSON body in the same order the
        // incoming-message constructor uses.
        if (text != null) {
            parseText(text);
            createMessageContent();
        }
    }
}

/*
 * Holds the current app session's counters and flags in static fields, so one set of values is
 * shared across the whole process. PKTAnalyticsManager.logSession reads every field into one "App
 * Session" event and then calls reset to start the next session.
 */
package com.drabeza.playkids.talk.analytics;

import java.util.Date;

/**
 * Static storage for the current session data.
 */
public class PKTAppSessionData {

    /**
     * Message counts by content type; logSession also sends their sum as the total.
     */
    public static int stickerMessagesSent = 0;
    public static int photoMessagesSent = 0;
    public static int textMessagesSent = 0;
    public static int audioMessagesSent = 0;

    /**
     * Message counts by recipient relationship, sent under the "Message - Kid to..." style keys.
     */
    public static int messagesToParent = 0;
    public static int messagesToSibling = 0;
    public static int messagesToChild = 0;
    public static int messagesToOtherAdult = 0;
    public static int messagesToOtherKid = 0;

    public static int photoMomentsSent = 0;
    public static int audioMomentsSent = 0;

    public static int invitesMade = 0;
    public static int invitesAccepted = 0;
    public static int invitesDeclined = 0;

    public static boolean firstUse = false;

    /**
     * Set when the class loads and restarted by each reset.
     */
    public static Date sessionInitialTime = new Date();

    /**
     * Zeroes every counter, clears firstUse and sets sessionInitialTime to now, so values must be
     * read before calling it.
     */
    public static void reset() {
        PKTAppSessionData.stickerMessagesSent = 0;
        PKTAppSessionData.photoMessagesSent = 0;
        PKTAppSessionData.textMessagesSent = 0;
        PKTAppSessionData.audioMessagesSent = 0;
        PKTAppSessionData.messagesToParent = 0;
        PKTAppSessionData.messagesToSibling = 0;
        PKTAppSessionData.messagesToChild = 0;
        PKTAppSessionData.messagesToOtherAdult = 0;
        PKTAppSessionData.messagesToOtherKid = 0;
        PKTAppSessionData.photoMomentsSent = 0;
        PKTAppSessionData.audioMomentsSent = 0;
        PKTAppSessionData.invitesMade = 0;
        PKTAppSessionData.invitesAccepted = 0;
        PKTAppSessionData.invitesDeclined = 0;

        PKTAppSessionData.firstUse = false;
        PKTAppSessionData.sessionInitialTime = new Date();
    }


}

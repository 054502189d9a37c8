/*
 * Checks when PKTApplication reports an app session to analytics. Each test counts one activity
 * start and stop on the application Robolectric built, moves the main looper's clock forward, and
 * reads back what was logged under the Localytics tag. ProcessReset calls PKTAppSessionData.reset
 * before each test, and setUp clears ShadowLog, so only this test's own events are counted.
 */
package com.drabeza.playkids.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drabeza.playkids.talk.analytics.PKTAppSessionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The app session is logged to Localytics once the app has spent 15 s in the background. */
@RunWith(RobolectricTestRunner.class)
public class SessionAnalyticsTest {

    private PKTApplication app;

    @Before
    public void setUp() {
        app = (PKTApplication) RuntimeEnvironment.getApplication();
        // Clears what was logged while the application was created, so sessionsLogged sees only
        // what the test itself causes.
        ShadowLog.clear();
    }

    /** The sessions that the app reported to analytics, as Localytics logged them. */
    public static List<String> sessionsLogged() {
        List<String> sessions = new ArrayList<>();
        // Other Localytics events are skipped; each kept message is one reported session, with its
        // counts inside the text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Localytics")) {
            if (item.msg.startsWith("event App Session")) {
                sessions.add(item.msg);
            }
        }
        return sessions;
    }

    @Test
    public void sessionIsLoggedAfterFifteenSecondsInTheBackground() {
        app.onStartActivity(false);
        PKTAppSessionData.textMessagesSent = 2;
        app.onStopActivity();
        // 14 s is just short of the 15 s delay, so nothing is logged yet; the next 2 s make 16 s
        // in all and pass it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertTrue(sessionsLogged().isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<String> sessions = sessionsLogged();
        assertEquals(1, sessions.size());
        assertTrue(sessions.get(0), sessions.get(0).contains("Message - Text=2"));
        // Reporting the session sets the counter it reported back to zero.
        assertEquals(0, PKTAppSessionData.textMessagesSent);
    }

    @Test
    public void comingBackWithinFifteenSecondsKeepsTheSessionOpen() {
        app.onStartActivity(false);
        app.onStopActivity();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Starting again after 10 s, inside the 15 s, keeps the pending report from firing, even
        // after 30 s more.
        app.onStartActivity(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(sessionsLogged().isEmpty());
    }
}

/*
 * Tests the statistics the app sends to the back office, read back with stats() from the back
 * office dump. Two @Before methods clear the StatsManager singleton by reflection and restart the
 * back office, so each test starts with no stats user and empty users, sessions, pages and events.
 * The tests cover a first start, a back office that has lost the user, events queued without a
 * session, and requests that fail or are refused. The fields apiURL, idSession, dateForLastAction
 * and m_statManager are reached by reflection, so their names must stay in step with StatsManager.
 */
package com.garredor.rainbow.gameconnection.model.StatsManager;

import com.garredor.rainbow.gameconnection.AppHarness;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.gui.HomeScreenTest;
import com.garredor.rainbow.gameconnection.gui.RainbowActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;

import backoffice.BackOffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Statistics kept at the back office: stats user, sessions, page views and module events. */
public class StatsManagerTest extends AppHarness {

    /** A first start: no StatsManager yet (the app's preferences are new in each test). */
    @Before
    public void firstStart() throws Exception {
        Field instance = StatsManager.class.getDeclaredField("m_statManager");
        instance.setAccessible(true);
        // Null is written to the static field, so there is no instance argument.
        instance.set(null, null);
    }

    /** A back office that has recorded no statistics yet. */
    @Before
    public void freshBackOffice() throws Exception {
        backOffice.stop();
        // Started again on the default port, so its address stays the same for the app.
        backOffice = BackOffice.start(BackOffice.DEFAULT_PORT);
    }

    @Test
    public void firstStartCreatesAStatsUserAndSessionThenRecordsPagesAndModuleEvents() throws Exception {
        RainbowActivity home = startApp();
        HomeScreenTest.describedAs(home.findViewById(R.id.main_menu_wrapper), "Plan").performClick();
        openNext(home);
        // At least two page views are required, not an exact number.
        waitFor(() -> stats().getJSONArray("events").length() == 1 && stats().getJSONArray("pages").length() >= 2);
        JSONObject stats = stats();
        JSONObject event = stats.getJSONArray("events").getJSONObject(0);
        assertEquals("Plan", event.getString("eventName"));
        int user = stats.getJSONArray("users").length();
        // The test treats user ids as 1-based positions, so the newest user's id equals the length
        // of users.
        assertEquals(user, event.getInt("user"));
        assertEquals("demo1234", stats.getJSONArray("users").getJSONObject(user - 1).getString("token"));
        // Session ids are 1-based positions in sessions as well, so the event's session leads back
        // to the same user.
        assertEquals(user, stats.getJSONArray("sessions").getJSONObject(event.getInt("session") - 1).getInt("user"));
    }

    @Test
    public void aBackOfficeThatForgotTheStatsUserGivesTheAppANewOne() throws Exception {
        RainbowActivity home = startApp();
        waitFor(() -> stats().getJSONArray("sessions").length() > 0);
        backOffice.stop();
        // The restart empties the back office while the app keeps its old user id.
        backOffice = BackOffice.start(BackOffice.DEFAULT_PORT);

        // The event is refused ("Invalid user id"); the page view that follows makes a new user.
        HomeScreenTest.describedAs(home.findViewById(R.id.main_menu_wrapper), "Plan").performClick();
        // Lets the refused event come back before the page view is opened.
        idle(1000);
        openNext(home);
        // Exactly one user: the one created after the refusal.
        waitFor(() -> stats().getJSONArray("users").length() == 1);
    }

    @Test
    public void eventsQueuedWithoutASessionAreSentAfterARestart() throws Exception {
        RainbowActivity home = startApp();
        waitFor(() -> stats().getJSONArray("sessions").length() > 0);
        // Lets the session start requests finish first.
        idle(500);
        StatsManager.onSessionEnd(home);
        StatsManager.onEvent("Plan", home);
        // Drops the manager while the event waits; the new session must still send it.
        firstStart();
        StatsManager.onNewSession(home);
        waitFor(() -> stats().getJSONArray("events").length() == 1);
        assertEquals("Plan", stats().getJSONArray("events").getJSONObject(0).getString("eventName"));
    }

    @Test
    public void requestsThatFailOrAreRefusedDoNotHoldBackTheOthers() throws Exception {
        RainbowActivity home = startApp();
        waitFor(() -> stats().getJSONArray("sessions").length() > 0);
        idle(500);
        StatsManager stats = StatsManager.getStatManager(home);
        // Three events sent while the stats address cannot be reached.
        Field url = StatsManager.class.getDeclaredField("apiURL");
        url.setAccessible(true);
        Object statsUrl = url.get(stats);
        // Nothing listens on port 1 of the local host, so all three events fail.
        url.set(stats, "http://127.0.0.1:1/stats/");
        for (int i = 0; i < 3; i++) {
            StatsManager.onEvent("Hors ligne", home);
        }
        idle(1000);
        // The real address is restored before the next events.
        url.set(stats, statsUrl);
        // Two events queued without a live session: one for an unknown session, one for the real one.
        Field session = StatsManager.class.getDeclaredField("idSession");
        session.setAccessible(true);
        Field lastAction = StatsManager.class.getDeclaredField("dateForLastAction");
        lastAction.setAccessible(true);
        lastAction.set(stats, "0");
        int live = stats.getIdSession();
        // The first event goes out under unknown session 99, the second under the live one.
        session.set(stats, 99);
        StatsManager.onEvent("Ancienne session", home);
        session.set(stats, live);
        StatsManager.onEvent("Plan", home);
        // A location is sent too; the events table must still hold one entry.
        StatsManager.sendLocation(5.72, 45.19, home);
        waitFor(() -> stats().getJSONArray("events").length() == 1);
        // Only "Plan" is recorded; the failed and refused requests did not stop it.
        assertEquals("Plan", stats().getJSONArray("events").getJSONObject(0).getString("eventName"));
        // The URL has no session parameter, and the test expects false for it.
        assertFalse(new StatsManagerRequestDetails("http://h.example/stats/ApplicationManagement.php?action=newUser&token=t", 1)
                .changeKeyValue("session", "idSessionOPTIONAL"));
    }

    private static JSONObject stats() throws Exception {
        return HomeScreenTest.backOfficeDump().getJSONObject("stats");
    }
}

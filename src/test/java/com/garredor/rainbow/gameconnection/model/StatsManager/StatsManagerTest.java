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

/** Statistics kept at the back office: stats user, sessions, page views and module events. */
public class StatsManagerTest extends AppHarness {

    /** A first start: no StatsManager yet (the app's preferences are new in each test). */
    @Before
    public void firstStart() throws Exception {
        Field instance = StatsManager.class.getDeclaredField("m_statManager");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void firstStartCreatesAStatsUserAndSessionThenRecordsPagesAndModuleEvents() throws Exception {
        RainbowActivity home = startApp();
        HomeScreenTest.describedAs(home.findViewById(R.id.main_menu_wrapper), "Plan").performClick();
        openNext(home);
        waitFor(() -> stats().getJSONArray("events").length() == 1 && stats().getJSONArray("pages").length() >= 2);
        JSONObject stats = stats();
        JSONObject event = stats.getJSONArray("events").getJSONObject(0);
        assertEquals("Plan", event.getString("eventName"));
        int user = stats.getJSONArray("users").length();
        assertEquals(user, event.getInt("user"));
        assertEquals("demo1234", stats.getJSONArray("users").getJSONObject(user - 1).getString("token"));
        assertEquals(user, stats.getJSONArray("sessions").getJSONObject(event.getInt("session") - 1).getInt("user"));
    }

    @Test
    public void aBackOfficeThatForgotTheStatsUserGivesTheAppANewOne() throws Exception {
        RainbowActivity home = startApp();
        waitFor(() -> stats().getJSONArray("sessions").length() > 0);
        backOffice.stop();
        backOffice = BackOffice.start(BackOffice.DEFAULT_PORT);

        // The event is refused ("Invalid user id"); the page view that follows makes a new user.
        HomeScreenTest.describedAs(home.findViewById(R.id.main_menu_wrapper), "Plan").performClick();
        idle(1000);
        openNext(home);
        waitFor(() -> stats().getJSONArray("users").length() == 1);
    }

    private static JSONObject stats() throws Exception {
        return HomeScreenTest.backOfficeDump().getJSONObject("stats");
    }
}

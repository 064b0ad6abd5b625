/*
 * Tests the splash screen's timing and the two gate forms. The splash screen shows the image from
 * the settings and opens the home screen once: after its wait, at a touch, or not at all after
 * back. The master-password gate checks each entered code without regard to case and remembers the
 * right one. The access request is sent only with a name and a well-formed email, and shows a
 * toast when the back office confirms it or cannot be reached.
 */
package com.garredor.rainbow.gameconnection.gui;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.gameconnection.AppHarness;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.gui.customViews.AsynchronousImageView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import backoffice.BackOffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start (splash screen) and the master-password gate with its access request. */
public class GateTest extends AppHarness {

    @After
    public void serveTheDefaultSettingsAgain() throws Exception {
        // The master password test changes the settings for TOKEN, so the defaults are downloaded
        // again.
        HomeScreenTest.serveDefaultSettings();
    }

    @Test
    public void splashShowsTheSplashImageAndATouchGoesHomeAtOnce() throws Exception {
        // Only create runs here, so _splashTime can be changed before start and resume.
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).create();
        SplashScreen splash = controller.get();
        AsynchronousImageView image = (AsynchronousImageView) splash.findViewById(R.id.splash_image);
        // The splash image is the one named in the current settings.
        assertEquals(SettingsManager.GetInstance().getCurrentSettings().getSplashscreenImageUrl(), HomeScreenTest.imageUrl(image));

        // A wait of a minute instead of 2.2 s, that only a touch can end within waitFor's 10 s.
        splash._splashTime = 60000;
        controller.start().resume();
        idle(300);
        // 300 ms into a wait of 60 s, the splash screen must still be showing.
        assertFalse(splash.isFinishing());
        splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        waitFor(splash::isFinishing);
        // The touch ended the wait early and led to the home screen.
        assertEquals(RainbowActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void splashWaitsOnceThroughAPauseAndOpensNothingAfterBack() throws Exception {
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).create();
        SplashScreen splash = controller.get();
        splash._splashTime = 60000;
        // A pause and resume in the middle of the wait must not start a second timer.
        controller.start().resume().pause().resume();
        splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        waitFor(splash::isFinishing);
        idle(300);
        assertEquals(RainbowActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        // No second start: the home screen was opened exactly once despite the pause.
        assertNull(nextStarted(splash));

        ActivityController<SplashScreen> left = Robolectric.buildActivity(SplashScreen.class).create();
        // A wait of 200 ms, then back before it ends; idling 500 ms lets the timer's time pass,
        // and nothing may open.
        left.get()._splashTime = 200;
        left.start().resume();
        left.get().onBackPressed();
        idle(500);
        assertNull(nextStarted(left.get()));
    }

    @Test
    public void masterPasswordGateOpensHomeOnTheRightCodeAndRemembersIt() throws Exception {
        // Clears any code entered by earlier tests, so the gate is shown.
        SettingsManager.GetInstance().getUserSettings().saveEnteredMasterPassword("");
        backOffice.setSettings(HomeScreenTest.TOKEN, backOffice.settingsJson().replace("\"MasterPassword\":\"\"", "\"MasterPassword\":\"Sesame\""));

        GatekeeperActivity gate = startApp();
        EditText code = (EditText) gate.findViewById(R.id.gatekeeper_input_code);
        // The code is checked as it is typed: a wrong one shows the error, clears the field and
        // opens nothing.
        code.setText("Sesami");
        assertEquals(View.VISIBLE, gate.findViewById(R.id.gatekeeper_label_code_error).getVisibility());
        assertEquals("", code.getText().toString());
        assertNull(nextStarted(gate));

        // "sESAME" is accepted for "Sesame", so the comparison ignores case.
        code.setText("sESAME");
        assertEquals(RainbowActivity.class.getName(), nextStarted(gate).getComponent().getClassName());

        // The code was remembered, so the next start goes straight to the home screen.
        Activity next = startApp();
        assertTrue(next instanceof RainbowActivity);
    }

    @Test
    public void accessRequestIsSentOnlyWithANameAndAWellFormedEmail() throws Exception {
        final GatekeeperActivity gate = Robolectric.buildActivity(GatekeeperActivity.class).setup().get();
        final EditText name = (EditText) gate.findViewById(R.id.gatekeeper_input_register_name);
        EditText email = (EditText) gate.findViewById(R.id.gatekeeper_input_register_email);

        // The name is empty and the email has no domain, so nothing is sent.
        email.setText("jeanne.martin@");
        register(gate);
        // An empty name gets the error text written into its field; both fields turn red.
        assertEquals(gate.getString(R.string.gatekeeper_name_error), name.getText().toString());
        assertEquals(Color.RED, name.getCurrentTextColor());
        assertEquals(Color.RED, email.getCurrentTextColor());
        assertEquals(View.GONE, gate.findViewById(R.id.gatekeeper_progress_bar).getVisibility());
        // The error text left in the name field is no name.
        email.setText("jeanne.martin@example.org");
        register(gate);
        // The email is now valid, but the name field holds only the error text, so nothing is
        // sent.
        assertEquals(View.GONE, gate.findViewById(R.id.gatekeeper_progress_bar).getVisibility());

        name.setText("Jeanne Martin");
        email.setText("jeanne.martin@example.org");
        // With valid input the fields are disabled and the progress bar shown while the request is
        // sent.
        register(gate);
        assertFalse(name.isEnabled());
        assertFalse(email.isEnabled());
        assertEquals(View.VISIBLE, gate.findViewById(R.id.gatekeeper_progress_bar).getVisibility());
        // The fields are enabled again when the request has finished.
        waitFor(name::isEnabled);
        assertEquals(gate.getString(R.string.gatekeeper_register_request_confirmed), ShadowToast.getTextOfLatestToast());
        JSONArray requests = HomeScreenTest.backOfficeDump().getJSONArray("accessRequests");
        // Exactly one request arrived, so the two rejected attempts sent nothing.
        assertEquals(1, requests.length());
        assertEquals("jeanne.martin@example.org", requests.getJSONObject(0).getString("email"));
        assertTrue(requests.getJSONObject(0).getString("message").contains("Jeanne Martin"));
    }

    @Test
    public void accessRequestToAFailingBackOfficeShowsTheFailure() throws Exception {
        final GatekeeperActivity gate = Robolectric.buildActivity(GatekeeperActivity.class).setup().get();
        ((EditText) gate.findViewById(R.id.gatekeeper_input_register_name)).setText("Paul Durand");
        ((EditText) gate.findViewById(R.id.gatekeeper_input_register_email)).setText("paul.durand@example.org");
        // With the back office stopped the request fails.
        backOffice.stop();
        try {
            register(gate);
            waitFor(() -> gate.findViewById(R.id.gatekeeper_progress_bar).getVisibility() == View.GONE);
            assertEquals(gate.getString(R.string.gatekeeper_register_request_failed), ShadowToast.getTextOfLatestToast());
        } finally {
            // The back office is started again on its default port, in finally, so later tests
            // have a server; this reassigns AppHarness's backOffice.
            backOffice = BackOffice.start(BackOffice.DEFAULT_PORT);
        }
    }

    /** Taps the access request button. */
    private static void register(GatekeeperActivity gate) {
        // The button is found by its text, and the first view with that text is tapped.
        ArrayList<View> button = new ArrayList<>();
        gate.getWindow().getDecorView().findViewsWithText(button, gate.getString(R.string.gatekeeper_register_button), View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
    }
}

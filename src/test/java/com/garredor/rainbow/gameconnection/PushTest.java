/*
 * Robolectric tests of push messaging, run against the back office that AppHarness serves.
 * Starting the app through the splash screen stores a registration id under GCM_REGISTRATION_ID
 * and sends it to the back office. The first record has no user; once a user id is set, the next
 * start sends a record with that user. An incoming C2DM RECEIVE broadcast posts a notification
 * whose content intent ends at the splash screen, and the splash screen then opens the message's
 * link. The helpers poll through waitFor: launch waits until the splash screen finishes, and
 * waitForPush waits until GET /admin lists the wanted record.
 */
package com.garredor.rainbow.gameconnection;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.gameconnection.gui.SplashScreen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PushTest extends AppHarness {

    @Test
    public void startRegistersTheDeviceAndTheBackOfficeStoresItWithTheUser() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        launch();
        final String token = Tools.getPreferenceValueForKey("GCM_REGISTRATION_ID", app);
        assertTrue(token, token.startsWith("stand-in-"));
        // No user id is set yet, so the record for this token must have no user_id field.
        JSONObject push = waitForPush(token, false);
        assertEquals(7, push.getInt("application_id"));
        assertEquals("android_GCM", push.getString("deviceType"));

        // Once a user has logged in, the next start sends the stored registration with the user.
        SettingsManager.GetInstance().getUserSettings().setUserId(42);
        launch();
        // The second start keeps the stored registration id instead of getting a new one.
        assertEquals(token, Tools.getPreferenceValueForKey("GCM_REGISTRATION_ID", app));
        // With withUser true, the earlier record without a user is skipped, so this reads the
        // record sent by the second start.
        assertEquals(42, waitForPush(token, true).getInt("user_id"));
    }

    @Test
    public void pushMessageNotifiesAndOpensItsLinkThroughTheSplashScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String link = backOffice.baseUrl() + "/data/page.html";
        // The category is the app's package name, the form in which GCM delivers to an app; alert
        // becomes the notification text and internalLink the page to open.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("alert", "Le salon ouvre ses portes").putExtra("internalLink", link));
        // Lets the receiver handle the broadcast and post the notification before it is read.
        idle(100);

        ShadowNotificationManager notifications = Shadow.extract(app.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification notice = notifications.getAllNotifications().get(0);
        assertEquals("Rainbow", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Le salon ouvre ses portes", notice.extras.getString(Notification.EXTRA_TEXT));
        // The pending intent can hold a back stack of intents; the last one is the activity that
        // shows on top.
        Intent[] stack = ((ShadowPendingIntent) Shadow.extract(notice.contentIntent)).getSavedIntents();
        Intent open = stack[stack.length - 1];
        assertEquals(SplashScreen.class.getName(), open.getComponent().getClassName());

        // The splash screen is built with the notification's intent, so it gets the link extra.
        final ShadowActivity splash = Shadow.extract(Robolectric.buildActivity(SplashScreen.class, open).setup().get());
        // The splash screen starts its next activity after a delay, so the test polls until one
        // has been recorded.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.peekNextStartedActivity() != null;
            }
        });
        Intent page = splash.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(link, page.getDataString());
    }

    @Test
    public void pushMessageWithoutALinkStillNotifiesAndOpensTheApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("alert", "Fermeture à 18 h"));
        idle(100);

        ShadowNotificationManager notifications = Shadow.extract(app.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification notice = notifications.getAllNotifications().get(0);
        assertEquals("Fermeture à 18 h", notice.extras.getString(Notification.EXTRA_TEXT));
        Intent[] stack = ((ShadowPendingIntent) Shadow.extract(notice.contentIntent)).getSavedIntents();
        assertEquals(SplashScreen.class.getName(), stack[stack.length - 1].getComponent().getClassName());
    }

    /** Starts the app from its launcher, the splash screen, and lets it run to its end. */
    private static void launch() throws Exception {
        // setup runs create, start and resume; the splash screen finishes once it has started its
        // next screen, so the start logic, registration included, has run.
        final Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.isFinishing();
            }
        });
    }

    /** Waits for the back office's push record of this token, with or without a user. */
    private static JSONObject waitForPush(final String token, final boolean withUser) throws Exception {
        // A one-element array lets the anonymous Callable, which can only capture final locals,
        // hand the match back.
        final JSONObject[] found = new JSONObject[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                InputStream in = new URL(backOffice.baseUrl() + "/admin").openStream();
                // The \A delimiter makes Scanner return the whole response as one token; the back
                // office lists its records under "pushs".
                JSONArray pushes = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("pushs");
                in.close();
                for (int i = 0; i < pushes.length(); i++) {
                    JSONObject push = pushes.getJSONObject(i);
                    // The loop does not stop at a match, so when several records share the token
                    // and user state, the last one in the array is kept.
                    if (push.getString("tokenDevice").equals(token) && push.has("user_id") == withUser) {
                        found[0] = push;
                    }
                }
                // False until a match is found, so waitFor fetches /admin again.
                return found[0] != null;
            }
        });
        return found[0];
    }
}

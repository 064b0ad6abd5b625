/*
 * Tests contributing an element with a photo, text and an optional GPS position: the rules, the
 * picture sources, location handling, the account prompt, and the sending screen that talks to the
 * back office. openUpload reaches the upload form from a home module and a button on that module's
 * screen. The form then starts ElementUploadResultActivity; tests build it from the started intent
 * and follow its title. Back office failures are forced by pointing the static
 * RainbowAPI.API_BASE_URL at an unreachable address and restoring it in finally. Pictures are
 * written as PNG files so the bytes the back office receives can be compared with them.
 */
package com.garredor.rainbow.gameconnection.gui.customActivities;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garredor.rainbow.gameconnection.AppHarness;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.gui.UserManagement.AccountTest;
import com.garredor.rainbow.gameconnection.gui.UserManagement.UserConnectActivity;
import com.garredor.rainbow.gameconnection.gui.section.RB_WebViewActivity;
import com.garredor.rainbow.gameconnection.model.retriever.RainbowAPI;

import backoffice.BackOffice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ElementUploadTest extends AppHarness {

    @Before
    @After
    public void noUser() {
        AccountTest.forgetUser();
    }

    /** Home, then the module with this title, then the button with this text on its screen. */
    private static ActivityController<ElementUploadActivity> openUpload(String module, final String button) throws Exception {
        // The module's screen fills in after loading, so the test waits until the button's text
        // appears before tapping it.
        Activity home = startApp();
        tap(home, module);
        final Activity screen = openNext(home);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return texts(screen.getWindow().getDecorView()).contains(button);
            }
        });
        tap(screen, button);
        // The upload activity is built from the intent the module screen started, and its
        // controller is returned so tests can drive its lifecycle.
        return Robolectric.buildActivity(ElementUploadActivity.class, nextStarted(screen)).setup();
    }

    private static void tap(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Both visible text and content description are searched. The first clickable match is
        // clicked; if there is none, nothing happens.
        screen.getWindow().getDecorView().findViewsWithText(found, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) {
            if (view.isClickable()) {
                view.performClick();
                return;
            }
        }
    }

    private static ShadowActivity shadow(Activity activity) {
        return (ShadowActivity) Shadow.extract(activity);
    }

    /** Gives the device a last known GPS position, 45.19, 5.72. */
    private static void knowPosition(Activity screen) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.19);
        here.setLongitude(5.72);
        // Set on the shadow of the screen's location manager, so the last known GPS location
        // becomes this fix, stamped with the current time.
        here.setTime(System.currentTimeMillis());
        ((ShadowLocationManager) Shadow.extract(screen.getSystemService(Context.LOCATION_SERVICE)))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Opens the sending screen while the back office can't be reached, and waits for its failure title. */
    private static ElementUploadResultActivity sendWithoutBackOffice(Intent sending) throws Exception {
        String backOfficeUrl = RainbowAPI.API_BASE_URL;
        // Nothing is expected to listen on port 1 of localhost, so every request to the back
        // office fails.
        RainbowAPI.API_BASE_URL = "http://127.0.0.1:1";
        try {
            final ElementUploadResultActivity result = Robolectric.buildActivity(ElementUploadResultActivity.class, sending).setup().get();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return text(result, R.id.element_upload_title).equals("Échec de l'envoi");
                }
            });
            return result;
        } finally {
            // API_BASE_URL is static, so it is restored even when the wait fails; otherwise later
            // tests would still point at the dead address.
            RainbowAPI.API_BASE_URL = backOfficeUrl;
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void contributionFromAListReachesTheBackOfficeWithItsPhotoAndPosition() throws Exception {
        ActivityController<ElementUploadActivity> screen = openUpload("Exposants", "Ajouter");
        ElementUploadActivity upload = screen.get();
        View submit = upload.findViewById(R.id.btn_send_element);
        assertEquals(View.VISIBLE, upload.findViewById(R.id.upload_rules_area).getVisibility());
        upload.findViewById(R.id.display_rules_image).performClick();
        // In this module the rules arrive as inline text under kUrlOrHtmlExtraKey; in the album
        // test a page URL is passed there instead.
        assertEquals("Pas de contenu commercial.", nextStarted(upload).getStringExtra(RB_WebViewActivity.kUrlOrHtmlExtraKey));
        upload.findViewById(R.id.checkBox_accepts_rule).performClick();
        // Accepting the rules alone leaves submit disabled; it turns on once a title is filled in.
        assertFalse(submit.isEnabled());
        ((EditText) upload.findViewById(R.id.element_upload_title_tf)).setText("Mon stand");
        ((EditText) upload.findViewById(R.id.element_upload_description_tf)).setText("Ligne 1\nLigne 2");
        assertTrue(submit.isEnabled());

        // the gallery hands back a picture file
        upload.findViewById(R.id.img_photo_preview).performClick();
        ((ShadowAlertDialog) Shadow.extract(ShadowAlertDialog.getLatestAlertDialog())).clickOnItem(1);
        Intent gallery = nextStarted(upload);
        File photo = new File(upload.getFilesDir(), "photo.png");
        writePicture(photo);
        // The gallery's answer carries the picture file's URI as its data.
        shadow(upload).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        knowPosition(upload);
        ((CheckBox) upload.findViewById(R.id.element_upload_geoloc_checkbox)).setChecked(true);

        // without a user, account creation comes first, over the upload screen
        submit.performClick();
        Intent connect = nextStarted(upload);
        assertEquals(UserConnectActivity.class.getName(), connect.getComponent().getClassName());
        // signIn runs its own screens, so the upload screen is paused and stopped first. It is
        // then restarted, given the connect result and resumed, in the order Android would bring
        // it back.
        screen.pause().stop();
        AccountTest.signIn("hugo@example.org", "pw");
        screen.restart();
        shadow(upload).receiveResult(connect, Activity.RESULT_OK, null);
        screen.resume();
        // Leaves the screen time to react to the connect result and start the sending screen.
        idle(500);

        Intent sending = nextStarted(upload);
        final ElementUploadResultActivity result = Robolectric.buildActivity(ElementUploadResultActivity.class, sending).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(result, R.id.element_upload_title).equals("Envoi réussi");
            }
        });
        JSONObject location = AccountTest.stored().getJSONArray("locations").getJSONObject(0);
        JSONObject element = AccountTest.stored().getJSONArray("elements").getJSONObject(0);
        // The location is named after the element's title and keeps the known coordinates.
        assertEquals("Lieu de « Mon stand » 45.19 5.72", location.getString("name") + " "
                + location.getDouble("latitude") + " " + location.getDouble("longitude"));
        // The description's line break arrives as <br/>, and the element is stored under parent
        // 50.
        assertEquals("50 Mon stand Ligne 1<br/>Ligne 2", element.getInt("parent") + " " + element.getString("title")
                + " " + element.getString("description"));
        // The element points at the location created for it and at the signed-in user.
        assertEquals(location.getInt("id"), element.getInt("location"));
        assertEquals(AccountTest.storedUser("hugo@example.org").getInt("id"), element.getInt("user"));
        InputStream sent = new URL(element.getString("icon")).openStream();
        // The icon URL is fetched and compared byte for byte with the file returned from the
        // gallery.
        assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()), readAll(sent)));

        result.findViewById(R.id.element_upload_close_button).performClick();
        assertEquals(Activity.RESULT_OK, shadow(result).getResultCode());
        // Passing RESULT_OK back to the form finishes it and shows the success toast.
        shadow(upload).receiveResult(sending, Activity.RESULT_OK, null);
        assertTrue(upload.isFinishing());
        assertEquals("Votre photo a bien été envoyée", ShadowToast.getTextOfLatestToast());
    }

    /** Stand-in for Android's media scanner, asked when a camera intent names a file: keeps the file's URI. */
    public static class MediaScanner extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Returns a Bundle whose EXTRA_STREAM is the URI of the file at the given path; every
         * other operation returns null or 0.
         */
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void albumUploadNeedsRulesAndAPhotoFromTheCameraAndAFailedSendingCanBeRetried() throws Exception {
        AccountTest.signIn("ines@example.org", "pw");
        ElementUploadActivity upload = openUpload("Photos du jour", "Ajouter une photo").get();
        View submit = upload.findViewById(R.id.btn_send_element);
        upload.findViewById(R.id.display_rules_image).performClick();
        assertEquals(backOffice.baseUrl() + "/data/page.html",
                nextStarted(upload).getStringExtra(RB_WebViewActivity.kUrlOrHtmlExtraKey));
        upload.findViewById(R.id.checkBox_accepts_rule).performClick();
        assertFalse(submit.isEnabled());

        // the camera writes its picture to the file the app named
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        upload.findViewById(R.id.img_photo_preview).performClick();
        ((ShadowAlertDialog) Shadow.extract(ShadowAlertDialog.getLatestAlertDialog())).clickOnItem(0);
        Intent camera = nextStarted(upload);
        // The started intent wraps the camera intent under EXTRA_INTENT, and that inner intent
        // names the output file through EXTRA_OUTPUT.
        Uri output = ((Intent) camera.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(new File(output.getPath()));
        // The camera result carries no data; the form takes the picture from the file it named,
        // and that alone enables submit.
        shadow(upload).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(submit.isEnabled());

        submit.performClick();
        Intent sending = nextStarted(upload);
        // The album sends parent 31 and the picture as its local file path.
        assertEquals(31, sending.getIntExtra(ElementUploadResultActivityFragment.ELEMENT_TO_UPLOAD_PARENT_ID_KEY, 0));
        assertEquals(output.getPath(), sending.getStringExtra(ElementUploadResultActivityFragment.ELEMENT_TO_UPLOAD_IMG_URL_KEY));
        ElementUploadResultActivity result = sendWithoutBackOffice(sending);
        result.findViewById(R.id.element_upload_close_button).performClick();
        // Closing the failure screen yields RESULT_CANCELED; the form then stays open, and a
        // second submit starts a new sending screen.
        assertEquals(Activity.RESULT_CANCELED, shadow(result).getResultCode());
        shadow(upload).receiveResult(sending, Activity.RESULT_CANCELED, null);
        assertFalse(upload.isFinishing());
        submit.performClick();
        assertEquals(ElementUploadResultActivity.class.getName(), nextStarted(upload).getComponent().getClassName());
    }

    @Test
    public void contributionWithAPositionThatCannotBeSentEndsInFailure() throws Exception {
        AccountTest.signIn("lou@example.org", "pw");
        ElementUploadActivity upload = openUpload("Exposants", "Ajouter").get();
        upload.findViewById(R.id.checkBox_accepts_rule).performClick();
        ((EditText) upload.findViewById(R.id.element_upload_title_tf)).setText("Mon stand");
        ((EditText) upload.findViewById(R.id.element_upload_description_tf)).setText("Hall B");
        knowPosition(upload);
        ((CheckBox) upload.findViewById(R.id.element_upload_geoloc_checkbox)).setChecked(true);
        upload.findViewById(R.id.btn_send_element).performClick();
        Intent sending = nextStarted(upload);
        // Only the failure title is checked: a position cannot be sent when the back office is
        // unreachable.
        sendWithoutBackOffice(sending);
    }

    @Test
    public void aFailedPictureOrAStopWhileLocatingGivesTheFormBackAndASettingsFixGoesOn() throws Exception {
        AccountTest.signIn("jo@example.org", "pw");
        ActivityController<ElementUploadActivity> screen = openUpload("Exposants", "Ajouter");
        final ElementUploadActivity upload = screen.get();
        View submit = upload.findViewById(R.id.btn_send_element);
        // a picture the back office does not have
        ElementUploadFragment.TEST_IMAGE_URI = Uri.parse(backOffice.baseUrl() + "/data/none.png");
        try {
            upload.findViewById(R.id.img_photo_preview).performClick();
            // The failed load counts as over once the progress bar is hidden.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return upload.findViewById(R.id.upload_progress_bar).getVisibility() == View.GONE;
                }
            });
        } finally {
            ElementUploadFragment.TEST_IMAGE_URI = null;
        }
        upload.findViewById(R.id.checkBox_accepts_rule).performClick();
        ((EditText) upload.findViewById(R.id.element_upload_title_tf)).setText("Mon stand");
        // Submit is enabled without a picture after that failed load.
        assertTrue(submit.isEnabled());

        // no position known yet: waiting for one, then leaving and coming back
        ((CheckBox) upload.findViewById(R.id.element_upload_geoloc_checkbox)).setChecked(true);
        submit.performClick();
        // No position is known yet, so after the click the form waits for one and keeps submit
        // disabled.
        idle(500);
        assertFalse(submit.isEnabled());
        // A full stop and resume cycle gives the form back: submit enabled and the progress bar
        // hidden.
        screen.pause().stop().restart().start().resume();
        assertTrue(submit.isEnabled());
        assertEquals(View.GONE, upload.findViewById(R.id.upload_progress_bar).getVisibility());

        // the location settings dialog answers once a position is known
        submit.performClick();
        knowPosition(upload);
        // Answering REQUEST_CHECK_SETTINGS with RESULT_OK, once a position is known, lets the form
        // go on and start sending with that position.
        upload.onActivityResult(ElementUploadFragment.REQUEST_CHECK_SETTINGS, Activity.RESULT_OK, null);
        Intent sending = nextStarted(upload);
        assertEquals(45.19, ((Location) sending.getParcelableExtra(ElementUploadResultActivityFragment.ELEMENT_TO_UPLOAD_LOCATION_KEY)).getLatitude(), 1e-9);
    }

    @Test
    public void comingBackToTheSendingScreenDoesNotSendAgain() throws Exception {
        AccountTest.signIn("lea@example.org", "pw");
        // a back office of its own, holding only what this case sends
        BackOffice own = BackOffice.start(0);
        String backOfficeUrl = RainbowAPI.API_BASE_URL;
        RainbowAPI.API_BASE_URL = own.baseUrl();
        try {
            Intent sending = new Intent(RuntimeEnvironment.getApplication(), ElementUploadResultActivity.class)
                    .putExtra(ElementUploadResultActivityFragment.ELEMENT_TO_UPLOAD_PARENT_ID_KEY, 50)
                    .putExtra(ElementUploadResultActivityFragment.ELEMENT_TO_UPLOAD_TITLE_KEY, "Une fois");
            ActivityController<ElementUploadResultActivity> screen = Robolectric.buildActivity(ElementUploadResultActivity.class, sending).setup();
            final ElementUploadResultActivity result = screen.get();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return text(result, R.id.element_upload_title).equals("Envoi réussi");
                }
            });
            // After success, a full stop and resume cycle must not send again. idle(2000) allows
            // time for any second request, and the dump must still hold exactly one element.
            screen.pause().stop().restart().start().resume();
            idle(2000);
            assertEquals("Envoi réussi", text(result, R.id.element_upload_title));
            InputStream dump = new URL(own.baseUrl() + "/admin").openStream();
            assertEquals(1, new JSONObject(new String(readAll(dump), "UTF-8")).getJSONArray("elements").length());
        } finally {
            RainbowAPI.API_BASE_URL = backOfficeUrl;
            own.stop();
        }
    }

    private static void writePicture(File file) throws Exception {
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // Fills a 40 by 30 bitmap with one colour and saves it as PNG; PNG is lossless, so the
        // quality argument of 100 has no effect.
        picture.eraseColor(0xFF3366CC);
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        // ISO-8859-1 maps each byte to one char and back, so the bytes survive unchanged; \\A
        // makes next() return the whole stream. An empty stream makes next() throw
        // NoSuchElementException.
        byte[] bytes = new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next().getBytes("ISO-8859-1");
        in.close();
        return bytes;
    }
}

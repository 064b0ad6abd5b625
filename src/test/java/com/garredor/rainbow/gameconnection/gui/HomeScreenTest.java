/*
 * Tests the home screen against settings that the back office serves for TOKEN. Before and after
 * each test, any app token stored by earlier tests is cleared, because SettingsManager keeps its
 * preferences between tests. After each test, the settings served for the three tokens used here
 * are reset and the defaults are downloaded again. The tests cover the icon grid and feed strip,
 * the drawer entries, switching to another app through the credits of a test app, refreshing
 * settings on return, keeping cached settings when a download is empty or fails, and the user gate
 * of a registered-users-only app. The static helpers are shared with the other gui tests: they
 * check an opened module, re-serve defaults, read /admin, read an image view's URL and find icons
 * by description.
 */
package com.garredor.rainbow.gameconnection.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.api.settings_management.UserSettings;
import com.garredor.rainbow.api.system_interfaces.SystemLink;
import com.garredor.rainbow.api.system_interfaces.SystemLinkProtocol;
import com.garredor.rainbow.api.tools.FileTools;
import com.garredor.rainbow.api.user_management.UserManager;
import com.garredor.rainbow.gameconnection.AppHarness;
import com.garredor.rainbow.gameconnection.Constantes;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.gui.UserManagement.UserGatekeeperActivity;
import com.garredor.rainbow.gameconnection.gui.customActivities.barcode.ScannerActivity;
import com.garredor.rainbow.gameconnection.gui.customActivities.beacons.BeaconListActivity;
import com.garredor.rainbow.gameconnection.gui.customViews.AsynchronousImageView;
import com.garredor.rainbow.gameconnection.gui.mainmenus.IconGridMenu;
import com.garredor.rainbow.gameconnection.model.modules.ModuleWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import backoffice.BackOffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The home screen: icon grid, feed strip, drawer, settings refresh, registered users only. */
public class HomeScreenTest extends AppHarness {

    /**
     * The app token under which the default settings are served; other tests in this package use
     * it too.
     */
    static final String TOKEN = "demo1234";

    /**
     * No app token stored, as on a fresh install: SettingsManager keeps the first test's context,
     * so the preferences it stores outlive a test here.
     */
    @Before
    public void noStoredAppToken() throws Exception {
        // The private _systemLink is reached by reflection to blank the stored OriginalAppToken
        // preference directly.
        Field link = UserSettings.class.getDeclaredField("_systemLink");
        link.setAccessible(true);
        ((SystemLinkProtocol) link.get(SettingsManager.GetInstance().getUserSettings())).savePreferenceValue("OriginalAppToken", "");
        SettingsManager.GetInstance().getUserSettings().setCustomAppToken("");
    }

    @After
    public void serveTheDefaultSettingsAgain() throws Exception {
        // Run again because a test may have switched the app to another token.
        noStoredAppToken();
        // Passing null for each token given settings here, in the same way serveDefaultSettings
        // does for TOKEN.
        backOffice.setSettings(SettingsManager.TEST_APP_TOKEN, null);
        backOffice.setSettings("salon2024", null);
        serveDefaultSettings();
    }

    @Test
    public void iconGridShowsTheSettingsModulesAndFeedsAndOpensThem() throws Exception {
        RainbowActivity home = startApp();
        // Lets the images and feeds load before they are checked.
        idle(1000);
        AppSettings settings = SettingsManager.GetInstance().getCurrentSettings();

        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.main_menu_wrapper) instanceof IconGridMenu);
        assertEquals(settings.getMainBackgroundImageUrl(), imageUrl((AsynchronousImageView) home.findViewById(R.id.main_image)));
        List<String> titles = texts(home.findViewById(R.id.main_menu_wrapper));
        // The grid holds one title per module, in the same order as the settings.
        assertEquals(settings.getModuleCount(), titles.size());
        for (int i = 0; i < settings.getModuleCount(); i++) {
            assertEquals(settings.getModuleAtIndex(i).getTitle(), titles.get(i));
            // Each icon carries its module's title as content description, which is how
            // describedAs finds it.
            assertEquals(settings.getModuleAtIndex(i).getIconURL(), imageUrl(describedAs(home.findViewById(R.id.main_menu_wrapper), titles.get(i))));
        }
        LinearLayout feeds = (LinearLayout) home.findViewById(R.id.rainbowFeedTable);
        // The feed strip has two entries, and the second is Facebook.
        assertEquals(2, feeds.getChildCount());
        assertEquals("Facebook", feeds.getChildAt(1).getContentDescription());

        describedAs(home.findViewById(R.id.main_menu_wrapper), "Plan").performClick();
        // "Plan" is the module at index 1.
        assertOpens(home, new ModuleWrapper(settings.getModuleAtIndex(1)));
        feeds.getChildAt(1).performClick();
        // Feeds open through ModuleWrapper just as modules do.
        assertOpens(home, new ModuleWrapper(settings.getFeedAtIndex(1)));
    }

    @Test
    public void moduleOfATypeTheAppDoesNotKnowOpensNothing() throws Exception {
        // The module of type Map is the "Plan" module at index 1, as the wait below checks.
        backOffice.setSettings(TOKEN, backOffice.settingsJson().replace("\"moduleType\":\"Map\"", "\"moduleType\":\"Quiz\""));
        RainbowActivity home = startApp();
        // The tap must come only after the downloaded settings carry the unknown type.
        waitFor(() -> "Quiz".equals(SettingsManager.GetInstance().getCurrentSettings().getModuleAtIndex(1).getTypeName()));
        idle(300);
        describedAs(home.findViewById(R.id.main_menu_wrapper), "Plan").performClick();
        assertNull(nextStarted(home));
    }

    @Test
    public void drawerShowsTheEntriesTheSettingsAllowAndOpensTheirScreens() throws Exception {
        ((ShadowPackageManager) Shadow.extract(RuntimeEnvironment.getApplication().getPackageManager()))
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The camera feature is set before the start, so the drawer gets its QR code entry.
        RainbowActivity home = startApp();
        home.findViewById(R.id.actionMenuButton).performClick();
        final View screen = home.getWindow().getDecorView();
        // The drawer slides in as the screen is drawn.
        waitFor(() -> {
            // A new ARGB_8888 bitmap of the screen's size is drawn on each poll; the screen must
            // already be laid out, since a zero width or height makes createBitmap throw.
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            return ((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.RIGHT);
        });
        Menu menu = ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu();
        // QR code comes first, iBeacon second, and the credits last.
        assertEquals(home.getString(R.string.actions_title_qrcode), menu.getItem(0).getTitle());
        assertEquals(home.getString(R.string.actions_title_ibeacon), menu.getItem(1).getTitle());
        assertEquals(home.getString(R.string.actions_title_credits), menu.getItem(menu.size() - 1).getTitle());

        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        assertEquals(ScannerActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        menu.performIdentifierAction(menu.getItem(1).getItemId(), 0);
        assertEquals(BeaconListActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        menu.performIdentifierAction(menu.getItem(menu.size() - 1).getItemId(), 0);
        // The credits of a normal app open the credits URL as an ACTION_VIEW intent.
        Intent credits = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, credits.getAction());
        assertEquals(SettingsManager.GetInstance().getCurrentSettings().getCreditsUrl(), credits.getDataString());
    }

    @Test
    public void creditsOfATestAppAskForATokenAndSwitchToThatApp() throws Exception {
        // The default settings with TOKEN replaced by TEST_APP_TOKEN are served under both tokens,
        // so the downloaded app becomes the test app.
        String testApp = backOffice.settingsJson().replace(TOKEN, SettingsManager.TEST_APP_TOKEN);
        backOffice.setSettings(TOKEN, testApp);
        backOffice.setSettings(SettingsManager.TEST_APP_TOKEN, testApp);
        // The salon2024 settings differ by one title, which shows when the switch has happened.
        backOffice.setSettings("salon2024", backOffice.settingsJson().replace(TOKEN, "salon2024")
                .replace("Infos pratiques", "Infos du salon 2024"));
        RainbowActivity home = startApp();
        Menu menu = ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu();
        menu.performIdentifierAction(menu.getItem(menu.size() - 1).getItemId(), 0);
        idle(300);
        // For a test app the credits open no page but a dialog tagged "customToken".
        assertNull(nextStarted(home));
        AlertDialog dialog = (AlertDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("customToken")).getDialog();
        // The dialog's text field is the first child of its custom frame and is prefilled with the
        // test token.
        EditText token = (EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals(SettingsManager.TEST_APP_TOKEN, token.getText().toString());
        token.setText("salon2024");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming downloads the settings for the entered token and rebuilds the grid with them.
        waitFor(() -> texts(home.findViewById(R.id.main_menu_wrapper)).contains("Infos du salon 2024"));
        assertEquals("salon2024", SettingsManager.GetInstance().getMainSettings().getToken());
    }

    @Test
    public void settingsChangedAtTheBackOfficeShowWhenTheAppComesBack() throws Exception {
        // The splash screen runs to its end and is destroyed, and the home screen is built from
        // the intent it started, as on a real start.
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        waitFor(() -> splash.get().isFinishing());
        splash.pause().stop().destroy();
        ActivityController<RainbowActivity> home = Robolectric.buildActivity(RainbowActivity.class, nextStarted(splash.get())).setup();
        idle(500);
        // The title is changed at the back office while the home screen is showing.
        backOffice.setSettings(TOKEN, backOffice.settingsJson().replace("\"title\":\"Plan\"", "\"title\":\"Plan du salon\""));
        home.pause().stop();
        // Stopping and restarting the home screen must download the settings and rebuild the grid.
        home.restart().start().resume();
        waitFor(() -> texts(home.get().findViewById(R.id.main_menu_wrapper)).contains("Plan du salon"));
        // texts holds whole titles, so "Plan du salon" does not count as "Plan"; the old title is
        // gone.
        assertFalse(texts(home.get().findViewById(R.id.main_menu_wrapper)).contains("Plan"));
    }

    @Test
    public void aDownloadWithoutSettingsKeepsTheCachedSettingsForTheNextStart() throws Exception {
        // Settings are downloaded and cached first, so appsettings.json holds them.
        serveDefaultSettings();
        File folder = new File(SystemLink.GetInstance().getSystemLink().getCacheFolder());
        File downloaded = new File(folder, "downloaded_appsettings.json");
        backOffice.setSettings(TOKEN, "[]");
        SettingsManager.GetInstance().updateAppSettingsFile();
        // The empty download is still written to downloaded_appsettings.json.
        waitFor(() -> downloaded.exists() && FileTools.readTextFile(downloaded).trim().equals("[]"));
        idle(300);
        // appsettings.json keeps the earlier, non-empty settings for the next start.
        assertTrue(new JSONArray(FileTools.readTextFile(new File(folder, "appsettings.json"))).length() > 0);
    }

    @Test
    public void aSettingsUpdateThatCannotReachTheBackOfficeKeepsTheSettings() throws Exception {
        startApp();
        idle(1000);
        AppSettings before = SettingsManager.GetInstance().getCurrentSettings();
        backOffice.stop();
        try {
            SettingsManager.GetInstance().updateAppSettingsFile();
            idle(1000);
            // assertSame: the very same AppSettings object stays in use, so nothing was reloaded.
            assertSame(before, SettingsManager.GetInstance().getCurrentSettings());
        } finally {
            // The back office is started again in finally so that later tests have a server.
            backOffice = BackOffice.start(BackOffice.DEFAULT_PORT);
        }
    }

    @Test
    public void registeredUsersOnlyAppSendsAVisitorToTheUserGateUntilConnected() throws Exception {
        // The app now admits registered users only.
        backOffice.setSettings(TOKEN, backOffice.settingsJson().replace("\"OPTION_REGISTERED_USERS_ONLY\":false", "\"OPTION_REGISTERED_USERS_ONLY\":true"));
        RainbowActivity home = startApp();
        // A visitor without an account, whoever used the app before; the home screen may ask for
        // the gate twice, at its start and at the disconnection.
        UserManager.Get(home).disconnectCurrentUser();
        Intent toGate = nextStarted(home);
        assertEquals(UserGatekeeperActivity.class.getName(), toGate.getComponent().getClassName());
        // The starts that follow are drained so that later nextStarted calls see only new starts.
        while (nextStarted(home) != null) {
            // next
        }

        // The gate is built from the intent the home screen started.
        ActivityController<UserGatekeeperActivity> gate = Robolectric.buildActivity(UserGatekeeperActivity.class, toGate).setup();
        final View form = gate.get().getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.user_connect_tf_email)).setText("lea.moreau@example.org");
        ((EditText) form.findViewById(R.id.user_connect_tf_firstname)).setText("Léa");
        ((EditText) form.findViewById(R.id.user_connect_tf_lastname)).setText("Moreau");
        form.findViewById(R.id.user_connect_submit_button).performClick();
        final TextView title = (TextView) form.findViewById(R.id.user_connect_label_title);
        // After the form is sent, the gate shows its waiting title until the back office accepts
        // the user.
        waitFor(() -> title.getText().toString().equals(gate.get().getString(R.string.user_register_waiting_title)));
        // The back office accepts the first user it stored and sets "violette" as the password.
        backOffice.acceptUser(backOfficeDump().getJSONArray("users").getJSONObject(0).getInt("id"), "violette");
        // Pausing and resuming makes the gate check the account again, and the password field then
        // appears.
        gate.pause().resume();
        waitFor(() -> form.findViewById(R.id.user_connect_tf_password).getVisibility() == View.VISIBLE);
        ((EditText) form.findViewById(R.id.user_connect_tf_password)).setText("violette");
        form.findViewById(R.id.user_connect_submit_button).performClick();

        RainbowActivity connected = openNext(gate.get());
        idle(500);
        // A connected user is not sent back to the gate.
        assertNull(nextStarted(connected));
        assertTrue(texts(connected.findViewById(R.id.main_menu_wrapper)).contains("Infos pratiques"));
        Menu menu = ((NavigationView) connected.findViewById(R.id.navigation_view)).getMenu();
        // A connected user has an account entry in the drawer, just before the credits.
        assertEquals(connected.getString(R.string.actions_title_account), menu.getItem(menu.size() - 2).getTitle());
        // Disconnects so that later tests start without a connected user.
        UserManager.Get(connected).disconnectCurrentUser();
    }

    /** The home screen started the module's screen with the Intent ModuleWrapper builds. */
    static void assertOpens(RainbowActivity home, ModuleWrapper module) {
        // The expected intent is built by the same ModuleWrapper; component, title extra and URL
        // extra must match the started one.
        Intent expected = module.prepareIntent(home);
        Intent started = nextStarted(home);
        assertEquals(expected.getComponent(), started.getComponent());
        assertEquals(module.getTitle(), started.getStringExtra(Constantes.kPageTitleExtraKey));
        assertEquals(expected.getStringExtra(ModuleWrapper.INTENT_URL_KEY), started.getStringExtra(ModuleWrapper.INTENT_URL_KEY));
    }

    /** Serves the default settings again and lets the app download them as it does in the foreground. */
    static void serveDefaultSettings() throws Exception {
        backOffice.setSettings(TOKEN, null);
        // The object in use is kept and compared by reference: the wait ends once a new
        // AppSettings object has been installed from the download.
        final AppSettings before = SettingsManager.GetInstance().getCurrentSettings();
        SettingsManager.GetInstance().updateAppSettingsFile();
        waitFor(() -> SettingsManager.GetInstance().getCurrentSettings() != before);
    }

    /** What the back office stored (GET /admin). */
    public static JSONObject backOfficeDump() throws Exception {
        // try-with-resources closes the stream; the \A delimiter reads the whole body as one
        // token.
        try (InputStream in = new URL(backOffice.baseUrl() + "/admin").openStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** The URL the image view was asked to show. */
    static String imageUrl(AsynchronousImageView view) throws Exception {
        // Reads the private _originalImageUrl by reflection.
        Field url = AsynchronousImageView.class.getDeclaredField("_originalImageUrl");
        url.setAccessible(true);
        return (String) url.get(view);
    }

    /** The first icon under root described as description. */
    public static AsynchronousImageView describedAs(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Searches content descriptions, not visible text; get(0) throws IndexOutOfBoundsException
        // when no view has the description.
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return (AsynchronousImageView) found.get(0);
    }
}

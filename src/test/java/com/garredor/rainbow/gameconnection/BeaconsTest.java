package com.garredor.rainbow.gameconnection;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garredor.rainbow.gameconnection.gui.RainbowActivity;
import com.garredor.rainbow.gameconnection.gui.customActivities.beacons.BeaconListActivity;
import com.garredor.rainbow.gameconnection.gui.section.ElementActivity;
import com.garredor.rainbow.gameconnection.model.BeaconWrapper;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The sample settings' beacon (id 1, element 10) seen by the stand-in radio. The screens are
 * built with the Intents the app builds (the home screen's is the splash screen's) and stopped
 * after each test, as the scanner and the settings outlive them.
 */
public class BeaconsTest extends AppHarness {

    /**
     * The beacon that the sample settings name. The last argument is its distance in metres, and
     * its uuid is reused for the region in the scanner test.
     */
    private static final Beacon ENTRANCE = new Beacon(Identifier.parse("0F0E0D0C-0B0A-4909-8807-060504030201"),
            Identifier.parse("1"), Identifier.parse("2"), 1.5);

    /**
     * Every screen opened through open, so each one can be stopped after the test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeScreensAndForgetTheBeacon() {
        // The scanner and the settings outlive the screens. Stopping the screens and losing the
        // beacon keeps the next test from starting with the beacon still visible.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop();
        }
        radio().simulateBeaconLost(ENTRANCE);
    }

    @Test
    public void homeScreenWatchesTheSettingsBeaconsAcrossSettingsPasses() throws Exception {
        bluetooth(true);
        RainbowActivity home = open(new Intent(RuntimeEnvironment.getApplication(), RainbowActivity.class));
        final TextView status = (TextView) home.findViewById(R.id.bluetooth_status_text);
        radio().simulateBeaconSeen(ENTRANCE);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The status text shows the count of visible beacons, and it is hidden when none
                // is visible.
                return status.getVisibility() == View.VISIBLE && status.getText().toString().equals("1");
            }
        });
        // A screen is listening, so entering the beacon raises no notification, unlike the test
        // where no screen is open.
        assertNull(notifications().getNotification(1));

        // The settings are read again (here by a new home screen): the beacon already watched
        // stays watched, so leaving it is still seen.
        home = open(new Intent(home, RainbowActivity.class));
        // The beacon was watched before the settings were read again, and it must stay counted.
        assertEquals(1, scanner().getVisibleBeaconList().size());
        radio().simulateBeaconLost(ENTRANCE);
        // Gives the exit time to reach the scanner and the screen.
        idle(300);
        assertTrue(scanner().getVisibleBeaconList().isEmpty());
        // With no beacon visible, the count is hidden while the Bluetooth icon stays shown.
        assertEquals(View.GONE, home.findViewById(R.id.bluetooth_status_text).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.bluetooth_status_icon).getVisibility());
    }

    @Test
    public void bluetoothOffShowsTheNoticeOnceAndWatchesNoBeacon() throws Exception {
        bluetooth(false);
        RainbowActivity home = open(new Intent(RuntimeEnvironment.getApplication(), RainbowActivity.class));
        // The notice is found by its tag; "message" is the argument key ErrorDialog stores it
        // under.
        DialogFragment notice = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("errorDialog");
        assertEquals(home.getString(R.string.error_bluetooth_disabled), notice.getArguments().getString("message"));
        radio().simulateBeaconSeen(ENTRANCE);
        idle(300);
        // With Bluetooth off, a beacon in range is not watched.
        assertTrue(scanner().getVisibleBeaconList().isEmpty());

        home = open(new Intent(home, RainbowActivity.class));
        // A second home screen shows no notice, so the notice appears only once.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("errorDialog"));
    }

    @Test
    public void beaconListShowsTheNearBeaconsAndOpensTheirPage() throws Exception {
        bluetooth(true);
        RainbowActivity home = open(new Intent(RuntimeEnvironment.getApplication(), RainbowActivity.class));
        radio().simulateBeaconSeen(ENTRANCE);
        idle(300);
        // Clicking the count opens the beacon list.
        home.findViewById(R.id.bluetooth_status_text).performClick();
        BeaconListActivity list = open(nextStarted(home));
        TextView status = (TextView) list.findViewById(R.id.beacon_list_status);
        assertEquals("1 balise à proximité", status.getText().toString());
        RecyclerView cells = (RecyclerView) list.findViewById(R.id.beacon_list_recycler_view);
        // One cell for the one near beacon, showing the title the settings give it.
        assertEquals(1, cells.getChildCount());
        assertTrue(texts(cells).contains("Entrée du salon"));

        cells.getChildAt(0).performClick();
        Intent page = nextStarted(list);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The cell opens element 10's page on the back office through a view Intent.
        assertEquals(backOffice.baseUrl() + "/site/?elemID=10", page.getDataString());

        radio().simulateBeaconLost(ENTRANCE);
        idle(300);
        // Losing the beacon empties the list and switches the status to the none text.
        assertEquals(list.getString(R.string.beacon_list_status_none), status.getText().toString());
        assertEquals(0, cells.getAdapter().getItemCount());
    }

    @Test
    public void beaconListTellsWhenBluetoothIsOffOrMissing() throws Exception {
        bluetooth(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BeaconListActivity.class);
        BeaconListActivity list = open(intent);
        assertEquals(list.getString(R.string.error_bluetooth_disabled), errorOf(list));

        // Bluetooth missing from the device gives a different message from Bluetooth switched off;
        // the same Intent is opened again.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        list = open(intent);
        assertEquals(list.getString(R.string.error_bluetooth_unavailable), errorOf(list));
    }

    @Test
    public void enteringABeaconWithNoScreenListeningNotifiesItsPage() throws Exception {
        bluetooth(true);
        open(new Intent(RuntimeEnvironment.getApplication(), RainbowActivity.class));
        // The only screen is stopped so that none is listening, and entering the beacon must then
        // notify.
        screens.remove(0).pause().stop();
        radio().simulateBeaconSeen(ENTRANCE);
        idle(300);

        Notification notice = notifications().getNotification(1);
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.beacon_notification_new_title), notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Entrée du salon", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ecouter", notice.actions[0].title.toString());
        // The notification body opens the page for reading, and its action opens it with speech on
        // start.
        Intent read = pageOf(notice.contentIntent);
        Intent listen = pageOf(notice.actions[0].actionIntent);
        assertEquals("10", listen.getStringExtra("ElementID"));
        assertTrue(listen.getBooleanExtra(ElementActivity.TTS_ON_START, false));
        assertFalse(read.getBooleanExtra(ElementActivity.TTS_ON_START, false));

        final ElementActivity element = open(read);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the page content loaded from the back office.
                return texts(element.getWindow().getDecorView()).contains("Infos pratiques");
            }
        });

        radio().simulateBeaconLost(ENTRANCE);
        idle(300);
        // Leaving the beacon removes its notification.
        assertNull(notifications().getNotification(1));
    }

    @Test
    public void scannerKeepsEachBeaconOnceAndDropsTheOnesNoLongerSearched() throws Exception {
        bluetooth(true);
        open(new Intent(RuntimeEnvironment.getApplication(), RainbowActivity.class));
        radio().simulateBeaconSeen(ENTRANCE);
        // Monitoring restarted (as when the service connects again): the region is entered again.
        scanner().startMonitoringBeacons();
        radio().simulateBeaconSeen(ENTRANCE);
        scanner().didEnterRegion(new Region("99", Identifier.parse("0F0E0D0C-0B0A-4909-8807-060504030201"), null, null));
        idle(300);
        assertEquals(1, scanner().getVisibleBeaconList().size());
        assertEquals(1, scanner().getClosestBeaconCount());

        // The settings no longer name it: it is no longer visible, though no exit comes.
        scanner().setBeaconList(new ArrayList<BeaconWrapper>());
        assertTrue(scanner().getVisibleBeaconList().isEmpty());
        assertEquals(0, scanner().getClosestBeaconCount());
    }

    @Test
    public void closestBeaconsAreTheNearestEvenWhenUnderAMetreApart() throws Exception {
        bluetooth(true);
        open(new Intent(RuntimeEnvironment.getApplication(), RainbowActivity.class));
        ArrayList<BeaconWrapper> searched = new ArrayList<>();
        List<Beacon> heard = new ArrayList<>();
        // Each beacon is nearer than the one before, all within 0.8 m of each other. The three
        // nearest are ids 104 (1.1 m), 103 (1.3 m) and 102 (1.6 m), nearest first.
        double[] metres = {1.9, 1.6, 1.3, 1.1};
        for (int i = 0; i < metres.length; i++) {
            // The uuids end in 5 to 8, so they differ from ENTRANCE's, which ends in 1.
            String uuid = "0F0E0D0C-0B0A-4909-8807-06050403020" + (5 + i);
            searched.add(new BeaconWrapper(new com.garredor.rainbow.api.types.Beacon(
                    new JSONObject().put("id", 101 + i).put("uuid", uuid).put("title", "B" + i))));
            heard.add(new Beacon(Identifier.parse(uuid), Identifier.parse("1"), Identifier.parse("2"), metres[i]));
        }
        scanner().setBeaconList(searched);
        for (Beacon beacon : heard) {
            radio().simulateBeaconSeen(beacon);
        }
        // Distances come from ranging, which runs once more than three beacons are visible.
        radio().simulateBeaconSeen(heard.get(3));
        // Ids are collected first and checked only after every beacon is lost, so the cleanup runs
        // even when the check fails; the After method loses only ENTRANCE.
        List<Integer> closest = new ArrayList<>();
        for (BeaconWrapper beacon : scanner().getClosestBeaconList()) {
            closest.add(beacon.getId());
        }
        for (Beacon beacon : heard) {
            radio().simulateBeaconLost(beacon);
        }
        assertEquals(Arrays.asList(104, 103, 102), closest);
    }

    /** Starts the screen as Android would and lets the scanner connect. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) throws Exception {
        // The screen class comes from the Intent's component, so only explicit Intents can be
        // opened.
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        // Gives the scanner time to connect before the test goes on.
        idle(300);
        return controller.get();
    }

    /** The screen a notification's pending intent opens (the last of its task stack). */
    private static Intent pageOf(PendingIntent pending) {
        Intent[] intents = ((ShadowPendingIntent) Shadow.extract(pending)).getSavedIntents();
        // A notification's pending intent holds a task stack, and the page is its last Intent.
        Intent page = intents[intents.length - 1];
        assertEquals(ElementActivity.class.getName(), page.getComponent().getClassName());
        return page;
    }

    private static String errorOf(BeaconListActivity list) {
        return ((TextView) list.findViewById(R.id.error_label)).getText().toString();
    }

    private static void bluetooth(boolean enabled) {
        ((ShadowBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).setEnabled(enabled);
    }

    private static BeaconManager radio() {
        return BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
    }

    private static BeaconScannerManager scanner() {
        return BeaconScannerManager.GetInstance(RuntimeEnvironment.getApplication());
    }

    private static ShadowNotificationManager notifications() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }
}

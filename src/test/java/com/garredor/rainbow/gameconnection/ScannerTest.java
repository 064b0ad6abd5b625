/*
 * Checks the drawer's QR code entry and what a scanned code opens. The entry exists only when the
 * device reports a camera. A URL on the back office's site opens ElementActivity for that element
 * and closes the scanner, while plain text goes to RB_WebViewActivity as its URL-or-HTML extra.
 * scan taps the drawer entry, takes the ScannerActivity that starts, and feeds the code straight
 * to the ZBar view inside it.
 */
package com.garredor.rainbow.gameconnection;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.garredor.rainbow.gameconnection.gui.RainbowActivity;
import com.garredor.rainbow.gameconnection.gui.customActivities.barcode.ScannerActivity;
import com.garredor.rainbow.gameconnection.gui.section.ElementActivity;
import com.garredor.rainbow.gameconnection.gui.section.RB_WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ScannerTest extends AppHarness {

    @Test
    public void drawerScannerOpensTheScannedCodeAsTheAppsOwnLinksOnDevicesWithACamera() throws Exception {
        // The home screen is built with the Intent the splash screen builds.
        RainbowActivity home = Robolectric.buildActivity(RainbowActivity.class).setup().get();
        // Without the camera feature the drawer has no QR code entry.
        assertNull(qrCodeEntry(home));

        ((ShadowPackageManager) Shadow.extract(home.getPackageManager())).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The drawer is read when the activity is built, so a new home screen is made after the
        // camera feature is set.
        home = Robolectric.buildActivity(RainbowActivity.class).setup().get();
        ScannerActivity scanner = scan(home, backOffice.baseUrl() + "/site/?elemID=10");
        final ElementActivity element = openNext(scanner);
        // The scanner finishes itself once it has handed the code on.
        assertTrue(scanner.isFinishing());
        // The element's content loads asynchronously, so the test waits for its module title to
        // appear.
        waitFor(() -> texts(element.getWindow().getDecorView()).contains("Infos pratiques"));

        // Text that is no link shows in the in-app page.
        Intent page = nextStarted(scan(home, "FESTIVAL-2024"));
        // Text that is not a link is handed to the web view as it was scanned.
        assertEquals(RB_WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("FESTIVAL-2024", page.getStringExtra(RB_WebViewActivity.kUrlOrHtmlExtraKey));
    }

    /** Opens the scanner from the drawer and lets it read the code. */
    private static ScannerActivity scan(RainbowActivity home, String code) throws Exception {
        // performIdentifierAction runs the entry as a tap would; it fails with a
        // NullPointerException if the entry is absent.
        navigation(home).getMenu().performIdentifierAction(qrCodeEntry(home).getItemId(), 0);
        // openNext builds the activity that the home screen started.
        ScannerActivity scanner = openNext(home);
        ((ZBarScannerView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0)).scan(code);
        return scanner;
    }

    private static NavigationView navigation(RainbowActivity home) {
        return (NavigationView) home.findViewById(R.id.navigation_view);
    }

    /**
     * Matches on the visible title against the string resource and returns null when no entry has
     * it; the first test relies on that null.
     */
    private static MenuItem qrCodeEntry(RainbowActivity home) {
        Menu drawer = navigation(home).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            if (drawer.getItem(i).getTitle().toString().equals(home.getString(R.string.actions_title_qrcode))) {
                return drawer.getItem(i);
            }
        }
        return null;
    }
}

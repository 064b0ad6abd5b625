package com.garredor.rainbow.gameconnection;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.garredor.rainbow.gameconnection.gui.RainbowActivity;
import com.garredor.rainbow.gameconnection.gui.customActivities.barcode.ScannerActivity;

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
    public void drawerScannerOpensTheScannedCodeAsALinkOnDevicesWithACamera() throws Exception {
        // The home screen is built with the Intent the splash screen builds.
        RainbowActivity home = Robolectric.buildActivity(RainbowActivity.class).setup().get();
        assertNull(qrCodeEntry(home));

        ((ShadowPackageManager) Shadow.extract(home.getPackageManager())).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        home = Robolectric.buildActivity(RainbowActivity.class).setup().get();
        navigation(home).getMenu().performIdentifierAction(qrCodeEntry(home).getItemId(), 0);
        ScannerActivity scanner = openNext(home);
        String link = backOffice.baseUrl() + "/data/page.html";
        ((ZBarScannerView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0)).scan(link);

        Intent page = nextStarted(scanner);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(link, page.getDataString());
        assertTrue(scanner.isFinishing());
    }

    private static NavigationView navigation(RainbowActivity home) {
        return (NavigationView) home.findViewById(R.id.navigation_view);
    }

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

package com.garredor.rainbow.gameconnection.gui.modules;

import android.app.Activity;
import android.view.View;

import com.garredor.rainbow.gameconnection.AppHarness;

import com.garredor.rainbow.gameconnection.model.RB_DataFactory;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataType;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Opens a module from the home screen, as a user taps its icon. */
public abstract class ModuleHarness extends AppHarness {

    /**
     * Starts the app first, so each call begins from a fresh home screen.
     */
    protected static <T extends Activity> T openModule(String title) throws Exception {
        return openModule(startApp(), title);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T openModule(final Activity home, final String title) throws Exception {
        final ArrayList<View> icons = new ArrayList<>();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // findViewsWithText matches any content description that contains the title,
                // ignoring case.
                home.getWindow().getDecorView().findViewsWithText(icons, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                // The equality check rejects a first match whose description only contains the
                // title, such as a longer module name.
                return !icons.isEmpty() && title.equals(icons.get(0).getContentDescription());
            }
        });
        icons.get(0).performClick();
        // The cast is unchecked: the caller's declared type must match the screen the icon opens,
        // or the caller fails with a ClassCastException.
        return (T) openNext(home);
    }

    /** Element id as the back office serves it, parsed by the app's own factory. */
    protected static RB_Data element(RB_DataType type, int id) throws Exception {
        URL url = new URL(backOffice.baseUrl() + "/data/element?id=" + id);
        try (Scanner in = new Scanner(url.openStream(), "UTF-8")) {
            // The "\\A" delimiter reads the whole body as one token. try-with-resources closes the
            // stream even when parsing throws.
            return RB_DataFactory.DataForType(type, in.useDelimiter("\\A").next());
        }
    }

    /** The URL an AsynchronousImageView asked Volley for (NetworkImageView keeps it private). */
    protected static String imageUrl(View image) {
        // Reads the field by name, so this breaks if the "mUrl" field in NetworkImageView is
        // renamed.
        return ReflectionHelpers.getField(image, "mUrl");
    }

    /** The HTML the web view was given, once it has some. */
    protected static String loadedHtml(View webView) throws Exception {
        final ShadowWebView web = Shadow.extract(webView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only loadDataWithBaseURL satisfies this wait. A screen that calls loadUrl
                // instead never returns.
                return web.getLastLoadDataWithBaseURL() != null;
            }
        });
        return web.getLastLoadDataWithBaseURL().data;
    }

    /** Idles until the screen shows the text. */
    protected static void waitForText(final Activity screen, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(screen.getWindow().getDecorView()).contains(text);
            }
        });
    }
}

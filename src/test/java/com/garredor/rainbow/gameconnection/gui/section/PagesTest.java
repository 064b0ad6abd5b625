/*
 * Checks the screens that show HTML or web pages. The lexicon module, a TextActivity, must join
 * its elements into one page holding each image tag with its full back office URL, title and text;
 * a text element with one child is shown as that child's description alone. The web module loads
 * its URL under the module title, and RB_WebViewActivity, built from Tools.getIntentForUrl, loads
 * a URL under the web view's title. When given plain text instead, it loads the text inside a body
 * under the title "Page Web".
 */
package com.garredor.rainbow.gameconnection.gui.section;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.gui.modules.ModuleHarness;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;
import com.garredor.rainbow.gameconnection.model.RB_DataFactory;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PagesTest extends ModuleHarness {

    @Test
    public void descriptionListShowsItsElementsAsOnePage() throws Exception {
        TextActivity lexicon = openModule("Lexique");
        String page = loadedHtml(lexicon.findViewById(R.id.webDescription));
        // Image sources are absolute, built on the back office base URL.
        assertTrue(page, page.contains("<img src=\"" + backOffice.baseUrl() + "/data/e3.png\"")
                && page.contains("Exposant") && page.contains("Emplacement réservé à un exposant."));

        RB_Element single = (RB_Element) RB_DataFactory.DataForType(RB_DataType.RB_DataTypeTextElement,
                "{\"id\":99,\"type\":\"13\",\"children\":[{\"title\":\"Seul\",\"description\":\"<b>Texte</b>\"}]}");
        Intent intent = Tools.getIntentToDisplayElement(single, RuntimeEnvironment.getApplication());
        TextActivity one = Robolectric.buildActivity(TextActivity.class, intent).setup().get();
        // With one child, the description is loaded exactly as it is, with nothing wrapped around
        // it.
        assertEquals("<b>Texte</b>", loadedHtml(one.findViewById(R.id.webDescription)));
    }

    @Test
    public void webModuleAndInAppPagesLoadWithTheirTitle() throws Exception {
        ExternalWebActivity site = openModule("Site web");
        final ShadowWebView web = Shadow.extract(site.findViewById(R.id.web_view));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the web view has been asked to load something.
                return web.getLastLoadedUrl() != null;
            }
        });
        assertEquals(backOffice.baseUrl() + "/data/page.html", web.getLastLoadedUrl());
        // The title shown is the module's title from the home screen.
        assertEquals("Site web", title(site));

        String url = backOffice.baseUrl() + "/data/page.html";
        RB_WebViewActivity page = Robolectric.buildActivity(RB_WebViewActivity.class,
                Tools.getIntentForUrl(RuntimeEnvironment.getApplication(), url)).setup().get();
        assertEquals(url, ((ShadowWebView) Shadow.extract(page.getWebView())).getLastLoadedUrl());
        // The page's own title once the web view has one (Robolectric's web view names it by its URL).
        assertEquals(page.getWebView().getTitle(), title(page));

        RB_WebViewActivity text = Robolectric.buildActivity(RB_WebViewActivity.class,
                Tools.getIntentForUrl(RuntimeEnvironment.getApplication(), "Pas de contenu commercial.")).setup().get();
        assertTrue(loadedHtml(text.getWebView()).contains("<body>Pas de contenu commercial.</body>"));
        // With no page title available the screen shows "Page Web".
        assertEquals("Page Web", title(text));
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.page_title)).getText().toString();
    }
}

/*
 * Drives the practical-info module against the test back office: openModule taps its home icon,
 * then the test reads the HTML given to the section web view and the header image URL, and works
 * through the contact and link dialogs. pressForDialog presses a button, checks which dialog id
 * the activity asked for, builds that dialog through the two-argument onCreateDialog and shows it
 * so its items can be clicked. Each item click is judged by the intent it starts, so clicks and
 * nextStarted calls must alternate in this order.
 */
package com.garredor.rainbow.gameconnection.gui.modules;

import android.app.Dialog;
import android.content.Intent;

import com.garredor.rainbow.gameconnection.R;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InfoModuleTest extends ModuleHarness {

    @Test
    public void infoModuleShowsSectionsAndOpensContactsAndLinks() throws Exception {
        // The title must equal the icon's content description exactly, since openModule compares
        // them with equals.
        InfoModuleActivity info = openModule("Infos pratiques");
        String html = loadedHtml(info.findViewById(R.id.infos_section_list));
        // The HTML itself is the failure message, so a failing run shows what was loaded.
        assertTrue(html, html.contains("<h3>Horaires</h3>") && html.contains("Tram A, arrêt Centre"));
        assertEquals(backOffice.baseUrl() + "/data/info.png", imageUrl(info.findViewById(R.id.infos_image)));

        ShadowAlertDialog contacts = pressForDialog(info, R.id.infos_contact_button, InfoModuleActivity.CONTACT_DIALOG_ID);
        // Two telephone entries come first, so index 1 below is the second number and index 2 the
        // e-mail.
        assertEquals("[Téléphone, Téléphone, E-mail, Site web]", Arrays.toString(contacts.getItems()));
        contacts.clickOnItem(1);
        // address joins scheme and scheme-specific part, so a dial intent reads as tel: followed
        // by the number.
        assertEquals("tel:+33 600 000 002", address(nextStarted(info)));
        contacts.clickOnItem(2);
        assertEquals("mailto:contact@example.org", address(nextStarted(info)));
        contacts.clickOnItem(3);
        Intent site = nextStarted(info);
        // The site entry opens a plain view intent on the page, not a dial or mail intent.
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(backOffice.baseUrl() + "/data/page.html", site.getDataString());

        ShadowAlertDialog links = pressForDialog(info, R.id.infos_links_button, InfoModuleActivity.LINK_DIALOG_ID);
        assertEquals("[Plan d'accès, Programme complet]", Arrays.toString(links.getItems()));
        // Index 1 is the second link; it opens the same page URL as the site entry.
        links.clickOnItem(1);
        assertEquals(backOffice.baseUrl() + "/data/page.html", nextStarted(info).getDataString());
    }

    /**
     * getData must be non-null here, or this throws NullPointerException.
     */
    private static String address(Intent intent) {
        return intent.getScheme() + ":" + intent.getData().getSchemeSpecificPart();
    }

    /**
     * Presses the button and shows the dialog it asked for. Robolectric's showDialog calls the
     * one-argument onCreateDialog, Android the two-argument one the screen overrides.
     */
    private static ShadowAlertDialog pressForDialog(InfoModuleActivity info, int button, int dialogId) {
        info.findViewById(button).performClick();
        // Fails here if the button asked for some other dialog id, before any dialog is built.
        assertEquals(dialogId, (int) ((ShadowActivity) Shadow.extract(info)).getLastShownDialogId());
        // A null Bundle is passed, so the dialog is built without extra arguments.
        Dialog dialog = info.onCreateDialog(dialogId, null);
        dialog.show();
        return Shadow.extract(dialog);
    }
}

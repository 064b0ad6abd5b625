/*
 * Exercises ElementActivity: its description HTML, main image and relation buttons, each of which
 * opens a list of rows whose sliding back view holds action buttons. Elements are reached either
 * through a list module (openFirstChild) or by building the screen from the intent Tools makes for
 * a downloaded element (show). The same relation list is shared by the buttons, so the test
 * presses a button again to close its list before opening another. The second test covers the
 * voice reader: play and stop, reading at start, and keeping one TextToSpeech engine when the
 * element arrives a second time.
 */
package com.garredor.rainbow.gameconnection.gui.section;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.gui.customActivities.ElementCommentActivity;
import com.garredor.rainbow.gameconnection.gui.customActivities.map.RB_ElementMapActivity;
import com.garredor.rainbow.gameconnection.gui.customActivities.map.RB_GelocDataMapActivity;
import com.garredor.rainbow.gameconnection.gui.modules.ListModuleActivity;
import com.garredor.rainbow.gameconnection.gui.modules.ModuleHarness;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ElementScreenTest extends ModuleHarness {

    @Test
    public void elementScreenShowsTheElementAndItsRelations() throws Exception {
        ElementActivity element = openFirstChild("Exposants", "Atelier Bois");
        waitForText(element, "Atelier Bois");
        // Tags are stripped, so only the description's text is compared.
        assertEquals("Meubles et jouets en bois.", loadedHtml(element.findViewById(R.id.element_activity_webview)).replaceAll("<[^>]*>", ""));
        assertEquals(backOffice.baseUrl() + "/data/e1.png", imageUrl(element.findViewById(R.id.element_activity_main_img)));
        // This element has no schedule, and its schedule button is hidden.
        assertEquals(View.GONE, element.findViewById(R.id.element_activity_button_schedule).getVisibility());

        // Two contact rows: the first has the phone buttons, the second the web site.
        View[] contacts = openRelation(element, R.id.element_activity_button_contact);
        assertEquals(2, contacts.length);
        pressBackButton(contacts[0], "Envoyer un SMS");
        // SMS uses the smsto scheme and calling uses tel, both on the same number.
        assertEquals("smsto:+33 600 000 051", address(nextStarted(element)));
        pressBackButton(contacts[0], "Appeler");
        assertEquals("tel:+33 600 000 051", address(nextStarted(element)));
        pressBackButton(contacts[1], "Ouvrir le site web");
        assertEquals(backOffice.baseUrl() + "/data/page.html", nextStarted(element).getDataString());

        // Pressing contact again closes its list before the map list is opened.
        openRelation(element, R.id.element_activity_button_contact);
        // The first map row opens the element map with the element itself in "AvailableObject".
        openRelation(element, R.id.element_activity_button_map)[0].performClick();
        Intent map = nextStarted(element);
        assertEquals(RB_ElementMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("Atelier Bois", ((RB_Element) map.getSerializableExtra("AvailableObject")).getTitle());

        // Closes the map list before the action list is opened.
        openRelation(element, R.id.element_activity_button_map);
        pressBackButton(openRelation(element, R.id.element_activity_button_action)[0], "Partager via");
        Intent share = nextStarted(element).getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the element's site address with its id, followed by a space.
        assertEquals(backOffice.baseUrl() + "/site/?elemID=51 ", share.getStringExtra(Intent.EXTRA_TEXT));

        // Dates: a coming one offers a reminder and its place's map; the date list opens by itself.
        ElementActivity demo = show(93);
        // No button is pressed: the date list opens by itself for an element with dates.
        View firstDate = relationRows(demo)[0];
        pressBackButton(firstDate, "Ajouter à l'agenda");
        Intent reminder = nextStarted(demo);
        assertEquals(Intent.ACTION_EDIT, reminder.getAction());
        // The reminder is an edit intent whose "title" extra is the element title.
        assertEquals("Démonstration", reminder.getStringExtra("title"));
        pressBackButton(firstDate, "Voir le lieu sur la carte");
        assertEquals(RB_GelocDataMapActivity.class.getName(), nextStarted(demo).getComponent().getClassName());

        ElementActivity news = show(41);
        openRelation(news, R.id.element_activity_button_comments)[0].performClick();
        Intent comments = nextStarted(news);
        assertEquals(ElementCommentActivity.class.getName(), comments.getComponent().getClassName());
        // The comments screen gets the element under "ELEMENT", not "AvailableObject".
        assertEquals(41, ((RB_Element) comments.getSerializableExtra("ELEMENT")).getID());
    }

    @Test
    public void voiceReaderReadsTheDescriptionAndStops() throws Exception {
        ElementActivity news = openFirstChild("Actualités", "Le salon ouvre ses portes");
        waitForText(news, "Le salon ouvre ses portes");
        View play = news.findViewById(R.id.play_pause_button);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        // startedVoice signals success to the engine's init listener, after which the description
        // is read.
        ShadowTextToSpeech voice = startedVoice();
        assertEquals("Plus de cinquante exposants vous attendent.", voice.getLastSpokenText());
        play.performClick();
        // A second press both stops the speech and shuts the engine down.
        assertTrue(voice.isStopped() && voice.isShutdown());

        // A copy of the news intent with TTS_ON_START set, so reading starts without a press.
        Intent readAtOnce = new Intent(news.getIntent()).putExtra(ElementActivity.TTS_ON_START, true);
        ElementActivity reader = Robolectric.buildActivity(ElementActivity.class, readAtOnce).setup().get();
        assertEquals("Plus de cinquante exposants vous attendent.", startedVoice().getLastSpokenText());
        // The element arriving again, as downloaded after its cached copy, keeps the one voice.
        TextToSpeech reading = ShadowTextToSpeech.getLastTextToSpeechInstance();
        reader.downloadHasSucceeded((RB_Element) readAtOnce.getSerializableExtra("AvailableObject"), null);
        // assertSame shows the second delivery built no new engine.
        assertSame(reading, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /** The engine the screen created last, once Android tells it the engine is ready. */
    private static ShadowTextToSpeech startedVoice() {
        // getLastTextToSpeechInstance is static, so it returns the engine of whichever screen
        // created one last.
        ShadowTextToSpeech voice = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Calls the init listener with SUCCESS by hand before the shadow is returned.
        voice.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return voice;
    }

    /** Opens the module's list, then its first row, titled first. */
    private static ElementActivity openFirstChild(String module, String first) throws Exception {
        ListModuleActivity list = openModule(module);
        ListView rows = (ListView) list.findViewById(R.id.list_main_layout);
        waitForText(list, first);
        // A null convertView builds a new row view to click.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        return openNext(list);
    }

    /** The element screen as Tools opens it for the element. */
    private static ElementActivity show(int id) throws Exception {
        // Fetches the element's JSON from the back office and parses it as a plain element.
        RB_Element data = (RB_Element) element(RB_DataType.RB_DataTypeElement, id);
        // Tools builds the intent, so the screen gets exactly the extras Tools puts on it.
        Intent intent = Tools.getIntentToDisplayElement(data, RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(ElementActivity.class, intent).setup().get();
    }

    /** Presses the relation button and returns the rows of the list it opens (or closes). */
    private static View[] openRelation(ElementActivity element, int button) {
        element.findViewById(button).performClick();
        return relationRows(element);
    }

    /** The rows of the relation list as it shows them the first time, once it has opened. */
    private static View[] relationRows(ElementActivity element) {
        // Gives the list 600 ms to open before its rows are read.
        idle(600);
        ListView list = (ListView) element.findViewById(R.id.element_activity_relation_list);
        // Each row is built with a null convertView, so it is a fresh view as the list first shows
        // it.
        View[] rows = new View[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getAdapter().getView(i, null, list);
        }
        return rows;
    }

    /** Presses the button of a row's sliding back view. */
    private static void pressBackButton(View row, String title) {
        ViewGroup back = (ViewGroup) row.findViewById(R.id.relation_cell_backlayout);
        for (int i = 0; i < back.getChildCount(); i++) {
            // Every child of the back view is cast to TextView; a child of another type throws
            // ClassCastException.
            if (title.equals(((TextView) back.getChildAt(i)).getText().toString())) {
                back.getChildAt(i).performClick();
                return;
            }
        }
        // A failure lists the titles the back view does have.
        throw new AssertionError(title + " not in " + texts(back));
    }

    private static String address(Intent intent) {
        return intent.getScheme() + ":" + intent.getData().getSchemeSpecificPart();
    }
}

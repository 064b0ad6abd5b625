/*
 * Checks the list-style modules. The first test loads the exhibitors list, then checks its cell
 * layout, map button, contribute button and upload intent, filters it, opens the match and
 * restores the full list. The second sends the list a fresh load whose cell style differs and
 * checks the rows are laid out again. The third stores an older copy of the RSS element in the
 * data manager before opening the module, then checks that only the downloaded items are shown.
 */
package com.garredor.rainbow.gameconnection.gui.modules;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.gui.customActivities.ElementUploadActivity;
import com.garredor.rainbow.gameconnection.gui.customActivities.map.RB_ListMapActivity;
import com.garredor.rainbow.gameconnection.gui.section.ElementActivity;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;
import com.garredor.rainbow.gameconnection.model.RB_DataFactory;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataType;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataManager;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;

import org.junit.Test;

import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ListModulesTest extends ModuleHarness {

    @Test
    public void listModuleShowsSearchesAndOpensItsChildren() throws Exception {
        ListModuleActivity list = openModule("Exposants");
        // Waits for a row title, so the adapter count below is read after the load has arrived.
        waitForText(list, "Atelier Bois");
        ListView rows = (ListView) list.findViewById(R.id.list_main_layout);
        assertEquals(3, rows.getAdapter().getCount());
        // standardcell_1, the list's CellStyle: image above the title
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) rows.getChildAt(0)).getOrientation());

        assertEquals(View.VISIBLE, list.findViewById(R.id.list_map_button).getVisibility());
        list.findViewById(R.id.list_map_button).performClick();
        assertEquals(RB_ListMapActivity.class.getName(), nextStarted(list).getComponent().getClassName());

        View contribute = list.findViewById(R.id.list_contribute_area);
        assertEquals(View.VISIBLE, contribute.getVisibility());
        assertEquals("Ajouter", ((TextView) contribute.findViewById(R.id.list_contribute_area_add_button)).getText().toString());
        contribute.findViewById(R.id.list_contribute_area_add_button).performClick();
        Intent upload = nextStarted(list);
        assertEquals(ElementUploadActivity.class.getName(), upload.getComponent().getClassName());
        // The upload screen gets the list element itself under "AvailableObject", so its title is
        // the module's title.
        assertEquals("Exposants", ((RB_Element) upload.getSerializableExtra("AvailableObject")).getTitle());

        list.findViewById(R.id.list_search_button).performClick();
        ((EditText) list.findViewById(R.id.searchBar_text)).setText("FAÏENCES");
        // Lets the filter run before the rows are read.
        idle(100);
        assertEquals("[Céramiques du Sud]", texts(rows).toString());
        // Row 0 of the filtered adapter is the match, so the child opened is that element and not
        // the first of the full list.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent child = nextStarted(list);
        assertEquals(ElementActivity.class.getName(), child.getComponent().getClassName());
        assertEquals("Céramiques du Sud", ((RB_Element) child.getSerializableExtra("AvailableObject")).getTitle());
        // A null view is passed; afterwards all three rows are back.
        list.stopSearch(null);
        assertEquals(3, rows.getAdapter().getCount());
    }

    @Test
    public void listRowsTakeTheCellStyleOfANewLoad() throws Exception {
        ListModuleActivity list = openModule("Exposants");
        final ListView rows = (ListView) list.findViewById(R.id.list_main_layout);
        // Waits for the vertical layout of the first load, so the horizontal check below shows a
        // change rather than the starting state.
        waitFor(() -> rows.getChildCount() > 0 && ((LinearLayout) rows.getChildAt(0)).getOrientation() == LinearLayout.VERTICAL);
        // The \\A delimiter makes next() return the whole response as one string.
        String served = new Scanner(new URL(backOffice.baseUrl() + "/data/element?id=50&token=demo1234").openStream(), "UTF-8").useDelimiter("\\A").next();
        // The cell style name is swapped before parsing, and the result goes to
        // downloadHasSucceeded as a finished download would.
        list.downloadHasSucceeded(RB_DataFactory.DataForType(RB_DataType.RB_DataTypeListElement, served.replace("StandardCell_1", "standardcell_0")), null);
        // Gives the list time to rebuild its rows.
        idle(300);
        // standardcell_0 lays out the row horizontally, against the vertical layout of the first
        // load.
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) rows.getChildAt(0)).getOrientation());
    }

    @Test
    public void rssModuleRefreshesItsCachedCopy() throws Exception {
        Activity home = startApp();
        RB_DataRequest request = new RB_DataRequest();
        request.setUrl(backOffice.baseUrl() + "/data/element?id=80&token=demo1234");
        // Caches an older copy of element 80, whose only child is titled "Ancienne nouvelle",
        // under that element's request URL.
        RB_DataManager.getInstance().shouldCacheDownloadResult(
                "{\"id\":80,\"type\":\"9\",\"children\":[{\"id\":89,\"title\":\"Ancienne nouvelle\"}]}", request);

        RSSModuleActivity rss = openModule(home, "Fil d'infos");
        waitForText(rss, "Affluence record samedi");
        // Once the downloaded item shows, the cached child must be gone: the download replaced the
        // cached copy rather than adding to it.
        assertFalse(texts(rss.getWindow().getDecorView()).contains("Ancienne nouvelle"));
    }
}

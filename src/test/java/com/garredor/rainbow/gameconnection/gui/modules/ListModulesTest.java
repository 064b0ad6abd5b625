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
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataManager;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;

import org.json.JSONArray;
import org.junit.Test;

import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ListModulesTest extends ModuleHarness {

    @Test
    public void listModuleShowsSearchesAndOpensItsChildren() throws Exception {
        ListModuleActivity list = openModule("Exposants");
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
        assertEquals("Exposants", ((RB_Element) upload.getSerializableExtra("AvailableObject")).getTitle());

        list.findViewById(R.id.list_search_button).performClick();
        ((EditText) list.findViewById(R.id.searchBar_text)).setText("FAÏENCES");
        idle(100);
        assertEquals("[Céramiques du Sud]", texts(rows).toString());
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent child = nextStarted(list);
        assertEquals(ElementActivity.class.getName(), child.getComponent().getClassName());
        assertEquals("Céramiques du Sud", ((RB_Element) child.getSerializableExtra("AvailableObject")).getTitle());
        list.stopSearch(null);
        assertEquals(3, rows.getAdapter().getCount());
    }

    @Test
    public void listRowsTakeTheCellStyleOfTheNewCopy() throws Exception {
        // The list was updated after the copy cached below, with another cell style.
        JSONArray settings = new JSONArray(backOffice.settingsJson());
        settings.getJSONObject(0).getJSONArray("ModuleList").getJSONObject(5).getJSONObject("API")
                .put("LastUpdateDate", System.currentTimeMillis() / 1000 + 3600);
        backOffice.setSettings("demo1234", settings.toString());
        Activity home = startApp();
        RB_DataRequest request = new RB_DataRequest();
        String url = backOffice.baseUrl() + "/data/element?id=50&token=demo1234";
        request.setUrl(url);
        String served = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        RB_DataManager.getInstance().shouldCacheDownloadResult(served.replace("StandardCell_1", "standardcell_0"), request);

        ListModuleActivity list = openModule(home, "Exposants");
        final ListView rows = (ListView) list.findViewById(R.id.list_main_layout);
        waitFor(() -> rows.getChildCount() > 0 && ((LinearLayout) rows.getChildAt(0)).getOrientation() == LinearLayout.VERTICAL);
        backOffice.setSettings("demo1234", null);
    }

    @Test
    public void rssModuleRefreshesItsCachedCopy() throws Exception {
        Activity home = startApp();
        RB_DataRequest request = new RB_DataRequest();
        request.setUrl(backOffice.baseUrl() + "/data/element?id=80&token=demo1234");
        RB_DataManager.getInstance().shouldCacheDownloadResult(
                "{\"id\":80,\"type\":\"9\",\"children\":[{\"id\":89,\"title\":\"Ancienne nouvelle\"}]}", request);

        RSSModuleActivity rss = openModule(home, "Fil d'infos");
        waitForText(rss, "Affluence record samedi");
        assertFalse(texts(rss.getWindow().getDecorView()).contains("Ancienne nouvelle"));
    }
}

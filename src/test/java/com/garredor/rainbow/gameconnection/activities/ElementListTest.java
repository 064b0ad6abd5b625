/*
 * Checks the multi-list module. Its children are fetched from the REST API and listed in order
 * with the list's cell style, and each child is cached in Realm. A child that has children of its
 * own opens another ElementListActivity, and a child with none opens ElementActivity.
 */
package com.garredor.rainbow.gameconnection.activities;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.cache.ElementCache;
import com.garredor.rainbow.gameconnection.gui.modules.ModuleHarness;
import com.garredor.rainbow.gameconnection.gui.section.ElementActivity;

import org.junit.Test;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class ElementListTest extends ModuleHarness {

    @Test
    public void multiListModuleListsTheChildrenFromTheRestApi() throws Exception {
        ElementListActivity list = openModule("À découvrir");
        final RecyclerView children = (RecyclerView) list.findViewById(R.id.children_recycler_view);
        // each child arrives with its own request
        waitFor(() -> texts(children).size() == 4);
        // The titles come in the order the API gives them, not in the order the requests finish.
        assertEquals("[Restaurants, Le site du salon, Histoire du salon, Parcours (KMZ)]", texts(children).toString());
        ViewGroup cell = (ViewGroup) children.getChildAt(0);
        // standardcell_3, the list's CellStyle: title first, image on the right
        assertEquals(R.id.list_item_title, cell.getChildAt(0).getId());
        // In this cell style the image is the cell's later child and shows the child's image from
        // the back office.
        assertEquals(backOffice.baseUrl() + "/data/e3.png", imageUrl(cell.findViewById(R.id.list_item_image)));
        // Each loaded child is cached in Realm under "element_" plus its id; 71 is the Restaurants
        // child checked below.
        assertNotNull(Realm.getDefaultInstance().where(ElementCache.class).equalTo("cacheId", "element_71").findFirst());

        cell.performClick();
        ElementListActivity restaurants = openNext(list);
        // The next list receives the tapped child's id under ELEMENT_ID_EXTRA_KEY.
        assertEquals(71, restaurants.getIntent().getIntExtra(AbstractElementActivity.ELEMENT_ID_EXTRA_KEY, 0));
        waitForText(restaurants, "Pizzeria Bella");

        // A child with no children of its own opens the element screen, by its id.
        RecyclerView places = (RecyclerView) restaurants.findViewById(R.id.children_recycler_view);
        waitFor(() -> texts(places).size() == 2);
        // The second place has no children, so it opens ElementActivity rather than a list.
        places.getChildAt(1).performClick();
        ElementActivity pizzeria = openNext(restaurants);
        // The regex strips the HTML tags so that only the element's text is compared.
        assertEquals("Au feu de bois.", loadedHtml(pizzeria.findViewById(R.id.element_activity_webview)).replaceAll("<[^>]*>", ""));
        waitForText(pizzeria, "Pizzeria Bella");
    }
}

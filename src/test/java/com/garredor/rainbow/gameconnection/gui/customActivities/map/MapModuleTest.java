/*
 * Robolectric tests for the app's map screens: the map module, a list's map, an element's map, a
 * date's place, and grouping of points within 30 m. Alongside them are static helpers shared with
 * KmlMapTest. map, titles, set and marker read a screen's GoogleMap. open, openRow, find,
 * openAndIdle and home move between screens by tapping what shows a given text. Each navigation
 * step taps a view, takes the activity that tap started through openNext, and waits 2000 ms so its
 * data can load. Because of that wait, assertions made right after navigation see the loaded
 * screen.
 */
package com.garredor.rainbow.gameconnection.gui.customActivities.map;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.garredor.rainbow.gameconnection.AppHarness;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.gui.modules.MapModuleActivity;
import com.garredor.rainbow.gameconnection.gui.section.ElementActivity;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_ListElement;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataOccurence;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The tests walk the app's screens from home, so they depend on the data the harness serves.
 */
public class MapModuleTest extends AppHarness {

    @Test
    public void mapModuleShowsItsPointsAndTheTappedPointsBubble() throws Exception {
        MapModuleActivity screen = open(home(), "Plan");
        GoogleMap map = map(screen);
        // Billetterie is 13 m from Accueil: one group marker for both.
        assertEquals(set("2 éléments", "Hall A", "Parking"), titles(map));
        // The marker count is checked apart from titles, because the title set would hide a
        // duplicate marker.
        assertEquals(3, map.getMarkers().size());
        // Source "hue 0.0" is the default marker hue; a later test shows hue 120.0 for a point
        // that is under way.
        assertEquals("hue 0.0", map.getMarkers().get(0).getIcon().getSource());
        // The camera centres on the midpoint of the extreme coordinates: latitudes 45.1860 and
        // 45.1885, longitudes 5.7221 and 5.7302.
        assertEquals((45.1860 + 45.1885) / 2, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals((5.7221 + 5.7302) / 2, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(Arrays.asList("Les lieux du salon."), texts(screen.findViewById(R.id.access_descriptionLayout)));

        map.simulateMarkerClick(marker(map, "Hall A"));
        // The map itself has nothing more to show: no detail button.
        assertEquals(Arrays.asList("Hall A", " Plan du site", "Itinéraire"), texts(screen.findViewById(R.id.map_bubble_area)));
        screen.findViewById(R.id.map_bubble_gps).performClick();
        // The directions button starts an intent whose data is a maps URL with daddr set to the
        // tapped point's latitude,longitude.
        assertEquals("http://maps.google.com/maps?daddr=45.1871,5.7302", nextStarted(screen).getDataString());

        TextView typeSwitch = (TextView) screen.findViewById(R.id.map_type_switch);
        // Each tap toggles between hybrid and normal, and the label names the type a further tap
        // would switch to.
        typeSwitch.performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertEquals("Plan", typeSwitch.getText().toString());
        typeSwitch.performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertEquals("Satellite", typeSwitch.getText().toString());

        // Tapping the group marker puts a "Détails" button in the bubble, which opens the list of
        // grouped points.
        map.simulateMarkerClick(marker(map, "2 éléments"));
        RB_GeolocGroupListActivity group = open(screen, "Détails");
        AbsListView rows = group.getListView();
        // Each point takes two rows: its place name, then the title of its element.
        assertEquals(Arrays.asList("Accueil", "Plan du site", "Billetterie", "Plan du site"), texts(rows));
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // Neither place has more to show than the map.
        assertNull(nextStarted(group));
    }

    @Test
    public void listMapShowsTheChildrensPointsAndOpensTheTappedOne() throws Exception {
        Activity list = open(home(), "Exposants");
        // The list screen's "Carte" view opens the map of its children's points.
        RB_ListMapActivity screen = open(list, "Carte");
        GoogleMap map = map(screen);
        assertEquals(set("Stand A12", "Stand B03"), titles(map));

        map.simulateMarkerClick(marker(map, "Stand B03"));
        ElementActivity element = open(screen, "Détails");
        assertEquals("Céramiques du Sud", texts(element.getWindow().getDecorView()).get(0));
    }

    @Test
    public void elementMapShowsTheElementsLocation() throws Exception {
        Activity element = openRow(open(home(), "Exposants"), "Atelier Bois");
        element.findViewById(R.id.element_activity_button_map).performClick();
        idle(1000);
        ((ViewGroup) element.findViewById(R.id.element_activity_relation_list)).getChildAt(0).performClick();
        RB_ElementMapActivity screen = openAndIdle(element);
        assertEquals(set("Stand A12"), titles(map(screen)));
        // A lone point is selected at once.
        assertEquals(Arrays.asList("Stand A12", " Atelier Bois", "Itinéraire", "Détails"), texts(screen.findViewById(R.id.map_bubble_area)));
    }

    @Test
    public void dateMapShowsTheDatesPlace() throws Exception {
        Activity element = openRow(open(home(), "Programme"), "Atelier poterie");
        idle(1000);
        RB_GelocDataMapActivity screen = open(element, "Voir le lieu sur la carte");
        assertEquals(set("Salle B"), titles(map(screen)));
        // The place is selected at once, its subtitle is the date, and it has no detail button.
        List<String> bubble = texts(screen.findViewById(R.id.map_bubble_area));
        // The date subtitle at index 1 is left unchecked. A size of 3 proves there is no "Détails"
        // button.
        assertEquals(Arrays.asList("Salle B", "Itinéraire"), Arrays.asList(bubble.get(0), bubble.get(2)));
        assertEquals(3, bubble.size());
    }

    @Test
    public void pointsWithin30mShareAGroupMarkerThatListsThem() throws Exception {
        // A at the origin, B 28 m north, C 35 m east, D without coordinates.
        RB_ListElement list = new RB_ListElement(new ObjectMapper().readValue(("{'id':60,'type':'15','title':'Stands','children':["
                + "{'id':61,'type':'0','title':'Un','location':[{'latitude':45.18,'longitude':5.72,'name':'A'}]},"
                + "{'id':62,'type':'0','title':'Deux','location':[{'latitude':45.18025,'longitude':5.72,'name':'B'}]},"
                + "{'id':63,'type':'0','title':'Trois','location':[{'latitude':45.18,'longitude':5.72045,'name':'C'}]},"
                + "{'id':64,'type':'0','title':'Quatre','location':[{'latitude':0,'longitude':0,'name':'D'}]}]}").replace('\'', '"'), Map.class));
        // The list goes in the extra "AvailableObject", which is the key the detail intent below
        // also uses.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RB_ListMapActivity.class).putExtra("AvailableObject", list);
        ActivityController<RB_ListMapActivity> controller = Robolectric.buildActivity(RB_ListMapActivity.class, intent).setup();
        RB_ListMapActivity screen = controller.get();
        idle(2000);
        GoogleMap map = map(screen);
        assertEquals(set("2 éléments", "C"), titles(map));
        assertEquals(2, map.getMarkers().size());

        // Coming back to the map shows its data again, once.
        controller.pause().stop().restart().start().resume();
        idle(2000);
        assertEquals(set("2 éléments", "C"), titles(map));
        assertEquals(2, map.getMarkers().size());

        // What is under way is green.
        long started = System.currentTimeMillis() / 1000 - 600;
        // The occurrence started 600 seconds ago. Its location is added straight to the screen as
        // E, which must get hue 120 while C keeps hue 0.
        screen.addGeoData(new RB_DataOccurence(new ObjectMapper().readValue("{\"startDateUnix\":" + started
                + ",\"duration\":60,\"location\":{\"latitude\":45.19,\"longitude\":5.73,\"name\":\"E\"}}", Map.class),
                (RB_Element) list.getChildAtIndex(3)).getLocation(), false);
        assertEquals("hue 120.0", marker(map, "E").getIcon().getSource());
        assertEquals("hue 0.0", marker(map, "C").getIcon().getSource());

        map.simulateMarkerClick(marker(map, "2 éléments"));
        RB_GeolocGroupListActivity group = open(screen, "Détails");
        AbsListView rows = group.getListView();
        // Rows follow the group's order: A's place and element, then B's.
        assertEquals(Arrays.asList("A", "Un", "B", "Deux"), texts(rows));
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // Tapping the element row of B opens ElementActivity, carrying element "Deux" under
        // "AvailableObject".
        Intent detail = nextStarted(group);
        assertEquals(ElementActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Deux", ((RB_Element) detail.getSerializableExtra("AvailableObject")).getTitle());
    }

    static GoogleMap map(Activity activity) {
        return ((MapView) activity.findViewById(R.id.access_mapView)).getMap();
    }

    /**
     * A TreeSet sorts titles and drops duplicates.
     */
    static TreeSet<String> titles(GoogleMap map) {
        TreeSet<String> titles = new TreeSet<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    static TreeSet<String> set(String... titles) {
        return new TreeSet<>(Arrays.asList(titles));
    }

    /**
     * Returns the first marker with this title, or fails the test with the missing title.
     */
    static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    /** Taps the view showing text (or described so) and opens the screen it starts. */
    static <T extends Activity> T open(Activity from, String text) throws Exception {
        // find searches the whole window depth-first and returns the first match.
        View view = find(from.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        view.performClick();
        return openAndIdle(from);
    }

    /**
     * openNext takes the activity that from started last, and the 2000 ms idle lets it load before
     * any assertion.
     */
    static <T extends Activity> T openAndIdle(Activity from) throws Exception {
        T next = openNext(from);
        idle(2000);
        return next;
    }

    /** Taps the row of the screen's list that shows text. */
    static <T extends Activity> T openRow(Activity from, String text) throws Exception {
        // Only rows currently laid out are searched. Adding getFirstVisiblePosition turns the
        // child index into the adapter position the click needs.
        AbsListView list = (AbsListView) from.findViewById(R.id.list_main_layout);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                return openAndIdle(from);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * A view matches on its content description or its TextView text. String.valueOf turns a null
     * description into "null", so a view with no description matches only on its text.
     */
    static View find(View view, String text) {
        if (text.contentEquals(String.valueOf(view.getContentDescription()))
                || (view instanceof TextView && text.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The home screen once its module icons are there. */
    static Activity home() throws Exception {
        // startApp launches the home screen, and the 1500 ms wait lets its module icons appear
        // before they are searched.
        Activity home = startApp();
        idle(1500);
        return home;
    }
}

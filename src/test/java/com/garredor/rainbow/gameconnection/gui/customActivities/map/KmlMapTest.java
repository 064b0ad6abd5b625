/*
 * Robolectric tests that open the KML and KMZ map screens and check what ends up on the GoogleMap:
 * marker titles and icons, polygon and polyline colours, and the camera. They also check what a
 * tap highlights, what the info window and the following MapPoiActivity show, and how a missing or
 * unreachable file is handled. Navigation and map inspection come from the static helpers of
 * MapModuleTest. Waiting and screen tracking come from the harness: idle, openNext, texts and
 * waitFor. The last test checks that a failed icon download is reported again on the next request.
 */
package com.garredor.rainbow.gameconnection.gui.customActivities.map;

import android.content.Intent;
import android.graphics.Bitmap;

import com.garredor.rainbow.api.types.KmlMapElement;
import com.garredor.rainbow.gameconnection.AppHarness;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.imageManagement.ImageHandlerDelegate;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataManager;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_WebElement;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.garredor.rainbow.gameconnection.gui.customActivities.map.MapModuleTest.home;
import static com.garredor.rainbow.gameconnection.gui.customActivities.map.MapModuleTest.map;
import static com.garredor.rainbow.gameconnection.gui.customActivities.map.MapModuleTest.marker;
import static com.garredor.rainbow.gameconnection.gui.customActivities.map.MapModuleTest.open;
import static com.garredor.rainbow.gameconnection.gui.customActivities.map.MapModuleTest.set;
import static com.garredor.rainbow.gameconnection.gui.customActivities.map.MapModuleTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each test drives the real activities through the harness's app, so assertions depend on the back
 * office data it serves.
 */
public class KmlMapTest extends AppHarness {

    @Test
    public void kmlModuleDrawsItsFileAndDetailsTheTappedShape() throws Exception {
        // open taps the home view that shows this text and returns the screen it started, after
        // waiting 2000 ms for it to load.
        MapKmlActivity screen = open(home(), "Carte KML");
        GoogleMap map = map(screen);
        // titles and set compare sorted sets, so marker order does not matter and duplicate titles
        // would collapse into one entry.
        assertEquals(set("Accueil", "Parking"), titles(map));
        // Through the StyleMap's normal pair, whose style is the document's.
        assertEquals("bitmap", marker(map, "Parking").getIcon().getSource());
        Polygon zone = map.getPolygons().get(0);
        Polyline path = map.getPolylines().get(0);
        // Colours are ARGB ints: the fill is green at alpha 0x66, while the stroke and line are
        // opaque.
        assertEquals(0x6600FF00, zone.getFillColor());
        assertEquals(0xFF00AA00, zone.getStrokeColor());
        assertEquals(0xFFFF0000, path.getColor());
        CameraPosition camera = map.getCameraPosition();
        // The four values go in one list of boxed Double and Float, so equals needs exact values,
        // and a mismatch prints all four at once.
        assertEquals(Arrays.asList(45.188, 5.726, 10f, 30f), Arrays.asList(camera.target.latitude, camera.target.longitude, camera.bearing, camera.tilt));

        // A tap inside the zone lowers its fill alpha from 0x66 to 0x64 to mark it selected, and
        // opens an info window with its name and description.
        map.simulateMapClick(new LatLng(45.1870, 5.7300));
        assertEquals(0x6400FF00, zone.getFillColor());
        assertEquals(Arrays.asList("Hall A", "Exposants"), texts(map.getInfoWindowView()));
        // Near the line: its balloon text, and the zone goes back to normal.
        map.simulateMapClick(new LatLng(45.1883, 5.7258));
        assertEquals(0x6600FF00, zone.getFillColor());
        // The selected line gets the same 0x64 alpha in place of 0xFF.
        assertEquals(0x64FF0000, path.getColor());
        assertEquals(Arrays.asList("Parcours fléché, 10 minutes à pied", "De l'accueil au hall A"), texts(map.getInfoWindowView()));

        // shownMarker returns the marker whose info window the last tap opened, and clicking that
        // window starts MapPoiActivity.
        map.simulateInfoWindowClick(shownMarker(map));
        MapPoiActivity poi = openNext(screen);
        assertEquals(Arrays.asList("Parcours fléché, 10 minutes à pied", "Fermer"), texts(poi.getWindow().getDecorView()));
        // The "Fermer" button must finish the detail screen rather than start another one.
        MapModuleTest.find(poi.getWindow().getDecorView(), "Fermer").performClick();
        assertTrue(poi.isFinishing());

        // A tap far from every shape restores the line's full alpha and closes the info window, so
        // no marker reports one shown.
        map.simulateMapClick(new LatLng(45.20, 5.70));
        assertEquals(0xFFFF0000, path.getColor());
        assertNull(shownMarker(map));

        // A point without description.
        map.simulateMarkerClick(marker(map, "Parking"));
        // With no description, the info window holds only the title.
        assertEquals(Arrays.asList("Parking"), texts(map.getInfoWindowView()));
        map.simulateInfoWindowClick(marker(map, "Parking"));
        assertEquals("Parking", texts(((MapPoiActivity) openNext(screen)).getWindow().getDecorView()).get(0));
    }

    @Test
    public void kmzModuleDrawsItsDocKmlWithTheArchivesIcons() throws Exception {
        MapKmlActivity screen = open(home(), "Carte KMZ");
        GoogleMap map = map(screen);
        assertEquals(set("Départ", "Arrivée"), titles(map));
        // From a StyleMap pair's own Style, and from a Style.
        for (Marker marker : map.getMarkers()) {
            String icon = marker.getIcon().getSource();
            assertTrue(icon, icon.startsWith("path ") && icon.endsWith("/icon.png") && new File(icon.substring(5)).exists());
        }
        assertEquals(0xFF007FFF, map.getPolylines().get(0).getColor());
        // outline 0: no stroke.
        assertEquals(0x7FFF0000, map.getPolygons().get(0).getFillColor());
        // A stroke colour of 0 means no outline is drawn.
        assertEquals(0, map.getPolygons().get(0).getStrokeColor());
        // No LookAt: the camera takes in every point.
        LatLng target = map.getCameraPosition().target;
        // The target is the midpoint of the extreme latitudes and longitudes of all drawn points,
        // compared exactly as boxed doubles.
        assertEquals(Arrays.asList((45.1885 + 45.1913) / 2, (5.7146 + 5.7245) / 2), Arrays.asList(target.latitude, target.longitude));
    }

    @Test
    public void aMissingKmlLeavesTheMapEmptyAndAFailedOneTellsWhy() throws Exception {
        // none.kml is an address the back office has no file for. The map stays empty, the last
        // dialog is closed, and no error dialog fragment is added.
        MapKmlActivity missing = openKml(backOffice.baseUrl() + "/data/none.kml");
        assertTrue(map(missing).getMarkers().isEmpty());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(missing.getSupportFragmentManager().findFragmentByTag("errorDialog"));

        // Port 1 on the loopback address refuses the connection, and that failure must surface as
        // the fragment tagged "errorDialog".
        MapKmlActivity failed = openKml("http://127.0.0.1:1/map.kml");
        assertTrue(map(failed).getMarkers().isEmpty());
        assertNotNull(failed.getSupportFragmentManager().findFragmentByTag("errorDialog"));
    }

    @Test
    public void aKmlWhoseRootIsAFolderShowsItsPlacesAndSkipsAnEmptyFolder() throws Exception {
        // The screen is opened on the missing file only to get an empty map, then fed a local KML
        // directly.
        MapKmlActivity screen = openKml(backOffice.baseUrl() + "/data/none.kml");
        final File kml = File.createTempFile("folder", ".kml");
        // KML coordinates are longitude,latitude,altitude, so 5.7245 is the longitude. The inner
        // Folder named "Vide" holds nothing and must add no marker.
        Files.write(kml.toPath(), ("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Folder><name>Lieux</name>"
                + "<Folder><name>Vide</name></Folder><Placemark><name>Accueil</name>"
                + "<Point><coordinates>5.7245,45.1885,0</coordinates></Point></Placemark></Folder></kml>").getBytes("UTF-8"));
        // An anonymous KmlMapElement overrides getKmlFile to hand the screen the temp file,
        // bypassing any download.
        screen.dataObjectWasUpdated(new KmlMapElement() {
            public File getKmlFile() {
                return kml;
            }
        });
        idle(2000);
        assertEquals(set("Accueil"), titles(map(screen)));
        // With a single point, the camera centres on it, checked to within 1e-9.
        assertEquals(45.1885, map(screen).getCameraPosition().target.latitude, 1e-9);
    }

    /** The KML screen for an element whose file is at url, opened as the app opens an element. */
    private static MapKmlActivity openKml(String url) throws Exception {
        // The JSON builds a type "20" element whose description carries the file's URL.
        // Tools.getIntentToDisplayElement turns it into the intent the app would use, and setup()
        // runs create, start and resume. The 3000 ms idle leaves time for the download to succeed
        // or fail.
        Map<?, ?> raw = new ObjectMapper().readValue("{\"id\":99,\"type\":\"20\",\"title\":\"Carte\",\"description\":\"" + url + "\"}", Map.class);
        Intent intent = Tools.getIntentToDisplayElement(new RB_WebElement(raw), RuntimeEnvironment.getApplication());
        MapKmlActivity screen = Robolectric.buildActivity(MapKmlActivity.class, intent).setup().get();
        idle(3000);
        return screen;
    }

    /**
     * Returns null when no info window is open.
     */
    private static Marker shownMarker(GoogleMap map) {
        for (Marker marker : map.getMarkers()) {
            if (marker.isInfoWindowShown()) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void aMissingIconIsReportedToTheMapAndAskedForAgainLater() throws Exception {
        // The back office does not serve this image.
        String url = backOffice.baseUrl() + "/data/no-icon.png";
        final List<String> failed = new ArrayList<>();
        // The delegate records only failures, so the list size counts how many times the failure
        // was reported.
        ImageHandlerDelegate marker = new ImageHandlerDelegate() {
            public int getDisplayWidth() { return 32; }
            public int getDisplayHeight() { return 32; }
            public void foundLocalCachedImage(Bitmap img, String imgUrl) { }
            public void downloadHasStartedForUrl(String imgUrl) { }
            public void downloadHasSucceeded(Bitmap img, String imgUrl) { }
            public void downloadHasFailedWithMessage(String errMsg, String imgUrl) { failed.add(imgUrl); }
        };
        RB_DataManager.getInstance().retrieveImageWithUrl(url, marker);
        waitFor(() -> failed.size() == 1);
        // The second request must fail and be reported again, so a failure is not remembered as a
        // final answer for this URL.
        RB_DataManager.getInstance().retrieveImageWithUrl(url, marker);
        waitFor(() -> failed.size() == 2);
    }

}

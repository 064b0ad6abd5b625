package com.calnetro.simpleKML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calnetro.simpleKML.model.Coordinate;
import com.calnetro.simpleKML.model.Document;
import com.calnetro.simpleKML.model.LineString;
import com.calnetro.simpleKML.model.LookAt;
import com.calnetro.simpleKML.model.Placemark;
import com.calnetro.simpleKML.model.Point;
import com.calnetro.simpleKML.model.Polygon;
import com.calnetro.simpleKML.model.Style;
import com.calnetro.simpleKML.model.StyleMap;

import java.util.List;

import org.junit.Test;

public class SerializerTest {

    /**
     * One document that covers each case read below. It holds a LookAt, a Style, and a StyleMap
     * with an inline Style. It has a Point with whitespace around its coordinates, and a
     * LineString whose tuples are split by spaces and a newline and mix three and two values. It
     * ends with a Polygon inside a Folder.
     */
    private static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">"
            + "<Document><name>Doc</name><open>1</open>"
            + "<LookAt><longitude>2.35</longitude><latitude>48.85</latitude><range>500</range><tilt>30</tilt></LookAt>"
            + "<Style id=\"area\"><LineStyle><color>ff0000ff</color><width>3</width></LineStyle>"
            + "<PolyStyle><color>7f00ff00</color><outline>0</outline></PolyStyle>"
            + "<BalloonStyle><text><![CDATA[<b>$[name]</b>]]></text></BalloonStyle></Style>"
            + "<StyleMap id=\"pin\"><Pair><key>normal</key><styleUrl>#area</styleUrl></Pair>"
            + "<Pair><key>highlight</key><Style><IconStyle><scale>1.5</scale><Icon><href>img/pin.png</href></Icon></IconStyle></Style></Pair></StyleMap>"
            + "<Placemark><name>P</name><description>d</description><styleUrl>#pin</styleUrl>"
            + "<ExtendedData><Data name=\"x\"><value>1</value></Data></ExtendedData>"
            + "<Point><coordinates>\n  2.35,48.85,10\n</coordinates></Point></Placemark>"
            + "<Folder><name>F</name>"
            + "<Placemark><LineString><tessellate>1</tessellate><coordinates> 1,2,0 3,4\n5,6 </coordinates></LineString></Placemark>"
            + "<Placemark><styleUrl>#area</styleUrl><Polygon><outerBoundaryIs><LinearRing>"
            + "<coordinates>0,0 1,0 1,1 0,0</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>"
            + "</Folder></Document></kml>";

    @Test
    public void readsDocument() throws Exception {
        // The top-level feature of this document is the Document itself.
        Document doc = (Document) new Serializer().read(KML).getFeature();
        assertEquals("Doc", doc.getName());

        LookAt lookAt = (LookAt) doc.getAbstractView();
        assertEquals(48.85, lookAt.getLatitude(), 0);
        assertEquals(2.35, lookAt.getLongitude(), 0);
        assertEquals(30f, lookAt.getTilt().floatValue(), 0);
        // The LookAt gives no heading; it must read as 0, since a null here would throw on
        // floatValue.
        assertEquals(0f, lookAt.getHeading().floatValue(), 0);

        Style area = (Style) doc.getStyleSelector().get(0);
        assertEquals("area", area.getId());
        assertEquals("ff0000ff", area.getLineStyle().getColor());
        assertEquals(3f, area.getLineStyle().getWidth(), 0);
        assertEquals("7f00ff00", area.getPolyStyle().getColor());
        // The PolyStyle gives no fill, which must read as 1, while the outline given as 0 reads as
        // 0.
        assertEquals(1, area.getPolyStyle().getFill().intValue());
        assertEquals(0, area.getPolyStyle().getOutline().intValue());
        // The CDATA content comes back as plain text, with its markup and $[name] kept.
        assertEquals("<b>$[name]</b>", area.getBalloonStyle().getText());
        assertNull(area.getIconStyle());

        StyleMap pin = (StyleMap) doc.getStyleSelector().get(1);
        assertEquals("pin", pin.getId());
        assertEquals("normal", pin.getPairList().get(0).getKey());
        assertEquals("#area", pin.getPairList().get(0).getStyleUrl());
        Style highlight = pin.getPairList().get(1).getStyle();
        assertEquals(1.5, highlight.getIconStyle().getScale() * 1, 0);
        assertEquals("img/pin.png", highlight.getIconStyle().getIcon().getHref());

        // Only the Placemark and the Folder count here; the Folder's own placemarks sit in its own
        // list.
        assertEquals(2, doc.getFeatureList().size());
        Placemark placemark = (Placemark) doc.getFeatureList().get(0);
        assertEquals("P", placemark.getName());
        assertEquals("d", placemark.getDescription());
        assertEquals("#pin", placemark.getStyleUrl());
        // The placemark refers to its style through styleUrl only, so it holds no inline selector.
        assertNull(placemark.getStyleSelector());
        Coordinate point = ((Point) placemark.getGeometryList().get(0)).getCoordinates();
        assertEquals(2.35, point.getLongitude(), 0);
        assertEquals(48.85, point.getLatitude(), 0);

        List<?> folderFeatures = ((com.calnetro.simpleKML.model.Folder) doc.getFeatureList().get(1)).getFeatureList();
        Placemark line = (Placemark) folderFeatures.get(0);
        List<Coordinate> lineCoords = ((LineString) line.getGeometryList().get(0)).getCoordinates().getList();
        // Three tuples, though two lack an altitude and one follows a newline: any whitespace
        // separates tuples.
        assertEquals(3, lineCoords.size());
        assertEquals(3.0, lineCoords.get(1).getLongitude(), 0);
        assertEquals(4.0, lineCoords.get(1).getLatitude(), 0);
        assertEquals(6.0, lineCoords.get(2).getLatitude(), 0);

        Polygon polygon = (Polygon) ((Placemark) folderFeatures.get(1)).getGeometryList().get(0);
        // The closing point repeats the first and is kept, so the ring has 4 coordinates, not 3.
        assertEquals(4, polygon.getOuterBoundaryIs().getLinearRing().getCoordinates().getList().size());
        // A Document with no children yields an empty feature list, not null, even with no
        // namespace on kml.
        assertTrue(((Document) new Serializer().read("<kml><Document/></kml>").getFeature()).getFeatureList().isEmpty());
    }
}

package com.calnetro.simpleKML.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;

public class Placemark extends Feature {
    /**
     * Inline: geometries sit directly under Placemark, and the entry name picks the class built.
     * Several may appear in one placemark.
     */
    @ElementListUnion({
            @ElementList(entry = "Point", type = Point.class, inline = true, required = false),
            @ElementList(entry = "LineString", type = LineString.class, inline = true, required = false),
            @ElementList(entry = "Polygon", type = Polygon.class, inline = true, required = false)
    })
    private List<Geometry> geometryList;

    /**
     * Null when the placemark has no Point, LineString or Polygon (a MultiGeometry is skipped).
     */
    public List<Geometry> getGeometryList() {
        return geometryList;
    }
}

package com.calnetro.simpleKML.model;

import org.simpleframework.xml.Element;

public class Point extends Geometry {
    // A single "lon,lat[,alt]" tuple, converted by the Serializer's transform.
    @Element(required = false)
    private Coordinate coordinates;

    /**
     * Null when the Point has no coordinates element.
     */
    public Coordinate getCoordinates() {
        return coordinates;
    }
}

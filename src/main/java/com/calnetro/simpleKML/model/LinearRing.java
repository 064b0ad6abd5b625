package com.calnetro.simpleKML.model;

import org.simpleframework.xml.Element;

public class LinearRing {
    // Whitespace-separated "lon,lat[,alt]" tuples, converted by the Serializer's transform.
    @Element(required = false)
    private Coordinates coordinates;

    /**
     * Null when the ring has no coordinates element.
     */
    public Coordinates getCoordinates() {
        return coordinates;
    }
}

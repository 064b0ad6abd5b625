package com.calnetro.simpleKML.model;

import org.simpleframework.xml.Element;

/**
 * The content of a Polygon's outerBoundaryIs.
 */
public class Boundary {
    /**
     * Null when outerBoundaryIs holds no LinearRing, so check before reading coordinates.
     */
    @Element(name = "LinearRing", required = false)
    private LinearRing linearRing;

    public LinearRing getLinearRing() {
        return linearRing;
    }
}

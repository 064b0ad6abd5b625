/*
 * Models a KML Polygon through its outerBoundaryIs ring, null when that element is absent.
 */
package com.calnetro.simpleKML.model;

import org.simpleframework.xml.Element;

public class Polygon extends Geometry {
    @Element(required = false)
    private Boundary outerBoundaryIs;

    public Boundary getOuterBoundaryIs() {
        return outerBoundaryIs;
    }
}

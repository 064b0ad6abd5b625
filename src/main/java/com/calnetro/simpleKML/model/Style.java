/*
 * Models a KML Style, a selector found by its id that groups icon, line, polygon and balloon
 * substyles.
 */
package com.calnetro.simpleKML.model;

import org.simpleframework.xml.Element;

public class Style extends StyleSelector {
    /**
     * Each substyle getter returns null when its element is absent, so callers check it before
     * reading colour, width or scale.
     */
    @Element(name = "IconStyle", required = false)
    private IconStyle iconStyle;
    @Element(name = "LineStyle", required = false)
    private LineStyle lineStyle;
    @Element(name = "PolyStyle", required = false)
    private PolyStyle polyStyle;
    @Element(name = "BalloonStyle", required = false)
    private BalloonStyle balloonStyle;

    public IconStyle getIconStyle() {
        return iconStyle;
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }

    public PolyStyle getPolyStyle() {
        return polyStyle;
    }

    public BalloonStyle getBalloonStyle() {
        return balloonStyle;
    }
}

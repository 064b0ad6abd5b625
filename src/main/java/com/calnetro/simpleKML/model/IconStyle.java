package com.calnetro.simpleKML.model;

import org.simpleframework.xml.Element;

public class IconStyle extends ColorStyle {
    @Element(required = false)
    private Double scale;
    /**
     * Null when the style has no Icon element; unlike scale, this field gets no default.
     */
    @Element(name = "Icon", required = false)
    private Icon icon;

    /**
     * A missing scale element reads as 1, the KML default, so callers never get null.
     */
    public Double getScale() {
        if(scale == null)
            return 1.0;
        else
            return scale;
    }

    public Icon getIcon() {
        return icon;
    }
}

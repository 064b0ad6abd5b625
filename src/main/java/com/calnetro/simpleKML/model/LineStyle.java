package com.calnetro.simpleKML.model;

import org.simpleframework.xml.Element;

public class LineStyle extends ColorStyle {
    /**
     * Kept boxed so an absent element stays distinguishable until getWidth applies the default.
     */
    @Element(required = false)
    private Float width;

    /**
     * A missing width element reads as 1, the KML default, so callers never get null.
     */
    public Float getWidth() {
        if(width == null)
            return 1f;
        else
            return width;
    }
}

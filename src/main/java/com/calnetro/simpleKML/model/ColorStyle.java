package com.calnetro.simpleKML.model;

import org.simpleframework.xml.Element;

/**
 * Base of the styles that carry a colour, kept as the KML text "aabbggrr" (null when absent).
 */
public abstract class ColorStyle {
    @Element(required = false)
    private String color;

    /**
     * Raw text, alpha first then blue, green, red; nothing here parses it.
     */
    public String getColor() {
        return color;
    }
}

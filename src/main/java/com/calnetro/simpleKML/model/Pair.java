package com.calnetro.simpleKML.model;

import org.simpleframework.xml.Element;

/**
 * One StyleMap entry: a key ("normal" or "highlight") with a styleUrl or an inline Style.
 */
public class Pair {
    @Element(required = false)
    private String key;
    /**
     * Either styleUrl or the inline Style may be set; each is null when its element is absent.
     */
    @Element(required = false)
    private String styleUrl;
    @Element(name = "Style", required = false)
    private Style style;

    /**
     * A missing key reads as "normal", the KML default, so callers never get null.
     */
    public String getKey() {
        if(key == null)
            return "normal";
        else
            return key;
    }

    public String getStyleUrl() {
        return styleUrl;
    }

    public Style getStyle() {
        return style;
    }
}

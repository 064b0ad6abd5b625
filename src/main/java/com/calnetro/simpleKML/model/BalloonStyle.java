/*
 * Holds the text of a Style's BalloonStyle element, null when absent.
 */
package com.calnetro.simpleKML.model;

import org.simpleframework.xml.Element;

public class BalloonStyle {
    @Element(required = false)
    private String text;

    public String getText() {
        return text;
    }
}

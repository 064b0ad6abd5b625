/*
 * Holds the href of an IconStyle's Icon element, null when absent.
 */
package com.calnetro.simpleKML.model;

import org.simpleframework.xml.Element;

public class Icon {
    @Element(required = false)
    private String href;

    public String getHref() {
        return href;
    }
}

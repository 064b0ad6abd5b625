/*
 * Holds the optional fill and outline elements of a polygon style. Each getter returns 1 when its
 * element is missing, and passing null to a setter brings that default back.
 */
package com.calnetro.simpleKML.model;

import org.simpleframework.xml.Element;

public class PolyStyle extends ColorStyle {
    @Element(required = false)
    private Integer fill;
    @Element(required = false)
    private Integer outline;

    public Integer getFill() {
        if(fill == null)
            return 1;
        else
            return fill;
    }

    public void setFill(Integer fill) {
        this.fill = fill;
    }

    public Integer getOutline() {
        if(outline == null)
            return 1;
        else
            return outline;
    }

    public void setOutline(Integer outline) {
        this.outline = outline;
    }
}

package com.calnetro.simpleKML.model;

import org.simpleframework.xml.Attribute;

/**
 * Base of Style and StyleMap; a styleUrl "#id" refers to one of them by its id attribute.
 */
public abstract class StyleSelector {
    /**
     * Null for a selector without an id, which no styleUrl can reference.
     */
    @Attribute(required = false)
    private String id;

    public String getId() {
        return id;
    }
}

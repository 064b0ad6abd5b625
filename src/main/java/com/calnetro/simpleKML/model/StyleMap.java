/*
 * Models a KML StyleMap, a selector whose Pair entries, written inline without a wrapper, each
 * link a key to a style.
 */
package com.calnetro.simpleKML.model;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class StyleMap extends StyleSelector {
    @ElementList(entry = "Pair", type = Pair.class, inline = true, required = false)
    private List<Pair> pairList;

    /**
     * Null when the map has no Pair.
     */
    public List<Pair> getPairList() {
        return pairList;
    }
}

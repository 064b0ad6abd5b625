/*
 * Models a KML Document: a Feature whose Placemark, Folder and Document children are read into one
 * list in document order.
 */
package com.calnetro.simpleKML.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;

public class Document extends Feature {
    /**
     * Inline entries have no wrapping element, so each child's tag name picks the class built for
     * it, and nesting recurses through Folder and Document.
     */
    @ElementListUnion({
            @ElementList(entry = "Placemark", type = Placemark.class, inline = true, required = false),
            @ElementList(entry = "Folder", type = Folder.class, inline = true, required = false),
            @ElementList(entry = "Document", type = Document.class, inline = true, required = false)
    })
    private List<Feature> featureList = new ArrayList<Feature>();

    /**
     * The child features in document order; empty, never null, when there are none.
     */
    public List<Feature> getFeatureList() {
        return featureList;
    }
}

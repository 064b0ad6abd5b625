package com.calnetro.simpleKML.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * The kml root element; its single feature is a Document, a Folder or a Placemark.
 */
@Root(name = "kml")
@Namespace(reference = "http://www.opengis.net/kml/2.2")
public class Kml {
    /**
     * Null when the root holds no Document, Folder or Placemark, so callers check before walking
     * the tree.
     */
    @ElementUnion({
            @Element(name = "Document", type = Document.class, required = false),
            @Element(name = "Folder", type = Folder.class, required = false),
            @Element(name = "Placemark", type = Placemark.class, required = false)
    })
    private Feature feature;

    public Feature getFeature() {
        return feature;
    }
}

package com.calnetro.simpleKML.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;

/**
 * Base of Document, Folder and Placemark, holding the KML Feature elements they share.
 */
public abstract class Feature {
    /**
     * Every element here is optional; each getter returns null when its element is absent.
     */
    @Element(required = false)
    private String name;
    @Element(required = false)
    private String description;
    @Element(required = false)
    private String styleUrl;
    /**
     * Both element names fill one list, so Style and StyleMap keep their relative order.
     */
    @ElementListUnion({
            @ElementList(entry = "Style", type = Style.class, inline = true, required = false),
            @ElementList(entry = "StyleMap", type = StyleMap.class, inline = true, required = false)
    })
    private List<StyleSelector> styleSelector;
    /**
     * Only LookAt is mapped; the explicit type tells the serializer which concrete class to build
     * for this abstract field.
     */
    @Element(name = "LookAt", type = LookAt.class, required = false)
    private AbstractView abstractView;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Null when the element is absent.
     */
    public String getStyleUrl() {
        return styleUrl;
    }

    /**
     * The Style and StyleMap children in document order, or null when there are none.
     */
    public List<StyleSelector> getStyleSelector() {
        return styleSelector;
    }

    public AbstractView getAbstractView() {
        return abstractView;
    }
}

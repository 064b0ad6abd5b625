/*
 * Concrete RB_Element that adds nothing; it does not override the child builder, so its children
 * resolve to null.
 */
package com.garredor.rainbow.gameconnection.model.ElementBased;

public class RB_BasicElement extends RB_Element {
    private static final long serialVersionUID = 1L;

    public RB_BasicElement(Object mapObject) {
        super(mapObject);
    }

}

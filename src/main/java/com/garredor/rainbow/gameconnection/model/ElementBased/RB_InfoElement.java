/*
 * Treats its children as sections and builds each raw child as an RB_BasicElement, which is why
 * getSectionAtIndex can cast safely to that class.
 */
package com.garredor.rainbow.gameconnection.model.ElementBased;

public class RB_InfoElement extends RB_Element {
    private static final long serialVersionUID = 1L;

    public RB_InfoElement(Object mapObject) {
        super(mapObject);
    }


    @Override
    protected RB_Element buildChildFromRootData(Object childData) {
        return new RB_BasicElement(childData);
    }

    public int getSectionCount() {
        return getChildrenCount();
    }

    public RB_BasicElement getSectionAtIndex(int index) {
        return (RB_BasicElement) getChildAtIndex(index);
    }
}

package com.garredor.rainbow.gameconnection.model.ElementBased;

import com.garredor.rainbow.gameconnection.model.RB_DataFactory;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataType;

/**
 * RB_Data object representation of a standard array of type RB_DataTypeMultiListElement.
 * The difference with RB_DataTypeListElement, is that RB_DataTypeMultiListElement's children
 * may vary in their types.
 */
public class RB_MultiListElement extends RB_ListElement {
	private static final long serialVersionUID = 1L;

	// ********** Constructor **********
	
	public RB_MultiListElement (Object rawData) {
		super (rawData);
	}
	
	// ********** Override Methods **********
	
	protected RB_Element buildChildFromRootData (Object rootData) {
		// The unknown type lets the factory pick each child's class from its own data, since
		// children may differ in type.
		return (RB_Element) RB_DataFactory.DataForType (RB_DataType.RB_DataTypeUnknown, rootData);
	}
}

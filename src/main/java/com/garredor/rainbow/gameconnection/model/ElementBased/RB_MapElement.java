package com.garredor.rainbow.gameconnection.model.ElementBased;

/**
 * RB_Data object representation of a standard map of type RB_DataTypeMapElement.
 */
public class RB_MapElement extends RB_Element {
	private static final long serialVersionUID = 1L;

	// ********** Constructor **********
	
	public RB_MapElement (Object rawData) {
		super (rawData);
	}
	
	// ********** Override Methods **********
	
	public boolean hasMoreDataToDisplay() {
		// A map has nothing more to show beyond itself.
		return false;
	}
}

package com.garredor.rainbow.gameconnection.model.ElementBased;

/**
 * RB_Data object representation of elements of an array of type RB_DataTypeScheduleElement.
 */
public class RB_ScheduleItemElement extends RB_Element {
	
	// ********** Main Methods **********
	
	public RB_ScheduleItemElement (Object mapObject) {
		// Children of a schedule list are built as this type.
		super (mapObject);
	}
}

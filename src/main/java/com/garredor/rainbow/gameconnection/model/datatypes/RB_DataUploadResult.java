/*
 * An upload reply parsed with RB_Data_API2's status and error rules, adding nothing of its own.
 */
package com.garredor.rainbow.gameconnection.model.datatypes;

public class RB_DataUploadResult extends RB_Data_API2 {
	public RB_DataUploadResult(Object rawData) {
		super(rawData);
	}
}

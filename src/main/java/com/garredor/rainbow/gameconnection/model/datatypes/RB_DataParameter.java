/*
 * Reads a parameter's "key" and "value" entries; isOn reads that same "value" entry as a boolean.
 */
package com.garredor.rainbow.gameconnection.model.datatypes;

/**
 * RB_DataParameter describes a key/value parameter.
 * 
 */
public class RB_DataParameter extends RB_Data {

	public RB_DataParameter(Object rawData) {
		super(rawData);
	}
	
	public String getKey() {
		return getStringForKey("key");
	}
	
	public String getValue() {
		return getStringForKey("value");
	}
	
	public boolean isOn() {
		return getBoolForKey("value");
	}
}

/*
 * Contract for whatever a location belongs to, supplying its fallback texts and flags.
 */
package com.garredor.rainbow.gameconnection.model.datatypes;

public interface RB_DataLocationLinkedObject {

	RB_Data getData();

	String getTitle();

	String getSubtitle();

	boolean hasMoreDataToDisplay();
}

/*
 * Lists the kinds of geolocated data shown on the map, each with an index; LAST marks the end of
 * the list.
 */
package com.garredor.rainbow.gameconnection.gui.customActivities.map;

public enum RB_GeolocDataType {
	RB_GeolocDataTypeBasic			(0),
	RB_GeolocDataTypeGroup			(1),
	RB_GeolocDataTypeElement		(2),
	RB_GeolocDataTypeOccurence		(3),
	RB_GeolocDataTypeOccurenceInProgress 		(4),
	RB_GeolocDataTypeLAST			(5);
    private int tabIndex;
    
    // Constructeur
    private RB_GeolocDataType(int val) {
    	this.tabIndex = val;
    }
    
    public int getTabIndex(){
    	return tabIndex;
    }
    
    /**
     * LAST holds 5, the number of real types, which are indexed 0 to 4.
     */
    public static int getGeolocDataTypeCount(){
    	return RB_GeolocDataTypeLAST.getTabIndex();
    }
}

/*
 * Map screen for one element: when the loaded data arrives as an RB_Element, it is kept and its
 * GPS points are added to the map through the RB_MapActivity helper.
 */
package com.garredor.rainbow.gameconnection.gui.customActivities.map;

import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_GeolocData;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;

import java.util.ArrayList;

public class RB_ElementMapActivity extends RB_MapActivity {
	
    private RB_Element _element;
	
	/* (non-Javadoc)
	 * @see com.garredor.rainbow.gameconnection.gui.AbstractRemoteActivity#displayLoadedData(com.garredor.rainbow.gameconnection.model.datatypes.RB_Data, com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest)
	 */
	@Override
	protected void displayLoadedData(RB_Data loadedData, RB_DataRequest dataRequest) {
		// Any other data type is ignored, leaving the map unchanged.
		if(loadedData instanceof RB_Element){
			_element = (RB_Element)loadedData;
			
			// These flags differ from the (true, true) that RB_ListMapActivity passes for lists.
			ArrayList<RB_GeolocData> gpsPoints = _element.getGPS_PointList(false, true);
			addGeoDataList(gpsPoints);
		}
	}
	
	
}

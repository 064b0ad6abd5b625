/*
 * Map screen for a list: loaded list data has its GPS points added to the map, and every point
 * reports that details are available.
 */
package com.garredor.rainbow.gameconnection.gui.customActivities.map;

import com.garredor.rainbow.gameconnection.model.ElementBased.RB_ListElement;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_GeolocData;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_IList;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;

import java.util.ArrayList;

public class RB_ListMapActivity extends RB_MapActivity{
	
	private RB_IList _list = null;
	
	@Override
	protected void displayLoadedData(RB_Data loadedData, RB_DataRequest dataRequest) {
		if(loadedData != null){
            // Data of any other type, or null, leaves the map unchanged; a matching value is then
            // used through the RB_IList interface.
            if(loadedData instanceof RB_ListElement){
            	_list = (RB_IList)loadedData;
                ArrayList<RB_GeolocData> gpsPoints = _list.getGPS_PointList(true, true);

                addGeoDataList(gpsPoints);
            }
        }
	}

    @Override
    protected boolean hasDetailForData(RB_GeolocData data) {
        return true;
    }
}

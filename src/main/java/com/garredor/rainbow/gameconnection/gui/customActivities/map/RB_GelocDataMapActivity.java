/*
 * Map screen for a single geolocated item passed in the intent extras; it loads nothing through
 * displayLoadedData and reports that its item has no details, so showdetailsForData does nothing.
 */
package com.garredor.rainbow.gameconnection.gui.customActivities.map;

import android.os.Bundle;

import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_GeolocData;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;

public class RB_GelocDataMapActivity extends RB_MapActivity {
	
	public static final String k_geopoint_key = null;

	@Override
	protected void displayLoadedData(RB_Data loadedData,
			RB_DataRequest dataRequest) {
		
	}

    @Override
    protected boolean hasDetailForData(RB_GeolocData data) {
        return false;
    }

    @Override
    protected void showdetailsForData(RB_GeolocData data) {

    }

    @Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		Bundle bundle = getIntent().getExtras();
		Object geolocData = bundle.get(k_geopoint_key);
		// The extra is added only when it is an RB_GeolocData; anything else, including a missing
		// value, leaves the map empty.
		if(geolocData instanceof RB_GeolocData){
			addGeoData((RB_GeolocData) geolocData, false);
		}
	}

}

/*
 * Shows a single map point of interest: the activity takes the intent extras and passes them to
 * the fragment declared in its layout, which fills the views. It asks the base class for no remote
 * data, so displayLoadedData stays empty, and a button closes the screen.
 */
package com.garredor.rainbow.gameconnection.gui.customActivities.map;

import android.os.Bundle;
import android.view.View;

import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.gui.AbstractRemoteActivity;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;

/**
 * Activity to show the details of a map point of interest
 *
 */
public class MapPoiActivity extends AbstractRemoteActivity {

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		// With no extras the fragment is left untouched and keeps whatever it showed on attach.
		if(extras != null){
			MapPoiActivityFragment poiFragment = (MapPoiActivityFragment)getSupportFragmentManager().findFragmentById(R.id.map_poi_fragment);
			poiFragment.handleArguments(extras);
		}
	}


	@Override
	protected boolean needsData() {
		return false;
	}

	@Override
	protected int getXMLresourceID() {
		return R.layout.activity_map_poi;
	}

	@Override
	protected int getXMLmainLayoutID() {
		return R.id.map_poi_main_layout;
	}

	@Override
	protected void displayLoadedData(RB_Data loadedData, RB_DataRequest dataRequest) {
		
	}

	/**
	 * Public with a single View parameter, the shape a layout onClick handler needs; it just ends
	 * this screen.
	 */
	public void closeActivity(View buttonCLicked) {
		finish();
	}
}

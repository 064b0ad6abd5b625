/*
 * Fills the point-of-interest views with a title and an HTML body taken from a Bundle: either its
 * own fragment arguments when attached, or the intent extras that MapPoiActivity forwards. Both
 * paths go through handleArguments, which reads the two keys below and does nothing for a null
 * Bundle.
 */
package com.garredor.rainbow.gameconnection.gui.customActivities.map;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.gui.customViews.RB_WebView;

public class MapPoiActivityFragment extends Fragment {
	
	 /**
	  * Keys that handleArguments reads, so callers must put the title and body under these names.
	  */
	 public final static String EXTRA_TITLE_KEY = "title";
	 public final static String EXTRA_BODY_KEY = "body";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_map_poi, container, false);
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		Bundle extras = getArguments();
		handleArguments(extras);
	}


	/**
	 * The title goes to a plain TextView, while the body is loaded as HTML into the web view.
	 */
	public void handleArguments(Bundle extras){
		if(extras != null){
			TextView titleLabel = (TextView) getView().findViewById(R.id.map_poi_title);
			titleLabel.setText(extras.getString(EXTRA_TITLE_KEY));
			
			RB_WebView descriptionWeb = (RB_WebView) getView().findViewById(R.id.map_poi_description_webview);
			// A placemark without description has no body.
			descriptionWeb.loadHTML(extras.getString(EXTRA_BODY_KEY, ""));
		}
	}
}

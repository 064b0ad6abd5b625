/*
 * Shows a map element: every location is added to the inherited map, and the element's
 * description, when not empty, is shown in a scrollable panel with the map's zoom controls turned
 * off. When a new download succeeds, all existing geodata is cleared before the superclass handles
 * the new data.
 */
package com.garredor.rainbow.gameconnection.gui.modules;

import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.gui.customActivities.map.RB_MapActivity;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_MapElement;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;
import com.google.android.gms.maps.GoogleMap;

/**
 * This Activity is used to display modulable elements of type Map.
 */
public class MapModuleActivity extends RB_MapActivity
{
	@Override
	protected void displayLoadedData (RB_Data loadedData, RB_DataRequest dataRequest)
	{
		// The cast throws ClassCastException if the loaded data is not a map element.
		RB_MapElement mapElement = (RB_MapElement)loadedData;
		
		int locCount = mapElement.getLocationCount();
		for (int i = 0; i < locCount; i++)
		{
			addGeoData(mapElement.getLocationAtIndex(i), false);
		}
		
		// add message
		String complementaryMessage = mapElement.getDescription();
		
		LinearLayout wrappingLayout = (LinearLayout)findViewById(R.id.access_descriptionLayout);
		
		// getDescription must not return null here because length() is called on it; an empty
		// string hides the panel.
		if (complementaryMessage.length() > 0)
		{
			wrappingLayout.setVisibility(View.VISIBLE);
			
			TextView textV = (TextView)findViewById(R.id.access_descriptionText);
			// The scrolling movement method lets a long message scroll inside the TextView instead
			// of being cut off.
			textV.setMovementMethod(new ScrollingMovementMethod());
			textV.setText(complementaryMessage);
			
			GoogleMap map = getMap();
			// getMap can return null, in which case the zoom setting is left unchanged.
			if (map != null)
				map.getUiSettings().setZoomControlsEnabled(false);
		}
		else
		{
			wrappingLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void downloadHasSucceeded (RB_Data receivedData, RB_DataRequest dataRequest)
	{
		// clear GeoDataSources as new ones are about to be added
		removeAllGeodata(false);
		
		// Clearing runs before the superclass call so it never removes geodata added during that
		// call.
		super.downloadHasSucceeded(receivedData, dataRequest);
	}
}

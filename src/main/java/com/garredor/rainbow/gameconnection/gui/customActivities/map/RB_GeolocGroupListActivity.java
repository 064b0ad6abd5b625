/*
 * Lists the members of a geoloc group passed in the intent extras under DATA_KEY, one row per
 * member showing its title and subtitle, and opens the detail screen of the tapped member. The
 * group built in onCreate is kept so that each row position maps back to its item.
 */
package com.garredor.rainbow.gameconnection.gui.customActivities.map;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_GeolocData;

import java.util.ArrayList;

public class RB_GeolocGroupListActivity extends ListActivity {
	
	public static final String DATA_KEY = "DATA_KEY";
	private RB_GeolocDataGroup m_DataGroup;

    /** Called when the activity is first created. */
    @SuppressWarnings("unchecked")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.geoloc_group_list);
        
        View body = findViewById(R.id.geoloc_group_list_body);
		// The background colour comes from the current settings, not from the layout.
		body.setBackgroundColor(SettingsManager.GetInstance().getCurrentSettings().getBackgroundColor());
        
        Bundle b = getIntent().getExtras();
        if(b != null){
        	Object copiedData = b.get(DATA_KEY);
        	// A plain list is wrapped in a new group so that getMapList can build the rows.
        	if(copiedData instanceof ArrayList){
        		m_DataGroup = new RB_GeolocDataGroup((ArrayList<RB_GeolocData>)copiedData);

        	} else if(copiedData instanceof RB_GeolocDataGroup){
        		m_DataGroup = (RB_GeolocDataGroup)copiedData;
        	}

        	// The keys in the from-array match those that getMapList writes, and each key fills
        	// the view whose id sits at the same position.
        	ListAdapter adapter = new SimpleAdapter(
        			    this, 
        			    m_DataGroup.getMapList(),
    					R.layout.geoloc_group_row, 
    					new String[] { "title","subtitle" }, 
    					new int[] { R.id.map_group_list_row_title, R.id.map_group_list_row_subtitle });
        	setListAdapter(adapter);
        }
    }
    
    @Override
    public void onListItemClick(ListView  l, View v, int position, long id) {
    	// The position indexes m_DataGroup directly, because the adapter rows follow its order.
    	RB_GeolocData data = m_DataGroup.get(position);
		Tools.displayDetailActivityForGeodata(data, this);
    }
}

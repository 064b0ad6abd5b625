/*
 * Groups several RB_GeolocData items so the map can show them as one marker: the group is itself
 * an RB_GeolocData whose point and image come from its first member and whose title is its size.
 * canReceiveGeolocData lets callers skip duplicates, and getMapList turns the members into the
 * title and subtitle rows that RB_GeolocGroupListActivity displays.
 */
package com.garredor.rainbow.gameconnection.gui.customActivities.map;

import com.garredor.rainbow.gameconnection.Constantes;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_GeolocData;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** This class represents a group of RB_GeolocData, for clustering reasons
 * It also gather different types of GeolocData to display them as group on the map
 *
 */

public class RB_GeolocDataGroup extends ArrayList<RB_GeolocData> implements RB_GeolocData{

	private static final long serialVersionUID = -7475129782914063991L;

	public RB_GeolocDataGroup() {
		super();
	}
	
	/** Builds a group containing all the given geoloc data
	 * @param copiedData
	 */
	public RB_GeolocDataGroup(ArrayList<RB_GeolocData> copiedData) {
		super();
		this.addAll(copiedData);
	}


	@Override
	public LatLng getGeoPoint() {
		// An empty group has no point and returns null; otherwise the first member's point stands
		// for the whole group.
		LatLng point = null;
		
		if(super.size()>0){
			point = this.get(0).getGeoPoint();
		}
		
		return point;
	}


	public boolean canReceiveGeolocData(RB_GeolocData newData) {
		boolean canReceive = true;
		
		// Stops at the first member equal to newData: with members A and B, a value equal to B
		// gives false, and an empty group accepts anything.
		for(int i = 0; canReceive && i < this.size(); i++){
			RB_GeolocData existingItem = this.get(i);
			
			if(existingItem.equals(newData)){
				canReceive = false;
			}
		}
		return canReceive;
	}


	@Override
	public String getTitle() {
		// For three members this yields "3 " followed by the elements string resource.
		return size()+" "+Constantes.context.getString(R.string.elements);
	}


	@Override
	public String getSubtitle() {
		return "";
	}


	@Override
	public String getImageUrl() {
		String imageUrl = null;
		
		if(super.size()>0){
			imageUrl = this.get(0).getImageUrl();
		}
		
		return imageUrl;
	}


	@Override
	public String getExtraMessage() {
		return "";
	}


	@Override
	public RB_GeolocDataType getType() {
		return RB_GeolocDataType.RB_GeolocDataTypeGroup;
	}


	@Override
	public boolean hasValidCoordinates() {
		return Tools.isValidCoordinates(getGeoPoint());
	}

	public List<Map<String, Object>> getMapList() {
		List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
		
		for(RB_GeolocData gData : this){
			// One map per member, keyed "title" and "subtitle" to match the from-array of the list
			// adapter.
			Map<String, Object> map = new TreeMap<String, Object>();
			map.put("title", gData.getTitle());
			map.put("subtitle", gData.getSubtitle());
			mapList.add(map);
		}
		
		return mapList;
	}


    @Override
    public boolean shouldDisplayDetailButton() {
        return true;
    }
}

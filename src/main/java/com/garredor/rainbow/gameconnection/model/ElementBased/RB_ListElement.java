package com.garredor.rainbow.gameconnection.model.ElementBased;

import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataParameter;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_IList;

import java.util.ArrayList;

/**
 * RB_Data object representation of a standard array of type RB_DataTypeListElement, 
 * RB_DataTypeScheduleElement, RB_DataTypeStatusElement, RB_DataTypeRealTimeElement,
 * and RB_DataTypePhotoAlbumListElement.
 */
public class RB_ListElement extends RB_Element implements RB_IList {	
	private static final long serialVersionUID = 2L;
	private ArrayList<RB_Element>	m_filteredChildrenList;	//	Null when no search filter is set
	
	// ********** Constructors **********

	public RB_ListElement (Object rawData) {
		super (rawData);
	}
	
	// ********** Convenience Methods **********
	
	public int getElemCount() {
		return getChildrenCount();
	}
	
	public RB_Element getElemAtIndex (int index) {
		return getChildAtIndex (index);
	}
	
	// ********** Public Methods **********
	
	public int getChildrenCount() {
		// 1) Init
		int result;
		
		// 2) Search filter there ?
		result = (m_filteredChildrenList != null) ? m_filteredChildrenList.size() : super.getChildrenCount();
		
		// 3) Done
		return result;
	}

	public RB_Element getChildAtIndex (int childIndex) {
		// 1) Init
		RB_Element result;
		
		// 2) Search filter there ?
		result = (m_filteredChildrenList != null) ? m_filteredChildrenList.get(childIndex) : super.getChildAtIndex (childIndex);
		
		// 3) Done
		return result;
	}
	
	/**
	 * Each raw child becomes a basic element; subclasses override this to build their own child
	 * types.
	 */
	protected RB_Element buildChildFromRootData (Object rootData) {
		return new RB_BasicElement (rootData);
	}
	
	public boolean hasMultipleGeolocalizableElements() {
		// 1) Init
		boolean result = true;
		// Both calls go through the filter, so only children that passed the current search are
		// considered.
		int nbElems = getChildrenCount(), nbGeoloc = 0;
		
		// 2) Test each children, until we have two or more with a location
		for (int actIndex=0; actIndex<nbElems && nbGeoloc<2; actIndex++) {
			RB_Element child = getChildAtIndex (actIndex);
			if (child.hasGPSLocation() || child.hasGPSLocationWithinOccurences()) {
				nbGeoloc++;
			}
		}
		
		// 3) Did ?
		if (nbGeoloc <= 1) {
			result = false;
		}
		
		// 4) Done
		return result;
	}
	
	// ********** Search Filtering Methods **********
	
	public ArrayList<RB_Element> getFiltredList() {
		// Creates an empty filter on first call, which makes getChildrenCount report zero until
		// the list is filled.
		if (m_filteredChildrenList == null) {
			m_filteredChildrenList = new ArrayList<RB_Element>();
		}
		return m_filteredChildrenList;
	}
	
	public void filterChildrenListWithText (String filter) {
		// 1) Nothing to do anymore ?
		removeSearchFilter();
		// An empty filter leaves the list unfiltered; a null filter throws here.
		if (filter.length() > 0) {
			// 2) Init
	         ArrayList<RB_Element> filteredList = new ArrayList<RB_Element>();
	         filteredList.clear();

	         // 3) Test each child
	         int childCount = getChildrenCount();
	         for (int childIndex=0; childIndex<childCount; childIndex++) {
	             RB_Element child = getChildAtIndex (childIndex);
	             if (child.matchesSearchTex (filter)) {
	                 filteredList.add(child);
	             }
	         }

	         // 4) Assign to iVar
	         m_filteredChildrenList = filteredList;
		}
	}
	
	
	// ********** Implementation of RB_IList **********

	public int getCount() {
		return getChildrenCount();
	}

	public RB_Data getAtIndex (int position) {
		return getElemAtIndex (position);
	}
	
	//********** CELLS **********
	
	public void removeSearchFilter() {
		m_filteredChildrenList = null;
	}
	
	public boolean isCellStyleNameValid (String styleName) {
		// 1) Get the valid in the list
		ArrayList<String> validStyleNames = new ArrayList<String>();
		// Names are stored in lower case and the input is lowered before lookup, so the check
		// ignores case.
		validStyleNames.add ("standardcell_0");
		validStyleNames.add ("standardcell_1");
		validStyleNames.add ("standardcell_2");
		validStyleNames.add ("standardcell_3");
		validStyleNames.add ("standardcell_4");
		
		// 2) Is valid ?
		return validStyleNames.contains (styleName.toLowerCase());
	}
	
	public String getDefaultCellStyleName () {
		return "standardcell_0";
	}
	
	public String getCellStyleName () {
		// 1) Init
		String name = null;
		RB_DataParameter param = getParameterForKey ("CellStyle");
		
		// 2) Get the value
		if (param != null) {
			name = param.getValue();
		}
		
		// 3) Check validity
		if (name == null || !isCellStyleNameValid(name)) {
			name = getDefaultCellStyleName();
		}		
				
		// Done
		return name.toLowerCase();
	}
}

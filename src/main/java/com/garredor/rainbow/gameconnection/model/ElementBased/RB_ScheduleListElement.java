/*
 * Groups the occurrences of every child activity into titled sections (archived, in progress, or
 * one per start day), then sorts the sections and their rows and builds a flat row index for list
 * display. The constructor and each new search filter run regroupOccurences and then
 * sortSectionAndUpdateIndex in that order, since the index is built from the sorted sections.
 * getOccurenceAtIndex and getSeparatorName read both fields through that index.
 */
package com.garredor.rainbow.gameconnection.model.ElementBased;

import com.garredor.rainbow.gameconnection.Constantes;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataOccurence;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_GeolocData;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeMap;

/**
 * RB_Data object representation of a standard array of type RB_DataTypeScheduleElement.
 */
public class RB_ScheduleListElement extends RB_ListElement {
	private static final long serialVersionUID = 1L;
	/**
	 * Each element is a TreeMap holding exactly one entry, the section title mapped to its
	 * occurrences, so it is read back with firstKey or firstEntry.
	 */
	private ArrayList<TreeMap<String, ArrayList<RB_DataOccurence>>>	m_SectionContent;	//	List of maps, section title to occurences.
	private ArrayList<OccurenceIndexData>	m_SectionContentIndex;	//	Used for row index
	
	// ********** Sub-Classes And Enums **********
	
	private class OccurenceIndexData implements Serializable {
		private static final long serialVersionUID = 1L;
		public int rowWithinSection;
		public int sectionIndex;
		public String sectionTitle;
		public boolean topOfSection;

		public OccurenceIndexData() {
		}
	};
	
	// ********** Constructor **********

	public RB_ScheduleListElement (Object rawData) {
		super (rawData);
		
		// Init the schedule.
		if(!isError()) {
			// Skipped for error data, leaving both fields null, which getOccurenceCount turns into
			// 0.
			regroupOccurences();
			sortSectionAndUpdateIndex();
		}
	}
	
	// ********** Override Methods **********

	public boolean hasMultipleGeolocalizableElements() {
		// 1) Init
		boolean result = true;
		int nbElems = getChildrenCount(), nbGeoloc = 0;
		
		// 2) Test each children, until we have two or more with a location
		for (int actIndex=0; actIndex<nbElems && nbGeoloc<2; actIndex++) {
			RB_Element child = getChildAtIndex (actIndex);
			// Unlike the base version, children that are over are not counted, so one current
			// located activity plus archived ones gives false.
			if (!child.isOver() && (child.hasGPSLocation() || child.hasGPSLocationWithinOccurences())) {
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
	
	// ********** Private Methods **********
	
	private void sortSectionAndUpdateIndex() {
		// 1) Init
		String archivedSectionTitle = Constantes.context.getResources().getString (R.string.archived_activities);
		final String inprogressSectionTitle = Constantes.context.getResources().getString (R.string.in_progress_activities);
		
		// 2) Sort 

        Collections.sort (m_SectionContent, new Comparator<TreeMap<String, ArrayList<RB_DataOccurence>>>() {
			public int compare (TreeMap<String, ArrayList<RB_DataOccurence>> firstMap, TreeMap<String, ArrayList<RB_DataOccurence>> secondMap) {
				// 1) Init
				int result;
				String aSectionTitle = firstMap.keySet().iterator().next();
				String bSectionTitle = secondMap.keySet().iterator().next();

				// In-progress sorts first and archived last, whichever side holds it; e.g.
				// in-progress against a day section gives -1, and a day section against archived
				// also gives -1.
				if (aSectionTitle.equals (inprogressSectionTitle) || bSectionTitle.equals (archivedSectionTitle)) {
					result = -1;
				} else if (aSectionTitle.equals (archivedSectionTitle) || bSectionTitle.equals (inprogressSectionTitle)) {
					result = 1;
				} else {
					// 2) Get each section's first occurence
					RB_DataOccurence occA = firstMap.firstEntry().getValue().get(0);	//	first entry
					RB_DataOccurence occB = secondMap.firstEntry().getValue().get(0);	//	first entry
					
					result = occA.compareTo (occB);
				}
				
				// 3) Done
				return result;
			}
		});
        
        // Rebuilt on each call with one row per occurrence; a section of three occurrences adds
        // rows 0, 1, 2, with only row 0 marked as top.
        m_SectionContentIndex = new ArrayList<OccurenceIndexData>();
        for (int sectionIndex=0; sectionIndex < m_SectionContent.size(); sectionIndex++) {
        	TreeMap<String, ArrayList<RB_DataOccurence>> sectionInfo = m_SectionContent.get (sectionIndex);
        	String sectionTitle = sectionInfo.firstKey();
        	ArrayList<RB_DataOccurence> sectionOccurences = sectionInfo.get (sectionTitle);
        	// Sorting before rows are numbered keeps rowWithinSection aligned with the sorted
        	// list.
        	Collections.sort (sectionOccurences);
        	for (int occIndex=0; occIndex < sectionOccurences.size(); occIndex++) {
        		OccurenceIndexData rowIndex = new OccurenceIndexData();
        		rowIndex.sectionTitle = sectionTitle;
        		rowIndex.sectionIndex = sectionIndex;
        		rowIndex.rowWithinSection = occIndex;
        		rowIndex.topOfSection = occIndex == 0;
        		m_SectionContentIndex.add (rowIndex);
        	}
        }
	}
	
	private void regroupOccurences() {
		// 1) Init
		m_SectionContent = new ArrayList<TreeMap<String,ArrayList<RB_DataOccurence>>>();
		int actCount = getChildrenCount();
		// Day titles hold weekday, day and month in the default locale, without the year, so
		// occurrences on the same such day share a section.
		DateFormat dateFormatter = new SimpleDateFormat ("EEEE d MMMM", Locale.getDefault());
		String archivedSectionTitle = Constantes.context.getResources().getString (R.string.archived_activities);
		String inprogressSectionTitle = Constantes.context.getResources().getString (R.string.in_progress_activities);
		
		// 2) Find the sections and Regroup by start date
		TreeMap<String, Integer> sectionsIndexes = new TreeMap<String, Integer>();
		// Once an archived section exists, each later new section is inserted before it so
		// archived stays last.
		boolean archivedSectionHasBeenInserted = false;
		for (int actIndex=0; actIndex<actCount; actIndex++) {
			// 3) Get the activity
			RB_Element act = getElemAtIndex (actIndex);
			
			// 4) Find the occurences section
			int occCount = act.getOccurenceCount();
			for (int occIndex=0; occIndex<occCount; occIndex++) {
				RB_DataOccurence occ = act.getOccurenceAtIndex (occIndex);
				
				// 5) Get the section name
				String thisActivitySectionTitle;
				// Over is checked before in progress, and each occurrence picks its own section,
				// so one activity can appear in several sections.
				if (occ.isOver()) {
					thisActivitySectionTitle = archivedSectionTitle;
					archivedSectionHasBeenInserted = true;
				} else if (occ.isInProgress()) {
					thisActivitySectionTitle = inprogressSectionTitle;
				} else {
					thisActivitySectionTitle = dateFormatter.format (occ.getStartDateTimestamp());
				}
				
				// 6) Add the occurence to the right section
				Integer indexSection;
				if ((indexSection = sectionsIndexes.get (thisActivitySectionTitle)) == null) {
					ArrayList<RB_DataOccurence> currentSectionActivities = new ArrayList<RB_DataOccurence>();
					currentSectionActivities.add (occ);
					TreeMap<String, ArrayList<RB_DataOccurence>> currentSectionInfoDico = new TreeMap<String, ArrayList<RB_DataOccurence>>();
					currentSectionInfoDico.put (thisActivitySectionTitle, currentSectionActivities);

					// Insert the section (respect the end of the list)
					int sectionIndex = m_SectionContent.size();
					// The != compares references; an archived title is always the object read
					// above. Example: sections [Mon, Archived] and a new Tue: the index starts at
					// 2, Archived is recorded at 2, and Tue is inserted at 1, giving [Mon, Tue,
					// Archived].
					if (archivedSectionHasBeenInserted && thisActivitySectionTitle != archivedSectionTitle) {
						sectionsIndexes.put (archivedSectionTitle, sectionIndex);
						sectionIndex--;
					}
					m_SectionContent.add (sectionIndex, currentSectionInfoDico);

					// Update the indexes
					sectionsIndexes.put (thisActivitySectionTitle, sectionIndex);
				} else {
					TreeMap<String, ArrayList<RB_DataOccurence>> currentSectionInfoDico = m_SectionContent.get (indexSection);
					ArrayList<RB_DataOccurence> currentSectionActivities = currentSectionInfoDico.firstEntry().getValue();
					currentSectionActivities.add (occ);
				}
			}
		}
	}
	
	// ********** Public Methods (Row Information) **********

	public String getSeparatorName (int itemIndex) {
		// 1) Init
		String separatorName = null;
		
		// 2) Find the index details
		OccurenceIndexData rowInfo = m_SectionContentIndex.get (itemIndex);
		// Only a section's first row gets a separator title; other rows return null.
		if (rowInfo.topOfSection) {
			separatorName = rowInfo.sectionTitle;
		}
		
		// 3) Done
		return separatorName;
	}

	//********** Overriding super **********	
	
	public ArrayList<RB_GeolocData> getGPS_PointList (boolean includeChildren, boolean includeOccurences) {
		// 1) Init
		ArrayList<RB_GeolocData> gpsPointList = new ArrayList<RB_GeolocData>(30);
		
		// 2) Add all children
		int childrenCount = getChildrenCount();
		for (int childIndex=0; childIndex<childrenCount; childIndex++) {
			// Children are always asked without their own children, whatever includeChildren is,
			// and the list's own location is not added.
			ArrayList<RB_GeolocData> childrenLocations = getChildAtIndex (childIndex).getGPS_PointList (false, includeOccurences);
			gpsPointList.addAll (childrenLocations);
		}
		
		// 3) Done
		return gpsPointList;
	}
	
	//********** Occurences **********
	
	public int getOccurenceCount() {
		// Counts all occurrence rows across sections, not activities; an error list has none.
		return (m_SectionContentIndex != null) ? m_SectionContentIndex.size() : 0;
	}

	public RB_DataOccurence getOccurenceAtIndex (int rowIndex) {
		// 1) Init
		RB_DataOccurence occurence = null;

		// 2) Get the occurence
		OccurenceIndexData rowInfo = m_SectionContentIndex.get (rowIndex);
		ArrayList<RB_DataOccurence> occurenceList = m_SectionContent.get (rowInfo.sectionIndex).get (rowInfo.sectionTitle);
		// A row past the end of its section's list yields null rather than throwing.
		if (rowInfo.rowWithinSection < occurenceList.size()) {
			occurence = occurenceList.get (rowInfo.rowWithinSection);
		}

		// 3) Done
		return occurence;
	}
	
	//********** Search Filtering Methods **********
	
	public void filterChildrenListWithText (String filter) {
		super.filterChildrenListWithText (filter);
		// Regrouping after the filter is set limits sections to matching children, since the count
		// and element accessors read the filtered list; an empty filter clears it and regroups all
		// children.
		regroupOccurences();
		sortSectionAndUpdateIndex();
	}
	
	@Override
	protected RB_Element buildChildFromRootData (Object childData) {
		return new RB_ScheduleItemElement (childData);
	}
	
	//********** CELLS **********

	public boolean isCellStyleNameValid (String styleName) {
		// 1) Get the valid in the list
		ArrayList<String> validStyleNames = new ArrayList<String>();
		// Names are compared in lower case; the base getCellStyleName falls back to schedulecell_0
		// for any other name.
		validStyleNames.add ("schedulecell_0");
		validStyleNames.add ("schedulecell_1");


		// 2) Is valid ?
		return validStyleNames.contains (styleName.toLowerCase());
	}
	
	public String getDefaultCellStyleName () {
		return "schedulecell_0";
	}
}

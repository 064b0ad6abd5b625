package com.garredor.rainbow.gameconnection.gui;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.gui.customActivities.map.RB_ListMapActivity;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_ListElement;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_IList;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;

import java.io.Serializable;

/**
 * This class is a base one for activities requiring a ListView.
 */
public abstract class AbstractRemoteListActivity extends AbstractRemoteActivity implements ListAdapter{
	
	/**
	 * Bundle key under which the selected row survives recreation of the activity.
	 */
	private final String 	 			kSELECTED_ROW_KEY = "selectedRow";
	
	/**
	 * Observers registered by the ListView or GridView; notifyChanged on it is how data changes
	 * reach the view.
	 */
	private final DataSetObservable 	mDataSetObservable = new DataSetObservable();

	/** the object's observable list of data. */
	protected RB_IList 					m_ListData;
	
	/** LayoutInflater to use to display the views. */
	protected LayoutInflater			_inflater;
	
	/** The ListView or GridView to display. */
	protected AbsListView 					_listView;
	
	/** Is the search bar currently visible. */
	protected boolean					m_searchBarIsVisible = false;
	
	/**
	 * Index of the last clicked row, or -1 if no row has been clicked yet.
	 */
	private int							m_SelectedRow = -1;
	/**
	 * Layout id taken from the loaded list's cell style; 0 means none is known yet, so the default
	 * layout is used.
	 */
	private int							_cellLayout = 0;
	/**
	 * Number of distinct cell layouts seen so far, reported as the view type count. It starts at 1
	 * and only grows, because a ListView's view type count must not shrink once the adapter is
	 * set.
	 */
	private int							_displayedStylesCount = 1;
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null)
		{
			// A missing key reads as 0, so the first row counts as selected in that case.
			m_SelectedRow = savedInstanceState.getInt(kSELECTED_ROW_KEY);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	    outState.putInt(kSELECTED_ROW_KEY, m_SelectedRow);
	}
	
	/** CREATION METHODS ***************************************************************************/
	
	/** The object is being created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		_inflater = LayoutInflater.from(this);
		
		_listView = (AbsListView)findViewById(getListViewId());
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				m_SelectedRow = position;
				AbstractRemoteListActivity.this.onItemClicked(parent, view, position, id);
			}
		});
		
		// The selection is only restored when it falls inside the current data range. Before any
		// data has loaded getCount() is 0, so displayLoadedData restores it later.
		if (m_SelectedRow >= 0 && m_SelectedRow < getCount())
		{
			_listView.setSelection(m_SelectedRow);
		}
		
		if (this.supportSearchFeature() == true)
		{
			this.createSearchIcon();
		}
		else
		{
			hideSearchIcon();
		}
	}
	
	/** Apply the settings changes to the list divider. */
	@Override
	public void appSettingsUpdated(SettingsManager manager, AppSettings currentSettings) 
	{
		super.appSettingsUpdated(manager, currentSettings);
		
		if (_listView instanceof ListView)
		{
			ListView list = (ListView)_listView;
			if (shouldDisplayDivider())
			{
				// Transparent at both ends and the elements color in the middle, so the divider
				// fades out toward the edges.
				int[] colors = { 0, SettingsManager.GetInstance().getCurrentSettings().getElementsColor(), 0 };
				list.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
				list.setDividerHeight(2);
				list.setVerticalFadingEdgeEnabled(true);
			}
			else
			{
				list.setDivider(null);
			}
		}
	}
	
	/** Should the ListView display dividers between its cells ? */
	protected boolean shouldDisplayDivider()
	{
		return false;
	}
	
	public void onStart()
	{
		super.onStart();
		
		this.setSearchHidden(true, false);
		this.showToolsBar(true);
	}
	
	/** Extending classes will override this method to return the id of the XML layout to display in the ListView cells. */
	protected int getDefaultCellLayout()
	{
		return R.layout.standardcell_0; 
	}
	
	protected int getCellLayout() 
	{
		// Falls back to the subclass default until a loaded list supplies its own cell style.
		return _cellLayout == 0 ? getDefaultCellLayout() : _cellLayout;
	}
	
	/** DATA DISPLAY METHODS **********************************************************************/
	
	/** The object can load the data in its interface. */
	@Override
	protected void displayLoadedData(RB_Data loadedData, RB_DataRequest dataRequest) 
	{
		// The cast fails with ClassCastException unless the loaded data implements RB_IList. Null
		// passes the cast but then fails in checkForMultipleGeolocElements.
		m_ListData = (RB_IList)loadedData;
		if (loadedData instanceof RB_ListElement)
		{
			RB_ListElement list = (RB_ListElement)loadedData;
			String cellStyleName = list.getCellStyleName();
			// getIdentifier returns 0 for an unknown style name, and 0 is the "no style" marker,
			// so the default layout is used.
			int newCellLayout = getResources().getIdentifier(cellStyleName, "layout", getPackageName());
			// A new style adds a view type. For example, if "standardcell_0" is followed by a
			// second style, the count goes from 1 to 2. Going back to the first style adds another
			// one, because only the previous style is compared. The list reads the count only when
			// its adapter is set, so the adapter is set again below.
			if (_cellLayout != 0 && _cellLayout != newCellLayout)
			{
				_displayedStylesCount++;
				((AbsListView)findViewById(getListViewId())).setAdapter(null);
			}
			_cellLayout = newCellLayout;
		}
		
		AbsListView lvListe = (AbsListView)findViewById(getListViewId());
		// The activity itself is the adapter. It is attached on the first load, and later loads
		// only notify the registered observers.
		if (lvListe.getAdapter() == null)
		{
			if (lvListe instanceof ListView)
				((ListView)lvListe).setAdapter(this);
			else
				if (lvListe instanceof GridView)
					((GridView)lvListe).setAdapter(this);
		}
		else
			mDataSetObservable.notifyChanged();
		
		// A selection restored with the activity is applied once there are rows to select.
		if (m_SelectedRow >= 0 && m_SelectedRow < getCount())
			lvListe.setSelection(m_SelectedRow);
		
		// check if there's more than a Geolocalizable item, to display a map feature.
		checkForMultipleGeolocElements();
	}

	/** Check if the list has more than one geolocalizable element, and if it should display the map button. */
	private void checkForMultipleGeolocElements()
	{
		// check if the listData has more than a geolocalizable element
		boolean mapButtonVisible = m_ListData.hasMultipleGeolocalizableElements();
		// The map button is shown only when the list has more than one geolocalizable element.
		setMapButtonVisibility(mapButtonVisible);
	}
	
	/** SEARCH BEHAVIOUR METHODS *******************************************************************/
	
	/** Check if the list should include a search bar. */
	protected boolean supportSearchFeature()
	{
		return true;
	}
	
	/** Hide the search bar.
	 * Do this in onCreate or when search is not used. */
	private void hideSearchIcon()
	{
		LinearLayout searchBar = (LinearLayout)findViewById(R.id.searchBar);
		if (searchBar != null)
		{
			searchBar.setVisibility(View.GONE);
		}
	}
	
	/** Add a search bar on top of the ListView, during the construction of that one. */
	public void createSearchIcon()
	{
		LinearLayout searchBar = (LinearLayout)findViewById(R.id.searchBar);
		if (searchBar != null)
		{
			searchBar.setBackgroundColor(SettingsManager.GetInstance().getCurrentSettings().getElementsColor());
			
			EditText searchBarText = (EditText)findViewById(R.id.searchBar_text);
			searchBarText.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable s) 
				{
					// Every edit filters again, and an empty text is passed as "".
					String text = s.toString();
				    filterListWithText(text);
				}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// void
				}
	
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// void
				}
			});
		}
	}
	
	/** Do the visible item list contain enough geolocalizable elements to display a map button? */
	private void setMapButtonVisibility(boolean mapButtonVisible)
	{
		Button btn = (Button)findViewById(R.id.list_map_button);
		if (btn != null)
		{
			btn.setVisibility(mapButtonVisible ? View.VISIBLE : View.GONE);
		}
	}
	
	/** Called when the map button was pressed. 
	 * Simply transfers the available RB_IListobject to the map activity. */
	public void mapButtonPressed(View v)
	{
		Intent intent = new Intent(this, RB_ListMapActivity.class);
      	intent.putExtra("AvailableObject", (Serializable)m_ListData);
      	startActivity(intent);
	}
	
	/** Set the tools bar visibility.*/
	public void showToolsBar(boolean isVisible)
	{
		View toolBar = findViewById(R.id.list_toolbar);
		if (toolBar != null)
		{
			toolBar.setBackgroundColor(SettingsManager.GetInstance().getCurrentSettings().getElementsColor());
			toolBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Filter all the RB_Data which does not match the specify keyword
	 * @param text : The keyword to filter the list
	 */
	public void filterListWithText(String text) 
	{
		if (m_ListData != null)
		{
			m_ListData.filterChildrenListWithText(text);
			
			// refresh the ListView
			AbsListView lvListe = (AbsListView)findViewById(getListViewId());
			// Jumps back to the top so the filtered results start in view.
			lvListe.scrollTo(0, 0);
			mDataSetObservable.notifyChanged();
		}
	}
	
	public void displaySearchBar(final View v)
	{
		// display the search bar
		setSearchHidden(false, true);
		
		// acquire focus on the text field in Search Bar
		EditText searchBarText = (EditText)findViewById(R.id.searchBar_text);
		// A synthetic down and up touch at (0,0) gives the field focus the way a tap would.
		searchBarText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		searchBarText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
		
		((AbsListView)findViewById(getListViewId())).scrollTo(0, 0);
		showToolsBar(false);
	}
	
	/** The stop search button was pressed by the user, we should stop filtering the ListView. */
	public void stopSearch(View v)
	{
		EditText searchBarText = (EditText)findViewById(R.id.searchBar_text);
		
		// hide keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before the field is cleared and loses focus.
		imm.hideSoftInputFromWindow(searchBarText.getApplicationWindowToken(), 0);
		
		// update searchBar visibility
		setSearchHidden(true, true);
		
		// clear filter
		filterListWithText("");
		
		// clear search field
		searchBarText.setText("");
		searchBarText.clearFocus();
		this.showToolsBar(true);
	}
	
	/** SHOW/HIDE methods concerning the search features. */
	
	/** Set the SearchBar layout on the screen, and if it's visible. */
	public void setSearchHidden(boolean hide, boolean animated)
	{
		boolean hasChange = false;
		// Only a real change of state triggers the animation setup and the layout update, so
		// repeated calls with the same state do nothing.
		if (!hide && !m_searchBarIsVisible)
		{
			m_searchBarIsVisible = true;
			hasChange = true;
		}
		else
		if (hide && m_searchBarIsVisible)
		{
			m_searchBarIsVisible = false;
			hasChange = true;
		}
		
		if (hasChange == true)
		{
			// LayoutTransition.enableTransitionType requires API 16.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				enableSearchBarAnimationOnJellyBean(animated);
			
			applySearchBarSize();
		}
	}
	
	/** Configure the layout transition used when the search bar is shown or hidden. */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void enableSearchBarAnimationOnJellyBean(boolean animated)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			LinearLayout searchBar = (LinearLayout)findViewById(R.id.searchBar);
			if (searchBar != null)
			{
				LayoutTransition lt = searchBar.getLayoutTransition();
				if (lt == null)
				{
					lt = new LayoutTransition();
				}
				
				if (animated)
				{
					int kSEARCH_BAR_ANNIMATION_DURATION = 400;
					
					lt.setDuration(kSEARCH_BAR_ANNIMATION_DURATION);
					lt.enableTransitionType(LayoutTransition.CHANGING);
				}
				else
				{
					// A zero duration makes the show or hide instant, while still using the same
					// transition object.
					lt.setDuration(0);
					lt.enableTransitionType(LayoutTransition.CHANGING);
				}
				
				searchBar.setLayoutTransition(lt);
			}
		}
	}
	
	/** Define the visible state of the search bar. */
	private void applySearchBarSize()
	{
		LinearLayout searchBar = (LinearLayout)findViewById(R.id.searchBar);
		
		if (m_searchBarIsVisible)
		{
			// This assumes the layout contains R.id.searchBar; if it does not, findViewById
			// returns null and this line throws.
			searchBar.setVisibility(View.VISIBLE);
		}
		else
		{
			searchBar.setVisibility(View.GONE);
		}
	}
	
	
	/** Returns the id of the ListView to display. */
	protected int getListViewId()
	{
		return R.id.list_main_layout;
	}
	
	/** Returns the base resource. */
	@Override
	protected int getXMLresourceID()
	{
		return R.layout.list_activity_layout;
	}
	
	@Override
	protected int getXMLmainLayoutID()
	{
		return R.id.list_main_layout;
	}
	
	/** Change the background color of the object. */
	protected void loadBackgroundColor() 
	{
		// Do not change the background ! Do nothing.
	}
	
	/** ListAdapter methods  ***********************************************************************/

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent); 

	protected abstract void onItemClicked(AdapterView<?> parent, View view,	int position, long id);

	@Override
	public boolean areAllItemsEnabled() { return true; }

	@Override
	public boolean isEnabled(int position) { return true; }

	@Override
	public int getCount() 
	{
		// An empty list is reported until data has loaded.
		return (m_ListData != null) ? m_ListData.getCount() : 0;
	}

	@Override
	public Object getItem(int position) { return null; }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public int getItemViewType(int position) 
	{
		// Every row reports the current style, the last one counted, as its view type, in the
		// range 0 to getViewTypeCount()-1.
		return _displayedStylesCount - 1;
	}

	@Override
	public int getViewTypeCount() 
	{
		return _displayedStylesCount;
	}

	@Override
	public boolean hasStableIds() 
	{
		return true;
	}

	@Override
	public boolean isEmpty() 
	{
		return getCount() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) 
	{
		mDataSetObservable.registerObserver(observer);
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) 
	{
		mDataSetObservable.unregisterObserver(observer);
	}
}

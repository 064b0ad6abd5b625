/*
 * Displays a remotely loaded list of elements as rows and lets the user open or add to them. The
 * base class loads the data into m_ListData and then calls displayLoadedData, which shows or hides
 * the contribute area depending on whether the list accepts user uploads. getView builds each row
 * from the element at that index. A row click opens the element through Tools, and the upload
 * button starts ElementUploadActivity with the whole list.
 */
package com.garredor.rainbow.gameconnection.gui.section;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.gui.AbstractRemoteListActivity;
import com.garredor.rainbow.gameconnection.gui.customActivities.ElementUploadActivity;
import com.garredor.rainbow.gameconnection.gui.customViews.AsynchronousImageView;
import com.garredor.rainbow.gameconnection.gui.customViews.RB_Button;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_ListElement;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;

/**
 *	Class used to display a list of <code>RB_Element</code> and handles user
 * interactions on those.
 *
 */
public class ListActivity extends AbstractRemoteListActivity
{
	/**
	 * Runs the base display first, then sets up the contribute area, but only when the data is an
	 * RB_ListElement; null or other data types leave the area as it was.
	 */
	@Override 
	protected void displayLoadedData(RB_Data data, RB_DataRequest currentRequest)
	{
		super.displayLoadedData(data,currentRequest);
		
		if((data != null) && (data instanceof RB_ListElement))
		{
			RB_ListElement list = (RB_ListElement)data;
			
			// The hint text and the button title both come from the list itself, so each list sets
			// its own wording.
			View contributeView = findViewById(R.id.list_contribute_area);
			if(list.hasUserUploadFeature())
			{
				contributeView.setVisibility(View.VISIBLE);
				
				((TextView) contributeView.findViewById(R.id.list_contribute_area_hint)).setText(list.getUserContentHelpText());
				
				((RB_Button) contributeView.findViewById(R.id.list_contribute_area_add_button)).setText(list.getUserContentButtonTitle());
			}
			else
			{
				contributeView.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void appSettingsUpdated(SettingsManager manager, AppSettings currentSettings)
	{
		super.appSettingsUpdated(manager,currentSettings);
		
		// Assumes the layout contains list_contribute_area, because the result is used without a
		// null check.
		View contributeArea = findViewById(R.id.list_contribute_area);
		contributeArea.setBackgroundColor(currentSettings.getBackgroundColor());
	}
	
	/**
	 * The cast requires m_ListData to be an RB_ListElement, which holds once displayLoadedData has
	 * shown a list. ElementUploadActivity.UPLOAD_PHOTO is the request code returned with the
	 * activity result.
	 */
	public void uploadButtonClicked(View view)
	{
		Intent intent = new Intent(this,ElementUploadActivity.class);
		intent.putExtra("AvailableObject",(RB_ListElement)m_ListData);

		startActivityForResult(intent,ElementUploadActivity.UPLOAD_PHOTO);
	}
	
	/**
	 * The position is used directly as an index into m_ListData, so row order must match list
	 * order. Tools picks the activity type that fits the element.
	 */
	@Override 
	protected void onItemClicked(AdapterView<?> parent, View view, int position, long id)
	{
		//this will allow to get the correct activity to represent the element once displayed
		Intent intent = Tools.getIntentToDisplayElement((RB_Element)m_ListData.getAtIndex(position), this);

		startActivity(intent);
	}
	
	/**
	 * Only forwards to the base class, so behaviour is the same as the inherited method.
	 */
	@Override
	public void foundData(RB_Data parsedData, RB_DataRequest currentRequest)
	{
		super.foundData(parsedData,currentRequest);
	}

	
	/**
	 * Holds a row's subviews and is stored as the row's tag, so recycled rows skip the
	 * findViewById lookups.
	 */
	private class ViewHolder 
	{
		TextView title;
		AsynchronousImageView image;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{	
		ViewHolder holder;
		
		if (convertView == null) 
		{
			holder = new ViewHolder();
			// Row views are created only when there is none to reuse. The cell layout may lack an
			// image view, which leaves holder.image null.
			convertView = _inflater.inflate(getCellLayout(),null);
			
			holder.title = (TextView) convertView.findViewById(R.id.list_item_title);
			holder.image = (AsynchronousImageView) convertView.findViewById(R.id.list_item_image);
			
			if(holder.image != null)
			{
				// The background colour is applied once, when the row is created, so recycled rows
				// keep the colour that was current at that time.
				holder.image.setBackgroundColor(SettingsManager.GetInstance().getCurrentSettings().getElementsColor());
				
				holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// Every bind resets the title and reloads the image, because a recycled row still shows
		// the previous element.
		RB_Element elem = (RB_Element) m_ListData.getAtIndex(position);
		
		holder.title.setText(elem.getTitle());
		
		if(holder.image != null)
		{
			holder.image.loadImageFromURLString(elem.getImageURLOrDefaultIfNotFound());
		}
		
		return convertView;
	}
}

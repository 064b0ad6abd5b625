/*
 * Shows a schedule list: each row is one occurrence, with its linked element's title and image, an
 * optional separator header, and either the time left while it runs or its start hour before it
 * begins. getView, getCount and onItemClicked all cast the inherited m_ListData to
 * RB_ScheduleListElement and index occurrences by row position. Tapping a row opens
 * ElementActivity for that occurrence's linked element.
 */
package com.garredor.rainbow.gameconnection.gui.modules;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.gui.customViews.AsynchronousImageView;
import com.garredor.rainbow.gameconnection.gui.section.ElementActivity;
import com.garredor.rainbow.gameconnection.gui.section.ListActivity;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_ScheduleListElement;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataOccurence;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ScheduleModuleActivity extends ListActivity
{
	/**
	 * Created lazily by getStartDateFormatter and reused for every row; read it only through that
	 * method, since it stays null until first needed.
	 */
	private SimpleDateFormat m_startHourFormatter;
	
	@Override
	protected void onItemClicked (AdapterView<?> parent, final View view, int position, long id)
	{
		// Launch details activity
		Intent newTab = new Intent(this, ElementActivity.class);
		
		RB_ScheduleListElement scheduleData = (RB_ScheduleListElement)m_ListData;
		// The linked element, not the occurrence, is passed under AvailableObject, so the details
		// screen receives the element itself.
		newTab.putExtra("AvailableObject", scheduleData.getOccurenceAtIndex(position).getLinkedElement());
		startActivity(newTab);
	}
	
	@Override
	public boolean areAllItemsEnabled ()
	{
		// Every row reports itself enabled, so a tap at any position reaches onItemClicked.
		return true;
	}
	
	@Override
	protected int getDefaultCellLayout ()
	{
		// Supplies schedulecell_0 as this list's default row layout.
		return R.layout.schedulecell_0;
	}
	
	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		
		// reuse view if possible
		if (convertView == null)
		{
			holder = new ViewHolder();
			
			// the cell is a custom one, so we are responsible for building a correct one
			convertView = _inflater.inflate(getCellLayout(), null);
			
			// The layout from getCellLayout must contain all six views looked up here, or the
			// setters below fail with a NullPointerException.
			holder.separator = (TextView)convertView.findViewById(R.id.separator);
			holder.titre     = (TextView)convertView.findViewById(R.id.list_item_title);
			holder.image     = (AsynchronousImageView)convertView.findViewById(R.id.list_item_image);
			
			// The elements color is applied once at inflation; recycled cells keep it.
			holder.image.setBackgroundColor(SettingsManager.GetInstance().getCurrentSettings().getElementsColor());
			holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.debut     = (TextView)convertView.findViewById(R.id.sched_start_date);
			holder.timeLeftTitle = (TextView)convertView.findViewById(R.id.sched_time_left_title);
			holder.timeLeftValue = (TextView)convertView.findViewById(R.id.sched_time_left_value);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// get actual data
		RB_ScheduleListElement scheduleData = (RB_ScheduleListElement)m_ListData;
		String sepName = scheduleData.getSeparatorName(position);
		// A null separator name means no header for this row; the other branch sets VISIBLE
		// explicitly because a recycled cell may have been hidden earlier.
		if (sepName == null)
		{
			holder.separator.setVisibility(View.GONE);
		}
		else
		{
			holder.separator.setText(sepName);
			holder.separator.setBackgroundColor(SettingsManager.GetInstance().getCurrentSettings().getElementsColor());
			holder.separator.setVisibility(View.VISIBLE);
		}
		
		// fill the layout
		RB_DataOccurence occurence = scheduleData.getOccurenceAtIndex(position);
		
		// all cells have these
		holder.titre.setText(occurence.getLinkedElement().getTitle());
		holder.image.loadImageFromURLString(occurence.getLinkedElement().getImageURLOrDefaultIfNotFound());
		
		// others might not have
		holder.debut.setVisibility(View.GONE);
		// Resetting every optional view before the checks keeps a recycled cell from showing the
		// previous occurrence's times.
		holder.timeLeftTitle.setVisibility(View.GONE);
		holder.timeLeftValue.setVisibility(View.GONE);
		
		// An occurrence that is over shows none of the three views; one in progress shows the time
		// left; one not yet started shows its start hour unless it is whole-day, in which case
		// nothing extra appears.
		if (!occurence.isOver())
		{
			if (occurence.isInProgress())
			{
				holder.timeLeftTitle.setVisibility(View.VISIBLE);
				holder.timeLeftValue.setVisibility(View.VISIBLE);
				holder.timeLeftTitle.setText(occurence.getTitleForTimeLeft());
				holder.timeLeftValue.setText(occurence.getTimeLeftDescription());
			}
			else if (!occurence.isWholeDay())
			{
				holder.debut.setVisibility(View.VISIBLE);
				Timestamp startdate = occurence.getStartDateTimestamp();
				// With the H':'mm pattern a start at 09:05 prints as 9:05 and one at 14:30 as
				// 14:30; Timestamp is a Date, so format accepts it.
				holder.debut.setText(getStartDateFormatter().format(startdate));
			}
		}
		
		return convertView;
	}
	
	@Override
	public int getCount ()
	{
		RB_ScheduleListElement scheduleData = (RB_ScheduleListElement)m_ListData;
		int count = 0;
		
		// Before any data has loaded m_ListData is null and the list reports zero rows instead of
		// failing.
		if (scheduleData != null)
			count = scheduleData.getOccurenceCount();
		
		return count;
	}
	
	private SimpleDateFormat getStartDateFormatter ()
	{
		// Built on the first call and reused afterwards, using the default locale at that moment.
		if (m_startHourFormatter == null)
			// Format for the start hour (hours:minutes)
			m_startHourFormatter = new SimpleDateFormat("H':'mm", Locale.getDefault());
		
		return m_startHourFormatter;
	}
	
	// ----------------------------------------------------------------------------------------------------------------///
	// STRUCT
	private class ViewHolder
	{
		/**
		 * Section header, shown only when the row has a separator name.
		 */
		TextView separator;
		TextView titre;
		AsynchronousImageView image;
		/**
		 * Start hour, shown only for upcoming occurrences that are not whole-day.
		 */
		TextView debut;
		
		// available only for events in progress
		TextView timeLeftTitle;
		TextView timeLeftValue;
	}
}

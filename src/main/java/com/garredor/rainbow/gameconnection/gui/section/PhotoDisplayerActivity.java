/*
 * Shows an album's photos full screen, one page each, in a swipeable pager. needsData returns
 * false, and foundData receives the album: it stores it, attaches a ViewPagerAdapter and jumps to
 * the index passed in the intent. The adapter builds each page on demand from the photo at that
 * position. getContentToShare shares the full URL of the page currently shown, so it needs
 * foundData to have set m_PhotoAlbum and _viewPager first.
 */
package com.garredor.rainbow.gameconnection.gui.section;

import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.gui.AbstractRemoteActivity;
import com.garredor.rainbow.gameconnection.gui.ShareItem;
import com.garredor.rainbow.gameconnection.gui.customViews.AsynchronousImageView;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_PhotoAlbumElement;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_PhotoElement;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;

public class PhotoDisplayerActivity extends AbstractRemoteActivity
{
	/**
	 * Both fields stay null until foundData runs, and every use of the album reads m_PhotoAlbum.
	 */
	ViewPager _viewPager;	
	RB_PhotoAlbumElement m_PhotoAlbum;
	
	/**
	 * instantiateItem and getCount read the activity's m_PhotoAlbum rather than _photoAlbum, so
	 * both follow that field.
	 */
	private class ViewPagerAdapter extends PagerAdapter 
	{
		RB_PhotoAlbumElement _photoAlbum;
		
		public ViewPagerAdapter(RB_PhotoAlbumElement photoAlbum)
		{
			_photoAlbum = photoAlbum;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) 
		{
			LayoutInflater inflater = LayoutInflater.from(PhotoDisplayerActivity.this);
			
			// The page is inflated without a parent and added by hand below. The returned view
			// itself is the key object, which is why isViewFromObject compares identity.
			View cell = inflater.inflate(R.layout.photo_full_screen_view, null);
			
			AsynchronousImageView imageView = (AsynchronousImageView)cell.findViewById(R.id.photo_full_screen_photo);
			
			TextView titleView = (TextView)cell.findViewById(R.id.photo_full_screen_title);
			
			TextView descriptionView = (TextView)cell.findViewById(R.id.photo_full_screen_description);
			
			RB_PhotoElement photo = (RB_PhotoElement)m_PhotoAlbum.getElemAtIndex(position);
			
			imageView.loadImageFromURLString(photo.getFullPhotoUrl());
			
			titleView.setText(photo.getTitle());
			
			descriptionView.setText(photo.getDescription());

	        // The page must be added to the container, otherwise the pager has nothing to show at
	        // that position.
	        container.addView(cell);
			
	        return cell;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) 
		{
			// Removing the view lets the pager drop pages that are far from the current one.
			container.removeView((View)object);
		}

		@Override
		public int getCount()
		{
			// Returns 0 until an album is set, so the pager shows no pages before foundData.
			int result = 0;
			
			if(m_PhotoAlbum != null)
			{
				result = m_PhotoAlbum.getCount();
			}
			
			return result;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}
		
	}
	
	@Override
	public void foundData(RB_Data parsedData, RB_DataRequest currentRequest)
	{
		super.foundData(parsedData,currentRequest);
		
		// The cast assumes the parsed data is an RB_PhotoAlbumElement.
		m_PhotoAlbum = (RB_PhotoAlbumElement) parsedData;
		
		_viewPager = (ViewPager)findViewById(R.id.photo_gallery);
		
		ViewPagerAdapter adapter = new ViewPagerAdapter(m_PhotoAlbum);
		
		_viewPager.setAdapter(adapter);
		
		// If the key is absent, Bundle.getInt returns 0 and the first photo is shown. Tapping the
		// third thumbnail passes 2, which opens the third page. getExtras() must not be null here.
		int startingIndex = this.getIntent().getExtras().getInt(PHOTO_ALBUM_CURRENT_INDEX_KEY);
		
		_viewPager.setCurrentItem(startingIndex);
	}

	public static final String PHOTO_ALBUM_DATA_KEY = "PhotoAlbumDataKey";
	public static final String PHOTO_ALBUM_CURRENT_INDEX_KEY = "PhotoAlbumCurrentIndexKey";
	
	@Override
	public void appSettingsUpdated(SettingsManager manager, AppSettings currentSettings)
	{
		super.appSettingsUpdated(manager,currentSettings);
		
		//we now need to update the colors or the page
		findViewById(R.id.photo_display_layout).setBackgroundColor(currentSettings.getBackgroundColor());
		
		View toolbarContainer = findViewById(R.id.photo_toolbar);
		if(toolbarContainer != null)
		{
			toolbarContainer.setBackgroundColor(currentSettings.getElementsColor());
		}
	}

	@Override
	protected ShareItem getContentToShare()
	{
		// Picks the photo on the page currently shown. The app label is the share title and the
		// full photo URL is the content.
		RB_PhotoElement photo = (RB_PhotoElement)m_PhotoAlbum.getElemAtIndex(_viewPager.getCurrentItem());
		
		return new ShareItem((String)getApplicationInfo().nonLocalizedLabel, photo.getFullPhotoUrl());
	}
	
	@Override
	protected int getXMLresourceID()
	{
		return R.layout.photo_displayer_layout;
	}

	@Override
	protected int getXMLmainLayoutID()
	{
		return 0;
	}

	@Override
	protected void displayLoadedData(RB_Data data, RB_DataRequest currentRequest)
	{
		//no specific data display at this stage
	}
	
	@Override
	protected void configureRequestForDataRetrieval(RB_DataRequest req)
	{
	}
	
	@Override
	protected boolean needsData()
	{
		//for this one - the only thing that is needed is the toolbar setup - so we need no data at all
		return false;
	}

	@Override
	protected Integer getBackgroundColor()
	{
		// Black, like the album grid, so photos sit on a dark background.
		return Color.BLACK;
	}
}

/*
 * Shows a photo album as a grid of square thumbnails and opens a full-screen slide show when one
 * is tapped. The recycler base class asks createEmptyCell for cells, then calls displayData and
 * respondToClick on them with the photo at each position. A tap passes the whole album, the tapped
 * index and the current page title to PhotoDisplayerActivity. The toolbar, which holds the upload
 * action, appears only when the loaded element supports user uploads.
 */
package com.garredor.rainbow.gameconnection.gui.section;

import android.content.Intent;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garredor.rainbow.gameconnection.Constantes;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.gui.AbstractRemoteRecyclerActivity;
import com.garredor.rainbow.gameconnection.gui.customActivities.ElementUploadActivity;
import com.garredor.rainbow.gameconnection.gui.customViews.AsynchronousImageView;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_PhotoAlbumElement;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_PhotoElement;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;

public class PhotoAlbumActivity extends AbstractRemoteRecyclerActivity
{
	@Override 
	protected void displayLoadedData(RB_Data data, RB_DataRequest currentRequest)
	{
		super.displayLoadedData(data,currentRequest);
		
		// Any RB_Element drives the toolbar. Data of other types leaves the toolbar unchanged.
		if((data instanceof RB_Element))
		{
			setToolbarVisibility(((RB_Element)data).hasUserUploadFeature());
		}
	}

	@Override
	protected Integer getBackgroundColor()
	{
		return Color.BLACK;
	}

	@Override
	protected int getGridColumnCount()
	{    
		// The column count is the screen width in dp divided by 100, truncated. For example, 1080
		// px at density 3 gives 360 dp, then 3.6, so 3 columns, which matches the 100 dp cells
		// below.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		
		return (int)((dm.widthPixels / dm.density)/100.f);
	}

	@Override
	protected LayoutType getLayoutType()
	{
		return LayoutType.Grid;
	}

	@Override
	protected int getXMLresourceID()
	{
		return R.layout.photo_album_layout;
	}
	@Override
	protected int getXMLmainLayoutID()
	{
		return R.id.photo_album_layout; 
	}
	
	public void uploadButtonClicked(View view)
	{
		Intent intent = new Intent(this,ElementUploadActivity.class);
		intent.putExtra("AvailableObject",(RB_Data) getListData());

		startActivityForResult(intent,ElementUploadActivity.UPLOAD_PHOTO);
	}
	
	@Override
	protected RecyclerCell createEmptyCell(int position)
	{
		// Each cell is a square 100 dp image cropped to fill. The 1 px padding leaves a thin gap
		// between thumbnails, and the position argument is not used.
		AsynchronousImageView view = new AsynchronousImageView(this);
		int pixelWidth = Tools.getPixelsFromDip(100, this);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(pixelWidth, pixelWidth);
		view.setLayoutParams(params);
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		view.setPadding(1,1,1,1);
		return new PhotoCellViewHolder(view);
	}
	
	
	/**
	 * Binds one grid cell to an RB_PhotoElement and handles taps on it.
	 */
	public class PhotoCellViewHolder extends RecyclerCell<RB_PhotoElement>
	{
		public AsynchronousImageView _imageView;
		
		public PhotoCellViewHolder(AsynchronousImageView v) 
		{
			super(v);
			
			_imageView = v; 
		}
		
		@Override
		public void displayData(RB_PhotoElement data)
		{
			// Loads the small photo URL for the grid, while the slide show uses the full-size URL.
			// Null data skips the load.
			if(data != null)
			{
				_imageView.loadImageFromURLString(data.getSmallPhotoUrl());
			}
		}

		@Override
		public void respondToClick(RB_PhotoElement data)
		{
			//to handle the click on one cell - the photo to display is in the data parameter
			Intent intent = new Intent(PhotoAlbumActivity.this,PhotoDisplayerActivity.class);
			// Passes the whole album and this cell's position. PhotoDisplayerActivity reads the
			// position under PHOTO_ALBUM_CURRENT_INDEX_KEY to choose its first page.
			intent.putExtra("AvailableObject",(RB_PhotoAlbumElement) getListData());
			intent.putExtra(PhotoDisplayerActivity.PHOTO_ALBUM_CURRENT_INDEX_KEY,getPosition());
			
			//we also get the title in the top of the activity to set it that way in the slide show
			TextView pageTitle = (TextView) findViewById(R.id.page_title);
			// Assumes the layout has a page_title view, since its text is read without a null
			// check.
			intent.putExtra(Constantes.kPageTitleExtraKey, pageTitle.getText());
			
			startActivity(intent);
		}
	}
}

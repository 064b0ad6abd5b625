/*
 * Lists the photo albums of a photo-album-list element, one row per album with its image, title
 * and description, and opens PhotoAlbumActivity for the tapped album. Both getView and
 * onItemClicked cast the inherited m_ListData to RB_PhotoAlbumListElement and read the album at
 * the row position, so the two always agree on which album a row shows.
 */
package com.garredor.rainbow.gameconnection.gui.modules;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garredor.rainbow.gameconnection.Constantes;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.gui.AbstractRemoteListActivity;
import com.garredor.rainbow.gameconnection.gui.customViews.AsynchronousImageView;
import com.garredor.rainbow.gameconnection.gui.section.PhotoAlbumActivity;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_PhotoAlbumElement;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_PhotoAlbumListElement;

/**
 * This Activity is used to display modulable elements of type PhotoAlbumList.
 */
public class PhotoAlbumListModuleActivity extends AbstractRemoteListActivity
{
	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		
		// reuse view if possible
		if (convertView == null)
		{
			holder = new ViewHolder();
			
			// the cell is a custom one, so we are responsible for building a correct one
			convertView = _inflater.inflate(R.layout.photo_album_list_item, null);
			
			// Lookups happen only when a cell is inflated; the holder stored as the tag spares
			// them when the view is reused.
			holder.img = (AsynchronousImageView)convertView.findViewById(R.id.photoalbum_item_img);
			// CENTER_CROP fills the image area and crops the overflow instead of leaving empty
			// bands.
			holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			holder.title = (TextView)convertView.findViewById(R.id.photoAlb_item_title);
			
			holder.text = (TextView)convertView.findViewById(R.id.photoAlb_item_text);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		RB_PhotoAlbumListElement albumList = (RB_PhotoAlbumListElement)m_ListData;
		RB_PhotoAlbumElement album         = (RB_PhotoAlbumElement)albumList.getElemAtIndex(position);
		
		holder.title.setText(album.getTitle());
		holder.text.setText(album.getDescription());
		
		// The image is loaded on every bind, not only at inflation, because a recycled cell still
		// holds the previous album's picture.
		holder.img.loadImageFromURLString(album.getImageURL());
		
		return convertView;
	}
	
	@Override
	protected int getXMLresourceID ()
	{
		return R.layout.photo_album_list_module_activity;
	}
	
	@Override
	protected void onItemClicked (AdapterView<?> parent, final View view, int position, long id)
	{
		RB_PhotoAlbumListElement albumList = (RB_PhotoAlbumListElement)m_ListData;
		RB_PhotoAlbumElement     album     = (RB_PhotoAlbumElement)albumList.getElemAtIndex(position);
		
		Intent newTab = new Intent(this, PhotoAlbumActivity.class);
		// The album travels as an extra under the AvailableObject key, so RB_PhotoAlbumElement
		// must be Serializable or Parcelable; the title goes under the shared page-title key.
		newTab.putExtra("AvailableObject", album);
		newTab.putExtra(Constantes.kPageTitleExtraKey, album.getTitle());
		startActivity(newTab);
	}
	
	// ----------------------------------------------------------------------------------------------------------------///
	// STRUCT
	private class ViewHolder
	{
		AsynchronousImageView img;
		TextView title;
		TextView text;
	}
}

/*
 * Shows an info element once the remote data arrives: displayLoadedData stores it in m_InfoData,
 * loads its header image, renders every section as HTML in a web view and shows the contact and
 * links buttons only when the element has entries for them. The two buttons open list dialogs
 * through showDialog, and onCreateDialog builds those lists from m_InfoData, so it depends on
 * displayLoadedData having run first. The class also implements ListAdapter over the same
 * sections, inflating one information_cell per section and reading m_InfoData on every call.
 */
package com.garredor.rainbow.gameconnection.gui.modules;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.gui.AbstractRemoteActivity;
import com.garredor.rainbow.gameconnection.gui.customViews.AsynchronousImageView;
import com.garredor.rainbow.gameconnection.gui.customViews.RB_Button;
import com.garredor.rainbow.gameconnection.gui.customViews.RB_WebView;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_BasicElement;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_InfoElement;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_UrlElement;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_ContactType;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataContact;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;

import java.util.ArrayList;

/**
 * This Activity is used to display modulable elements of type Info.
 */
public class InfoModuleActivity extends AbstractRemoteActivity implements ListAdapter
{
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; they must differ so Android
	 * keeps a separate dialog for each.
	 */
	static final int CONTACT_DIALOG_ID  = 1;
	static final int LINK_DIALOG_ID     = 2;
	
	/**
	 * Set only in displayLoadedData; the dialog and adapter methods all read it, so they need the
	 * data to have loaded first.
	 */
	private RB_InfoElement m_InfoData;
	private RB_WebView ui_WebView;
	
	/**
	 * Android calls this the first time showDialog is used with a given id and reuses the returned
	 * dialog afterwards, so item lists reflect m_InfoData as it was at that first call. An id
	 * other than the two constants gets a dialog with no title and no items.
	 */
	@Override
	protected Dialog onCreateDialog (int id, Bundle args)
	{
		AlertDialog.Builder ADialogBuilder = new AlertDialog.Builder(this);
		
		if (id == CONTACT_DIALOG_ID)
		{
			ADialogBuilder.setTitle(getString(R.string.contact_us));
			
			ArrayList<CharSequence> contactItems = new ArrayList<CharSequence>();
			
			// One label is added per contact in index order, so the clicked position which equals
			// the contact index read back in the listener. For contacts [TEL, EMAIL, any other
			// type] the labels are contact_tel, contact_mail, contact_web.
			int count = m_InfoData.getContactCount();
			for (int i = 0; i < count; i++)
			{
				RB_DataContact contact = m_InfoData.getContactAtIndex(i);
				RB_ContactType ctype = contact.getContactType();
				
				if (ctype == RB_ContactType.CELL    ||
					  ctype == RB_ContactType.TEL)
				{
					contactItems.add(getString(R.string.contact_tel));
				}
				else if (ctype == RB_ContactType.EMAIL)
					contactItems.add(getString(R.string.contact_mail));
				else
					contactItems.add(getString(R.string.contact_web));
			}
			
			ADialogBuilder.setItems(contactItems.toArray(new CharSequence[0]),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick (DialogInterface dialog, int which)
						{
							// Re-reads the contact by position and branches exactly like the label
							// loop, so a phone label dials and a mail label opens an email; any
							// type other than CELL, TEL or EMAIL is opened as a web page.
							RB_DataContact contact = m_InfoData.getContactAtIndex(which);
							RB_ContactType ctype = contact.getContactType();
							if (ctype == RB_ContactType.CELL    ||
								  ctype == RB_ContactType.TEL)
							{
								Tools.callPhoneNumber(InfoModuleActivity.this, contact.getValue());
							}
							else if (ctype == RB_ContactType.EMAIL)
								Tools.sendEmail(InfoModuleActivity.this, contact.getValue(), null, null);
							else
								Tools.openWebPage(InfoModuleActivity.this, contact.getValue());
						}
					});
		}
		else if (id == LINK_DIALOG_ID)
		{
			ADialogBuilder.setTitle(getString(R.string.contact_us));
			
			ArrayList<CharSequence> linkItems = new ArrayList<CharSequence>();
			
			// Titles are listed in URL index order, so the clicked position maps straight back
			// through getURLAtIndex in the listener.
			int count = m_InfoData.getURLCount();
			for (int i = 0; i < count; i++)
			{
				RB_UrlElement url = m_InfoData.getURLAtIndex(i);
				linkItems.add(url.getTitle());
			}
			
			ADialogBuilder.setItems(linkItems.toArray(new CharSequence[0]),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick (DialogInterface dialog, int which)
						{
							RB_UrlElement url = m_InfoData.getURLAtIndex(which);
							Tools.openWebPage(InfoModuleActivity.this, url.getURLValue());
						}
					});
		}
		
		return ADialogBuilder.create();
	}
	
	@Override
	protected int getXMLresourceID ()
	{
		return R.layout.info_module_activity;
	}
	
	@Override
	protected int getXMLmainLayoutID ()
	{
		return R.id.info_root_viewgroup;
	}
	
	@Override
	protected void displayLoadedData (RB_Data loadedData, RB_DataRequest dataRequest)
	{
		// The cast throws ClassCastException if the request delivered anything other than an
		// RB_InfoElement.
		m_InfoData = (RB_InfoElement)loadedData;
		
		AsynchronousImageView imgV = (AsynchronousImageView)findViewById(R.id.infos_image);
		imgV.setAdjustViewBounds(true);
		imgV.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		// Loads the element's own image, or a default one when it has none.
		imgV.loadImageFromURLString(m_InfoData.getImageURLOrDefaultIfNotFound());
		
		// sections are rendered as HTML in a WebView
		ui_WebView = (RB_WebView)findViewById(R.id.infos_section_list);
		// With 3 sections the builder below starts at 2100 chars and grows past that if needed;
		// with none it starts empty and the page gets an empty body.
		int sectionCount = m_InfoData.getSectionCount();
		
		// build data container (to avoid repetitive mallocs, we'll use calculated capacity according to the number of Elements)
		StringBuilder htmlBodyData = new StringBuilder(sectionCount * 700);
		
		// build cells
		String sectionRowFormat = getString(R.string.info_section_row);
		
		for (int i = 0; i < sectionCount; i++)
		{
			RB_Element sectionData = m_InfoData.getSectionAtIndex(i);
			// Each row passes the section index twice, along with the title and description, in
			// the order the info_section_row resource expects; section 2 passes 2, title, 2,
			// description.
			htmlBodyData.append(String.format(sectionRowFormat, i, sectionData.getTitle(), i, sectionData.getDescription()));
		}
		
		// load data into WebView
		String sectionPageFormat = getString(R.string.info_section_page);
		// The page format receives the current settings' element HTML color first and the
		// concatenated rows second.
		ui_WebView.loadHTML(String.format(sectionPageFormat, SettingsManager.GetInstance().getCurrentSettings().getElementHTMLColor(), htmlBodyData));
		
		// Support for gradient borders
		ui_WebView.setVerticalFadingEdgeEnabled(true);
		
		
		RB_Button infoButton = (RB_Button)findViewById(R.id.infos_contact_button);
		// Buttons are hidden with GONE rather than INVISIBLE, so an element without contacts or
		// links frees their space in the layout.
		if (m_InfoData.hasContact())
			infoButton.setVisibility(View.VISIBLE);
		else
			infoButton.setVisibility(View.GONE);
		
		RB_Button linksButton = (RB_Button)findViewById(R.id.infos_links_button);
		if (m_InfoData.hasURL())
			linksButton.setVisibility(View.VISIBLE);
		else
			linksButton.setVisibility(View.GONE);
	}
	
	// ----------------------------------------------------------------------------------------------------------------///
	// Calls
	// ----------------------------------------------------------------------------------------------------------------///
	public void contactButtonPressed (View v)
	{
		// Opens the contact dialog; needs displayLoadedData to have run, because the dialog reads
		// m_InfoData.
		showDialog(CONTACT_DIALOG_ID);
	}
	
	public void linkButtonPressed (View v)
	{
		showDialog(LINK_DIALOG_ID);
	}
	
	// ----------------------------------------------------------------------------------------------------------------///
	// ListAdapter delegate
	// ----------------------------------------------------------------------------------------------------------------///
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount ()
	{
		// Adapter size follows the section count; it dereferences m_InfoData, so it must not be
		// called before the data has loaded.
		return m_InfoData.getSectionCount();
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem (int position)
	{
		return null;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId (int position)
	{
		// Positions double as ids, which lets hasStableIds report true as long as the sections
		// keep their order.
		return position;
	}
	
	@Override
	public int getItemViewType (int position)
	{
		return 1;
	}
	
	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		SectionViewHolder holder;
		
		// reuse the view if possible
		if (convertView == null)
		{
			// New cells take the background and separator colors from the settings current at
			// inflation; recycled cells keep those colors and only get their texts replaced.
			holder = new SectionViewHolder();
			
			AppSettings Settings = SettingsManager.GetInstance().getCurrentSettings();
			convertView = LayoutInflater.from(this).inflate(R.layout.information_cell, null);
			convertView.setBackgroundColor(Settings.getBackgroundColor());
			
			holder.separator = (TextView)convertView.findViewById(R.id.separator);
			holder.separator.setBackgroundColor(Settings.getElementsColor());
			holder.text = (TextView)convertView.findViewById(R.id.infos_cell_text);
			
			// Storing the holder as the tag lets a recycled view skip the findViewById lookups.
			convertView.setTag(holder);
		}
		else
		{
			holder = (SectionViewHolder)convertView.getTag();
		}
		
		// get actual data
		RB_BasicElement rowDesc = m_InfoData.getSectionAtIndex(position);
		
		// The separator view carries the section title and the text view its description.
		holder.separator.setText(rowDesc.getTitle());
		holder.text.setText(rowDesc.getDescription());
		
		return convertView;
	}
	
	@Override
	public int getViewTypeCount ()
	{
		return 1;
	}
	
	@Override
	public boolean hasStableIds ()
	{
		return true;
	}
	
	@Override
	public boolean isEmpty ()
	{
		return false;
	}
	
	@Override
	public void registerDataSetObserver (DataSetObserver observer)
	{
		// no-op
	}
	
	@Override
	public void unregisterDataSetObserver (DataSetObserver observer)
	{
		// no-op
	}
	
	@Override
	public boolean areAllItemsEnabled ()
	{
		return true;
	}
	
	@Override
	public boolean isEnabled (int position)
	{
		return true;
	}
	
	// ----------------------------------------------------------------------------------------------------------------///
	// STRUCT
	private class SectionViewHolder
	{
		TextView separator;
		TextView text;
	}
}

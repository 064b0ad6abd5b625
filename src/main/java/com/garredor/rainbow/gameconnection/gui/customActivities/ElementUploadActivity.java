/*
 * Hosts the upload fragment for adding a child element under a parent element, and acts as that
 * fragment's source for the parent and its completion listener. The parent arrives as loaded data
 * in displayLoadedData, or from the saved state when the activity is recreated, and is handed to
 * the fragment to lay itself out. A finished upload shows a success toast and closes the activity;
 * a cancelled one just closes it.
 */
package com.garredor.rainbow.gameconnection.gui.customActivities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.gui.AbstractRemoteActivity;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;

public class ElementUploadActivity extends AbstractRemoteActivity implements
		ElementUploadFragment.ElementUploadFragmentProtocol
{
	public static final String ELEMENT_RESTORE_KEY = "element";
	public static int UPLOAD_PHOTO = 1;
	
	RB_Element _parentElement;

	ElementUploadFragment _uploadFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	
		// The fragment is looked up in the inflated layout and may be missing, which is why every
		// use checks for null.
		_uploadFragment = (ElementUploadFragment)getSupportFragmentManager().findFragmentById(R.id.upload_fragment);
		
		// A saved element is replayed through displayLoadedData with no request, so the fragment
		// is laid out for it again.
		if(savedInstanceState != null)
		{
			RB_Element previouslyLoadedData = (RB_Element) savedInstanceState.getSerializable(ELEMENT_RESTORE_KEY);
			if(previouslyLoadedData != null)
			{
				displayLoadedData(previouslyLoadedData, null);
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		outState.putSerializable(ELEMENT_RESTORE_KEY, _parentElement);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		// This runs after onCreate and reads the same key, setting the parent element a second
		// time.
		_parentElement = (RB_Element)savedInstanceState.getSerializable(ELEMENT_RESTORE_KEY);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The location settings dialog is started for this activity, so its result is handed on
		// to the fragment that asked for it.
		if(requestCode == ElementUploadFragment.REQUEST_CHECK_SETTINGS && _uploadFragment != null)
			_uploadFragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected int getXMLresourceID() {
		return R.layout.activity_element_upload;
	}

	@Override
	protected int getXMLmainLayoutID() {
		return R.id.container;
	}

	@Override
	protected void displayLoadedData(RB_Data loadedData, RB_DataRequest dataRequest) 
	{
		// Loaded data of any other type is ignored.
		if(loadedData instanceof RB_Element)
		{
			_parentElement = (RB_Element)loadedData;
			
			if(_uploadFragment != null)
				_uploadFragment.layoutForParentElement(_parentElement);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// START ElementUploadFragmentProtocol ///////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////

	@Override
	public RB_Element getParentElement() 
	{
		return _parentElement;
	}

	@Override
	public void childElementWasUploaded() 
	{
		Toast.makeText(this, R.string.photo_upload_send_result_success_message, Toast.LENGTH_LONG).show();
		// The parent is cleared before finishing, so a state save during shutdown stores null
		// under the restore key.
		_parentElement = null;
		finish();
	}

	@Override
	public void elementUploadCancelled()
	{
		// Cancelling closes the activity without a message and without changing the parent
		// element.
		finish();
	}
}

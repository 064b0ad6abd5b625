/*
 * Hosts the upload-result fragment and hands the launching intent's extras to it in onStart, which
 * makes the fragment build and save the element. It also acts as that fragment's upload protocol:
 * the fragment's finish button ends up here, closing the activity with RESULT_OK or
 * RESULT_CANCELED for the caller. Preference reads and writes are forwarded to Tools with this
 * activity as context.
 */
package com.garredor.rainbow.gameconnection.gui.customActivities;

import android.app.Activity;
import android.os.Bundle;

import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;

public class ElementUploadResultActivity extends Activity implements ElementUploadFragment.ElementUploadFragmentProtocol
{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_element_upload_result);

	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Done in onStart rather than onCreate because the fragment's views exist by then; with no
		// extras nothing is created or saved, and a later start saves nothing again.
		Bundle extras = this.getIntent().getExtras();
		if (extras != null)
		{
			// The fragment is found by its id in the inflated layout, and the cast assumes that
			// layout places this fragment type there.
			ElementUploadResultActivityFragment resultFragment = (ElementUploadResultActivityFragment) getFragmentManager().findFragmentById(R.id.fragment);
			resultFragment.handleArguments(extras);
		}

	}

	@Override
	public RB_Element getParentElement()
	{
		return null;
	}
	@Override
	public void childElementWasUploaded()
	{
		this.setResult(RESULT_OK);
		this.finish();
	}
	@Override
	public void elementUploadCancelled()
	{
		this.setResult(RESULT_CANCELED);
		this.finish();
	}

	@Override
	public String getPreferenceValueForKey(String preferenceKey)
	{
		return Tools.getPreferenceValueForKey(preferenceKey, this);
	}
	@Override
	public void setPreferenceValue(String preferenceKey, String value)
	{
		Tools.setPreferenceValue(preferenceKey, value, this);
	}
}

/*
 * Shows the outcome of saving one new element. handleArguments builds the element from the intent
 * extras, fills the title, description and photo views, and calls save. The fragment is passed to
 * DataObjectManager as the new element's observer. Its callbacks then drive the progress bar and
 * status label, and replace the texts with a success or error message. The finish button reports
 * to the host activity, which onAttach casts to the upload protocol: a still-dirty element is
 * reported as cancelled and a clean one as uploaded.
 */
package com.garredor.rainbow.gameconnection.gui.customActivities;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garredor.rainbow.api.retriever.DataObjectManager;
import com.garredor.rainbow.api.retriever.DataObjectObserver;
import com.garredor.rainbow.api.system_interfaces.SettingsProtocol;
import com.garredor.rainbow.api.types.DataObject;
import com.garredor.rainbow.api.types.Element;
import com.garredor.rainbow.api.types.User;
import com.garredor.rainbow.api.user_management.UserManager;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;

public class ElementUploadResultActivityFragment extends Fragment implements DataObjectObserver, SettingsProtocol, View.OnClickListener
{
	private static final String TAG = "ElementUploadResultActivityFragment";
	/**
	 * Keys under which the caller puts the element's fields into the intent extras;
	 * handleArguments reads each one.
	 */
	public static String	ELEMENT_TO_UPLOAD_TITLE_KEY = "ELEMENT_TO_UPLOAD_TITLE";
	public static String	ELEMENT_TO_UPLOAD_PARENT_ID_KEY = "ELEMENT_TO_UPLOAD_PARENT_ID";
	public static String	ELEMENT_TO_UPLOAD_DESCRIPTION_KEY = "ELEMENT_TO_UPLOAD_DESCRIPTION";
	public static String	ELEMENT_TO_UPLOAD_IMG_URL_KEY = "ELEMENT_TO_UPLOAD_IMG_URL";
	public static String	ELEMENT_TO_UPLOAD_LOCATION_KEY = "ELEMENT_TO_UPLOAD_LOCATION";

	/**
	 * Null until handleArguments gets an element from DataObjectManager; once non-null it is never
	 * replaced.
	 */
	private Element _element;
	private ElementUploadFragment.ElementUploadFragmentProtocol _elementUploadDelegate;

	private TextView ui_title;
	private TextView ui_description;
	private ImageView ui_imageView;
	private TextView ui_statusTitle;
	private Button ui_finishButton;
	private ProgressBar ui_progressView;

	public ElementUploadResultActivityFragment() {
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		if (_element != null) {
			// Stops element callbacks from reaching this fragment and its views once it leaves the
			// activity.
			_element.removeObserver(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setRetainInstance(false);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View fragmentView = inflater.inflate(R.layout.fragment_element_upload_result, container, false);

		ui_progressView = (ProgressBar) fragmentView.findViewById(R.id.upload_progress_bar);
		ui_title = (TextView) fragmentView.findViewById(R.id.element_upload_title);
		ui_description = (TextView) fragmentView.findViewById(R.id.element_upload_description);
		ui_finishButton = (Button) fragmentView.findViewById(R.id.element_upload_close_button);
		ui_statusTitle = (TextView) fragmentView.findViewById(R.id.element_upload_status);
		ui_imageView = (ImageView) fragmentView.findViewById(R.id.img_photo_preview);

		ui_finishButton.setOnClickListener(this);

		return fragmentView;
	}
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The host activity must implement the upload protocol, otherwise this cast throws
		// ClassCastException.
		_elementUploadDelegate = (ElementUploadFragment.ElementUploadFragmentProtocol) activity;
	}

	public void handleArguments(Bundle extras)
	{
		// Only the first call builds and saves the element; a later start keeps showing that one.
		if (extras != null && _element == null)
		{
			_element = DataObjectManager.GetInstance().createDataOfType(Element.class, this);
			if (_element != null)
			{
				// A missing parent id reads as 0, and a missing title or description as the empty
				// string.
				_element.setParentId(extras.getInt(ELEMENT_TO_UPLOAD_PARENT_ID_KEY));
				String title = extras.getString(ELEMENT_TO_UPLOAD_TITLE_KEY, "");
				_element.setTitle(title);
				ui_title.setText(title);
				String description = extras.getString(ELEMENT_TO_UPLOAD_DESCRIPTION_KEY, "");
				_element.setDescription(description);
				ui_description.setText(description);
				String imgPath = extras.getString(ELEMENT_TO_UPLOAD_IMG_URL_KEY);
				// The path is stored on the element only when the file decodes, so an unreadable
				// image is not attached and the view keeps its previous content.
				if (imgPath != null && imgPath.length() > 0)
				{
					// 120 dip, converted to pixels for this screen, is passed as both the
					// requested width and height of the decoded preview.
					int sizePixels = Tools.getPixelsFromDip(120, getActivity());
					Bitmap img = Tools.decodeSampledBitmapFromFile(imgPath, sizePixels, sizePixels);
					if (img != null)
					{
						ui_imageView.clearColorFilter();
						ui_imageView.setImageBitmap(img);
						_element.setImageUrl(imgPath);
					}
				}
				Location elemLocation = extras.getParcelable(ELEMENT_TO_UPLOAD_LOCATION_KEY);
				if (elemLocation != null)
				{
					// The platform Location is copied into the API's own Location type, named by a
					// format string filled with the element's title.
					com.garredor.rainbow.api.types.Location rbLocation = new com.garredor.rainbow.api.types.Location();
					rbLocation.setName(getActivity().getString(R.string.element_upload_location_name_format, _element.getTitle()));
					rbLocation.setLongitude(elemLocation.getLongitude());
					rbLocation.setLatitude(elemLocation.getLatitude());

					_element.setLocation(rbLocation);
				}
				User user = UserManager.getCurrentUser(this);
				_element.setUser(user);

				// Every field must be set before this call, because saving starts the network
				// operation that the observer callbacks below report on.
				_element.save();
			}

		}
	}

	private void successfullNetworkOperation()
	{
		displayMessage(getString(R.string.element_upload_send_result_success_title), getString(R.string.element_upload_send_result_success_message));
		endOfNetworkOperation();
	}
	/**
	 * Success and both error paths share this step, which hides the progress bar, enables the
	 * finish button and clears the status label.
	 */
	private void endOfNetworkOperation()
	{
		ui_progressView.setVisibility(View.INVISIBLE);
		ui_finishButton.setEnabled(true);
		ui_statusTitle.setText("");
	}
	@Override
	public void dataObjectWasUpdated(DataObject object)
	{
		// Only this element reaching a non-dirty state counts as a finished upload; updates for
		// other objects or while still dirty are ignored.
		if (object == _element && !object.isDirty())
		{
			successfullNetworkOperation();
		}
	}

	private void displayMessage(String title, String message)
	{
		ui_title.setText(title);
		ui_description.setText(message);
	}
	@Override
	public void dataObjectDoesNotExist(DataObject object)
	{
		displayMessage(getString(R.string.element_upload_send_result_error_title), getString(R.string.element_upload_send_result_error_message));
		endOfNetworkOperation();
	}
	@Override
	public void dataObjectDataCouldNotBeLoaded(DataObject dataObject, int errorCode, String message)
	{
		displayMessage(getString(R.string.element_upload_send_result_error_title), getString(R.string.element_upload_send_result_error_message));
		endOfNetworkOperation();
	}
	@Override
	public void dataObjectStartedNetworkOperation(DataObject o)
	{
		ui_statusTitle.setText(R.string.element_upload_in_progress);
		ui_progressView.setVisibility(View.VISIBLE);
		ui_progressView.setProgress(0);
	}
	@Override
	public void dataObjectNetworkProgressChanged(DataObject dataObject, float progress)
	{
		// The fraction is scaled to the bar's 0 to 100 range and truncated, so 0.375 becomes 37.
		ui_progressView.setProgress((int)(progress * 100.0));
	}

	@Override
	public String getPreferenceValueForKey(String preferenceKey)
	{
		return Tools.getPreferenceValueForKey(preferenceKey, getActivity());
	}

	@Override
	public void setPreferenceValue(String preferenceKey, String value)
	{
		Tools.setPreferenceValue(preferenceKey, value, getActivity());
	}

	@Override
	public void onClick(View view)
	{
		if (view == ui_finishButton)
		{
			// A still-dirty element makes the host receive a cancellation; a clean one gets the
			// uploaded callback, which the host activity turns into RESULT_OK.
			if(_element.isDirty())
			{
				_elementUploadDelegate.elementUploadCancelled();
			}
			else
			{
				_elementUploadDelegate.childElementWasUploaded();
			}
		}
	}
}

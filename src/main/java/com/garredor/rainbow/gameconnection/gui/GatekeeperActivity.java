package com.garredor.rainbow.gameconnection.gui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.retriever.DataHandlerDelegate;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataManager;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;

/** Gatekeeper asks the user to enter a password to access the App,
 * or to register by entering its email and name.
 */
public class GatekeeperActivity extends Activity implements DataHandlerDelegate
{
	private EditText	ui_codeTextView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{ 
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.gatekeeper_layout);
		
		// Add a listener to the text field, to enable password check.
		this.getCodeTextView().addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{}
			
			@Override
			public void afterTextChanged(Editable s) 
			{ 
				// Checking starts only once the input reaches the expected length, and the
				// comparison ignores case. On a mismatch the field is cleared, which fires this
				// watcher again with an empty text.
				CharSequence userEnteredCode = getCodeTextView().getText();
				// getMasterPassword() is used without a null check, so a null value here throws.
				String expectedCode = SettingsManager.GetInstance().getMainSettings().getMasterPassword();
				
				if (userEnteredCode != null)
				if (expectedCode.length() == userEnteredCode.length())
				{
					if (expectedCode.equalsIgnoreCase(userEnteredCode.toString()))
					{
						codeWasEnteredCorrectly();
					}
					else
					{
						codeWasEnteredIncorrectly();
					}
				}
			}
			});
	}
	
	private EditText getCodeTextView()
	{
		if (ui_codeTextView == null) {
			ui_codeTextView = (EditText) findViewById(R.id.gatekeeper_input_code);
		}
		
		return ui_codeTextView;
	}
	
	/** The user pressed the register button, we check the entered name and email and send the registration request. */
	public void registerUser(View sender)
	{
		EditText nameTF = (EditText)findViewById(R.id.gatekeeper_input_register_name);
		EditText emailTF = (EditText)findViewById(R.id.gatekeeper_input_register_email);
		
		String emailEntered = emailTF.getText().toString();
		String nameEntered = nameTF.getText().toString();
		
		boolean valuesOK = true;
		// getText().toString() never yields null. On an error the field shows the error text,
		// which is not taken as a name.
		if (nameEntered != null && nameEntered.length() > 0 && !nameEntered.equals(getString(R.string.gatekeeper_name_error)))
		{
			nameTF.setTextColor(Color.BLACK);
		}
		else
		{
			nameTF.setText(R.string.gatekeeper_name_error);
			nameTF.setTextColor(Color.RED);
			valuesOK = false;
		}
		
		// Check if the email is well formatted, display an error if that's not the case.
		if (!Tools.isEmailAdress(emailEntered))
		{
			emailTF.setTextColor(Color.RED);
			valuesOK = false;
		}
		else
		{
			emailTF.setTextColor(Color.BLACK);
		}
		
		// send the request to the server if everything is OK
		if (valuesOK)
		{
			// The activity receives the DataHandlerDelegate callbacks;
			// downloadHasStartedForRequest disables the form until the request ends.
			RB_DataManager.getInstance().registerAppUser(nameEntered, emailEntered, this);
		}
	}
	
	private void codeWasEnteredCorrectly()
	{
		// pass to the next screen :
    	Intent intent = new Intent(this, RainbowActivity.class);
    	// The saved password is stored after startActivity, and this gatekeeper stays in the back
    	// stack.
    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	
    	// start RainBow top level activity.
    	startActivity(intent);

    	// remember for the next successful access
    	SettingsManager.GetInstance().getUserSettings().saveEnteredMasterPassword(getCodeTextView().getText().toString());
	}
	
	private void codeWasEnteredIncorrectly()
	{
		(findViewById(R.id.gatekeeper_label_code_error)).setVisibility(View.VISIBLE);
		// Clearing the field re-runs afterTextChanged with empty text, which ends at the length
		// check.
		getCodeTextView().setText("");
	}
	
	private void downloadFinished()
	{
		(findViewById(R.id.gatekeeper_input_register_name)).setEnabled(true);
		(findViewById(R.id.gatekeeper_input_register_email)).setEnabled(true);
		(findViewById(R.id.gatekeeper_progress_bar)).setVisibility(View.GONE);
	}
	
	/**********************************************************************************************/
	/** DATA HANDLER DELEGATE IMPLEMENTATION **/
	@Override
	public void foundData(RB_Data data, RB_DataRequest dataRequest) 
	{}
	
	@Override
	public void foundLocalCachedData(RB_Data localData, RB_DataRequest dataRequest) 
	{
		// void
	}
	
	@Override
	public void downloadHasStartedForRequest(RB_DataRequest dataRequest) 
	{
		(findViewById(R.id.gatekeeper_input_register_name)).setEnabled(false);
		(findViewById(R.id.gatekeeper_input_register_email)).setEnabled(false);
		(findViewById(R.id.gatekeeper_progress_bar)).setVisibility(View.VISIBLE);
	}
	
	@Override
	public void downloadProgressChangedTo(float currentProgress, RB_DataRequest dataRequest) 
	{
		// void
	}
	
	@Override
	public void downloadHasSucceeded(RB_Data receivedData, RB_DataRequest dataRequest) 
	{
		Toast.makeText(this, R.string.gatekeeper_register_request_confirmed, Toast.LENGTH_LONG).show();
		this.downloadFinished();
	}
	
	@Override
	public void downloadedDataIsTheSameAsCachedOne(RB_Data receivedData, RB_DataRequest dataRequest) 
	{
		// A response identical to the cached one is treated as a confirmed registration.
		downloadHasSucceeded(receivedData, dataRequest);
	}
	
	@Override
	public void downloadHasFailedWithMessage(String errMsg, RB_DataRequest dataRequest) 
	{
		Toast.makeText(this, R.string.gatekeeper_register_request_failed, Toast.LENGTH_LONG).show();
		this.downloadFinished();
	}
}

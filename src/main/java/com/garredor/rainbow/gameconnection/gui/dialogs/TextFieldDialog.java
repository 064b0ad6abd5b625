package com.garredor.rainbow.gameconnection.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.garredor.rainbow.api.settings_management.SettingsManager;

/**
 * Asks for the app token to display, in a text field prefilled with the current one; OK stores
 * the entered text as the custom app token.
 */
public class TextFieldDialog extends DialogFragment
{
	private static final String MESSAGE_KEY = "message";
	private static final String PREFILLED_TEXT_KEY = "prefilledText";

	/**
	 * Call before show, like setMessage; both are kept in the arguments so they survive a
	 * re-creation.
	 */
	public void setPrefilledText(String text)
	{
		getOrCreateArguments().putString(PREFILLED_TEXT_KEY, text);
	}

	public void setMessage(String message)
	{
		getOrCreateArguments().putString(MESSAGE_KEY, message);
	}

	/**
	 * Both setters write into one bundle, created on first use, so calling one setter does not
	 * drop what the other stored.
	 */
	private Bundle getOrCreateArguments()
	{
		Bundle arguments = getArguments();
		if (arguments == null)
		{
			arguments = new Bundle();
			setArguments(arguments);
		}
		return arguments;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// No setter called leaves no arguments, i.e. an empty field and no message.
		Bundle arguments = (getArguments() != null) ? getArguments() : new Bundle();

		// Final because the OK listener reads the field only when the button is clicked.
		final EditText textField = new EditText(getActivity());
		// Keeps the token on one line, so Enter does not add a line break to it.
		textField.setSingleLine(true);
		textField.setText(arguments.getString(PREFILLED_TEXT_KEY));

		return new AlertDialog.Builder(getActivity())
				.setMessage(arguments.getString(MESSAGE_KEY))
				.setView(textField)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Stores whatever the field holds when OK is pressed; Cancel stores
						// nothing.
						SettingsManager.GetInstance().setCustomAppToken(textField.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}

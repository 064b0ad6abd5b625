package com.garredor.rainbow.gameconnection.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows a message with an OK button that closes it.
 */
public class ErrorDialog extends DialogFragment
{
	private static final String MESSAGE_KEY = "message";

	/**
	 * Call before show; the message is kept in the arguments so it survives a re-creation.
	 */
	public void setMessage(String message)
	{
		// Each call replaces the arguments with a new bundle, so only the last message set is
		// kept.
		Bundle arguments = new Bundle();
		arguments.putString(MESSAGE_KEY, message);
		setArguments(arguments);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// With no setMessage call there are no arguments, and the dialog shows no message instead
		// of failing.
		String message = (getArguments() != null) ? getArguments().getString(MESSAGE_KEY) : null;

		return new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}

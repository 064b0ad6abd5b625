/*
 * Shows the signed-in user's account details and offers disconnect, password reset and account
 * deletion. The activity hosts a single fragment. It answers preference reads and writes by
 * passing them to Tools with itself as the context. The fragment casts its activity to
 * SettingsProtocol to reach the UserManager, and on view creation asks it to check the current
 * user. Only a valid user fills the email and name fields. Every other check result, as well as
 * disconnect and delete, finishes the activity.
 */
package com.garredor.rainbow.gameconnection.gui.UserManagement;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garredor.rainbow.api.system_interfaces.SettingsProtocol;
import com.garredor.rainbow.api.types.User;
import com.garredor.rainbow.api.user_management.UserManager;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;

public class UserAccountActivity extends FragmentActivity implements SettingsProtocol {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_acount);

        // The fragment is added only on a fresh start; after a recreation the fragment manager
        // restores the earlier fragment, and adding it again would put a second copy in the
        // container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    /*******************************************************************************
     *******************************************************************************
     *** SETTINGS PROTOCOL     *****************************************************
     *******************************************************************************
     *******************************************************************************/

    /**
     * Retrieve the value for the key
     * @param key the key for which to retrieve the value
     * @return the value for the key or null if none was set
     */
    @Override
    public String getPreferenceValueForKey(String key) {
        // Passes this activity as the context, which is what lets the fragment cast getActivity()
        // to SettingsProtocol for UserManager.Get.
        return Tools.getPreferenceValueForKey(key, this);
    }

    /**
     * Set the new value for the key
     * @param key the key of the value
     * @param data the data or NULL if no data should be set
     */
    @Override
    public void setPreferenceValue(String key, String data) {
        Tools.setPreferenceValue(key, data, this);
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment implements UserManager.UserManagerProtocol, View.OnClickListener {

        EditText _email;
        EditText _firstname;
        EditText _lastname;
        Button _deleteAccountButton;
        Button _resetPasswordButton;
        Button _disconnectButton;

        /**
         * Assigned only in validUserWasFound; the reset-password and delete buttons act on this
         * reference, so they depend on that callback having run before the click.
         */
        private User _user;

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_user_acount, container, false);

            _email = (EditText) rootView.findViewById(R.id.user_connect_tf_email);
            _firstname = (EditText) rootView.findViewById(R.id.user_connect_tf_firstname);
            _lastname = (EditText) rootView.findViewById(R.id.user_connect_tf_lastname);

            _deleteAccountButton = (Button) rootView.findViewById(R.id.user_account_delete_account_button);
            _deleteAccountButton.setOnClickListener(this);
            _resetPasswordButton = (Button) rootView.findViewById(R.id.user_connect_reset_password_button);
            _resetPasswordButton.setOnClickListener(this);
            _disconnectButton = (Button) rootView.findViewById(R.id.user_account_disconnect_button);
            _disconnectButton.setOnClickListener(this);

            // Starts the user check that ends in one of the protocol callbacks below; the text
            // fields are bound above first because validUserWasFound writes into them.
            UserManager.Get((SettingsProtocol)getActivity()).checkCurrentUser(this);

            return rootView;
        }


        /*******************************************************************************
         *** USER MANAGER LOGIN PROTOCOL     ********************************************
         *******************************************************************************/
        @Override
        public void validUserWasFound(User user) {
            _user = user;
            _email.setText(_user.getEmail());
            _firstname.setText(_user.getFirstname());
            _lastname.setText(_user.getLastname());
        }

        /**
         * A user without a stored password, a pending user and a disconnected user all get the
         * same handling as no user at all, so the account screen closes.
         */
        @Override
        public void validUserWasFoundButMissingPassword(User user) {
            noUserWasFound();
        }

        @Override
        public void pendingUserWasFound(User user) {
            noUserWasFound();
        }

        @Override
        public void noUserWasFound() {
            // Closing the host activity is the only exit path here, shared by every outcome other
            // than a fully valid user.
            getActivity().finish();
        }

        @Override
        public void userWasDisconnected(User user) {
            noUserWasFound();
        }

        /*******************************************************************************
         * BUTTON DELEGATE METHODS    **************************************************
         *******************************************************************************/
        @Override
        public void onClick(View view) {
            // The buttons are told apart by comparing the clicked view's reference with the views
            // bound in onCreateView.
            if (view == _disconnectButton) {
                UserManager.Get((SettingsProtocol)getActivity()).disconnectCurrentUser();
                noUserWasFound();
            } else if (view == _resetPasswordButton) {
                _user.resetPassword();
                Toast.makeText(getActivity(), R.string.user_account_password_reset_confirmation, Toast.LENGTH_LONG).show();
            } else if (view == _deleteAccountButton) {
                // Delete disconnects the current user first, then deletes through the _user
                // reference kept by this fragment, then closes the screen.
                UserManager.Get((SettingsProtocol)getActivity()).disconnectCurrentUser();
                _user.delete();
                noUserWasFound();
            }
        }
    }

}

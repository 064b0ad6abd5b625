/*
 * Drives a combined register-and-login form whose layout follows a small status machine. On each
 * resume it asks the UserManager, reached through the host as SettingsProtocol, to check the
 * current user. The result either hands a valid user that is not flagged local-only to the host,
 * or draws the form from a user object that is usually kept in _user. Submit copies the fields
 * into that user and then does one of two things. It either saves the user, after which updates
 * arrive through the observer callbacks, or, when ready to log in, compares the MD5 of the typed
 * password with the user's stored hash. The host must implement UserConnectFragmentProtocol, which
 * onAttach enforces.
 */
package com.garredor.rainbow.gameconnection.gui.UserManagement;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garredor.rainbow.api.retriever.DataObjectObserver;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.api.system_interfaces.SettingsProtocol;
import com.garredor.rainbow.api.types.DataObject;
import com.garredor.rainbow.api.types.User;
import com.garredor.rainbow.api.user_management.UserManager;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.gui.customViews.RB_Button;

public class UserConnectFragment extends Fragment implements DataObjectObserver, UserManager.UserManagerProtocol, View.OnClickListener {

    /**
     * NoUser and NetworkError let the identity fields be edited, ReadyToLogin shows the password
     * field and the reset button, and WaitingValidation shows neither the submit button nor the
     * password field.
     */
    enum UserConnectStatus {
        NoUser, WaitingValidation, ReadyToLogin, NetworkError, SendingData
    }

    private User _user;
    /**
     * Rewritten by every layoutForStatus call; submit reads it to choose between saving and
     * checking the password, and validUserWasFoundButMissingPassword reads it to skip redrawing.
     */
    private UserConnectStatus _currentStatus = UserConnectStatus.NoUser;
    /**
     * Set in onAttach; serves both as the target of userDidConnect and as the SettingsProtocol
     * handed to UserManager.Get.
     */
    private UserConnectFragmentProtocol _delegate;

    TextView _title;
    TextView _status;
    TextView _error;
    EditText _email;
    EditText _firstname;
    EditText _lastname;
    EditText _password;
    RB_Button _submitButton;
    RB_Button _resetPasswordButton;

    /**************************************************************************************
     *** LIFECYCLE ************************************************************************
     **************************************************************************************/

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen re-evaluates the stored user and may
        // redraw the form or hand off to the host.
        UserManager.Get(_delegate).checkCurrentUser(this);
    }

    /**************************************************************************************
     *** USER MANAGER DELEGATE METHODS ****************************************************
     **************************************************************************************/
    @Override
    public void validUserWasFound(User user) {
        // A user flagged as existing only locally is not reported to the host, so the form stays
        // as it is.
        if (!user.existsOnlyLocally()) {
            _delegate.userDidConnect(user);
        }
    }

    @Override
    public void pendingUserWasFound(User user) {
        // The pending user is only displayed; it is neither stored in _user nor observed.
        updateDisplayForUser(user);
    }

    @Override
    public void validUserWasFoundButMissingPassword(User user) {
        // Once the form is in ReadyToLogin, later checks such as the one on resume leave _user,
        // its observer registration and the display untouched.
        if (_currentStatus != UserConnectStatus.ReadyToLogin) {
            _user = user;
            _user.addObserver(this);
            updateDisplayForUser(_user);
        }
    }

    @Override
    public void noUserWasFound() {
        // Replaces _user with the object UserManager returns for this fragment; if that user is
        // flagged local-only, updateDisplayForUser lays out the NoUser registration form.
        _user = UserManager.Get(_delegate).tryToCreateUserFor(this);
        updateDisplayForUser(_user);
    }

    @Override
    public void userWasDisconnected(User user) {
        noUserWasFound();
    }

    /**************************************************************************************
     *** FRAGMENT DELEGATE METHODS ********************************************************
     **************************************************************************************/
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Casting at attach time makes a host without the protocol fail at once with a
            // descriptive message, instead of at the first callback.
            _delegate = (UserConnectFragmentProtocol)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement UserConnectFragmentProtocol");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_connect, container, false);

        _title = (TextView) rootView.findViewById(R.id.user_connect_label_title);
        _status = (TextView) rootView.findViewById(R.id.user_connect_label_status);
        _error = (TextView) rootView.findViewById(R.id.user_connect_label_error);
        _email = (EditText) rootView.findViewById(R.id.user_connect_tf_email);
        _firstname = (EditText) rootView.findViewById(R.id.user_connect_tf_firstname);
        _lastname = (EditText) rootView.findViewById(R.id.user_connect_tf_lastname);
        _password = (EditText) rootView.findViewById(R.id.user_connect_tf_password);
        _submitButton = (RB_Button) rootView.findViewById(R.id.user_connect_submit_button);
        _submitButton.setOnClickListener(this);
        _resetPasswordButton = (RB_Button) rootView.findViewById(R.id.user_connect_reset_password_button);
        _resetPasswordButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops observing _user so later data updates no longer reach this fragment once its views
        // are gone.
        if (_user != null) _user.removeObserver(this);
    }

    /**************************************************************************************
     *** DATA OBJECT OBSERVER DELEGATE METHODS *******************************************
     **************************************************************************************/
    @Override
    public void dataObjectStartedNetworkOperation(DataObject dataObject) {

    }

    @Override
    public void dataObjectNetworkProgressChanged(DataObject dataObject, float percentage) {

    }

    @Override
    public void dataObjectWasUpdated(DataObject dataObject) {
        // Each update of an observed user, for example after save, recomputes the status from the
        // user and redraws the whole form.
        updateDisplayForUser((User)dataObject);
    }

    @Override
    public void dataObjectDoesNotExist(DataObject dataObject) {
        layoutForStatus(UserConnectStatus.NoUser);
    }

    @Override
    public void dataObjectDataCouldNotBeLoaded(DataObject dataObject, int status, String message) {
        // The error text is set before layoutForStatus runs, because that method shows the error
        // label only when the label already holds text.
        String msg = getString(R.string.network_error);
        _error.setText(msg);
        layoutForStatus(UserConnectStatus.NetworkError);
    }


    /**************************************************************************************
     *** UI METHODS **********************************************************************
     **************************************************************************************/
    private void updateDisplayForUser(User user) {
        // Example: a user not flagged local-only with status Accepted fills the fields and yields
        // ReadyToLogin, and PendingApproval yields WaitingValidation. Any other status, or a
        // local-only user, yields NoUser and leaves the fields as they were.
        UserConnectStatus newStatus = UserConnectStatus.NoUser;
        if (!user.existsOnlyLocally()) {
            // fill the fields
            _email.setText(user.getEmail());
            _firstname.setText(user.getFirstname());
            _lastname.setText(user.getLastname());

            switch (user.getStatus()) {
                case Accepted:
                    newStatus = UserConnectStatus.ReadyToLogin;
                    break;
                case PendingApproval:
                    newStatus = UserConnectStatus.WaitingValidation;
                    break;
            }
        }

        layoutForStatus(newStatus);
    }

    private void layoutForStatus(UserConnectStatus status) {
        // Stored first because every step below, and later clicks, read _currentStatus rather than
        // the parameter.
        _currentStatus = status;

        // show login details
        if (_currentStatus == UserConnectStatus.ReadyToLogin) {
            _password.setVisibility(View.VISIBLE);
            _resetPasswordButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the password field's space in the layout, while GONE removes the
            // reset button entirely.
            _password.setVisibility(View.INVISIBLE);
            _resetPasswordButton.setVisibility(View.GONE);
        }

        // should the user edit email-, first- and lastname?
        boolean shouldEdit = false;
        if (_currentStatus == UserConnectStatus.NoUser || _currentStatus == UserConnectStatus.NetworkError) {
            shouldEdit = true;
        }

        // is the submit button shown?
        if (shouldEdit || _currentStatus == UserConnectStatus.ReadyToLogin) {
            // The submit button shows in NoUser, NetworkError and ReadyToLogin and hides in
            // WaitingValidation and SendingData.
            _submitButton.setVisibility(View.VISIBLE);
        } else {
            _submitButton.setVisibility(View.GONE);
        }

        _email.setEnabled(shouldEdit);
        _firstname.setEnabled(shouldEdit);
        _lastname.setEnabled(shouldEdit);

        // set the texts
        String appName = SettingsManager.GetInstance().getCurrentSettings().getEventName();
        // NetworkError and SendingData have no case, so the title, status and submit label keep
        // whatever texts they had before.
        switch (_currentStatus) {
            case NoUser:
                _title.setText(getString(R.string.user_register_arrival_title));
                _status.setText(getString(R.string.user_register_arrival_status, appName));
                _submitButton.setText((getString(R.string.user_register_arrival_submit_title)));
                break;
            case WaitingValidation:
                _title.setText((getString(R.string.user_register_waiting_title)));
                _status.setText(getString(R.string.user_register_waiting_status));
                break;
            case ReadyToLogin:
                _title.setText((getString(R.string.user_login_title)));
                // The login status uses the email of _user, not the user passed to
                // updateDisplayForUser, so _user must be set before ReadyToLogin is laid out.
                _status.setText((getString(R.string.user_login_status, appName, _user.getEmail())));
                _submitButton.setText((getString(R.string.user_login_submit_title)));
                break;
        }

        // Error visibility is derived from the label's text, so callers control it by setting or
        // clearing that text before the layout pass.
        if (_error.getText().length() > 0) _error.setVisibility(View.VISIBLE);
        else _error.setVisibility(View.GONE);

    }

    private void resetPasswordButtonClicked() {
        _user.resetPassword();
        Toast.makeText(getActivity(), R.string.user_account_password_reset_confirmation, Toast.LENGTH_LONG).show();
    }

    private void submitButtonClicked() {
        if (_user != null) {
            // Clears any earlier error before a new attempt, so the next layout pass hides the
            // error label.
            _error.setText("");
            // set the values
            _user.setApplication_id(SettingsManager.GetInstance().getMainSettings().getAppId());
            _user.setEmail(_email.getText().toString());
            _user.setFirstname(_firstname.getText().toString());
            _user.setLastname(_lastname.getText().toString());

            // In ReadyToLogin the field values are copied onto the user but not saved; only the
            // password is checked.
            if (_currentStatus == UserConnectStatus.ReadyToLogin) {
                checkForEnteredPassword();
            } else {
                _user.save();
            }
        }
    }

    private void checkForEnteredPassword() {
        String pw = _password.getText().toString();
        // Only hashes are compared: the typed text is hashed with Tools.getMD5FromString and
        // compared as a string with the hash stored on the user.
        String md5 = Tools.getMD5FromString(pw);

        if (md5.equals(_user.getMD5Password())) {
            // UserManager is told about the login before the host, since the host may finish this
            // activity or start another one in userDidConnect.
            UserManager.Get(_delegate).userLoggedInSuccessfully(_user);
            _delegate.userDidConnect(_user);
            _error.setVisibility(View.GONE);
            _error.setText("");
        } else {
            String errorMsg = getString(R.string.user_account_password_invalid);
            _error.setText(errorMsg);
            _error.setVisibility(View.VISIBLE);
        }

    }

    /*******************************************************************************
     * BUTTON DELEGATE METHODS    **************************************************
     *******************************************************************************/
    @Override
    public void onClick(View view) {
        // The buttons are told apart by reference to the RB_Button views bound in onCreateView.
        if (view == _submitButton) {
            submitButtonClicked();
        } else if (view == _resetPasswordButton) {
            resetPasswordButtonClicked();
        }
    }

    /**************************************************************************************
     *** INTERFACE ***********************************************************************
     **************************************************************************************/
    interface UserConnectFragmentProtocol extends SettingsProtocol {
        /**
         * Called once a user is confirmed, either by validUserWasFound for a user not flagged
         * local-only or after a matching password.
         */
        void userDidConnect(User user);
    }
}

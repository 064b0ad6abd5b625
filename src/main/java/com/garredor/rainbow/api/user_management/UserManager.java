/*
 * Holds the signed-in user in a process-wide singleton and reports the user's state to a delegate.
 * On creation it reads the saved user id from UserSettings and asks DataObjectManager for that
 * User, registering itself as the observer. Update callbacks then replace the current user and run
 * the status check again. checkCurrentUser stores the delegate and sorts the user by status and
 * password hash. Disconnecting clears the saved id and hash. The id is saved only for users that
 * do not exist only locally.
 */
package com.garredor.rainbow.api.user_management;

import com.garredor.rainbow.api.retriever.DataObjectManager;
import com.garredor.rainbow.api.retriever.DataObjectObserver;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.api.settings_management.UserSettings;
import com.garredor.rainbow.api.system_interfaces.SettingsProtocol;
import com.garredor.rainbow.api.types.DataObject;
import com.garredor.rainbow.api.types.User;
import com.google.j2objc.annotations.ObjectiveCName;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UserManager implements DataObjectObserver {

	public interface UserManagerProtocol {

		public void noUserWasFound(); 
		public void validUserWasFound(@Nonnull User user); 
		public void pendingUserWasFound(@Nonnull User user); 
		public void validUserWasFoundButMissingPassword(@Nonnull User user); 
		public void userWasDisconnected(@Nonnull User user);
		
	}
	
	private static UserManager s_instance = null;
	
	private SettingsProtocol _settingsDelegate; 
	
	@ObjectiveCName("Get:")
	public static UserManager Get(SettingsProtocol settingsDelegate){ 
		// The instance is created once, but every call swaps in the given settings delegate, so
		// the most recent caller's delegate is the one used.
		if(s_instance == null)
			s_instance = new UserManager(settingsDelegate);
		
		s_instance._settingsDelegate = settingsDelegate;
		
		return s_instance;
	}
	
	// data members
	private UserManagerProtocol _delegate;
	private User _user;
	private UserCreationDelegate _userCreationDelegate; 
	
	private final UserSettings _userSettings;
	
	private UserManager(SettingsProtocol settingsDelegate) {
		_settingsDelegate = settingsDelegate;
		_userSettings = SettingsManager.GetInstance().getUserSettings();
		// Runs in the constructor, so the saved user is already requested before Get returns.
		reloadCurrentUser();
	}

	public int getCurrentUserId() {
		return _userSettings.getUserId();
	}

	@ObjectiveCName("getCurrentUser:")
	public static @Nullable User getCurrentUser(SettingsProtocol settingsDel){ 
		return Get(settingsDel).getUser();
	}
	
	private void reloadCurrentUser() {
		int userId = getCurrentUserId();

		// A saved id of 0 or below is skipped, which leaves _user null.
		if (userId > 0) {
			final User user = DataObjectManager.GetInstance().findDataOfType(
					User.class, userId, this);

			setCurrentUser(user);
		}
	}

	private void saveCurrentUserId(String userIdStr) {
		try {
			// A non-numeric string is ignored by the empty catch, and the saved id stays
			// unchanged.
			final int userId = Integer.parseInt(userIdStr);

			// we have to apply this as we only have a string and need an id
			_userSettings.setUserId(userId);
		} catch (NumberFormatException e) {
		}
	}

	public @Nullable User getUser() {
		return _user;
	}

	public User tryToCreateUserFor(DataObjectObserver observer) {
		// The new user is observed by this manager and by the caller's observer, and it becomes
		// current at once. Its id is saved only after existsOnlyLocally() turns false.
		User user = DataObjectManager.GetInstance().createDataOfType(
				User.class, this);
		user.addObserver(observer);

		setCurrentUser(user);

		return user;
	}

	public void userLoggedInSuccessfully(User user) {
		setCurrentUser(user);
		// processUser later compares the hash saved here against the user's own hash to decide
		// between a valid user and one missing a password.
		_userSettings.setUserMd5Password(user.getMD5Password());
	}

	private void setCurrentUser(User user) {
		// Only the replaced user stops being observed. No observer is added to the new user here,
		// so it is watched only if it was registered when it was found or created.
		if (_user != user) {
			if (_user != null)
				_user.removeObserver(this);

			_user = user;
		}

		// The id is saved again on every call, even for the same user, so settings pick up the id
		// once a user created locally exists remotely.
		if (_user != null && !_user.existsOnlyLocally()) {
			saveCurrentUserId(_user.getId() + "");
		}
	}

	public @ObjectiveCName("checkCurrentUserForDelegate:") void checkCurrentUser(
			@Nonnull UserManagerProtocol delegate) {
		_delegate = delegate;

		if (_user == null)
			_delegate.noUserWasFound();
		else {
			processUser();
			
			// a user still waiting for approval is reloaded to get its latest status
			User u = getUser();
			if (u != null && u.getStatus() == User.UserStatus.PendingApproval)
				u.reload();
		}
	}

	public void disconnectCurrentUser() {
		User user = _user;

		// Settings are cleared before the user is dropped, so the next reloadCurrentUser finds no
		// saved id.
		_userSettings.removeUserId();
		_userSettings.removeUserMd5Password();

		setCurrentUser(null);

		// told last, so a user the delegate creates in response stays the current one
		if (_delegate != null)
			_delegate.userWasDisconnected(user);
	}

	private void processUser() {
		if (_delegate != null && _user != null) {
			switch (_user.getStatus()) {
			case Accepted:
				// An Accepted user counts as valid only if its hash equals the one saved in
				// settings; a null hash is treated as missing.
				if (_user.getMD5Password() != null && _user.getMD5Password().equals(_userSettings.getUserMd5Password()))
					_delegate.validUserWasFound(_user);
				else
					_delegate.validUserWasFoundButMissingPassword(_user);
				break;

			case PendingApproval:
				_delegate.pendingUserWasFound(_user);
				break;

			case Denied:
				_delegate.noUserWasFound();
				break;

			default:
				// For Unknown status, a user whose isDirty() is true gets no callback at all;
				// otherwise it is reported as no user.
				if(_user.isDirty() == false)
					_delegate.noUserWasFound();
				break;
			}
		}
	}

	// DataObjectObserver protocol
	@Override
	public void dataObjectWasUpdated(DataObject object) {
		// The cast relies on this manager observing only User objects.
		setCurrentUser((User) object);
		processUser();
	}

	@Override
	public void dataObjectDoesNotExist(DataObject object) {
		// A user that no longer exists logs out the same way as an explicit disconnect, including
		// the userWasDisconnected callback.
		this.disconnectCurrentUser();
	}

	@Override
	public void dataObjectDataCouldNotBeLoaded(DataObject dataObject,
			int failureCode, String errorMsg) {
		// Load failures are only logged; the current user and the delegate stay as they are.
		Logger.getLogger("UserManager").log(Level.SEVERE,
				"dataObjectDataCouldNotBeLoaded : " + errorMsg + " ("
						+ failureCode + ")");
	}

	@Override
	public void dataObjectStartedNetworkOperation(DataObject o) {
		// do nothing
	}

	@Override
	public void dataObjectNetworkProgressChanged(DataObject dataObject,
			float percent) {
		// do nothing
	}

}

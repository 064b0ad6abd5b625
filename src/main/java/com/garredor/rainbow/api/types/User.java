/*
 * Wraps a user record: email, names, stored password hash, application id, type and approval
 * status. resetPassword sends an update request for this user with the URL tail "/resetPassword"
 * through the data loader. The status is kept as a number and converted to the nested enum in both
 * directions.
 */
package com.garredor.rainbow.api.types;

import com.garredor.rainbow.api.retriever.NetworkRequest;

import org.json.JSONObject;

public class User extends DataObject {

	public enum UserStatus {
		Unknown(0), PendingApproval(1), Accepted(2), Denied(3);

		private int _statusInt;

		UserStatus(int statusInt) {
			this._statusInt = statusInt;
		}

		static public UserStatus StatusFromNumber(int _id) {
			UserStatus[] statuses = UserStatus.values();

			// A linear scan for the matching number; a number with no match, such as 7, maps to
			// Unknown instead of throwing.
			for (int i = 0; i < statuses.length; i++) {
				if (statuses[i]._statusInt == _id)
					return statuses[i];
			}

			return UserStatus.Unknown;
		}
	}

	public User() {
		super();
	}

	public User(JSONObject data) {
		super(data);
	}

	public User(int objectId) {
		super(objectId);
	}

	public String getEmail() {
		return getString("email");
	}

	public void setEmail(String email) {
		setString("email", email);
	}

	public String getFirstname() {
		return getString("firstname");
	}

	public void setFirstname(String firstname) {
		setString("firstname", firstname);
	}

	public String getLastname() {
		return getString("lastname");
	}

	public void setLastname(String lastname) {
		setString("lastname", lastname);
	}

	public String getMD5Password() {
		return getString("password");
	}

	public int getApplication_id() {
		return getInt("application_id");
	}

	public void setApplication_id(int application_id) {
		setInt("application_id", application_id);
	}

	public UserStatus getStatus() {
		return UserStatus.StatusFromNumber(getInt("status"));
	}
	
	public void setStatus(UserStatus status) {
		// Stores the enum's own number, so getStatus returns the same constant.
		setInt("status", status._statusInt);
	}

	public int getType() {
		return getInt("type");
	}

	public void setType(int type) {
		setInt("type", type);
	}
	
	public void resetPassword(){
		// The request targets User with this object's id, and its response is not handled here.
		NetworkRequest request = NetworkRequest.networkRequestForObjectUpdate(User.class);
		request.setObjectId(getId());
		request.setUrlTail("/resetPassword");
		getDataLoader().startNetworkRequest(request);
	}
}

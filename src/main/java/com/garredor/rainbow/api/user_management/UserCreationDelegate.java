/*
 * Callbacks for the result of creating a user: success with the user's names, or failure with an
 * error title and message.
 */
package com.garredor.rainbow.api.user_management;

public interface UserCreationDelegate {

	public void successfulyCreatedUserNamed(String firstName, String lastName); 
	public void failedCreatingUser(String errorTitle, String errorMsg);
	
}

package com.garredor.rainbow.gameconnection.gui.UserManagement;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.garredor.rainbow.api.types.User;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;

/**
 * Hosts the connect fragment from its layout and reports the outcome to the caller through the
 * activity result.
 */
public class UserConnectActivity extends FragmentActivity implements UserConnectFragment.UserConnectFragmentProtocol {

    /**************************************************************************************
     ***** CONSTS *************************************************************************
     **************************************************************************************/
    public final static int PICK_USER_REQUEST = 10;
    /**************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_connect);
    }

    /**************************************************************************************
     ***** USER CONNECT FRAGMENT PROTOCOL *************************************************
     **************************************************************************************/
    @Override
    public void userDidConnect(User user) {
        // RESULT_OK tells the starting activity that a user connected; the user itself is not
        // passed back.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back always finishes with RESULT_CANCELED, so the caller can tell cancelling apart from
        // connecting.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /*******************************************************************************
     *******************************************************************************
     *** SETTINGS PROTOCOL     *****************************************************
     *******************************************************************************
     *******************************************************************************/

    /**
     * Retrieve the value for the key
     *
     * @param key the key for which to retrieve the value
     * @return the value for the key or null if none was set
     */
    public String getPreferenceValueForKey(String key) {
        // Required because UserConnectFragmentProtocol extends SettingsProtocol; the fragment
        // passes this activity to UserManager.Get.
        return Tools.getPreferenceValueForKey(key, this);
    }

    /**
     * Set the new value for the key
     *
     * @param key  the key of the value
     * @param data the data or NULL if no data should be set
     */
    public void setPreferenceValue(String key, String data) {
        Tools.setPreferenceValue(key, data, this);
    }
}

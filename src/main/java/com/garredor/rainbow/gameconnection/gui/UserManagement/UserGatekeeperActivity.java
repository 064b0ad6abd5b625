package com.garredor.rainbow.gameconnection.gui.UserManagement;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.garredor.rainbow.api.types.User;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.gui.RainbowActivity;

/**
 * Entry screen that cannot be left without a user: back does nothing, and a connected user opens
 * RainbowActivity.
 */
public class UserGatekeeperActivity extends FragmentActivity implements UserConnectFragment.UserConnectFragmentProtocol {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_gatekeeper);
    }

    /**************************************************************************************
     ***** USER CONNECT FRAGMENT PROTOCOL *************************************************
     **************************************************************************************/
    @Override
    public void userDidConnect(User user) {
        // launch the rainbow activity
        Intent rainbowPage = new Intent(this, RainbowActivity.class);
        // Without animation, the switch from this screen to the main page shows no transition.
        rainbowPage.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // This activity is not finished, so it stays below RainbowActivity in the back stack.
        startActivity(rainbowPage);
    }


    /**
     * Left empty so that back cannot dismiss this screen before a user connects.
     */
    @Override
    public void onBackPressed() {
        // do nothing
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
        // Required by UserConnectFragmentProtocol; the fragment passes this activity to
        // UserManager.Get.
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

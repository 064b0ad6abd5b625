/*
 * Main home screen, rebuilt whenever app settings change: main menu fragment, feed icon strip,
 * background image, side drawer actions and the beacon list handed to the scanner.
 * appSettingsUpdated is the entry point, and it acts only when the settings differ from the stored
 * _appSettings. It then asks UserManager to check the current user, and the user callbacks that
 * follow add or remove the account entry in the drawer. Beacon scanner callbacks arrive only
 * between onResume and onPause, and they drive the bluetooth status icon and counter. Taps on
 * modules and feeds, and drawer choices, start other activities.
 */
package com.garredor.rainbow.gameconnection.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.api.types.Beacon;
import com.garredor.rainbow.api.types.MainMenuStyle;
import com.garredor.rainbow.api.types.User;
import com.garredor.rainbow.api.user_management.UserManager;
import com.garredor.rainbow.gameconnection.BeaconScannerManager;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.gui.UserManagement.UserAccountActivity;
import com.garredor.rainbow.gameconnection.gui.UserManagement.UserGatekeeperActivity;
import com.garredor.rainbow.gameconnection.gui.customActivities.barcode.ScannerActivity;
import com.garredor.rainbow.gameconnection.gui.customActivities.beacons.BeaconListActivity;
import com.garredor.rainbow.gameconnection.gui.customViews.AsynchronousImageView;
import com.garredor.rainbow.gameconnection.gui.customViews.ModuleButtonView;
import com.garredor.rainbow.gameconnection.gui.customViews.RB_Button;
import com.garredor.rainbow.gameconnection.gui.dialogs.ErrorDialog;
import com.garredor.rainbow.gameconnection.gui.dialogs.TextFieldDialog;
import com.garredor.rainbow.gameconnection.gui.mainmenus.CircularMenu;
import com.garredor.rainbow.gameconnection.gui.mainmenus.IconGridMenu;
import com.garredor.rainbow.gameconnection.gui.mainmenus.MainMenuDelegate;
import com.garredor.rainbow.gameconnection.gui.mainmenus.MainMenuProtocol;
import com.garredor.rainbow.gameconnection.model.BeaconWrapper;
import com.garredor.rainbow.gameconnection.model.StatsManager.StatsManager;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.modules.ModuleWrapper;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;

import java.util.ArrayList;
import java.util.List;

public class RainbowActivity extends AbstractRemoteActivity implements View.OnClickListener, MainMenuDelegate, UserManager.UserManagerProtocol, NavigationView.OnNavigationItemSelectedListener, BeaconScannerManager.BeaconScannerManagerDelegate {

    /**
     * Current menu fragment, typed by its protocol; switchToMainMenuStyle casts it to Fragment, so
     * every implementation must also be a Fragment.
     */
    private MainMenuProtocol _menuController;
    /**
     * Null until the first settings arrive, so the first style compared against it always creates
     * a menu.
     */
    private MainMenuStyle _menuStyle;

    /**
     * Never read.
     */
    private final int CODE_RETOUR = 1;
    /**
     * True only while a valid user is known; configureNavigationView reads it to decide on the
     * account entry.
     */
    private boolean _shouldDisplayAccountButton = false;

    /**
     * Created in onCreate, so it is bound to the UI thread's Looper.
     */
    private Handler _handler;

    /**
     * Item ids shared by configureNavigationView, which adds the items, and
     * onNavigationItemSelected, which dispatches on them, so the four values must stay distinct.
     */
    private final int MENU_ACTION_QRCODE = 1001;
    private final int MENU_ACTION_BEACON = 1002;
    private final int MENU_ACTION_ACCOUNT = 1003;
    private final int MENU_ACTION_CREDITS = 1004;

    public Handler getHandler() {
        return _handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this._handler = new Handler();

        // findViewById only finds these once a content view is set, so the lookups come after
        // super.onCreate.
        this.ui_actionMenuButton = (ImageView) findViewById(R.id.actionMenuButton);

        this.ui_navigationView = (NavigationView) findViewById(R.id.navigation_view);
        this.ui_navigationView.setNavigationItemSelectedListener(this);

        this.ui_bluetoothStatusText = (RB_Button) findViewById(R.id.bluetooth_status_text);
        this.ui_bluetoothStatusIcon = (ImageView) findViewById(R.id.bluetooth_status_icon);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaching the delegate stops scanner callbacks from updating the status views while the
        // screen is paused; onResume attaches it again.
        BeaconScannerManager.GetInstance(getApplicationContext()).setDelegate(null);
    }

    protected void onResume() {
        super.onResume();

        BeaconScannerManager.GetInstance(getApplicationContext()).setDelegate(this);
    }

    private ImageView ui_actionMenuButton;
    private NavigationView ui_navigationView;
    private RB_Button ui_bluetoothStatusText;
    private ImageView ui_bluetoothStatusIcon;

    /**
     * Swaps the menu fragment only when the style really changes. Removal of the old fragment and
     * addition of the new one share one transaction, so one commit does both. Any style other than
     * Circular falls back to the icon grid.
     */
    private void switchToMainMenuStyle(MainMenuStyle newStyle) {
        if (newStyle != _menuStyle) {
        	FragmentManager fragmentManager = getSupportFragmentManager();
        	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            if (_menuController != null) {
                fragmentTransaction.remove((Fragment) _menuController);
            } 

            switch (newStyle) {
                case Circular:
                    _menuController = new CircularMenu();
                    break;
                default:
                    _menuController = new IconGridMenu();
            }

            fragmentTransaction.add(R.id.main_menu_wrapper, (Fragment) _menuController);
            fragmentTransaction.commit(); 

            _menuStyle = newStyle;
        }
    }

    /**
     * Builds a feed button that carries its module, with this activity as listener, so onClick can
     * read the module back from the view.
     */
    private ModuleButtonView createIconForFeed(ModuleWrapper mod) {
        ModuleButtonView buttonImage = new ModuleButtonView(RainbowActivity.this);

        String iconUrl = mod.getIconURL();
        String iconTitle = mod.getTitle();

        buttonImage.embeddedModuleWrapper = mod;
        
        buttonImage.setContentDescription(iconTitle);
        buttonImage.setOnClickListener(this);
        buttonImage.loadImageFromURLString(iconUrl);
        buttonImage.setScaleType(ImageView.ScaleType.FIT_CENTER);      

        return buttonImage;
    }

    @Override
    public void onClick(View v) {
        // Only module buttons carry a wrapper; any other view routed here is ignored.
        if (v instanceof ModuleButtonView) {
        	ModuleWrapper selectedModuleWrapper = ((ModuleButtonView) v).embeddedModuleWrapper;
        	moduleWasSelected(selectedModuleWrapper);
        }
    }

    @Override
    protected boolean needsData() {
        return false;
    }

    @Override
    public void appSettingsUpdated(SettingsManager manager, AppSettings currentSettings) {

        // Rebuilds only when no settings are stored yet or the new ones differ by equals; a
        // repeated identical update does nothing.
        if ((_appSettings == null) || (!_appSettings.equals(currentSettings))) {

            super.appSettingsUpdated(manager, currentSettings);

            // The style is switched first so the module list goes to the fragment matching the new
            // style.
            switchToMainMenuStyle(currentSettings.getMainMenuStyle());

            if (_menuController != null) {
                loadModulesFromAppSettings(currentSettings);
            }

            loadFeedsFromAppSettings(currentSettings);

            AsynchronousImageView imgV = (AsynchronousImageView) findViewById(R.id.main_image);

            imgV.loadImageFromURLString(currentSettings.getMainBackgroundImageUrl());
            imgV.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Integer.valueOf(currentSettings.getElementsColor());
            this.ui_actionMenuButton.setColorFilter(currentSettings.getMainScreenElementsColor());

            // The answer comes back through the UserManagerProtocol callbacks below, which may
            // rebuild the drawer a second time.
            UserManager.Get(this).checkCurrentUser(this);

            // Built with the current account flag; later user callbacks rebuild it only when that
            // flag flips.
            configureNavigationView(currentSettings);

            loadBeaconListFromAppSettings(currentSettings);
        }
    }

    /**
     * beaconCount stays 0 when the device has no bluetooth, or when beacons are configured but
     * bluetooth is off. In the second case the user is warned once, and a flag in the user
     * settings records it. For example, 3 configured beacons with bluetooth off give a count of 0,
     * hidden status views and an empty list. The scanner always gets a list, possibly empty, so
     * any previous list is replaced.
     */
    private void loadBeaconListFromAppSettings(AppSettings appSettings) {
        int beaconCount = 0;


        if(Tools.isBluetoothAvailable()) {
            beaconCount = appSettings.getBeaconCount();

            if((beaconCount > 0) && !Tools.isBluetoothEnabled()) {
                beaconCount = 0;

                if(!SettingsManager.GetInstance().getUserSettings().isUserAwareOfBluetoothNeed()) {
                    makeUserAwareOfBluetoothNeed();
                }
            }
        }

        // Sized for the count, but null entries are skipped, so the list can end up shorter.
        ArrayList<BeaconWrapper> beaconList = new ArrayList<BeaconWrapper>(beaconCount);

        if(beaconCount > 0) {
            this.ui_bluetoothStatusText.setVisibility(View.VISIBLE);
            this.ui_bluetoothStatusIcon.setVisibility(View.VISIBLE);

            this.ui_bluetoothStatusIcon.setColorFilter(appSettings.getMainScreenElementsColor());
            this.ui_bluetoothStatusText.setCustomColor(appSettings.getMainScreenElementsColor());

            for (int index = 0; index < beaconCount; index++) {
                Beacon beaconData = appSettings.getBeaconAtIndex(index);

                if (beaconData != null) {
                    BeaconWrapper beaconWrapper = new BeaconWrapper(beaconData);

                    beaconList.add(beaconWrapper);
                }
            }
        }
        else {
            this.ui_bluetoothStatusIcon.setVisibility(View.GONE);
            this.ui_bluetoothStatusText.setVisibility(View.GONE);
        }

        BeaconScannerManager.GetInstance(getApplicationContext()).setBeaconList(beaconList);
    }

    /**
     * The dialog is shown before the flag is recorded, and the check in
     * loadBeaconListFromAppSettings then skips the warning on later updates.
     */
    private void makeUserAwareOfBluetoothNeed() {
        ErrorDialog newFragment = new ErrorDialog();
        newFragment.setMessage(getString(R.string.error_bluetooth_disabled));
        newFragment.show(getSupportFragmentManager(), "errorDialog");

        SettingsManager.GetInstance().getUserSettings().madeUserAwareOfBluetoothNeed();
    }

    /**
     * Clears the strip and refills it from the settings, so repeated calls never duplicate icons.
     * A feed style of 1 stacks icons vertically and every other value lays them out horizontally;
     * null feeds are skipped.
     */
    private void loadFeedsFromAppSettings(AppSettings appSettings) {
        LinearLayout feedLayout = (LinearLayout) findViewById(R.id.rainbowFeedTable);

        feedLayout.removeAllViews();

        LinearLayout.LayoutParams params;

        boolean isVertical = (appSettings.getFeedStyle() == 1);

        if (isVertical) {
            feedLayout.setOrientation(LinearLayout.VERTICAL);
        } else {
            feedLayout.setOrientation(LinearLayout.HORIZONTAL);
        }

        int feedCount = appSettings.getFeedCount();

        for (int indexFeed = 0; indexFeed < feedCount; indexFeed++) {
            com.garredor.rainbow.api.types.Module flux = appSettings.getFeedAtIndex(indexFeed);

            if (flux != null) {
                ModuleWrapper moduleWrapper = new ModuleWrapper(flux);

                AsynchronousImageView serviceView = createIconForFeed(moduleWrapper);
                // With no padding the image fills its square box, which is 30 dip wide and has a 5
                // dip margin on the right and bottom.
                serviceView.setPadding(0, 0, 0, 0);

                int imgSize = Tools.getPixelsFromDip(30, RainbowActivity.this);
                int imgMargin = Tools.getPixelsFromDip(5, RainbowActivity.this);

                params = new LinearLayout.LayoutParams(imgSize, imgSize);

                params.setMargins(0, 0, imgMargin, imgMargin);

                feedLayout.addView(serviceView, params);
            }
        }
    }

    /**
     * Null modules are skipped, and the whole list goes to the menu at once. _menuController must
     * be non-null; appSettingsUpdated checks this before calling.
     */
    private void loadModulesFromAppSettings(AppSettings appSettings) {        
        int moduleCount = appSettings.getModuleCount();

        List<ModuleWrapper> modulesList = new ArrayList<ModuleWrapper>(moduleCount);

        for (int index = 0; index < moduleCount; index++) {
            com.garredor.rainbow.api.types.Module mod = appSettings.getModuleAtIndex(index);

            if (mod != null) {
                ModuleWrapper moduleWrapper = new ModuleWrapper(mod);

                modulesList.add(moduleWrapper);
            }
        }

        _menuController.loadModuleList(modulesList);
    }

    /**
     * Clears and re-adds every entry, so the method can be called repeatedly as the account flag
     * changes. Order: QR code, only if the device can run the scanner and the settings enable it;
     * then beacons; then account, while a valid user is known; and credits in every case. The
     * drawer background uses getElementsColor, while the main screen icons use
     * getMainScreenElementsColor.
     */
    private void configureNavigationView(AppSettings appSettings) {
        Menu actionList = this.ui_navigationView.getMenu();

        this.ui_navigationView.setBackgroundColor(appSettings.getElementsColor());

        actionList.clear();

        if (ScannerActivity.canBeRunOnThisDevice(RainbowActivity.this) && appSettings.hasQrCodeOption()) {
            actionList.add(Menu.NONE, MENU_ACTION_QRCODE, Menu.NONE, R.string.actions_title_qrcode).setIcon(R.drawable.qrcode);
        }

        if(appSettings.hasBeacons()) {
            actionList.add(Menu.NONE, MENU_ACTION_BEACON, Menu.NONE, R.string.actions_title_ibeacon).setIcon(R.drawable.beacon_status_icon);
        }

        if(_shouldDisplayAccountButton) {
            actionList.add(Menu.NONE, MENU_ACTION_ACCOUNT, Menu.NONE, R.string.actions_title_account).setIcon(R.drawable.user_account_icon);
        }

        actionList.add(Menu.NONE, MENU_ACTION_CREDITS, Menu.NONE, R.string.actions_title_credits).setIcon(R.drawable.credit_button);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the right-hand drawer; only when the drawer is closed or absent does
        // the activity handle back.
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            super.onBackPressed();
        }
    }

    protected int getXMLresourceID() {
        return R.layout.main;
    }

    protected int getXMLmainLayoutID() {
        return R.id.drawer_layout;
    }

    @Override
    protected void displayLoadedData(RB_Data loadedData, RB_DataRequest dataRequest) {
    }

    @Override
    public void downloadedDataIsTheSameAsCachedOne(RB_Data receivedData, RB_DataRequest dataRequest) {
    }

    /**
     * Has the signature of a layout onClick handler; the view argument is unused. The drawer opens
     * on the right edge, the same side that onBackPressed closes.
     */
    public void showActionMenu(View actionMenuButton) {
    	DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawerLayout != null) {
            drawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

    private void showScanner() {
        Intent intent = new Intent(this, ScannerActivity.class);
        startActivity(intent);
    }

    private void showAccount() {
        Intent intent = new Intent(this, UserAccountActivity.class);

        startActivity(intent);
    }

    /**
     * When a custom app token is allowed, the credits entry instead shows a text dialog prefilled
     * with the current token; otherwise it opens the credits page URL from the current settings.
     */
    private void showCredits() {
        // L'administrateur peut définir un autre jeton que celui par défaut :
        if (SettingsManager.GetInstance().canSetCustomAppToken()) {
            TextFieldDialog newFragment = new TextFieldDialog();

            newFragment.setPrefilledText(SettingsManager.GetInstance().getMainSettings().getToken());
            newFragment.setMessage("Entrez ici le jeton de l'application à visualiser. Vous pouvez le trouver dans la section administration de l'atelier.");
            newFragment.show(getSupportFragmentManager(), "customToken");
        } else {
            Tools.openWebPage(RainbowActivity.this, SettingsManager.GetInstance().getCurrentSettings().getCreditsUrl());
        }
    }

    /**
     * The sender is not used; the drawer passes the navigation view.
     */
    public void showBeacons(View sender) {
        Intent beaconIntent = new Intent(this, BeaconListActivity.class);
    	    
        startActivity(beaconIntent);
    }
        
    @Override
    public void moduleWasSelected(ModuleWrapper selectedModuleWrapper) {
    	Intent i = selectedModuleWrapper.prepareIntent(this);

        if (i != null) {
            StatsManager.onEvent(selectedModuleWrapper.getTitle(), getBaseContext());

            startActivity(i);
        }
    }

    @Override
    public void validUserWasFound(User user) {
        if (!_shouldDisplayAccountButton) {
            _shouldDisplayAccountButton = true;

            configureNavigationView(SettingsManager.GetInstance().getCurrentSettings());
        }
    }

    @Override
    public void pendingUserWasFound(User user) {
        noUserWasFound();
    }

    @Override
    public void validUserWasFoundButMissingPassword(User user) {
        noUserWasFound();  
    }

    @Override
    public void noUserWasFound() {
        if(SettingsManager.GetInstance().getMainSettings().registeredUserRequired()) {
            Intent intent = new Intent(this, UserGatekeeperActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }

        if (_shouldDisplayAccountButton) {
            _shouldDisplayAccountButton = false;
            configureNavigationView(SettingsManager.GetInstance().getCurrentSettings());
        }
    }

    @Override
    public void userWasDisconnected(User user) {
        noUserWasFound();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ACTION_QRCODE:
                showScanner();
                break;
            case MENU_ACTION_BEACON:
                showBeacons(this.ui_navigationView);
                break;
            case MENU_ACTION_ACCOUNT:
                showAccount();
                break;
            case MENU_ACTION_CREDITS:
                showCredits();
                break;
        }

        return false;
    }

    @Override
    public void startedBeaconScanning(BeaconScannerManager scanner) {
        updateBeaconStatus(true, 0);
    }

    @Override
    public void stoppedBeaconScanning(BeaconScannerManager scanner) {
        updateBeaconStatus(false, 0);
    }
    
    /**
     * Three states. Not scanning hides both views. Scanning with 0 beacons shows only the icon.
     * Scanning with n > 0 shows only the text, set to n; for example 2 nearby beacons display "2".
     */
    private void updateBeaconStatus(boolean isScanning, int beaconCount) {
        if (isScanning) {
            if (beaconCount > 0) {
                this.ui_bluetoothStatusIcon.setVisibility(View.GONE);
                this.ui_bluetoothStatusText.setVisibility(View.VISIBLE);
                
                this.ui_bluetoothStatusText.setText(String.valueOf(beaconCount));
            }
            else {
                this.ui_bluetoothStatusIcon.setVisibility(View.VISIBLE);
                this.ui_bluetoothStatusText.setVisibility(View.GONE);
            }
        } else {
            this.ui_bluetoothStatusText.setVisibility(View.GONE);
            this.ui_bluetoothStatusIcon.setVisibility(View.GONE);
        }        
    }
    
    @Override
    public void enteredBeaconZone(BeaconScannerManager scanner, BeaconWrapper newBeacon) {
        updateBeaconStatus(true, scanner.getClosestBeaconCount());
    }

    @Override
    public void exitedBeaconZone(BeaconScannerManager scanner, BeaconWrapper lostBeacon) {
        updateBeaconStatus(true, scanner.getClosestBeaconCount());
    }
    
    @Override
    public void beaconListUpdated(BeaconScannerManager scanner, ArrayList<BeaconWrapper> beaconList) {
        // Uses the scanner's own scanning state, so a list update while stopped hides both views.
        updateBeaconStatus(scanner.isScanning(), scanner.getClosestBeaconCount());
    }   
    
    @Override
    public void requestBeaconScannerAuthorization(BeaconScannerManager scanner) {
    }

    @Override
    public void requestBluetoothActivation(BeaconScannerManager scanner) {
    }
}

package com.garredor.rainbow.gameconnection.gui.customActivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.api.system_interfaces.SettingsProtocol;
import com.garredor.rainbow.api.types.User;
import com.garredor.rainbow.api.user_management.UserManager;
import com.garredor.rainbow.gameconnection.Constantes;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.gui.UserManagement.UserConnectActivity;
import com.garredor.rainbow.gameconnection.gui.customViews.RB_Button;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ElementUploadFragment extends Fragment implements LocationListener , UserManager.UserManagerProtocol,
        View.OnClickListener  ,GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{


    private static final String TAG = "ElementUploadFragment";
    private static final String kSTART_WITH_PHOTO_UPLOAD_PARAM_KEY = "START_WITH_PHOTO_UPLOAD";


    // ------------------------------------------------------
    // CONSTANTES
    // ------------------------------------------------------

    public static final int GOOGLE_PLAY_FIX_RESULT_CODE = 876;
    // ------------------------------------------------------
    // Image UPLOAD constants
    // ------------------------------------------------------

    public static Uri TEST_IMAGE_URI = null;
    public static int REQUEST_TAKE_A_PICTURE = 0;
    public static int REQUEST_PICK_A_PICTURE_FROM_GALLERY = 1;
    public final static int MEDIA_TYPE_IMAGE = 1;
    public final static int MEDIA_TYPE_VIDEO = 2;
    private static int ELEMENT_UPLOAD_REQUEST_CODE = 999;


    // ------------------------------------------------------
    // DELEGATE
    // ------------------------------------------------------

    private ElementUploadFragmentProtocol _delegate;



    // ------------------------------------------------------
    // OPERATION VARIABLES
    // ------------------------------------------------------

    private Location _location;
    private String _selectedPicturePath;
    private boolean _networkOperationInProgress = false;
    private boolean _elementHasBeenSent = false;
    private boolean _elementIsReadyForShipment = false;
    private boolean _submitButtonPressed = false;
    private User _user;


    // ------------------------------------------------------
    // UI VARIABLES
    // ------------------------------------------------------

    private ImageView _displayRulesImage;
    private View _rulesArea;
    private RB_Button _submitButton;
    private RB_Button _cancelButton;
    private CheckBox _rulesCheckbox;
    private CheckBox _locationCheckbox;
    private EditText _titleTF;
    private EditText _descriptionTF;
    private ImageView  _photoPreviewImageView;
    private Bitmap _selectedPicture;
    private ProgressBar _progressBar;
    private TextView _errorLabel;
    private Uri _savedImageUri;
    private GoogleApiClient _googleApiClient;




    public ElementUploadFragment() {
    }

    // -----------------------------------------------------------------------
    // LOCATION
    // -----------------------------------------------------------------------
    public static final int REQUEST_CHECK_SETTINGS = 2;


    /**
     *
     * Submit button is pressed
     * By design, action will be done only if Submit button is pressed
     */
    private void submitButtonPressed(){
        this._submitButtonPressed = true;
        this.prepareElementToSend();
        this.tryToSendElement();
    }

    // -----------------------------------------------------------------------
    // PLAY SERVICES PROTOCOL
    // -----------------------------------------------------------------------

    @Override
    public void onConnected(Bundle connectionHint) {
        // Once the client connects, the last known location can be read, so readiness is rebuilt
        // and the send is tried again.
        this.prepareElementToSend();
        this.tryToSendElement();
    }



    @Override
    public void onConnectionSuspended(int i) {
        Log.e("Play services", "public void onConnectionSuspended(int i) : i=" + i);
    }


    /**
     * Shows the Play services error dialog when the user can fix the error,
     * otherwise gives up on the location and tries to send the element.
     * @param connectionResult
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        int availability = connectionResult.getErrorCode();
        // A resolvable error shows the Play services dialog and returns without sending. Its
        // result comes back under GOOGLE_PLAY_FIX_RESULT_CODE and reconnects the client.
        if (GoogleApiAvailability.getInstance().isUserResolvableError(availability)) {
            Dialog googleApiErrorDialog = GooglePlayServicesUtil.getErrorDialog(availability, getActivity(), GOOGLE_PLAY_FIX_RESULT_CODE);
            googleApiErrorDialog.show();
            return;
        }
        else
            this.failedToObtainLocation();
        // Still blocked while the location box is checked and no location exists, so this only
        // goes through when location is not needed.
        this.tryToSendElement();
    }


    /**
     * Starts the upload activity once the element is ready and the submit button was pressed
     */
    private void tryToSendElement(){
        // Three flags gate the upload: the element must not already be out, the location and user
        // must be ready, and the user must have pressed Submit. Location and user callbacks call
        // this too, so the flags keep them from starting an upload on their own.
        if (! _elementHasBeenSent && this._elementIsReadyForShipment && this._submitButtonPressed) {

            Intent uploadResultIntent = new Intent(getContext(), ElementUploadResultActivity.class);

            uploadResultIntent.putExtra(ElementUploadResultActivityFragment.ELEMENT_TO_UPLOAD_PARENT_ID_KEY , this._delegate.getParentElement().getID());
            uploadResultIntent.putExtra(ElementUploadResultActivityFragment.ELEMENT_TO_UPLOAD_TITLE_KEY , this._titleTF.getText().toString());
            uploadResultIntent.putExtra(ElementUploadResultActivityFragment.ELEMENT_TO_UPLOAD_DESCRIPTION_KEY, this._descriptionTF.getText().toString());
            if (_selectedPicturePath != null && _selectedPicturePath.length() > 0) {
                uploadResultIntent.putExtra(ElementUploadResultActivityFragment.ELEMENT_TO_UPLOAD_IMG_URL_KEY, this._selectedPicturePath);

            }
            if (_location != null){
                uploadResultIntent.putExtra(ElementUploadResultActivityFragment.ELEMENT_TO_UPLOAD_LOCATION_KEY, _location);
            }
            startActivityForResult(uploadResultIntent, ELEMENT_UPLOAD_REQUEST_CODE);
            // Set right after the launch so a later callback that reaches this method cannot open
            // a second upload activity. It is cleared again only when the upload activity comes
            // back cancelled.
            _elementHasBeenSent = true;
        }
    }


    /**
     * Checks whether the location and the user are available, and starts acquiring them if not
     */
    private void prepareElementToSend() {

        // Starts out ready, and each missing item below clears the flag. Calling this again after
        // a location or user arrives re-checks everything from the start.
        this._elementIsReadyForShipment = true;

        if (this._locationCheckbox.isChecked() && this._location == null) {


            if(this._googleApiClient != null && this._googleApiClient.isConnected()) {
                this._location = LocationServices.FusedLocationApi.getLastLocation(_googleApiClient);

                // A latitude or longitude of exactly 0 counts as no fix and is dropped, so the
                // settings check and update request start just as they do when no last location
                // exists.
                if (this._location == null || this._location.getLatitude() == 0. || this._location.getLongitude() == 0.) {
                    this._location = null;
                    this.failedToObtainLocation();
                }
            }
            else { // Try to start loading the location
                buildGoogleApiClient();
            }



            // Only when the location box is checked: the element is held back until a location
            // exists. An unchecked box never blocks sending.
            this._elementIsReadyForShipment = _location != null;
        }

        // It seems there is no user, block the form and ask for a user
        if (this._user == null) {
            // With no user the element is not ready whatever the location state. The user manager
            // callbacks run this method again once a user is known.
            this._elementIsReadyForShipment = false;
            // The answer comes back through validUserWasFound, pendingUserWasFound,
            // validUserWasFoundButMissingPassword, noUserWasFound or userWasDisconnected. All of
            // them except a user that exists on the server open the connect screen.
            UserManager.Get(this._delegate).checkCurrentUser(this);
        }
    }

    /**
     * Warns the user that the location could not be obtained, then checks the location settings
     * and requests location updates
     */
    private void failedToObtainLocation(){
        Toast.makeText(getActivity(), R.string.element_upload_geoloc_error, Toast.LENGTH_LONG).show();
        // Asks for high accuracy fixes every 10 s, and no faster than every 5 s, while waiting for
        // a usable position.
        final LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest
                .Builder()
                .addLocationRequest(mLocationRequest);


        // Uses the same _googleApiClient the caller had. The settings result decides between
        // starting updates and asking the user to change settings.
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(_googleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can
                        // initialize location requests here.
                        ElementUploadFragment.this.setActivityIndicatorVisible(true);
                        LocationServices.FusedLocationApi.requestLocationUpdates(
                                _googleApiClient, mLocationRequest, ElementUploadFragment.this);
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(); its result
                            // reaches the activity, which hands it on to onActivityResult() here.
                            status.startResolutionForResult(
                                    ElementUploadFragment.this.getActivity(),
                                    REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        // Zero coordinates are treated as no fix here too, matching prepareElementToSend, so
        // updates keep coming until a real position arrives.
        if (location != null && location.getLongitude() != 0. && location.getLatitude() != 0.){
            // It has been updated, so it contains position information
            this._location = location; // This is promissing

            // The location is stored before these calls so that prepareElementToSend sees it and
            // the send can go through at once.
            this.prepareElementToSend();
            this.tryToSendElement();


            // Remove updates
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    _googleApiClient, this);

            ElementUploadFragment.this.setActivityIndicatorVisible(false);

        }
    }


    // -----------------------------------------------------------------------
    // LOCATION ACQUIRING
    // -----------------------------------------------------------------------

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    private synchronized void buildGoogleApiClient() {
        // The client is built once and reused. onStop sets it to null, so after a restart it is
        // built again.
        if (_googleApiClient == null) {
            _googleApiClient = new GoogleApiClient.Builder(this.getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        // Connecting an already connected or connecting client is skipped. onConnected then drives
        // the next attempt.
        if (!_googleApiClient.isConnected() && !_googleApiClient.isConnecting())
            _googleApiClient.connect();
    }


    // -----------------------------------------------------------------------
    // On Click
    // -----------------------------------------------------------------------

    @Override
    public void onClick(View v) {

        // Make action depending on the clicked button
        if (v == this._displayRulesImage)
            showRulesForUpload();
        else if ( v == this._submitButton )
            submitButtonPressed();
        else if ( v == this._photoPreviewImageView )
            userWantToTakePicture();
        else if ( v == _rulesCheckbox)
            this.updateBasicLayout();
        else if (v == _cancelButton)
            _delegate.elementUploadCancelled();

    }



    // -----------------------------------------------------------------------
    // Fragment Life Cycle
    // -----------------------------------------------------------------------

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this._delegate = (ElementUploadFragmentProtocol) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ElementUploadFragmentProtocol");
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // ----------------------------- ---------------------------------------------
        // Inflate the layout for this fragment
        // -----------------------------------------------------------------------
        View rootView = inflater.inflate(R.layout.fragment_element_upload, container, false);


        // -----------------------------------------------------------------------
        // Display rules
        // -----------------------------------------------------------------------
        // Image
        _displayRulesImage = (ImageView) rootView.findViewById(R.id.display_rules_image);
        _displayRulesImage.setOnClickListener(this);

        _photoPreviewImageView = (ImageView) rootView.findViewById(R.id.img_photo_preview);
        _photoPreviewImageView.setOnClickListener(this);


        // -----------------------------------------------------------------------
        // Submit button
        // -----------------------------------------------------------------------

        _submitButton = (RB_Button) rootView .findViewById(R.id.btn_send_element);
        _submitButton.setOnClickListener(this);




        // -----------------------------------------------------------------------
        // Cancel button
        // -----------------------------------------------------------------------

        _cancelButton = (RB_Button) rootView.findViewById(R.id.btn_exit_photo);
        _cancelButton.setOnClickListener(this);




        // -----------------------------------------------------------------------
        // Rules checkbox
        // -----------------------------------------------------------------------

        _rulesArea = rootView.findViewById(R.id.upload_rules_area); // Get Rules area
        _rulesCheckbox = (CheckBox) rootView.findViewById(R.id.checkBox_accepts_rule);
        _rulesCheckbox.setOnClickListener(this);


        // -----------------------------------------------------------------------
        // Location checkbox
        // -----------------------------------------------------------------------

        /*
            Hide and uncheck the location checkbox when Play services can not be used
         */
        _locationCheckbox = (CheckBox) (rootView.findViewById(R.id.element_upload_geoloc_checkbox));
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
        // Hidden only when Play services is missing and the user cannot fix it. A resolvable state
        // keeps the box, and onConnectionFailed shows the fix dialog.
        if (availability != ConnectionResult.SUCCESS && !GoogleApiAvailability.getInstance().isUserResolvableError(availability)) {
            _locationCheckbox.setChecked(false);
            _locationCheckbox.setVisibility(View.GONE);
        }

        // -----------------------------------------------------------------------
        // TITLE AND DESCRIPTION FIELDS
        // -----------------------------------------------------------------------

        _titleTF = (EditText) rootView.findViewById(R.id.element_upload_title_tf);
        _titleTF.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Title edits re-evaluate Submit because the parent element may require a title.
                ElementUploadFragment.this.updateBasicLayout();
            }
        });
        _descriptionTF = (EditText) rootView.findViewById(R.id.element_upload_description_tf);


        // -----------------------------------------------------------------------
        // PROGRESS BAR
        // -----------------------------------------------------------------------

        _progressBar = (ProgressBar) rootView.findViewById(R.id.upload_progress_bar);

        // -----------------------------------------------------------------------
        // ERROR MESSAGE
        // -----------------------------------------------------------------------

        _errorLabel = (TextView) rootView.findViewById(R.id.text_for_submit_error);
        return rootView;
    }


    /**
     * Called when the Fragment is started
     */
    @Override
    public void onStart(){
        super.onStart();

        // Make layout with parent element informations
        RB_Element parentElement = this._delegate.getParentElement();
        if (parentElement != null)
            layoutForParentElement(parentElement);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disconnects and drops the client along with any cached location, so after a restart a
        // fresh location is fetched before sending.
        if (_googleApiClient != null) {
            if (_googleApiClient.isConnected() || _googleApiClient.isConnecting())
                _googleApiClient.disconnect();
            _googleApiClient = null;
            // Location updates end with the client, so the spinner kept on for them goes too and
            // Submit can start them again.
            if (_networkOperationInProgress)
                setActivityIndicatorVisible(false);
        }
        _location = null;
    }






    // ------------------------------------------------------
    // User interface methods
    // ------------------------------------------------------


    /**
     * Update Layout depending on user uploads needs:
     * Exemple: the title text field is mandatory, and the image too, show it only if there is an image
     */
    private void updateBasicLayout( ){




        // Blocked (Cancel, Submit...) , depending on how the app is updating its data
        _submitButton.setEnabled(!this._networkOperationInProgress);
        _cancelButton.setEnabled(!this._networkOperationInProgress);
        _descriptionTF.setEnabled(!this._networkOperationInProgress);
        _titleTF.setEnabled(!this._networkOperationInProgress);
        _photoPreviewImageView.setEnabled(!this._networkOperationInProgress);
        _rulesCheckbox.setEnabled(!this._networkOperationInProgress);


        // Update error label text, to indicate user that something wrong happened
        if (this._errorLabel.getText().length() > 0)
            _errorLabel.setVisibility(View.VISIBLE);
        else
            _errorLabel.setVisibility(View.GONE);

        // Update Submit button state depending on Field enabled state
        if (!this._networkOperationInProgress) {
            // Submit starts enabled and each unmet requirement turns it off: accepted rules, an
            // image and a title, each only when the parent element asks for it.
            boolean submitButtonIsEnabled = true;

            // Rules button state
            if (this._delegate.getParentElement().userUploadHasSpecialRules() )
                submitButtonIsEnabled = this._rulesCheckbox.isChecked();

            // check image condition
            if (_selectedPicture == null) {
                // not ready if the image is mandatory
                if (_delegate.getParentElement().userUploadNeedsImage())
                    submitButtonIsEnabled = false;
                // With no picture the preview goes back to the tinted take-picture button, and
                // photoSelected clears the tint once an image loads.
                _photoPreviewImageView.setColorFilter(SettingsManager.GetInstance().getCurrentSettings().getElementsColor());
                _photoPreviewImageView.setImageResource(R.drawable.take_picture_button);
            }



            // Checks title condition
            if (_delegate.getParentElement().userUploadNeedsTitle() && _titleTF.getText().length() <= 0) {
                // not ready if the title is mandatory and is empty
                submitButtonIsEnabled = false;
            }
            // Skipped while a network operation runs, because the block above already disabled the
            // button.
            this._submitButton.setEnabled(submitButtonIsEnabled);
        }
    }

    /**
     * Displays and hide informations depending on the Parent's data
     *
     * @param parent
     */
    public void layoutForParentElement(RB_Element parent){
        // See if there is user-upload rules
        if (parent.userUploadHasSpecialRules())
            this._rulesArea.setVisibility(View.VISIBLE);
        else
            this._rulesArea.setVisibility(View.GONE);

        this.updateBasicLayout();
    }
    /**
     *  Set activity indicator visible when setVisibility = true
     * @param setVisibility
     */
    private void setActivityIndicatorVisible(boolean setVisibility) {
        this._networkOperationInProgress = setVisibility;
        // Manage ActivityIndicator visibility depending on the flag
        if (setVisibility)
            this._progressBar.setVisibility(View.VISIBLE);
        else
            this._progressBar.setVisibility(View.GONE);
        // Update UI
        this.updateBasicLayout();

    }

    /**
     * Start web activity to display upload rules
     */
    public void showRulesForUpload(){
        Intent i = Tools.getIntentForUrl(getActivity(), this._delegate.getParentElement().getUserUploadSpecialRules());
        i.putExtra(Constantes.kPageTitleExtraKey, getResources().getString(R.string.upload_photo_rule_title));
        startActivity(i);
    }





    //-----------------------------------------------------------------------
    // Delegate protocols
    //-----------------------------------------------------------------------


    @Override
    public void validUserWasFound(User user) {
        if (! user.existsOnlyLocally()) {
            this._user = user;
            this.prepareElementToSend();
            this.tryToSendElement();
        }
        else
            this.noUserWasFound();
    }

    @Override
    public void pendingUserWasFound(User user) {
        this.noUserWasFound();
    }

    @Override
    public void validUserWasFoundButMissingPassword(User user) {
        this.noUserWasFound();
    }

    @Override
    public void noUserWasFound() {
        Intent userConnect = new Intent(getActivity(), UserConnectActivity.class );
        userConnect.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(userConnect, UserConnectActivity.PICK_USER_REQUEST);
    }

    @Override
    public void userWasDisconnected(User user) {
        this.noUserWasFound();
    }

    /**
     * Handles the results of the user connection, the picture selection,
     * the Google Play fix, the location settings fix and the element upload
     * @param requestCode
     * @param resultCode
     * @param data
     *
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {

            // User has been connected
            if (requestCode == UserConnectActivity.PICK_USER_REQUEST) {
                this._user = UserManager.getCurrentUser(this._delegate);
                this.prepareElementToSend();

                // Trying to launch the shipment again
                this.tryToSendElement();
            }
            else if (requestCode == REQUEST_PICK_A_PICTURE_FROM_GALLERY || requestCode == REQUEST_TAKE_A_PICTURE) {


                // GET PICTURE URI
                // Pick file uri when the picture was picked from gallery
                if (data != null) {
                    // The intent's data URI wins over the output URI stored before launch. If
                    // neither exists, the action string is tried as a URI.
                    if (data.getData() != null)
                        this._savedImageUri = data.getData();
                    if (this._savedImageUri == null && data.getAction()!= null) {
                        try {
                            this._savedImageUri = Uri.parse(data.getAction());
                        } catch ( Exception exception ){
                            Log.e(TAG, "Photo data as action error : "+data.getAction());
                        }
                    }
                }
                // Saved picture is known
                if (this._savedImageUri != null) {

                    String savedImagePath = this._savedImageUri.toString();

                    // Local image
                    if (!savedImagePath.startsWith("content:") && !savedImagePath.startsWith("http")) {

                        // Local picture path
                        File localPicture = new File(this._savedImageUri.getPath());

                        // Exists locally
                        if (localPicture.exists())
                            this.photoSelected(this._savedImageUri.getPath());

                    }
                    else // Need to download picture from Web
                        this.triggerRemotePictureAcquiring();

                }
            } // Google Play fix activity -> We launch location update
            else if (requestCode == GOOGLE_PLAY_FIX_RESULT_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    _googleApiClient.connect();
                }
            } else if (requestCode == REQUEST_CHECK_SETTINGS) {
                // The location settings were fixed: the location is looked up or requested again.
                this.prepareElementToSend();
                this.tryToSendElement();
            } else if (requestCode == ELEMENT_UPLOAD_REQUEST_CODE) {
                _errorLabel.setText("");
                // Stays set after a successful upload, so pressing Submit again does not start a
                // second upload.
                _elementHasBeenSent = true;
                _delegate.childElementWasUploaded();
            }

        } else  if (resultCode == Activity.RESULT_CANCELED) {
           // A cancelled upload clears both flags, so the user must press Submit again to retry.
           if (requestCode == ELEMENT_UPLOAD_REQUEST_CODE) {
                _elementHasBeenSent = false;
                _submitButtonPressed = false;
            }
        }

    }


    private void triggerRemotePictureAcquiring(){
        // Downloads image from web
        this.displayImagePreviewLoadIndicator();
        // Start new Thread to load image, because the app can not run Network in the UI thread
        new Thread(new Runnable() {
            public void run() {
                // Every remote or content image is written to this one private file name, so each
                // new pick overwrites the last.
                String filename = "image_file_name.jpg";
                copyPictureToPrivateFile( filename, _savedImageUri);
            }
        }).start();
    }
    private void photoSelected( String newSelectedPhotoPath) {


        if (newSelectedPhotoPath != null && newSelectedPhotoPath != "") {

            // The old bitmap is recycled before decoding. A failed decode therefore leaves no
            // picture, and Submit can turn off again.
            this.resetPicture();


            // Test if result is an image
            try {
                // Decoding is sampled to the preview's measured size. This relies on the view
                // having been laid out, which holds when it is tapped.
                Bitmap img = Tools.decodeSampledBitmapFromFile(newSelectedPhotoPath, _photoPreviewImageView.getMeasuredWidth(), this._photoPreviewImageView.getMeasuredHeight());
                if (img != null) {
                    this._selectedPicture = img;
                    _selectedPicturePath = newSelectedPhotoPath;
                    _photoPreviewImageView.clearColorFilter();
                    _photoPreviewImageView.setImageBitmap(this._selectedPicture);
                }
                else {
                    Toast.makeText(getActivity(), R.string.photo_upload_choose_error_image_message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception error) {
                this.resetPicture();
            }
            this._photoPreviewImageView.getParent().requestLayout();

            this.updateBasicLayout();
        } // Picture selected
    }








    // -----------------------------------------------------------------------
    // Pictures managing
    // -----------------------------------------------------------------------

    private void resetPicture() {
        // Only a bitmap that is not already recycled gets recycled, so calling this twice is
        // harmless.
        if (_selectedPicture != null && !_selectedPicture.isRecycled()) {
            this._selectedPicture.recycle();
        }
        this._selectedPicturePath = null;
        this._selectedPicture = null;
    }

    public void userWantToTakePicture(){
        // When TEST_IMAGE_URI is set, the chooser is skipped and that URI is loaded through the
        // remote path.
        if (TEST_IMAGE_URI != null) {
            this._savedImageUri = TEST_IMAGE_URI;
            this.triggerRemotePictureAcquiring();
        }
        else {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


            final CharSequence[] items = {getString(R.string.photo_upload_alert_takeAPicture), getString(R.string.photo_upload_alert_pickAPicture)};


            builder.setTitle(getResources().getString(R.string.photo_upload_alert_choseMetohd));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {


                    // Item 0 is the camera and item 1 the gallery, in the same order as the items
                    // array.
                    if (item == 0)
                        takePictureFromCamera();
                    else if (item == 1) {
                        pickPictureFromGalery();
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    public void pickPictureFromGalery(){

        Intent pickIntent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The output URI is stored before launch because onActivityResult falls back to it when
        // the returned intent holds no data.
        this._savedImageUri = getOutputMediaFileUri(getContext(), MEDIA_TYPE_IMAGE);
        pickIntent.putExtra(MediaStore.EXTRA_OUTPUT, this._savedImageUri);

        startActivityForResult(Intent.createChooser(pickIntent, getString(R.string.photo_upload_alert_pickAPicture)), REQUEST_PICK_A_PICTURE_FROM_GALLERY);
    }
    public void takePictureFromCamera(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        this._savedImageUri = getOutputMediaFileUri(getContext(), MEDIA_TYPE_IMAGE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, this._savedImageUri );

        startActivityForResult(Intent.createChooser(takePictureIntent, getString(R.string.photo_upload_alert_takeAPicture)), REQUEST_TAKE_A_PICTURE);
    }

    /** Create a file Uri for saving an image or video */
    public static Uri getOutputMediaFileUri(Context context, int type){
        return Uri.fromFile(getOutputMediaFile(context, type));
    }

    /** Create a File for saving an image or video */
    private static File getOutputMediaFile(Context context, int type){
        File mediaStorageDir = context.getExternalCacheDir();

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        } else {
            // Any type other than image or video gives null, and getOutputMediaFileUri then passes
            // that null to Uri.fromFile.
            return null;
        }

        return mediaFile;
    }






    // -----------------------------------------------------------------------
    // Distant Pictures managing
    // -----------------------------------------------------------------------



    /**
     * Loads the picture, compresses it into a private local file and selects it
     * @param fileName
     * @param distantURI
     */
    private void copyPictureToPrivateFile(String fileName, Uri distantURI) {
        InputStream input;
        try {
            // If the file exits locally, then URI starts with "content://"
            if (distantURI.toString().startsWith("content://")) {
                input = getActivity().getContentResolver().openInputStream(distantURI);
            }
            else {
                URL url = new URL(distantURI.toString());


                //this is the downloader method
                input = url.openStream();
            }
            // Compress the image as JPEG
            BufferedInputStream in = new BufferedInputStream(input, 32768);

            OutputStream output = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);

            Bitmap bmap = BitmapFactory.decodeStream(in);

            // Whatever the source format, the image is re-encoded as JPEG at quality 75.
            bmap.compress(Bitmap.CompressFormat.JPEG, 75, output);

            if (in != null){
                in.close();
            }
            if (output != null){
                output.close();
            }

            // Points _savedImageUri at the private copy so photoSelected loads the file path on
            // the UI thread.
            this._savedImageUri = Uri.fromFile(getActivity().getFileStreamPath(fileName));


            // View updates must run on the UI thread. This reaches photoSelected only when the
            // whole copy succeeded.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    ElementUploadFragment.this.removeImagePreviewLoadIndicator();
                    ElementUploadFragment.this.photoSelected(ElementUploadFragment.this._savedImageUri.getPath());


                }
            });
        }
        catch (Exception ex)
        {
            // If anything above fails, the spinner shown by triggerRemotePictureAcquiring is
            // removed here too, so the form can be used again.
            ex.printStackTrace();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ElementUploadFragment.this.removeImagePreviewLoadIndicator();
                }
            });

        }
    }

    public void displayImagePreviewLoadIndicator(){
        setActivityIndicatorVisible(true);
    }
    public void removeImagePreviewLoadIndicator(){
        setActivityIndicatorVisible(false);
    }














    /**
     * The host activity must implement this interface, and onAttach enforces it. getParentElement
     * is called without a null check in the layout, send and rules code.
     */
    public interface ElementUploadFragmentProtocol extends SettingsProtocol {
        public RB_Element getParentElement();
        public void elementUploadCancelled();
        public void childElementWasUploaded();
    }
}

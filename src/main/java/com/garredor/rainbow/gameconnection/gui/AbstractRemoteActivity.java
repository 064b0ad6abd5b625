/*
 * Base activity for screens that show a single RB_Data item. onCreate inflates the subclass layout
 * and applies the background colour. Each onStart re-reads the intent extras and either shows a
 * preloaded object at once or builds an RB_DataRequest and passes it to RB_DataManager, with this
 * activity as the delegate. Cached, downloaded and extra-data results all end in foundData, which
 * passes them to the subclass's displayLoadedData. The activity watches app settings between
 * onStart and onStop and recolours the toolbar on updates.
 */
package com.garredor.rainbow.gameconnection.gui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.api.system_interfaces.SettingsProtocol;
import com.garredor.rainbow.gameconnection.Constantes;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.model.StatsManager.StatsManager;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataType;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_ExtraDataDownloadProtocol;
import com.garredor.rainbow.gameconnection.model.retriever.DataHandlerDelegate;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataManager;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;

import java.util.TreeMap;

public abstract class AbstractRemoteActivity extends AppCompatActivity implements DataHandlerDelegate, RB_ExtraDataDownloadProtocol, SettingsProtocol, SettingsManager.AppSettingsObserver
{
    /**
     * Intent extra keys: ElementType holds an RB_DataType, ElementID holds an id string, and
     * AvailableObject holds an already loaded RB_Data.
     */
    public static final String kELEMENT_TYPE_EXTRA_KEY = "ElementType";
    public static final String kELEMENT_ID_EXTRA_KEY = "ElementID";
    public static final String kAVAILABLE_OBJECT = "AvailableObject";

    /**
     * Used only when no element id was passed, because configureRequestForDataRetrieval checks the
     * id first.
     */
    private String _dataUrl = null;
    /**
     * Set in onStart from the AvailableObject extra, and drives the default needsData result.
     */
    private boolean _hasPreloadedData = false;

    /**
     * Stays null until the first appSettingsUpdated notification arrives.
     */
    protected AppSettings _appSettings;
    private View _toolbar;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Each created activity overwrites this shared static, so it always holds the most
        // recently created one.
        Constantes.context = this;
        super.onCreate(savedInstanceState);
        // Must run before the findViewById lookups below, or they find nothing.
        setContentView(this.getXMLresourceID());

        // get references to some common GUI elements
        _toolbar = findViewById(R.id.toolbar);

        // The background is applied only here, so later settings updates recolour just the
        // toolbar, not this layout.
        loadBackgroundColor();
    }

    protected Integer getBackgroundColor()
    {
        return SettingsManager.GetInstance().getCurrentSettings().getBackgroundColor();
    }

    protected void loadBackgroundColor()
    {
        final int bgViewID = getXMLmainLayoutID();
        // A subclass returns 0 from getXMLmainLayoutID to skip background colouring.
        if (bgViewID != 0)
        {
            final View mainLayout = findViewById(bgViewID);
            if(mainLayout != null)
            {
                mainLayout.setBackgroundColor(getBackgroundColor());
            }
        }
    }

    protected void setToolbarVisibility(boolean isVisible)
    {
        if (_toolbar != null)
        {
            // GONE also frees the toolbar's layout space, unlike INVISIBLE.
            final int visibility = isVisible ? View.VISIBLE : View.GONE;
            _toolbar.setVisibility(visibility);
        }
    }

    private void displayPageTitle(final Bundle extras)
    {
        boolean hasPageTitle = false;
        final TextView pgTitle = (TextView) findViewById(R.id.page_title);
        if (pgTitle != null)
        {
            {
                String pageTitle = "";
                // A missing key keeps the empty string, which leads to the title being hidden
                // below.
                if (extras.containsKey(Constantes.kPageTitleExtraKey))
                {
                    pageTitle = extras.getString(Constantes.kPageTitleExtraKey);
                }

                if (pageTitle.length() > 0)
                {
                    pgTitle.setBackgroundColor(SettingsManager.GetInstance().getCurrentSettings().getElementsColor());
                    pgTitle.setTextColor(Color.WHITE);
                    pgTitle.setShadowLayer(4, 0, 0, Color.BLACK);
                    pgTitle.setText(pageTitle);
                    pgTitle.setVisibility(View.VISIBLE);
                    hasPageTitle = true;
                }
            }
        }

        // Hides a title view left without a non-empty title.
        if (pgTitle != null && !hasPageTitle)
        {
            pgTitle.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // close observer
        SettingsManager.GetInstance().deleteObserver(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // register as observer for "App setting" updates
        SettingsManager.GetInstance().addObserver(this);

        // Runs on every start, so coming back to the activity repeats the preload or request.
        final Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            _dataUrl = extras.getString("INTENT_URL_KEY");
            m_elementID = extras.getString(kELEMENT_ID_EXTRA_KEY);
            // The cast needs the extra to be an RB_DataType; any other type throws
            // ClassCastException.
            m_elementType = (RB_DataType) extras.get(kELEMENT_TYPE_EXTRA_KEY);

            final RB_Data preloadedData = (RB_Data) extras.get(kAVAILABLE_OBJECT);
            if (preloadedData != null)
            {
                _hasPreloadedData = true;
                // Passes a null request, so displayLoadedData must accept a null request.
                foundData(preloadedData, null);
            }
            else
            {
                _hasPreloadedData = false;
            }

            displayPageTitle(extras);
        }
        else
        {
            // Without extras, the generic element type is used and no title is handled.
            m_elementType = RB_DataType.RB_DataTypeElement;
        }

        // By default no request is made when preloaded data was shown; subclasses can override
        // needsData to load anyway.
        if (needsData())
        {
            tryToLoadData();
        }

		// A page view is recorded only when a stats session already exists.
		if (StatsManager.statsSessionAlreadyExist(this))
		{
			StatsManager.onPageView(this);
		}
    }

    //region Sharing

    /**
     * Si la page peut être partagée, on doit surcharger la méthode suivante.
     * On doit impérativement fournir un titre (getTitle), du texte additionnel facultatif (getExtraText) et
     * un type mime (getMimeType), laisser null pour partager un simple lien web ou "image/*" pour partager une image
     *
     * @return l'objet a partager
     */
    protected ShareItem getContentToShare()
    {
        // Default used when a subclass does not override; its link is the web site URL from the
        // current settings.
        return new ShareItem("Rainbow Evenement", "Partenaire des \ufffdv\ufffdnements sur mobile", SettingsManager.GetInstance().getCurrentSettings().getUrlSiteWeb());
    }

    public void shareButtonClicked(View v)
    {
        // Use Builtin Android Sharing Capabilities
        final ShareItem itemToShare = getContentToShare();

        final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType(itemToShare.getMimeType());
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, itemToShare.getTitle());
        sharingIntent.putExtra(Intent.EXTRA_TEXT, itemToShare.getExtraText());
        // The chooser lets the user pick the target app each time.
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));
    }

    //endregion

	public void onReceiveResult(int resultCode, Bundle resultData)
	{

	}

    private void tryToLoadData()
    {
		RB_DataRequest newRequest = new RB_DataRequest();
		configureRequestForDataRetrieval(newRequest);
		// A request left unconfigured by configureRequestForDataRetrieval is dropped silently, and
		// nothing is loaded.
		if (newRequest.isValid())
		{
			// check if a refresh of cached results was requested
			Bundle extras = getIntent().getExtras();
			if (extras != null)
			{
                // Only the key's presence matters; its value is ignored.
                if (extras.containsKey(Constantes.kForceDataRefresh))
				{
					newRequest.alwaysUpdateCachedResults();
				}
            }
			// Results come back through the DataHandlerDelegate callbacks on this activity.
			RB_DataManager.getInstance().findDataForRequest(newRequest, this);
		}
    }

    //region Subclass API

    protected boolean needsData()
    {
        return !_hasPreloadedData;
    }

    protected abstract int getXMLresourceID();

    protected abstract int getXMLmainLayoutID();

    protected abstract void displayLoadedData(RB_Data theData, RB_DataRequest theRequest);

    protected void configureRequestForDataRetrieval(RB_DataRequest theRequest)
    {
        // An element id takes priority; in that case the URL, last-update date and forced type
        // below are not used.
        if (m_elementID != null)
        {
            // Extract ElementID data from web using "ACTION_GET_PUSH_ELEMENT" special request
            TreeMap<String, String> specialRequestParams = new TreeMap<String, String>();
            // TreeMap keeps the parameters sorted by key: action, elemID, token.
            specialRequestParams.put("token", SettingsManager.GetInstance().getCurrentSettings().getToken());
            specialRequestParams.put("elemID", m_elementID);
            specialRequestParams.put("action", "ACTION_GET_PUSH_ELEMENT");
            theRequest.configurePushDataRetrievalOfType(m_elementType, specialRequestParams);
        }
        else
        {
            // Download data exactly as in url if needed
            if (_dataUrl != null)
            {
                theRequest.setUrl(_dataUrl);

                // If content has a specific date that we want to compare to cache, we extract it too
                long contentLastUpdate = getIntent().getLongExtra("INTENT_LAST_UPDATE_KEY", 0);
                theRequest.setContentLastUpdate(contentLastUpdate);
            }
            // The type is forced only when it is known.
            if (m_elementType != null && m_elementType != RB_DataType.RB_DataTypeUnknown)
            {
                // force data type
                theRequest.setDataTypeAndParameters(m_elementType, null);
            }
        }
    }

    //endregion Subclass API

    //region data handling

    @Override
    public void onPause()
    {
        super.onPause();
        // Writes the data manager's cache to disk whenever the activity leaves the foreground.
        RB_DataManager.getInstance().backupCacheToDisk();
    }

    // Implement DataHandlerDelegate
    @Override
    public void foundLocalCachedData(RB_Data theCachedData, RB_DataRequest theRequest)
    {
        // Cached data is shown the same way as fresh data; if both arrive, displayLoadedData runs
        // once for each.
        foundData(theCachedData, theRequest);
    }

    @Override
    public void downloadHasStartedForRequest(RB_DataRequest theRequest)
    {
    }

    @Override
    public void downloadHasSucceeded(RB_Data theDataObject, RB_DataRequest theRequest)
    {
        foundData(theDataObject, theRequest);
    }

    @Override
    public void downloadHasFailedWithMessage(String theErrorMsg, RB_DataRequest theRequest)
    {
        // do nothing, rely on displayLoadedData() to handle no data display
    }

    @Override
    public void downloadProgressChangedTo(float theProgress, RB_DataRequest theRequest)
    {
    }

    @Override
    public void foundData(RB_Data theDataObject, RB_DataRequest theRequest)
    {
        displayLoadedData(theDataObject, theRequest);
    }

    @Override
    public void downloadedDataIsTheSameAsCachedOne(RB_Data receivedData, RB_DataRequest dataRequest)
    {
        // do nothing
    }


    // DataObject delegate
    @Override
    public void dataObjectHasFoundLocalData(RB_Data theDownloader, String FullPathToFile, RB_Data theData)
    {
        // Extra-data results have no request, so null is passed on.
        foundData(theData, null);
    }

    @Override
    public void dataObjectHasDownloadedData(RB_Data theDownloader, String FullPathToFile, RB_Data theData)
    {
        foundData(theData, null);
    }

    @Override
    public void dataObjectHasFailedDownloadingData(RB_Data theDownloader, String FullPathToFile, String theErrMsg)
    {
        // do nothing, rely on displayLoadedData() to handle no data display
    }

    //endregion data handling

    //region data retrieving logic

    private RB_DataType m_elementType;
    private String m_elementID;

    protected String getStringForExtraParam(String theParam)
    {
        // A non-String extra under this key throws ClassCastException.
        return (String) getValueForExtraParam(theParam);
    }

    protected boolean getStringBooleanValueForExtraParam(String theParam)
    {
        String retVal = getStringForExtraParam(theParam);
        // Example: "TRUE" or "1" gives true, while "yes" or a missing extra gives false.
        return (retVal != null &&  (retVal.equalsIgnoreCase("true") || retVal.equals("1")));
    }

    protected boolean getBoolForExtraParam(String paramKey)
    {
        boolean value = false;

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // Bundle.getBoolean returns false when the key is missing.
            value = extras.getBoolean(paramKey);
        }

        return value;
    }

    private Object getValueForExtraParam(String theParam)
    {
        Object theVal = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            theVal = extras.get(theParam);
        }

        return theVal;
    }

    //endregion data retrieving logic

    //region Shared preferences

    @Override
    public String getPreferenceValueForKey(String theKey)
    {
        // Delegates to Tools, with this activity as the context.
        return Tools.getPreferenceValueForKey(theKey, this);
    }

    @Override
    public void setPreferenceValue(String theKey, String theValue)
    {
        Tools.setPreferenceValue(theKey, theValue, this);
    }
    //endregion Shared preferences

    @Override
    public void appSettingsUpdated(SettingsManager settingsManager, AppSettings newSettings)
    {
        _appSettings = newSettings;
        if (_toolbar != null)
        {
            // Reads the elements colour from the manager's current settings, and skips recolouring
            // when the layout has no toolbar.
            _toolbar.setBackgroundColor(SettingsManager.GetInstance().getCurrentSettings().getElementsColor());
        }
    }
}

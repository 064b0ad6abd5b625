/*
 * Base screen that shows one Element: the subclass supplies the layout and, optionally, a data
 * observer, and this class reads the element's id, type and object from the launching intent.
 * onCreate inflates the layout and adopts its toolbar. Each onStart registers for settings
 * changes, reads the extras, attaches the observer to a passed element, asks DataObjectManager for
 * the element by id and sets the page title, and onStop unregisters from settings. Settings
 * updates recolor the action bar and the content background, and the action bar subtitle serves as
 * the loading indicator.
 */
package com.garredor.rainbow.gameconnection.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.garredor.rainbow.api.retriever.DataObjectManager;
import com.garredor.rainbow.api.retriever.DataObjectObserver;
import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.api.types.Element;
import com.garredor.rainbow.api.types.ElementType;
import com.garredor.rainbow.gameconnection.Constantes;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.model.StatsManager.StatsManager;

import javax.annotation.Nonnull;

public abstract class AbstractElementActivity extends AppCompatActivity implements SettingsManager.AppSettingsObserver {

    public static final  String ELEMENT_TYPE_EXTRA_KEY = "ELEMENT_TYPE";
    public static final  String ELEMENT_ID_EXTRA_KEY = "ELEMENT_ID";
    public static final  String ELEMENT_OBJECT_EXTRA_KEY = "ELEMENT_OBJECT";
    public static final String ELEMENT_LAST_UPDATE_EXTRA_KEY = "ELEMENT_LAST_UPDATE";
    /**
     * Stays -1 until onStart reads the extras. A missing id extra reads as 0, and tryToLoadData
     * only loads positive ids.
     */
    private int _elementId = -1;
    private ElementType _elementType = ElementType.Unknown;
    protected Element _element;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create the UI
        setContentView(getLayoutRessourceId());

        // Manage toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_toolbar);
        // Layouts without a toolbar of this id keep whatever action bar the theme gives.
        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setSubtitleTextColor(Color.WHITE);
            setSupportActionBar(toolbar);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Register to the settings
        SettingsManager.GetInstance().addObserver(this);

        //Get id of element to display
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            _elementId = extras.getInt(ELEMENT_ID_EXTRA_KEY);

            Object typeParameter = extras.get(ELEMENT_TYPE_EXTRA_KEY);
            // The type extra is taken only when it holds an ElementType; otherwise the previous
            // value, Unknown at first, is kept.
            if(typeParameter instanceof ElementType)
            {
                _elementType = (ElementType) typeParameter;
            }

            // The passed object is observed only when the subclass supplies an observer, and
            // tryToLoadData may replace it right after.
            _element = (Element) extras.get(ELEMENT_OBJECT_EXTRA_KEY);
            if (_element != null) {
                if (needsData()) {
                    _element.addObserver(getDataObjectObserver());
                }
            }

            // Try to load the element give in the intent
            tryToLoadData();

            // Set the title of the page if it is given in the extra
            displayPageTitle(extras);
        }

        // Relevement de statistiques
        if (StatsManager.statsSessionAlreadyExist(this)) {
            // Page views are recorded only when a stats session already exists.
            StatsManager.onPageView(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        SettingsManager.GetInstance().deleteObserver(this);
    }

    /**
     * Asks DataObjectManager for the element by id, handing it the subclass's observer, which
     * receives later load results. The last-update extra goes with the request and is 0 when
     * absent. The returned object replaces _element, even one passed in the extras.
     */
    private void tryToLoadData() {
        //Get id of element to display
        if(_elementId > 0 && needsData())
        {
            long moduleLastUpdate = 0;
            Bundle extras = getIntent().getExtras();
            if(extras != null)
            {
                moduleLastUpdate = extras.getLong(ELEMENT_LAST_UPDATE_EXTRA_KEY);
            }

            //Ask the Data Object Manager for the indicated Id
            DataObjectManager doManager = DataObjectManager.GetInstance();
            _element = doManager.findDataOfType(Element.class, _elementId, getDataObjectObserver(), moduleLastUpdate);
        }
    }

    /**
     * A title extra takes priority over the element's own title, and an empty result leaves the
     * current title as it is. Subclasses call this again once data arrives.
     */
    protected void displayPageTitle(Bundle extras) {
        String title = "";
        if(extras.containsKey(Constantes.kPageTitleExtraKey)) {
            // Get the title from the extra, if not we look in the object
            title = extras.getString(Constantes.kPageTitleExtraKey);
        } else if (_element != null) {
            title = _element.getTitle();
        }
        if(title.length() > 0)
        {
            // display the title just obtained
            setTitle(title);
        }
    }

    // UTILS

    private boolean needsData()
    {
        // A subclass opts out of both observing and loading by returning null from
        // getDataObjectObserver.
        return getDataObjectObserver() != null;
    }

    // ABSTRACT FUNCTIONS

    // Layout control

    abstract int getLayoutRessourceId();

    // DataObjectObserver control

    abstract DataObjectObserver getDataObjectObserver();

    // AppSettingsManager control

    @Override
    public void appSettingsUpdated(@Nonnull SettingsManager settingsManager, @Nonnull AppSettings settings) {
        // Toolbar color:
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(settings.getElementsColor()));
        }

        View rootView = findViewById(android.R.id.content);
        Drawable background = new ColorDrawable(settings.getBackgroundColor());
        // setBackground exists only from API 16 (Jelly Bean), so older devices use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView.setBackground(background);
        } else {
            rootView.setBackgroundDrawable(background);
        }
    }

    // Loading UI

    protected void displayLoadIndicator() {
        // Loading state is shown as the action bar subtitle; hideLoadIndicator clears it by
        // setting it to null.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(R.string.loading);
        }
    }

    protected void hideLoadIndicator() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(null);
        }
    }


}

/*
 * Wraps a back-office module and turns it into an Android intent that opens the screen for its
 * content. getModuleType maps the module's type name to an RB_DataType, and the static
 * buildDisplayingIntent maps that data type to an activity class. prepareIntent chooses between
 * that route and Tools for MultiList root elements, then addExtraDataToTheIntent copies the root
 * element id, types, update time, API URL and title into the extras. The plain getters forward to
 * the wrapped module, which must be non-null for any instance method to work.
 */
package com.garredor.rainbow.gameconnection.model.modules;

import android.content.Context;
import android.content.Intent;

import com.garredor.rainbow.api.types.ElementType;
import com.garredor.rainbow.gameconnection.Constantes;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.gui.customActivities.map.MapKmlActivity;
import com.garredor.rainbow.gameconnection.gui.modules.InfoModuleActivity;
import com.garredor.rainbow.gameconnection.gui.modules.ListModuleActivity;
import com.garredor.rainbow.gameconnection.gui.modules.MapModuleActivity;
import com.garredor.rainbow.gameconnection.gui.modules.PhotoAlbumListModuleActivity;
import com.garredor.rainbow.gameconnection.gui.modules.RSSModuleActivity;
import com.garredor.rainbow.gameconnection.gui.modules.ScheduleModuleActivity;
import com.garredor.rainbow.gameconnection.gui.section.ExternalWebActivity;
import com.garredor.rainbow.gameconnection.gui.section.PhotoAlbumActivity;
import com.garredor.rainbow.gameconnection.gui.section.TextActivity;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataType;

public class ModuleWrapper {
    /**
     * The single source of every value this wrapper reports; the constructor stores it as given
     * without checking for null.
     */
    private com.garredor.rainbow.api.types.Module _internalModule = null;

    public ModuleWrapper(com.garredor.rainbow.api.types.Module aModule) {
        super();
        _internalModule = aModule;
    }

    // Gestion type module
    //---------------------
    public RB_DataType getModuleType() {
        // Stays null when the type name matches none of the branches below; no screen is then
        // opened for the module.
        RB_DataType modType = null;
        // Names are compared case-sensitively with equals, so "map" or "Info " match nothing, and
        // the name must be non-null since equals is called on it. Several names share a data type:
        // "NewsList" and "List" both give RB_DataTypeListElement, and each social network name
        // falls to the web element, which opens ExternalWebActivity.
        String modTypeName = _internalModule.getTypeName();

        if (modTypeName.equals("Info")) {
            modType = RB_DataType.RB_DataTypeInfoElement;
        } else if (modTypeName.equals("Map")) {
            modType = RB_DataType.RB_DataTypeMapElement;
        } else if (modTypeName.equals("PhotoAlbums")) {
            modType = RB_DataType.RB_DataTypePhotoAlbumListElement;
        } else if (modTypeName.equals("NewsList")) {
            modType = RB_DataType.RB_DataTypeListElement;
        } else if (modTypeName.equals("MultiList")) {
            modType = RB_DataType.RB_DataTypeMultiListElement;
        } else if (modTypeName.equals("Schedule")) {
            modType = RB_DataType.RB_DataTypeScheduleElement;
        } else if (modTypeName.equals("RSS")) {
            modType = RB_DataType.RB_DataTypeRssListElement;
        } else if (modTypeName.equals("PhotoList")) {
            // "PhotoList" gives a single album (PhotoAlbumActivity), while "PhotoAlbums" above
            // gives the album list screen.
            modType = RB_DataType.RB_DataTypePhotoAlbumElement;
        } else if (modTypeName.equals("List")) {
            modType = RB_DataType.RB_DataTypeListElement;
        } else if (modTypeName.equals("DescriptionList")) {
            // "DescriptionList" opens TextActivity rather than a list screen.
            modType = RB_DataType.RB_DataTypeTextElement;
        } else if (modTypeName.equals("Web")) {
            modType = RB_DataType.RB_DataTypeWebElement;
        } else if (modTypeName.equals("MapKML")) {
            modType = RB_DataType.RB_DataTypeMapKmlElement;
        } else if/*####### SOCIAL MEDIAS (-> WEB) ########*/(
                modTypeName.equals("Facebook") ||
                        modTypeName.equals("YouTube") ||
                        modTypeName.equals("Twitter") ||
                        modTypeName.equals("Dailymotion") ||
                        modTypeName.equals("Linkedin") ||
                        modTypeName.equals("Viadeo") ||
                        modTypeName.equals("Google_Plus") ||
                        modTypeName.equals("Instagram")) {
            modType = RB_DataType.RB_DataTypeWebElement;
        }

        return modType;
    }

    // Gestion icone
    //---------------
    public String getIconURL() {
        return _internalModule.getIconURL();
    };

    // Gestion titre
    //---------------
    public String getTitle() {
        return _internalModule.getTitle();
    }

    // Gestion intent
    //----------------
    public static final String INTENT_LAST_UPDATE_KEY = "INTENT_LAST_UPDATE_KEY"; // timestamp
    /**
     * Extra key for the linked element's API URL taken from getLinkedElementAPI_URL.
     */
    public static final String INTENT_URL_KEY = "INTENT_URL_KEY";
    protected Intent buildDisplayingIntent(Context intentContext) {
        // A module type with no listed name has no screen, so no intent is built for it.
        RB_DataType moduleType = getModuleType();
        // The null check is needed because the static overload switches on the data type, and a
        // switch on a null enum throws NullPointerException.
        return (moduleType != null) ? buildDisplayingIntent(intentContext, moduleType) : null;
    }

    /**
     * The screen that shows data of the type; null for a type no screen is listed for.
     */
    public static Intent buildDisplayingIntent(Context intentContext, RB_DataType theDataType) {
        Intent newIntent = null;

        switch (theDataType) {
            case RB_DataTypePhotoAlbumListElement:
                newIntent = new Intent(intentContext, PhotoAlbumListModuleActivity.class);
                break;

            case RB_DataTypePhotoAlbumElement:
                newIntent = new Intent(intentContext, PhotoAlbumActivity.class);
                break;

            case RB_DataTypeRssListElement:
                newIntent = new Intent(intentContext, RSSModuleActivity.class);
                break;

            case RB_DataTypeScheduleElement:
                newIntent = new Intent(intentContext, ScheduleModuleActivity.class);
                break;

            // Three list variants share ListModuleActivity; getModuleType never yields
            // RB_DataTypeNewsListElement, since "NewsList" maps to the plain list type, so that
            // case is reached only through direct calls to this static method.
            case RB_DataTypeMultiListElement:
            case RB_DataTypeNewsListElement:
            case RB_DataTypeListElement:
                newIntent = new Intent(intentContext, ListModuleActivity.class);
                break;

            case RB_DataTypeMapElement:
                newIntent = new Intent(intentContext, MapModuleActivity.class);
                break;

            case RB_DataTypeInfoElement:
                newIntent = new Intent(intentContext, InfoModuleActivity.class);
                break;

            case RB_DataTypeTextElement:
                newIntent = new Intent(intentContext, TextActivity.class);
                break;
            case RB_DataTypeMapKmlElement:
                newIntent = new Intent (intentContext, MapKmlActivity.class);
                break;

            case RB_DataTypeWebElement:
                newIntent = new Intent (intentContext, ExternalWebActivity.class);
                break;
            // Unlisted types leave the intent null.
            default:
                break;
        }
        return newIntent;
    }

    // Gestion de l'identifiant et du type d'element
    //-----------------------------------------------
    public int getRootElementId() {
        return _internalModule.getRootElementId();
    }

    public ElementType getRootElementType() {
        return _internalModule.getRootElementType();
    }

    // --------------------
    public void addExtraDataToTheIntent(Intent intent) {
        // Both update keys receive the same getLastContentUpdate value.
        intent.putExtra(INTENT_LAST_UPDATE_KEY, getLastContentUpdate());
        intent.putExtra("ELEMENT_LAST_UPDATE", getLastContentUpdate());
        // "ELEMENT_TYPE" holds the raw ElementType, while "ElementType" below holds the
        // RB_DataType converted from it; the two keys differ only in spelling, so a reader must
        // pick the one whose value type it expects.
        intent.putExtra("ELEMENT_TYPE", _internalModule.getRootElementType());
        // The intent must be non-null; prepareIntent calls this only after its null check.
        intent.putExtra("ElementID", _internalModule.getRootElementId());
        intent.putExtra("ElementType", RB_DataType.GetDataTypeFromElementType(_internalModule.getRootElementType()));
        intent.putExtra(INTENT_URL_KEY, getLinkedElementAPI_URL());
        intent.putExtra(Constantes.kPageTitleExtraKey, getTitle());
    }

    // Intent
    //--------------------
    public Intent prepareIntent(Context intentContext) {


        Intent preparedIntent = null;

        ElementType type = getRootElementType();
        int elemId = getRootElementId();


        // MultiList root elements are opened by id through Tools, e.g. root id 42 is passed as the
        // string "42"; every other module is routed by its type name through getModuleType.
        if (type == ElementType.MultiList)  {
            preparedIntent = Tools.getIntentToDisplayElementWithID("" + elemId, type, intentContext);
        } else {
            preparedIntent = buildDisplayingIntent(intentContext);
        }

        // Extras are added after either path, so the element id, URL and title are always present
        // on a returned intent; a module with no screen gets null.
        if (preparedIntent != null) {
            addExtraDataToTheIntent(preparedIntent);
        }

        return preparedIntent;
    }


    //--------------------
    public boolean hasLastUpdateInformation()
    {
        // A timestamp of zero or below counts as no update information, so an unset value of 0
        // reports false.
        return (getLastContentUpdate() > 0);
    }

    //---------------------------
    public String getLinkedElementAPI_URL() {
        return _internalModule.getLinkedElementAPI_URL();
    }

    // Gestion de la date de modification des donnees
    //--------------------------------------------------
    public long getLastContentUpdate() {
        return _internalModule.getLastContentUpdate();
    }

    // Gestion de l'id du module
    public int getID() {
        // The module's own id, separate from getRootElementId, which identifies the element the
        // module opens.
        return _internalModule.getID();
    }
}

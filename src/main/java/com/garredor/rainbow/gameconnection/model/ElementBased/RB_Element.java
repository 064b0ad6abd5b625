/*
 * Wraps one parsed JSON element map and reads its scalar fields by key through the RB_Data_API2
 * getters. It also exposes six typed sublists: children, contacts, occurrences, locations, URLs
 * and parameters. Sublist entries start as raw parsed objects and are turned into RB_Data wrappers
 * on first access, then written back into the same list. On top of that it gathers GPS points,
 * derives the element type and end state, and reads feature flags from parameters. Comments are
 * fetched through the extended-details download keyed by kCommentsDataExtraKey and posted through
 * RB_DataManager.
 */
package com.garredor.rainbow.gameconnection.model.ElementBased;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.api.types.ElementType;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataCommentList;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataContact;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataLocation;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataLocationLinkedObject;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataOccurence;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataParameter;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataType;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data_API2;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_ExtraDataDownloadProtocol;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_GeolocData;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataManager;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;
import com.garredor.rainbow.gameconnection.model.retriever.RB_UploadHandlerDelegate;
import com.garredor.rainbow.gameconnection.model.retriever.RB_UploadRequest;

import java.util.ArrayList;
import java.util.List;

public abstract class RB_Element extends RB_Data_API2 implements RB_DataLocationLinkedObject {

    /**
     * Key under which the comment list is both downloaded and read back by getCommentList; the two
     * must use the same key or the list is never found.
     */
    private static final String kCommentsDataExtraKey = "CommentsDataExtraKey";

    private static final long serialVersionUID = 1L;

    public RB_Element(Object mapObject) {
        super(mapObject);
    }

    @Override
    public String getTitle() {
        return getStringForKey("title");
    }

    public String getDescription() {
        return getStringForKey("description");
    }

    public String getImageURL() {
        return getUrlForKey("image");
    }

    /**
     * Falls back to the current settings' default element image when the "image" URL is null or
     * empty, so callers always get something to load.
     */
    public String getImageURLOrDefaultIfNotFound() {
        String imgUrl = getImageURL();

        if (imgUrl == null || imgUrl.length() <= 0) {
            imgUrl = SettingsManager.GetInstance().getCurrentSettings().getElementDefaultImage();
        }
        return imgUrl;
    }

    public boolean hasImage() {
        return getImageURL().length() > 0;
    }

    protected int getChildrenCount() {
        return getSublistCount(SubListType.SubListTypeChildren);
    }

    /**
     * The cast holds only because buildChildFromRootData returns an RB_Element; an out-of-range
     * index, or a class that builds no children, yields null.
     */
    protected RB_Element getChildAtIndex(int index) {
        return (RB_Element) getSublistElementOfTypeAtIndex(SubListType.SubListTypeChildren, index);
    }

    public boolean hasContact() {
        return getContactCount() > 0;
    }

    public int getContactCount() {
        return getSublistCount(SubListType.SubListTypeContact);
    }

    public RB_DataContact getContactAtIndex(int index) {
        return (RB_DataContact) getSublistElementOfTypeAtIndex(SubListType.SubListTypeContact, index);
    }

    public boolean hasOccurence() {
        return getOccurenceCount() > 0;
    }

    public int getOccurenceCount() {
        return getSublistCount(SubListType.SubListTypeOccurence);
    }

    public RB_DataOccurence getOccurenceAtIndex(int index) {
        return (RB_DataOccurence) getSublistElementOfTypeAtIndex(SubListType.SubListTypeOccurence, index);
    }

    public int getLocationCount() {
        return getSublistCount(SubListType.SubListTypeLocation);
    }

    public RB_DataLocation getLocationAtIndex(int index) {
        return (RB_DataLocation) getSublistElementOfTypeAtIndex(SubListType.SubListTypeLocation, index);
    }

    public boolean hasLocation() {
        return getLocationCount() > 0;
    }

    public boolean hasURL() {
        return getURLCount() > 0;
    }

    public int getURLCount() {
        return getSublistCount(SubListType.SubListTypeURL);
    }

    public RB_UrlElement getURLAtIndex(int index) {
        return (RB_UrlElement) getSublistElementOfTypeAtIndex(SubListType.SubListTypeURL, index);
    }

    private int getParametersCount() {
        return getSublistCount(SubListType.SubListTypeParameter);
    }

    /**
     * Parameters
     */
    public RB_DataParameter getParameterAtIndex(int index) {
        return (RB_DataParameter) getSublistElementOfTypeAtIndex(SubListType.SubListTypeParameter, index);
    }

    /**
     * Linear scan that stops at the first parameter whose key matches, so with duplicate keys the
     * earliest wins; returns null when no parameter has the key.
     */
    public RB_DataParameter getParameterForKey(String key) {
        RB_DataParameter param = null;

        int paramCount = getParametersCount();
        for (int i = 0; param == null && i < paramCount; i++) {
            RB_DataParameter tmpParam = getParameterAtIndex(i);
            if (tmpParam.getKey().equals(key)) {
                param = tmpParam;
            }
        }
        return param;
    }

    /**
     * Each constant is mapped to one JSON key in getSublistFromType and to one wrapper class in
     * buildSubElementOfType, so a new constant needs a case in both switches.
     */
    private enum SubListType {
        SubListTypeChildren,
        SubListTypeContact,
        SubListTypeOccurence,
        SubListTypeLocation,
        SubListTypeURL,
        SubListTypeParameter
    }

    /**
     * Returns null rather than throwing for a negative or too-large index, a missing or non-list
     * sublist, or a null entry.
     */
    private RB_Data getSublistElementOfTypeAtIndex(RB_Element.SubListType sublistType, int index) {
        RB_Data subElement = null;
        if (index >= 0 && index < getSublistCount(sublistType)) {
            List<Object> subList = getSublistFromType(sublistType);
            if (subList != null) {
                Object childData = subList.get(index);
                if (childData != null) {
                    //Si l'objet a déjà été transformé en RB_Data il suffit de le retourner sinon on construit un RB_Data.
                    if (childData instanceof RB_Data) {
                        subElement = (RB_Data) childData;
                    } else {
                        subElement = buildSubElementOfType(sublistType, childData);
                        // Writing the wrapper back memoizes it, so later calls return the same
                        // instance instead of rebuilding; the underlying map's list is mutated and
                        // may then hold a mix of raw and wrapped entries.
                        subList.set(index, subElement);
                    }
                }
            }
        }
        return subElement;
    }

    private int getSublistCount(SubListType sublistType) {
        List<Object> subList = getSublistFromType(sublistType);
        // A missing key or a non-list value counts as an empty sublist, which keeps every has…()
        // check false and every index lookup null.
        return subList != null ? subList.size(): 0;
    }

    private List<Object> getSublistFromType(SubListType type) {
        List<Object> sublist = null;
        Object rawSublist = null;
        switch (type) {
            case SubListTypeChildren:
                rawSublist = getObjectForKey("children");
                break;
            case SubListTypeContact:
                rawSublist = getObjectForKey("contactList");
                break;
            case SubListTypeLocation:
                rawSublist = getObjectForKey("location");
                break;
            case SubListTypeOccurence:
                rawSublist = getObjectForKey("occurenceList");
                break;
            case SubListTypeURL:
                rawSublist = getObjectForKey("urlList");
                break;
            case SubListTypeParameter:
                rawSublist = getObjectForKey("parameters");
                break;
            default:
                break;
        }

        // Only a List is accepted; for example, a "location" value that is a single map, not a
        // list, is treated as absent.
        if(rawSublist != null && rawSublist instanceof List) {
            sublist = (List)rawSublist;
        }

        return sublist;
    }

    private RB_Data buildSubElementOfType(SubListType type, Object childData) {
        RB_Data builtElem = null;
        switch (type) {
            case SubListTypeChildren:
                builtElem = buildChildFromRootData(childData);
                break;
            case SubListTypeContact:
                builtElem = new RB_DataContact(childData);
                break;
            case SubListTypeLocation:
                // Locations and occurrences receive this element as their linked parent, which
                // they need as RB_DataLocationLinkedObject; the other wrappers get only the raw
                // data.
                builtElem = new RB_DataLocation(childData, this);
                break;
            case SubListTypeOccurence:
                builtElem = new RB_DataOccurence(childData, this);
                break;
            case SubListTypeURL:
                builtElem = new RB_UrlElement(childData);
                break;
            case SubListTypeParameter:
                builtElem = new RB_DataParameter(childData);
                break;
            default:
                break;
        }
        return builtElem;
    }

    // Subclasses that have children override this to build them
    protected RB_Element buildChildFromRootData(Object childData) {
        return null;
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    //Si c'est un element, ça veut dire qu'il peut y avoir une liste ou un fiche en face.
    @Override
    public boolean hasMoreDataToDisplay() {
        return true;
    }

    @Override
    public RB_Data getData() {
        return this;
    }

    public ElementType getType() {
        int typeID = getIntForKey("type");
        // Ids in the range from Base's index up to, but excluding, Unknown's index map through
        // typeFromID; anything below or at or above Unknown becomes Unknown, as does a missing
        // "type" if it reads below Base.
        return (typeID >= ElementType.Base.getTypeIndex() && typeID < ElementType.Unknown.getTypeIndex()) ? ElementType.typeFromID(typeID) : ElementType.Unknown;
    }

    /**
     * Checks only this element's own locations, stopping at the first one with valid coordinates;
     * occurrences are checked separately by the method below.
     */
    public boolean hasGPSLocation() {
        boolean hasGPSLoc = false;
        int locCount = getLocationCount();
        for (int i = 0; i < locCount && !hasGPSLoc; i++) {
            RB_DataLocation loc = getLocationAtIndex(i);
            if (loc.hasValidCoordinates()) {
                hasGPSLoc = true;
            }
        }
        return hasGPSLoc;
    }

    /**
     * Occurrences without a location are skipped; the result is true as soon as one occurrence has
     * a location with valid coordinates, regardless of whether that occurrence is over.
     */
    public boolean hasGPSLocationWithinOccurences() {
        boolean hasOccWithGPS = false;
        int occCount = getOccurenceCount();

        for (int i = 0; i < occCount && !hasOccWithGPS; i++) {
            RB_DataOccurence occ = getOccurenceAtIndex(i);
            RB_DataLocation location = occ.getLocation();
            if (location != null && location.hasValidCoordinates()) {
                hasOccWithGPS = true;
            }
        }
        return hasOccWithGPS;
    }

    /**
     * Collects points in a fixed order: own locations with valid coordinates, then the locations
     * of occurrences that are not over, then each child's points. The 30 is only an initial
     * capacity.
     */
    public ArrayList<RB_GeolocData> getGPS_PointList(boolean includeChildren, boolean includeOccurences) {
        ArrayList<RB_GeolocData> gpsPointList = new ArrayList<>(30);

        //get loc element
        int locCount = getLocationCount();

        for (int locIndex = 0; locIndex < locCount; locIndex++) {
            RB_DataLocation loc = getLocationAtIndex(locIndex);
            if (loc.hasValidCoordinates()) {
                gpsPointList.add(loc);
            }
        }

        //get occ list
        if (includeOccurences) {
            int occCount = getOccurenceCount();
            for (int occIndex = 0; occIndex < occCount; occIndex++) {
                RB_DataOccurence occ = getOccurenceAtIndex(occIndex);

                // Finished occurrences are left off the point list, unlike
                // hasGPSLocationWithinOccurences, which ignores isOver.
                if (!occ.isOver()) {
                    RB_DataLocation loc = occ.getLocation();
                    if (loc != null && loc.hasValidCoordinates()) {
                        gpsPointList.add(loc);
                    }
                }
            }
        }

        //get children list
        if (includeChildren) {
            int childrenCount = getChildrenCount();
            for (int childIndex = 0; childIndex < childrenCount; childIndex++) {
                // Children are queried with includeChildren false, so recursion stops one level
                // down, while the occurrence flag is passed on unchanged.
                ArrayList<RB_GeolocData> childrenLocations = getChildAtIndex(childIndex).getGPS_PointList(false, includeOccurences);
                gpsPointList.addAll(childrenLocations);
            }
        }

        return gpsPointList;
    }

    // Share URL
    public boolean canBeShared() {
        return true;
    }

    /**
     * Appends the numeric id to the configured site URL; for an element with id 42 the result is
     * the site URL followed by "/?elemID=42".
     */
    public String getShareURL() {
        return SettingsManager.GetInstance().getCurrentSettings().getUrlSiteWeb() + "/?elemID=" + getID();
    }

    public int getID() {
        return getIntForKey("id");
    }

    // Searching
    public boolean matchesSearchTex(String text) {
        String s = text.toLowerCase();
        return getTitle().toLowerCase().contains(s) || getDescription().toLowerCase().contains(s);
    }

    /**
     * An element with no occurrences is never over; otherwise it is over only when every
     * occurrence is. For example, with three occurrences where the second is not over, the loop
     * stops there and returns false.
     */
    public boolean isOver() {
        boolean isOver = false;
        int occCount = getOccurenceCount();
        if (occCount > 0) {
            isOver = true;
            for (int occIndex = 0; occIndex < occCount && isOver; occIndex++) {
                if (!getOccurenceAtIndex(occIndex).isOver()) {
                    isOver = false;
                }
            }
        }
        return isOver;
    }

    /**
     * Fetches the comment list into the extended details under kCommentsDataExtraKey; the request
     * itself comes from buildRequestForExtraDownload below.
     */
    public void downloadCommentList(RB_ExtraDataDownloadProtocol delegate) {
        downloadExtendedDetails(kCommentsDataExtraKey, delegate);
    }

    public boolean hasCommentOption() {
        return getBoolForKey("supportComments");
    }

    public boolean hasVoiceReaderOption() {
        return getBoolForKey("supportsVoiceReader");
    }

    /**
     * False both when the list has not been fetched yet and when it is empty.
     */
    public boolean hasComments() {
        RB_DataCommentList commentList = getCommentList();
        return commentList != null && commentList.getCount() > 0;
    }

    public RB_DataCommentList getCommentList() {
        return (RB_DataCommentList) getExtendedDetails(kCommentsDataExtraKey);
    }

    public String getCommentRetrievalUrl() {
        return getStringForKey("Comment.Retrieval.URL");
    }

    public String getCommentAddUrl() {
        return getStringForKey("Comment.Add.URL");
    }

    @Override
    protected RB_DataRequest buildRequestForExtraDownload(String key) {
        RB_DataRequest req = new RB_DataRequest();
        req.setDataTypeAndParameters(RB_DataType.RB_DataTypeElementCommentList, null);
        req.setUrl(getCommentRetrievalUrl());
        req.alwaysUpdateCachedResults();
        return req;
    }

    /**
     * The user id goes into the query string and the comment text into the POST body; the server's
     * reply is parsed as an id-created upload result and reported to the delegate.
     */
    public void sendComment(String commentText, String userId, RB_UploadHandlerDelegate delegate) {
        RB_UploadRequest uploadRequest = new RB_UploadRequest(getCommentAddUrl(), RB_DataType.RB_DataUploadResultIdCreated, delegate);
        uploadRequest.addGetData("userId", userId, false);
        uploadRequest.addPostData("POST_COMMENT_TEXT", commentText, true);
        RB_DataManager.getInstance().uploadDataForRequest(uploadRequest);
    }


    //Users contents
    public boolean hasUserUploadFeature() {
        // The older OPTION_UPLOAD_BY_USERS parameter is consulted only when
        // OPTION_CONTENT_BY_USERS is absent, not when it is off. So if CONTENT_BY_USERS is present
        // but off and UPLOAD_BY_USERS is on, the result is false.
        RB_DataParameter param = getParameterForKey("OPTION_CONTENT_BY_USERS");

        if (param == null) {
            param = getParameterForKey("OPTION_UPLOAD_BY_USERS");
        }

        if (param != null && param.isOn()) {
            return true;
        }

        return false;
    }

    /**
     * Empty when PHOTO_UPLOAD_RULES is absent, because getUserUploadSpecialRules then returns "".
     */
    public boolean userUploadHasSpecialRules() {
        return getUserUploadSpecialRules().length() > 0;
    }

    public boolean userUploadNeedsImage() {
        return false;
    }

    public boolean userUploadNeedsTitle() {
        return true;
    }

    /**
     * Uses the USER_CONTENT_HELP_TEXT parameter's value when present, otherwise a fixed default
     * text.
     */
    public String getUserContentHelpText() {
        String helpText;
        RB_DataParameter param = getParameterForKey("USER_CONTENT_HELP_TEXT");

        if (param != null) {
            helpText = param.getValue();
        } else {
            helpText = "Appuyer sur le bouton 'Ajouter' ci-dessous pour proposer votre contenu";
        }

        return helpText;
    }

    public String getUserContentButtonTitle() {
        String helpText;
        RB_DataParameter param = getParameterForKey("USER_CONTENT_BUTTON_TITLE");

        if (param != null) {
            helpText = param.getValue();
        } else {
            helpText = "Ajouter";
        }
        return helpText;
    }

    /**
     * Returns "" rather than null when the parameter is missing, which the length check in
     * userUploadHasSpecialRules relies on.
     */
    public String getUserUploadSpecialRules() {
        String specialRules = "";
        RB_DataParameter param = getParameterForKey("PHOTO_UPLOAD_RULES");

        if (param != null) {
            specialRules = param.getValue();
        }
        return specialRules;
    }

    /**
     * Also defaults to "" when PHOTO_UPLOAD_API_URL is not set, so callers should check for an
     * empty URL before uploading.
     */
    public String getUserUploadApiURL() {
        String uploadAPIurl = "";
        RB_DataParameter param = getParameterForKey("PHOTO_UPLOAD_API_URL");
        if (param != null) {
            uploadAPIurl = param.getValue();
        }
        return uploadAPIurl;
    }
}

/*
 * Owns one DataObject of type T and runs its network work: fetch, save, delete and file transfers
 * become NetworkRequests sent through ApiProtocol's RestApi with this loader as callback.
 * Successful text responses go through DataObjectManager.handleReceivedRootObjectJsonData and the
 * matching JSON is merged into the object; errors and progress reach the observers. An upload
 * asked for while the object exists only locally waits in _waitingRequest until a later response
 * leaves the object no longer local-only.
 */
package com.garredor.rainbow.api.retriever;

import com.garredor.rainbow.api.types.DataObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DataObjectLoader<T extends DataObject> implements Callback {
    String _typeName;
    ArrayList<DataObjectObserver> _observers;
    T _dataObject;
    Class<T> _dataType;
    /**
     * Holds at most one parked upload; a second one asked for before the object has an id replaces
     * the first.
     */
    private NetworkRequest<T> _waitingRequest;



    public DataObjectLoader(Class<T> dataType) {
        this._dataType = dataType;
    }

    public void initForCreation() {
        this.setJSONObject(new JSONObject());
    }

    /**
     * True with no object at all, so save then builds a creation and uploadFileForObject parks its
     * request.
     */
    public boolean existsOnlyLocally() {
        return !hasData() || getDataObject().existsOnlyLocally();
    }

    public String getTypeName() {
        // A class named Photo gives "photo", which NetworkRequest turns into the path /photos.
        if (_typeName == null) { _typeName = _dataType.getSimpleName().toLowerCase(); }
        return _typeName;
    }
    public void setDataObject(T object) {
        if (_dataObject != object) {
            _dataObject = object;
            _dataObject.setDataLoader(this);
        }
    }

    /**
     * An existing object is updated in place, keeping the observers attached to it; otherwise a T
     * is built through its public (JSONObject) constructor, and if that fails the trace is printed
     * and the loader stays without data.
     */
    public void setJSONObject(JSONObject object_data) {
        if (hasData()) {
            _dataObject.setJSONData(object_data);
        }
        else  {
            try {
                this.setDataObject(_dataType.getConstructor(JSONObject.class).newInstance(object_data));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void notifyObserversOfNetworkStart() {
        // Each notify method loops over a copy, so observers may add or remove observers from
        // inside their callbacks.
        for (DataObjectObserver observer : new ArrayList<DataObjectObserver>(getObserverList())) {
            observer.dataObjectStartedNetworkOperation(getDataObject());
        }
    }

    public void notifyObserversOfUpdate() {
        for (DataObjectObserver observer : new ArrayList<DataObjectObserver>(getObserverList())) {
            observer.dataObjectWasUpdated(getDataObject());
        }
    }

    public void notifyObserversOfProgress(float progress) {
        for (DataObjectObserver observer : new ArrayList<DataObjectObserver>(getObserverList())) {
            observer.dataObjectNetworkProgressChanged(getDataObject(),progress);
        }
    }

    public void notifyObserversOfError(int statusCode,String body) {
        for (DataObjectObserver observer : new ArrayList<DataObjectObserver>(getObserverList())) {
            // Any status but 404, including the 2xx one passed on when success cannot parse the
            // JSON, goes to dataObjectDataCouldNotBeLoaded.
            if (statusCode==HttpURLConnection.HTTP_NOT_FOUND) {
                observer.dataObjectDoesNotExist(getDataObject());
            } else {
                observer.dataObjectDataCouldNotBeLoaded(getDataObject(), statusCode, body);
            }
        }
    }

    public boolean hasRequestsWaiting() {
        return (_waitingRequest != null);
    }


    public void uploadFileForObject(String localPath,String fileMimeType) {
        NetworkRequest<T> request = NetworkRequest.networkRequestForFileUpload(_dataType,localPath,fileMimeType);
        if (existsOnlyLocally()) {
            //waiting until an id is assigned.
            _waitingRequest = request;
        }
        else {
            startNetworkRequest(request);
        }
    }

    public T getDataObject() {
        return _dataObject;
    }

    public void addObserver(DataObjectObserver observer) {
        if (observer != null) {
            ArrayList<DataObjectObserver> observers = getObserverList();
            if (!observers.contains(observer)) { observers.add(observer); }
        }
    }
    public void removeObserver(DataObjectObserver observer) {
        getObserverList().remove(observer);
    }

 /**
  * With JavaRestApi the whole HTTP exchange and its callback run inside this synchronized call;
  * success may start the parked request from within, which the reentrant lock allows.
  */
 public synchronized void startNetworkRequest(NetworkRequest request) {

        // Cleared first so the parked request's own success does not start it a second time.
        if (request == _waitingRequest) { _waitingRequest = null; }
        notifyObserversOfNetworkStart();
        // Replaces the name taken from the data type; only a cached relative URL is dropped, so
        // absolute URLs from downloadFileAtUrl survive.
        request.setTypeName(getTypeName());

        RestApi api = ApiProtocol.GetInstance().getApi();


     Logger.getLogger("DataObjectLoader").log(Level.INFO,"startNetworkRequest :"+request.toString());
        // Needs a non-null action type; creations, updates, deletes and fetches all go through
        // downloadStringFor.
        switch (request.getActionType()) {
            case FILE_UPLOAD:
                api.uploadFileFor(request, this);
                break;
            case FILE_DOWNLOAD:
                api.downloadFileFor(request, this);
                break;
            case CREATION:
            case UPDATE:
            case DELETE:
            case FETCH:
                api.downloadStringFor(request, this);
                break;
            default:
                break;
        }
    }



    public void downloadFileAtUrl(String urlString,String destinationPath) {
        // Built as a FETCH and then switched to FILE_DOWNLOAD, whose HTTP method is also GET.
        NetworkRequest request = NetworkRequest.networkRequestForCustomURL(urlString);
        request.setFilePath(destinationPath);
        request.setActionType(NetworkRequest.RequestActionType.FILE_DOWNLOAD);
        notifyObserversOfNetworkStart();

        Logger.getLogger("DataObjectLoader").log(Level.INFO,"downloadFileAtUrl :"+request.toString());
        startNetworkRequest(request);
    }

    private ArrayList<DataObjectObserver> getObserverList() {
        if (_observers == null) { _observers = new ArrayList<DataObjectObserver>(); }
        return _observers;
    }

    public boolean hasData() {
        return _dataObject != null;
    }





    @Override
    public void success(Object result, int statusCode, NetworkRequest networkRequest) {

        // Any status of 300 or more counts as a failure here, whichever callback the RestApi
        // chose.
        if (statusCode < 300) {
            // Set once observers have heard about this response through deletion, setJSONObject or
            // failure; otherwise aNetworkOperationWasSuccessfull runs, e.g. after a file download
            // or when no object in the response matches.
            boolean objectWasNotifiedOfSuccess = false;


            NetworkRequest.RequestActionType requestAction = networkRequest.getActionType();
            if (requestAction == NetworkRequest.RequestActionType.DELETE) {
                this.objectDeleted();
                objectWasNotifiedOfSuccess = true;
            } else {
                if (requestAction == NetworkRequest.RequestActionType.FILE_DOWNLOAD) {
                    getDataObject().processSuccessfullyDownloadedFile(networkRequest);
                } else {
                    if (result instanceof String) {
                        String jsonString = (String)result;
                        JSONObject matchingObject = null;
                        try {
                            JSONObject resultJson = new JSONObject(jsonString);
                            // Returns the first top-level object whose key is this type name and
                            // whose id is the request's; a creation carries id -1, which matches
                            // any id, so {"photo":{"id":7}} answers a Photo creation.
                            matchingObject = DataObjectManager.GetInstance().handleReceivedRootObjectJsonData(
                                    resultJson,
                                    this.getTypeName(),
                                    networkRequest.getObjectId());
                        } catch (JSONException e) {
                            // On unparsable JSON observers receive an error, which counts as
                            // the notification, so the generic success hook below is skipped.
                            this.failure(new ApiError(e.getLocalizedMessage(),statusCode),networkRequest);
                            objectWasNotifiedOfSuccess = true;
                        }
                        if (matchingObject != null) {
                            this.setJSONObject(matchingObject);
                            objectWasNotifiedOfSuccess = true;
                        }
                    }
                }
            }
            if (!objectWasNotifiedOfSuccess) {
                this.getDataObject().aNetworkOperationWasSuccessfull();
            }
        }
        else {
            this.failure(new ApiError(result,statusCode),networkRequest);
        }
        // Also runs after failures; the parked upload starts only once the object is no longer
        // local-only.
        if (!existsOnlyLocally() && hasRequestsWaiting()) {
            if (this.hasData()) {
                // The parked request was built with id -1; setObjectId drops its relative URL so
                // the path becomes /<type>s/<id>/uploads/file.
                _waitingRequest.setObjectId(this.getDataObject().getId());
            }
            startNetworkRequest(_waitingRequest);
        }
    }

    @Override
    public void failure(ApiError error, NetworkRequest networkRequest) {
        notifyObserversOfError(error.getStatus(),error.getBody());
    }

    @Override
    public void progressChanged(float progress, NetworkRequest networkRequest) {
        this.notifyObserversOfProgress(progress);
    }




    /**
     * Called by success for a DELETE; it does nothing, and since the flag is set no success hook
     * runs either.
     */
    public void objectDeleted() {
    }

    public void delete() {
        if (hasData()) {
            this.startNetworkRequest(NetworkRequest.<T>networkRequestForObjectDelete(_dataType, _dataObject.getId()));
        }
    }
    public void fetch() {
        // Needs a data object, since its id is read here.
        NetworkRequest request = NetworkRequest.networkRequestForObjectFetch(_dataType,getDataObject().getId());
        startNetworkRequest(request);
    }
    /**
     * Builds a POST creation while the object is local-only and a PUT update otherwise; setBody
     * puts the object's id into the URL only when it is above 0.
     */
    public void save() {
        NetworkRequest request = null;
        if (existsOnlyLocally()) {
            request = NetworkRequest.networkRequestForObjectCreation(_dataType);
        }
        else {
            request = NetworkRequest.networkRequestForObjectUpdate(_dataType);
        }
        if (request != null) {
            if (hasData()) {
                request.setBody(_dataObject);
            }
            startNetworkRequest(request);
        }
    }
}

/*
 * Listener for a DataObject's network life cycle; DataObjectLoader calls dataObjectDoesNotExist
 * for a 404 and dataObjectDataCouldNotBeLoaded for any other error status.
 */
package com.garredor.rainbow.api.retriever;

import com.garredor.rainbow.api.types.DataObject;

public interface DataObjectObserver<T extends DataObject> {
    public void dataObjectWasUpdated(T dataObject);
    public void dataObjectStartedNetworkOperation(T dataObject);
    public void dataObjectNetworkProgressChanged(T dataObject,float progress);
    public void dataObjectDataCouldNotBeLoaded(T dataObject,int statusCode, String errorContent);
    public void dataObjectDoesNotExist(T dataObject);
}

/*
 * Callbacks reporting a data request's course: download start, progress, success, failure with a
 * message, data identical to the cached copy, and data found locally or otherwise. Each call
 * carries the request it concerns.
 */
package com.garredor.rainbow.gameconnection.model.retriever;

import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;

public interface DataHandlerDelegate {
    void downloadHasStartedForRequest(RB_DataRequest aRequest);
    void downloadHasSucceeded(RB_Data data, RB_DataRequest aRequest);
    void downloadedDataIsTheSameAsCachedOne(RB_Data data, RB_DataRequest aRequest);


    void downloadHasFailedWithMessage(final String error, RB_DataRequest aRequest);
    void downloadProgressChangedTo(float progress, RB_DataRequest aRequest);

    void foundLocalCachedData(RB_Data aData, RB_DataRequest aRequest);
    void foundData(RB_Data aData, RB_DataRequest aRequest);
}

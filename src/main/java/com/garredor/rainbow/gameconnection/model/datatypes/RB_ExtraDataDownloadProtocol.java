/*
 * Callbacks for a data object fetching an extra resource: one each for downloaded data, failure
 * with a message, and data found locally.
 */
package com.garredor.rainbow.gameconnection.model.datatypes;

public interface RB_ExtraDataDownloadProtocol {
	void dataObjectHasDownloadedData(RB_Data updatedObject,String resource, RB_Data downloadedData);
	void dataObjectHasFailedDownloadingData(RB_Data updatedObject, String resource, String errorMessage);
	void dataObjectHasFoundLocalData(RB_Data updatedObject, String resource, RB_Data downloadedData);
}

package com.garredor.rainbow.gameconnection.model.retriever;

import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataUploadResult;

/**
 * Response handler for any upload request. It will send you a notification
 * when the task is complete.
 */
public interface RB_UploadHandlerDelegate {
	
	/**
	 * Notification that the upload is done.
	 * @param result the data that has been sent back by the backoffice.
	 * @param request the request that has been uploaded.
	 */
	public void uploadHasSucceeded(RB_DataUploadResult result, RB_UploadRequest request);

	/**
	 * Notification that the upload has failed.
	 * @param errorMessage the error message.
	 * @param request the request that has been uploaded and has failed.
	 */
	public void uploadHasFailedWithMessage(String errorMessage, RB_UploadRequest request);
}

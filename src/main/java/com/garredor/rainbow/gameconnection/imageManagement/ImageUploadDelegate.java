/*
 * Callbacks an upload reports to (start, progress, success or failure, each passing the uploader),
 * plus the filename the image is sent under.
 */
package com.garredor.rainbow.gameconnection.imageManagement;

public interface ImageUploadDelegate
{
    void uploadHasStartedForUploader(ImageUploader uploader);
    void uploadProgressChangedTo(float progress, ImageUploader uploader);
    void uploadHasSucceededForUploader(ImageUploader uploader);
    void uploadHasFailedWithMessage(String errMsg, ImageUploader uploader);

    String getDestinationFilename();
}

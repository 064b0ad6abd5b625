/*
 * Callbacks for an image requester: it reports its display size and is told of a cached image, a
 * download start, success or failure.
 */
package com.garredor.rainbow.gameconnection.imageManagement;

import android.graphics.Bitmap;

public interface ImageHandlerDelegate
{
    int getDisplayWidth();
    int getDisplayHeight();

    void foundLocalCachedImage(Bitmap img, String imgUrl);
    void downloadHasStartedForUrl(String imgUrl);
    void downloadHasSucceeded(Bitmap receivedImage, String imgUrl);
    void downloadHasFailedWithMessage(String errMsg, String imgUrl);
}

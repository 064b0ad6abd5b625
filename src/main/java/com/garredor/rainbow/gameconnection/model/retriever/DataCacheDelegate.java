/*
 * Contract for a cache that returns stored records for requests, stores and checks bitmaps by URL,
 * saves itself to disk and weighs downloaded files for caching.
 */
package com.garredor.rainbow.gameconnection.model.retriever;

import android.graphics.Bitmap;

public interface DataCacheDelegate {
    RB_DataRecord getDataRecordForRequest(RB_DataRequest aRequest);

    boolean hasImageForUrl(String anUrl);

    boolean shouldUpdateImageForUrl(String anUrl);

    Bitmap imageForUrl(String anUrl);


    void saveImageData(Bitmap imageData, String anUrl);

    void backupCacheToDisk();
    void shouldCacheDownloadResult(String downloadedFileName, RB_DataRequest request);
}

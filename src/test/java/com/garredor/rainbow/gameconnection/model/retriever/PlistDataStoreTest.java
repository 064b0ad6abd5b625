/*
 * Checks that RB_PlistDataStore keeps data and images on disk. One store caches a data record
 * under its request and saves one bitmap under two image URLs, then writes everything out with
 * backupCacheToDisk. A second store, built afterwards, must return the record HTML-escaped and
 * find the image.
 */
package com.garredor.rainbow.gameconnection.model.retriever;

import android.graphics.Bitmap;

import com.garredor.rainbow.gameconnection.AppHarness;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The plist cache: downloaded data and images kept on disk and read back at the next start. */
public class PlistDataStoreTest extends AppHarness {

    @Test
    public void cachedDataAndImagesAreReadBackAfterARestart() {
        RB_PlistDataStore store = new RB_PlistDataStore();
        RB_DataRequest request = new RB_DataRequest();
        request.setUrl("http://h.example/data/element?id=3&token=demo1234");
        String data = "{\"title\":\"Café <b>crème</b>\"}";
        // The record is stored under the request's URL.
        store.shouldCacheDownloadResult(data, request);
        Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        store.saveImageData(image, "http://h.example/img/logo.gif");
        // The second URL ends in a slash, a path with no file name; only the first is read back.
        store.saveImageData(image, "http://h.example/img/");
        // Must run before the second store is built, which reads what is on disk.
        store.backupCacheToDisk();

        RB_PlistDataStore restarted = new RB_PlistDataStore();
        // The record comes back through escapeHtml4, so the accent and tags are compared as
        // entities.
        assertEquals(StringEscapeUtils.escapeHtml4(data), restarted.getDataRecordForRequest(request).getData());
        assertTrue(restarted.hasImageForUrl("http://h.example/img/logo.gif"));
        assertNotNull(restarted.imageForUrl("http://h.example/img/logo.gif"));
    }
}

/*
 * Fetches images by URL, serving a cached copy first and downloading through Volley when there is
 * none or the cache delegate asks for a refresh. retrieveImageWithUrl rewrites resource-manager
 * URLs to carry the requester's display size and resolves "./" paths against the back-office root
 * before the lookup. Requests for a URL already being downloaded share that download: the URL sits
 * in m_downloads and its requesters in a waiting list. The manager receives the Volley result
 * through its own delegate methods, caches it, hands each waiter a bitmap resized to its display
 * size, then clears both structures for that URL.
 */
package com.garredor.rainbow.gameconnection.imageManagement;

import android.graphics.Bitmap;
import android.util.Pair;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.garredor.rainbow.gameconnection.Constantes;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.model.retriever.APIManager;
import com.garredor.rainbow.gameconnection.model.retriever.DataCacheDelegate;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class ImageManager implements ImageHandlerDelegate
{
    private DataCacheDelegate m_cacheDelegate;
    /**
     * URLs with a download in flight; read and changed only while holding m_ArrayLock.
     */
    private ArrayList<String> m_downloads;
    /**
     * Requesters waiting on each in-flight URL, keyed by the exact rewritten URL; guarded by
     * synchronizing on the map itself.
     */
    private TreeMap<String, ArrayList<ImageHandlerDelegate>> m_waitingImageDataDelegates;
    private ThreadPoolExecutor m_threadPool;

    private RequestQueue _volleyRequestQueue;
    private Object m_ArrayLock;

    public ImageManager(DataCacheDelegate cacheDelegate)
    {
        m_cacheDelegate = cacheDelegate;
        m_downloads = new ArrayList<String>(3);
        m_ArrayLock = new Object();
        m_waitingImageDataDelegates = new TreeMap<String, ArrayList<ImageHandlerDelegate>>();

        m_threadPool = (ThreadPoolExecutor)Executors.newFixedThreadPool(1);
    }

    /**
     * Scans m_downloads under m_ArrayLock and stops at the first equal URL.
     */
    private boolean isAlreadyDownloading(String url)
    {
        boolean isDownloading = false;
        synchronized (m_ArrayLock)
        {
            // URLs compare case-sensitively, as the waiting map and removal in
            // downloadIsOverForUrl do.
            for (int i = 0 ; i < m_downloads.size() && !isDownloading ; i++)
            {
                String req = m_downloads.get(i);
                if (req.equals(url))
                    isDownloading = true;
            }
        }
        return isDownloading;
    }

    /**
     * Builds the Volley queue on first use with the context held in Constantes, then reuses it for
     * every later request.
     */
    private RequestQueue getVolleyRequestQueue()
    {
        if (_volleyRequestQueue == null)
            _volleyRequestQueue = Volley.newRequestQueue(Constantes.context);

        return _volleyRequestQueue;
    }

    /**
     * Callbacks carry the rewritten URL, so a caller that later calls removeImageHandlerForUrl
     * must pass that form, not the one given here.
     */
    public void retrieveImageWithUrl(String imgUrl, ImageHandlerDelegate dataDelegate)
    {
        // Adds the requester's size only when the resource URL has none yet, e.g.
        // .../RessourcesManagement/img-p12.jpg at 300 by 200 becomes
        // .../RessourcesManagement/img-p12-x300-y200.jpg.
        if (isImageUrlFromResourceManager(imgUrl) && !isImageUrlSizeSpecific(imgUrl))
        {
            imgUrl = addSizePartToImageUrl(imgUrl, dataDelegate.getDisplayWidth(), dataDelegate.getDisplayHeight());
        }

        // A relative "./img.png" becomes root + "/img.png"; a bare "./" is left as is.
        if (imgUrl.startsWith("./") && imgUrl.length() > 2)
            imgUrl = APIManager.getInstance().getBackOfficeRootDataUrl() + "/" + imgUrl.substring(2);

        boolean shouldDownloadImage = true;

        // A cached hit is delivered at once, resized for the requester; the download still runs if
        // the cache delegate says the URL needs updating, so that requester can then also get
        // downloadHasSucceeded.
        Bitmap imageFound = localImageForUrl(imgUrl);
        if (imageFound != null)
        {
            dataDelegate.foundLocalCachedImage(Tools.resizeBitmapIfNeeded(imageFound, dataDelegate.getDisplayWidth(), dataDelegate.getDisplayHeight()), imgUrl);
            shouldDownloadImage = m_cacheDelegate.shouldUpdateImageForUrl(imgUrl);
        }

        if (shouldDownloadImage)
        {
            // Locks nest map first, then m_ArrayLock, so checking for an in-flight download and
            // registering a new one happen as one step.
            synchronized (m_waitingImageDataDelegates)
            {
                ArrayList<ImageHandlerDelegate> waitingForThisImage;
                if (!isAlreadyDownloading(imgUrl))
                {
                    synchronized (m_ArrayLock)
                    {
                        // The URL is registered before the request is queued, so a second call for
                        // it joins this waiting list instead of starting another download.
                        m_downloads.add(imgUrl);
                        waitingForThisImage = new ArrayList<ImageHandlerDelegate>(2);
                        m_waitingImageDataDelegates.put(imgUrl, waitingForThisImage);
                    }

                    final String finalImgUrl = imgUrl;

                    // Volley's 0, 0 maximum size fetches the bitmap unscaled; resizing per
                    // requester happens in downloadHasSucceeded.
                    ImageRequest imgReq = new ImageRequest(imgUrl, new Response.Listener<Bitmap>()
                    {
                        @Override
                        public void onResponse(Bitmap bitmap)
                        {
                            downloadHasSucceeded(bitmap, finalImgUrl);
                        }
                    }, 0, 0, null, new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            downloadHasFailedWithMessage(error.toString(), finalImgUrl);
                        }
                    });

                    getVolleyRequestQueue().add(imgReq);
                }
                else
                    waitingForThisImage = m_waitingImageDataDelegates.get(imgUrl);

                // Null when the download has just finished: downloadIsOverForUrl removes the map
                // entry before the m_downloads entry, and the requester is then not added.
                if (waitingForThisImage != null)
                    waitingForThisImage.add(dataDelegate);
            }
        }
    }

    /**
     * Tries the exact URL first, then, for a sized URL, the same URL without its size, so a cached
     * unsized copy serves any display size.
     */
    private Bitmap localImageForUrl(String imgUrl)
    {
        Bitmap localImage = m_cacheDelegate.imageForUrl(imgUrl);
        if (localImage == null && isImageUrlSizeSpecific(imgUrl))
            localImage = m_cacheDelegate.imageForUrl(removeSizePartFromImageUrl(imgUrl));

        return localImage;
    }

    // Tools for image resource size
    public static String removeSizePartFromImageUrl(String imgUrl)
    {
        // Drops the separator plus x/resoX= width and y/resoY= height segments, e.g.
        // .../RessourcesManagement/img-p12-x300-y200.jpg becomes
        // .../RessourcesManagement/img-p12.jpg; a URL without them comes back unchanged.
        return imgUrl.replaceAll("(.*RessourcesManagement.*)(-|&)(x|resoX=)[0-9]*(-|&)(y|resoY=)[0-9]*(.*)", "$1$6");
    }
    public static boolean isImageUrlSizeSpecific(String imgUrl)
    {
        // True when a resource URL holds an x or resoX= value, then - or &, then a y or resoY=
        // value; the digits may be empty.
        return imgUrl.matches(".*RessourcesManagement.*(x|resoX=)[0-9]*(-|&)(y|resoY=)[0-9]*.*");
    }

    public static boolean isImageUrlFromResourceManager(String imgUrl)
    {
        return imgUrl.matches(".*RessourcesManagement.*");
    }

    public static String addSizePartToImageUrl(String imgUrl, int wantedWidth, int wantedHeight)
    {
        // Inserts the size after the last -p number; both sizes must be positive, and a URL with
        // no -p segment comes back unchanged.
        if (wantedWidth > 0 && wantedHeight > 0)
            return imgUrl.replaceAll("(.*RessourcesManagement.*)(-p[0-9]*)(.*)", "$1$2-x" + wantedWidth + "-y" + wantedHeight + "$3");
        else
            return imgUrl;
    }



    /**
     * Starts an asynchronous ImageUploader; its results go to uploadDelegate, not to this manager.
     */
    public void uploadImage(String imagePath, String url, TreeMap<String, String> urlExtraParams, ImageUploadDelegate uploadDelegate, Pair<Integer, Integer> maximumImageSize)
    {
        ImageUploader imageUploader = new ImageUploader(imagePath, url, urlExtraParams, uploadDelegate, maximumImageSize);
        imageUploader.execute();
    }

    /**
     * Forgets the URL so the next request for it starts a fresh download; the map entry goes
     * first, then the m_downloads entry, each under its own lock.
     */
    private void downloadIsOverForUrl(String imgUrl)
    {
        synchronized (m_waitingImageDataDelegates)
        {
            m_waitingImageDataDelegates.remove(imgUrl);
        }
        synchronized (m_ArrayLock)
        {
            m_downloads.remove(imgUrl);
        }
    }

    /**
     * The manager only relays callbacks, so it reports no display size.
     */
    @Override
    public int getDisplayWidth() {
        return 0;
    }

    @Override
    public int getDisplayHeight() {
        return 0;
    }

    @Override
    public void foundLocalCachedImage(Bitmap img, String imgUrl) { }

    /**
     * Forwards the start notice to each requester waiting on imgUrl.
     */
    @Override
    public void downloadHasStartedForUrl(String imgUrl) {
        ArrayList<ImageHandlerDelegate> waitingForThisImage;
        synchronized (m_waitingImageDataDelegates)
        {
            waitingForThisImage = m_waitingImageDataDelegates.get(imgUrl);
        }
        for (ImageHandlerDelegate waitee : waitingForThisImage)
            waitee.downloadHasStartedForUrl(imgUrl);
    }

    @Override
    public void downloadHasSucceeded(Bitmap receivedImage, String imgUrl) {

        // The full-size bitmap is cached before requesters are told, so each gets its own resized
        // copy and later requests can be served from the cache.
        m_cacheDelegate.saveImageData(receivedImage, imgUrl);

        ArrayList<ImageHandlerDelegate> waitingForThisImage;

        synchronized (m_waitingImageDataDelegates)
        {
            waitingForThisImage = m_waitingImageDataDelegates.get(imgUrl);
        }

        for (ImageHandlerDelegate waitee : waitingForThisImage)
            waitee.downloadHasSucceeded(Tools.resizeBitmapIfNeeded(receivedImage, waitee.getDisplayWidth(), waitee.getDisplayHeight()), imgUrl);

        downloadIsOverForUrl(imgUrl);
    }

    @Override
    public void downloadHasFailedWithMessage(String errMsg, String imgUrl) {

        ArrayList<ImageHandlerDelegate> waitingForThisImage;

        synchronized (m_waitingImageDataDelegates)
        {
            waitingForThisImage = m_waitingImageDataDelegates.get(imgUrl);
        }

        // Every waiter gets the same Volley error text and nothing is cached.
        for (ImageHandlerDelegate waitee : waitingForThisImage)
            waitee.downloadHasFailedWithMessage(errMsg, imgUrl);

        downloadIsOverForUrl(imgUrl);
    }

    /**
     * Stops a requester from getting callbacks for url, which must be the rewritten URL passed
     * back in callbacks; an unknown url or handler is ignored.
     */
    public void removeImageHandlerForUrl(ImageHandlerDelegate imageHandler, String url)
    {
        ArrayList<ImageHandlerDelegate> waitingForThisImage;

        synchronized (m_waitingImageDataDelegates)
        {
            waitingForThisImage = m_waitingImageDataDelegates.get(url);

            if (waitingForThisImage != null)
                waitingForThisImage.remove(imageHandler);
        }
    }
}

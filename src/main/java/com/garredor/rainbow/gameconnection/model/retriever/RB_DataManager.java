/*
 * Serves typed data and images to callers, answering from a local store first and from the network
 * when needed. findDataForRequest hands any cached record to the delegate. If the request always
 * refreshes or the record is stale, downloadDataForRequest queues a Volley request, and
 * dispatchResultFromRequest parses the answer, compares it with the cached copy and stores new raw
 * text. Uploads post their parameters and report the parsed result or error to the request's own
 * delegate. One SQLite-backed store is shared by the image manager, the Volley image loader and
 * the cache methods, which forward to it.
 */
package com.garredor.rainbow.gameconnection.model.retriever;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.Pair;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.gameconnection.Constantes;
import com.garredor.rainbow.gameconnection.imageManagement.ImageHandlerDelegate;
import com.garredor.rainbow.gameconnection.imageManagement.ImageManager;
import com.garredor.rainbow.gameconnection.imageManagement.ImageUploadDelegate;
import com.garredor.rainbow.gameconnection.model.RB_DataFactory;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataType;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataUploadResult;

import java.util.TreeMap;

public class RB_DataManager implements DataCacheDelegate {
	private DataCacheDelegate m_DataStore;
	private ImageManager m_ImageManager;

	/**
	 * Created on the first getInstance call; the public constructor can still build separate
	 * instances, each with its own queue and store.
	 */
	private static RB_DataManager instance;

	private RequestQueue _requestQueue;
	private ImageLoader _imageLoader;
	
	public static RB_DataManager getInstance() {
		if (instance == null) {
			instance = new RB_DataManager();
		}
		return instance;
	}
	
	public RB_DataManager() {
		// Constantes.context must be set before the first instance is built, since both the queue
		// and the store need it.
		this._requestQueue = Volley.newRequestQueue(Constantes.context);
		
		m_DataStore = new RB_SQLiteDataStore(Constantes.context);
		m_ImageManager = new ImageManager(m_DataStore);
		
		// The cast needs the store to also implement Volley's ImageLoader.ImageCache, so bitmaps
		// loaded through this loader land in the same store.
		this._imageLoader = new ImageLoader(this._requestQueue, (ImageLoader.ImageCache)m_DataStore);
	}
	

	public static RB_Data formatRawData(String rawData, RB_DataRequest dataRequest) {
		 // The request's data type decides which RB_Data kind RB_DataFactory builds from the text.
		 return RB_DataFactory.DataForType(dataRequest.getDataType(), rawData);
	}	
		
	// MARK: Data handling
	public void findDataForRequest(final RB_DataRequest dataRequest, DataHandlerDelegate delegate) {
		RB_DataRecord foundRecord = m_DataStore.getDataRecordForRequest(dataRequest);
		boolean shouldDownloadData = false;
		
		if (foundRecord != null) {
			RB_Data formattedData= RB_DataManager.formatRawData(foundRecord.getData(), dataRequest);
			// Cached data is delivered before any download starts, so a delegate may get this call
			// and then a download result for the same request.
			delegate.foundLocalCachedData(formattedData, dataRequest);

			// getAge returns the time the record was stored, in seconds since the epoch, which is
			// the value shouldUpdateCachedResult compares against.
			if (dataRequest.shouldAlwaysUpdateCachedResults() || dataRequest.shouldUpdateCachedResult(foundRecord.getAge())) {
				shouldDownloadData = true;
			}
		} else {
			shouldDownloadData = true;
		}
		
		if (shouldDownloadData) {
			downloadDataForRequest(dataRequest, delegate);
		}
	}

	public void uploadDataForRequest(RB_UploadRequest uploadRequest) {
		StringPostRequest request = new StringPostRequest(
				uploadRequest.getUrl(), 
				uploadRequest.getPostParams(),
				new Response.Listener<String>() {
		            @Override
		            public void onResponse(String result) {
		                // A null body is reported as a failure with a fixed message instead of
		                // being parsed.
		                if (result == null) {
			                uploadRequest.getUploadDelegate().uploadHasFailedWithMessage("Unknown error", uploadRequest);
		                } else {
		                	RB_DataUploadResult receivedData = formatRawUploadResult(result, uploadRequest);
			                if (receivedData.isError()) {
				                uploadRequest.getUploadDelegate().uploadHasFailedWithMessage(receivedData.getErrorMessage(), uploadRequest);
			                } else {
				                uploadRequest.getUploadDelegate().uploadHasSucceeded(receivedData, uploadRequest);
			                }
		                }
		            }
			    },
				new Response.ErrorListener() {
				    @Override
				    public void onErrorResponse(VolleyError volleyError) {
			       uploadRequest.getUploadDelegate().uploadHasFailedWithMessage(volleyError.toString(), uploadRequest);
			}});

	    // Upload answers go only to the upload delegate and are never written to the data store.
	    _requestQueue.add(request);
	}

	private static RB_DataUploadResult formatRawUploadResult(String result, RB_UploadRequest uploadRequest) {
        // The response type must map to an RB_DataUploadResult in RB_DataFactory, otherwise the
        // cast throws.
        return (RB_DataUploadResult)RB_DataFactory.DataForType(uploadRequest.getResponseType(), result);
	}

	
	private void downloadDataForRequest(final RB_DataRequest dataRequest, final DataHandlerDelegate delegate) {
		// the request URL may carry the user token, so only the data type is logged
		Log.i("NetworkRequest", String.valueOf(dataRequest.getDataType()));
		// The delegate hears of the start before the request is queued; the Volley callbacks come
		// later.
		delegate.downloadHasStartedForRequest(dataRequest);
		
		StringRequest req = new StringRequest(dataRequest.getUrl(), new Response.Listener<String>() {
			
			@Override
			public void onResponse(String s) {
				dispatchResultFromRequest(dataRequest, delegate, s);
			}
		}, 	new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError volleyError) {
	       // The message may be null when the Volley error carries none.
	       delegate.downloadHasFailedWithMessage(volleyError.getLocalizedMessage(), dataRequest);
		}});

		// Volley's own HTTP cache is turned off so the freshness decision stays with the data
		// store.
		req.setShouldCache(false);		
		_requestQueue.add(req);
	}

	private void dispatchResultFromRequest(final RB_DataRequest dataRequest, final DataHandlerDelegate delegate, String result) {
		if (result == null) {
			delegate.downloadHasFailedWithMessage("", dataRequest);
		} else {
			RB_Data receivedData = RB_DataManager.formatRawData(result, dataRequest);
			
			if (receivedData.isError()) {
				delegate.downloadHasFailedWithMessage(receivedData.getErrorMessage(), dataRequest);
			} else {
				boolean success = true;
				// The store is read again here because on a first download no record exists and
				// otherwise the parsed copy is needed for comparison.
				RB_DataRecord record = m_DataStore.getDataRecordForRequest(dataRequest);
				if (record != null) {
					RB_Data cachedData = RB_DataManager.formatRawData(record.getData(), dataRequest);
					if (cachedData != null) {
						// When the parsed download equals the cached data, the delegate gets only
						// the same-as-cached call and the stored record, timestamp included, is
						// left unchanged.
						if (cachedData.equals(receivedData)) {
							delegate.downloadedDataIsTheSameAsCachedOne(receivedData, dataRequest);
							success = false;
						}
					}
				}
				if (success) {
					delegate.downloadHasSucceeded(receivedData, dataRequest);
					if (receivedData.shouldBeCached()) {
					    // The raw response text, not the parsed object, is cached, so later reads
					    // parse it again through formatRawData.
					    m_DataStore.shouldCacheDownloadResult(result, dataRequest);
					}
				}
			}
		}
	}
	
	// MARK: IMAGE HANDLING
	public void retrieveImageWithUrl(String imgUrl, ImageHandlerDelegate dataDelegate) {
		m_ImageManager.retrieveImageWithUrl(imgUrl, dataDelegate);
	}
	
	public void uploadImage(String imagePath, String url, TreeMap<String, String> urlExtraParams, ImageUploadDelegate uploadDelegate, Pair<Integer, Integer> maximumImageSize) {
		m_ImageManager.uploadImage(imagePath, url, urlExtraParams, uploadDelegate, maximumImageSize);
	}
	
	// MARK: DataCacheDelegate protocol
	@Override
	public RB_DataRecord getDataRecordForRequest(RB_DataRequest dataRequest) {
		return m_DataStore.getDataRecordForRequest(dataRequest);
	}

	@Override
	public void shouldCacheDownloadResult(String rawData, RB_DataRequest request) {
		m_DataStore.shouldCacheDownloadResult(rawData, request);
	}

	@Override
	public void backupCacheToDisk() {
		m_DataStore.backupCacheToDisk();		
	}

	@Override
	public boolean shouldUpdateImageForUrl(String imageUrl) {
		return m_DataStore.shouldUpdateImageForUrl(imageUrl);
	}
	
	@Override
	public boolean hasImageForUrl(String imageUrl) {
		return m_DataStore.hasImageForUrl(imageUrl);
	}
	
	@Override
	public Bitmap imageForUrl(String imageUrl) {
		return m_DataStore.imageForUrl(imageUrl);
	}

	public Bitmap anyLocalImageForUrl(String imageUrl) {
		// Gives the same result as imageForUrl, reading from the shared store.
		return imageForUrl(imageUrl);
	}
	
	@Override
	public void saveImageData(Bitmap receivedImage, String imageUrl) {
		m_DataStore.saveImageData(receivedImage, imageUrl);
	}

		
	// MARK: helper to update our handlers
	public void removeImageHandlerForUrl(ImageHandlerDelegate imageHandler, String url) {
		m_ImageManager.removeImageHandlerForUrl(imageHandler, url);
	}
	
	// MARK: Register app user
	public void registerAppUser(String userName, String userEmail, DataHandlerDelegate delegate) {
		RB_DataRequest req = new RB_DataRequest();
		// setDataTypeAndParameters below sets the flag again; for RB_DataTypeRequestCode it stays
		// true, so the request reaches the network even when a cached answer exists.
		req.alwaysUpdateCachedResults();
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		// The TreeMap sorts its keys, so the query string lists action, email, message and token
		// in that order.
		params.put("token", SettingsManager.GetInstance().getCurrentSettings().getToken());
		params.put("action", "ACTION_USER_REQUEST_CODE");
		params.put("email", userEmail);
		params.put("message", "Demande d'inscription de l'utilisateur : " + userName + " (demande envoyée depuis un téléphone android)");
		
		req.setDataTypeAndParameters(RB_DataType.RB_DataTypeRequestCode, params);
		// Goes through the normal cache path, so a cached answer for the same URL is delivered
		// first.
		this.findDataForRequest(req, delegate);
	}
	
	public ImageLoader getImageLoader() {
		// The loader shares this manager's request queue and caches bitmaps in m_DataStore.
		return this._imageLoader;
	}
}

/*
 * Keeps cached response texts and image timestamps in two in-memory maps, loaded from plist files
 * in private app storage and written back by backupCacheToDisk. Response records are stored as a
 * list of HTML-escaped text and storage date, keyed by request ID. Image entries map a URL to its
 * save date, while the bitmap itself lives in the cache directory's imgCache folder at the URL's
 * path. Access to the response map is synchronized on the store; the image map is used without a
 * lock.
 */
package com.garredor.rainbow.gameconnection.model.retriever;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garredor.rainbow.gameconnection.Constantes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;

public class RB_PlistDataStore implements DataCacheDelegate {
	final String k_ImageCacheFolder = "imgCache";
	final String k_StoreCacheFilePath = "storecache.plist";
	final String k_ImageCacheFilePath = "imagecache.plist";
	
	private HashMap<String, Object> m_StoreCache;
	private HashMap<String, Object> m_ImageCache;

	public void prepareCacheFiles() {
	}
		
	public RB_PlistDataStore() {
		prepareCacheFiles();
		try
		{
			PlistManager parser = new PlistManager();
			m_StoreCache = parser.parse(Constantes.context.openFileInput(k_StoreCacheFilePath));
			parser = new PlistManager();
			m_ImageCache = parser.parse(Constantes.context.openFileInput(k_ImageCacheFilePath));
		}
		catch (FileNotFoundException e)
		{
			// If either file is missing both maps start empty, so a readable store file is dropped
			// when the image file is absent.
			m_StoreCache = new HashMap<String, Object>();
			m_ImageCache = new HashMap<String, Object>();
			System.err.println("Impossible d'ouvrir le fichier de cache en LECTURE");
		}
	}
		
	@Override
	public RB_DataRecord getDataRecordForRequest(RB_DataRequest dataRequest) {
		ArrayList<Object> arrayRecord;
		synchronized (this) {
			arrayRecord = (ArrayList<Object>) m_StoreCache.get(dataRequest.getID());
		}

		RB_DataRecord record = null;
		if (arrayRecord != null) {
			if (arrayRecord.size() >= 2) {
				record = new RB_DataRecord(arrayRecord);
			}
		}
		
		return record;
	}
	
	@Override
	public void shouldCacheDownloadResult(String rawData, RB_DataRequest request) {
		if (rawData != null) {
			ArrayList<Object> recordArray = new ArrayList<Object>();
			System.out.println("ESCAPE : ");
			System.out.println(StringEscapeUtils.escapeHtml4(rawData));

			// Records read back through getDataRecordForRequest hold this escaped form, not the
			// original response text.
			recordArray.add(StringEscapeUtils.escapeHtml4(rawData));
			// This store date becomes the timestamp used for later staleness checks.
			recordArray.add(new Date());
			
			synchronized (this) {
				m_StoreCache.put(request.getID(), recordArray);
			}
		}
	}
	
	@Override
	public void backupCacheToDisk() {
		synchronized (this) {
			try
			{
				PlistManager plistWriter = new PlistManager(m_StoreCache);
				// Each backup overwrites the previous files completely.
				plistWriter.writeDataToFile(Constantes.context.openFileOutput(k_StoreCacheFilePath, Context.MODE_PRIVATE));
				
				plistWriter = new PlistManager(m_ImageCache);
				plistWriter.writeDataToFile(Constantes.context.openFileOutput(k_ImageCacheFilePath, Context.MODE_PRIVATE));
			}
			catch (FileNotFoundException e)
			{
				System.err.println("Impossible d'ouvrir le fichier de cache en ECRITURE");
			}
		}
	}
	
	/**
	 * The query string is dropped, so URLs that differ only in their query share a single file on
	 * disk. A path that leads out of the cache folder, such as one with "..", gives null.
	 */
	private String localPathForImageUrl(String imageUrl) {
		String result = null;
		try {
			int indexToRemove = imageUrl.indexOf("?");
			if (indexToRemove >= 0) {
				imageUrl = imageUrl.substring(0, indexToRemove);
			}
			// A malformed URL throws an IOException subclass, and the method then returns null.
			URL url = new URL(imageUrl);
			
			result = Constantes.context.getCacheDir() + "/" + k_ImageCacheFolder + url.getPath();
			if (!new File(result).getCanonicalPath().startsWith(new File(Constantes.context.getCacheDir(), k_ImageCacheFolder).getCanonicalPath() + File.separator)) {
				result = null;
			}
					
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;
	}	
	
	@Override
	public boolean shouldUpdateImageForUrl(String imageUrl) {
		
		if (hasImageForUrl(imageUrl)) {
			// The image map holds Date values keyed by the full URL, query included.
			Date timeStamp = (Date)m_ImageCache.get(imageUrl);
			Date now = new Date();
			long elaspedTime = (now.getTime() - timeStamp.getTime()) / 1000;
			
			// Elapsed time is in whole seconds; a URL with no map entry never needs an update
			// here.
			if (elaspedTime > Constantes.IMAGE_VALIDITY_INTERVAL) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean hasImageForUrl(String imageUrl) {
		return m_ImageCache.containsKey(imageUrl);
	}	
	
	@Override
	public Bitmap imageForUrl(String imageUrl) {
		Bitmap img = null;
		if (hasImageForUrl(imageUrl)) {
			// The file is decoded from disk on each call; no bitmap is held in memory by this
			// store.
			img = BitmapFactory.decodeFile(localPathForImageUrl(imageUrl));
		}
		return img;
	}
		
	@Override
	public void saveImageData(Bitmap imageData, String imageUrl) {
		String localPath = localPathForImageUrl(imageUrl);
		if (localPath == null) {
			return;
		}

		// Example: a path ending in /imgCache/img/a.png gives the name a.png and the folder ending
		// in /imgCache/img.
		String fileName = localPath.substring(localPath.lastIndexOf("/") + 1);
		int indexToRemove = localPath.lastIndexOf(fileName);
		String folderPath = localPath;
		if (indexToRemove >= 0) {
			// The name is the text after the last "/", so the folder is everything before that
			// slash; a path ending in "/" gives an empty name and the folder itself.
			folderPath = localPath.substring(0, indexToRemove - 1);
		}

		File folder = new File(folderPath);
		// Missing parent folders are created before the file is opened.
		folder.mkdirs();
		File f = new File(folder, fileName);
		
		try {
			if (imageData == null) {
				// A null bitmap removes both the file and the map entry, so hasImageForUrl then
				// returns false.
				f.delete();
				m_ImageCache.remove(imageUrl);
				return;
			}
			FileOutputStream out = new FileOutputStream(f);
			try {
				// Extensions other than png, jpg and jpeg are written as PNG.
				if (localPath.endsWith("png")) {
					imageData.compress(Bitmap.CompressFormat.PNG, 100, out);
				} else if (localPath.endsWith("jpg") || localPath.endsWith("jpeg")) {
					imageData.compress(Bitmap.CompressFormat.JPEG, 100, out);
				} else {
					imageData.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			} finally {
				out.close();
			}
			// The date is recorded only after the file is written and closed, so a failed write
			// adds or refreshes no entry.
			m_ImageCache.put(imageUrl, new Date()); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
}

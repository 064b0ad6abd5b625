/*
 * Caches downloaded text and images: text rows keyed by URL in the Data table, image files under a
 * private ImageCache folder with a URL-keyed timestamp row in the Image table, and decoded bitmaps
 * in an in-memory LruCache. When no database file exists yet, the constructor copies the database
 * from a bundled asset and unzips the initial image set. Volley's ImageCache calls arrive as keys
 * carrying size markers; getBitmap and putBitmap strip them and route to imageForUrl and
 * saveImageData. Timestamps are stored as whole seconds since the epoch, and every disk path is
 * checked to stay inside the cache folder.
 */
package com.garredor.rainbow.gameconnection.model.retriever;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.graphics.BitmapCompat;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;
import com.garredor.rainbow.gameconnection.Constantes;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.imageManagement.ImageManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Serves both as the SQLite helper that owns the cache database and as the cache behind
 * DataCacheDelegate and Volley's ImageLoader.ImageCache.
 */
public class RB_SQLiteDataStore extends SQLiteOpenHelper implements DataCacheDelegate, ImageLoader.ImageCache {
	
	private static final String DATA_TABLE_NAME = "Data";
	private static final String IMG_TABLE_NAME = "Image";
	private static final String DATE_COLUMN = "DownloadDate";
	private static final String CONTENT_COLUMN = "DownloadedContent";
	private static final String IMG_COLUMN = "ImageData";
	private static final String URL_COLUMN = "URL";
	private static final String DB_NAME = "cache.db.rtttl";
    private static final int DB_VERSION = 1;
    private Context m_Context;
	
	private static final String CREATE_IMG_CACHE_TABLE =
			"CREATE TABLE "+IMG_TABLE_NAME+" ("
			+ URL_COLUMN +" TEXT, "
			+ DATE_COLUMN + " INTEGER, "
			+ IMG_COLUMN + " BLOB, "
			+ "PRIMARY KEY("+URL_COLUMN+" ASC));";
	
	private static final String CREATE_DATA_CACHE_TABLE =
			"CREATE TABLE "+DATA_TABLE_NAME+" ("
			+ URL_COLUMN +" TEXT, "
			+ DATE_COLUMN + " INTEGER, "
			+ CONTENT_COLUMN + " TEXT, "
			+ "PRIMARY KEY("+URL_COLUMN+" ASC));";
	
	public RB_SQLiteDataStore(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		m_Context = context;
		// Only the path with no existing database file copies the asset database and unzips the
		// bundled images; the read-only handle is opened on every construction.
		boolean dbexist = checkDataBase();
		if(!dbexist) {
			createDataBase();
			createInitialImageCache();
		}
        openDataBase();
		
		// Get max available VM memory, exceeding this amount will throw an
	    // OutOfMemory exception. Stored in kilobytes as LruCache takes an
	    // int in its constructor.
	    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

	    // Use 1/8th of the available memory for this memory cache.
	    final int cacheSize = maxMemory / 8;

	    // Both the budget and sizeOf are in kilobytes, so eviction starts near one eighth of the
	    // heap limit; for example, a 256 MB limit gives 262144 KB and a 32768 KB cache.
	    _memoryCache = new LruCache<String, Bitmap>(cacheSize) {

			@Override
	        protected int sizeOf(String key, Bitmap bitmap) {
	            // The cache size will be measured in kilobytes rather than
	            // number of items.
	            return BitmapCompat.getAllocationByteCount(bitmap) / 1024;
	        }
	    };
	}
	
	/**
	 * The unzipped images get no Image table rows, so hasImageForUrl reports them as absent even
	 * though imageForUrl can decode them.
	 */
	private void createInitialImageCache() {
		Tools.unzip(m_Context.getResources().openRawResource(R.raw.imgcache),
				getImageCacheFolder().getAbsolutePath());
	}
 
    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring bytestream.
     * */
    private void copydatabase() {
        //Open your local db as the input stream
    	try {
			InputStream myinput = m_Context.getAssets().open("cache/"+DB_NAME);
			
			// Path to the just created empty db
			String outfilename = m_Context.getDatabasePath(DB_NAME).getAbsolutePath();
			
			//Open the empty db as the output stream
			OutputStream myoutput = new FileOutputStream(outfilename);
			
			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myinput.read(buffer)) > 0) {
				myoutput.write(buffer, 0, length);
			}
			
			//Close the streams
			myoutput.flush();
			myoutput.close();
			myinput.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    @Override
	public RB_DataRecord getDataRecordForRequest(RB_DataRequest dataRequest) {
		RB_DataRecord result = null;

		SQLiteDatabase db = this.getReadableDatabase();
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		qb.setTables(DATA_TABLE_NAME);
		
		// appendWhereEscapeString quotes the URL as an SQL literal, so quotes inside a URL cannot
		// alter the WHERE clause.
		qb.appendWhere(URL_COLUMN+"=");
		qb.appendWhereEscapeString(dataRequest.getUrl());
		
		Cursor c = qb.query(db, new String[] {CONTENT_COLUMN, DATE_COLUMN},
				null, null, null, null, null);
		
		// URL is the primary key, so at most one row matches. With no row, or when reading it
		// throws, null is returned; the stored seconds are multiplied by 1000 for Date.
		if(c.getCount() != 0) {
			try {
			c.moveToFirst();
			long timestamp = c.getLong(c.getColumnIndex(DATE_COLUMN));
			result = new RB_DataRecord(c.getString(c.getColumnIndex(CONTENT_COLUMN)),
					new Date(timestamp*1000));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		c.close();
		
		return result;
	}
	
	@Override
	public void shouldCacheDownloadResult(String rawData,
			RB_DataRequest request) {
		ContentValues values = new ContentValues();
		values.put(URL_COLUMN, request.getUrl());
		values.put(DATE_COLUMN, new Date().getTime()/1000);
		values.put(CONTENT_COLUMN, rawData);

		// replace inserts or overwrites the row for this URL, so a newer download supersedes the
		// older content and date.
		this.getWritableDatabase().replace(DATA_TABLE_NAME, null, values);
	}
	
	@Override
	public void backupCacheToDisk() {

	}



	/**
	 * Returns the stored seconds for a URL in either table, or 0 when there is no row;
	 * hasImageForUrl depends on that 0.
	 */
	private long getTimeStampForDataWithUrl(String tableName, String url) {
		long result = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		qb.setTables(tableName);
		
		qb.appendWhere(URL_COLUMN+"=");
		qb.appendWhereEscapeString(url);
		
		Cursor c = qb.query(db, new String[] {DATE_COLUMN},
				null, null, null, null, null);
		
		if(c.getCount() != 0) {
			c.moveToFirst();
			result = c.getLong(c.getColumnIndex(DATE_COLUMN));
		}
		
		c.close();
		return result;
	}
	
	/**
	 * Reads the resource id after -p or idPicture= in the image's file name, then scans files in
	 * the same folder that share that id for a wide enough size. Returns null if the URL is
	 * malformed, if the folder is missing or outside the cache, or if acceptSmallerImages is false
	 * and no file reaches wantedWidth.
	 */
	public File findFallbackFile(String imageUrl, int wantedWidth, boolean acceptSmallerImages) {
		final Pattern p;
		File foundFile = null;
		try {
			String myDirectory = getLocalFolderForImageUrl(new URL(imageUrl));
			File folder = new File(myDirectory);

			if(isInImageCacheFolder(folder) && folder.exists() && folder.isDirectory()) {
				File originalFile = new File(getLocalPathForImageUrl(imageUrl));
				// For example, img-p42-x300.png yields 42. A name without the marker comes back
				// unchanged from replaceAll, fails to parse and gives 0.
				int ressourceId = getIntegerMatchingRegexpFromString(
						originalFile.getName(),
						".*(-p|idPicture=)([0-9]*).*",
						"$2");
				p = Pattern.compile(".*-(p|idPicture=)"+ressourceId+".*");
				File[] flists = folder.listFiles(new FileFilter() {
	
				    @Override
				    public boolean accept(File file)
				    {
				        return p.matcher(file.getName()).matches();
				    }
				});
				
				int bestWidthFound = -1;
				// The first listed candidate is always taken, and after it only wider ones. The
				// loop stops once the best width reaches wantedWidth. With wanted 200 and widths
				// 100 then 300, it picks 100, then 300, and stops. With wantedWidth 0, the first
				// file is kept.
				for(int i = 0; bestWidthFound < wantedWidth && i < flists.length; i++) {
					File f = flists[i];
					int fileWidth = getIntegerMatchingRegexpFromString(f.getName(), ".*(-x|"+"resoX=)([0-9]*).*", "$2");
					if(i==0 || fileWidth > bestWidthFound) {
						bestWidthFound = fileWidth;
						foundFile = f;
					}
				}
				if(!acceptSmallerImages) {
					if(bestWidthFound<wantedWidth) {
						foundFile = null;
					}
				}
			}
		} catch (MalformedURLException e) {

		}
		return foundFile;
	}

	/**
	 * Decodes the file at the URL's local path. If that file is missing and ImageManager
	 * recognizes the URL, a fallback size is used instead. Only a fallback is subsampled, and only
	 * when both wanted dimensions are positive.
	 */
	public Bitmap imageForUrl(String imageUrl, int wantedWidth, int wantedHeight, boolean acceptSmallerLocalImages) {
		Bitmap result = null;

		try {
			String localPath = getLocalPathForImageUrl(imageUrl);
			File file = new File(localPath);

			BitmapFactory.Options options = new BitmapFactory.Options();
			if(!file.exists()) {

				if(ImageManager.isImageUrlFromResourceManager(imageUrl)) {
					file = findFallbackFile(imageUrl, wantedWidth, acceptSmallerLocalImages);

					if(file != null && wantedWidth > 0 && wantedHeight > 0) {
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(file.getAbsolutePath(), options);

						// The first pass reads only the bounds, and taking the smaller ratio keeps
						// both sides at least the wanted size. An 800x600 file wanted at 200x200
						// gives min(4, 3) = 3; a ratio of 0 is treated as 1 by BitmapFactory.
						options.inSampleSize = Math.min(options.outWidth/wantedWidth,
								options.outHeight/wantedHeight);
						options.inJustDecodeBounds = false;
					}
				}
			}
			if(file != null && file.exists()) {

				result = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			}
		} catch (MalformedURLException e) {
			result = null;
		}

		return result;
	}
	
	/**
	 * Checks memory first, then disk with no size request and smaller fallbacks allowed; a disk
	 * hit is not added to the memory cache.
	 */
	@Override
	public Bitmap imageForUrl(String imageUrl) {
		
		Bitmap img = this.getBitmapFromMemCache(imageUrl);
		
		if(img == null) {
			img = imageForUrl(imageUrl,0,0,true);
		}
		return img;
	}
	
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if(getBitmapFromMemCache(key)==null) {
			_memoryCache.put(key, bitmap);
		}
	}
	
	private Bitmap getBitmapFromMemCache(String key) {
	    return _memoryCache.get(key);
	}
	
	@Override
	public boolean shouldUpdateImageForUrl(String imageUrl) {
		boolean shouldUpdate = true;
		if(hasImageForUrl(imageUrl)) {
			long now = new Date().getTime()/1000;
			// Both values are in seconds, so IMAGE_VALIDITY_INTERVAL is compared as a number of
			// seconds.
			long imageDate = getTimeStampForDataWithUrl(IMG_TABLE_NAME, imageUrl);
			if(now-imageDate < Constantes.IMAGE_VALIDITY_INTERVAL) {
				// Ne pas mettre à jour si l'image a été téléchargée il y a moins de 2 jours
				shouldUpdate = false;
			}
		}
		return shouldUpdate;
	}
	
	@Override
	public boolean hasImageForUrl(String imageUrl) {
		return getTimeStampForDataWithUrl(IMG_TABLE_NAME, imageUrl)>0;
	}
	
	@Override
	public void saveImageData(Bitmap receivedImage, String imageUrl) {
		// The memory entry and the Image row are written even when the PNG write fails, because
		// the catch only logs. PNG ignores the quality argument.
		addBitmapToMemoryCache(imageUrl, receivedImage);

		ContentValues values = new ContentValues();
		values.put(URL_COLUMN, imageUrl);
		values.put(DATE_COLUMN, new Date().getTime()/1000);
		
		String localPath = null;
		try {
			localPath = getLocalPathForImageUrl(imageUrl);
			FileOutputStream out = new FileOutputStream(localPath);
			try {
				receivedImage.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch(Exception e) {
			Log.e("RB_SQLiteDataStore", "Error when caching the image ("+imageUrl+")to disk : "+localPath);
			e.printStackTrace();
		}

		this.getWritableDatabase().replace(IMG_TABLE_NAME, null, values);
	}
	
	public File getImageCacheFolder() {
		return m_Context.getDir("ImageCache", Context.MODE_PRIVATE);
	}
	
	/**
	 * Drops the last path segment and prefixes the cache folder, so /img/a/b.png maps to the cache
	 * folder path followed by /img/a. A path that ends in / or has no / is kept whole.
	 */
	private String getLocalFolderForImageUrl(URL imgUrl) {
		String path = imgUrl.getPath();

		int lastSlashIndex = path.lastIndexOf("/");
		if(lastSlashIndex >= 0 && lastSlashIndex < path.length()-1) {
			path = path.substring(0, lastSlashIndex);
		}

		return getImageCacheFolder().getAbsolutePath() + path;
	}
	
	// Retourne "" si le chemin est un dossier.
	// Le dossier parent est toujours créé.
	public String getLocalPathForImageUrl(String imgUrl) throws MalformedURLException {
		String localPath = "";

		URL url = new URL(imgUrl);

		String path = url.getPath();

		String folderPath = getLocalFolderForImageUrl(url);
		File imgFolder = new File(folderPath);
		File imgFile = new File(getImageCacheFolder().getAbsolutePath()+path);
		// Canonical checks reject paths, such as ones with .. segments, that would resolve outside
		// the cache folder, before any folder is created.
		if(!isInImageCacheFolder(imgFolder) || !isInImageCacheFolder(imgFile)) {
			throw new MalformedURLException("Image path outside of the cache folder: "+imgUrl);
		}
		imgFolder.mkdirs();

		if(!imgFile.isDirectory()) {
			localPath = imgFile.getAbsolutePath();
		}

		return localPath;
	}

	private boolean isInImageCacheFolder(File file) {
		try {
			String base = getImageCacheFolder().getCanonicalPath();
			String target = file.getCanonicalPath();
			// Appending the separator stops a sibling folder whose name merely starts with the
			// same characters from passing. The folder itself counts as inside, and an IOException
			// counts as outside.
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Create tables when DB doesn't exist.
		db.execSQL(CREATE_DATA_CACHE_TABLE);
		db.execSQL(CREATE_IMG_CACHE_TABLE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade discards every cached text and image row and recreates empty tables.
		db.execSQL("DROP TABLE "+IMG_TABLE_NAME+";");
		db.execSQL("DROP TABLE "+DATA_TABLE_NAME+";");

		onCreate(db);
	}
	
	/**
	 * Does nothing when the database file already exists, so the asset copy never overwrites an
	 * existing database.
	 */
	public void createDataBase() {
		boolean dbExist = checkDataBase();
        if(!dbExist)
        {
                //By calling this method and empty database will be created into the default system path
              //of your application so we are gonna be able to overwrite that database with our database.
        	this.getReadableDatabase();
        	copydatabase();
        }
	}
	
	/**
	 * Reads the path through Constantes.context rather than m_Context, so that static context must
	 * be set before the constructor runs.
	 */
	private boolean checkDataBase() {
        return Constantes.context.getDatabasePath(DB_NAME).exists();
}
    /**
     * Read-only handle opened by openDataBase. The cache queries go through getReadableDatabase
     * and getWritableDatabase, and close() releases both.
     */
    private SQLiteDatabase myDataBase;
    /**
     * Ouverture de la base de données
     * @throws SQLException
     */
    public void openDataBase() throws SQLException {
          //Open the database
          String myPath = Constantes.context.getDatabasePath(DB_NAME).getAbsolutePath();
          myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    }

    @Override
    public synchronized void close() {
            if(myDataBase != null)
                    myDataBase.close();
            super.close();
    }
    
    LruCache<String, Bitmap> _memoryCache;
    
    /**
     * Converts a Volley image key (#Wxx#Hyy + url) to its simple version (url).
     */
    private String removeSizeParametersFromVolleyImageKey(String volleyImageKey) {
    	return volleyImageKey.replaceAll("(#.*)(http.*)","$2");
    }

	private int getIntegerMatchingRegexpFromString(
			String input, String regexp,
			String replacement) {
		// When the pattern does not match, replaceAll returns the input whole and parsing fails;
		// that case and an empty capture both give 0.
		String sizeStr = input.replaceAll(regexp,replacement);
		
		int size = 0;
		try {
			size = Integer.parseInt(sizeStr);
		} catch(NumberFormatException e) {
			
		}
		return size;
	}
    
    /**
     * Retrieves a width or an height (H or W) from a key. If not available, returns 0.
     */
    private int getSizePartFromVolleyImageKey(String sizeType, String volleyImageKey) {
    	return getIntegerMatchingRegexpFromString(volleyImageKey,
    			".*#"+sizeType+"([0-9]*)(.|\\n)*","$1");
    }

	/**
	 * A missing size marker yields 0, which skips subsampling; unlike the one-argument
	 * imageForUrl, smaller fallbacks are refused here.
	 */
	@Override
	public Bitmap getBitmap(String url) {
		return imageForUrl(removeSizeParametersFromVolleyImageKey(url),
				getSizePartFromVolleyImageKey("W", url),
				getSizePartFromVolleyImageKey("H", url),
				false);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		// The image is stored under the stripped URL, so every requested size of an image shares
		// one file, one row and one memory entry.
		saveImageData(bitmap,removeSizeParametersFromVolleyImageKey(url));
	}
    
}

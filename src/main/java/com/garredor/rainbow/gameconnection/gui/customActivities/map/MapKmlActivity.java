/*
 * Shows a KML map on a Google Map. The activity asks DataObjectManager for a KmlMapElement and
 * receives it through the observer callbacks. dataObjectWasUpdated parses its file on a background
 * thread, and the result is walked recursively from displayFeature through documents, folders and
 * placemarks down to markers, polygons and polylines. Every drawn shape is recorded in three
 * lists, which are used to fit the camera and to hit-test map clicks. A clicked polygon or line is
 * highlighted and gets an invisible marker whose info window shows its balloon text; tapping that
 * window opens MapPoiActivity with the title and snippet.
 */
package com.garredor.rainbow.gameconnection.gui.customActivities.map;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garredor.rainbow.api.retriever.DataObjectManager;
import com.garredor.rainbow.api.retriever.DataObjectObserver;
import com.garredor.rainbow.api.tools.StringTools;
import com.garredor.rainbow.api.types.KmlMapElement;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.gui.dialogs.ErrorDialog;
import com.garredor.rainbow.gameconnection.imageManagement.ImageHandlerDelegate;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_WebElement;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataManager;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;
import com.garredor.rainbow.gameconnection.tools.ColorTools;
import com.calnetro.simpleKML.Serializer;
import com.calnetro.simpleKML.model.AbstractView;
import com.calnetro.simpleKML.model.BalloonStyle;
import com.calnetro.simpleKML.model.Boundary;
import com.calnetro.simpleKML.model.Coordinate;
import com.calnetro.simpleKML.model.Coordinates;
import com.calnetro.simpleKML.model.Document;
import com.calnetro.simpleKML.model.Feature;
import com.calnetro.simpleKML.model.Folder;
import com.calnetro.simpleKML.model.Geometry;
import com.calnetro.simpleKML.model.Icon;
import com.calnetro.simpleKML.model.IconStyle;
import com.calnetro.simpleKML.model.Kml;
import com.calnetro.simpleKML.model.LineString;
import com.calnetro.simpleKML.model.LineStyle;
import com.calnetro.simpleKML.model.LinearRing;
import com.calnetro.simpleKML.model.LookAt;
import com.calnetro.simpleKML.model.Pair;
import com.calnetro.simpleKML.model.Placemark;
import com.calnetro.simpleKML.model.Point;
import com.calnetro.simpleKML.model.PolyStyle;
import com.calnetro.simpleKML.model.Polygon;
import com.calnetro.simpleKML.model.Style;
import com.calnetro.simpleKML.model.StyleMap;
import com.calnetro.simpleKML.model.StyleSelector;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MapKmlActivity extends RB_MapActivity implements
		DataObjectObserver<KmlMapElement>, 
		GoogleMap.OnMapClickListener, 
		GoogleMap.OnInfoWindowClickListener,  
		GoogleMap.InfoWindowAdapter {
	
	/**
	 * Set when the JSON for the loaded data is turned into a KmlMapElement;
	 * loadLocalImageForMarker reads KMZ resource paths from it.
	 */
	KmlMapElement _kmlElement = null;
	/**
	 * Icon descriptors keyed by the KML icon href, so placemarks that share an icon load it only
	 * once.
	 */
	private LruCache<String, BitmapDescriptor> _memoryCache;
	private ProgressDialog _progressDialog;
	
	/**
	 * Placemark markers drawn from the current file; read by moveCameraToSeeAllMarkers.
	 */
	private List<Marker> _markerList = new ArrayList<Marker>();
	/**
	 * Polygons drawn from the current file; read by camera fitting and by onMapClick for
	 * hit-testing.
	 */
	private List<PolygonData> _polygonList = new ArrayList<PolygonData>();
	private List<PolylineData> _lineStringList = new ArrayList<PolylineData>();
	/**
	 * Top-level style selectors of the most recently displayed Document, used as the fallback when
	 * a placemark's own selectors don't resolve a styleUrl.
	 */
	List<StyleSelector> _documentStyleList;
	
	private final String LAST_PARSED_FILE_KEY = "LAST_PARSED_FILE"; 
	/**
	 * File handed to the last parse; dataObjectWasUpdated skips a file equal to it. It is kept
	 * across recreation through the saved instance state.
	 */
	private File _lastFileParsed = null;
	
	/**
	 * Invisible marker that anchors the info window of the selected polygon or line; at most one
	 * exists at a time.
	 */
	private Marker _markerForSelectedOverlay = null;
	private KmlOverlayData _selectedOverlay = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		GoogleMap map = getMap();
		if(map != null){
			map.setOnMapClickListener(this);
			map.setOnInfoWindowClickListener(this);
			map.setInfoWindowAdapter(this);
		}
		
		
		// Heap limit in kilobytes. For example, a 256 MB limit gives 262144, so cacheSize is
		// 32768. LruCache's sizeOf is not overridden, so each entry counts as 1 and this number
		// caps how many descriptors are kept.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;
		 
		//create cache manager
		_memoryCache = new LruCache<String, BitmapDescriptor>(cacheSize);
		
		// Restores the last parsed path so a recreated activity compares new data against the same
		// file.
		if(savedInstanceState != null){
			String lastFilePath = savedInstanceState.getString(LAST_PARSED_FILE_KEY);
			if(lastFilePath != null){
				_lastFileParsed = new File(lastFilePath);
			}
			
		}
	}
	
	@Override 
	protected void onSaveInstanceState (Bundle outState){
		if(_lastFileParsed != null){
			outState.putString(LAST_PARSED_FILE_KEY, _lastFileParsed.getPath());
		}
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void displayLoadedData(RB_Data loadedData, RB_DataRequest dataRequest){
		// The loaded data is assumed to be an RB_WebElement; any other subtype makes this cast
		// throw.
		RB_WebElement kmlUrlData = (RB_WebElement)loadedData;
		if(kmlUrlData != null && kmlUrlData.getUrl() != null && getMap() != null){
			displayProgressDialog();
			// This activity is passed as the observer, so the outcome arrives through
			// dataObjectWasUpdated, dataObjectDoesNotExist or dataObjectDataCouldNotBeLoaded, each
			// of which hides the progress dialog.
			_kmlElement = DataObjectManager.GetInstance().createDataFromJsonString(KmlMapElement.class, loadedData.getAsJsonString(), this);
		}
	}
	
	private void displayProgressDialog(){
		// The null check keeps a single dialog even though both the observer callbacks and the
		// parsing task call this method.
		if(_progressDialog == null){
			_progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.kml_loading_map), true);
		}
	}
	private void hideProgressDialog(){
		if(_progressDialog != null){
			_progressDialog.dismiss();
			_progressDialog = null;
		}
	}
	
    /**
     * Reads a KML file off the UI thread and then draws the result on the UI thread in
     * onPostExecute.
     */
    private class KmlParsingTask extends AsyncTask<File, Void, Kml> {
        protected void onPreExecute() {
        	displayProgressDialog();
        }
        
        protected void onPostExecute(Kml kmlObject) {
        	// A null result means the read failed or was skipped. The dialog is still hidden, and
        	// the shapes already on the map are left as they are.
        	if(kmlObject != null && !isCancelled()){
        		// Emptying the lists means camera fitting and click tests only look at shapes
        		// created from this file.
        		_lineStringList.clear();
        		_polygonList.clear();
        		_markerList.clear();
        		
        		// The root may be a Folder or a Placemark; only a Document places the camera itself.
        		displayFeature(kmlObject.getFeature());
        		if(!(kmlObject.getFeature() instanceof Document)){
        			moveCameraToSeeAllMarkers();
        		}
        	}
        	hideProgressDialog();
        }
        
		@Override
		protected Kml doInBackground(File... params) {
			Serializer kmlSerializer = new Serializer();
			Kml kmlObject = null;
			
			try {
				// params[0] is the only file read; execute is always called with a single file.
				if(!isCancelled()){
					kmlObject = kmlSerializer.read(params[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return kmlObject;
		}
    }
	
	@Override
	public void dataObjectWasUpdated(KmlMapElement object) {
		File kmlFile = object.getKmlFile();
		// Parses only a file that exists and differs from the last one. Otherwise there is nothing
		// new to draw, so the dialog is simply dismissed.
		if(kmlFile != null && kmlFile.exists() && ! kmlFile.equals(_lastFileParsed)){
			// The file is recorded before parsing starts, so a file whose parse fails is not
			// retried when the same object is reported again.
			_lastFileParsed = kmlFile;
			
			new KmlParsingTask().execute(kmlFile);			
		}else {
			hideProgressDialog();
		}
	}
	
	private Style findStyleForPlacemark(Placemark placemark) {
		return findStyleFromStyleUrlInList(placemark.getStyleUrl(), placemark.getStyleSelector());
	}
	
	/**
	 * Turns a styleUrl into a Style. A leading "#" is stripped first, so "#red" looks up the id
	 * "red". The lookup tries the given list, then the document styles. A null URL, or one that is
	 * empty after stripping, gives null.
	 */
	private Style findStyleFromStyleUrlInList(String styleUrl, List<StyleSelector> styleList) {
		Style foundStyle = null;
		if(styleUrl != null){
			if(styleUrl.startsWith("#")){
				styleUrl = styleUrl.substring(1);
			}
			if(styleUrl.length() > 0){
				foundStyle = getStyleFromList(styleUrl, styleList);
				if(foundStyle == null && _documentStyleList != null){
					foundStyle = getStyleFromList(styleUrl, _documentStyleList);
				}
			}
		}
		
		return foundStyle;
	}

	/**
	 * Returns the Style for the first selector whose id equals styleId. For a StyleMap only the
	 * pair keyed "normal" (any case) is used. Its inline Style is taken if present; otherwise its
	 * own styleUrl is resolved again. For example, a StyleMap "m" with normal → "#n" yields the
	 * Style whose id is "n".
	 */
	private Style getStyleFromList(String styleId, List<StyleSelector> styleList) {
		Style foundStyle = null;
		if(styleList != null){
			int styleCount = styleList.size();
			
			// The foundStyle check stops the scan at the first match, so when ids repeat the
			// earliest selector wins.
			for(int styleIndex = 0; foundStyle == null && styleIndex < styleCount; styleIndex++){
				StyleSelector currentSelector = styleList.get(styleIndex);
				if(styleId.equals(currentSelector.getId())){
					if(currentSelector instanceof StyleMap){
						List<Pair> pairs = ((StyleMap)currentSelector).getPairList();
						if(pairs != null){
							for(int pairIndex = 0; pairIndex < pairs.size() && foundStyle == null; pairIndex++){
								if(pairs.get(pairIndex).getKey().equalsIgnoreCase("normal")){
									Pair pair = pairs.get(pairIndex);
									foundStyle = pair.getStyle();
									if(foundStyle == null){
										// This goes back through findStyleFromStyleUrlInList, so
										// the pair's target is also looked up among the document
										// styles.
										foundStyle = findStyleFromStyleUrlInList(pair.getStyleUrl(), styleList);
									}
								}
							}
						}
					} else if(currentSelector instanceof Style){
						foundStyle = (Style) currentSelector;
					}	
				}
			}
		}
		
		return foundStyle;
	}

	private void displayLineString(LineString linestring, String name, String description, Style placemarkStyle) {
		// The map polyline is null here and is set once addPolyline returns, so click and camera
		// code only use entries that were actually drawn.
		PolylineData polylineData = new PolylineData(linestring, name, description, null, placemarkStyle);
		Coordinates ringCoordinates = polylineData.getCoordinates();
		// A LineString without coordinates is neither drawn nor tracked.
		if(ringCoordinates != null)	{
			PolylineOptions polyOptions = new PolylineOptions();
			for(Coordinate pointCoord: ringCoordinates.getList()){
				polyOptions.add(new LatLng(pointCoord.getLatitude().doubleValue(), pointCoord.getLongitude().doubleValue()));
			}
			
			// getStrokeWidth already returns pixels, converted from the KML width in dip.
			polyOptions.width(polylineData.getStrokeWidth());
			polyOptions.color(polylineData.getNormalLineColor());
			polylineData.mapPolyline = getMap().addPolyline(polyOptions);
			_lineStringList.add(polylineData);
		}
	}

	private void displayPolygon(Polygon polygon, String name, String description, Style placemarkStyle) {
		// Only the outer boundary ring is drawn; getCoordinates reads no inner boundaries, so
		// holes are not shown.
		PolygonData polyData = new PolygonData(polygon, name, description, null, placemarkStyle);
		Coordinates ringCoordinates = polyData.getCoordinates();
		
		if(ringCoordinates != null){		
			PolygonOptions polyOptions = new PolygonOptions();
			for(Coordinate pointCoord: ringCoordinates.getList()){
				polyOptions.add(new LatLng(pointCoord.getLatitude().doubleValue(), pointCoord.getLongitude().doubleValue()));
			}
			
			polyOptions.fillColor(polyData.getNormalFillColor());
			float strokeWidth = polyData.getStrokeWidth();
			polyOptions.strokeWidth(strokeWidth);
			
			// A zero width, either from the line style or from outline 0 in the poly style, draws
			// no outline, so no stroke color is set.
			if(strokeWidth > 0f){
				polyOptions.strokeColor(polyData.getNormalLineColor());
			}
			
			polyData.mapPolygon = getMap().addPolygon(polyOptions);
			_polygonList.add(polyData);
		}
	}

	private void findImageForMarker(final Marker marker, IconStyle kmlIconStyle) {
		if(kmlIconStyle != null){
			Icon kmlIcon = kmlIconStyle.getIcon();
			if(kmlIcon != null){
				final String imgHref = kmlIcon.getHref();
				if(imgHref != null) {
					// A cache hit is applied at once; on a miss the image is fetched and cached by
					// foundBitmapforMarker.
					BitmapDescriptor bitmapDescriptor = _memoryCache.get(imgHref);
					if(bitmapDescriptor != null){
						marker.setIcon(bitmapDescriptor);
					}else {
						// Base size is 40 dip in pixels times the KML icon scale. For example, if
						// getPixelsFromDip returns 80, a scale of 1.5 gives a 120-pixel icon.
						final int iconSize = (int)(kmlIconStyle.getScale() * Tools.getPixelsFromDip(40, this));
						// The "http" prefix also covers https. Any other href is treated as a file
						// inside the KMZ archive.
						if(imgHref.startsWith("http")){
							downloadImageForMarker(marker, iconSize, imgHref);
						}else {
							loadLocalImageForMarker(marker, imgHref);
						}
					}
				}
			}
		}
	}

	private void loadLocalImageForMarker(final Marker marker, String imagePath) {
		String filePath = _kmlElement.getFilePathForKmzResource(imagePath);
		// If the KMZ has no such resource, the marker keeps its default icon.
		if(filePath != null){
			foundBitmapforMarker(BitmapDescriptorFactory.fromPath(filePath), marker, imagePath);
		}
	}

	private void foundBitmapforMarker(BitmapDescriptor icon, final Marker marker,
			final String bitmapCacheKey) {		
		// Only a non-null descriptor is applied and cached, so failures are not remembered and are
		// tried again for the next marker.
		if(icon != null){
			marker.setIcon(icon);
			
			_memoryCache.put(bitmapCacheKey, icon);
		}
	}

	private void downloadImageForMarker(final Marker marker, final int iconSize, final String imageHref) {
		// The delegate asks for a square image of iconSize pixels. Both the local-cache and the
		// download callbacks cache under the original href rather than the URL they report.
		RB_DataManager.getInstance().retrieveImageWithUrl(imageHref, new ImageHandlerDelegate(){

			@Override
			public int getDisplayWidth() {
				return iconSize;
			}

			@Override
			public int getDisplayHeight() {
				return iconSize;
			}

			@Override
			public void foundLocalCachedImage(final Bitmap img, String imgUrl) {
				foundBitmapforMarker(BitmapDescriptorFactory.fromBitmap(img), marker, imageHref);
			}

			// On failure the marker keeps the default map pin.
			@Override
			public void downloadHasFailedWithMessage(String errMsg, String imgUrl) {
			}

			@Override
			public void downloadHasSucceeded(Bitmap receivedImage, String imgUrl) {
				foundBitmapforMarker(BitmapDescriptorFactory.fromBitmap(receivedImage), marker, imageHref);
			}

			@Override
			public void downloadHasStartedForUrl(String imgUrl) {
				//nothing to do
			}
			
		});
	}

	private void displayPoint(Point point, String title, String description, Style style) {
		Coordinate coords = point.getCoordinates();
		
		MarkerOptions options = new MarkerOptions();
		// The placemark name becomes the marker title and its description the snippet;
		// getInfoContents and onInfoWindowClick show both.
		options.position(new LatLng(coords.getLatitude(), coords.getLongitude())).
				title(title).
				snippet(description);
		
		Marker marker = getMap().addMarker(options);
		if(marker != null){
			_markerList.add(marker);
			// The custom icon loads separately, and the marker shows the default pin until it
			// arrives.
			if(style != null && style.getIconStyle() != null){
				findImageForMarker(marker, style.getIconStyle());
			}
		}
	}
	
	private void displayPlacemark(Placemark placemark){
		// The style is resolved once and shared by every geometry of the placemark.
		Style placemarkStyle = findStyleForPlacemark(placemark);
		List<Geometry> geometryList = placemark.getGeometryList();
		if(geometryList != null){
			for (Geometry geometry : geometryList) {
				displayGeometry(geometry, placemark, placemarkStyle);
			}
		}	
	}

	/**
	 * Geometry types other than Point, Polygon and LineString are skipped without being drawn.
	 */
	private void displayGeometry(Geometry geometry, Placemark placemark, Style placemarkStyle) {
		if(geometry instanceof Point){
			displayPoint((Point) geometry, placemark.getName(), placemark.getDescription(), placemarkStyle);
		}else if(geometry instanceof Polygon){
			displayPolygon((Polygon) geometry, placemark.getName(), placemark.getDescription(), placemarkStyle);
		}else if(geometry instanceof LineString){
			displayLineString((LineString) geometry, placemark.getName(), placemark.getDescription(), placemarkStyle);
		}
	}
	
	private void displayFolder(Folder folder){
		displayFeatureList(folder.getFeatureList());
	}

	private void displayDocument(Document document) {		
		// Set before the children are drawn so their style lookups can fall back to it. A nested
		// Document replaces it for the rest of the walk.
		_documentStyleList = document.getStyleSelector();	
		displayFeatureList(document.getFeatureList());
		
		// The Document's own view takes precedence; otherwise the camera fits everything drawn so
		// far.
		if(document.getAbstractView() != null){
			moveCameraForView(document.getAbstractView());
		}else {
			moveCameraToSeeAllMarkers();
		}
		
	}
	
	/**
	 * Walks in file order, recursing through nested documents and folders. Feature types other
	 * than Placemark, Document and Folder are ignored.
	 */
	private void displayFeatureList(List<Feature> featureList) {
		for(Feature f : featureList){
			displayFeature(f);
		}
	}
	
	private void displayFeature(Feature feature){
		if(feature instanceof Placemark){
			displayPlacemark((Placemark) feature);
		}else if(feature instanceof Document){
			displayDocument((Document) feature);
		}else if(feature instanceof Folder){
			displayFolder((Folder) feature);
		}
	}

	/**
	 * Only a LookAt view moves the camera. Its heading and tilt are used, but the zoom is fixed at
	 * 12 instead of being derived from the KML range.
	 */
	void moveCameraForView(AbstractView view){
		if(view instanceof LookAt){
			LookAt lookAt = (LookAt)view;
			CameraPosition.Builder cameraPosBuilder = new CameraPosition.Builder();
			cameraPosBuilder
					.target(new LatLng(lookAt.getLatitude(), lookAt.getLongitude()))
					.bearing(lookAt.getHeading().floatValue())
					.tilt(lookAt.getTilt().floatValue())
					.zoom(12);
			CameraUpdate cu = CameraUpdateFactory.newCameraPosition(cameraPosBuilder.build());
			getMap().animateCamera(cu);
		}
	}
	
	void moveCameraToSeeAllMarkers() {
		// The guard matters because LatLngBounds.Builder.build throws when no point has been
		// included.
		if(_markerList.size() > 0 || _polygonList.size() > 0 || _lineStringList.size() > 0){		
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			
	        for (Marker marker : _markerList) {
	            builder.include(marker.getPosition());
	        }
	        
	        for (PolygonData polygon : _polygonList) {
	        	// mapPolygon and mapPolyline are non-null here because displayPolygon and
	        	// displayLineString only add entries after the shape exists.
	        	for(LatLng point: polygon.mapPolygon.getPoints()){
	        		builder.include(point);	
	        	}
	        }
	        
	        for (PolylineData polyline : _lineStringList) {
	        	for(LatLng point: polyline.mapPolyline.getPoints()){
	        		builder.include(point);	
	        	}
	        }
	        
	        LatLngBounds bounds = builder.build();
	        int padding = 20; // offset from edges of the map in pixels

	        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
	        getMap().animateCamera(cu);
		}	
	}

	@Override
	public void dataObjectDoesNotExist(KmlMapElement object) {
		hideProgressDialog();
	}

	@Override
	public void dataObjectDataCouldNotBeLoaded(KmlMapElement dataObject,
			int errorCode, String message) {
		displayError(message);
		hideProgressDialog();
	}

	private void displayError(String errorMessage) {
		ErrorDialog newFragment = new ErrorDialog();
		newFragment.setMessage(errorMessage);
		newFragment.show(getSupportFragmentManager(), "errorDialog");		
	}

	@Override
	public void dataObjectStartedNetworkOperation(KmlMapElement dataObject) {
		displayProgressDialog();
	}

	@Override
	public void dataObjectNetworkProgressChanged(KmlMapElement dataObject,
			float progress) {
		//nothing to do for this implementation
	}
	
	@Override
	public void onMapClick(LatLng latLng) {
		// Polygons are tested before lines, and the first hit ends the search. A click inside a
		// polygon that also lies near a line therefore selects the polygon.
		boolean foundOverlay = false;
		
		for(int polygonIndex = 0; ! foundOverlay && polygonIndex < _polygonList.size(); polygonIndex++){
			PolygonData polygonData = _polygonList.get(polygonIndex);
			if(PolyUtil.containsLocation(latLng, polygonData.mapPolygon.getPoints(), false)){
				clickedOnOverlay(polygonData, latLng);
				foundOverlay = true;
			}
		}
		
		for(int polylineIndex = 0; ! foundOverlay && polylineIndex < _lineStringList.size(); polylineIndex++){
			PolylineData polylineData = _lineStringList.get(polylineIndex);
			// A click counts as on the line within 100 meters of it, measured along straight
			// rather than geodesic segments.
			if(PolyUtil.isLocationOnPath(latLng, polylineData.mapPolyline.getPoints(), false, 100)){
				clickedOnOverlay(polylineData, latLng);
				foundOverlay = true;
			}
		}
		
		// A click on empty map space clears the current selection and its info window.
		if(! foundOverlay){
			deselectCurrentOverlay();
		}
	}
	
	/**
	 * A balloon style's text, when set, replaces the placemark name as the info window title.
	 */
	private String getBalloonTitle(Style kmlStyle, String defaultTitle) {
		String title = null;
    	if(kmlStyle != null){
    		BalloonStyle balloonStyle = kmlStyle.getBalloonStyle();
    		if(balloonStyle != null){
    			title = balloonStyle.getText();
    		}
    	}
    	if(title == null){
    		title = defaultTitle;
    	}
		return title;
	}
	
	private void clickedOnOverlay(KmlOverlayData kmlOverlayData, LatLng clickPosition){
		// Clicking the overlay that is already selected changes nothing and keeps its info window.
		if(_selectedOverlay != kmlOverlayData){//if its a different overlay
			deselectCurrentOverlay();
			
	    	// A fully transparent marker at the click point exists only to anchor and show an info
	    	// window for the shape.
	    	MarkerOptions mo = new MarkerOptions().
					alpha(0).
					infoWindowAnchor(0.5f, 0.75f).
					position(clickPosition).
					title(getBalloonTitle(kmlOverlayData.style, kmlOverlayData.title)).
					snippet(kmlOverlayData.description);
	    	addOverlaySelectedMarker(mo);
	    	// Recolors the shape with its highlighted colors; deselectCurrentOverlay restores the
	    	// normal ones.
	    	kmlOverlayData.willBeSelected();
	    	
	    	_selectedOverlay = kmlOverlayData;
		}
	}
	
	private void deselectCurrentOverlay() {
		if(_selectedOverlay != null){
			_selectedOverlay.willBeDeselected();
			_selectedOverlay = null;
		}
		if(_markerForSelectedOverlay != null){
			_markerForSelectedOverlay.remove();
			_markerForSelectedOverlay = null;
		}
	}

	private void addOverlaySelectedMarker(MarkerOptions markerOptions) {
		_markerForSelectedOverlay = getMap().addMarker(markerOptions);
		// The info window is opened at once, so one click on a shape shows its text.
		_markerForSelectedOverlay.showInfoWindow();
	}
	
	@Override
	public void onInfoWindowClick(Marker marker) {
		Intent showDetails = new Intent(this, MapPoiActivity.class);
		showDetails.putExtra(MapPoiActivityFragment.EXTRA_TITLE_KEY, marker.getTitle());
		showDetails.putExtra(MapPoiActivityFragment.EXTRA_BODY_KEY, marker.getSnippet());
		startActivity(showDetails);
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		
		View contentView = LayoutInflater.from(this).inflate(R.layout.kml_info_marker_window, null);
		
		TextView titleLabel = (TextView)contentView.findViewById(R.id.kml_info_marker_window_title);
		titleLabel.setText(marker.getTitle());
		
		String text = marker.getSnippet();
		TextView descriptionLabel = (TextView)contentView.findViewById(R.id.kml_info_marker_window_description);
		if(text != null && text.length() > 0){
			// A snippet starting with "<" is taken as markup and replaced by the show-more text;
			// the full content is reached through onInfoWindowClick.
			if(text.startsWith("<")){
				text = getString(R.string.kml_bubble_show_more);
			}
			descriptionLabel.setText(text);
		}else {
			// An empty or missing snippet hides the description row so no blank line appears.
			descriptionLabel.setVisibility(View.GONE);
		}
		
		return contentView;
	}
	
	/**
	 * State shared by selectable shapes: placemark text, resolved style, and colors and width
	 * computed on first use. A value of -1 marks a cache slot that is not yet filled.
	 */
	private abstract class KmlOverlayData {
		public String title;
		public String description;
		public Style style;
		
		private int _normalColor = -1;
		private int _highlightedColor = -1;
		private Float _strokeWidth = -1f;

		public KmlOverlayData(String title, String description, Style style){
			this.title = title; 
			this.description = description;
			this.style = style;
		}
		
		protected int getHighlightedLineColor(){
			if(_highlightedColor == -1){
				// Derived from the normal line color, passing the byte 100 to
				// ColorTools.changeAlphaOfColorByValue.
				_highlightedColor = ColorTools.changeAlphaOfColorByValue(getNormalLineColor(), (byte)100);
			}
			
			return _highlightedColor;
		}
		
		protected int getNormalLineColor(){
			if(_normalColor == -1){
				try {
					LineStyle lineStyle = style.getLineStyle();
					// A zero line width yields color 0, which is fully transparent. A missing
					// style, a missing line style or an unparsable color falls back to black
					// through the catch.
					if(lineStyle.getWidth() > 0){
						_normalColor = Color.parseColor(StringTools.convertKmlABGRtoARGB(lineStyle.getColor()));
					}else{
						_normalColor = 0;
					}
				} catch (Exception e) {
					_normalColor = Color.BLACK;
				}
			}
			
			return _normalColor;
		}
		
		public Float getStrokeWidth(){
			// A missing style or line style falls back to a width of 1. The value is converted
			// from dip to pixels once, and the stored pixel value is returned on every later call.
			if(_strokeWidth == -1){
				try {
					LineStyle lineStyle = style.getLineStyle();
					_strokeWidth = lineStyle.getWidth();
				} catch (Exception e) {
					_strokeWidth = 1f;
				}
				_strokeWidth = (float) Tools.getPixelsFromDip(_strokeWidth, MapKmlActivity.this);
			}
			return _strokeWidth;
		}
		
		public abstract void willBeDeselected();

		public abstract void willBeSelected();
		
	}
	
	private class PolygonData extends KmlOverlayData {
		public com.google.android.gms.maps.model.Polygon mapPolygon;
		private final Polygon kmlPolygon;
		private int _normalFillColor = -1;
		private int _highlightedFillColor = -1;
		
		public PolygonData(Polygon kmlPolygon ,String title, String description, com.google.android.gms.maps.model.Polygon mapPolygon, Style style) {
			super(title, description, style);
			
			this.mapPolygon = mapPolygon;
			this.kmlPolygon = kmlPolygon;
		}
		
		protected int getHighlightedFillColor(){
			if(_highlightedFillColor == -1){
				_highlightedFillColor = ColorTools.changeAlphaOfColorByValue(getNormalFillColor(), (byte)100);
			}
			
			return _highlightedFillColor;
		}
		
		protected int getNormalFillColor(){
			if(_normalFillColor == -1){
				try {
					PolyStyle polyStyle = style.getPolyStyle();
					// A fill flag of 0 yields a transparent fill. Any exception, such as a missing
					// style or poly style, gives black.
					if(polyStyle.getFill().intValue() != 0){
						_normalFillColor = Color.parseColor(StringTools.convertKmlABGRtoARGB(polyStyle.getColor()));
					}else{
						_normalFillColor = 0;
					}
				} catch (Exception e) {
					_normalFillColor = Color.BLACK;
				}
			}
			
			return _normalFillColor;
		}
		
		@Override
		public Float getStrokeWidth(){
			Float strokeWidth = super.getStrokeWidth();
			
			if(style != null){
				PolyStyle polyStyle = style.getPolyStyle();
				// outline 0 forces a zero width, which makes displayPolygon skip the stroke color.
				// The line-style width is still computed and cached first.
				if(polyStyle != null && polyStyle.getOutline().intValue() == 0){
					strokeWidth = 0f;
				}
			}
			
			return strokeWidth;
		}
		
		@Override
		public void willBeDeselected() {
			// Restores both the fill and the outline to the colors computed from the style.
			mapPolygon.setFillColor(getNormalFillColor());
			mapPolygon.setStrokeColor(getNormalLineColor());
		}
		
		@Override
		public void willBeSelected() {
			mapPolygon.setFillColor(getHighlightedFillColor());
			mapPolygon.setStrokeColor(getHighlightedLineColor());
		}

		public Coordinates getCoordinates() {
			Coordinates ringCoordinates = null;
			// Takes only the outer LinearRing. If the boundary or its ring is missing, the result
			// is null and displayPolygon draws nothing.
			Boundary polyBoundaries = kmlPolygon.getOuterBoundaryIs();
			if(polyBoundaries != null)	{
				LinearRing ring = polyBoundaries.getLinearRing();
				if(ring != null)	{
					ringCoordinates = ring.getCoordinates();
				}
			}
			return ringCoordinates;
		}
	}
	
	private class PolylineData extends KmlOverlayData{
		public Polyline mapPolyline;
		private final LineString kmlPolyline;

		public PolylineData(LineString kmlPolyline ,String title, String description, Polyline mapPolyline, Style style) {
			super(title, description, style);
			this.mapPolyline = mapPolyline;
			this.kmlPolyline = kmlPolyline;
		}
		
		@Override
		public void willBeDeselected() {
			// Lines have no fill, so selection only swaps between the normal and highlighted line
			// colors.
			mapPolyline.setColor(getNormalLineColor());
		}
		@Override
		public void willBeSelected() {
			mapPolyline.setColor(getHighlightedLineColor());
		}
		public Coordinates getCoordinates() {
			return kmlPolyline.getCoordinates();
		}
	}
}

/*
 * Shows geolocated data as markers on a Google map view, merging points that lie close together
 * into groups and fitting the camera around them and the user's position. Callers feed points
 * through addGeoData or addGeoDataList into m_PointsToDisplay. redisplayAllGeoData turns that list
 * into markers recorded in m_PointsDisplayed, and the click listeners use that map to find the
 * data behind a tapped marker. Lifecycle callbacks reach the MapView only when Play services were
 * available at creation, as tracked by _mapIsLoaded. Tapping a marker, or having a single point,
 * fills a bubble whose buttons open details or an external map for that point.
 */
package com.garredor.rainbow.gameconnection.gui.customActivities.map;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.gui.AbstractRemoteActivity;
import com.garredor.rainbow.gameconnection.gui.customViews.RB_Button;
import com.garredor.rainbow.gameconnection.model.StatsManager.StatsManager;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_GeolocData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class RB_MapActivity extends AbstractRemoteActivity {

    private MapView _mapView;
    private GoogleMap _map;
    /**
     * The point last shown in the bubble; the disclosure and GPS buttons act on it and do nothing
     * while it is null.
     */
    private RB_GeolocData m_SelectedGeodata;
    private View m_bubble;
    /**
     * When set, it is included in the camera bounds and is sent to the stats manager each time the
     * bounds are recomputed.
     */
    public LatLng _userLatLng;

    /**
     * Holds one entry per place: a single point, or a group standing for all points close to that
     * place.
     */
    private ArrayList<RB_GeolocData> m_PointsToDisplay = new ArrayList<RB_GeolocData>();
    /**
     * Maps each marker on the map to its data; it is rebuilt by every redisplay and read by the
     * marker and info window listeners.
     */
    private HashMap<Marker, RB_GeolocData> m_PointsDisplayed = new HashMap<Marker, RB_GeolocData>();
    /**
     * Stays false until the first delayed draw has run, so single additions before that do not
     * trigger their own redraw.
     */
    private boolean firstDisplayIsDone = false;
    /**
     * Guards every MapView call, because the view only gets onCreate when Play services are
     * available.
     */
    private boolean _mapIsLoaded = false;

    /**
     * Cached corners of the box around all points, filled by updateOpositePoints and reused when
     * the list becomes empty.
     */
    private LatLng _LocSouthWest;
    private LatLng _LocNorthEast;
    /**
     * Milliseconds that onResume waits before drawing markers.
     */
    private final int INITIAL_DELAY = 1500;

    /**
     * Called when the activity is starting
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Records a page view on every start, including returns from other screens.
        StatsManager.onPageView(this);
    }

    protected int getXMLresourceID() {
        return R.layout.access_layout_release;
    }

    protected int getXMLmainLayoutID() {
        return 0;
    }

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int playServiceStatus = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (playServiceStatus == ConnectionResult.SUCCESS) {
            MapsInitializer.initialize(getApplicationContext());
            _mapView = (MapView) findViewById(R.id.access_mapView);
            // The MapView needs its own onCreate with the saved state before any other lifecycle
            // call reaches it.
            _mapView.onCreate(icicle);
            _mapIsLoaded = true;
        } else {
            // No play services available so we display a message and don't display the map
            _mapView = (MapView) findViewById(R.id.access_mapView);
            // The view is still looked up, but without onCreate it must not be used, so the flag
            // stays false and every forwarding call below is skipped.
            _mapIsLoaded = false;
            Dialog errorDialog = googleApiAvailability.getErrorDialog(this, playServiceStatus, 0);
            errorDialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_mapIsLoaded) {
            _mapView.onResume();
            GoogleMap googleMap = getMap();
            if (googleMap != null) {
                googleMap.setPadding(0, Tools.getPixelsFromDip(30, this), 0, 0);
            }
            // The camera is fitted at once and the markers follow after the delay.
            displayAllGeoData(INITIAL_DELAY);
        }
    }

    /**
     * Creates the map lazily and attaches the listeners once, since later calls return the cached
     * _map; it returns null while services are missing or the view has no map yet.
     */
    protected GoogleMap getMap() {
        if (_map == null && GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            // Do a null check to confirm that we have not already instantiated
            // the map.
            _map = _mapView.getMap();
            if (_map != null && _mapIsLoaded) {
                MapsInitializer.initialize(this);
                _map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker mark) {
                        RB_GeolocData geoloc = m_PointsDisplayed.get(mark);
                        if (geoloc != null) {
                            touchedGeolocData(geoloc);
                        }
                        // Returning false keeps the map's default handling, so the camera still
                        // moves to the marker and its info window opens.
                        return false;
                    }
                });

                _map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker mark) {
                        RB_GeolocData geoloc = m_PointsDisplayed.get(mark);
                        // Info window taps open details only for data whose detail button would be
                        // shown, matching the bubble.
                        if (geoloc != null && hasDetailForData(geoloc)) {
                            showdetailsForData(geoloc);
                        }
                    }
                });
                UiSettings mapUi = _map.getUiSettings();
                if (mapUi != null) {
                    // The built-in button is turned off; showUserLocation is the way to centre on
                    // the user.
                    mapUi.setMyLocationButtonEnabled(false);
                }
            }
        }
        return _map;
    }

    /**
     * Without refreshDisplay the markers stay on screen until the next draw replaces them.
     */
    public void removeAllGeodata(boolean refreshDisplay) {
        // m_PointsDisplayed is left alone; the next redisplay removes the markers it still lists.
        m_PointsToDisplay.clear();
        if (refreshDisplay) {
            getMap().clear();
        }
    }

    private View getBubble() {
        if (m_bubble == null) {
            m_bubble = findViewById(R.id.map_bubble_area);
            // The cast requires the GPS button background to be a GradientDrawable; the red tint
            // is applied only the first time the bubble is looked up.
            GradientDrawable gradient_gps = (GradientDrawable) findViewById(R.id.map_bubble_gps).getBackground();
            gradient_gps.setColor(Color.RED);
        }
        return m_bubble;
    }

    private void displayAllGeoData(int delayInMillisec) {
        updateZoomAndRegion();
        // The Handler posts to the looper of the calling thread, so even a delay of 0 runs the
        // draw after the current work finishes.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                redisplayAllGeoData();
                firstDisplayIsDone = true;
            }
        }, delayInMillisec);
    }

    /**
     * Replaces the markers drawn so far by one per point to display, so each resume or new data
     * shows every place or group once, then fits the camera to them.
     */
    private void redisplayAllGeoData() {
        for (Marker marker : m_PointsDisplayed.keySet()) {
            marker.remove();
        }
        m_PointsDisplayed.clear();
        for (RB_GeolocData p : m_PointsToDisplay) {
            displayThisPoint(p);
        }
        // Fitting again after drawing takes in points that were added since the last fit.
        updateZoomAndRegion();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (_mapIsLoaded) {
            _mapView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_mapIsLoaded) {
            _mapView.onDestroy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_mapIsLoaded) {
            _mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (_mapIsLoaded) {
            _mapView.onLowMemory();
        }
    }

    public void showUserLocation(View v) {
        final GoogleMap map = getMap();
        if (map != null) {
            // The blue location dot is shown from now on; the listener below only moves the camera
            // once.
            map.setMyLocationEnabled(true);
            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                // Called for the first location fix
                @Override
                public void onMyLocationChange(Location location) {
                    if(location != null) {
                        final GoogleMap map = getMap();
                        LatLng myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                        // Keeps the current zoom level and moves only the centre to the user.
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, map.getCameraPosition().zoom));
                        // Remove location change listener to avoid unwanted scrolling on user move
                        map.setOnMyLocationChangeListener(null);
                    }
                }
            });
        }
    }

    public void switchMapType(View v) {
        GoogleMap map = getMap();
        if (map != null) {
            // Only hybrid goes back to normal; normal and any other type go to hybrid.
            int nextType = (map.getMapType() == GoogleMap.MAP_TYPE_HYBRID) ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_HYBRID;
            map.setMapType(nextType);
            String nextButtonTitle;
            // The button names the view that the next press will switch to, not the current one.
            if (nextType == GoogleMap.MAP_TYPE_NORMAL) {
                nextButtonTitle = getString(R.string.map_button_satelliteview);
            } else {
                nextButtonTitle = getString(R.string.map_button_normalview);
            }
            RB_Button switchButton = (RB_Button) findViewById(R.id.map_type_switch);
            switchButton.setText(nextButtonTitle);
        }
    }

    public void addGeoData(RB_GeolocData geoData, boolean shouldWaitToDisplay) {
        // Points without valid coordinates are dropped with no redraw.
        if (geoData.hasValidCoordinates()) {
            RB_GeolocData existingPoint = findAnnotationAtCoordinates(geoData.getGeoPoint());
            if (existingPoint != null) {
                // Grouping returns null when nothing changed, such as a duplicate, which skips the
                // redraw below.
                geoData = addGroupedGeolocData(geoData);
            } else {
                m_PointsToDisplay.add(geoData);
            }
            // Points added before the first delayed draw are skipped here because that draw covers
            // the whole list.
            if (firstDisplayIsDone && geoData != null && !shouldWaitToDisplay) {
                redisplayAllGeoData();
            }
        }
    }

    /**
     * Returns what was added: the new point when an existing group took it, a new group, or null
     * when the point was dropped. Example: the list holds A at P and B arrives near P; there is no
     * group yet, so A is removed and the group {A, B} is appended. A later C near P finds that
     * group and joins it.
     */
    private RB_GeolocData addGroupedGeolocData(RB_GeolocData geoData) {
        LatLng coordinates = geoData.getGeoPoint();
        RB_GeolocDataGroup group = findGroupAtCoordinates(coordinates);
        if (group != null) {
            // A point that the group already holds, such as the same data arriving again, is not
            // added twice.
            if (group.canReceiveGeolocData(geoData)) {
                group.add(geoData);
            } else {
                geoData = null;
            }
        } else {
            RB_GeolocData otherPointToGroupWith = findAnnotationAtCoordinates(coordinates);
            // When the close entry equals the new data, the point is already shown, so it falls
            // through to null.
            if (otherPointToGroupWith != null && !otherPointToGroupWith.equals(geoData)) {
                // The single point is replaced by a group holding both, so the list keeps one
                // entry per place.
                m_PointsToDisplay.remove(otherPointToGroupWith);
                RB_GeolocDataGroup newGroup = new RB_GeolocDataGroup();
                newGroup.add(otherPointToGroupWith);
                newGroup.add(geoData);
                // The group goes to the end of the list, so the order of places can change when
                // points merge.
                m_PointsToDisplay.add(newGroup);
                geoData = newGroup;
            } else {
                geoData = null;
            }
        }
        return geoData;
    }

    /**
     * Returns the first group close to the coordinates according to Tools.areCoordinatesClose, or
     * null when none is close.
     */
    private RB_GeolocDataGroup findGroupAtCoordinates(LatLng coordinates) {
        for (RB_GeolocData geodata : m_PointsToDisplay) {
            if (geodata.getType() == RB_GeolocDataType.RB_GeolocDataTypeGroup) {
                if (Tools.areCoordinatesClose(coordinates, geodata.getGeoPoint())) {
                    return (RB_GeolocDataGroup) geodata;
                }
            }
        }
        return null;
    }

    public void addGeoDataList(ArrayList<RB_GeolocData> geoDataList) {
        for (RB_GeolocData geolocData : geoDataList) {
            // Each point is added without a redraw, so a long list costs a single draw at the end.
            addGeoData(geolocData, true);
        }
        displayAllGeoData(0);
    }

    /**
     * Does nothing when the map is not loaded. A marker added here is tracked in
     * m_PointsDisplayed, so the next redisplay removes it.
     */
    public void displayThisPoint(RB_GeolocData geodata) {
        if (_mapIsLoaded) {
            BitmapDescriptor icon;
            // Occurrences in progress get green markers and every other type gets red ones.
            switch (geodata.getType()) {
                case RB_GeolocDataTypeOccurenceInProgress:
                    icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
                    break;
                default:
                    icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
                    break;
            }
            MarkerOptions pointMarker = new MarkerOptions().position(geodata.getGeoPoint()).title(geodata.getTitle()).icon(icon);
            String subtitle = geodata.getSubtitle();
            // An empty subtitle is left out so the info window shows no blank second line.
            if (subtitle != null && subtitle.length() > 0) {
                pointMarker.snippet(subtitle);
            }
            Marker marker = getMap().addMarker(pointMarker);
            m_PointsDisplayed.put(marker, geodata);
        }
    }

    /**
     * Returns the first entry close to the coordinates, whether a single point or a group, or null
     * when none is close.
     */
    private RB_GeolocData findAnnotationAtCoordinates(LatLng coordinate) {
        Iterator<RB_GeolocData> iterator = m_PointsToDisplay.iterator();
        RB_GeolocData data;
        while (iterator.hasNext()) {
            data = iterator.next();
            boolean isClose = Tools.areCoordinatesClose(coordinate, data.getGeoPoint());
            if (isClose) {
                return data;
            }
        }
        return null;
    }

    private void hideBubble() {
        getBubble().setVisibility(View.GONE);
    }

    /**
     * Both the extra message and the subtitle must be non-null because their lengths are read;
     * when both are empty the subtitle line is hidden.
     */
    public void touchedGeolocData(RB_GeolocData data) {
        m_SelectedGeodata = data;
        View bubble = getBubble();
        bubble.setVisibility(View.VISIBLE);
        TextView titleText = (TextView) bubble.findViewById(R.id.map_bubble_title);
        titleText.setText(data.getTitle());
        TextView subtitleText = (TextView) bubble.findViewById(R.id.map_bubble_subtitle);
        if (data.getExtraMessage().length() > 0 || data.getSubtitle().length() > 0) {
            // Joins the two texts with a space, so a lone subtitle is shown with a leading space.
            subtitleText.setText(data.getExtraMessage() + " " + data.getSubtitle());
            subtitleText.setVisibility(View.VISIBLE);
        } else {
            subtitleText.setVisibility(View.GONE);
        }
        Button detailButton = (Button) bubble.findViewById(R.id.map_bubble_button);
        if (hasDetailForData(data)) {
            detailButton.setVisibility(View.VISIBLE);
        } else {
            detailButton.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes the bounds, moves the camera, then either selects the sole data point or hides
     * the bubble. The user's position does not count toward that single point.
     */
    private void updateZoomAndRegion() {
        updateOpositePoints();
        centerMapLocationToPointsCenter();
        if (m_PointsToDisplay.size() == 1) {
            selectLonelyGeodata(m_PointsToDisplay.get(0));
        } else {
            hideBubble();
        }
    }

    /**
     * Builds the box around all points, treating the user as an extra point at index size.
     * Example: points (10,20) and (12,18) with the user at (11,25) start the box at (10,20).
     * (12,18) raises north to 12 and lowers west to 18, and the user raises east to 25, giving SW
     * (10,18) and NE (12,25).
     */
    private void updateOpositePoints() {
        int nbPoints = m_PointsToDisplay.size();
        if (_userLatLng != null) {
            // We add the user's point at the end of the list
            StatsManager.sendLocation(_userLatLng.longitude, _userLatLng.latitude, this);
            nbPoints++;
        }
        if (nbPoints == 0) {
            // With nothing to bound, the previous corners are kept as they were.
            return;
        }
        // When there are no points, the user's point is the only one
        LatLng currentPoint = m_PointsToDisplay.isEmpty() ? _userLatLng : m_PointsToDisplay.get(0).getGeoPoint();
        double neLat = currentPoint.latitude;
        double swLat = neLat;
        double neLng = currentPoint.longitude;
        double swLng = neLng;
        for(int i=1;i<nbPoints;i++) {
            if (i == m_PointsToDisplay.size()) {
                // Use user point last
                currentPoint = _userLatLng;
            } else {
                currentPoint = m_PointsToDisplay.get(i).getGeoPoint();
            }
            // The else-if is enough because both bounds start equal and only widen, so one value
            // cannot be below the south edge and above the north edge at once.
            if (currentPoint.latitude < swLat) {
                swLat = currentPoint.latitude;
            } else if (currentPoint.latitude > neLat) {
                neLat = currentPoint.latitude;
            }

            if (currentPoint.longitude < swLng) {
                swLng = currentPoint.longitude;
            } else if (currentPoint.longitude > neLng) {
                neLng = currentPoint.longitude;
            }
        }
        _LocSouthWest = new LatLng(swLat, swLng);
        _LocNorthEast = new LatLng(neLat, neLng);
    }

    /**
     * Computes the corners only if none exist yet; they can still be null when there has never
     * been a point.
     */
    private LatLng getMostSouthWestPoint() {
        if (_LocSouthWest == null) {
            updateOpositePoints();
        }
        return _LocSouthWest;
    }

    private LatLng getMostNorthEastPoint() {
        if (_LocNorthEast == null) {
            updateOpositePoints();
        }
        return _LocNorthEast;
    }

    private void centerMapLocationToPointsCenter() {
        final GoogleMap map = getMap();
        if (map != null) {
            final LatLng sw = getMostSouthWestPoint();
            final LatLng ne = getMostNorthEastPoint();
            if (sw != null && ne != null) {
                // Spans have a floor of 0.1 degree so a single point still gives a viewable area
                // instead of a zero-size box.
                double latSpan = Math.max(0.1, Math.abs(ne.latitude - sw.latitude));
                double lonSpan = Math.max(0.1, Math.abs(ne.longitude - sw.longitude));

                // Each side grows by a tenth of the span. Example: SW (10,18) and NE (12,25) give
                // spans 2 and 7, so the box becomes (9.8,17.3) to (12.2,25.7). A single point at
                // (45,5) gets spans of 0.1 and a box 0.02 degrees wide.
                double swLat = sw.latitude - 0.1 * latSpan;
                double swLon = sw.longitude - 0.1 * lonSpan;

                double neLat = ne.latitude + 0.1 * latSpan;
                double neLon = ne.longitude + 0.1 * lonSpan;

                final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(
                        new LatLng(swLat, swLon),
                        new LatLng(neLat, neLon)), 5); /* 5 is padding */
                // On first load, this will fail because map is not fully loaded (layout has not finished)
                // We catch the exception and wait for layout to be done to center the map
                try {
                    map.animateCamera(update);
                } catch (IllegalStateException e) {
                    map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition camPosition) {
                            getMap().animateCamera(update);
                            // The listener is removed after its first call, so the deferred fit
                            // happens only once.
                            getMap().setOnCameraChangeListener(null);
                        }
                    });
                }
            }
        }
    }

    /**
     * Opens details for the point in the bubble, if one has been selected.
     */
    public void disclosureButtonPressed(View v) {
        if (m_SelectedGeodata != null) {
            showdetailsForData(m_SelectedGeodata);
        }
    }

    /**
     * Sends the selected point's coordinates to the external map app.
     */
    public void gpsButtonPressed(View v) {
        if (m_SelectedGeodata != null) {
            double lat = m_SelectedGeodata.getGeoPoint().latitude;
            double lon = m_SelectedGeodata.getGeoPoint().longitude;
            launchExternalMapForCoordinates(lat, lon);
        }
    }

    protected void launchExternalMapForCoordinates(double lat, double lon) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?daddr=" + lat + "," + lon));
        // The intent is aimed at the Google Maps app activity directly instead of letting the
        // system choose an app.
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        startActivity(intent);
    }

    /**
     * A hook that subclasses can override; by default it defers to the data's own flag and decides
     * both the bubble button and the info window action.
     */
    protected boolean hasDetailForData(RB_GeolocData data) {
        return data.shouldDisplayDetailButton();
    }

    /**
     * A hook that subclasses can override to open something other than the default detail screen.
     */
    protected void showdetailsForData(RB_GeolocData data) {
        Tools.displayDetailActivityForGeodata(data, this);
    }

    /**
     * Selecting the only point opens its bubble without a tap.
     */
    private void selectLonelyGeodata(RB_GeolocData lonelyData) {
        touchedGeolocData(lonelyData);
    }
}

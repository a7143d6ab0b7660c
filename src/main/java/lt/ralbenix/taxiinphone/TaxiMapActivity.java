/*
 * Map screen that draws driving routes for the request currently reported by CallbackSystem, with
 * the device's own location always shown as the base overlay. It listens only while resumed.
 * onAttach and onNewStatus first reset the overlays, then either reuse the cached routeOverlay
 * array or start a worker thread. In the GO_TO_PASSENGER status the worker routes from the
 * device's own position to the pickup; otherwise it routes from start, through any stops, to the
 * finish. Each segment is fetched with getDirections. Workers post their results to the UI thread,
 * where showRoute zooms and centres the map and the overlays are built. The workers, the callbacks
 * and the UI thread share lastRequest, lastStatus and routeOverlay; a worker drops its result if
 * lastRequest's callID has changed. The external-map button opens a route link built by
 * getRouteString.
 */
package lt.ralbenix.taxiinphone;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import lt.ralbenix.taxiinphone.data.Location;
import lt.ralbenix.taxiinphone.data.RequestCall;
import lt.ralbenix.taxiinphone.interfaces.OnStatusUpdate;
import lt.ralbenix.taxiinphone.interfaces.Parser;
import lt.ralbenix.taxiinphone.services.RequestService;
import lt.ralbenix.taxiinphone.utils.CallbackSystem;
import lt.ralbenix.taxiinphone.utils.Global;
import lt.ralbenix.taxiinphone.utils.GoogleParser;
import lt.ralbenix.taxiinphone.utils.Route;
import lt.ralbenix.taxiinphone.utils.RouteOverlay;

/**
 * Displays the maps and routes
 * <br/>Depending on request data shows multiple route segments and labels
 */
public class TaxiMapActivity extends MapActivity implements OnStatusUpdate {
    private MapView mapView;
    // This is where the routes would be placed.
    private RouteOverlay[] routeOverlay;

    /**
     * Hold the request and status that last started a route fetch. Workers compare callID against
     * lastRequest; onAttach compares the object reference and the status to decide whether to
     * fetch again.
     */
    private RequestCall lastRequest;
    /**
     * Starts as UNKNOWN, so the first attach never matches a stored status.
     */
    private int lastStatus = Global.UNKNOWN;
    private MyLocationOverlay mMyLocationOverlay;

    /**
     * Markers handed to RouteOverlay: the first for the pickup point, the second for intermediate
     * stops, the third for the destination.
     */
    private Drawable startDrawable, midDrawable, finishDrawable;
    private ImageButton externalMapButton;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);

        // Tracks the device's position. getMyLocation() returns null until a fix is known, which
        // is why the waiting threads below poll it.
        mMyLocationOverlay = new MyLocationOverlay(this, mapView);

        // Loading markers
        startDrawable = getResources().getDrawable(R.drawable.taxi_start);
        midDrawable = getResources().getDrawable(R.drawable.taxi_mid);
        finishDrawable = getResources().getDrawable(R.drawable.taxi_finish);

        externalMapButton = (ImageButton)findViewById(R.id.externalMap);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location updates run only while the screen is resumed and are turned off again in
        // onPause.
        mMyLocationOverlay.enableMyLocation();

        // Getting the last known location, if there is any
        RequestService requestService = RequestService.getService();
        // Seeds the overlay with the service's last known fix, so getMyLocation() can return a
        // position at once instead of waiting for a new one.
        if (requestService != null && requestService.mLastLocation != null)
            mMyLocationOverlay.onLocationChanged(requestService.mLastLocation);
        
        CallbackSystem.getInstance().addOnStatusUpdate(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMyLocationOverlay.disableMyLocation();
        CallbackSystem.getInstance().removeOnStatusUpdate(this);
    }

    /*
     * No route is reported as displayed.
     */
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Builds a Directions query with coordinates in decimal degrees, dividing the E6 integers by a
     * million. For example, 54687157 becomes 54.687157. The finished URL goes to GoogleParser, and
     * its parse() result is returned. Callers run this on worker threads inside try/catch blocks.
     */
    private Route getDirections(GeoPoint src, GeoPoint dst) {
        String jsonURL = "https://maps.google.com/maps/api/directions/json?";
        StringBuffer sBuf = new StringBuffer(jsonURL);
        sBuf.append("origin=");
        sBuf.append(src.getLatitudeE6() / 1.0E6);
        sBuf.append(',');
        sBuf.append(src.getLongitudeE6() / 1.0E6);
        sBuf.append("&destination=");
        sBuf.append(dst.getLatitudeE6() / 1.0E6);
        sBuf.append(',');
        sBuf.append(dst.getLongitudeE6() / 1.0E6);
        sBuf.append("&sensor=true&mode=driving");
        Parser parser = new GoogleParser(sBuf.toString());
        return parser.parse();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return getParent() != null ? getParent().onCreateOptionsMenu(menu) : super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onNewStatus(int status, final RequestCall request) {
        // Clear the overlays from the Map View
        mapView.getOverlays().clear();
        // The location overlay is put back after every clear, so it always sits beneath any route.
        mapView.getOverlays().add(mMyLocationOverlay);
        mapView.postInvalidate();
        // Status 2 routes from the own location to the pickup. Status 3 routes the whole request.
        // Any other status with a request re-adds the stored overlays, if any, without refetching.
        if (request != null && (status == Global.GO_TO_PASSENGER || status == Global.TAKE_PASSENGER)) {
            // Stored before the worker starts, so that worker's callID check matches. A later
            // request replaces this value and makes older workers drop their results.
            lastRequest = request;
            lastStatus = status;
            // Will generate a route to desired location, if accepted
            if (status == Global.GO_TO_PASSENGER)
                makeRouteToStartLocation(request);
            else makeRouteOfRequest(request);
        } else if (request != null && routeOverlay != null) {
            // The cached overlays are reused without another fetch. They belong to whatever
            // request was routed last.
            for  (RouteOverlay r : routeOverlay)
                mapView.getOverlays().add(r);
            mapView.invalidate();
            return;
        }
    }

    @Override
    public void onCancel(int cause) {
        // Only the drawing is reset. lastRequest, lastStatus and routeOverlay are kept, so a later
        // attach of the same request in the same status just re-adds the cached overlays.
        mapView.getOverlays().clear();
        mapView.getOverlays().add(mMyLocationOverlay);
        mapView.postInvalidate();
    }

    @Override
    public void onAttach(int status, final RequestCall request) {
        // Clear the overlays
        mapView.getOverlays().clear();
        mapView.getOverlays().add(mMyLocationOverlay);
        mapView.postInvalidate();
        // Check, if the request has not changed - we do not need to recreate
        if (request != null && (lastRequest != request || lastStatus != status || routeOverlay == null)) {
            lastRequest = request;
            lastStatus = status;
            if (status == Global.GO_TO_PASSENGER)
                makeRouteToStartLocation(request);
            else makeRouteOfRequest(request);
        } else {
            if (request != null) {
                for  (RouteOverlay r : routeOverlay)
                    mapView.getOverlays().add(r);
                mapView.invalidate();
                return;
            }
            // We need to show location
            showMyLocation();
            externalMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaxiMapActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://com.sygic.aura/")));
                }
            });
        }
    }

    /**
     * With a known fix, the map zooms to level 16 and moves there at once. Otherwise a background
     * thread polls the overlay until a fix appears, then posts the same zoom and animation back to
     * the UI thread.
     */
    private void showMyLocation() {
        final MapController controller = mapView.getController();
        GeoPoint myLocation = mMyLocationOverlay.getMyLocation();
        if (myLocation != null) {
            controller.setZoom(16);
            controller.animateTo(myLocation);
        } else {
            Thread waitForLocation = new Thread(new Runnable() {
                @Override
                public void run() {
                    GeoPoint myLocation;
                    do
                    {
                        myLocation = mMyLocationOverlay.getMyLocation();
                    } while (myLocation == null);
                    final GeoPoint found = myLocation;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            controller.setZoom(16);
                            controller.animateTo(found);
                        }
                    });
                }
            });
            waitForLocation.start();
        }
    }

    /**
     * Collects all points of all routes into a bounding box and sums them in E6 units. The sums
     * are longs because adding many values close to 90 million would overflow an int. The zoom
     * covers the box, but the centre is the mean of the points, not the box middle. For example,
     * two points (54.0, 25.0) and (54.2, 25.4) give spans of 200000 and 400000 and a centre of
     * (54.1, 25.2).
     */
    private void showRoute(Route... routes) {
        final MapController controller =  mapView.getController();
        long latitudeSum = 0, longitudeSum = 0;
        int minLat=0, minLon=0, maxLat=0, maxLon=0;
        int count = 0;
        for (int i = 0; i < routes.length; i++) {
            Route route = routes[i];
            for (GeoPoint p : route.getPoints()) {
                // The first point sets the sums and all four extremes; later points accumulate
                // into them.
                if (count == 0) {
                    latitudeSum = p.getLatitudeE6();
                    longitudeSum = p.getLongitudeE6();
                    minLon = maxLon = p.getLongitudeE6();
                    minLat = maxLat = p.getLatitudeE6();
                } else {
                    latitudeSum += p.getLatitudeE6();
                    longitudeSum += p.getLongitudeE6();
                    if (minLon > p.getLongitudeE6())
                        minLon = p.getLongitudeE6();
                    if (maxLon < p.getLongitudeE6())
                        maxLon = p.getLongitudeE6();
                    if (minLat > p.getLatitudeE6())
                        minLat = p.getLatitudeE6();
                    if (maxLat < p.getLatitudeE6())
                        maxLat = p.getLatitudeE6();
                }
                count++;
            }
        }
        // With no points, both spans are 0 and the recentring below is skipped.
        controller.zoomToSpan(maxLat - minLat, maxLon - minLon);

        if (count != 0) {
            GeoPoint g = new GeoPoint((int) (latitudeSum / count), (int) (longitudeSum / count));
            controller.animateTo(g);
        }
    }

    /**
     * Worker for the GO_TO_PASSENGER status. It polls until the device has a fix, then points the
     * external-map button at the full request route. Next it fetches one segment from the current
     * position to the pickup. If lastRequest still has the same callID, it posts a single overlay
     * with a null first marker and the pickup marker second. Any exception is printed, and the
     * cache keeps its old value.
     */
    private void makeRouteToStartLocation(final RequestCall request) {
        Thread waitForLocation = new Thread(new Runnable() {
            @Override
            public void run() {
                GeoPoint myLocation = null;

                do
                {
                    myLocation = mMyLocationOverlay.getMyLocation();
                    if (myLocation != null)
                        break;
                } while (true);
                externalMapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TaxiMapActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getRouteString(request))));
                    }
                });
                try {
                    // Degrees times 1E6 are cast to int, which truncates toward zero. For example,
                    // 25.2799995 becomes 25279999.
                    final Route route = getDirections(myLocation, new GeoPoint((int)(request.startLocation.latitude * 1E6), (int)(request.startLocation.longitude * 1E6)));
                    // If a newer request has come in since the fetch began, the route is dropped,
                    // so it cannot overwrite the newer one.
                    if (request.callID == lastRequest.callID) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showRoute(route);
                                routeOverlay = new RouteOverlay[1];
                                // The map is zoomed, and overlays are created and added, on the UI thread.
                                routeOverlay[0] = new RouteOverlay(route, Color.BLUE, null, startDrawable);
                                mapView.getOverlays().add(routeOverlay[0]);
                                mapView.invalidate();
                            }
                        });

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        waitForLocation.start();
    }

    /**
     * Appends "coordinate|", then longitude|latitude| for the start, each stop and the finish, and
     * ends with "drive". For example, a start at (54.1, 25.2) and a finish at (54.2, 25.3) give
     * "coordinate|25.2|54.1|25.3|54.2|drive" after the base. Note that longitude comes first.
     * Without a start location, only the base link is returned.
     */
    private String getRouteString(RequestCall request) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://com.sygic.aura/");
        if (request.startLocation != null)
        {
            sb.append("coordinate|");
            appendLocation(sb, request.startLocation);
            if (request.midLocations != null)
                for (Location loc : request.midLocations)
                    appendLocation(sb, loc);
            if (request.finishLocation != null)
                appendLocation(sb, request.finishLocation);
            sb.append("drive");
        }

        return sb.toString();
    }

    private void appendLocation(StringBuilder sb, Location loc) {
        sb.append(loc.longitude);
        sb.append("|");
        sb.append(loc.latitude);
        sb.append("|");
    }


    /**
     * Worker for every status other than GO_TO_PASSENGER. When finishLocation is null, it does
     * nothing at all: no fetch, no overlay, and no new listener, so the button keeps its previous
     * target.
     */
    private void makeRouteOfRequest(final RequestCall request) {
        Thread routeWaiter = new Thread(new Runnable() {
            @Override
            public void run() {
                if (request.finishLocation != null) {
                    externalMapButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TaxiMapActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(getRouteString(request))));
                        }
                    });
                    try {
                        if (request.midLocations != null) {
                            // The start, the stops and the finish go into one array, and each
                            // route links one pair of neighbours. For example, two stops give 4
                            // locations and 3 routes.
                            final Route[] routes = new Route[request.midLocations.length + 1];
                            Location [] locations = new Location[request.midLocations.length + 2];
                            locations[0] = request.startLocation;
                            locations[locations.length - 1] = request.finishLocation;
                            for (int i = 0; i < request.midLocations.length; i++)
                                locations[i + 1] = request.midLocations[i];
                            for (int i = 1; i < locations.length; i++) {
                                routes[i - 1] = getDirections(new GeoPoint((int)(locations[i - 1].latitude * 1E6), (int)(locations[i - 1].longitude * 1E6)),
                                        new GeoPoint((int)(locations[i].latitude * 1E6), (int)(locations[i].longitude * 1E6)));
                                // Checked after each segment, so a request replaced partway
                                // through stops making further network calls.
                                if (request.callID != lastRequest.callID)
                                    return;
                            }
                            if (request.callID != lastRequest.callID)
                                return;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showRoute(routes);
                                    routeOverlay = new RouteOverlay[routes.length];
                                    // The first segment gets the start marker, the last gets the
                                    // stop marker and the finish marker, and any middle segments
                                    // get only the stop marker. With exactly one stop there are 2
                                    // routes, and the middle loop does not run.
                                    routeOverlay[0] = new RouteOverlay(routes[0], Color.BLUE, startDrawable, null);
                                    mapView.getOverlays().add(routeOverlay[0]);
                                    routeOverlay[routes.length - 1] = new RouteOverlay(routes[routes.length - 1], Color.BLUE, midDrawable, finishDrawable);
                                    mapView.getOverlays().add(routeOverlay[routes.length - 1]);
                                    for (int i = 1; i < routes.length - 1; i++) {
                                        routeOverlay[i] = new RouteOverlay(routes[i], Color.BLUE, midDrawable, null);
                                        mapView.getOverlays().add(routeOverlay[i]);
                                    }
                                    mapView.invalidate();
                                }
                            });

                        } else {
                            // Without stops, a single route from start to finish is drawn with
                            // both the start and finish markers.
                            final Route route = getDirections(new GeoPoint((int)(request.startLocation.latitude * 1E6), (int)(request.startLocation.longitude * 1E6)),
                                    new GeoPoint((int)(request.finishLocation.latitude * 1E6), (int)(request.finishLocation.longitude * 1E6)));
                            if (request.callID == lastRequest.callID) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showRoute(route);
                                        routeOverlay = new RouteOverlay[1];
                                        routeOverlay[0] = new RouteOverlay(route, Color.BLUE, startDrawable, finishDrawable);
                                        mapView.getOverlays().add(routeOverlay[0]);
                                        mapView.invalidate();
                                    }
                                });

                            }
                        }
                    } catch (Exception e) {
                        // A failed fetch or parse is only printed. No overlay is added, and
                        // routeOverlay keeps its earlier value.
                        e.printStackTrace();
                    }
                }
            }
        });
        routeWaiter.start();
    }

}

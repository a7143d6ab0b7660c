// Stand-in for the Google Maps add-on, which no registry serves: holds the centre and zoom level of a MapView.
package com.google.android.maps;

public class MapController {
	private static final int MAX_ZOOM = 21;
	private final MapView mapView;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		zoom = Math.max(1, Math.min(MAX_ZOOM, zoomLevel));
		mapView.postInvalidate();
		return zoom;
	}

	public void animateTo(GeoPoint point) {
		// In this stub the centre jumps to the point at once, where the add-on pans the map there.
		center = point;
		mapView.postInvalidate();
	}

	/** Picks the closest zoom at which a 256 px tile still holds both spans. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int span = Math.max(1, Math.max(latSpanE6, lonSpanE6));
		int level = 1;
		while (level < MAX_ZOOM && 360000000L >> (level + 1) >= span) {
			level++;
		}
		setZoom(level);
	}
}

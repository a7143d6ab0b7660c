/*
 * Wraps one mutable point list, and getPoints returns that same list, which GoogleParser fills in
 * place.
 */
package lt.ralbenix.taxiinphone.utils;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * The points of one route, in driving order.
 */
public class Route {
	private final List<GeoPoint> points = new ArrayList<GeoPoint>();

	public List<GeoPoint> getPoints() {
		return points;
	}
}

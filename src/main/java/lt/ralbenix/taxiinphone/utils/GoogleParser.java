/*
 * Downloads a directions answer from a URL, takes the encoded overview polyline of its first route
 * and decodes it into a Route's point list. parse drives the steps. fetch reads the whole body as
 * UTF-8 text, JSONObject picks out routes[0].overview_polyline.points, and decodePolyline appends
 * GeoPoints straight into the list that Route.getPoints returns. Only the URL is kept between
 * calls, so each parse fetches anew.
 */
package lt.ralbenix.taxiinphone.utils;

import com.google.android.maps.GeoPoint;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import lt.ralbenix.taxiinphone.interfaces.Parser;

import org.json.JSONObject;

/**
 * Fetches a directions answer and turns the first route's overview polyline into a Route.
 */
public class GoogleParser implements Parser {
	private final String feedUrl;

	public GoogleParser(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	/**
	 * Throws when the answer can't be fetched or holds no route, so that the caller's own catch
	 * handles it on the thread that fetched it.
	 */
	@Override
	public Route parse() {
		try {
			JSONObject json = new JSONObject(fetch(feedUrl));
			String polyline = json.getJSONArray("routes").getJSONObject(0)
					.getJSONObject("overview_polyline").getString("points");
			Route route = new Route();
			decodePolyline(polyline, route.getPoints());
			return route;
		} catch (Exception e) {
			// Every failure becomes this one RuntimeException carrying the URL, including an empty
			// routes array or a missing key.
			throw new RuntimeException("No route from " + feedUrl, e);
		}
	}

	private static String fetch(String url) throws java.io.IOException {
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Each value is a zig-zag signed delta in 1E-5 degrees, written 5 bits a character from '?'
	 * with 0x20 marking that more chunks follow; latitude and longitude alternate.
	 */
	private static void decodePolyline(String encoded, List<GeoPoint> points) {
		// lat and lng are running sums because each pair is a delta from the previous point, and
		// index is shared by both coordinates.
		int index = 0, lat = 0, lng = 0;
		while (index < encoded.length()) {
			int[] delta = new int[2];
			for (int k = 0; k < 2; k++) {
				int shift = 0, result = 0, b;
				do {
					// A truncated string makes charAt throw, and parse wraps that in its
					// RuntimeException.
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// Odd values are negative. Result 3 gives ~1 = -2, while result 4 gives 2.
				delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			// Multiplying by 10 turns 1E-5 degrees into GeoPoint's 1E-6 units, so 3850000 becomes
			// 38500000.
			points.add(new GeoPoint(lat * 10, lng * 10));
		}
	}
}

// Stand-in for the Google Maps add-on, which no registry serves: Mercator pixels around the controller's centre.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Projects a point to view pixels with Web Mercator, measured from the controller's centre at the
 * view's middle.
 */
public class Projection {
	private static final double TILE = 256;
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		MapController controller = mapView.getController();
		double scale = TILE * (1 << controller.zoom);
		out.x = (int) Math.round((worldX(in) - worldX(controller.center)) * scale) + mapView.getWidth() / 2;
		out.y = (int) Math.round((worldY(in) - worldY(controller.center)) * scale) + mapView.getHeight() / 2;
		return out;
	}

	private static double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360;
	}

	private static double worldY(GeoPoint p) {
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}

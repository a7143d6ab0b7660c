// Stand-in for the Google Maps add-on, which no registry serves: something a MapView draws over the map.
package com.google.android.maps;

import android.graphics.Canvas;

public class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}

/*
 * A map overlay that draws a route as a thin, mostly transparent stroked line, with optional pins
 * at its start and end. It draws only on the non-shadow pass, and each time it projects every
 * GeoPoint to pixels again, so the line follows the current pan and zoom. Its Path, Point and
 * Paint objects are allocated once and reused on every frame. Calling clear empties the point
 * list, and after that the overlay draws nothing.
 */
package lt.ralbenix.taxiinphone.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.Iterator;
import java.util.List;

public class RouteOverlay extends Overlay {

	private static final float STROKE = 4.5f;
	/**
	 * Alpha 50 out of 255 makes the line about 20% opaque, so the map shows through it.
	 */
	private static final int ALPHA = 50;
	private int colour;

	private final List<GeoPoint> routePoints;
	private final Point p;
	private final Path path;
	private final Paint paint;
	private final Drawable startDrawable;
	private final Drawable finishDrawable;

	public RouteOverlay(Route route, int defaultColour) {
		this(route, defaultColour, null, null);
	}

	/**
	 * A null start or finish drawable turns off that pin only; the line is still drawn.
	 */
	public RouteOverlay(Route route, int defaultColour, Drawable startDrawable, Drawable finishDrawable) {
		super();
		this.routePoints = route.getPoints();
		this.colour = defaultColour;
		this.path = new Path();
		this.p = new Point();
		this.paint = new Paint();
		this.startDrawable = startDrawable;
		this.finishDrawable = finishDrawable;
	}

	@Override
	public final void draw(Canvas canvas, MapView mv, boolean shadow) {
		super.draw(canvas, mv, shadow);
		// The route has no shadow, so only the second pass draws it.
		if (shadow) {
			return;
		}
		paint.setColor(colour);
		// The order matters: setColor also sets the colour's alpha, and setAlpha then replaces it
		// with ALPHA.
		paint.setAlpha(ALPHA);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(STROKE);
		paint.setStyle(Paint.Style.STROKE);
		redrawPath(mv);
		canvas.drawPath(path, paint);

		// With no points, neither pin is drawn.
		if (startDrawable != null && routePoints.size() > 0) {
			Projection projection = mv.getProjection();
			// The same Point p is reused for both pins, so the start pin is drawn before p is
			// overwritten with the last point's pixels.
			projection.toPixels(routePoints.get(0), p);
			drawPin(canvas, startDrawable, p);
		}

		if (finishDrawable != null && routePoints.size() > 0) {
			Projection projection = mv.getProjection();
			projection.toPixels(routePoints.get(routePoints.size() - 1), p);
			drawPin(canvas, finishDrawable, p);
		}
	}

	/**
	 * Anchors the drawable's bottom centre on the point. For example, a 24×40 drawable at (50,80)
	 * gets bounds (38,40)–(62,80). With an odd width, integer division drops one pixel.
	 */
	private void drawPin(Canvas canvas, Drawable drawable, Point p) {
		Rect bounds = new Rect();
		bounds.top = p.y - drawable.getIntrinsicHeight();
		bounds.bottom = p.y;
		bounds.left = p.x - drawable.getIntrinsicWidth() / 2;
		bounds.right = p.x + drawable.getIntrinsicWidth() / 2;
		drawable.setBounds(bounds);
		drawable.draw(canvas);
	}

	public final void setColour(int colour) {
		this.colour = colour;
	}

	public final void clear() {
		routePoints.clear();
	}

	/**
	 * Builds the path again from scratch on each draw: rewind keeps its storage, moveTo starts at
	 * the first point, and lineTo joins each later point. With an empty list, the path stays
	 * empty.
	 */
	private void redrawPath(MapView mv) {
		Projection projection = mv.getProjection();
		path.rewind();
		Iterator<GeoPoint> it = routePoints.iterator();
		if (it.hasNext()) {
			GeoPoint start = it.next();
			projection.toPixels(start, p);
			path.moveTo(p.x, p.y);

			while (it.hasNext()) {
				start = it.next();
				projection.toPixels(start, p);
				path.lineTo(p.x, p.y);
			}
			path.setLastPoint(p.x, p.y);
		}
	}
}

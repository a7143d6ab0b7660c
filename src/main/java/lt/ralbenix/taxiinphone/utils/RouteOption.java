/*
 * A map overlay that draws a route as a thin, mostly transparent stroked line, with optional pin
 * drawables at its first and last points. On every draw call the route's GeoPoints are projected
 * again to screen pixels, so the line follows panning and zooming. The path, point and paint are
 * reused from call to call. This class does not check the shadow flag, so the line and pins are
 * drawn on every pass the map requests.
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

public class RouteOption extends Overlay {

	private static final float STROKE = 4.5f;
	/**
	 * Paint alpha runs from 0 to 255, so 50 gives an opacity of about 20%.
	 */
	private static final int ALPHA = 50;
	private int colour;

	private final List<GeoPoint> routePoints;
	private final Point p;
	private final Path path;
	private final Paint paint;
	private final Drawable startDrawable;
	private final Drawable finishDrawable;

	/**
	 * With no drawables, only the line is drawn.
	 */
	public RouteOption(Route route, int defaultColour) {
		this(route, defaultColour, null, null);
	}

	public RouteOption(Route route, int defaultColour, Drawable startDrawable, Drawable finishDrawable) {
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
		paint.setColor(colour);
		// setColor replaces the alpha with the colour's own alpha byte, so setAlpha must come
		// after it for ALPHA to apply.
		paint.setAlpha(ALPHA);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(STROKE);
		paint.setStyle(Paint.Style.STROKE);
		redrawPath(mv);
		canvas.drawPath(path, paint);

		// Both pins need at least one point. For a one-point route, the start and finish pins land
		// on the same pixel.
		if (startDrawable != null && routePoints.size() > 0) {
			Projection projection = mv.getProjection();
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
	 * Places the drawable so that its bottom centre sits on the point. For example, a 20×30
	 * drawable at (100,200) gets left 90, right 110, top 170 and bottom 200. With an odd width,
	 * integer division makes the bounds one pixel narrower.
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

	/**
	 * Empties the point list, so the next draw produces an empty path and no pins.
	 */
	public final void clear() {
		routePoints.clear();
	}

	/**
	 * rewind clears the path but keeps its internal storage for reuse. The first point starts the
	 * path with moveTo, and each later point adds a segment with lineTo. The shared Point p is
	 * overwritten by each projection.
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

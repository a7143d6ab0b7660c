/*
 * Tests the route overlays on the MAP tab's MapView after a call is taken, and GoogleParser on its
 * own. takeCall adds a call, starts the app, accepts the call and waits for one RouteOverlay.
 * Helpers then read each overlay's private routePoints, startDrawable and finishDrawable fields by
 * reflection and write the points as latitudeE6,longitudeE6 pairs separated by spaces. The
 * expected points come from the directions answers the app receives during the run.
 */
package lt.ralbenix.taxiinphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import lt.ralbenix.taxiinphone.data.Location;
import lt.ralbenix.taxiinphone.data.RequestCall;
import lt.ralbenix.taxiinphone.utils.CallbackSystem;
import lt.ralbenix.taxiinphone.utils.GoogleParser;
import lt.ralbenix.taxiinphone.utils.Route;
import lt.ralbenix.taxiinphone.utils.RouteOverlay;

import org.junit.Test;

/**
 * Job 10: the map tab draws the routes the directions stand-in gives.
 */
public class MapTest extends AppTest {

	private static List<RouteOverlay> routes(FrameActivity frame) {
		List<RouteOverlay> routes = new ArrayList<RouteOverlay>();
		// Before the MAP tab exists the list is empty, which lets waitFor keep polling.
		if (tab(frame, "MAP") == null) {
			return routes;
		}
		for (Overlay overlay : ((MapView) tab(frame, "MAP").findViewById(R.id.mapview)).getOverlays()) {
			if (overlay instanceof RouteOverlay) {
				routes.add((RouteOverlay) overlay);
			}
		}
		return routes;
	}

	private static Object field(Object owner, String name) throws Exception {
		// Fields are looked up on RouteOverlay, so owner must be one.
		Field field = RouteOverlay.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@SuppressWarnings("unchecked")
	private static String points(RouteOverlay route) throws Exception {
		return points((List<GeoPoint>) field(route, "routePoints"));
	}

	private static String points(List<GeoPoint> points) {
		StringBuilder text = new StringBuilder();
		for (GeoPoint point : points) {
			// Values are in E6 units, so 54.6896 degrees becomes 54689600.
			text.append(point.getLatitudeE6()).append(',').append(point.getLongitudeE6()).append(' ');
		}
		return text.toString().trim();
	}

	private FrameActivity takeCall(String driver, String password, String call) throws Exception {
		addCall(call);
		FrameActivity frame = startApp(driver, password);
		acceptCall(frame);
		waitFor("the route to the passenger", () -> routes(frame).size() == 1);
		return frame;
	}

	@Test
	public void routeToPassengerFromOwnLocation() throws Exception {
		FrameActivity frame = takeCall("jonas", "taksi1", call("Asta", "Pylimo g. 4"));
		RouteOverlay route = routes(frame).get(0);
		// From the fix (54.6896, 25.2799) along its parallel, then to the pickup (54.6872, 25.2797).
		assertEquals("54689600,25279900 54689600,25279700 54687200,25279700", points(route));
		// The route from the driver has no start marker but has a finish marker.
		assertNull(field(route, "startDrawable"));
		assertNotNull(field(route, "finishDrawable"));
	}

	@Test
	public void wholeRouteWithTwoStops() throws Exception {
		FrameActivity frame = takeCall("petras", "taksi2", call("Asta", "Pylimo g. 4").replace("{", "{\"midPoints\":["
				+ "{\"midAddress\":\"A\",\"midLatitude\":54.68,\"midLongitude\":25.27},"
				+ "{\"midAddress\":\"B\",\"midLatitude\":54.675,\"midLongitude\":25.26}],"));
		// The strip's green button asks for the whole trip, after which the map holds three
		// segments.
		strip().findViewById(R.id.buttonGreen).performClick();
		waitFor("three segments", () -> routes(frame).size() == 3);
		List<RouteOverlay> routes = routes(frame);
		// Overlay 0 runs from the pickup to stop A and overlay 1 from stop B to the finish.
		// Overlay 0 has a start marker, and overlay 2 has no finish marker.
		assertEquals("54687200,25279700 54687200,25270000 54680000,25270000", points(routes.get(0)));
		assertEquals("54675000,25260000 54675000,25284700 54670800,25284700", points(routes.get(1)));
		assertNotNull(field(routes.get(0), "startDrawable"));
		assertNotNull(field(routes.get(1), "finishDrawable"));
		assertNull(field(routes.get(2), "finishDrawable"));

		tab(frame, "MAP").findViewById(R.id.externalMap).performClick();
		Intent navigation = shadowOf(tab(frame, "MAP")).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, navigation.getAction());
		// Coordinates follow as longitude then latitude, for the pickup, the two stops and the
		// finish, so the pickup reads 25.2797|54.6872.
		assertEquals("http://com.sygic.aura/coordinate|25.2797|54.6872|25.27|54.68|25.26|54.675|25.2847|54.6708|drive",
				navigation.getDataString());
	}

	@Test
	public void otherStatusBeforeAnyRouteKeepsOwnLocation() throws Exception {
		FrameActivity frame = startApp("ona", "taksi3");
		frame.getTabHost().setCurrentTab(1);
		RequestCall call = new RequestCall();
		call.startLocation = new Location();
		// Status 4 arrives with a call whose start location is empty, before any route has been
		// drawn.
		CallbackSystem.getInstance().emitNewStatus(4, call);
		shadowOf(Looper.getMainLooper()).idle();
		// The map keeps its single overlay, and that overlay is not a route.
		assertEquals(1, ((MapView) tab(frame, "MAP").findViewById(R.id.mapview)).getOverlays().size());
		assertEquals(0, routes(frame).size());
	}

	@Test
	public void parserDecodesPolyline() throws Exception {
		// The answer is written to a temporary file, so parse reads it through a file: URL without
		// any network.
		File answer = File.createTempFile("directions", ".json");
		Files.writeString(answer.toPath(),
				"{\"routes\":[{\"overview_polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}}]}");
		Route route = new GoogleParser(answer.toURI().toString()).parse();
		// Points come back in E6 units, ten times the polyline's 1E-5 values.
		assertEquals("38500000,-120200000 40700000,-120950000 43252000,-126453000", points(route.getPoints()));
	}
}

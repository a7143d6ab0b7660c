/*
 * Base class for the app's Robolectric tests. Before each test it starts a DispatchServer from the
 * JSON file in src/test/resources, resets the app's static singletons and begins recording the
 * sounds media players load. Its helpers talk to the server over HTTP and drive the app. startApp
 * fixes the order the tests depend on: save the login, run the splash, run RequestService and then
 * OverlayService, give a GPS fix and open FrameActivity. Calls added through addCall are deleted
 * after each test, and waitFor runs the main looper until a condition holds, failing after 500
 * rounds.
 */
package lt.ralbenix.taxiinphone;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dispatch.DispatchServer;
import lt.ralbenix.taxiinphone.services.OverlayService;
import lt.ralbenix.taxiinphone.services.RequestService;
import lt.ralbenix.taxiinphone.utils.CallbackSystem;
import lt.ralbenix.taxiinphone.view.ModalRelativeLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the app under Robolectric against the dispatch stand-in, which starts once per run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Static so that static helpers and subclasses reach it, and setUpHost replaces it before
	 * every test.
	 */
	protected static DispatchServer server;
	/** The sounds the app loaded, in order. */
	protected final List<DataSource> sounds = new ArrayList<DataSource>();
	/**
	 * Set by startApp, and strip reads it, so strip needs startApp first.
	 */
	protected OverlayService overlay;
	/**
	 * Ids returned by addCall, which deleteAddedCalls removes at the server.
	 */
	private final List<Integer> addedCalls = new ArrayList<Integer>();

	@Before
	public void setUpHost() throws Exception {
		// The second argument comes from a system property, so the run's configuration chooses it.
		server = DispatchServer.start("src/test/resources/dispatch.json", System.getProperty("stand.in.store"), "stand-in");
		// Every data source a media player loads passes through here, so tests can check a sound
		// by comparing entries with sound(rawId).
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			sounds.add(ds);
			return new ShadowMediaPlayer.MediaInfo();
		});
		// The app's singletons outlive a test; each test starts the app afresh.
		setStatic(CallbackSystem.class, "mInstance", null);
		setStatic(RequestService.class, "service", null);
		setStatic(RequestService.class, "isRunning", false);
		RequestService.onTop = false;
	}

	@After
	public void deleteAddedCalls() throws Exception {
		// With no added calls the wait is skipped.
		if (!addedCalls.isEmpty()) {
			// The app's posts still on their way are answered in this test, before its calls go.
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (int callId : addedCalls) {
			// A failing post throws out of the loop and leaves the remaining calls in place.
			post("/dispatcher/deletecall", "callID", String.valueOf(callId));
		}
	}

	protected static DataSource sound(int rawId) {
		// Builds the android.resource URI for a raw id in the app's package, for comparison with
		// entries in sounds.
		return DataSource.toDataSource("android.resource://lt.ralbenix.taxiinphone/" + rawId);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		// getDeclaredField reaches private fields but throws if the name is absent, which fails
		// the setup.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper, advancing its clock by the given time, until the condition holds. */
	protected static void waitFor(String what, long stepMillis, BooleanSupplier condition) throws InterruptedException {
		// Each of at most 500 rounds runs the tasks due within stepMillis of virtual time, then
		// sleeps 20 ms of real time so HTTP threads can answer. That allows about 10 s of real
		// time before failing.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// A step of 0 runs only tasks already due and never moves the clock forward.
		waitFor(what, 0, condition);
	}

	/** Posts form parameters (name, value, ...) to the stand-in and returns its answer. */
	protected static String post(String path, String... params) throws Exception {
		StringBuilder body = new StringBuilder();
		// Parameters come in name and value pairs, and an odd count throws at params[i + 1]. Only
		// values are URL-encoded, so ("x", "a b") gives x=a+b.
		for (int i = 0; i < params.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL("https://dispatch.example" + path).openConnection();
		// setDoOutput makes HttpURLConnection send a POST carrying the body below.
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// An error status makes getInputStream throw, so a refused post fails the test unless it
		// is caught.
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Adds a call at the stand-in, as the dispatcher would; it is deleted after the test. */
	protected int addCall(String json) throws Exception {
		// The callID is recorded so the call is removed in @After, which runs even when the test
		// fails.
		int callId = new JSONObject(post("/dispatcher/addcall", "call", json)).getInt("callID");
		addedCalls.add(callId);
		return callId;
	}

	/**
	 * Arguments are inserted without escaping, so they must not contain quotes. The string's only
	 * opening brace is its first character, which is why tests prepend extra fields with
	 * replace("{", ...).
	 */
	protected static String call(String dispatcher, String from) {
		return "{\"dispatchName\":\"" + dispatcher + "\",\"startAddress\":\"" + from
				+ "\",\"startLatitude\":54.6872,\"startLongitude\":25.2797,\"finishAddress\":\"Stotis\","
				+ "\"finishLatitude\":54.6708,\"finishLongitude\":25.2847}";
	}

	/** A GPS fix, as the location manager hands it to the app's listeners. */
	protected static void giveLocation(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		// simulateLocation hands the fix to registered listeners, and idle runs what they posted
		// to the main looper.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app with a saved login and a location fix: its services, then its frame. */
	protected FrameActivity startApp(String driver, String password) throws Exception {
		saveLogin(driver, password);
		// The intent the splash started, which should open FrameActivity because a login is saved.
		Intent next = launch();
		// Consumes RequestService's start intent and fails if another service was started first.
		Intent request = started(RequestService.class);
		// RequestService starts the overlay first thing, so the overlay is there before any answer.
		overlay = Robolectric.buildService(OverlayService.class).create().get();
		Robolectric.buildService(RequestService.class, request).create().startCommand(0, 1);
		// Takes OverlayService's start intent off the queue so that later started() calls see
		// whatever comes next.
		started(OverlayService.class);
		// MapTest's routes to the passenger begin at this fix.
		giveLocation(54.6896, 25.2799);
		return open(FrameActivity.class, next);
	}

	/** The overlay's strip, while it is shown over other apps. */
	protected View strip() {
		// Scans the views added through the overlay's window manager, where null means the strip
		// is not shown.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(overlay.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (view instanceof ModalRelativeLayout) {
				return view;
			}
		}
		return null;
	}

	/** Accepts the first waiting call on the frame's call-outs tab. */
	protected static void acceptCall(FrameActivity frame) throws InterruptedException {
		// A dispatchTitle view appears only once a call page is shown, and the green button on the
		// current page is then clicked.
		waitFor("the call", () -> tab(frame, "CALLOUT").findViewById(R.id.dispatchTitle) != null);
		tab(frame, "CALLOUT").findViewById(R.id.buttonGreen).performClick();
	}

	protected static Activity tab(FrameActivity frame, String tag) {
		// Returns null for a tab whose activity has not been created yet.
		return frame.getLocalActivityManager().getActivity(tag);
	}

	/** Logs the driver in at the stand-in, as another phone would, and returns the access key. */
	protected static String accessKey(String driver, String password) throws Exception {
		// The key is not saved, so the app keeps its own login while tests use the key for posts
		// of their own.
		return new JSONObject(post("/login", "loginName", driver, "password", password)).getString("accessKey");
	}

	/** Logs the driver in at the stand-in and saves the login as LoginActivity does. */
	protected static String saveLogin(String driver, String password) throws Exception {
		// timeout must be an integer string or parseInt throws. commit writes synchronously, so
		// the app sees the login when it starts.
		JSONObject answer = new JSONObject(post("/login", "loginName", driver, "password", password));
		app().getSharedPreferences("lt.ralbenix.taxiinphone.prefs", Context.MODE_PRIVATE).edit()
				.putString("accessKey", answer.getString("accessKey")).putString("loginName", driver)
				.putString("telephone", answer.getString("telephone"))
				.putInt("expire_time", Integer.parseInt(answer.getString("timeout")))
				.putLong("loginTime", System.currentTimeMillis()).commit();
		return answer.getString("accessKey");
	}

	/** Launches the app from the manifest's launcher intent and lets the splash time run out. */
	protected static Intent launch() throws InterruptedException {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		// One second of virtual time runs the splash's delayed start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Null when the splash started nothing, which open then reports.
		return shadowOf(splash).getNextStartedActivity();
	}

	/** The intent of the next service the app started, which must be of the given type. */
	protected static Intent started(Class<? extends Service> type) {
		// Each call takes one intent off the started-services queue, so calls must follow the
		// app's start order.
		Intent started = shadowOf(app()).getNextStartedService();
		if (started == null || !started.getComponent().getClassName().equals(type.getName())) {
			fail(type.getSimpleName() + " was not started");
		}
		return started;
	}

	protected static <T extends Service> T startService(Class<T> type) {
		// started() runs first, so this fails unless this service was the next one the app
		// started.
		return Robolectric.buildService(type, started(type)).create().startCommand(0, 1).get();
	}

	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		// The null check comes first so that a missing intent fails with a message instead of
		// throwing.
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			fail(type.getSimpleName() + " was not opened, but " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}

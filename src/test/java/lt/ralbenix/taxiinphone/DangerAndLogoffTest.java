/*
 * Tests the frame's dispatcher tab at index 2, the danger tab at index 3, the log-off menu item
 * and the session timeout. Before each test RequestService.accessKeyTimeout is cut to 20000 ms,
 * and it is restored afterwards because the static value would otherwise carry into later tests.
 * idle advances the main looper's virtual clock, so delayed retries, colour flashes and the
 * session timer run without real waiting.
 */
package lt.ralbenix.taxiinphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import lt.ralbenix.taxiinphone.services.RequestService;
import lt.ralbenix.taxiinphone.utils.Global;
import lt.ralbenix.taxiinphone.utils.Language;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Jobs 4, 11 and 12: the frame's dispatcher and danger tabs, its log-off item and the session timeout.
 */
public class DangerAndLogoffTest extends AppTest {
	private long sessionTimeout;

	/** A session of 20 s, so that its end is reached within a test. */
	@Before
	public void shortenSession() {
		sessionTimeout = RequestService.accessKeyTimeout;
		RequestService.accessKeyTimeout = 20000;
	}

	@After
	public void restoreSession() {
		RequestService.accessKeyTimeout = sessionTimeout;
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void dispatcherTabDialsAndReturns() throws Exception {
		FrameActivity frame = startApp("jonas", "taksi1");
		// Choosing tab 2 starts an ACTION_CALL to the telephone saved at login and turns the frame
		// back to tab 0.
		frame.getTabHost().setCurrentTab(2);
		Intent dial = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:+37060000001", dial.getDataString());
		assertEquals(0, frame.getTabHost().getCurrentTab());
	}

	@Test
	public void dangerAlertRetriesUntilSentThenFlashes() throws Exception {
		FrameActivity frame = startApp("petras", "taksi2");
		// Later counts are taken from this baseline, so only this test's alerts matter.
		int alerts = server.alertCount();
		// The stand-in refuses a key it does not know, until the saved one is back.
		String accessKey = Global.accessKey;
		Global.accessKey = "pasenes";
		frame.getTabHost().setCurrentTab(3);
		// Three seconds of virtual time let the first send and its retries run with the refused
		// key.
		idle(3000);
		Global.accessKey = accessKey;
		DangerActivity danger = (DangerActivity) tab(frame, "DANGER");
		// While the alert is unsent, the danger layout is hidden and the sending view is shown.
		assertEquals(View.INVISIBLE, danger.findViewById(R.id.dangerLayout).getVisibility());
		assertEquals(View.VISIBLE, danger.findViewById(R.id.sending).getVisibility());
		// Small steps, so that the answer is in before the next retry is due.
		waitFor("the alert", 10, () -> danger.findViewById(R.id.dangerLayout).getVisibility() == View.VISIBLE);
		// Only one more alert is counted, so the refused sends added nothing.
		assertEquals(alerts + 1, server.alertCount());
		assertEquals(View.GONE, danger.findViewById(R.id.sending).getVisibility());
		assertTrue(sounds.contains(sound(R.raw.danger)));
		View background = danger.findViewById(android.R.id.tabhost);
		// The background alternates red and blue in 300 ms steps.
		idle(300);
		assertEquals(Color.RED, ((ColorDrawable) background.getBackground()).getColor());
		idle(300);
		assertEquals(Color.BLUE, ((ColorDrawable) background.getBackground()).getColor());
	}

	@Test
	public void slowAlertAnswerStartsOneAlarm() throws Exception {
		FrameActivity frame = startApp("jonas", "taksi1");
		int alerts = server.alertCount();
		// The stand-in holds its answers until the retry has gone out too.
		synchronized (server) {
			frame.getTabHost().setCurrentTab(3);
			// The real sleep lets the first post reach the server, and the idle lets the retry go
			// out while both answers are held.
			Thread.sleep(200);
			idle(1000);
		}
		DangerActivity danger = (DangerActivity) tab(frame, "DANGER");
		// Both alerts reach the server, yet only one danger sound may be loaded.
		waitFor("both alerts", 10, () -> server.alertCount() == alerts + 2
				&& danger.findViewById(R.id.dangerLayout).getVisibility() == View.VISIBLE);
		// Extra real and virtual time, so that a late second alarm would still be caught.
		Thread.sleep(200);
		idle(10);
		assertEquals(1, sounds.stream().filter(sound(R.raw.danger)::equals).count());
	}

	@Test
	public void logOffClearsLoginAndStopsService() throws Exception {
		FrameActivity frame = startApp("ona", "taksi3");
		RequestService service = RequestService.getService();
		RoboMenu menu = new RoboMenu(frame);
		frame.onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.getItem(0)).click();
		assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(RequestService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertFalse(app().getSharedPreferences("lt.ralbenix.taxiinphone.prefs", 0).contains("loginName"));
		assertTrue(frame.isFinishing());
		// The host ends the stopped service; the next login outlives its session timer.
		service.onDestroy();
		saveLogin("ona", "taksi3");
		// 30 s is longer than the 20 s session, so the name still being saved shows that the
		// destroyed service's timer no longer clears a login.
		idle(30000);
		assertTrue(app().getSharedPreferences("lt.ralbenix.taxiinphone.prefs", 0).contains("loginName"));
	}

	@Test
	public void sessionTimesOutUnlessTouched() throws Exception {
		FrameActivity frame = startApp("rasa", "taksi4");
		RequestService service = RequestService.getService();
		// 15 s of the 20 s session pass and the touch restarts the timer. After 10 s more, 25 s in
		// all, the service still runs, and after another 10 s, 20 s after the touch, it has
		// stopped itself.
		idle(15000);
		View decor = frame.getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		// A down event at the window's centre counts as activity.
		decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, decor.getWidth() / 2, decor.getHeight() / 2, 0));
		idle(10000);
		assertFalse(shadowOf(service).isStoppedBySelf());
		idle(10000);
		assertTrue(shadowOf(service).isStoppedBySelf());
		Intent login = shadowOf(app()).getNextStartedActivity();
		assertEquals(Language.loadLanguage(frame).sessionTimeOut, login.getStringExtra(LoginActivity.EXTRAS_MESSAGE));
	}
}

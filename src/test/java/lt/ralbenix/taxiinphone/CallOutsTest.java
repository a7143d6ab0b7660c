/*
 * Tests the call-out flow end to end. Calls are added at DispatchServer, the app is started as a
 * driver, and waitFor runs the looper until RequestService's polls have filled the RequestAdapter
 * behind the CALLOUT tab's ViewPager. Tests then accept, decline or let calls expire, and check
 * pages, counters, dialogs and, through offered, what the server still lists. startWithTwoCalls
 * stores the two call ids in first and second, which are compared with pages by index.
 */
package lt.ralbenix.taxiinphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import lt.ralbenix.taxiinphone.adapters.RequestAdapter;
import lt.ralbenix.taxiinphone.services.RequestService;
import lt.ralbenix.taxiinphone.utils.Language;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 5 and 6: the service polls the stand-in, and the frame's first tab lists the waiting calls.
 */
public class CallOutsTest extends AppTest {

	private static RequestAdapter adapter(FrameActivity frame) {
		// The tab and pager are looked up afresh on every call, so the adapter always belongs to
		// the current CALLOUT activity.
		return (RequestAdapter) ((ViewPager) tab(frame, "CALLOUT").findViewById(R.id.pager)).getAdapter();
	}

	private int first, second;

	/** Offers two calls, starts the app as the driver and waits for both pages. */
	private FrameActivity startWithTwoCalls(String driver, String password) throws Exception {
		// Both calls exist before the app starts, so the first poll sees them, and the order they
		// are added is the page order asserted below.
		first = addCall(call("Asta", "Pylimo g. 4"));
		second = addCall(call("Rūta", "Vokiečių g. 2"));
		FrameActivity frame = startApp(driver, password);
		waitFor("two pages", () -> adapter(frame).getCount() == 2);
		return frame;
	}

	@Test
	public void twoCallsShownThenOneAccepted() throws Exception {
		FrameActivity frame = startWithTwoCalls("jonas", "taksi1");
		Language language = Language.loadLanguage(frame);
		View callOuts = tab(frame, "CALLOUT").getWindow().getDecorView();
		assertEquals(first, adapter(frame).getRequestCall(0).callID);
		assertEquals(second, adapter(frame).getRequestCall(1).callID);
		// There is one number view per page, so two calls give two children.
		assertEquals(2, ((LinearLayout) callOuts.findViewById(R.id.pagerNumbers)).getChildCount());
		// The clock stays hidden while any call is shown and becomes VISIBLE once the last page
		// goes.
		assertEquals(View.INVISIBLE, callOuts.findViewById(R.id.clock).getVisibility());
		assertEquals("Asta", ((TextView) callOuts.findViewById(R.id.dispatchTitle)).getText().toString());
		// The first tab's title is callOut followed by the count in brackets, so two calls give
		// callOut plus (2).
		assertEquals(language.callOut + "(2)", ((Button) frame.getTabHost().getTabWidget().getChildTabViewAt(0)).getText().toString());
		assertTrue(sounds.contains(sound(R.raw.newcall)));

		callOuts.findViewById(R.id.buttonGreen).performClick();
		// Taking the call replaces the CALLOUT tab's activity with RequestActivity, and the frame
		// moves to tab 1.
		waitFor("the call taken", () -> tab(frame, "CALLOUT") instanceof RequestActivity);
		assertEquals(first, RequestService.getService().getRequest().callID);
		assertEquals(1, frame.getTabHost().getCurrentTab());
	}

	@Test
	public void declineRemovesPageAndCountsIt() throws Exception {
		int callId = addCall(call("Asta", "Pylimo g. 4"));
		FrameActivity frame = startApp("jonas", "taksi1");
		waitFor("the page", () -> adapter(frame).getCount() == 1);
		View callOuts = tab(frame, "CALLOUT").getWindow().getDecorView();
		callOuts.findViewById(R.id.buttonRed).performClick();
		waitFor("the page removed", () -> adapter(frame).getCount() == 0);
		assertEquals(View.VISIBLE, callOuts.findViewById(R.id.clock).getVisibility());
		Date today = new Date();
		Language language = Language.loadLanguage(frame);
		// getDay counts from 0 for Sunday and getMonth from 0 for January, and the date line must
		// begin with the Language names at those indices.
		assertTrue(((TextView) callOuts.findViewById(R.id.clockDate)).getText().toString()
				.startsWith(language.days[today.getDay()] + ", " + language.months[today.getMonth()] + " "));
		assertEquals(0, ((LinearLayout) callOuts.findViewById(R.id.pagerNumbers)).getChildCount());
		// Counters are checked in 1000 ms steps. One decline makes both declineStats and bothStats
		// read 1, while the timer still shows under a minute.
		waitFor("the counters", 1000, () -> "1".equals(text(frame, R.id.declineStats)));
		assertEquals("1", text(frame, R.id.bothStats));
		assertTrue(text(frame, R.id.timerText).matches("00:00:\\d\\d"));
		// After a decline the server no longer lists the call for this driver.
		assertFalse(offered("jonas", "taksi1", callId));
	}

	@Test
	public void callTakenByAnotherDriverIsDeclined() throws Exception {
		FrameActivity frame = startWithTwoCalls("ona", "taksi3");
		String key = accessKey("petras", "taksi2");
		// Another driver's key sets status 2 on the first call at the server before this driver's
		// accept reaches it.
		post("/updatecall", "accessKey", key, "callID", String.valueOf(first), "status", "2");
		tab(frame, "CALLOUT").findViewById(R.id.buttonGreen).performClick();
		// The driver turns to the next page before the refusal comes.
		((ViewPager) tab(frame, "CALLOUT").findViewById(R.id.pager)).setCurrentItem(1);
		// The refused call's page is removed, leaving the second call at index 0.
		waitFor("the call declined", () -> adapter(frame).getCount() == 1);
		assertEquals(second, adapter(frame).getRequestCall(0).callID);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(Language.loadLanguage(frame).assignedToOther, shadowOf(dialog).getMessage().toString());
		// A refused accept leaves no current request and counts one canceled call.
		assertNull(RequestService.getService().getRequest());
		assertEquals(1, RequestService.getCanceledCalls());
	}

	@Test
	public void pageRecreatedBySystemKeepsItsCall() throws Exception {
		addCall(call("Asta", "Pylimo g. 4"));
		startApp("jonas", "taksi1");
		// Built on its own, outside the frame, so that recreate can destroy and rebuild it and the
		// title can be checked afterwards.
		ActivityController<CallOutActivity> callOuts = Robolectric.buildActivity(CallOutActivity.class).setup();
		waitFor("the page", () -> callOuts.get().findViewById(R.id.dispatchTitle) != null);
		callOuts.recreate();
		assertEquals("Asta", ((TextView) callOuts.get().findViewById(R.id.dispatchTitle)).getText().toString());
	}

	@Test
	public void expiredCallIsDroppedAndDeclinedAtServer() throws Exception {
		// A timeout 91000 ms in the past, formatted in local time without a zone.
		String offered = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(new Date().getTime() - 91000));
		// replace puts the timeout field first inside the call's object.
		int callId = addCall(call("Asta", "Pylimo g. 4").replace("{", "{\"timeout\":\"" + offered + "\","));
		FrameActivity frame = startApp("jonas", "taksi1");
		// The app declines the expired call itself, and the canceled counter reaching 1 marks
		// that.
		waitFor("the decline", () -> RequestService.getCanceledCalls() == 1);
		assertFalse(offered("jonas", "taksi1", callId));
		assertEquals(0, adapter(frame).getCount());
	}

	@Test
	public void unauthorizedPollLogsOff() throws Exception {
		// A saved name with a key the server does not accept, so the first poll is refused.
		app().getSharedPreferences("lt.ralbenix.taxiinphone.prefs", 0).edit()
				.putString("loginName", "jonas").putString("accessKey", "pasenes").commit();
		// The splash's intent is ignored, and only its service start matters here.
		launch();
		RequestService service = startService(RequestService.class);
		// On the refusal the service stops itself, opens LoginActivity with the sessionTimeOut
		// message and removes the saved name.
		waitFor("the logoff", () -> shadowOf(service).isStoppedBySelf());
		Intent login = shadowOf(app()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(Language.loadLanguage(app()).sessionTimeOut, login.getStringExtra(LoginActivity.EXTRAS_MESSAGE));
		assertFalse(app().getSharedPreferences("lt.ralbenix.taxiinphone.prefs", 0).contains("loginName"));
		// The start's other post is refused too; its answer is awaited so that it stays in this test.
		waitFor("the other refusal", () -> shadowOf(app()).getNextStartedActivity() != null);
	}

	@Test
	public void pagesFollowCallsByIdBetweenPolls() throws Exception {
		FrameActivity frame = startWithTwoCalls("petras", "taksi2");
		// The progress indicator is visible while the service is polling.
		assertEquals(View.VISIBLE, frame.findViewById(R.id.refreshProgress).getVisibility());
		// Between polls the first call is deleted and a third one is added.
		post("/dispatcher/deletecall", "callID", String.valueOf(first));
		int third = addCall(call("Eglė", "Didžioji g. 1"));
		// With the frame paused, the test expects the poll to start FrameActivity with
		// FLAG_ACTIVITY_NEW_TASK, checked below.
		frame.onPause();
		// Each round advances the clock by refreshDelay so the next poll can run. Pages follow
		// calls by id, so the second call moves to index 0 and the third is appended.
		waitFor("the next poll", RequestService.refreshDelay, () -> adapter(frame).getRequestCall(0).callID == second
				&& adapter(frame).getCount() == 2 && adapter(frame).getRequestCall(1).callID == third);
		assertEquals(2, ((LinearLayout) tab(frame, "CALLOUT").findViewById(R.id.pagerNumbers)).getChildCount());
		Intent forward = shadowOf(app()).getNextStartedActivity();
		assertEquals(FrameActivity.class.getName(), forward.getComponent().getClassName());
		assertTrue((forward.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	private static String text(FrameActivity frame, int id) {
		return ((TextView) frame.findViewById(id)).getText().toString();
	}

	/** Whether the stand-in still offers the call to the driver. */
	private static boolean offered(String driver, String password, int callId) throws Exception {
		String key = accessKey(driver, password);
		// A fresh key for the same driver lists the open calls, and a match on callID means the
		// call is still offered.
		JSONArray open = new JSONArray(post("/requestcalls", "accessKey", key));
		for (int i = 0; i < open.length(); i++) {
			if (open.getJSONObject(i).getInt("callID") == callId) {
				return true;
			}
		}
		return false;
	}
}

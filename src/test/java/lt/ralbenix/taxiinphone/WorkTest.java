/*
 * Works a call through the app against the dispatch server, then checks the server's own record
 * through /sendstatus. A call is seeded, taken from the call-out tab, and then stepped through the
 * overlay strip: status 2 shows a blue button, status 3 a yellow one, and status 0 takes the strip
 * down and brings back the list. Other tests drop the call as fake, delete it from the dispatcher
 * side, close the server's port to force retries and a resent cancel, restore a current call when
 * the service starts, and drive the strip by broadcast alone. The frame and language fields are
 * shared by the helpers and checks; server, overlay, strip() and waitFor are inherited.
 */
package lt.ralbenix.taxiinphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import lt.ralbenix.taxiinphone.services.OverlayService;
import lt.ralbenix.taxiinphone.services.RequestService;
import lt.ralbenix.taxiinphone.utils.Language;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 7, 8 and 9: a taken call is worked through the overlay strip, or cancelled.
 */
public class WorkTest extends AppTest {
	/**
	 * Only takeCall sets this. The tests that call startApp themselves leave it unset and load
	 * language from the overlay instead.
	 */
	private FrameActivity frame;
	private Language language;

	/** Starts the app as the driver, then takes a new call from the call-outs tab. */
	private int takeCall(String driver, String password) throws Exception {
		// String.replace swaps every opening brace, so this relies on the call JSON holding a
		// single flat object. The extra fields then land at its front.
		int callId = addCall(call("Asta", "Pylimo g. 4").replace("{", "{\"comment\":\"Prie vartų\",\"fitForAnimals\":true,"
				+ "\"midPoints\":[{\"midAddress\":\"Katedros a.\",\"midLatitude\":54.6858,\"midLongitude\":25.2877}],"));
		frame = startApp(driver, password);
		language = Language.loadLanguage(frame);
		acceptCall(frame);
		// Taking is asynchronous. The strip appearing is what shows that the service now holds the
		// call.
		waitFor("the call taken", () -> strip() != null);
		return callId;
	}

	/**
	 * strip() can be null, as the assertNull checks show, so calling this while no strip is up
	 * throws a NullPointerException.
	 */
	private Button button(int id) {
		return (Button) strip().findViewById(id);
	}

	private void assertStrip(int drawable, String green, int redVisibility) {
		// The background is identified by the drawable resource it was created from, which is how
		// colour is checked without comparing pixels.
		assertEquals(drawable, shadowOf(button(R.id.buttonGreen).getBackground()).getCreatedFromResId());
		assertEquals(green, button(R.id.buttonGreen).getText().toString());
		assertEquals(redVisibility, button(R.id.buttonRed).getVisibility());
	}

	private String sendStatus(String driver, String password, int callId) throws Exception {
		String key = accessKey(driver, password);
		// Reads the server's record, not the app's. The server answers 0 for a closed call or one
		// open with no driver, 1 for a deleted call, 2 for a call taken by this driver, and 3 for
		// a call taken by another driver.
		return new JSONObject(post("/sendstatus", "accessKey", key, "callid", String.valueOf(callId))).getString("status");
	}

	@Test
	public void callWorkedFromAcceptToFinish() throws Exception {
		int callId = takeCall("jonas", "taksi1");
		RequestService service = RequestService.getService();
		RequestActivity details = (RequestActivity) tab(frame, "CALLOUT");
		assertEquals("Asta", ((TextView) details.findViewById(R.id.dispatchTitle)).getText().toString());
		assertEquals("\"Prie vartų\"", ((TextView) details.findViewById(R.id.commentsFromDispatch)).getText().toString());
		assertTrue(((TextView) details.findViewById(R.id.takePassengerBetween)).getText().toString().contains("Katedros a."));
		// The seeded call sets fitForAnimals, so the pets icon shows. The server fills the other
		// flags with false, so the crowd icon stays gone.
		assertEquals(View.VISIBLE, details.findViewById(R.id.info_pets).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.info_crowd).getVisibility());
		// At status 2 the green button is blue and reads "take passenger", and the red button is
		// the fake-call button.
		assertStrip(R.drawable.blue_button, language.takePassenger, View.VISIBLE);
		assertEquals(language.fakeCall, button(R.id.buttonRed).getText().toString());

		button(R.id.buttonGreen).performClick();
		// The progress bar shows while the status post is out. It is back to INVISIBLE once status
		// 3 arrives.
		assertEquals(View.VISIBLE, strip().findViewById(R.id.progress).getVisibility());
		waitFor("passenger taken", () -> service.getCurrentStatus() == 3);
		assertStrip(R.drawable.yellow_button, language.wentToDestination, View.GONE);
		assertEquals(View.INVISIBLE, strip().findViewById(R.id.progress).getVisibility());

		button(R.id.buttonGreen).performClick();
		// The second tap ends the call: the service goes to status 0 and the tab returns to the
		// call-out list. A final "0" from sendstatus means the server has closed the call.
		waitFor("the call finished", () -> service.getCurrentStatus() == 0);
		waitFor("the list back", () -> tab(frame, "CALLOUT") instanceof CallOutActivity);
		assertNull(strip());
		assertEquals(1, RequestService.getTakenCalls());
		assertEquals("0", sendStatus("jonas", "taksi1", callId));
	}

	@Test
	public void falseCallIsDroppedAndCounted() throws Exception {
		int callId = takeCall("petras", "taksi2");
		button(R.id.buttonRed).performClick();
		waitFor("the decline counted", () -> RequestService.getCanceledCalls() == 1);
		assertTrue(tab(frame, "CALLOUT") instanceof CallOutActivity);
		assertNull(strip());
		assertNull(RequestService.getService().getRequest());
		// The red tap leaves the call with no driver or closes it on the server, since either one
		// makes sendstatus answer 0.
		assertEquals("0", sendStatus("petras", "taksi2", callId));
	}

	@Test
	public void dispatcherDeleteCancelsCall() throws Exception {
		int callId = takeCall("ona", "taksi3");
		post("/dispatcher/deletecall", "callID", String.valueOf(callId));
		// The timeout is the service's refresh delay because the deletion is only on the server.
		// The app learns of it on its next poll.
		waitFor("the cancel", RequestService.refreshDelay, () -> RequestService.getCanceledCalls() == 1);
		waitFor("the list back", () -> tab(frame, "CALLOUT") instanceof CallOutActivity);
		assertNull(RequestService.getService().getRequest());
		assertNull(strip());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(language.requestWasDeleted, shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void unreachableServerEndsRetriesWithToast() throws Exception {
		takeCall("jonas", "taksi1");
		// With the port closed every post is refused. The service keeps retrying, gives up with
		// the unreachable toast, and leaves status at 2 because the take-passenger step never went
		// through.
		server.close();
		try {
			button(R.id.buttonGreen).performClick();
			waitFor("the retries", RequestService.refreshDelay,
					() -> language.unableToReachServer.equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(2, RequestService.getService().getCurrentStatus());
		} finally {
			// The server's calls and keys survive close and listen, so reopening here leaves later
			// tests a server in the same state.
			server.listen();
		}
	}

	@Test
	public void cancelIsSentAgainOnceServerIsBack() throws Exception {
		int callId = takeCall("jonas", "taksi1");
		server.close();
		try {
			button(R.id.buttonRed).performClick();
			waitFor("the call dropped", () -> RequestService.getService().getRequest() == null);
			// The refused post's answer is in before the stand-in is back.
			Thread.sleep(200);
			// Running the queued main-thread tasks now handles the refusal before the port
			// reopens, so the cancel that succeeds is the resent one.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			server.listen();
		}
		waitFor("the cancel sent again", 1000, () -> RequestService.getCanceledCalls() == 1);
		assertEquals("0", sendStatus("jonas", "taksi1", callId));
	}

	@Test
	public void serviceStartRestoresCurrentCall() throws Exception {
		// No call is taken here. The current call comes from /callingnow, so the server's data
		// must seed call 900 with driver rasa and status 3.
		startApp("rasa", "taksi4");
		language = Language.loadLanguage(overlay);
		RequestService service = RequestService.getService();
		waitFor("the restore", () -> strip() != null);
		assertEquals(900, service.getRequest().callID);
		assertEquals(3, service.getCurrentStatus());
		assertStrip(R.drawable.yellow_button, language.wentToDestination, View.GONE);
	}

	@Test
	public void stripColourAndTextFollowStatus() throws Exception {
		startApp("jonas", "taksi1");
		language = Language.loadLanguage(overlay);
		// SHOW_BUTTONS with status 0 puts up the strip with no call at all: a green
		// go-to-passenger button and a cancel red button.
		overlay.sendBroadcast(new Intent(OverlayService.SHOW_BUTTONS).putExtra(OverlayService.EXTRAS_STATUS, 0));
		waitFor("the strip", () -> strip() != null);
		assertStrip(R.drawable.green_button, language.goToPassenger, View.VISIBLE);
		assertEquals(language.cancel, button(R.id.buttonRed).getText().toString());
		// Without the status extra the strip falls back to its unknown state: a red background,
		// the unknown label, and the red button still shown.
		overlay.sendBroadcast(new Intent(OverlayService.SHOW_BUTTONS));
		waitFor("the unknown status", () -> language.unknown.equals(button(R.id.buttonGreen).getText().toString()));
		assertStrip(R.drawable.red_button, language.unknown, View.VISIBLE);
		// A tap finds no call at the service, which goes on; the strip's poll takes the strip down.
		button(R.id.buttonGreen).performClick();
		// The longer timeout leaves room for the strip's own poll to notice that there is no call.
		waitFor("the strip hidden", 3000, () -> strip() == null);
	}
}

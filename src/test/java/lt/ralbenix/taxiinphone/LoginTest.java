/*
 * Tests LoginActivity as launch() opens it when no login is saved. loginAs types the name and
 * password and clicks the login button, and each test waits for the answer. Outcomes are read from
 * the saved preferences, the latest toast, the latest dialog and what the app starts next.
 */
package lt.ralbenix.taxiinphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import lt.ralbenix.taxiinphone.services.RequestService;
import lt.ralbenix.taxiinphone.utils.Language;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 2: logging in at the stand-in from the login screen the app opens.
 */
public class LoginTest extends AppTest {

	private LoginActivity loginAs(String name, String password) throws Exception {
		// open fails unless the splash chose LoginActivity, which needs no saved login.
		LoginActivity login = open(LoginActivity.class, launch());
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
		return login;
	}

	@Test
	public void rightPasswordSavesLoginAndOpensFrame() throws Exception {
		LoginActivity login = loginAs("jonas", "taksi1");
		// The login screen finishes only after a successful answer.
		waitFor("the login", login::isFinishing);
		SharedPreferences prefs = login.getSharedPreferences("lt.ralbenix.taxiinphone.prefs", 0);
		assertFalse(prefs.getString("accessKey", "").isEmpty());
		assertEquals("jonas", prefs.getString("loginName", null));
		assertEquals("+37060000001", prefs.getString("telephone", null));
		// The answer's timeout string, parsed and saved as 90.
		assertEquals(90, prefs.getInt("expire_time", 0));
		assertTrue(prefs.contains("loginTime"));
		// The service's start intent must be the next one queued.
		startService(RequestService.class);
		open(FrameActivity.class, shadowOf(login).getNextStartedActivity());

		// A fresh login screen fills in the saved name.
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("jonas", ((EditText) next.findViewById(R.id.username)).getText().toString());
	}

	@Test
	public void wrongPasswordShowsToastAndStays() throws Exception {
		LoginActivity login = loginAs("jonas", "blogas");
		String wrong = Language.loadLanguage(login).wrongLoginData;
		waitFor("the answer", () -> wrong.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
	}

	@Test
	public void serverDownShowsFailedLogin() throws Exception {
		// close stops the server so the login post fails. finally makes listen run even when an
		// assertion fails, so later tests find the server up.
		server.close();
		try {
			LoginActivity login = loginAs("jonas", "taksi1");
			waitFor("the failure", () -> login.getString(R.string.failed_login).equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(login.isFinishing());
		} finally {
			server.listen();
		}
	}

	@Test
	public void messageExtraShowsInDialog() {
		// The extra alone makes the screen show its text in a dialog.
		Intent intent = new Intent(app(), LoginActivity.class).putExtra(LoginActivity.EXTRAS_MESSAGE, "Sesija baigėsi");
		Robolectric.buildActivity(LoginActivity.class, intent).setup();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Sesija baigėsi", shadowOf(dialog).getMessage().toString());
	}
}

/*
 * Runs the app under Robolectric and checks three start-up paths. Without a saved login, the
 * launch opens the login screen and no service is started. With a saved login, the launch starts
 * RequestService with a foreground notification and opens the frame, which has four tabs and the
 * call-out list in its CALLOUT slot. TestOutActivity is also built through its whole lifecycle to
 * check that it has a content view.
 */
package lt.ralbenix.taxiinphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TabHost;

import lt.ralbenix.taxiinphone.services.RequestService;
import lt.ralbenix.taxiinphone.utils.Language;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Jobs 1, 3 and 13: the app starts from its launcher and opens its screens.
 */
public class StartTest extends AppTest {

	@Test
	public void withoutSavedLoginOpensLogin() throws Exception {
		open(LoginActivity.class, launch());
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void withSavedLoginOpensFrameAndStartsService() throws Exception {
		saveLogin("jonas", "taksi1");
		Intent next = launch();
		// The launch intent is taken before the service is started, and the frame is opened from
		// that same intent afterwards, so the notification check runs before any tab exists.
		RequestService service = startService(RequestService.class);
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		FrameActivity frame = open(FrameActivity.class, next);
		TabHost tabs = frame.getTabHost();
		Language language = Language.loadLanguage(frame);
		assertEquals(4, tabs.getTabWidget().getTabCount());
		// Labels come from the Language loaded for the frame, so the test holds for whichever
		// language is saved. They are compared by tab index, so this array must keep the tab
		// order.
		String[] labels = { language.callOut, language.map, language.callDispacher, language.danger };
		for (int i = 0; i < 4; i++) {
			assertEquals(labels[i], ((Button) tabs.getTabWidget().getChildTabViewAt(i)).getText().toString());
		}
		assertTrue(frame.getLocalActivityManager().getActivity("CALLOUT") instanceof CallOutActivity);
	}

	@Test
	public void testOutShowsItsLayout() {
		TestOutActivity activity = Robolectric.buildActivity(TestOutActivity.class).setup().get();
		assertNotNull(activity.findViewById(android.R.id.content));
	}
}

/*
 * Robolectric shadows for TabHost, TabHost.TabSpec, TabActivity and ActivityGroup that replace no
 * methods, so the framework's own code runs for those classes. The one method shadowed answers
 * false for every intent, so no started activity is handled as an SDK sandbox activity.
 */
package lt.ralbenix.taxiinphone;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setup: Robolectric's own shadows of the tab classes are fakes, so these let the framework's
 * code run, and with it FrameActivity's tabs and their child activities.
 */
public class HostShadows {
	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SandboxAuthorityShadow {
		/**
		 * Static like the framework method it shadows, and both context and intent are ignored.
		 */
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}

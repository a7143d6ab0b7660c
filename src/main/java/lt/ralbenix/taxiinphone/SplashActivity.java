/*
 * Entry screen that decides whether the app should stay in portrait, then moves on after a
 * one-second delay. It measures the screen's diagonal in onCreate and stores the result in
 * Global.isPortrait. In onResume it opens the shared preferences into Global.prefs and loads the
 * language. If a login name has been saved, the delayed step copies the saved credentials into
 * Global, starts RequestService and opens FrameActivity; otherwise it opens LoginActivity. onPause
 * cancels any pending step, and the next onResume posts it again.
 */
package lt.ralbenix.taxiinphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import lt.ralbenix.taxiinphone.services.RequestService;
import lt.ralbenix.taxiinphone.utils.Global;
import lt.ralbenix.taxiinphone.utils.Language;

/**
 * Splash screen: opens the main frame if the user has logged in before,
 * otherwise the login screen.
 */
public class SplashActivity extends Activity {

    private Handler mHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Created on the UI thread, so runnables posted to it run there and may start activities.
        mHandler = new Handler();

        /*
         Determines screen size. If screen is too small -> force portrait mode
         */
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Pixels divided by dots per inch gives the screen side in inches. For example, 480×800
        // pixels at 240 dpi gives 2 and 3.33 inches, so the diagonal is √(4 + 11.1) ≈ 3.89 and the
        // screen counts as portrait.
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
        double screenInches = Math.sqrt(x+y);
        // Before Honeycomb the screen is always portrait. From Honeycomb on it is portrait only
        // when the diagonal is under 6.9 inches.
        Global.isPortrait = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
        if (!Global.isPortrait)
            Global.isPortrait = screenInches < 6.9;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set before anything else reads it. The delayed runnable below takes its saved values
        // from this field.
        Global.prefs = getSharedPreferences("lt.ralbenix.taxiinphone.prefs", Context.MODE_PRIVATE);

        // Load language right at the beginning
        Language.loadLanguage(this);

        // A stored loginName is the only sign used to tell that the user has logged in before.
        if (Global.prefs.contains("loginName"))
        {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // App used before
                    Global.accessKey = Global.prefs.getString("accessKey", "");
                    Global.loginName = Global.prefs.getString("loginName", "");
                    Global.telephone = Global.prefs.getString("telephone", "");
                    // If no timeout has been saved, it falls back to Global.DEFAULT_TIMEOUT; the
                    // string values fall back to "".
                    Global.expireTime = Global.prefs.getInt("expire_time", Global.DEFAULT_TIMEOUT);
                    Intent serviceIntent = new Intent(SplashActivity.this, RequestService.class);
                    // The credentials are copied into Global first, so the service and the frame
                    // screen can read them once they start.
                    getBaseContext().startService(serviceIntent);
                    Intent frameActivityIntent = new Intent(SplashActivity.this, FrameActivity.class);
                    startActivity(frameActivityIntent);
                    // Finishing removes the splash from the back stack, so Back does not return to
                    // it.
                    finish();
                }
            }, 1000);
            // Without this return, the login step would also be posted, and both screens would
            // open.
            return;
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent loginActivityIntent = new Intent(SplashActivity.this, LoginActivity.class);
                startActivity(loginActivityIntent);
                finish();
            }
        }, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A splash left within the second opens nothing; the next resume posts the step again.
        mHandler.removeCallbacksAndMessages(null);
    }
}

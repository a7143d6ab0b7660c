/*
 * Shows an alarm screen that posts the user's credentials to the alert endpoint, retrying each
 * second while resumed. After the server's success, it reveals the danger text, alternates the
 * background red and blue every 300 ms and loops an alarm sound. isPlaySound, set in onResume and
 * cleared in onPause, is the shared switch read by the response handler, the retry scheduling and
 * the looping player. Posting to one Handler keeps the retries and the flashing on the main
 * thread, and onPause cancels both through that Handler.
 */
package lt.ralbenix.taxiinphone;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import lt.ralbenix.taxiinphone.utils.Global;
import lt.ralbenix.taxiinphone.utils.Language;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On each resume, sends an alert until the server reports success. After that it flashes the
 * background and loops an alarm sound. Pausing stops the flashing and the sending.
 */
public class DangerActivity extends Activity {

	private LinearLayout dangerLayout;
	private ProgressBar sendingProgress;
	private RelativeLayout background;
	private boolean isRed;
	/**
	 * True from onResume until onPause; it gates the retries, the alarm's start and whether the
	 * looping player restarts or is released.
	 */
	private boolean isPlaySound;
	private Handler mHandler;
    private JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(JSONArray array) {
			super.onSuccess(array);
		}

		@Override
		public void onSuccess(JSONObject obj) {
			super.onSuccess(obj);
			// Only the first success while resumed starts the alarm: a retry sent before the
			// answer, or an answer after onPause, starts no second one.
			if (obj.optBoolean("success", false) && isPlaySound
					&& dangerLayout.getVisibility() != View.VISIBLE) {
				dangerLayout.setVisibility(View.VISIBLE);
				sendingProgress.setVisibility(View.GONE);
				mHandler.postDelayed(changeBackground, 300);
				MediaPlayer mp = MediaPlayer.create(DangerActivity.this, R.raw.danger);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (isPlaySound) {
							// Restarting on completion makes the sound loop. After a pause, the
							// player is released at the end of its current pass.
							mp.start();
						} else {
							mp.release();
						}
					}
				});
				mp.start();
				// Cancels the retry queued by this request's onStart, so sending stops after the
				// first success.
				mHandler.removeCallbacks(sendDangerRunnable);
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			// Every request, retries included, schedules another attempt one second later while
			// resumed. Sending therefore repeats until a success arrives or the screen pauses.
			if (isPlaySound) {
				mHandler.postDelayed(sendDangerRunnable, 1000);
			}
		}
	};
	private Runnable changeBackground = new Runnable() {

		@Override
		public void run() {
			// The colour is picked from isRed and the flag then flips, so each 300 ms tick
			// switches between red and blue until onPause removes the runnable.
			if (isRed) {
				background.setBackgroundColor(Color.RED);
			} else {
				background.setBackgroundColor(Color.BLUE);
			}
			background.invalidate();
			isRed = !isRed;
			mHandler.postDelayed(changeBackground, 300);
		}
	};
	private Runnable sendDangerRunnable = new Runnable() {

		@Override
		public void run() {
			sendDanger();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_danger);
		
		Language language = Language.loadLanguage(this);
		
		// Loaded here because sendDanger falls back to the stored login name and access key when
		// the Global fields are null.
		Global.prefs = getSharedPreferences("lt.ralbenix.taxiinphone.prefs", MODE_PRIVATE);

		dangerLayout = (LinearLayout) findViewById(R.id.dangerLayout);
		TextView text = (TextView) dangerLayout.findViewById(R.id.dangerInfo);
		text.setText(language.dangerInfo);
		sendingProgress = (ProgressBar) findViewById(R.id.sending);
		background = (RelativeLayout) findViewById(android.R.id.tabhost);
		mHandler = new Handler();
		isRed = true;
	}

	
	private void sendDanger() {
		AsyncHttpClient http = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName", Global.loginName != null ? Global.loginName : Global.prefs.getString("loginName", ""));
		params.put("accessKey", Global.accessKey != null ? Global.accessKey : Global.prefs.getString("accessKey", ""));
		http.post(this, "https://taxi-dispatch.example/alert", params, handler);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Resets the background, hides the danger text and shows the progress bar, so each resume
		// starts from the sending state.
		background.setBackgroundResource(R.drawable.bg);
		dangerLayout.setVisibility(View.INVISIBLE);
		sendingProgress.setVisibility(View.VISIBLE);
		sendDanger();
		isPlaySound = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the flashing and any pending retry; the background keeps its last colour until the
		// next resume resets it.
		mHandler.removeCallbacks(changeBackground);
		mHandler.removeCallbacks(sendDangerRunnable);
		isPlaySound = false;
	}
}

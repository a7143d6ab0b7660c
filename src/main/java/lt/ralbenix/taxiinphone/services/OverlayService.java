/*
 * Runs a floating two-button bar at the bottom of the screen, drawn over other apps, for moving a
 * request through its statuses. Broadcasts drive it: SHOW_BUTTONS sets the status and attaches the
 * bar, HIDE_BUTTONS detaches it, HIDE_PROGRESS clears the busy overlay, and CALLBACK answers a
 * status poll. A button press plays a sound, shows the busy overlay and broadcasts an update or a
 * cancel. If no HIDE_PROGRESS follows, a 15-second timer hides the bar. While the bar is shown,
 * the service asks every 3 seconds whether a request still exists and hides the bar when told none
 * does.
 */
package lt.ralbenix.taxiinphone.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lt.ralbenix.taxiinphone.R;
import lt.ralbenix.taxiinphone.utils.Global;
import lt.ralbenix.taxiinphone.utils.Language;

public class OverlayService extends Service {
	public static String SHOW_BUTTONS = "lt.ralbenix.taxiinphone.SHOW_BUTTONS";
	public static String HIDE_BUTTONS = "lt.ralbenix.taxiinphone.HIDE_BUTTONS";
	public static String HIDE_PROGRESS = "lt.ralbenix.taxiinphone.HIDE_PROGRESS";
	public static String EXTRAS_STATUS = "lt.ralbenix.taxiinphone.extras.status";
	public static String CALLBACK = "lt.ralbenix.taxiinphone.CALLBACK";
	/**
	 * Pause between status polls, in milliseconds.
	 */
	private static long CHECK_DELAY = 3 * 1000;

	private WindowManager.LayoutParams mLayoutParams;
	private WindowManager mWindowManager;
	private RelativeLayout mActionButtons;
	private LinearLayout mProgressLayout;
	private Button greenButton;
	private Button redButton;
	/**
	 * Status from the last SHOW_BUTTONS broadcast; the green button's label, colour and sound
	 * follow it.
	 */
	private int mCurrentStatus;
	private Language language;
	private Handler mHandler;
	/**
	 * Tracks whether mActionButtons is in the window manager, because adding a view twice or
	 * removing one that isn't attached throws.
	 */
	private boolean isAttached;

	/**
	 * Fallback that hides the bar when no HIDE_PROGRESS arrives within 15 seconds of a button
	 * press.
	 */
	private Runnable hideCrashedButtons = new Runnable() {
		@Override
		public void run() {
			hideActionButtons();
		}
	};

	private Runnable checkStatus = new Runnable() {
		@Override
		public void run() {
			// The callback extra names CALLBACK as the action to reply with; mBroadcastReceiver
			// reads the hasRequest extra from that reply.
			Intent i = new Intent("lt.ralbenix.taxiinphone.HAS_REQUEST");
			i.putExtra("lt.ralbenix.taxiinphone.extras.callback", CALLBACK);
			sendBroadcast(i);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		language = Language.loadLanguage(this);
		mHandler = new Handler();
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		DisplayMetrics dm = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(dm);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mActionButtons = (RelativeLayout) inflater.inflate(R.layout.overlay_request, null, false);
		
		greenButton = (Button) mActionButtons.findViewById(R.id.buttonGreen);
		redButton = (Button) mActionButtons.findViewById(R.id.buttonRed);
		mProgressLayout = (LinearLayout) mActionButtons.findViewById(R.id.progress);
		TextView text = (TextView) mActionButtons.findViewById(R.id.refreshingStatus);
		text.setText(language.refreshingStatus);

		greenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plays the sound for the status being shown, then blocks both buttons while the
				// broadcast is handled.
				playSound(mCurrentStatus);
				showProgressLayout();

				Intent intent = new Intent("lt.ralbenix.taxiinphone.UPDATE_REQUEST");
				sendBroadcast(intent);
			}
		});

		redButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playSound(Global.CANCEL_REQUEST);
				showProgressLayout();

				Intent intent = new Intent("lt.ralbenix.taxiinphone.CANCEL_REQUEST");
				sendBroadcast(intent);
			}
		});

		mLayoutParams = new WindowManager.LayoutParams();
		// The bar takes no key focus, and touches outside it pass to the windows below.
		mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		mLayoutParams.format = PixelFormat.TRANSLUCENT;
		// TYPE_SYSTEM_ALERT lets the bar draw over other apps; this needs the system alert window
		// permission.
		mLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		mLayoutParams.gravity = Gravity.BOTTOM;
		mLayoutParams.setTitle("Load Average");
		// Converts 70 dp to pixels; at density 2.0 the bar is 140 px tall.
		mLayoutParams.height = (int) (70 * dm.density);
		mLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

		IntentFilter filter = new IntentFilter();
		filter.addAction(SHOW_BUTTONS);
		filter.addAction(HIDE_BUTTONS);
		filter.addAction(HIDE_PROGRESS);
		filter.addAction(CALLBACK);
		registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed, and that run of
		// onCreate registers the receiver again.
		return START_STICKY;
	}

	public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent myIntent) {
			String action = myIntent.getAction();
			if (action.contentEquals(SHOW_BUTTONS)) {
				mCurrentStatus = myIntent.getIntExtra(OverlayService.EXTRAS_STATUS, Global.UNKNOWN);
				showActionButtons(mCurrentStatus);
			} else if (action.contentEquals(HIDE_BUTTONS)) {
				hideActionButtons();
			} else if (action.contentEquals(HIDE_PROGRESS)) {
				mProgressLayout.setVisibility(View.INVISIBLE);
				// Only the busy overlay is hidden here; the buttons stay unclickable until the
				// next SHOW_BUTTONS makes them clickable again.
				mHandler.removeCallbacks(hideCrashedButtons);
			}else if (action.contentEquals(CALLBACK)) {
				boolean hasRequest = myIntent.getBooleanExtra("lt.ralbenix.taxiinphone.extras.hasRequest", false);
				// A negative reply hides the bar and stops polling; a positive one schedules the
				// next poll, so polling goes on only while replies keep arriving.
				if (!hasRequest) {
					hideActionButtons();
				} else {
					mHandler.postDelayed(checkStatus, CHECK_DELAY);
				}
			}
		}
	};

	private void showActionButtons(int status) {
		try {
			greenButton.setText(RequestService.getNextStatusText(status, language));
			greenButton.setBackgroundResource(getStatusDrawable(status));
			greenButton.setClickable(true);

			refreshNegativeButton(status);
			mProgressLayout.setVisibility(View.INVISIBLE);

			// When the bar is already attached, showing it again only refreshes its labels and
			// colours.
			if (!isAttached) {
				mWindowManager.addView(mActionButtons, mLayoutParams);
			}
			isAttached = true;
			// A new status cancels the 15-second fallback and starts the poll loop.
			mHandler.removeCallbacks(hideCrashedButtons);
			mHandler.postDelayed(checkStatus, CHECK_DELAY);
		} catch (Exception e) {
		}
	}

	private void showProgressLayout() {
		mProgressLayout.setVisibility(View.VISIBLE);
		greenButton.setClickable(false);
		redButton.setClickable(false);

		mHandler.postDelayed(hideCrashedButtons, 15000);
	}

	private static int getStatusDrawable(int currentStatus) {
		// Any status other than the three cases below keeps the red style.
		int drawable = R.drawable.red_button;
		switch (currentStatus) {
		case Global.GO_TO_PASSENGER:
			drawable = R.drawable.blue_button;
			break;
		case Global.TAKE_PASSENGER:
			drawable = R.drawable.yellow_button;
			break;
		case Global.TAKING_REQUESTS:
			drawable = R.drawable.green_button;
			break;
		}
		return drawable;
	}

	private void playSound(int status) {
		// Statuses not listed below play the start sound.
		int mp3 = R.raw.start;
		switch (status) {
		case Global.GO_TO_PASSENGER:
			mp3 = R.raw.start;
			break;
		case Global.TAKE_PASSENGER:
			mp3 = R.raw.client;
			break;
		case Global.WENT_TO_DESTINATION:
			mp3 = R.raw.finish;
			break;
		case Global.FALSE_CALL:
			mp3 = R.raw.decline;
			break;
		case Global.CANCEL_REQUEST:
			mp3 = R.raw.decline;
			break;
		}

		MediaPlayer mp = MediaPlayer.create(OverlayService.this, mp3);
		// Releases the player when playback ends, so a new player can be made for each press.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		mp.start();
	}

	private void hideActionButtons() {
		try {
			if (isAttached) {
				mWindowManager.removeView(mActionButtons);
			}
			isAttached = false;
			// Cancelling both runnables stops the poll loop and the pending fallback, so the bar
			// isn't touched again until the next SHOW_BUTTONS.
			mHandler.removeCallbacks(checkStatus);
			mHandler.removeCallbacks(hideCrashedButtons);
		} catch (Exception e) {
		}
	}

	private void refreshNegativeButton(int currentStatus) {
		if (currentStatus == Global.GO_TO_PASSENGER) {
			redButton.setText(language.fakeCall);
		} else {
			redButton.setText(language.cancel);
		}
		// The red button reads as a false call for GO_TO_PASSENGER and as cancel otherwise, and it
		// is hidden while the status is TAKE_PASSENGER.
		redButton.setVisibility(currentStatus == Global.TAKE_PASSENGER ? View.GONE : View.VISIBLE);
		redButton.setClickable(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaches the bar before unregistering the receiver that onCreate registered.
		hideActionButtons();
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}

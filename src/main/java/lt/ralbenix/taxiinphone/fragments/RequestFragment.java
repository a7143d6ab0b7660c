/*
 * Shows one request call's details and a countdown to its expiry time. setRequestCall supplies the
 * call and the countdown's full span before the view is built. onCreateView fills the labels from
 * the loaded Language and from the call's fields, and keeps the time text and the progress bar.
 * Between onResume and onPause, a handler runnable redraws the countdown every 100 ms until the
 * expiry passes. Saved state carries the call and the span across recreation.
 */
package lt.ralbenix.taxiinphone.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import lt.ralbenix.taxiinphone.R;
import lt.ralbenix.taxiinphone.data.Location;
import lt.ralbenix.taxiinphone.data.RequestCall;
import lt.ralbenix.taxiinphone.services.RequestService;
import lt.ralbenix.taxiinphone.utils.Language;

public class RequestFragment extends Fragment {
	/**
	 * Delay in milliseconds between countdown redraws.
	 */
	private static final long MILIS_TO_REFRESH = 100;
	private static final String STATE_REQUEST = "request", STATE_TIME_LEFT_MAX = "timeLeftMax";
	/**
	 * "HH" gives hours 0–23, so midnight shows as 00:00.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd, MM, yyyy", Locale.getDefault());

	private RequestCall request;
	private boolean isRunning;
	private TextView timeLeftText;
	private ProgressBar progressBar;
	private long timeLeftMax;

	private Runnable refreshTimer = new Runnable() {
		public void run() {
			// isRunning is cleared in onPause, so a run already queued does nothing once the page
			// pauses.
			if (isRunning) {
				long timeLeft = request.expireTime.getTime() - System.currentTimeMillis();
				// Reposting only while time remains ends the loop when expireTime passes, leaving
				// the bar at 0 and the text at zero seconds.
				if (timeLeft <= 0) {
					timeLeft = 0;
				} else {
					mHandler.postDelayed(refreshTimer, MILIS_TO_REFRESH);
				}

				if (progressBar != null) {
					int max = progressBar.getMax();
					// Scales the remaining time to the bar's range: with max 100, a span of 60000
					// ms and 30000 ms left, the bar shows 50.
					int progress = (int) ((float) timeLeft / timeLeftMax * max);
					progressBar.setProgress(progress);
				}
				if (timeLeftText != null) {
					// getTimerString gets whole seconds; integer division drops the rest, so 1999
					// ms shows as 1 second.
					timeLeftText.setText(RequestService.getTimerString(timeLeft / 1000));
				}
			}
		}
	};
	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the fragment, so
	 * refreshTimer runs on that thread.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Must be called before the view is created. timeLeftMax is in milliseconds and is the bar's
	 * full span. A page that the system recreates gets both back from its saved state.
	 */
	public void setRequestCall(RequestCall request, long timeLeftMax) {
		this.request = request;
		this.timeLeftMax = timeLeftMax;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores only when no call has been set yet, so a call handed in by the adapter before
		// onCreate takes priority over saved state.
		if (request == null && savedInstanceState != null) {
			setRequestCall((RequestCall) savedInstanceState.getSerializable(STATE_REQUEST),
					savedInstanceState.getLong(STATE_TIME_LEFT_MAX));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(STATE_REQUEST, request);
		outState.putLong(STATE_TIME_LEFT_MAX, timeLeftMax);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_request, container, false);
		Language language = Language.loadLanguage(getActivity());

		TextView textView;
		textView = (TextView) v.findViewById(R.id.dispatchTitle);
		textView.setText(request.dispatchName);
		textView = (TextView) v.findViewById(R.id.timeLeftTitle);
		textView.setText(language.timeLeft);
		textView = (TextView) v.findViewById(R.id.takePassengerTitle);
		textView.setText(language.takePassenger + ":");
		textView = (TextView) v.findViewById(R.id.commentsTitle);
		textView.setText(language.commentsTitle + ":");
		textView = (TextView) v.findViewById(R.id.passengerMessageTitle);
		textView.setText(language.passengerMessageTitle + ":");
		textView = (TextView) v.findViewById(R.id.additionalInfo);
		textView.setText(language.additionalInfo + ":");

		textView = (TextView) v.findViewById(R.id.takePassengerTime);
		// delayedCallTime and startLocation are read without null checks, so every call shown must
		// have them set.
		textView.setText(timeFormat.format(request.delayedCallTime));
		textView = (TextView) v.findViewById(R.id.takePassengerDate);
		textView.setText(dateFormat.format(request.delayedCallTime));

		textView = (TextView) v.findViewById(R.id.commentsFromDispatch);
		// A missing or empty comment shows language.empty rather than an empty pair of quotes.
		if (request.comment != null && request.comment.length() > 0) {
			textView.setText("\"" + request.comment + "\"");
		} else {
			textView.setText(language.empty);
		}

		textView = (TextView) v.findViewById(R.id.passengerMessage);
		if (request.passengerMessage != null && request.passengerMessage.length() > 0) {
			textView.setText("\"" + request.passengerMessage + "\"");
		} else {
			textView.setText(language.empty);
		}

		textView = (TextView) v.findViewById(R.id.takePassengerFrom);
		// Html.fromHtml renders the label in bold black, followed by the address.
		String from = "<font color=\"#000000\"><b>" + language.from + ": </b></font>" + request.startLocation.address;
		textView.setText(Html.fromHtml(from));

		textView = (TextView) v.findViewById(R.id.takePassengerBetween);
		if (request.midLocations != null) {
			StringBuilder between = new StringBuilder();
			between.append("<font color=\"#000000\"><b>");
			between.append(language.between);
			between.append(": </b></font>");
			
			for (Location location : request.midLocations) {
				between.append(location.address);
				between.append(",<br/>");
			}
			// Trims the separator after the last address, so stops A and B read "A,<br/>B".
			between.setLength(between.length() - ",<br/>".length());
			textView.setText(Html.fromHtml(between.toString()));
		} else {
			textView.setVisibility(View.GONE);
		}

		textView = (TextView) v.findViewById(R.id.takePassengerTo);
		if (request.finishLocation != null) {
			String to = "<font color=\"#000000\"><b>" + language.to + ": </b></font>" + request.finishLocation.address;
			textView.setText(Html.fromHtml(to));
		} else {
			textView.setVisibility(View.GONE);
		}

		// Each flag can only turn its icon on; nothing here hides an icon when the flag is false.
		if (request.extraSeats) {
			v.findViewById(R.id.info_crowd).setVisibility(View.VISIBLE);
		}
		if (request.fitForAnimals) {
			v.findViewById(R.id.info_pets).setVisibility(View.VISIBLE);
		}
		if (request.fitForInvalids) {
			v.findViewById(R.id.info_wheels).setVisibility(View.VISIBLE);
		}
		if (request.roundAbout) {
			v.findViewById(R.id.info_round).setVisibility(View.VISIBLE);
		}
		

		// Kept as fields so refreshTimer can update them on each tick.
		timeLeftText = (TextView) v.findViewById(R.id.timeLeft);
		progressBar = (ProgressBar) v.findViewById(R.id.timeLeftProgress);
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		isRunning = false;
		// Clearing isRunning and removing the pending run stops the loop; the check in onResume
		// keeps a second loop from starting.
		mHandler.removeCallbacks(refreshTimer);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isRunning) {
			isRunning = true;
			mHandler.postDelayed(refreshTimer, MILIS_TO_REFRESH);
		}
	}

	public RequestCall getRequestCall() {
		return request;
	}

}

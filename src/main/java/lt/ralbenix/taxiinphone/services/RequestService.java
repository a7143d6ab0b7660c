/*
 * Runs as a foreground service that keeps a driver's session alive, polls the dispatch server for
 * open calls and moves an accepted call through its status steps. One Handler loop calls
 * makeUpdate, which posts to the calls list or to the coordinates endpoint depending on
 * mCurrentStatus. Each response handler schedules refreshRunnable again, and a watchdog restarts
 * the loop if none does. Overlay broadcasts reach updateRequest, and its statusHandler advances
 * mCurrentStatus while checkRequestStatus polls the accepted call. A 401 reply, a false success
 * flag on the calls poll, or two idle hours ends in logoff.
 */
package lt.ralbenix.taxiinphone.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import lt.ralbenix.taxiinphone.FrameActivity;
import lt.ralbenix.taxiinphone.LoginActivity;
import lt.ralbenix.taxiinphone.R;
import lt.ralbenix.taxiinphone.SplashActivity;
import lt.ralbenix.taxiinphone.data.RequestCall;
import lt.ralbenix.taxiinphone.interfaces.OnUserAction;
import lt.ralbenix.taxiinphone.utils.CallbackSystem;
import lt.ralbenix.taxiinphone.utils.Global;
import lt.ralbenix.taxiinphone.utils.Language;
import lt.ralbenix.taxiinphone.utils.MyLocation;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnUserAction so that CallbackSystem can report user activity, and each report pushes
 * back the idle logout.
 */
public class RequestService extends Service implements OnUserAction{

	/**
	 * Set true by any successful poll. Set false on a network failure or when a coordinates reply
	 * lacks a true success flag.
	 */
	public static boolean isWorking;
	/**
	 * getService returns service only while isRunning is true. logoff clears isRunning before
	 * stopSelf, so the response handlers stop scheduling further polls.
	 */
	private static boolean isRunning = false;
	private static RequestService service = null;
	/**
	 * Base poll interval in milliseconds. Failures wait twice as long and the watchdog three times
	 * as long: 5000, 10000 and 15000 ms.
	 */
	public static long refreshDelay = 5000;
	/**
	 * 2 * 60 * 60 * 1000 = 7,200,000 ms, the time without user action before futureLogOut runs.
	 */
	public static long accessKeyTimeout = 2 * 60 * 60 * 1000;
	public static final String EXTRAS_CALLBACK_ACTION = "lt.ralbenix.taxiinphone.extras.callback";
	public static final String EXTRAS_HAS_REQUEST = "lt.ralbenix.taxiinphone.extras.hasRequest";
	public static final String UPDATE_REQUEST = "lt.ralbenix.taxiinphone.UPDATE_REQUEST";
	public static final String CANCEL_REQUEST = "lt.ralbenix.taxiinphone.CANCEL_REQUEST";
	public static final String HAS_REQUEST = "lt.ralbenix.taxiinphone.HAS_REQUEST";
	/**
	 * Used both as the JSON field that parseRequest reads and as the preferences key that
	 * onDestroy writes.
	 */
	private static final String CALL_ID = "callID";
	/**
	 * Both are counts of seconds, used by getTimerString to split an elapsed time in seconds.
	 */
	private static final int HOURS = 3600;
	private static final int MINUTES = 60;
	public static boolean makingRequest = false;
	/**
	 * Read by checkRequests: while false, new calls bring FrameActivity to the front.
	 */
	public static boolean onTop = false;
	
	/**
	 * In-memory copies of the counters in preferences. The add methods increment this copy rather
	 * than the stored value, so they rely on the matching getter having loaded it first, as
	 * onCreate does.
	 */
	private static int takenCalls;
	private static int canceledCalls;
	private CallbackSystem mCallbackSystem;
	private AsyncHttpClient http;
	private RequestParams params;
	/**
	 * requests holds the calls shown to the driver and is replaced on every poll. toRemove holds
	 * expired calls until the server confirms their cancel.
	 */
	private ArrayList<RequestCall> requests;
	private ArrayList<RequestCall> toRemove;
	/**
	 * mCurrentRequest is null while no call is accepted. mCurrentStatus holds one of the Global
	 * status codes and selects the endpoint makeUpdate uses.
	 */
	private RequestCall mCurrentRequest;
	private int mCurrentStatus;
	private Handler mHandler;
	/**
	 * Formats the time parameter and parses the server's date fields, so both sides must use this
	 * pattern.
	 */
	private static final SimpleDateFormat dateParser = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	/**
	 * gotLocation shifts the newest fix into mPreLastLocation, and the bearing between the two
	 * gives the angle parameter.
	 */
	public Location mLastLocation;
	private Location mPreLastLocation;
	private MyLocation locationManager;
	/**
	 * Passed to startForeground. stopForeground(true) in onDestroy removes the same notification.
	 */
	private int notificationId = 997;
	private Language language;

	/**
	 * Falls back to the current time when no login time is stored, so the timer then reads
	 * 00:00:00.
	 */
	public static long getLoginTime() {
		return Global.prefs.getLong("loginTime", System.currentTimeMillis());
	}

	/**
	 * commit writes synchronously, so the value is on disk before the method returns.
	 */
	public static void setLoginTime() {
		Global.prefs.edit().putLong("loginTime", System.currentTimeMillis())
				.commit();
	}

	public static int getTakenCalls() {
		takenCalls = Global.prefs.getInt("taken_requests", 0);
		return takenCalls;
	}

	public static void addTakenCalls() {
		takenCalls = takenCalls + 1;
		Global.prefs.edit().putInt("taken_requests", takenCalls).commit();
	}

	public static int getCanceledCalls() {
		canceledCalls = Global.prefs.getInt("canceled_requests", 0);
		return canceledCalls;
	}

	public static void addCanceledCalls() {
		canceledCalls = canceledCalls + 1;
		Global.prefs.edit().putInt("canceled_requests", canceledCalls).commit();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("Service", "onCreate");
		language = Language.loadLanguage(this);
		// Global.prefs is assigned here, and every static helper in this class depends on it
		// having been set.
		Global.prefs = getSharedPreferences("lt.ralbenix.taxiinphone.prefs",
				MODE_PRIVATE);
		Global.accessKey = Global.prefs.getString("accessKey", "");
		Global.loginName = Global.prefs.getString("loginName", "");
		Global.telephone = Global.prefs.getString("telephone", "");
		Global.expireTime = Global.prefs.getInt("expire_time", Global.DEFAULT_TIMEOUT);
		getTakenCalls();
		getCanceledCalls();
		isRunning = true;
		service = this;
		// FLAG_NO_CLEAR stops the user from swiping the notification away. Tapping it opens
		// SplashActivity, and startForeground ties the service's priority to it.
		Notification noti = new Notification();
		noti.icon = R.drawable.notification;
		noti.flags = Notification.FLAG_NO_CLEAR;
		noti.contentIntent = PendingIntent.getActivity(this, 22, new Intent(
				this, SplashActivity.class), PendingIntent.FLAG_IMMUTABLE);
		noti.contentView = new RemoteViews(getPackageName(),
				R.layout.notification);
		noti.contentView.setTextViewText(R.id.notificationText,
				language.appRunning);
		startForeground(notificationId, noti);
		requests = new ArrayList<RequestCall>();
		toRemove = new ArrayList<RequestCall>();
		mCallbackSystem = CallbackSystem.getInstance();
		mCallbackSystem.setOnUserAction(this);
		// Starting in TAKING_REQUESTS makes the first makeUpdate poll the calls list.
		mCurrentStatus = Global.TAKING_REQUESTS;
		locationManager = new MyLocation();
		locationManager.setRefreshing(true);
		// The location result arrives later through mLocationResult. Until then the zero
		// placeholders below are sent.
		locationManager.getLocation(this, mLocationResult);
		checkGPSSettings();
		http = new AsyncHttpClient();
		params = new RequestParams();
		// When the Global field is null, the value comes from preferences, with an empty string if
		// that is missing too.
		params.put("loginName",
				Global.loginName != null ? Global.loginName : Global.prefs
						.getString("loginName", ""));
		params.put("accessKey",
				Global.accessKey != null ? Global.accessKey : Global.prefs
						.getString("accessKey", ""));
		// The shared params object is reused for every poll. sendUpdateCall overwrites these
		// fields once a fix exists, and otherwise the last values sent remain.
		params.put("latitude", "0.0");
		params.put("longitude", "0.0");
		params.put("speed", "0");
		params.put("angle", "0");
		params.put("accuracy", "0.0");
		mHandler = new Handler();
		// Arms the two-hour logout timer for the first time.
		onUserAction();
		Intent overlayIntent = new Intent(this, OverlayService.class);
		startService(overlayIntent);
		IntentFilter filter = new IntentFilter();
		filter.addAction(UPDATE_REQUEST);
		filter.addAction(CANCEL_REQUEST);
		filter.addAction(HAS_REQUEST);
		// From API 33 the flag form is used. RECEIVER_NOT_EXPORTED means only this app's own
		// broadcasts are delivered.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, filter);
		}
		// After a restart this restores a call the server still has open. activeRequestHandler
		// passes it to setRequest with the server's status.
		checkIfHasActiveRequest();
		makeUpdate();
	}

	/**
	 * Builds its own client and parameters from the current location, so the shared params used by
	 * the poll loop are not touched.
	 */
	private void checkIfHasActiveRequest() {
		AsyncHttpClient http = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName",
				Global.loginName != null ? Global.loginName : Global.prefs
						.getString("loginName", ""));
		params.put("accessKey",
				Global.accessKey != null ? Global.accessKey : Global.prefs
						.getString("accessKey", ""));
		params.put("latitude", mLastLocation != null ? String
				.valueOf(mLastLocation.getLatitude()) : "0.0");
		params.put("longitude", mLastLocation != null ? String
				.valueOf(mLastLocation.getLongitude()) : "0.0");
		params.put("speed", mLastLocation != null ? String
				.valueOf((int) mLastLocation.getSpeed()) : "0");
		// The bearing from the newest fix toward the previous one, truncated to whole degrees. It
		// stays 0 until two fixes exist.
		float angle = 0;
		if (mPreLastLocation != null) {
			angle = mLastLocation.bearingTo(mPreLastLocation);
		}
		params.put("angle", String.valueOf((int) angle));
		params.put("accuracy", mLastLocation != null ? String
				.valueOf(mLastLocation.getAccuracy()) : "0.0");
		params.put("time", dateParser.format(new Date()));
		http.post("https://dispatch.example/callingnow", params, activeRequestHandler);
	}

	public static RequestService getService() {
		// Returns null after logoff or onDestroy, even while the object still exists.
		return isRunning ? service : null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service can only be started, never bound.
		return null;
	}

	/**
	 * Scheduled by the response handlers after each poll. Because it also checks GPS, the settings
	 * screen reopens every cycle while GPS is off.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			makeUpdate();
			checkGPSSettings();
		}
	};

	/**
	 * sendUpdateCall cancels and reschedules this on every send, so it fires only when 15 s pass
	 * without another send, such as after a non-401 HTTP error that schedules nothing.
	 */
	private Runnable refreshWatchdog = new Runnable() {
		@Override
		public void run() {
			makeUpdate();
			checkGPSSettings();
		}
	};

	private void makeUpdate() {
		// CANCEL_REQUEST counts as taking requests, so after a cancel the loop goes back to
		// fetching calls. Every other status only reports coordinates.
		if (mCurrentStatus == Global.TAKING_REQUESTS || mCurrentStatus == Global.CANCEL_REQUEST) {
			sendUpdateCall("https://dispatch.example/requestcalls", requestHandler);
		} else {
			sendUpdateCall("https://dispatch.example/sendcoordinates",
					coordinatesHandler);
		}
	}

	/**
	 * Posted through mHandler, so listeners run on the thread that created the handler, not in the
	 * HTTP callback.
	 */
	private Runnable callOnNewData = new Runnable() {
		@Override
		public void run() {
			mCallbackSystem.emitOnNewData(requests);
		}
	};

	private Runnable callError = new Runnable() {
		@Override
		public void run() {
			mCallbackSystem.emitOnDataError();
		}
	};

	private Runnable callOnRefreshStart = new Runnable() {
		@Override
		public void run() {
			// No refresh listener is registered when no screen needs one, so the check avoids a
			// null call.
			if (mCallbackSystem.getRefreshListener() != null) {
				mCallbackSystem.getRefreshListener().onRefreshStart();
			}
		}
	};

	private Runnable callOnRefreshFinish = new Runnable() {
		@Override
		public void run() {
			if (mCallbackSystem.getRefreshListener() != null) {
				mCallbackSystem.getRefreshListener().onRefreshFinish();
			}
		}
	};

	private JsonHttpResponseHandler coordinatesHandler = new JsonHttpResponseHandler() {
		@Override
		protected void handleFailureMessage(Throwable throwable, String message) {
			super.handleFailureMessage(throwable, message);
			// A 401 logs off without scheduling another poll, and other HTTP errors schedule
			// nothing either, leaving only the watchdog. Network failures emit an error and retry
			// after 10 s.
			if (throwable instanceof HttpResponseException) {
				HttpResponseException responce = (HttpResponseException) throwable;
				if (responce.getStatusCode() == 401) {
					logoff();
				}
			} else {
				isWorking = false;
				if (isRunning) {
					mHandler.post(callError);
					mHandler.postDelayed(refreshRunnable, refreshDelay * 2);
				}
				mHandler.post(callOnRefreshFinish);
			}
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			Log.i("Request", response.toString());
			// The flag defaults to false when missing. Either way the next poll is scheduled at
			// the base delay.
			boolean isOK = response.optBoolean("success", false);
			if (isOK) {
				isWorking = true;
			} else {
				isWorking = false;
			}
			mHandler.postDelayed(refreshRunnable, refreshDelay);
		}
	};

	/**
	 * The calls endpoint answers with an array of calls, or with an object that reports an error.
	 */
	private JsonHttpResponseHandler requestHandler = new JsonHttpResponseHandler() {
		@Override
		protected void handleFailureMessage(Throwable throwable, String message) {
			super.handleFailureMessage(throwable, message);
			if (throwable instanceof HttpResponseException) {
				HttpResponseException responce = (HttpResponseException) throwable;
				if (responce.getStatusCode() == 401) {
					logoff();
				}
			} else {
				isWorking = false;
				if (isRunning) {
					mHandler.post(callError);
					mHandler.postDelayed(refreshRunnable, refreshDelay * 2);
				}
				mHandler.post(callOnRefreshFinish);
			}
		}

		@Override
		public void onSuccess(JSONArray response) {
			super.onSuccess(response);
			isWorking = true;
			mHandler.post(callOnRefreshStart);
			ArrayList<RequestCall> check = new ArrayList<RequestCall>();
			JSONObject call = null;
			int count = response.length();
			RequestCall request = null;
			for (int i = 0; i < count; i++) {
				try {
					call = response.getJSONObject(i);
					request = parseRequest(call);
					if (request != null
							&& (mCurrentRequest == null || mCurrentRequest.callID != request.callID)) {
						// keep the already known instance of a call if present
						boolean hasInList = false;
						// Only the first entry with a matching callID is kept, even if the old
						// list has several.
						for (int q = 0; q < requests.size(); q++) {
							if (!hasInList) {
								if (requests.get(q).callID == request.callID) {
									hasInList = true;
									check.add(requests.get(q));
								}
							}
						}
						if (!hasInList) {
							check.add(request);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Calls due to expire in less than one second are dropped. For example, an expireTime
			// 800 ms ahead gives 800 < 1000, so that call is removed.
			Date currentTime = new Date();
			toRemove.clear();
			for (int i = 0; i < check.size(); i++) {
				RequestCall iRequest = check.get(i);
				if (iRequest.expireTime.getTime() - currentTime.getTime() < 1000) {
					toRemove.add(iRequest);
					// The index steps back because remove shifts the next element into slot i,
					// which would otherwise be skipped.
					check.remove(i);
					i--;
				}
			}
			// Each expired call gets a cancel post. removeHandler takes it out of toRemove only
			// when the server confirms.
			for (RequestCall one : toRemove) {
				removeRequest(one);
			}
			requests = check;
			if (isRunning) {
				mHandler.post(callOnNewData);
				mHandler.postDelayed(refreshRunnable, refreshDelay);
				// Runs after the list is replaced, so FrameActivity opens on the same calls that
				// listeners just received.
				checkRequests(check);
			}
		};

		
		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			Log.i("Request", response.toString());
			// The flag defaults to true, so an object without it counts as a transient error and
			// is retried after 10 s. Only an explicit false ends the session.
			boolean connected = response.optBoolean("success", true);
			if (!connected){
				logoff();
			} else {
				if (isRunning) {
					mHandler.post(callError);
					mHandler.postDelayed(refreshRunnable, refreshDelay * 2);
				}	
			}
		}
	};

	private void checkRequests(ArrayList<RequestCall> check) {
		// Opens the call list only when the driver is free, at least one call exists and no screen
		// is marked on top. After a cancel the status stays CANCEL_REQUEST, so the list refreshes
		// without opening until setRequest sets a new status.
		if (mCurrentStatus == Global.TAKING_REQUESTS && check != null
				&& check.size() > 0) {
			if (!onTop) {
				Intent intentOpen = new Intent(this, FrameActivity.class);
				intentOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intentOpen);
			}
		}
	}

	/**
	 * lastParams is what retrySendStatus resends. retryTimes is set to 3 by each broadcast and
	 * counts down on each failure.
	 */
	private RequestParams lastParams;
	private int retryTimes = 0;

	/**
	 * With toProcess true it sends the next status but leaves mCurrentStatus unchanged until
	 * statusHandler succeeds. With false it cancels locally at once and reports FALSE_CALL if the
	 * driver was still heading to the passenger.
	 */
	private void updateRequest(boolean toProcess) {
		AsyncHttpClient http = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName",
				Global.loginName != null ? Global.loginName : Global.prefs
						.getString("loginName", ""));
		params.put("accessKey",
				Global.accessKey != null ? Global.accessKey : Global.prefs
						.getString("accessKey", ""));
		// Without an accepted call nothing is posted.
		if (mCurrentRequest == null) {
			return;
		}
		params.put("callID", String.valueOf(mCurrentRequest.callID));
		int send = 0;
		if (toProcess) {
			// For example, GO_TO_PASSENGER gives TAKE_PASSENGER, which is sent as the status and
			// plays the client sound.
			send = getNextStatus(mCurrentStatus);
			playSound(send);
			params.put("status", String.valueOf(send));
		} else {
			playSound(Global.CANCEL_REQUEST);
			if (mCurrentStatus == Global.GO_TO_PASSENGER) {
				params.put("status", String.valueOf(Global.FALSE_CALL));
			} else {
				params.put("status", String.valueOf(Global.CANCEL_REQUEST));
			}
			// The local cancel happens before the server answers. emitCancel receives 2 here and 1
			// where the server reports the call gone, so listeners can tell the two sources apart.
			cancelRequest();
			mCallbackSystem.emitCancel(2);
		}
		lastParams = params;
		http.post("https://dispatch.example/updatecall", params, statusHandler);

	}

	/**
	 * Keeps its own Handler so that pending retries can be cancelled on success without touching
	 * the poll loop.
	 */
	private JsonHttpResponseHandler statusHandler = new JsonHttpResponseHandler() {
		private Handler handler = new Handler();

		private Runnable retrySendStatus = new Runnable() {

			@Override
			public void run() {
				// A cancel has already cleared the call, so the same post is sent again.
				http.post("https://dispatch.example/updatecall", lastParams, statusHandler);
			}
		};

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			boolean isOK = response.optBoolean("success", false);
			// After a cancel the status is already CANCEL_REQUEST, so only the counter and polling
			// stop. Otherwise the instance getNextStatus advances the state. Reaching
			// WENT_TO_DESTINATION advances once more to TAKING_REQUESTS: for example,
			// TAKE_PASSENGER becomes WENT_TO_DESTINATION and then TAKING_REQUESTS, the trip is
			// counted, and listeners get TAKING_REQUESTS with a null request.
			if (isOK) {
				handler.removeCallbacks(retrySendStatus);
				int send = getCurrentStatus();
				if (send == Global.CANCEL_REQUEST || send == Global.FALSE_CALL) {
					addCanceledCalls();
					mHandler.removeCallbacks(checkRequestStatus);
				} else {
					send = getNextStatus();
					if (send == Global.WENT_TO_DESTINATION) {
						send = getNextStatus();
						addTakenCalls();
						mHandler.removeCallbacks(checkRequestStatus);
						mCurrentRequest = null;
						hideActionButtons();
					} else {
						showActionButtons(send);
					}
					mCallbackSystem.emitNewStatus(send, mCurrentRequest);
				}
			}
			// Runs on any object reply, so the progress bar hides even when success is false.
			hideProgressBar();
		};

		@Override
		protected void handleFailureMessage(Throwable throwable, String message) {
			// With retryTimes at 3, failures one to three each schedule a resend 5 s later,
			// counting 3 to 2 to 1 to 0. The fourth failure shows the toast, so four attempts are
			// made in total.
			if (retryTimes == 0) {
				hideProgressBar();
				Toast.makeText(RequestService.this,
						language.unableToReachServer, Toast.LENGTH_LONG).show();
			} else {
				retryTimes--;
				handler.postDelayed(retrySendStatus, refreshDelay);
			}
			super.handleFailureMessage(throwable, message);
		};

	};

	/**
	 * Reports an expired call to the server as cancelled, with its own client so the poll loop's
	 * parameters stay untouched.
	 */
	private void removeRequest(RequestCall one) {
		Log.i("Taxi", "REMOVING");
		AsyncHttpClient http = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName",
				Global.loginName != null ? Global.loginName : Global.prefs
						.getString("loginName", ""));
		params.put("accessKey",
				Global.accessKey != null ? Global.accessKey : Global.prefs
						.getString("accessKey", ""));
		params.put("callID", String.valueOf(one.callID));
		params.put("status", String.valueOf(Global.CANCEL_REQUEST));
		http.post("https://dispatch.example/updatecall", params, removeHandler);
	}

	private JsonHttpResponseHandler removeHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			boolean isOK = response.optBoolean("success", false);
			try {
				if (isOK) {
					// The server echoes the callID. Each matching entry leaves toRemove and adds
					// one to the cancelled counter, and a missing field is only logged.
					int callId = response.getInt(CALL_ID);
					for (int i = 0; i < toRemove.size(); i++) {
						if (toRemove.get(i).callID == callId) {
							toRemove.remove(i);
							addCanceledCalls();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * Advances mCurrentStatus and applies its side effects: finishing a trip clears the call and
	 * hides the buttons, and starting one shows them.
	 */
	private int getNextStatus() {
		mCurrentStatus = getNextStatus(mCurrentStatus);
		if (mCurrentStatus == Global.TAKING_REQUESTS) {
			mCurrentRequest = null;
			hideActionButtons();
		} else if (mCurrentStatus == Global.GO_TO_PASSENGER) {
			showActionButtons(mCurrentStatus);
		}
		return mCurrentStatus;
	}

	// status sequence: 0 -> 2 -> 3 -> 4 -> 0, anything else is unknown
	private static int getNextStatus(int status) {
		// CANCEL_REQUEST and FALSE_CALL also map to UNKNOWN, which is why statusHandler handles
		// those two before advancing.
		int newStatus = Global.UNKNOWN;
		switch (status) {
		case Global.TAKING_REQUESTS:
			newStatus = Global.GO_TO_PASSENGER;
			break;
		case Global.GO_TO_PASSENGER:
			newStatus = Global.TAKE_PASSENGER;
			break;
		case Global.TAKE_PASSENGER:
			newStatus = Global.WENT_TO_DESTINATION;
			break;
		case Global.WENT_TO_DESTINATION:
			newStatus = Global.TAKING_REQUESTS;
			break;
		}
		return newStatus;
	}

	/**
	 * Gives the label for the step after the given one. For example, GO_TO_PASSENGER gives
	 * takePassenger, and an unknown status gives lang.unknown.
	 */
	public static String getNextStatusText(int status, Language lang) {
		int newStatus = getNextStatus(status);
		String result = null;
		switch (newStatus) {
		case Global.TAKING_REQUESTS:
			result = lang.takeRequest;
			break;
		case Global.GO_TO_PASSENGER:
			result = lang.goToPassenger;
			break;
		case Global.TAKE_PASSENGER:
			result = lang.takePassenger;
			break;
		case Global.WENT_TO_DESTINATION:
			result = lang.wentToDestination;
			break;
		default:
			result = lang.unknown;
		}
		return result;
	}

	private void playSound(int status) {
		// Statuses not listed, such as TAKING_REQUESTS, keep the start sound.
		int resId = R.raw.start;
		switch (status) {
		case Global.GO_TO_PASSENGER:
			resId = R.raw.start;
			break;
		case Global.TAKE_PASSENGER:
			resId = R.raw.client;
			break;
		case Global.WENT_TO_DESTINATION:
			resId = R.raw.finish;
			break;
		case Global.FALSE_CALL:
			resId = R.raw.decline;
			break;
		case Global.CANCEL_REQUEST:
			resId = R.raw.decline;
			break;
		}

		MediaPlayer sound = MediaPlayer.create(this, resId);
		// Each call creates its own MediaPlayer and releases it when playback ends, so overlapping
		// sounds don't share state.
		sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		sound.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mCallbackSystem.setOnUserAction(null);
		hideActionButtons();
		isRunning = false;
		service = null;
		stopForeground(true);
		locationManager.stopLocating();
		if (mCallbackSystem.getFinishCall() != null) {
			mCallbackSystem.getFinishCall().onActFinish();
		}
		mHandler.removeCallbacks(refreshWatchdog);
		mHandler.removeCallbacks(refreshRunnable);
		mHandler.removeCallbacks(futureLogOut);
		mHandler.removeCallbacks(checkRequestStatus);
		if (mCurrentRequest != null) {
			Global.prefs.edit().putInt(CALL_ID, mCurrentRequest.callID).commit();
		}
		unregisterReceiver(mBroadcastReceiver);
	}

	public RequestCall getRequest() {
		return mCurrentRequest;
	}

	/**
	 * A newly taken call starts in GO_TO_PASSENGER.
	 */
	public void setRequest(RequestCall request) {
		this.setRequest(request, Global.GO_TO_PASSENGER);
	}

	/**
	 * Also used by activeRequestHandler with the server's status. It drops the first list entry
	 * with the same ID, notifies listeners, and starts polling the call's state at once.
	 */
	public void setRequest(RequestCall request, int currentStatus) {
		mCurrentRequest = request;
		mCurrentStatus = currentStatus;
		showActionButtons(mCurrentStatus);
		for (int x = 0; x < requests.size(); x++) {
			if (requests.get(x).callID == request.callID) {
				requests.remove(x);
				break;
			}
		}
		mCallbackSystem.emitOnNewData(requests);
		mCallbackSystem.emitNewStatus(mCurrentStatus, mCurrentRequest);
		mHandler.post(checkRequestStatus);
	}

	private void showActionButtons(int status) {
		// OverlayService draws the buttons, so this service only broadcasts the status.
		Intent showButtons = new Intent(OverlayService.SHOW_BUTTONS);
		showButtons.putExtra(OverlayService.EXTRAS_STATUS, status);
		sendBroadcast(showButtons);
	}

	private void hideActionButtons() {
		Intent hideButtons = new Intent(OverlayService.HIDE_BUTTONS);
		sendBroadcast(hideButtons);
	}

	private void hideProgressBar() {
		Intent hideButtons = new Intent(OverlayService.HIDE_PROGRESS);
		sendBroadcast(hideButtons);
	}

	public void cancelRequest() {
		// Setting CANCEL_REQUEST sends makeUpdate back to polling calls and lets statusHandler
		// recognise the cancel.
		mCurrentRequest = null;
		mCurrentStatus = Global.CANCEL_REQUEST;
		hideActionButtons();
	}

	public int getCurrentStatus() {
		return mCurrentStatus;
	}

	/**
	 * run posts nothing once mCurrentRequest is null. The next check is scheduled by
	 * checkRequestHandler.onStart when a request begins, so the chain repeats every 5 s until
	 * removeCallbacks or the call clears.
	 */
	private Runnable checkRequestStatus = new Runnable() {

		@Override
		public void run() {
			if (mCurrentRequest != null) {
				AsyncHttpClient http = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put(
						"loginName",
						Global.loginName != null ? Global.loginName
								: Global.prefs.getString("loginName", ""));
				params.put(
						"accessKey",
						Global.accessKey != null ? Global.accessKey
								: Global.prefs.getString("accessKey", ""));
				params.put("callid", String.valueOf(mCurrentRequest.callID));
				http.post("https://dispatch.example/sendstatus", params,
						checkRequestHandler);
			}
		}
	};
	
	private Runnable futureLogOut = new Runnable() {
		
		@Override
		public void run() {
			logoff();
		}
	};
	
	private JsonHttpResponseHandler checkRequestHandler = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			Log.i("Taxi",response.toString());
			try {
				// Any status other than STATUS_OK means the server no longer has the call for this
				// driver. A missing status field throws, is logged, and changes nothing.
				int status = response.getInt("status");
				// A late answer, after the call was cancelled or finished, changes nothing.
				if (status != Global.STATUS_OK && mCurrentRequest != null) {
					playSound(Global.CANCEL_REQUEST);
					cancelRequest();
					addCanceledCalls();
					mCallbackSystem.emitCancel(1);
					mHandler.removeCallbacks(checkRequestStatus);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			mHandler.postDelayed(checkRequestStatus, refreshDelay);
		}

	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		return START_STICKY;
	}

	private void sendUpdateCall(String url, AsyncHttpResponseHandler handler) {
		// Refreshes the time and location in the shared params before each post. Without a fix,
		// the earlier values are sent again.
		Date currentTime = new Date();
		params.put("time", dateParser.format(currentTime));
		if (mLastLocation != null) {
			params.put("latitude", String.valueOf(mLastLocation.getLatitude()));
			params.put("longitude",
					String.valueOf(mLastLocation.getLongitude()));
			params.put("speed", String.valueOf((int) mLastLocation.getSpeed()));
			float angle = 0;
			if (mPreLastLocation != null) {
				angle = mLastLocation.bearingTo(mPreLastLocation);
			}
			params.put("angle", String.valueOf((int) angle));
			params.put("accuracy",
					String.valueOf(mLastLocation.getAccuracy()));
		}
		http.post(this, url, params, handler);
		// Each send pushes the watchdog 15 s ahead, so it fires only when sends stop.
		mHandler.removeCallbacks(refreshWatchdog);
		mHandler.postDelayed(refreshWatchdog, refreshDelay * 3);
	}

	@Override
	public void onUserAction() {
		mHandler.removeCallbacks(futureLogOut);
		mHandler.postDelayed(futureLogOut, accessKeyTimeout);
	}

	private MyLocation.LocationResult mLocationResult = new MyLocation.LocationResult() {
		@Override
		public void gotLocation(Location location) {
			// Null results are ignored, so the previous fixes stay in place.
			if (location != null) {
				mPreLastLocation = mLastLocation;
				mLastLocation = location;
			}
		}
	};

	public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.contentEquals(UPDATE_REQUEST)) {
				retryTimes = 3;
				updateRequest(true);
				onUserAction();
			} else if (action.contentEquals(CANCEL_REQUEST)) {
				retryTimes = 3;
				updateRequest(false);
				onUserAction();
			} else if (action.contentEquals(HAS_REQUEST)) {
				String callbackAction = intent
						.getStringExtra(EXTRAS_CALLBACK_ACTION);
				if (callbackAction != null) {
					Intent response = new Intent(callbackAction);
					response.putExtra(EXTRAS_HAS_REQUEST,
							mCurrentRequest != null);
					sendBroadcast(response);
				}
			}
		}
	};

	
	/**
	 * Shows a toast and opens the location settings whenever the GPS provider is off. It runs at
	 * start and on every refresh cycle.
	 */
	private void checkGPSSettings() {
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		boolean gpsEnabled = manager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!gpsEnabled) {
			Toast.makeText(this, language.turnOnGPS, Toast.LENGTH_SHORT).show();
			Intent gpsOptionsIntent = new Intent(
					android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			gpsOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(gpsOptionsIntent);
		}
	}

	/**
	 * The server may send one call as an object or several as an array. Only the first call that
	 * parses is restored, with its status.
	 */
	private JsonHttpResponseHandler activeRequestHandler = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			try {
				RequestCall request = parseRequest(response);
				int status = response.getInt("status");
				if (request != null) {
					setRequest(request, status);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onSuccess(JSONArray response) {
			super.onSuccess(response);
			JSONObject call = null;
			int count = response.length();
			RequestCall request = null;
			int status;
			for (int i = 0; i < count; i++) {
				try {
					call = response.getJSONObject(i);
					request = parseRequest(call);
					// A missing status field throws, so that entry is skipped and the loop tries
					// the next one.
					status = call.getInt("status");
					if (request != null) {
						setRequest(request, status);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		@Override
		protected void handleFailureMessage(Throwable throwable, String message) {
			super.handleFailureMessage(throwable, message);
			if (throwable instanceof HttpResponseException) {
				HttpResponseException responce = (HttpResponseException) throwable;
				if (responce.getStatusCode() == 401) {
					logoff();
				}
			}
		}

		@Override
		public void onStart() {
			super.onStart();
		};
	};

	/**
	 * A missing required field makes the whole call null. An unparsable delayedCallTime or timeout
	 * leaves that field unset. Bad finish or mid-point data sets those parts to null. expireTime
	 * is the timeout plus Global.expireTime seconds: for example, 12:00:00 with 60 gives 12:01:00.
	 */
	private RequestCall parseRequest(JSONObject call) {
		int duration = Global.expireTime;
		JSONObject object = null;
		RequestCall request = null;
		try {
			request = new RequestCall();
			request.callID = call.getInt(CALL_ID);
			request.comment = call.getString("comment");
			request.dispatchName = call.getString("dispatchName");
			request.extraSeats = call.getBoolean("extraSeats");
			request.fitForAnimals = call.getBoolean("fitForAnimals");
			request.fitForInvalids = call.getBoolean("fitForInvalids");
			request.passengerMessage = call.getString("passengerMessage");
			request.roundAbout = call.getBoolean("roundAbout");
			try {
				request.delayedCallTime = dateParser.parse(call
						.getString("delayedCallTime"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			try {
				Calendar toTime = Calendar.getInstance();
				toTime.setTime(dateParser.parse(call.getString("timeout")));
				toTime.add(Calendar.SECOND, duration);
				request.expireTime = toTime.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			request.finishLocation = new lt.ralbenix.taxiinphone.data.Location();
			try {
				request.finishLocation.address = call.getString("finishAddress");
				request.finishLocation.latitude = call
						.getDouble("finishLatitude");
				request.finishLocation.longitude = call
						.getDouble("finishLongitude");
			} catch (Exception e) {
				request.finishLocation = null;
			}
			request.startLocation = new lt.ralbenix.taxiinphone.data.Location();
			request.startLocation.address = call.getString("startAddress");
			request.startLocation.latitude = call.getDouble("startLatitude");
			request.startLocation.longitude = call.getDouble("startLongitude");
			JSONArray points = call.getJSONArray("midPoints");
			int pointCount = points.length();
			// Mid points are all or nothing: an empty array or any bad point leaves midLocations
			// null.
			if (pointCount > 0) {
				try {
					request.midLocations = new lt.ralbenix.taxiinphone.data.Location[pointCount];
					for (int p = 0; p < pointCount; p++) {
						object = points.getJSONObject(p);
						request.midLocations[p] = new lt.ralbenix.taxiinphone.data.Location();
						request.midLocations[p].address = object
								.getString("midAddress");
						request.midLocations[p].latitude = object
								.getDouble("midLatitude");
						request.midLocations[p].longitude = object
								.getDouble("midLongitude");
					}
				} catch (Exception e) {
					request.midLocations = null;
				}
			} else {
				request.midLocations = null;
			}
		} catch (Exception e) {
			request = null;
			e.printStackTrace();
		}
		return request;
	}

	private void logoff() {
		// Clearing every preference also wipes the credentials, the counters and the login time,
		// so the next session starts from zero.
		Global.prefs.edit().clear().commit();
		// isRunning goes false before the activity starts, so pending handlers stop scheduling
		// polls.
		isRunning = false;
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("lt.ralbenix.taxiinphone.extras.message",
				language.sessionTimeOut);
		startActivity(intent);
		RequestService.this.stopSelf();
	}

	public static String getTimerString() {
		// Elapsed seconds since login, taken from the stored login time.
		long timePassed = (System.currentTimeMillis() - getLoginTime()) / 1000;
		return getTimerString(timePassed);
	}

	/**
	 * For example, 3725 s gives 3725 / 3600 = 1 hour, 125 / 60 = 2 minutes and 5 seconds, so
	 * "01:02:05". Hours are not capped, so 100 hours prints "100".
	 */
	public static String getTimerString(long timePassed) {
		long hours = timePassed / HOURS;
		long minutes = timePassed % HOURS / MINUTES;
		long seconds = timePassed % MINUTES;
		return new StringBuilder().append(checkTimeElement(hours)).append(":")
				.append(checkTimeElement(minutes)).append(":")
				.append(checkTimeElement(seconds)).toString();
	}

	private static String checkTimeElement(long timeElement) {
		// Pads values under 10 with one leading zero, so 7 becomes "07" and 12 stays "12".
		return (timeElement < 10) ? ("0" + timeElement) : String
				.valueOf(timeElement);
	}
}

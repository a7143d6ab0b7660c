/*
 * Shows pending taxi call requests as swipeable pages, each with accept and decline buttons and a
 * row of page numbers, and shows a clock instead when no call is pending. New calls arrive through
 * onNewData once the activity has registered with CallbackSystem in onResume. A button press plays
 * a sound and posts the call's new status to the server. acceptHandler or removeHandler then
 * removes the answered call from the adapter and resyncs the number row and the clock. After that,
 * an accepted call goes to RequestService, and a removed one is reported through
 * RequestService.addCanceledCalls.
 */
package lt.ralbenix.taxiinphone;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import lt.ralbenix.taxiinphone.adapters.RequestAdapter;
import lt.ralbenix.taxiinphone.data.RequestCall;
import lt.ralbenix.taxiinphone.interfaces.OnDataListener;
import lt.ralbenix.taxiinphone.services.RequestService;
import lt.ralbenix.taxiinphone.utils.CallbackSystem;
import lt.ralbenix.taxiinphone.utils.Global;
import lt.ralbenix.taxiinphone.utils.Language;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;

public class CallOutActivity extends FragmentActivity implements OnDataListener {

	/**
	 * Shared by every instance; the 24-hour pattern gives text such as 14:05.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	private TextView clockTime;
	private TextView clockDate;
	private View clock, actionButtons;
	private Button greenButton, redButton;
	/**
	 * True from onResume to onPause; while false, setTimeRunnable stops rescheduling itself.
	 */
	private boolean isVisible;
	/**
	 * True from onStart to onStop; new data and the refusal dialog are ignored while it is false.
	 */
	private boolean isActive;
	private Handler mHandler;
	private Runnable setTimeRunnable = new Runnable() {

		@Override
		public void run() {
			Date date = new Date();
			CallOutActivity.this.clockTime.setText(timeFormat.format(date));
			// Date.getYear counts from 1900, hence the +1900; getDay and getMonth are zero-based,
			// so they index the language's name arrays directly.
			CallOutActivity.this.clockDate.setText(getDateDay(date.getDay())+", "+getDateMonth(date.getMonth())+" "+date.getDate()+", "+(date.getYear()+1900));
			if (isVisible) {
				// This self-posting keeps the clock ticking each second; after pausing, the chain
				// ends and onResume starts a new one.
				CallOutActivity.this.mHandler.postDelayed(CallOutActivity.this.setTimeRunnable, 1000);
			}
		}
	};
	private RequestAdapter mAdapter;
	private ViewPager mPager;
	private ProgressDialog progress;
	private LinearLayout pagerNumbers;
	/**
	 * Index of the page shown; the buttons act on the call at this index.
	 */
	private int currentPage;
	/**
	 * Index of the number view highlighted last, or -1 when none has been highlighted yet.
	 */
	private int lastCurrentPage;
	private LayoutInflater inflater;
	private Language language;
	
    /**
     * Answers to decline requests; on success it removes the call named by the answer's callID,
     * not necessarily the page on screen.
     */
    private JsonHttpResponseHandler removeHandler = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(JSONObject obj) {
			super.onSuccess(obj);
			Log.i("Response", obj.toString());
			if (obj.optBoolean("success", false)) {
				int callId = Integer.parseInt(obj.optString("callID", "-1"));
				RequestCall requestCall = mAdapter.removeRequestCallByCallId(callId);
				refreshPagerNumbers();
            	checkClock();
            	// Reports the cancellation only when the adapter actually held a call with that
            	// id.
            	if (requestCall != null) RequestService.addCanceledCalls();
			}
		}
    	
    };
    private JsonHttpResponseHandler acceptHandler = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(JSONObject obj) {
			super.onSuccess(obj);
			Log.i("Response", obj.toString());
			// Both flags must be true. Otherwise the user is told the call went to someone else,
			// and the refused call, named by the answer's callID, is declined through
			// removeHandler.
			int callId = Integer.parseInt(obj.optString("callID", "-1"));
			if (obj.optBoolean("assignedCall", false) && obj.optBoolean("success", false)) {
				RequestCall requestCall = mAdapter.removeRequestCallByCallId(callId);
				refreshPagerNumbers();
				checkClock();
				// The accepted call is handed to the running RequestService.
				if (requestCall != null) RequestService.getService().setRequest(requestCall);
			} else {
				// The dialog and the follow-up decline happen only while the activity is started.
				if (isActive) {
					AlertDialog.Builder b = new AlertDialog.Builder(CallOutActivity.this);
					b.setMessage(language.assignedToOther);
					b.setCancelable(true);
					b.setNeutralButton(language.close, null);
					b.create().show();
					
					for (RequestCall call : mAdapter.getAllRequestCall()) {
						if (call.callID == callId) {
							updateRequest(call, false, removeHandler);
							break;
						}
					}
				}
			}
		}
		
		@Override
    	protected void handleFailureMessage(Throwable throwable, String message) {
    		super.handleFailureMessage(throwable, message);
    		if (throwable instanceof HttpResponseException) {
    			HttpResponseException exception = (HttpResponseException) throwable;
    			switch (exception.getStatusCode()) {
    			case 401:
    				break;
    			}
    		}
    	}
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_callouts);
		
		language = Language.loadLanguage(this);
		
		// Nothing is highlighted at first, so refreshPagerNumbers has no old view to reset.
		currentPage = 0;
		lastCurrentPage = -1;
		
		clockTime = (TextView) findViewById(R.id.clockTime);
		clockDate = (TextView) findViewById(R.id.clockDate);
		clock = findViewById(R.id.clock);
		actionButtons = findViewById(R.id.action_buttons);
		greenButton = (Button) findViewById(R.id.buttonGreen);
		redButton = (Button) findViewById(R.id.buttonRed);
		
		mHandler = new Handler();
		
		mPager = (ViewPager) findViewById(R.id.pager);
		
		mAdapter = new RequestAdapter(getSupportFragmentManager());
		
		progress = new ProgressDialog(this);
		
		pagerNumbers = (LinearLayout) findViewById(R.id.pagerNumbers);
		
		inflater = getLayoutInflater();
		
		// Buttons start hidden; checkClock in onResume shows them once the adapter holds calls.
		greenButton.setVisibility(View.GONE);
		greenButton.setText(language.takeRequest);
		redButton.setVisibility(View.GONE);
		redButton.setText(language.cancel);
		actionButtons.setVisibility(View.GONE);
		
		TextView text = (TextView) findViewById(R.id.noCallOuts);
		text.setText(language.noCallOuts);
		
		greenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// currentPage follows onPageSelected and refreshPagerNumbers, so the button
				// answers the call on screen.
				RequestCall call = mAdapter.getRequestCall(currentPage);
				updateRequest(call, true, acceptHandler);
			}
		});
		redButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RequestCall call = mAdapter.getRequestCall(currentPage);
				updateRequest(call, false, removeHandler);
			}
		});
		
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int scrollState) {			
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {			
			}

			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				refreshPagerNumbers();
			}
			
		});
		
		progress.setMessage(language.sendingData);
		progress.setIndeterminate(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isVisible = true;
        // Makes this activity receive onNewData; the data is dropped unless the activity is
        // started.
        CallbackSystem.getInstance().addNewDataListener(this);
		// Posted at once so the clock is correct as soon as the screen appears.
		mHandler.post(setTimeRunnable);
		checkClock();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		isActive = true;
	}

	
	@Override
	public void onStop() {
		super.onStop();
		isActive = false;
	}
	
	/**
	 * Posts the login name, access key, call id and status, with null credentials sent as empty
	 * strings. The matching sound starts before the request, and its player releases itself when
	 * playback ends. The handler passed in decides what happens with the answer.
	 */
	private void updateRequest(RequestCall call, boolean accept, AsyncHttpResponseHandler handler) {
		AsyncHttpClient http = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName", Global.loginName!= null ? Global.loginName : "");
		params.put("accessKey", Global.accessKey != null ? Global.accessKey : "");
		params.put("callID", String.valueOf(call.callID));
		// status 2 accepts the call, 6 declines it
		params.put("status", String.valueOf(accept ? Global.GO_TO_PASSENGER : Global.CANCEL_REQUEST));
		
		MediaPlayer mp = MediaPlayer.create(this, accept ? R.raw.start : R.raw.decline);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()  {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
			
		});
		mp.start();
		
		http.post("https://taxi-dispatch.example/updatecall", params, handler);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isVisible = false;
	}
	
	private void checkClock() {
		// Either the pager and buttons or the clock are shown; INVISIBLE keeps the clock's and
		// pager's layout space, while GONE collapses the buttons.
		if (mAdapter.getCount() > 0) {
			clock.setVisibility(View.INVISIBLE);
			mPager.setVisibility(View.VISIBLE);
			greenButton.setVisibility(View.VISIBLE);
			redButton.setVisibility(View.VISIBLE);
			actionButtons.setVisibility(View.VISIBLE);
		} else {
			clock.setVisibility(View.VISIBLE);
			mPager.setVisibility(View.INVISIBLE);
			greenButton.setVisibility(View.GONE);
			redButton.setVisibility(View.GONE);
			actionButtons.setVisibility(View.GONE);
		}
	}
	
	public String getDateDay(int day) {
		return day <= language.days.length && day >= 0 ? language.days[day] : "";
	}
	
	public String getDateMonth(int month) {
		return month >= 0 && month <= language.months.length ? language.months[month] : "";
	}

	@Override
	public void onNewData(ArrayList<RequestCall> requests) {
		// Calls that arrive while the activity is stopped are not queued.
		if (isActive) {
			mAdapter.addRequestCalls(requests);
			refreshPagerNumbers();
			checkClock();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// When hosted inside a parent activity, the parent builds the menu.
		if (getParent() != null) {
			return getParent().onCreateOptionsMenu(menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Brings the number row to one view per adapter page by trimming from the end or appending.
	 * The first view uses its own layout labeled 1, and each later one is labeled with its
	 * position plus one, so the third reads 3. Then it moves the active background from the old
	 * page to the pager's current item.
	 */
	private void refreshPagerNumbers() {
		if (pagerNumbers.getChildCount() != mAdapter.getCount()) {
			while (pagerNumbers.getChildCount() > mAdapter.getCount()) {
				pagerNumbers.removeViewAt(pagerNumbers.getChildCount()-1);
			}
			while (pagerNumbers.getChildCount() < mAdapter.getCount()) {
				View v = null;
				if (pagerNumbers.getChildCount() == 0) {
					v = inflater.inflate(R.layout.component_first_number, null, false);
					TextView number = (TextView) v.findViewById(R.id.number);
					number.setText(String.valueOf(1));
				} else {
					v = inflater.inflate(R.layout.component_number, null, false);
					TextView number = (TextView) v.findViewById(R.id.number);
					number.setText(String.valueOf(pagerNumbers.getChildCount()+1));
				}
				pagerNumbers.addView(v);
			}
		}
		// Checked against the child count because removals may have dropped the old highlighted
		// index.
		if (lastCurrentPage != -1 && pagerNumbers.getChildCount() > lastCurrentPage) {
			View v = pagerNumbers.getChildAt(lastCurrentPage);
			TextView number = (TextView) v.findViewById(R.id.number);
			number.setBackgroundResource(R.drawable.pager_normal);
		}
		// Re-read from the pager, since removing a page can shift the current item.
		currentPage = mPager.getCurrentItem();
		if (pagerNumbers.getChildCount() > currentPage) {
			View v = pagerNumbers.getChildAt(currentPage);
			TextView number = (TextView) v.findViewById(R.id.number);
			number.setBackgroundResource(R.drawable.pager_active);
			lastCurrentPage = currentPage;
		}
	}

	@Override
	public void onError() {		
	}

}

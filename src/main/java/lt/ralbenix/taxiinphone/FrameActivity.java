/*
 * Hosts the logged-in driver's screen: four tabs (call-out list, map, dispatcher call, danger) and
 * a header with a session timer and taken/canceled call counters. The header is refreshed once a
 * second while the activity is in front. In onResume the activity registers with the
 * CallbackSystem singleton and then receives status, data, refresh and finish events. Status
 * changes rebuild every tab so that the first tab shows either the request list (CallOutActivity)
 * or the active request (RequestActivity). onResume and onPause must stay paired, because together
 * they toggle RequestService.onTop, the timer loop and a full wake lock.
 */
package lt.ralbenix.taxiinphone;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;

import lt.ralbenix.taxiinphone.data.RequestCall;
import lt.ralbenix.taxiinphone.interfaces.OnDataListener;
import lt.ralbenix.taxiinphone.interfaces.OnFinishCall;
import lt.ralbenix.taxiinphone.interfaces.OnRefreshListener;
import lt.ralbenix.taxiinphone.interfaces.OnStatusUpdate;
import lt.ralbenix.taxiinphone.services.RequestService;
import lt.ralbenix.taxiinphone.utils.CallbackSystem;
import lt.ralbenix.taxiinphone.utils.Global;
import lt.ralbenix.taxiinphone.utils.Language;

public class FrameActivity extends TabActivity implements OnFinishCall, OnStatusUpdate, OnDataListener, OnRefreshListener {
	
	private TabHost tabHost;
	private Handler mHandler;
	private Language language;
	private ProgressBar	refreshBar;
	private TextView timerText, takenCallsText, canceledCallsText, allCallsText;
	private Button callOutSpecView;
	private boolean refreshTimer, isActive;
	/**
	 * Index of the most recent tab other than CALL; used to jump back after dialing and to restore
	 * the selection after the tabs are rebuilt.
	 */
	private int lastGoodTab = 0;
	private TabHost.TabSpec callOutSpec, callDispetcherSpec, mapSpec, dangerSpec;
	protected PowerManager.WakeLock mWakeLock;
	private static final String CALL = "CALL";
	private static final String CALL_OUT = "CALLOUT";
	private static final String MAP = "MAP";
	private static final String DANGER = "DANGER";
	/**
	 * Self-rescheduling loop that re-posts itself only while refreshTimer is true, so onPause
	 * stops it after at most one more run and onResume restarts it with a fresh post.
	 */
	private Runnable setTimeRunnable = new Runnable() {
		
		@Override
		public void run() {
			String timer = RequestService.getTimerString();
			timerText.setText(timer);
			takenCallsText.setText(String.valueOf(RequestService.getTakenCalls()));
			canceledCallsText.setText(String.valueOf(RequestService.getCanceledCalls()));
			// The total is the sum of the two counters, e.g. 3 taken and 2 canceled shows 5.
			allCallsText.setText(String.valueOf(RequestService.getTakenCalls() + RequestService.getCanceledCalls()));
			if(refreshTimer){
				mHandler.postDelayed(setTimeRunnable, 1000L);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Global.setOrientation(this);
		setContentView(R.layout.activity_frame);
		
		language = Language.loadLanguage(this);
		
		// Global.prefs is the same file LoginActivity fills on success and the logout menu item
		// clears.
		Global.prefs = getSharedPreferences("lt.ralbenix.taxiinphone.prefs", Context.MODE_PRIVATE);
		
		tabHost = getTabHost();
		
		callOutSpec = tabHost.newTabSpec(CALL_OUT);
		callOutSpecView = (Button) getLayoutInflater().inflate(R.layout.tab_call_out, null, false);
		callOutSpecView.setText(language.callOut);
		callOutSpec.setIndicator(callOutSpecView);
		Intent callOutIntent = new Intent(this, CallOutActivity.class);
		callOutSpec.setContent(callOutIntent);

		// Selecting this tab dials the dispatcher instead of showing content
		callDispetcherSpec = tabHost.newTabSpec(CALL);
		Button callSpecView = (Button) getLayoutInflater().inflate(R.layout.tab_call, null, false);
		callSpecView.setText(language.callDispacher);
		callDispetcherSpec.setIndicator(callSpecView);
		Intent callDispetcherIntent = new Intent(this, EmptyActivity.class);
		callDispetcherSpec.setContent(callDispetcherIntent);
 
		mapSpec = tabHost.newTabSpec(MAP);
		Button mapSpecView = (Button) getLayoutInflater().inflate(R.layout.tab_map, null, false);
		mapSpecView.setText(language.map);
		mapSpec.setIndicator(mapSpecView);
		Intent mapIntent = new Intent(this, TaxiMapActivity.class);
		mapSpec.setContent(mapIntent);
		
		dangerSpec = tabHost.newTabSpec(DANGER);
		Button dangerSpecView = (Button) getLayoutInflater().inflate(R.layout.tab_danger, null, false);
		dangerSpecView.setText(language.danger);
		dangerSpec.setIndicator(dangerSpecView);
		Intent dangerIntent = new Intent(this, DangerActivity.class);
		dangerSpec.setContent(dangerIntent);
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				// Choosing CALL dials the trimmed Global.telephone (set at login) and reselects
				// lastGoodTab, so the EmptyActivity placeholder is never left showing; lastGoodTab
				// is not updated in this branch.
				if(tabId.contentEquals(CALL)) {
		            String telephone = Global.telephone.trim();

		            String uri = "tel:" + telephone ;
		            Intent intent = new Intent(Intent.ACTION_CALL);
		            intent.setData(Uri.parse(uri));
		            startActivity(intent);

		            tabHost.setCurrentTab(lastGoodTab);
				} else {
					lastGoodTab = tabHost.getCurrentTab();
				}
			}
		});

		// Add order fixes the indices: 0 call-out, 1 map, 2 call, 3 danger; setRequest and
		// showAllRequests re-add the tabs in this same order and rely on these indices.
		tabHost.addTab(callOutSpec);
		tabHost.addTab(mapSpec);
		tabHost.addTab(callDispetcherSpec);
		tabHost.addTab(dangerSpec);
		
		timerText = (TextView) findViewById(R.id.timerText);
		
		refreshBar = (ProgressBar) findViewById(R.id.refreshProgress);
		refreshBar.setVisibility(View.INVISIBLE);
		
		mHandler = new Handler();
		
		takenCallsText = (TextView) findViewById(R.id.takeStats);
		canceledCallsText = (TextView) findViewById(R.id.declineStats);
		allCallsText = (TextView) findViewById(R.id.bothStats);
		
		TextView username = (TextView) findViewById(R.id.username);
		if(username != null){
			username.setText(Global.loginName);
		}
	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		RequestService.onTop = true;
		// Must be true before posting, otherwise the runnable runs once and stops.
		refreshTimer = true;
		mHandler.post(setTimeRunnable);
		
		// Registers this activity for service events on every resume.
		CallbackSystem callbackSystemInstance = CallbackSystem.getInstance();
		callbackSystemInstance.setFinishCall(this);
		callbackSystemInstance.setRefreshListener(this);
		callbackSystemInstance.addOnStatusUpdate(this);
		callbackSystemInstance.addNewDataListener(this);
		
		// Keeps the device fully awake while this screen is in front; onPause releases it, so each
		// acquire is matched by exactly one release.
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"My Tag");
		mWakeLock.acquire();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		RequestService.onTop = false;
		refreshTimer = false;
		mWakeLock.release();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Logout: clears the session preferences, opens LoginActivity, stops RequestService and
		// finishes this activity.
		MenuItem item = menu.add("Atsijungti");
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent(FrameActivity.this, LoginActivity.class);
				Global.prefs.edit().clear().commit();
				startActivity(intent);
				
				// The following loop calls stopService repeatedly until it reports that no
				// matching service was running.
				intent = new Intent(FrameActivity.this, RequestService.class);
				while(stopService(intent));
				
				finish();
				return true;
			}
		});
		return true;
	}
	
	/**
	 * Points the first tab at RequestActivity; because TabHost keeps the content it has already
	 * started, all tabs are cleared and re-added so the new intent is used. The screen then lands
	 * on the map tab (index 1).
	 */
	public void setRequest(RequestCall request) {
		Intent callOutIntent = new Intent(this, RequestActivity.class);
		callOutSpec.setContent(callOutIntent);
		tabHost.setCurrentTab(0);
		tabHost.clearAllTabs();
		tabHost.addTab(callOutSpec);
		tabHost.addTab(mapSpec);
		tabHost.addTab(callDispetcherSpec);
		tabHost.addTab(dangerSpec);
		tabHost.setCurrentTab(1);

	}
	
	public void showAllRequests(){
		Intent callOutIntent = new Intent(this, CallOutActivity.class);
		callOutSpec.setContent(callOutIntent);
		
		// Saved before the rebuild because setCurrentTab(0) fires the tab listener, which
		// overwrites lastGoodTab. For example, if the user was on danger (3), the tabs reset to 0
		// and then 3 is restored.
		int currentTab = lastGoodTab;
		
		tabHost.setCurrentTab(0);
		tabHost.clearAllTabs();
		tabHost.addTab(callOutSpec);
		tabHost.addTab(mapSpec);
		tabHost.addTab(callDispetcherSpec);
		tabHost.addTab(dangerSpec);
		tabHost.setCurrentTab(currentTab);
	}

	@Override
	public void onActFinish() {
		finish();		
	}

	@Override
	public void onNewStatus(int status, RequestCall request) {
		if(status == Global.TAKING_REQUESTS){
			showAllRequests();
		} else if (status == Global.GO_TO_PASSENGER){
			setRequest(request);
		}
	}

	@Override
	public void onCancel(int cause) {
		// The list is always restored; the notice dialog appears only while the activity is
		// started (isActive) and only when cause is 1.
		showAllRequests();
		if(isActive){
			if(cause == 1){
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				 
				// set dialog message
				alertDialogBuilder
					.setMessage(language.requestWasDeleted)
					.setCancelable(true)
					.setNeutralButton(language.close,null);
				AlertDialog alertDialog = alertDialogBuilder.create();
	 
					// show it
					alertDialog.show();
				
			}
		}
	}

	@Override
	public void onAttach(int status, RequestCall requestCall) {
		// Every status except TAKING_REQUESTS and CANCEL_REQUEST switches to the request view.
		if(status != Global.TAKING_REQUESTS && status != Global.CANCEL_REQUEST){
			setRequest(requestCall);
		}
	}

	@Override
	public void onNewData(ArrayList<RequestCall> requestList) {
		// Leaves the bar visible; only onRefreshFinish or onError hides it again.
		refreshBar.setVisibility(View.VISIBLE);
		if(requestList != null && requestList.size() > 0){
			// A non-empty list puts its size in the tab label, e.g. three requests gives the label
			// followed by "(3)", and plays the newcall sound; the player releases itself on
			// completion. A null or empty list restores the plain label.
			callOutSpecView.setText(language.callOut + "("+requestList.size()+ ")");
			MediaPlayer mp = MediaPlayer.create(this, R.raw.newcall);

			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mp.start();
		} else {
			callOutSpecView.setText(language.callOut);
		}
	}

	@Override
	public void onRefreshStart() {
		refreshBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onRefreshFinish() {
		refreshBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onError() {
		refreshBar.setVisibility(View.INVISIBLE);		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// isActive is true between onStart and onStop, which is the window in which onCancel may
		// show its dialog.
		isActive = true;
	};
	
	@Override
	public void onStop() {
		super.onStop();
		isActive = false;
	}
}

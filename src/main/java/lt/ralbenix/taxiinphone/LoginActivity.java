/*
 * Login screen that posts the entered username and password asynchronously and, on success, copies
 * the returned access key, dispatcher phone and timeout into Global and the session preferences.
 * It then starts RequestService, opens FrameActivity and finishes itself. Session preferences are
 * wiped on every create, so a fresh login is always required. The last username lives in a
 * separate preference file that survives this wipe, and it prefills the field. A message passed in
 * the EXTRAS_MESSAGE extra is shown in a dialog.
 */
package lt.ralbenix.taxiinphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import lt.ralbenix.taxiinphone.services.RequestService;
import lt.ralbenix.taxiinphone.utils.Global;
import lt.ralbenix.taxiinphone.utils.Language;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	/**
	 * LAST_USER_PREF names a file separate from Global.prefs, so clearing the session, here or on
	 * logout, never erases the remembered username.
	 */
	public final static String
	EXTRAS_MESSAGE = "lt.ralbenix.taxiinphone.extras.message",
	LAST_USER_PREF = "lt.ralbenix.taxiinphone.pref.lastuser",
	LAST_USER = "lt.ralbenix.taxiinphone.lastuser";
	
    private SharedPreferences lastUserPref;
    
	private ProgressDialog progress;
	private EditText username, password;
	private Language language;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Global.setOrientation(this);
		setContentView(R.layout.activity_login);
		
		language = Language.loadLanguage(this);

		Global.prefs = getSharedPreferences("lt.ralbenix.taxiinphone.prefs", Context.MODE_PRIVATE);
		// Clears any previous session so stale access data cannot be reused.
		Global.prefs.edit().clear().commit();
		
		lastUserPref = getSharedPreferences(LAST_USER_PREF, Context.MODE_PRIVATE);
		
		username = (EditText) findViewById(R.id.username);
		username.setText(lastUserPref.getString(LAST_USER, ""));
		username.setHint(language.user);
		password = (EditText) findViewById(R.id.password);
		password.setHint(language.password);
		
		progress = new ProgressDialog(this);
		progress.setMessage(language.loggingIn);
		progress.setIndeterminate(true);
		
        String extra = getIntent().getStringExtra(EXTRAS_MESSAGE);
        if(extra != null){
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	  builder.setMessage(extra);
        	  builder.setPositiveButton(language.okey, null);
        	  AlertDialog alert = builder.create();
        	  alert.show();
        }
        
        TextView userLogintext = (TextView)findViewById(R.id.userLoginTitle);
        userLogintext.setText(language.userLogin);
        
        TextView newUserInfo = (TextView)findViewById(R.id.newUserInfo);
        newUserInfo.setText(language.infoForNewUsers);
        
        Button login = (Button) findViewById(R.id.login);
        login.setText(language.login);
        login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String user = username.getEditableText().toString();
				String pass = password.getEditableText().toString();
				
				login(user, pass);
				// The request is already in flight when the dialog appears; the handler hides or
				// dismisses it.
				progress.show();
			}
		});
        
        CheckBox show = (CheckBox)findViewById(R.id.showPassword);
        show.setText(language.showPassword);
        show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				if(isChecked){
					password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so returning from settings with GPS still off opens the
		// settings again.
		LocationManager service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if(!enabled){
			Toast.makeText(this, language.turnOnGPS, Toast.LENGTH_SHORT).show();
			Intent turn = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(turn);
		}
	}
	
	/**
	 * Shared by every login request; on a transport failure it shows a toast and hides the
	 * progress dialog so the user can retry.
	 */
	private JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
		
		@Override
		protected void handleFailureMessage(Throwable e, String responseBody) {
			super.handleFailureMessage(e, responseBody);
			Toast.makeText(LoginActivity.this, R.string.failed_login, Toast.LENGTH_SHORT).show();
			progress.hide();
		}
		
		public void onSuccess(JSONArray response) {
			super.onSuccess(response);
		};
		
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			Log.i("Login", "success=" + response.optBoolean("success", false));
			// A missing "success" field defaults to false and counts as wrong credentials.
			if(response.optBoolean("success", false)){
				Global.accessKey = response.optString("accessKey");
				Global.telephone = response.optString("telephone");
				Global.expireTime = Integer.parseInt(response.optString("timeout"));
				
		        SharedPreferences.Editor editor = Global.prefs.edit();
		        editor.putString("accessKey", Global.accessKey);
		        // Global.loginName holds the name typed into the field, because login() stores it
		        // before posting.
		        editor.putString("loginName", Global.loginName);
		        editor.putString("telephone", Global.telephone);
		        editor.putInt("expire_time", Global.expireTime);
		        editor.commit();
		        RequestService.setLoginTime();
		        
		        lastUserPref.edit().putString(LAST_USER, Global.loginName).commit();
		        
		        Intent serviceIntent = new Intent(LoginActivity.this, RequestService.class);
				startService(serviceIntent);
				
				Intent frameActivityIntent = new Intent(LoginActivity.this, FrameActivity.class);
		        startActivity(frameActivityIntent);
		        // Finishing after FrameActivity starts removes the login screen from the back
		        // stack.
		        progress.dismiss();
		        finish();
			} else {
				Toast.makeText(LoginActivity.this, language.wrongLoginData, Toast.LENGTH_SHORT).show();
				progress.hide();
			}
		};
	};

	/**
	 * Null inputs are sent as empty strings; the username goes into Global.loginName first so the
	 * success handler can persist it.
	 */
	private void login(String username, String password) {
		AsyncHttpClient client = new AsyncHttpClient();
	    RequestParams request = new RequestParams();
	    
		if(username == null){
			username = "";
		}
		Global.loginName = username;
		
		request.put("loginName", username);
		if(password != null){
			request.put("password", password);
		} else {
			request.put("password", "");
		}
		
		client.post(this, "https://taxi-dispatch.example/login", request, handler);
	}
	
}

/*
 * Holds the UI text for the app, read once from the raw JSON resource language_lt and kept as a
 * shared instance. Gson fills each public field from the JSON key named in its SerializedName
 * annotation. A key missing from the JSON leaves its field null. The arrays keep the order in
 * which they appear in the JSON. loadLanguage parses the file on the first call and after that
 * returns the cached object.
 */
package lt.ralbenix.taxiinphone.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import lt.ralbenix.taxiinphone.R;

public class Language {
	/**
	 * Stays null while loading has not succeeded, and the null check in loadLanguage then tries
	 * the load again on the next call.
	 */
	private static Language mInstance = null;

	@SerializedName("months")
	public String[] months;

	@SerializedName("days")
	public String[] days;

	@SerializedName("between")
	public String between;

	@SerializedName("dangerInfo")
	public String dangerInfo;

	@SerializedName("requestWasDeleted")
	public String requestWasDeleted;

	@SerializedName("unknown")
	public String unknown;

	@SerializedName("appRunning")
	public String appRunning;

	@SerializedName("takePassenger")
	public String takePassenger;

	@SerializedName("passengerMessageTitle")
	public String passengerMessageTitle;

	@SerializedName("fakeCall")
	public String fakeCall;

	@SerializedName("goToPassenger")
	public String goToPassenger;

	@SerializedName("danger")
	public String danger;

	@SerializedName("wentToDestination")
	public String wentToDestination;

	@SerializedName("cancel")
	public String cancel;

	@SerializedName("commentsTitle")
	public String commentsTitle;

	/**
	 * The annotation value, spelled as it stands, must match the JSON key exactly; if either is
	 * changed alone, this field is left null.
	 */
	@SerializedName("callDispacher")
	public String callDispacher;

	@SerializedName("empty")
	public String empty;

	@SerializedName("callOut")
	public String callOut;

	@SerializedName("noCallOuts")
	public String noCallOuts;

	@SerializedName("refreshingStatus")
	public String refreshingStatus;

	@SerializedName("turnOnGPS")
	public String turnOnGPS;

	@SerializedName("takeRequest")
	public String takeRequest;

	@SerializedName("map")
	public String map;

	@SerializedName("info")
	public String info;

	@SerializedName("infoForNewUsers")
	public String infoForNewUsers;

	@SerializedName("timeLeft")
	public String timeLeft;

	@SerializedName("assignedToOther")
	public String assignedToOther;

	@SerializedName("sessionTimeOut")
	public String sessionTimeOut;

	@SerializedName("logOff")
	public String logOff;

	@SerializedName("okey")
	public String okey;

	@SerializedName("takePassengerTitle")
	public String takePassengerTitle;

	@SerializedName("from")
	public String from;

	@SerializedName("to")
	public String to;

	@SerializedName("additionalInfo")
	public String additionalInfo;

	@SerializedName("close")
	public String close;

	@SerializedName("password")
	public String password;

	@SerializedName("user")
	public String user;

	@SerializedName("sendingData")
	public String sendingData;

	@SerializedName("wrongLoginData")
	public String wrongLoginData;

	@SerializedName("loggingIn")
	public String loggingIn;

	@SerializedName("showPassword")
	public String showPassword;

	@SerializedName("login")
	public String login;

	@SerializedName("unableToReachServer")
	public String unableToReachServer;

	@SerializedName("userLogin")
	public String userLogin;

	/**
	 * Any Context works, because only its Resources are used to open the raw file.
	 */
	public static Language loadLanguage(Context c) {
		if (mInstance == null) {
			Gson gson = new Gson();
			InputStream source = c.getResources().openRawResource(R.raw.language_lt);
			// try-with-resources closes the reader and, through it, the resource stream. The
			// InputStreamReader uses the platform default charset, which is UTF-8 on Android.
			// After an IOException only a stack trace is printed, and the method returns null.
			try (Reader reader = new InputStreamReader(source)) {
				// Malformed JSON makes Gson throw an unchecked exception, which this catch does
				// not handle; it goes up to the caller and mInstance stays null.
				mInstance = gson.fromJson(reader, Language.class);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return mInstance;
	}
}

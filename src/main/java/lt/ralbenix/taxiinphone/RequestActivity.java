/*
 * Fills a read-only details screen for one taxi request when CallbackSystem attaches that request
 * to it. The activity registers with CallbackSystem in onResume and unregisters in onPause, so
 * callbacks reach it only while it is in the foreground. onAttach does all the work: dispatch
 * name, pickup time and date, quoted comments, address lines built as HTML with bold labels, and
 * icons for the extra options. It also hides the countdown views and the two action buttons.
 * Status changes and cancellations are ignored, and a null request leaves the layout untouched.
 */
package lt.ralbenix.taxiinphone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import lt.ralbenix.taxiinphone.data.Location;
import lt.ralbenix.taxiinphone.data.RequestCall;
import lt.ralbenix.taxiinphone.interfaces.OnStatusUpdate;
import lt.ralbenix.taxiinphone.utils.CallbackSystem;
import lt.ralbenix.taxiinphone.utils.Language;

/**
 * Displays the details of a request.
 */
public class RequestActivity extends Activity implements OnStatusUpdate {
    /**
     * Request Intent extra
     */
    public final static String EXTRAS_REQUEST = "lt.ralbenix.taxiinphone.extras.request";

    /**
     * Shared by every instance of this screen. "HH" is the 0-23 hour field, so midnight prints as
     * 00:00.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Prints day, month and four-digit year, each separated by a comma and a space. Like
     * timeFormat, it is static, so every instance of the screen shares it.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd, MM, yyyy", Locale.getDefault());

    /**
     * Both buttons are looked up only in onAttach, where they are hidden. Until a request is
     * attached they stay null.
     */
    private Button redButton, greenButton;
    private Language language;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request);

        // Supplies the localized strings used below: the progress message, the placeholder for
        // missing comments, and the from, between and to labels.
        language = Language.loadLanguage(this);

        // The dialog spins with no end point and shows the sending-data text. Nothing here shows
        // or dismisses it.
        progress = new ProgressDialog(this);
        progress.setMessage(language.sendingData);
        progress.setIndeterminate(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the removal in onPause. An update that arrives while the screen is paused
        // never reaches this instance.
        CallbackSystem.getInstance().addOnStatusUpdate(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CallbackSystem.getInstance().removeOnStatusUpdate(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When this screen runs inside a parent activity, the parent builds the menu so that only
        // one menu appears. Otherwise the default is used.
        return getParent() != null ? getParent().onCreateOptionsMenu(menu) : super.onCreateOptionsMenu(menu);
    }

    /**
     * Status changes do not refresh the details. Only onAttach fills the views.
     */
    @Override
    public void onNewStatus(int status, RequestCall request) {
    }

    @Override
    public void onCancel(int cause) {
    }

    @Override
    public void onAttach(int status, RequestCall request) {
        // With a null request nothing is touched, and the views keep whatever the layout or an
        // earlier attach set.
        if (request != null) {
            TextView tp;

            tp = (TextView) findViewById(R.id.dispatchTitle);
            tp.setText(request.dispatchName);

            tp = (TextView) findViewById(R.id.takePassengerTime);
            // The same timestamp feeds two views. For example, a pickup at 7:05 in the evening
            // shows as 19:05, with the date in the view below.
            tp.setText(timeFormat.format(request.delayedCallTime));

            tp = (TextView) findViewById(R.id.takePassengerDate);
            tp.setText(dateFormat.format(request.delayedCallTime));

            tp = (TextView) findViewById(R.id.commentsFromDispatch);
            tp.setText(request.comment);
            // Either branch replaces the text set just above. A non-empty comment is wrapped in
            // double quotes, while null or "" shows the language's empty placeholder.
            if (request.comment != null && request.comment.length() > 0) {
                tp.setText("\"" + request.comment + "\"");
            } else {
                tp.setText(language.empty);
            }

            tp = (TextView) findViewById(R.id.passengerMessage);
            if (request.passengerMessage != null && request.passengerMessage.length() > 0) {
                tp.setText("\"" + request.passengerMessage + "\"");
            } else {
                tp.setText(language.empty);
            }

            tp = (TextView) findViewById(R.id.takePassengerFrom);
            // The label is drawn bold in black, followed by the plain address. startLocation must
            // be non-null here; there is no check as there is for the mid and finish locations.
            String s = "<font color=\"#000000\"><b>" + language.from + ": </b></font>" + request.startLocation.address;
            tp.setText(Html.fromHtml(s));

            tp = (TextView) findViewById(R.id.takePassengerBetween);
            // Builds "label: A,<br/>B,<br/>" with one separator after each address, then cuts the
            // last separator. With two stops A and B, the result is "label: A,<br/>B", which puts
            // each stop on its own line.
            if (request.midLocations != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("<font color=\"#000000\"><b>");
                sb.append(language.between);
                sb.append(": </b></font>");

                for (Location loc : request.midLocations) {
                    sb.append(loc.address);
                    sb.append(",<br/>");
                }
                sb.setLength(sb.length() - ",<br/>".length());

                tp.setText(Html.fromHtml(sb.toString()));
            } else {
                // GONE removes the view from the layout, so the lines below move up instead of
                // leaving a blank row.
                tp.setVisibility(View.GONE);
            }

            tp = (TextView) findViewById(R.id.takePassengerTo);
            if (request.finishLocation != null) {
                String tmp = "<font color=\"#000000\"><b>" + language.to + ": </b></font>" + request.finishLocation.address;
                tp.setText(Html.fromHtml(tmp));
            } else {
                tp.setVisibility(View.GONE);
            }

            // Show the icons of the request's extra options
            View ivc = null;
            // Each flag only ever turns its icon on. A false flag leaves the icon with the
            // visibility set in the layout.
            if (request.extraSeats) {
                ivc = findViewById(R.id.info_crowd);
                ivc.setVisibility(View.VISIBLE);
            }
            if (request.fitForAnimals) {
                ivc = findViewById(R.id.info_pets);
                ivc.setVisibility(View.VISIBLE);
            }
            if (request.fitForInvalids) {
                ivc = findViewById(R.id.info_wheels);
                ivc.setVisibility(View.VISIBLE);
            }
            if (request.roundAbout) {
                ivc = findViewById(R.id.info_round);
                ivc.setVisibility(View.VISIBLE);
            }

            // The countdown views are hidden because this screen shows an existing request, not
            // one waiting for an answer.
            findViewById(R.id.timeLeft).setVisibility(View.GONE);
            findViewById(R.id.timeLeftProgress).setVisibility(View.GONE);
            findViewById(R.id.timeLeftTitle).setVisibility(View.GONE);

            // Don't need the buttons
            greenButton = (Button)findViewById(R.id.buttonGreen);
            // INVISIBLE rather than GONE, so the buttons still take up their space and the layout
            // below them does not shift.
            greenButton.setVisibility(View.INVISIBLE);
            redButton = (Button)findViewById(R.id.buttonRed);
            redButton.setVisibility(View.INVISIBLE);
        }
    }
}

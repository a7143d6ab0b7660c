/*
 * Screen that only inflates the activity_test_out layout and has no state, listeners or other
 * behaviour.
 */
package lt.ralbenix.taxiinphone;

import android.app.Activity;
import android.os.Bundle;

public class TestOutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_out);
    }
}

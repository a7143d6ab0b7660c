/*
 * Only sets the activity_empty layout in onCreate; it keeps no state and handles nothing else.
 */
package lt.ralbenix.taxiinphone;

import android.app.Activity;
import android.os.Bundle;

/**
 * Content of the call-dispatcher tab, which dials instead of showing anything.
 */
public class EmptyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
    }
}

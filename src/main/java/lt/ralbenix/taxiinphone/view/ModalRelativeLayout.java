/*
 * RelativeLayout that logs the action code of each touch event reaching its own onTouchEvent under
 * the "Touch" tag, and otherwise behaves as a standard RelativeLayout.
 */
package lt.ralbenix.taxiinphone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class ModalRelativeLayout extends RelativeLayout {
    public ModalRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ModalRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ModalRelativeLayout(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Logs the raw getAction() value, which for multi-touch events can carry pointer index
        // bits as well as the masked action.
        Log.i("Touch", event.getAction() + "");

        return super.onTouchEvent(event);
    }
}

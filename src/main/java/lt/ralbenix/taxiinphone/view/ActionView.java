/*
 * View that reports each touch event it receives to the CallbackSystem singleton as a user action,
 * before standard View touch handling runs.
 */
package lt.ralbenix.taxiinphone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import lt.ralbenix.taxiinphone.utils.CallbackSystem;

public class ActionView extends View {
    public ActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionView(Context context) {
        super(context);
    }

    /**
     * Emits a user action through the callback system whenever the user touches this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CallbackSystem.getInstance().emitUserAction();
        // The action is emitted before this result is known, so it is reported even when the view
        // does not consume the event.
        return super.onTouchEvent(event);
    }
}

/*
 * Turns touch events on a view into swipe callbacks: onTouch feeds each event to a gesture
 * detector, and its fling handler reports a vertical fling as downward or upward.
 */
package com.evvofen.v.yapikplus.viewmodel;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector = new GestureDetector(null, new FlingListener());
    private SwipeCallback callback;

    public SwipeTouchListener(SwipeCallback callback) {
        this.callback = callback;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public interface SwipeCallback {
        void onSwipe(boolean downward);
    }

    private final class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A positive difference means the finger moved down, since y grows downward. For
            // example, a start of 200 and an end of 450 give 250, which is above 100, so a
            // velocity over 2500 calls onSwipe(true).
            float diffY = e2.getY() - e1.getY();
            // only long and fast vertical flings are reported; the event is never consumed
            if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 2500) {
                callback.onSwipe(diffY > 0);
            }
            return false;
        }
    }
}

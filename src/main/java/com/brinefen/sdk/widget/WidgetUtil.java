/*
 * Gives a button touch feedback by changing its alpha.
 */
package com.brinefen.sdk.widget;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class WidgetUtil {

    /**
     * Dims the button while it is touched; the click itself still reaches its listener.
     */
    public static void setButtonStateChangeListener(Button button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.6f);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setAlpha(1f);
                }
                // Returning false leaves the event unconsumed, so the button's own touch handling
                // still runs after the alpha change.
                return false;
            }
        });
    }
}

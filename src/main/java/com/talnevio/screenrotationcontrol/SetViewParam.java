/*
 * Builds zero-size, unfocusable, translucent overlay window parameters whose screenOrientation
 * field carries the ActivityInfo orientation the overlay requests.
 */
package com.talnevio.screenrotationcontrol;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

public class SetViewParam extends WindowManager.LayoutParams {
    public SetViewParam(int layoutFlag, int screenOrientation) {
        super(/*width=*/0, /*height=*/0, layoutFlag, FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        gravity = Gravity.TOP;
        this.screenOrientation = screenOrientation;
    }
}

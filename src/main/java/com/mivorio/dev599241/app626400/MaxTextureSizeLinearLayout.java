/*
 * Layout that reads the canvas's maximum bitmap size on its first draw and stores it in the shared
 * TextureLimits fields. The constructors turn drawing on so that onDraw runs once, and onDraw
 * turns it off again.
 */
package com.mivorio.dev599241.app626400;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default; this turns it on for the single measuring draw.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getMaximumBitmapWidth and getMaximumBitmapHeight need Ice Cream Sandwich.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Only hardware-accelerated canvases are read. Otherwise TextureLimits keeps its
            // values, and because drawing is switched off below, this view never reads them later.
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maximumWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maximumHeight = canvas.getMaximumBitmapHeight();
            }
        }

        // Stop future draws from firing.
        setWillNotDraw(true);
    }
}

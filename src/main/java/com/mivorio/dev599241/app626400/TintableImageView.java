/*
 * An ImageView that tints its image from a tint attribute and picks the color again whenever the
 * view's drawable state changes, e.g. pressed or selected.
 */
package com.mivorio.dev599241.app626400;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha and replaces its colors with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // A state with no match gets 0, which is fully transparent, and with SRC_IN that makes
            // the image invisible.
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context == null) {
                return;
            }

            TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView,
                                                                     defStyle, 0);

            // A resource id means a color or color-state-list resource, which is resolved through
            // AppCompatResources; otherwise the attribute is read directly as a color.
            int colorId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
            if (colorId != 0) {
                tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, colorId);
            }
            else {
                tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
            }

            a.recycle();
            // Applied at once, so the first draw is already tinted.
            applyTint();
        } catch (Resources.NotFoundException e) {
            // A missing tint resource leaves the image untinted
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A non-stateful list always yields the same color, so the tint applied at construction is
        // enough.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}

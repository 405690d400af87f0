/*
 * An ImageView that tints its drawable with a ColorStateList, read from XML or set in code,
 * applied as a color filter in a PorterDuff mode that defaults to SRC_IN. The color is chosen for
 * the current drawable state and is chosen again whenever that state changes, if the list is
 * stateful.
 */
package com.elrebex.online13;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        loadAttributes(context, attributeSet, 0);
    }

    public TintableImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        loadAttributes(context, attributeSet, defStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // The default of 0 (fully transparent) is used when no entry matches the state. Under
            // SRC_IN that draws the image invisible.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadAttributes(final Context context, final AttributeSet attributeSet,
            final int defStyle) {
        // Without a context, no attributes are read and the view stays untinted.
        if (context == null) {
            return;
        }

        // If a referenced resource cannot be found, the exception is swallowed. tintList then
        // keeps its null value and no filter is applied.
        try {
           TintTypedArray a =
                    TintTypedArray.obtainStyledAttributes(context, attributeSet,
                            R.styleable.TintableImageView, defStyle, 0);
            // A nonzero resource id means the attribute references a color state list resource,
            // which is resolved through AppCompatResources. Otherwise the attribute is read as an
            // inline color or list.
            int drawableId = a.getResourceId(0, 0);
            tintList =
                    (drawableId != 0) ? AppCompatResources.getColorStateList(context, drawableId) :
                            a.getColorStateList(0);
            a.recycle();

        applyTint();
        } catch (Resources.NotFoundException e) {
            // Return safely
        }
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
        tintList = tint;
        tintMode = mode;
        // A null tint clears any existing filter instead of applying one.
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        }
        else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that is not stateful yields the same color for every state, so the filter does
        // not need recomputing.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}

/*
 * Sizes an ImageView so that the drawable keeps its proportions, deriving the height from the
 * width, the width from the height, or both from whichever limit is tighter. The mode, the
 * optional ancestor id and the two fractions are read once from XML attributes in the constructor
 * and kept in final fields. onMeasure subtracts padding from the parent's offered size, optionally
 * narrows it to a fraction of a chosen ancestor's size, then passes EXACTLY specs with the padding
 * added back to ImageView's own measurement.
 */
package com.elrebex.online13;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    // Bits of the aspectRatioMode attribute.
    private static final int ASPECT_RATIO_MODE_ADJUST_HEIGHT = 1;
    private static final int ASPECT_RATIO_MODE_ADJUST_WIDTH = 2;

    /** Recalculate the height from the available width and the drawable's aspect ratio. */
    private final boolean adjustHeight;

    /** Recalculate the width from the available height and the drawable's aspect ratio. */
    private final boolean adjustWidth;

    /** Id of the ancestor view whose size limits this view, or -1. */
    private final int parentId;

    /** Fraction of the ancestor's width that this view may use. */
    private final double widthRatio;

    /** Fraction of the ancestor's height that this view may use. */
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);
        int aspectRatioMode = arr.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0);
        // A mode value of 3 sets both flags, so the view fits the drawable inside both limits; 0,
        // the default, sets neither and the view measures like a plain ImageView.
        adjustHeight = (aspectRatioMode & ASPECT_RATIO_MODE_ADJUST_HEIGHT) == ASPECT_RATIO_MODE_ADJUST_HEIGHT;
        adjustWidth = (aspectRatioMode & ASPECT_RATIO_MODE_ADJUST_WIDTH) == ASPECT_RATIO_MODE_ADJUST_WIDTH;
        // Without a parentId attribute the ancestor lookup in onMeasure is skipped, and it is also
        // skipped when both ratios keep their default of 1.
        parentId = arr.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // Every attribute is read before recycle because the TypedArray must not be used after it
        // is recycled.
        arr.recycle();
    }

    @Override
    protected void onMeasure(int widthmeasureSpec, int heightmeasureSpec) {
        android.view.View.MeasureSpec.getMode(widthmeasureSpec);
        android.view.View.MeasureSpec.getMode(heightmeasureSpec);
        android.view.View.MeasureSpec.getSize(widthmeasureSpec);
        android.view.View.MeasureSpec.getSize(heightmeasureSpec);

        // Padding is removed so the aspect math applies only to the content area, and it is added
        // back into each spec handed to super.onMeasure.
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Type double as the MeasureSpec size is an int.
        double availableWidth = (double) android.view.View.MeasureSpec.getSize(widthmeasureSpec) - horizontalPadding;
        double availableHeight = (double) android.view.View.MeasureSpec.getSize(heightmeasureSpec) - verticalPadding;

        if ((parentId != -1) && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Limit the available size to the given fractions of the ancestor with id parentId.
            ViewParent viewParent = getParent();
            // The walk stops at the first parent that is not a View, so if no ancestor has the id,
            // the available sizes stay as the specs gave them.
            while (viewParent instanceof View) {
                View parent = (View) viewParent;
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
                    if (parentLayoutParams != null) {
                        // A positive layout width is a fixed pixel size and is used directly;
                        // MATCH_PARENT and WRAP_CONTENT are negative constants, so the ancestor's
                        // last measured width is used instead. Example: fixed width 600,
                        // widthRatio 0.5 and 20 px of padding give a cap of 280.
                        double maxWidth = (parentLayoutParams.width > 0 ? parentLayoutParams.width : parent.getMeasuredWidth())
                                * widthRatio - horizontalPadding;
                        double maxHeight;
                        if (parentLayoutParams.height > 0) {
                            maxHeight = parentLayoutParams.height * heightRatio - verticalPadding;
                        } else {
                            maxHeight = parent.getMeasuredHeight() * heightRatio - verticalPadding;
                        }
                        // Use the smaller of the weighted ancestor's dimension and the measured one.
                        if (maxWidth > 0.0 && availableWidth > maxWidth) {
                            availableWidth = maxWidth;
                        }
                        if (maxHeight > 0.0 && availableHeight > maxHeight) {
                            availableHeight = maxHeight;
                        }
                    }
                    // Only the nearest ancestor with the id is used; any further ancestors are not
                    // examined.
                    break;
                }
                viewParent = parent.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustHeight && adjustWidth) {
                // Determine which is more stringent: allowed width or allowed height.
                double w0 = (double) drawable.getIntrinsicWidth();
                double h0 = (double) drawable.getIntrinsicHeight();
                // A drawable with no intrinsic size reports -1, so a non-positive dimension falls
                // back to default ImageView measurement.
                if ((w0 <= 0) || (h0 <= 0)) {
                    super.onMeasure(widthmeasureSpec, heightmeasureSpec);
                    return;
                }
                // The smaller scale wins so the result fits both limits. Example: a 200x100
                // drawable in 300x300 available space gives scales 1.5 and 3.0, so 1.5 is used and
                // the content becomes 300x150.
                double ratio = Math.min(Math.abs(availableWidth / w0), Math.abs(availableHeight
                        / h0));
                // Adding 0.5 before the int cast rounds a non-negative size to the nearest pixel
                // instead of truncating it.
                int widthSpec = (int) (w0 * ratio + 0.5) + horizontalPadding;
                int heightSpec = (int) (h0 * ratio + 0.5) + verticalPadding;
                super.onMeasure(android.view.View.MeasureSpec.makeMeasureSpec(widthSpec, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(
                        heightSpec, android.view.View.MeasureSpec.EXACTLY));
                return;
            } else if (adjustHeight) {
                double w0 = (double) drawable.getIntrinsicWidth();
                if (w0 <= 0) {
                    super.onMeasure(widthmeasureSpec, heightmeasureSpec);
                    return;
                }
                // The height follows the width through the drawable's ratio; a 200x100 drawable
                // with 300 px available width needs (int)(0.5 + 300 * 100 / 200) = 150 px, while
                // the width spec is passed on unchanged.
                int neededHeight = (int) (0.5 + availableWidth * drawable.getIntrinsicHeight() / w0);
                super.onMeasure(widthmeasureSpec,
                        android.view.View.MeasureSpec.makeMeasureSpec(neededHeight + verticalPadding, android.view.View.MeasureSpec.EXACTLY));
                return;
            } else if (adjustWidth) {
                double h0 = (double) drawable.getIntrinsicHeight();
                if (h0 <= 0) {
                    super.onMeasure(widthmeasureSpec, heightmeasureSpec);
                    return;
                }
                // This mirrors the height case: a 200x100 drawable with 150 px available height
                // needs 300 px of width, and the height spec is passed on unchanged.
                int neededWidth = (int) (0.5 + availableHeight * drawable.getIntrinsicWidth() / h0);
                super.onMeasure(android.view.View.MeasureSpec.makeMeasureSpec(neededWidth + horizontalPadding,
                        android.view.View.MeasureSpec.EXACTLY), heightmeasureSpec);
                return;
            }
            // With neither flag set the drawable's ratio is not applied.
            super.onMeasure(widthmeasureSpec, heightmeasureSpec);
        } else {
            super.onMeasure(widthmeasureSpec, heightmeasureSpec);
        }
    }
}

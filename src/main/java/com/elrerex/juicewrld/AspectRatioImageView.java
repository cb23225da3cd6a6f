package com.elrerex.juicewrld;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to keep the aspect ratio of its drawable. Optionally the space
 * available to it is bounded by a scaled size of an ancestor view given by ID.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Size flag: derive the height from the width and the drawable's aspect ratio.
     */
    private static final int ADJUST_HEIGHT = 0x01;

    /**
     * Size flag: derive the width from the height and the drawable's aspect ratio.
     */
    private static final int ADJUST_WIDTH = 0x02;

    /**
     * Whether the height is derived from the width and the drawable's aspect ratio.
     */
    private final boolean adjustHeight;

    /**
     * Whether the width is derived from the height and the drawable's aspect ratio.
     */
    private final boolean adjustWidth;

    /**
     * ID of an optional ancestor view whose scaled size bounds the size of this view.
     */
    private final int referenceViewId;

    /**
     * Multiplier applied to the width of the reference view.
     */
    private final double widthRatio;

    /**
     * Multiplier applied to the height of the reference view.
     */
    private final double heightRatio;

    /**
     * Constructor.
     *
     * @param context The context on behalf of which the view is spawned.
     * @param attrs   The attributes for construction.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        // Passes a default style of 0, so only the attributes and the theme supply values.
        this(context, attrs, 0);
    }

    /**
     * Constructor.
     *
     * @param context  The context on behalf of which the view is spawned.
     * @param attrs    The attributes for construction.
     * @param defStyle The style resource ID to apply to the view.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The size flags are a bitmask, so both may be set at once (value 3). That fits the
        // drawable inside both bounds.
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0)
                & ADJUST_HEIGHT) == ADJUST_HEIGHT;

        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0)
                & ADJUST_WIDTH) == ADJUST_WIDTH;

        // NO_ID marks "no reference view", and onMeasure then skips the ancestor search.
        referenceViewId = a.getResourceId(
                R.styleable.AspectRatioImageView_referenceView, View.NO_ID);

        // A ratio of exactly 1.0 on both axes also turns the reference bound off, even when an ID
        // is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The TypedArray must not be read after recycle, so every value is copied into a field
        // first.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);

        final int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);

        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Available content size is the spec size less padding. It can be 0 or negative, e.g.
        // under an UNSPECIFIED spec whose size is 0.
        double maxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // The reference bound applies only when an ID is given and at least one ratio differs from
        // 1.0.
        if ((referenceViewId != View.NO_ID)
                && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // Searches upward from the parent for the nearest ancestor with the reference ID. The
            // first match ends the search, even if its layout params are null. The window's root
            // has a parent that is not a View, which ends the search.
            View referenceView = (getParent() instanceof View) ? (View) getParent() : null;

            while (referenceView != null) {
                if (referenceView.getId() == referenceViewId) {
                    ViewGroup.LayoutParams params = referenceView.getLayoutParams();

                    if (params != null) {
                        double referenceWidth;
                        double referenceHeight;

                        // A fixed positive layout size wins. MATCH_PARENT and WRAP_CONTENT are
                        // negative, so the last measured size is used instead. Example: width
                        // 1000, ratio 0.5, padding 20 gives 480.
                        if (params.width > 0) {
                            referenceWidth =
                                    (params.width * widthRatio) - horizontalPadding;
                        }
                        else {
                            referenceWidth =
                                (referenceView.getMeasuredWidth() * widthRatio)
                                - horizontalPadding;
                        }

                        if (params.height > 0) {
                            referenceHeight =
                                    (params.height * heightRatio) - verticalPadding;
                        }
                        else {
                            referenceHeight =
                                (referenceView.getMeasuredHeight() * heightRatio)
                                - verticalPadding;
                        }

                        // The reference can only shrink the available size, never enlarge it. A
                        // non-positive result is ignored.
                        if (referenceWidth > 0) {
                            if (maxWidth > referenceWidth) {
                                maxWidth = referenceWidth;
                            }
                        }

                        if (referenceHeight > 0) {
                            if (maxHeight > referenceHeight) {
                                maxHeight = referenceHeight;
                            }
                        }
                    }

                    break;
                }

                referenceView = (referenceView.getParent() instanceof View)
                        ? (View) referenceView.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if ((adjustHeight) && (adjustWidth)) {
                double thisDrawableWidth = drawable.getIntrinsicWidth();
                double thisDrawableHeight = drawable.getIntrinsicHeight();

                // Without a positive intrinsic size there is no ratio to keep, so plain ImageView
                // measuring applies.
                if ((thisDrawableWidth <= 0) || (thisDrawableHeight <= 0)) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                    return;
                }

                // The smaller scale makes the drawable fit both bounds. Example: 400 x 300
                // available, drawable 200 x 100: min(2, 3) = 2, giving 400 x 200 plus padding. A
                // bound of 0 collapses the view to its padding.
                double multiplier = Math.min(
                        Math.abs(maxWidth / thisDrawableWidth),
                        Math.abs(maxHeight / thisDrawableHeight));

                // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel.
                int finalWidthSpec = (int)((thisDrawableWidth * multiplier) + 0.5)
                        + horizontalPadding;

                int finalHeightSpec = (int)((thisDrawableHeight * multiplier) + 0.5)
                        + verticalPadding;

                super.onMeasure(
                        View.MeasureSpec.makeMeasureSpec(
                                finalWidthSpec, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(
                                finalHeightSpec, View.MeasureSpec.EXACTLY));
            }
            else if (adjustHeight) {
                double thisDrawableWidth = drawable.getIntrinsicWidth();
                double thisDrawableHeight = drawable.getIntrinsicHeight();

                // Only the width is the divisor here, so only it has to be positive.
                if (thisDrawableWidth <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                    return;
                }

                // Height follows the available width. Example: 400 wide, drawable 200 x 100 gives
                // 200. The width spec is passed on unchanged.
                double finalHeight = (int)((maxWidth * thisDrawableHeight / thisDrawableWidth) + 0.5);

                super.onMeasure(
                        widthMeasureSpec,
                        View.MeasureSpec.makeMeasureSpec(
                                (int)(finalHeight + verticalPadding), View.MeasureSpec.EXACTLY));
            }
            else if (adjustWidth) {
                double thisDrawableWidth = drawable.getIntrinsicWidth();
                double thisDrawableHeight = drawable.getIntrinsicHeight();

                if (thisDrawableHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                    return;
                }

                // Width follows the available height. The height spec is passed on unchanged.
                double finalWidth = (int)((maxHeight * thisDrawableWidth / thisDrawableHeight) + 0.5);

                super.onMeasure(
                        View.MeasureSpec.makeMeasureSpec(
                                (int)(finalWidth + horizontalPadding), View.MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

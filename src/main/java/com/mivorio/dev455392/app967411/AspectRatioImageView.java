package com.mivorio.dev455392.app967411;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio. The available size can
 * also be capped at a fraction of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * true if the view fits the available width (the height follows the drawable's aspect ratio)
	 */
	private final boolean adjustWidth;

	/**
	 * true if the view fits the available height (the width follows the drawable's aspect ratio)
	 */
	private final boolean adjustHeight;

	/**
	 * The id of the parent view referenced for calculation the width and/or height
	 */
	private final int referenceViewId;

	/**
	 * max content width = (widthRatio) x (referenceView.width) - paddingLeft - paddingRight
	 */
	private final double widthRatio;

	/**
	 * max content height = (heightRatio) x (referenceView.height) - paddingTop - paddingBottom
	 */
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
    }
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);

	    // Read the adjust flags, the reference view id and the ratios (defaults: none, no view, 1.0).
	    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	    // The adjust attribute is a bit field: bit 1 sets adjustWidth and bit 2 sets adjustHeight,
	    // so 3 sets both.
	    int adjust = attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0);

	    adjustWidth = ((adjust & 1) == 1);
	    adjustHeight = ((adjust & 2) == 2);
	    // NO_ID means no reference view, and onMeasure then skips the ancestor search.
	    referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
	    widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
	    heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

	    attributes.recycle();
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		final int paddingVertical = getPaddingTop() + getPaddingBottom();

		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

		// if a reference view was specified search for it
		// resize the width and/or height as determined by the widthRatio and heightRatio
		if (referenceViewId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1)) {
			View referenceView = null;
			// Only ancestors are searched, starting at the direct parent and stopping at the first
			// one with a matching id.
			for(ViewParent parent = getParent(); referenceView == null && parent instanceof View; parent = parent.getParent()) {
				View		view = (View) parent;

				if(view.getId() == referenceViewId)
					referenceView = view;
			}

			if(referenceView != null) {
				ViewGroup.LayoutParams params = referenceView.getLayoutParams();

				if(params != null) {
					double w, h;

					// A positive layout size is a fixed size. Negative values (match or wrap) fall
					// back to the measured size, which is 0 if not yet measured; the cap is then
					// ignored because h or w is not positive.
					if(params.width > 0) {
						w = params.width;
					}
					else {
						w = referenceView.getMeasuredWidth();
					}

					if(params.height > 0) {
						h = params.height;
					}
					else {
						h = referenceView.getMeasuredHeight();
					}

					// Example: reference width 1000, widthRatio 0.5, horizontal padding 20 gives
					// 480.
					w = w * widthRatio - paddingHorizontal;
					h = h * heightRatio - paddingVertical;
					// The reference view can only shrink the bounds from the measure spec, never
					// grow them.
					if(w > 0 && maxWidth > w) {
						maxWidth = w;
					}
					if(h > 0 && maxHeight > h) {
						maxHeight = h;
					}
				}
			}
		}

		final Drawable drawable =  getDrawable();
		if (drawable != null) {
			if(adjustWidth && adjustHeight) {
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				final double intrinsicHeight = drawable.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1; those fall back to the default
				// measure.
				if(intrinsicWidth > 0 && intrinsicHeight > 0) {
					final double widthRatio = Math.abs(maxWidth / intrinsicWidth);
					final double heightRatio = Math.abs(maxHeight / intrinsicHeight);
					// The smaller scale keeps the drawable inside both bounds. Example: bounds
					// 400x300 and drawable 200x100 give scales 2 and 3, so scale 2 and content
					// 400x200, plus padding.
					final double scale = Math.min(widthRatio, heightRatio);

					int w = (int) ((intrinsicWidth * scale) + 0.5f) + paddingHorizontal;
					int h = (int) ((intrinsicHeight * scale) + 0.5f) + paddingVertical;

					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(adjustWidth) {
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				if(intrinsicWidth > 0) {
					// The width spec is kept; the height is forced. Example: maxWidth 300 and
					// drawable 200x100 give 150 plus vertical padding.
					final int height = (int) (0.5f + maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + paddingVertical;
					super.onMeasure(widthMeasureSpec,MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(adjustHeight) {
				final double intrinsicHeight = drawable.getIntrinsicHeight();

				if(intrinsicHeight > 0) {
					// The height spec is kept; the width is forced. Example: maxHeight 150 and
					// drawable 200x100 give 300 plus horizontal padding.
					final int width = (int) (0.5f + maxHeight * drawable.getIntrinsicWidth() / intrinsicHeight) + paddingHorizontal;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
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

/*
 * The displayed matrix is the base matrix followed by the supplementary one. onLayout recomputes
 * the base for the current size, while zoom and pan only touch the supplementary matrix, so they
 * survive a relayout. center pulls the image back after each change. A bitmap being replaced goes
 * to the Recycler, and a set requested before the first layout waits in mOnLayoutRunnable.
 */
package com.zentetec.handlenews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that fits its bitmap to the view (the base matrix) and zooms and pans on top of that
 * (the supplementary matrix). A scale of 1 is the fitted image.
 */
abstract class ImageViewTouchBase extends ImageView {

	/**
	 * Takes the bitmaps the view lets go of.
	 */
	public interface Recycler {
		void recycle(Bitmap b);
	}

	/**
	 * Each zoom step multiplies or divides by 1.25: from 1, zoomIn gives 1.25, then 1.5625.
	 */
	static final float SCALE_RATE = 1.25F;

	protected final Matrix mBaseMatrix = new Matrix();
	/**
	 * Holds only the user's zoom and pan, in view pixels, since it is applied after the base.
	 */
	protected final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	/**
	 * Scratch array reused by getScale to avoid allocating on every call.
	 */
	private final float[] mMatrixValues = new float[9];
	protected final RotateBitmap mBitmapDisplayed = new RotateBitmap(null, 0);

	/**
	 * 3 until a bitmap is set, then recomputed by setImageRotateBitmapResetBase.
	 */
	float mMaxZoom = 3F;

	private Recycler mRecycler;
	/**
	 * Only the latest deferred set is kept, since each one overwrites the field.
	 */
	private Runnable mOnLayoutRunnable = null;

	public ImageViewTouchBase(Context context) {
		super(context);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public void setRecycler(Recycler r) {
		mRecycler = r;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The field is cleared before running. If the deferred call finds the width still 0 and
		// defers again, its new runnable is not wiped out.
		Runnable r = mOnLayoutRunnable;
		if (r != null) {
			mOnLayoutRunnable = null;
			r.run();
		}
		// The base is refitted on every layout, for example after a resize, while mSuppMatrix
		// keeps the user's zoom.
		if (mBitmapDisplayed.getBitmap() != null) {
			getProperBaseMatrix(mBitmapDisplayed, mBaseMatrix);
			setImageMatrix(getImageViewMatrix());
		}
	}

	/**
	 * Shows the bitmap without touching the zoom.
	 */
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		setImageBitmap(bitmap, 0);
	}

	private void setImageBitmap(Bitmap bitmap, int rotation) {
		super.setImageBitmap(bitmap);
		// The old bitmap is taken before the replacement so it can go to the recycler. Re-setting
		// the same bitmap, or replacing null, recycles nothing.
		Bitmap old = mBitmapDisplayed.getBitmap();
		mBitmapDisplayed.setBitmap(bitmap);
		mBitmapDisplayed.setRotation(rotation);
		if (old != null && old != bitmap && mRecycler != null) {
			mRecycler.recycle(old);
		}
	}

	/**
	 * Shows the bitmap fitted to the view; resetSupp also returns to scale 1. Before the first
	 * layout the work waits for onLayout.
	 */
	public void setImageRotateBitmapResetBase(final RotateBitmap bitmap, final boolean resetSupp) {
		// Before layout the width is 0, and fitting would divide by it.
		if (getWidth() <= 0) {
			mOnLayoutRunnable = new Runnable() {
				public void run() {
					setImageRotateBitmapResetBase(bitmap, resetSupp);
				}
			};
			return;
		}
		if (bitmap.getBitmap() != null) {
			getProperBaseMatrix(bitmap, mBaseMatrix);
			setImageBitmap(bitmap.getBitmap(), bitmap.getRotation());
		} else {
			mBaseMatrix.reset();
			setImageBitmap(null);
		}
		if (resetSupp) {
			mSuppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
		// Computed after setImageBitmap has updated mBitmapDisplayed, so it uses the new bitmap's
		// size.
		mMaxZoom = maxZoom();
	}

	public void clear() {
		// Drops any deferred set, so a layout after clear does not bring a bitmap back.
		mOnLayoutRunnable = null;
		mBaseMatrix.reset();
		mSuppMatrix.reset();
		setImageBitmap(null);
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Fits the bitmap into the view, enlarging it at most three times, and centres it.
	 */
	private void getProperBaseMatrix(RotateBitmap bitmap, Matrix matrix) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		// A 540×480 bitmap in a 1080×1920 view gives min(2, 3) and min(4, 3), so the scale is 2.
		float scale = Math.min(Math.min(viewWidth / w, 3F), Math.min(viewHeight / h, 3F));
		matrix.reset();
		// Post-operations apply in order: rotation first, then scaling, then centring.
		matrix.postConcat(bitmap.getRotateMatrix());
		matrix.postScale(scale, scale);
		// Continuing the example: (1080 − 1080) / 2 = 0 and (1920 − 960) / 2 = 480.
		matrix.postTranslate((viewWidth - w * scale) / 2F, (viewHeight - h * scale) / 2F);
	}

	/**
	 * Up to four times the bitmap's size against the view, and never below 3.
	 */
	private float maxZoom() {
		if (mBitmapDisplayed.getBitmap() == null) {
			return 3F;
		}
		// A 4000-pixel-wide bitmap in a 1000-pixel view gives fw = 4, so the limit is 16.
		float fw = (float) mBitmapDisplayed.getWidth() / getWidth();
		float fh = (float) mBitmapDisplayed.getHeight() / getHeight();
		return Math.max(3F, Math.max(fw, fh) * 4);
	}

	protected Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		// The X scale of the supplementary matrix, which is 1 for the fitted image and 2 for
		// double zoom.
		return mMatrixValues[Matrix.MSCALE_X];
	}

	/**
	 * Moves the image back into the view on the given axes: centred when smaller than the view,
	 * otherwise with no gap at an edge.
	 */
	protected void center(boolean horizontal, boolean vertical) {
		Bitmap bitmap = mBitmapDisplayed.getBitmap();
		if (bitmap == null) {
			return;
		}
		// Mapping the bitmap's bounds through the display matrix gives the rectangle it covers on
		// screen.
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		getImageViewMatrix().mapRect(rect);
		float deltaX = 0, deltaY = 0;
		if (vertical) {
			deltaY = centerDelta(rect.top, rect.bottom, getHeight());
		}
		if (horizontal) {
			deltaX = centerDelta(rect.left, rect.right, getWidth());
		}
		postTranslate(deltaX, deltaY);
		setImageMatrix(getImageViewMatrix());
	}

	private static float centerDelta(float start, float end, int viewSize) {
		// A 400-wide image at left 50 in a 1000-wide view moves by (1000 − 400) / 2 − 50 = 250, so
		// it starts at 300. A wider image starting at 20 moves by −20 so that its left edge is
		// flush.
		if (end - start < viewSize) {
			return (viewSize - (end - start)) / 2 - start;
		} else if (start > 0) {
			return -start;
		} else if (end < viewSize) {
			return viewSize - end;
		}
		return 0;
	}

	protected void postTranslate(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
	}

	protected void panBy(float dx, float dy) {
		postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Zooms about the point (view coordinates), at most to mMaxZoom.
	 */
	protected void zoomTo(float scale, float centerX, float centerY) {
		if (scale > mMaxZoom) {
			scale = mMaxZoom;
		}
		// postScale multiplies the current scale, so the target is turned into a ratio: going from
		// 2 to 3 posts 1.5.
		float deltaScale = scale / getScale();
		mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		// Re-centring after the zoom keeps zooming out from leaving gaps at the edges.
		center(true, true);
	}

	public void zoomTo(float scale) {
		zoomTo(scale, getWidth() / 2F, getHeight() / 2F);
	}

	/**
	 * Brings the point to the view centre and zooms there.
	 */
	public void zoomToPoint(float scale, float pointX, float pointY) {
		float cx = getWidth() / 2F;
		float cy = getHeight() / 2F;
		// The pan puts the point at the centre first, and zooming about the centre then keeps it
		// there.
		panBy(cx - pointX, cy - pointY);
		zoomTo(scale, cx, cy);
	}

	public void zoomIn() {
		zoomTo(getScale() * SCALE_RATE);
	}

	public void zoomOut() {
		// Never below 1, so zooming out stops at the fitted image. zoomIn is capped at mMaxZoom
		// inside zoomTo.
		zoomTo(Math.max(1F, getScale() / SCALE_RATE));
	}
}

/*
 * An image view for ViewImageActivity that turns D-pad keys into panning or moving between images.
 * Left and right pan while the image is zoomed in, or within 500 ms of the last image change.
 * Otherwise they step the activity's index and call showImage under the activity's lock, or show a
 * toast at either end. Up and down always pan vertically by PAN_RATE and re-center on that axis.
 */
package com.zentetec.handlenews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

class ImageViewTouch extends ImageViewTouchBase {

    private static final float PAN_RATE = 20;
    
    /**
     * Event time before which left and right keep panning instead of changing image, so a held key
     * does not skip through several images.
     */
    private long mNextChangePositionTime = 0;
    
    private final ViewImageActivity mViewImage;

    public ImageViewTouch(Context context) {
        super(context);
        // The cast throws if the view is inflated in any other Context.
        mViewImage = (ViewImageActivity) context;
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewImage = (ViewImageActivity) context;
    }

    /**
     * Translates the image, then re-centers it on both axes so it cannot drift out of the bounds.
     */
    protected void postTranslateCenter(float dx, float dy) {
        super.postTranslate(dx, dy);
        center(true, true);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false while paused passes the key on without handling it here.
        if (mViewImage.mPaused) return false;
        
        int centerIndex = mViewImage.mCurrentIndex;
        try {
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (getScale() > 1F || event.getEventTime() < mNextChangePositionTime) {
                    panBy(-PAN_RATE, 0);
                    center(true, false);
                    return true;
                }

                mNextChangePositionTime = event.getEventTime() + 500;
                // Left steps to the next index.
                centerIndex++;
                // && binds tighter than ||, so it stops when mCurrentIndexInSite is negative, or
                // when the index has passed the last snippet and the headline is the last one. For
                // example, with 10 snippets and index 9, centerIndex becomes 10 and the next toast
                // shows if mCurrentIndexInSite equals the headline count minus 1.
                if (mViewImage.mCurrentIndexInSite < 0 || centerIndex >= mViewImage.mImageSnippets.size() && mViewImage.mCurrentIndexInSite >= mViewImage.mImageHeadlines.size() - 1) {
                    mViewImage.mPrevToast.cancel();
                    mViewImage.mNextToast.cancel();
                    mViewImage.mNextToast.show();
                    return true;
                }
                // The lock on the activity keeps other code that locks on it from running during
                // the switch.
                synchronized (mViewImage) {
                    mViewImage.showImage(centerIndex);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (getScale() > 1F || event.getEventTime() < mNextChangePositionTime) {
                    panBy(PAN_RATE, 0);
                    center(true, false);
                    return true;
                }

                mNextChangePositionTime = event.getEventTime() + 500;
                centerIndex--;
                // The mirror case for the first image: it stops when the index goes below 0 and
                // the headline index is 0 or less.
                if (mViewImage.mCurrentIndexInSite < 0 || centerIndex < 0 && mViewImage.mCurrentIndexInSite <= 0) {
                    mViewImage.mPrevToast.cancel();
                    mViewImage.mNextToast.cancel();
                    mViewImage.mPrevToast.show();
                    return true;
                }
                synchronized (mViewImage) {
                    mViewImage.showImage(centerIndex);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                panBy(0, -PAN_RATE);
                center(false, true);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                panBy(0, PAN_RATE);
                center(false, true);
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Utils.logException(e);
        }
        return super.onKeyDown(keyCode, event);
    }
}

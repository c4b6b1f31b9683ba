/*
 * Dialog preference that picks an alpha value for the widget background. The dialog shows the
 * background drawable for the current widget skin next to a seek bar, and it redraws a preview
 * with the chosen alpha as the bar moves. While the bar is dragged the preview is redrawn at most
 * once every 250 ms, and releasing the bar always redraws it with the final value. The value is
 * stored as an int only when the dialog closes with a positive result and the change listener
 * accepts it.
 */
package com.zentetec.handlenews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

public class SkinTunerPreference extends DialogPreference {
    private SeekBar mSeekBar;
    private long mLastSeekEventTime;
    /**
     * The default 0xff is fully opaque; it is also the fallback when no value has been persisted
     * yet.
     */
    private int mValue = 0xff;
    private ImageView mPreviewImageView;
    private Bitmap mOriginalBitmap;
    private Paint mPaint;
    
    public SkinTunerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public SkinTunerPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }
    
    protected View onCreateDialogView() {
        LayoutInflater li = (LayoutInflater)this.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.skintuner_dialog, null);
        
        mSeekBar = (SeekBar)view.findViewById(android.R.id.progress);
        mSeekBar.setProgress(mValue);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                if (fromUser) {
                    long now = SystemClock.elapsedRealtime();
                    // Throttles redraws while dragging: a new preview bitmap is built only if more
                    // than 250 ms have passed since the last one.
                    if (now - mLastSeekEventTime > 250) {
                        mLastSeekEventTime = now;
                        Bitmap bitmap = Bitmap.createBitmap(
                                mOriginalBitmap.getWidth(),
                                mOriginalBitmap.getHeight(),
                                Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        mPaint.setAlpha(progress);
                        canvas.drawBitmap(mOriginalBitmap, 0, 0, mPaint);
                        mPreviewImageView.setImageBitmap(bitmap);
                    }
                }
            }
            
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Reset so the first move of each new drag redraws at once.
                mLastSeekEventTime = 0L;
            }
            
            // Always redraws on release, so the preview matches the final position even when the
            // last moves were skipped by the throttle.
            public void onStopTrackingTouch(SeekBar seekBar) {
                Bitmap bitmap = Bitmap.createBitmap(
                        mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                mPaint.setAlpha(mSeekBar.getProgress());
                canvas.drawBitmap(mOriginalBitmap, 0, 0, mPaint);
                mPreviewImageView.setImageBitmap(bitmap);
            }
        });
        
        mPreviewImageView = (ImageView)view.findViewById(R.id.preview);
        int background = R.drawable.appwidget_small_bg;
        if (PreferencesStore.widgetSkin.equals("pink")) {
            background = R.drawable.appwidget_small_bg_pink;
        } else if (PreferencesStore.widgetSkin.equals("black")) {
            background = R.drawable.appwidget_small_bg_black;
        } else if (PreferencesStore.widgetSkin.equals("red")) {
            background = R.drawable.appwidget_small_bg_red;
        }
        // The unchanged drawable is kept so that each preview is drawn from it rather than from an
        // already faded copy.
        mOriginalBitmap = BitmapFactory.decodeResource(getContext()
                .getResources(), background);
        Bitmap bitmap = Bitmap.createBitmap(mOriginalBitmap.getWidth(),
                mOriginalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        mPaint = new Paint();
        mPaint.setAlpha(mValue);
        canvas.drawBitmap(mOriginalBitmap, 0, 0, mPaint);
        mPreviewImageView.setImageBitmap(bitmap);
        
        return view;
    }
    
    public void setValue(int value) {
        mValue = value;
        persistInt(mValue);
    }
    
    public int getValue() {
        return mValue;
    }
    
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            int value = mSeekBar.getProgress();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }
    
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, uses the persisted int, falling back to mValue; otherwise uses the XML
        // default, which must be an Integer for this cast.
        setValue(restoreValue ? getPersistedInt(mValue) : (Integer)defaultValue);
    }
}

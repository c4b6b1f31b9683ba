/*
 * A WebView that lets an optional GestureDetector see each touch first. An event the detector
 * consumes stops there, and any other event goes to normal WebView handling. Every constructor
 * turns on long-click.
 */
package com.zentetec.handlenews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

public class MyWebView extends WebView {
	protected static final String LOG_TAG = "MyWebView";
	private GestureDetector gestureDetector = null;
	
	public MyWebView(Context context) {
		super(context);
		setLongClickable(true);
	}
	
	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLongClickable(true);
	}
	
	public MyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLongClickable(true);
	}
	
	public void setGestureDetector(GestureDetector s) {
		gestureDetector = s;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no detector set, the view behaves as a plain WebView.
		if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}
	
}

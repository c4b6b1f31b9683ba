/*
 * Shows the images of a site's image-type headlines full screen, one image at a time, with swipes
 * within one headline's image list and across to neighbouring image headlines. onCreate works out
 * the site, its headline page and the starting headline from saved state, intent extras or widget
 * data, and builds the list of image headlines. onStart calls showImage, which either takes a
 * bitmap from BitmapCache or runs ShowImageTask. That task resolves the headline's
 * ImageSnippetListPage, looks up a local file in a content-provider table or downloads one, and
 * then starts a chain of PrepareNextImageThread prefetches. The task and the prefetch thread
 * coordinate through mPrepareIndex, mNextPrepareIndex and mStopPrepareNextImage. Gesture handling,
 * on-screen and zoom controls, a long-press menu for saving or opening the original, and
 * mSaveHandler's toasts and progress bar all work on top of this flow.
 */
package com.zentetec.handlenews;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.engine.HtmlResource;
import com.dorterix.nanopage.engine.ImageResource;
import com.dorterix.nanopage.engine.ImageSnippet;
import com.dorterix.nanopage.engine.ImageSnippetListPage;
import com.dorterix.nanopage.engine.LinkSnippet;
import com.dorterix.nanopage.engine.LinkSnippetListPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片浏览界面
 */
public class ViewImageActivity extends Activity implements View.OnClickListener {
    
    /**
     * Message codes posted to mSaveHandler. NO_SDCARD, FILE_EXIST, SUCCESS and FAILED report the
     * outcome of FileSaveThread, and IMAGE_LOADING makes the progress bar visible.
     */
    static final int NO_SDCARD = 0; 
    static final int FILE_EXIST = 1;
    static final int SUCCESS = 2;
    static final int FAILED = 3;
    static final int IMAGE_LOADING = 4;
    static final int SHOW_TITLE_BY_TOAST = 5;
    /**
     * Ids for showDialog. DIALOG_LIST is the long-press menu, and DIALOG_NETWORK_ERROR is shown
     * when a load fails while external storage is mounted.
     */
    private static final int DIALOG_LIST = 1;
    private static final int DIALOG_NETWORK_ERROR = 2;
    /**
     * Fling thresholds in pixels and pixels per second. A swipe changes images only if it moves
     * more than 120 horizontally at a horizontal speed above 200.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private ImageViewTouch mImageView;
    private ProgressBar mProgressBar;
    /**
     * Image list of the current headline. It is null until ShowImageTask resolves it, unless it
     * was deserialized from saved state. mImageSnippets always holds this page's getSnippets().
     */
    private ImageSnippetListPage mListPage = null;
    /**
     * The site's headline page, taken from the AppRuntime registry or shared preferences.
     * mImageHeadlines holds only its image-type headlines, in sorted order.
     */
    LinkSnippetListPage mSitePage = null;
    List<LinkSnippet> mImageHeadlines = null;//全部图片类条目
    List<ImageSnippet> mImageSnippets = null;
    private ImageResource mImageResource = null;
    /**
     * mSnippetUrl is the URL of the headline whose images are shown. It is saved in the instance
     * state and passed back to the reader.
     */
    private String mSiteId = null, mSnippetUrl = null,mSiteName = null;
    private boolean mIsOffline = false;
    /**
     * Starts as the headline's position in the sorted site list, and onCreate remaps it to an
     * index in mImageHeadlines. A value of -1 means no position: ShowImageTask then builds a
     * snippet from mSnippetUrl, and swipes and arrows are disabled.
     */
    int mCurrentIndexInSite = -1;
    private boolean mIsFromWidget = false, mIsFromHistory = false;
    private int mWidgetType;
    
    /**
     * Non-null while a load is running. Gesture handlers ignore input during that time, and the
     * prefetch chain will not start a follow-up thread.
     */
    private ShowImageTask showImageTask = null;
    //缓存
    private BitmapCache mCache;
    /**
     * At most one prefetch thread runs at a time. prepareNextImage starts a new one only when this
     * field is null, and a finishing thread replaces or clears it.
     */
    private PrepareNextImageThread prepareNextImageThread = null;
    private boolean mStopPrepareNextImage = false;
    /**
     * Index the prefetch thread is downloading right now, or -1. ShowImageTask polls it so it does
     * not download the same image a second time.
     */
    private int mPrepareIndex = -1;
    /**
     * Set by onPostExecute while a prefetch thread is busy, so the chain continues after the newly
     * shown image rather than after the thread's own position.
     */
    private Integer mNextPrepareIndex = -1;
    /**
     * A zero-length array used only as the lock object around reads and writes of
     * mNextPrepareIndex.
     */
    private byte[] mNextPrepareIndexLock = new byte[0];
    /**
     * Position in mImageSnippets of the image on screen. It is saved as image_position and also
     * names the file that FileSaveThread writes.
     */
    int mCurrentIndex = 0;
    private HistoryManager mHistoryManager = null;
     
    // On screen controls  
    private View mNextImageView, mPrevImageView;
    /**
     * Created in setupZoomButtonController with auto-dismiss off, so only hideOnScreenControls
     * hides it.
     */
    private ZoomButtonsController mZoomButtonsController;
    
    // Animations
    private final Animation mHideNextImageViewAnimation = new AlphaAnimation(1f, 0f);;
    /**
     * Each fade goes from full to no opacity or the reverse. Callers set a 500 ms duration before
     * every start.
     */
    private final Animation mHidePrevImageViewAnimation = new AlphaAnimation(1f, 0f);;
    private final Animation mShowNextImageViewAnimation = new AlphaAnimation(0f, 1f);;
    private final Animation mShowPrevImageViewAnimation = new AlphaAnimation(0f, 1f);; 
 
    /**
     * Posted by scheduleDismissOnScreenControls, so the arrows and zoom buttons fade out 2000 ms
     * after the last touch.
     */
    private final Runnable mDismissOnScreenControlRunner = new Runnable() {
        public void run() { 
        	hideOnScreenControls(); 
        }
    };
    /**
     * 用于延时隐藏屏幕控制按钮的 handler
     */
    final GetterHandler mHandler = new GetterHandler();
    GestureDetector mGestureDetector;
    Toast mNextToast, mPrevToast, mTitleToast = null;
    /**
     * Stays true before the first onStart and after each onStop. While it is true,
     * dispatchTouchEvent swallows every touch and the gesture handlers do nothing.
     */
    boolean mPaused = true;
    private PowerManager.WakeLock mWakeLock;
    
    /**
     * Decides which site and headline to show but loads no image; onStart does the loading. Every
     * failure path opens StartupActivity with CLEAR_TOP and finishes. The two failures inside the
     * preference branches also return at once, so the code after them does not run on a finishing
     * activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.slide_show);
        // 屏幕常亮锁
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on but dimmed. The lock is acquired in onStart only when
        // PreferencesStore.wakeLock is set. ON_AFTER_RELEASE keeps the screen lit a little longer
        // after the lock is released.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "nanopage");
        // 初始化历史记录
        mHistoryManager = HistoryManager.getInstance();		
		mHistoryManager.init(getApplicationContext());
        // 启动访问记录自动保存
        VisitRecordManager.getInstance().startAutoSave(getApplicationContext()); 		
        try { 
        	mImageView = (ImageViewTouch) findViewById(R.id.image);
            mProgressBar = (ProgressBar) findViewById(R.id.progress);
            mNextToast = Toast.makeText(this, getString(R.string.no_next_image), Toast.LENGTH_SHORT);
            mPrevToast = Toast.makeText(this, getString(R.string.no_prev_image), Toast.LENGTH_SHORT); 
            // Bitmaps are cached by their position in mImageSnippets: showImage reads them and
            // onPostExecute writes them. The same cache is given to the image view as its
            // recycler.
            mCache = new BitmapCache(3);
            mImageView.setRecycler(mCache);
            setupOnScreenControls(findViewById(R.id.rootLayout), mImageView);
            Bundle bundle=getIntent().getExtras();
   		 	
            //判断是否有缓存的数据
            if(savedInstanceState != null){
            	mSiteName = savedInstanceState.getString("site_name");
    			mSiteId = savedInstanceState.getString("site_id");
    			mSnippetUrl =savedInstanceState.getString("snippet_url");
    			mCurrentIndexInSite = savedInstanceState.getInt("position");
    			mIsFromWidget = savedInstanceState.getBoolean("is_from_widget");
    			mWidgetType = savedInstanceState.getInt("widget_type", 0);
    			mIsFromHistory = savedInstanceState.getBoolean("is_from_history");
    			mIsOffline = savedInstanceState.getBoolean("is_offline");
    			mCurrentIndex = savedInstanceState.getInt("image_position");
    			long time1 = System.currentTimeMillis();
    			String code = savedInstanceState.getString("listpage");
    			mListPage = Utils.deserializeImageSnippetListPage(code);
    			long time2 = System.currentTimeMillis();
    			mImageSnippets = mListPage.getSnippets();
            }else{
            	// bundle 可能为空，此时使用默认值
                if(bundle != null)
                	mIsFromWidget = bundle.getBoolean("is_from_widget");
    			else
    				mIsFromWidget = false;
                if(bundle != null)
                	mWidgetType = bundle.getInt("widget_type",0);
    			else
    				mWidgetType = 0;
                if(bundle != null)
                	mIsFromHistory = bundle.getBoolean("is_from_history");
    			else
    				mIsFromHistory = false;
                if(bundle != null)
                	mIsOffline = bundle.getBoolean("is_offline");
    			else
    				mIsOffline = false;
                mCurrentIndex = 0;
            }
           
	       // The site is still unknown here on a fresh start. Widget launches read it from
	       // AppWidgetService, and all other launches read it from the intent extras.
	       if(mSiteName == null||mSiteId == null){
				if(mIsFromWidget){
					try{ 
						mSiteName = AppWidgetService.getSiteName();
						mSiteId = AppWidgetService.getSiteId();
						// 全局变量为空时从缓存中重新获取
						if(mSiteId == null || mSiteName == null){
							SharedPreferences settings = getSharedPreferences("nanopage_cache", MODE_PRIVATE);
							mSiteId = settings.getString("widget_site_id", null);
							mSiteName = settings.getString("widget_site_name", null);
						}
						// A small widget supplies both a headline URL and an index, while a medium
						// widget supplies only an index. In that case mSnippetUrl is derived from
						// the page only on the preference-loading path below. Any other type is
						// treated as small.
						switch(mWidgetType){
						case AppWidgetService.SMALL_APPWIDGET:
							mSnippetUrl = AppWidgetService.getSmallSnippetUrl();
			        		mCurrentIndexInSite = AppWidgetService.mSmallCurrentIndex;
								break;
						case AppWidgetService.MEDIUM_APPWIDGET:
			        		mCurrentIndexInSite = AppWidgetService.getMediumCurrentIndex();
								break;
							default:
								mSnippetUrl = AppWidgetService.getSmallSnippetUrl();
				        		mCurrentIndexInSite = AppWidgetService.mSmallCurrentIndex;
								break;
						}
	            } catch(Exception e){
	                e.printStackTrace();
	                Utils.logException(e);
	            }
		    }else{
		    	mSiteName = (bundle != null)? bundle.getString("site_name"):null;
    			 mSiteId = (bundle != null)? bundle.getString("site_id"):null;
    			 mSnippetUrl =(bundle != null)? bundle.getString("snippet_url"):null;
    			 // A position of -1 marks a headline opened by URL alone, with no index in the
    			 // site list.
    			 mCurrentIndexInSite = (bundle != null && bundle.containsKey("position"))? bundle.getInt("position"):-1;
    			 
		    }
    	}
    	// Without a site name and id there is nothing to show, so control returns to
    	// StartupActivity.
    	if(mSiteName==null||mSiteId==null){
			//失败
			Intent i = new Intent(getApplicationContext(), StartupActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
            startActivity(i);
            finish();	
		}else{
			if(mIsFromWidget){
				mSitePage = (LinkSnippetListPage)AppRuntime.getInstance().get("page://widget");
				if(mSitePage == null){
					long time1 = System.currentTimeMillis();
					SharedPreferences settings = getSharedPreferences("nanopage_cache", MODE_PRIVATE);
			  		String jsonString = settings.getString("widget_site_page", null);
			  		if(jsonString != null){
			  			mSitePage = Utils.deserializeListPage(jsonString);
			  			AppRuntime.getInstance().register("page://widget", mSitePage);
			  			// With no URL given, the index is the only link to a headline. An
			  			// out-of-range index, such as -1 or a value equal to the snippet count,
			  			// ends the activity.
			  			if(mSnippetUrl == null){
			  				if(mCurrentIndexInSite <0 || mCurrentIndexInSite >= mSitePage.getSnippetCount()){
								//失败
								Intent i = new Intent(getApplicationContext(), StartupActivity.class);
					            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					            startActivity(i);
					            finish();
					            return;
							}
							mSnippetUrl = mSitePage.getSnippet(mCurrentIndexInSite).getUrl();
			  			}
					}
					long time2 = System.currentTimeMillis();
				}
			}
			else{
				mSitePage = (LinkSnippetListPage)AppRuntime.getInstance().get("page://"+mSiteId);
				if(mSitePage == null){
					long time1 = System.currentTimeMillis();
					SharedPreferences settings = getSharedPreferences("nanopage_cache", MODE_PRIVATE);
			  		String jsonString = settings.getString("page://"+mSiteId, null);
			  		if(jsonString != null){
			  			mSitePage = Utils.deserializeListPage(jsonString);
			  			AppRuntime.getInstance().register("page://"+mSiteId, mSitePage);
			  			if(mSnippetUrl == null){
			  				if(mCurrentIndexInSite <0 || mCurrentIndexInSite >= mSitePage.getSnippetCount()){
								//失败
								Intent i = new Intent(getApplicationContext(), StartupActivity.class);
					            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					            startActivity(i);
					            finish();
					            return;
							}
							mSnippetUrl = mSitePage.getSnippet(mCurrentIndexInSite).getUrl();
			  			}
					}
					long time2 = System.currentTimeMillis();
				}
			}
			// Neither the registry nor preferences had the page, so nothing can be shown.
			if(mSitePage == null){
				//失败
				Intent i = new Intent(getApplicationContext(), StartupActivity.class);
	            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
	            startActivity(i);
	            finish();
			}else{
				// Rebuilt from scratch on each create, so a recreated activity does not keep
				// headlines from an earlier list.
				if(mImageHeadlines == null)
                	mImageHeadlines = new ArrayList<LinkSnippet>();
            	else
            		mImageHeadlines.clear();
            	// position counts in the list's sorted order, as the reader and the widget show it
            	List<NanopageReaderActivity.HeadlineWithIndex> headlines = Utils.getSortedHeadlinesFromPage(mSitePage);
            	int size = headlines.size();
            	for(int i=0; i<size; i++){
            		LinkSnippet snippet = headlines.get(i).snippet;
            		// Remap example: the sorted headlines are text, image, text, image, and the
            		// position is 3. When i reaches 3, mImageHeadlines has two entries, so the
            		// index becomes 1. A position on a non-image headline is left unchanged.
            		if(snippet.getIsImage()){
            			mImageHeadlines.add(snippet);
            			// 计算点击的是第几张图片
            			if(savedInstanceState == null) // 只有第一次打开时才需要被调整
	                		if(i==mCurrentIndexInSite)
	                			mCurrentIndexInSite = mImageHeadlines.size() - 1;
            		}
            	}
			}
		}
        } catch(Exception e){
            // Any exception during setup also sends the user back to StartupActivity.
            e.printStackTrace();
            Utils.logException(e);
            //失败
			Intent i = new Intent(getApplicationContext(), StartupActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
            startActivity(i);
            finish();
        } 
    }
   
    /**
     * 设置是显示下一幅图片的控制按钮，还是显示上一幅图片的控制按钮，或者显示两者
     */
    private void updateNextPrevControls(){
    	// Arrows follow headlines, not images, because onClick jumps a whole headline. For
    	// example, with three image headlines and index 2, prev is shown and next is hidden. With
    	// index -1 both are hidden. The fades run only when visibility actually changes.
    	boolean enablePrev = (mCurrentIndexInSite > 0),
                enableNext = ((mCurrentIndexInSite >= 0) && (mCurrentIndexInSite < mImageHeadlines.size() - 1));
        
        boolean showPrev = (mPrevImageView.getVisibility() == View.VISIBLE),
            showNext = (mNextImageView.getVisibility() == View.VISIBLE);

        if (enablePrev && (!showPrev)) { 	
        	Animation a = mShowPrevImageViewAnimation;
            a.setDuration(500);
            mPrevImageView.startAnimation(a);
            mPrevImageView.setVisibility(View.VISIBLE);  
        } else if ((!enablePrev) && showPrev) {     
            Animation a = mHidePrevImageViewAnimation;
            a.setDuration(500);
            mPrevImageView.startAnimation(a);
            mPrevImageView.setVisibility(View.GONE);  
        }

       if (enableNext && (!showNext)) {  
        	Animation a = mShowNextImageViewAnimation;
            a.setDuration(500);
            mNextImageView.startAnimation(a);
            mNextImageView.setVisibility(View.VISIBLE); 
        } else if ((!enableNext) && showNext) {  
            Animation a = mHideNextImageViewAnimation;
            a.setDuration(500);
            mNextImageView.startAnimation(a);
            mNextImageView.setVisibility(View.GONE); 
        }
    }
    
    /**
     * 隐藏所有的控制
     */
    private void hideOnScreenControls(){
    	// Uses INVISIBLE, unlike GONE in updateNextPrevControls. Either way the view is no longer
    	// VISIBLE, so the next show plays its fade again.
    	if (mNextImageView.getVisibility() == View.VISIBLE) { 
            Animation a = mHideNextImageViewAnimation;
            a.setDuration(500);
            mNextImageView.startAnimation(a);
            mNextImageView.setVisibility(View.INVISIBLE);
        }
        if (mPrevImageView.getVisibility() == View.VISIBLE) { 
            Animation a = mHidePrevImageViewAnimation;
            a.setDuration(500);
            mPrevImageView.startAnimation(a);
            mPrevImageView.setVisibility(View.INVISIBLE);
        } 
        mZoomButtonsController.setVisible(false);
    }

    /**
     * 显示上一幅和下一幅图片的控制按钮，缩放图片的控制按钮
     */
    private void showOnScreenControls(){
    	// Ignored while paused, so a delayed single tap after onStop cannot show controls.
    	if(!mPaused){
    		updateNextPrevControls();
            updateZoomButtonsEnabled();
            mZoomButtonsController.setVisible(true);
    	} 
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent m){
    	// Returning true consumes the event, so no view or gesture detector sees touches while
    	// stopped.
    	if (mPaused) {
            return true;
        }
        // Each touch while the zoom buttons are showing pushes back the automatic hide.
        if (mZoomButtonsController.isVisible()) {
            scheduleDismissOnScreenControls();
        }
        return super.dispatchTouchEvent(m);
    }     
     
    
    /**
     * 设置缩放图片的控制按钮的状态
     */
    private void updateZoomButtonsEnabled(){
    	ImageViewTouch imageView = mImageView;
        float scale = imageView.getScale();
        // Zoom in is allowed below the view's mMaxZoom, and zoom out above scale 1, the fitted
        // size.
        mZoomButtonsController.setZoomInEnabled(scale < imageView.mMaxZoom);
        mZoomButtonsController.setZoomOutEnabled(scale > 1f);
    }


    @Override
    protected void onDestroy(){
    	if(mZoomButtonsController != null){
    		mZoomButtonsController.setVisible(false);
    	} 
        // Stops the prefetch chain from starting another thread; a download already under way
        // still finishes. The running load task is cancelled with interruption.
        mStopPrepareNextImage = true;
        if(showImageTask != null){
        	showImageTask.cancel(true);
        	showImageTask = null;
        }
        super.onDestroy();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
		outState.putString("site_name", mSiteName);
		outState.putString("site_id", mSiteId);
		outState.putString("snippet_url", mSnippetUrl);
		outState.putInt("position", mCurrentIndexInSite);
		outState.putBoolean("is_from_widget", mIsFromWidget);
		outState.putInt("widget_type", mWidgetType);
		outState.putBoolean("is_from_history", mIsFromHistory);
		outState.putBoolean("is_offline", mIsOffline);
		
		outState.putInt("image_position", mCurrentIndex);
		
		long time1 = System.currentTimeMillis();
		outState.putString("listpage", Utils.serializeImageSnippetListPage(mListPage));
		long time2 = System.currentTimeMillis();
    }    
    @Override
    protected void onStart() {
        super.onStart();
        // onStop clears the bitmap cache, so each restart normally reloads the current image
        // through ShowImageTask. On the first start mCurrentIndex is 0.
        showImage(mCurrentIndex);
        mPaused = false;
        if(PreferencesStore.wakeLock) 
    		mWakeLock.acquire();
    }
    /**
     * Besides releasing the wake lock, this frees the bitmaps of the view and the cache and sets
     * mPaused so that touches are blocked.
     */
    @Override
    protected void onStop() {
    	// Released only if held, so a flag changed since onStart does no harm.
    	if(mWakeLock.isHeld()) 
    		mWakeLock.release();
    	mPaused = true;
        mPrevToast.cancel();
        mNextToast.cancel();
        mImageView.clear();
        mCache.clear();
        super.onStop();
    }
    
    private void scheduleDismissOnScreenControls() {
    	// Removing any earlier post first keeps a single pending dismiss, so controls hide 2000 ms
    	// after the most recent touch.
    	mHandler.removeCallbacks(mDismissOnScreenControlRunner);
    	mHandler.postDelayed(mDismissOnScreenControlRunner, 2000);
    }
    
    //onCreate时，初始化上一幅/下一幅图片提示，以及图片缩放提示设置以及各自的状态。
    private void setupOnScreenControls(View rootView, View ownerView){
    	mNextImageView = rootView.findViewById(R.id.next_image);
        mPrevImageView = rootView.findViewById(R.id.prev_image); 
        mNextImageView.setOnClickListener(this);
        mPrevImageView.setOnClickListener(this); 
        setupZoomButtonController(ownerView);
        setupOnTouchListeners(rootView);
    }
    //初始化缩放按钮控制器
    private void setupZoomButtonController(View rootView) {
    	// Attached to the image view. Each zoom step calls zoomIn or zoomOut on ImageViewTouch,
    	// then refreshes which zoom directions are enabled.
    	mZoomButtonsController = new ZoomButtonsController(rootView);
        mZoomButtonsController.setAutoDismissed(false);
        mZoomButtonsController.setZoomSpeed(100);
        mZoomButtonsController.setOnZoomListener(new ZoomButtonsController.OnZoomListener() { 
            public void onVisibilityChanged(boolean visible) {
            	if (visible) {
                    updateZoomButtonsEnabled();
                }
            }
            // Keeps the buttons visible after each zoom and updates their state. For example,
            // reaching mMaxZoom disables zoom in.
            public void onZoom(boolean zoomIn) {
            	if (zoomIn) {
            		mImageView.zoomIn();
                } else {
                	mImageView.zoomOut();
                }
            	mZoomButtonsController.setVisible(true);
                updateZoomButtonsEnabled();
            }
        });
    }
    
    private void setupOnTouchListeners(View rootView){
    	// Every touch on the root restarts the dismiss timer and feeds the gesture detector. The
    	// root listener returns true so it receives the rest of each gesture. The arrow listener
    	// returns false so their clicks still fire.
    	mGestureDetector = new GestureDetector(this, new MyGestureListener());
        final View.OnTouchListener buttonListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	scheduleDismissOnScreenControls();
                return false; 
            }
        };
        View.OnTouchListener rootListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	buttonListener.onTouch(v, event);
            	mGestureDetector.onTouchEvent(event);
                return true;
            }
        };
        // and set the listeners.
        mNextImageView.setOnTouchListener(buttonListener);
        mPrevImageView.setOnTouchListener(buttonListener);
        rootView.setOnTouchListener(rootListener);
    }

    /**
     * Every handler here except onLongPress returns false and does nothing while paused or while a
     * ShowImageTask is running.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener{

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){ 
        	if(!mPaused && showImageTask == null){
        		ImageViewTouch imageView = mImageView;
                // Panning is applied only when zoomed in past the fitted size, but the scroll is
                // reported as handled either way.
                if(imageView.getScale()>1f)
                    imageView.postTranslateCenter(-distanceX, -distanceY);
                return true;
        	} 
            return false;
        }
        @Override
        public boolean onSingleTapUp(MotionEvent e){
        	if(!mPaused && showImageTask == null)
        		return true;
            return false;
        }


        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	// Fires only once a tap is known not to begin a double tap. It shows the controls and
        	// starts their 2000 ms hide timer.
        	if(!mPaused && showImageTask == null){
        		showOnScreenControls();
            	scheduleDismissOnScreenControls();
            	return true;
        	}
            return false;
        }
         
        @Override
        public boolean onDoubleTap(MotionEvent e){
        	if(!mPaused && showImageTask == null){
        		ImageViewTouch imageView = mImageView;
                // Double tap toggles zoom. A scale above 2 returns to 1; otherwise the view zooms
                // to 3 around the tap point, so 1.5 goes to 3 and 3 goes to 1.
                if(imageView.getScale()>2f){
                	mImageView.zoomTo(1f);
                }else{
                	mImageView.zoomToPoint(3f, e.getX(), e.getY());
                }
                return true;
        	}
        	return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
        	if(!mPaused && showImageTask == null){ 
        		try {
        			//水平滑动速度超过阈值才切换
        	        if (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {         
        	            // A leftward swipe asks for mCurrentIndex + 1. For example, on the last of
        	            // 5 images it asks for 5, and ShowImageTask treats a position at or past
        	            // the end as a move to the next image headline. Both directions require
        	            // mCurrentIndexInSite to be at least 0.
        	            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {    //下一幅图像 
        	                if (mCurrentIndexInSite >= 0 
        	                	&& (mCurrentIndex < mImageSnippets.size() - 1 || mCurrentIndexInSite < mImageHeadlines.size() - 1)) {
       	                		showImage(mCurrentIndex+1);
        	                } else {         
        	                	mPrevToast.cancel();
        					    mNextToast.cancel();
        					    mNextToast.show(); 
        	                }        
        	            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) { //上一幅图像
        	            	// A rightward swipe from image 0 asks for -1, which ShowImageTask
        	            	// turns into the last image of the previous image headline.
        	            	if(mCurrentIndexInSite >= 0                   
        	            		&& (mCurrentIndex > 0   || mCurrentIndexInSite > 0)) {    
        	            		showImage(mCurrentIndex-1);
        	                } else {   
      					        mPrevToast.cancel();
          						mNextToast.cancel();
          						mPrevToast.show(); 
	                        }               
        	            }          
        	        }          
        	    } catch (Exception e) {
        	    	// Any error while switching is only logged, and the fling still counts as
        	    	// handled.
        	    	Utils.logException(e);
        	    }
               return true;
        	}else{
        		return false;
        	}
        }

        @Override
        public void onLongPress(MotionEvent e){
        	try {
        		 // The long-press menu is shown even while paused or loading. Its title comes from
        		 // onPrepareDialog.
        		 showDialog(DIALOG_LIST);
            } catch (Exception d) {
                d.printStackTrace();
            }
        }
    }
     
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        default:
            break;
        case R.id.prev_image:
        	// The arrows pass delta -1 or 1 with position 0, so ShowImageTask always moves a whole
        	// headline and opens the first image of the target.
        	showImage(0, -1);
            break;
        case R.id.next_image:
        	showImage(0, 1);
            break;
        }
    }

    /**
     * A cache hit is shown at once and becomes current, and prefetching of the following image
     * starts if no prefetch thread is running. A miss starts a new ShowImageTask with delta 0
     * after cancelling any running one. If external storage is not mounted, only a toast is shown.
     */
    void showImage(int position) {
    	Bitmap b = mCache.getBitmap(position);
    	if (  b != null) { 
    		mCurrentIndex = position;
    		mImageView.setImageRotateBitmapResetBase(new RotateBitmap(b, 0), true); 
    		updateZoomButtonsEnabled();
        	mImageView.setImageBitmap(b);
        	//显示图像详细信息
			mImageResource= mImageSnippets.get(position).getTargetResource();
        	//预取下一幅图像
        	if(position<mImageSnippets.size()-1){
        		prepareNextImage(position + 1);
        	}   	
        }else{     		
        	if(!Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)){
        		 //提示
            	Toast toast = Toast.makeText(this, getString(R.string.no_sdcard_tip4), Toast.LENGTH_LONG);     
            	toast.show();
        	}
        	else{ 
    			if(showImageTask != null){
    				showImageTask.cancel(true);
    			}
    			showImageTask = new ShowImageTask();
    			showImageTask.execute(position,0);
    		} 
        }
    }

    
     
    /*================================================================
     *  加载图片的线程
     =================================================================*/

    /**
     * 显示图片
     */
    void showImage(int position,int delta){

    	if(!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)){
    		 //提示
        	Toast toast = Toast.makeText(this, getString(R.string.no_sdcard_tip4), Toast.LENGTH_LONG);     
        	toast.show();
    	}
    	else{ 
			if(showImageTask != null){
				showImageTask.cancel(true);
			}
			showImageTask = new ShowImageTask();
			showImageTask.execute(position,delta);
		} 
    }

    //下载指定位置的图片并保存
	class ShowImageTask extends AsyncTask<Integer, Object, Bitmap>{

		@Override
		protected void onPreExecute() {     
    
		}

		/**
		 * Waits for a prefetch of the same position, or resolves the headline's image list on
		 * first use. It may cross to a neighbouring headline, then returns a thumbnail from the
		 * local file table or from a fresh download. It returns null when no image exists at the
		 * final position or when anything fails, and onPostExecute then decides which message to
		 * show.
		 */
		@Override
		protected Bitmap doInBackground(Integer...index) {

			// 记录加载开始时间
			time1 = System.currentTimeMillis();
			Utils.initWebClientIfNecessary(getApplicationContext()); 
			position = index[0];
			delta = index[1];
			// 停止预取图片
			
			mStopPrepareNextImage = true;
			
			// If the prefetch thread is downloading this exact position, poll every 200 ms until
			// it moves on or ends. The provider row it inserts is then found by the lookup below.
			if(prepareNextImageThread != null&& mPrepareIndex == position){
				mSaveHandler.sendEmptyMessage(IMAGE_LOADING);
				//等待预取线程完成当前图片
				while(true){
					if(prepareNextImageThread == null ||mPrepareIndex != position) break;
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) { 
						e.printStackTrace();
					}
				}
			} 
			try{ 
				// First load only: the headline comes from mImageHeadlines, or from mSnippetUrl
				// when there is no index. Resolving it records the visit and a history item, and
				// the user location is reported only when the index is known.
				if(mListPage == null){
					//初始化
					mSaveHandler.sendEmptyMessage(IMAGE_LOADING);
					LinkSnippet snippet;
					if(mCurrentIndexInSite<0){
						snippet = new LinkSnippet(mSnippetUrl,ViewImageActivity.this.getString(R.string.unknow_title));
					}else{
						snippet = mImageHeadlines.get(mCurrentIndexInSite);
					}
					HtmlResource article = snippet.getTargetResource();
		   			if(article==null){
		   				throw new Exception("Fail to get TargetWebObject for "+snippet.getUrl());
		   			}
					else if(article instanceof ImageSnippetListPage){
						mListPage = (ImageSnippetListPage)article;
						mImageSnippets = mListPage.getSnippets();
						mSnippetUrl = snippet.getUrl();
						 VisitRecordManager.getInstance().addVisitRecord(mSnippetUrl);
						 mHistoryManager.addItem(new HistoryManager.HistoryItem(
									HistoryManager.HistoryItem.TYPE_IMAGE, mSiteId, mSiteName, mSitePage.getOriginalUrl(), 
						        			mSitePage.getUrl(), mListPage.getTitle(), mSnippetUrl));
						 if(mCurrentIndexInSite>=0){
							AppRuntime.getInstance().reportUserLocation(AppRuntime.LOCATION_ARTICLE, mSitePage, mCurrentIndexInSite,ViewImageActivity.this.getApplicationContext());
						 }
					}
					else{//异常退出
						return null;
					}
				}
				else if(delta>=0&&position>=0){
					// Crosses to the next headline when delta is positive, or when position has
					// run past the list while moving forward. Example: with 5 images, current 4
					// and position 5, the first image of the next image headline is chosen.
					if((delta>0||position>=mImageSnippets.size())&&(delta>0||position>mCurrentIndex)){
						//切换到下一个条目
						isArticleSwithed = true;
			            mSaveHandler.sendEmptyMessage(IMAGE_LOADING);
			            int siteCount = mImageHeadlines.size();
						// If no later headline resolves to an image list, position stays past the
						// end and the size check below returns null.
						while(currentSite>=0&&currentSite<siteCount-1){
							currentSite++; 						
				            LinkSnippet snippet = mImageHeadlines.get(currentSite);	            
				            if(snippet.getIsImage()){
				            	HtmlResource article = snippet.getTargetResource();			   			
					   			if(article == null){
					   				throw new Exception("Fail to get TargetWebObject for "+snippet.getUrl());
					   			}
					   			else if(article instanceof ImageSnippetListPage){
					   				mListPage = (ImageSnippetListPage)article;
				       				mImageSnippets = mListPage.getSnippets();
				       				position = 0;
				       				mSnippetUrl = snippet.getUrl();
				       				VisitRecordManager.getInstance().addVisitRecord(mSnippetUrl);
									 mHistoryManager.addItem(new HistoryManager.HistoryItem(
												HistoryManager.HistoryItem.TYPE_IMAGE, mSiteId, mSiteName, mSitePage.getOriginalUrl(), 
									        			mSitePage.getUrl(), mListPage.getTitle(), mSnippetUrl));
									 AppRuntime.getInstance().reportUserLocation(AppRuntime.LOCATION_ARTICLE, mSitePage, currentSite,ViewImageActivity.this.getApplicationContext());
				       				break;
					   			}
				            }
			            }
					}
				}else if(delta<0||position<mCurrentIndex){
					//切换到上一个条目
		            mSaveHandler.sendEmptyMessage(IMAGE_LOADING);
		            isArticleSwithed = true;
					while(currentSite > 0){
		            	currentSite--;
			            LinkSnippet snippet = mImageHeadlines.get(currentSite);	            
			            if(snippet.getIsImage()){
			            	HtmlResource article = snippet.getTargetResource();			   			
				   			if(article == null){
				   				throw new Exception("Fail to get TargetWebObject for "+snippet.getUrl());
				   			}
				   			else if(article instanceof ImageSnippetListPage){
				   				mListPage = (ImageSnippetListPage)article;
			       				mImageSnippets = mListPage.getSnippets();
			       				position = delta<0?0:mImageSnippets.size()-1;
			       				mSnippetUrl = snippet.getUrl();
			       				VisitRecordManager.getInstance().addVisitRecord(mSnippetUrl);
								 mHistoryManager.addItem(new HistoryManager.HistoryItem(
											HistoryManager.HistoryItem.TYPE_IMAGE, mSiteId, mSiteName, mSitePage.getOriginalUrl(), 
								        			mSitePage.getUrl(), mListPage.getTitle(), mSnippetUrl));
								 AppRuntime.getInstance().reportUserLocation(AppRuntime.LOCATION_ARTICLE, mSitePage, currentSite,ViewImageActivity.this.getApplicationContext());
			       				break;
				   			}
			            }
		            }            
				}
				// An unresolved list or an out-of-range position means nothing to load, and
				// onPostExecute then reports the end or an error.
				if(mImageSnippets == null||position<0||position>=mImageSnippets.size()) return null;
	    		ImageResource resource;
	    		
    			resource = mImageSnippets.get(position).getTargetResource();
	    		String url = resource.getBestViewFileUrl();
        		ContentResolver contentResolver = getContentResolver();
        		// The provider table maps a best-view URL (resource_id) to a downloaded file
        		// (local_path). If a row exists and the file decodes, no network access is needed.
        		// If decoding fails, the code falls through to a download.
        		Cursor c = contentResolver.query(Nanopage.ImageResource.CONTENT_URI, new String[]{"local_path"}, "resource_id=?", new String[]{url}, null);
		    	if(c!= null && c.getCount() > 0){
		    		try{
		    			c.moveToFirst();
			    		String temppath  = c.getString(c.getColumnIndexOrThrow("local_path"));
			    		// 更新到图片对象中去
			    		resource.setBestViewFileLocalPath(temppath);
			    		Bitmap bmp = Utils.getThumbnail(temppath);
			            if(bmp!=null){ 
			            	c.close();
			            	//成功 返回
			            	mImageResource = resource;
			            	return bmp;
			            }
		    		}catch (Exception e) {
		    			 e.printStackTrace();
	            		Utils.logException(e);
					} 
		    	}
			   	if(c!= null) c.close();
				   			
            	mSaveHandler.sendEmptyMessage(IMAGE_LOADING);
            	// Downloads the best-view file. On success the file is recorded in the provider
            	// table and decoded. On failure the method ends with null.
            	if(resource.downloadBestViewFile(null, false)){
            		mImageResource = resource;
            		String temppath = resource.getBestViewFileLocalPath();
            		try{
            		//精简缓存图片库
            		Cursor cursor = contentResolver.query(Nanopage.ImageResource.CONTENT_URI, new String[]{"_id"},
		             	    null, null, null);
	            		if(cursor != null){
	            		//还需额外存一条数据
	            			int delete = cursor.getCount() - 1000 + 1;
	            			if(delete > 0){
	            				cursor.moveToPosition(delete);
	            				int lastId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
	            				contentResolver.delete(Nanopage.ImageResource.CONTENT_URI, "_id<?", new String[]{""+lastId});
	            			}
	            			cursor.close();
	            		}

	            		ContentValues cv = new ContentValues();
	        		cv.put("resource_id", url);
	        		cv.put("local_path", temppath); 
	        		//添加到缓存表中
	        		contentResolver.insert(Nanopage.ImageResource.CONTENT_URI, cv);
            		}catch (Exception e) {
            			 e.printStackTrace();
	            		Utils.logException(e);
					}
            		
                    Bitmap  bmp = Utils.getThumbnail(temppath);
		            return bmp;
	            }
	         } catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
			}	
	         //失败 not image
			return null;
		}
		/**
		 * The task's own copy of the headline index. It moves while crossing headlines and is
		 * adopted in onPostExecute only when a bitmap was loaded.
		 */
		int currentSite = mCurrentIndexInSite;
		int position;
		int delta;
		//是否切条目了
		boolean isArticleSwithed = false;
		long time1,time2;
		@Override
		protected void onPostExecute(Bitmap result) {
			try { 
				time2 = System.currentTimeMillis();
				mProgressBar.setVisibility(View.GONE);
				if(result != null){
					mImageView.setImageRotateBitmapResetBase(new RotateBitmap(result, 0), true); 
					updateZoomButtonsEnabled();
		        	mImageView.setImageBitmap(result);
		        	//更新当前缓存索引
		        	if(mCurrentIndexInSite != currentSite){
		        		mCache.clear(); 
						mCurrentIndexInSite = currentSite;
					}
		    		mCurrentIndex = position;
					mCache.put(position, result);
					//预取下一幅图像
		        	if(position<mImageSnippets.size()-1){ 
		        		// A busy prefetch thread is redirected through mNextPrepareIndex, and the
		        		// stop flag is cleared so its chain can continue. Otherwise a fresh thread
		        		// starts at position + 1.
		        		if(prepareNextImageThread != null){
		        			synchronized(mNextPrepareIndexLock){
		        				mNextPrepareIndex = position + 1;
		        			}
		        			mStopPrepareNextImage = false;
		        		}
			        	else{
		        			mNextPrepareIndex = -1;
			        		prepareNextImage(position + 1);
			        	}
		        	}
		        	// Only arrow moves, where delta is not 0, show the controls, so the user sees
		        	// whether more headlines exist.
		        	if (delta!=0) {
		        		showOnScreenControls();
		        	}
		        	// After moving to another headline, its title is shown near the bottom of the
		        	// screen, replacing any earlier title toast.
		        	if(isArticleSwithed){
		        		//显示新条目的标题
		        		mPrevToast.cancel();
						mNextToast.cancel();
						String headline = mImageHeadlines.get(mCurrentIndexInSite).getTitle();
						if(mTitleToast !=null){
							mTitleToast.cancel();
						}
						mTitleToast = Toast.makeText(ViewImageActivity.this, headline, Toast.LENGTH_SHORT);
						mTitleToast.setGravity(Gravity.BOTTOM,0,0);
						mTitleToast.show();
		        	}
				}else if(delta<0){
					//向上查看
					mPrevToast.cancel();
					mNextToast.cancel();
					Toast toast = Toast.makeText(ViewImageActivity.this, getString(R.string.no_prev_article), Toast.LENGTH_LONG);
					toast.show();
				}else if(delta>0){
					mPrevToast.cancel();
					mNextToast.cancel();
					Toast toast = Toast.makeText(ViewImageActivity.this, getString(R.string.no_next_article), Toast.LENGTH_LONG);
					toast.show();
				}else if(position<mCurrentIndex&&(position<0&&currentSite<=0)){
	        		//第一页并且第一个条目
					mPrevToast.cancel();
					mNextToast.cancel();
					mPrevToast.show();
				}else if(position>mCurrentIndex&&(position>=mImageSnippets.size()&&
						(currentSite<0||currentSite==mImageHeadlines.size()-1))){
	        		//最后一页并且最后一个条目
					mPrevToast.cancel();
					mNextToast.cancel();
					mNextToast.show();   
				}
				else{   
					// Any other null result counts as a storage or network failure.
					if(!Environment.getExternalStorageState().equals(
			                Environment.MEDIA_MOUNTED)){
			    		 //提示
			        	Toast toast = Toast.makeText(ViewImageActivity.this, getString(R.string.no_sdcard_tip4), Toast.LENGTH_LONG);     
			        	toast.show();
			    	}
					else{ 
						try {
				        	   showDialog(DIALOG_NETWORK_ERROR);
				           } catch (Exception e) {
				               e.printStackTrace(); 
				           }
			    	} 
				}   
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
			}
			showImageTask = null;
		}
	}
     
    /*================================================================
     *  预取图片的线程
     =================================================================*/
   /**
    * 预先提取下一幅图像
    */
   void prepareNextImage(int index){
	   // Requests are ignored while a thread is running; onPostExecute redirects a running chain
	   // through mNextPrepareIndex instead.
	   if(prepareNextImageThread==null){
		   mStopPrepareNextImage = false;
		   prepareNextImageThread = new PrepareNextImageThread(index);
	       prepareNextImageThread.start();
		}
   } 
 
  /**
  * 预取图片
  */
	class PrepareNextImageThread extends Thread{
		
		int mPosition; 
		PrepareNextImageThread(int position){
			mPosition = position;
		}	 
		
		@Override
		public void run(){
			try {
				if(mImageSnippets!=null&&mPosition>=0&&mPosition<mImageSnippets.size()){ 
		    		ImageResource resource = mImageSnippets.get(mPosition).getTargetResource();
	    			String url = resource.getBestViewFileUrl();
		        	ContentResolver contentResolver = getContentResolver();
	    			//1. 查找系统缓存
	    			Cursor c = contentResolver.query(Nanopage.ImageResource.CONTENT_URI, new String[]{"local_path"}, "resource_id=?", new String[]{url}, null);
	    	    	if(c == null || c.getCount() <= 0)
	    			{
	    	    		//无缓存记录
	    	    		mPrepareIndex = mPosition;
		    	    	if(resource.downloadBestViewFile(null, false)){
	            			//2. 下载服务器图片
				        	String path = resource.getBestViewFileLocalPath();
		            		//精简缓存图片库 
			        		try{
			        			Cursor cursor = contentResolver.query(Nanopage.ImageResource.CONTENT_URI, new String[]{"_id"},
					             	    null, null, null);
			  	            	if(cursor != null){
			  	            		int delete = cursor.getCount() - 1000 + 1;//还需额外存一条数据
			  	            		if(delete > 0){
			  	            			cursor.moveToPosition(delete);
			  	            			int lastId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			  	            			contentResolver.delete(Nanopage.ImageResource.CONTENT_URI, "_id<?", new String[]{""+lastId});
			  	            		}
			  	            		cursor.close();
			  	            	}
			
			  	            	ContentValues cv = new ContentValues();
				        		cv.put("resource_id", url);
				        		cv.put("local_path", path); 
				        		//添加到缓存表中,将 path 存储到数据库中去
				        		contentResolver.insert(Nanopage.ImageResource.CONTENT_URI, cv);
			        		}catch (Exception e) {
			        			 e.printStackTrace();
				            		Utils.logException(e);
							} 
			        	}
	    			}
		    	   if(c!= null) c.close();
	    		
		    		mPrepareIndex = -1;
		    		// The chain continues only if no load task is running and the stop flag is
		    		// clear. A redirect index is used when it lies before the last position;
		    		// otherwise the chain continues with its own position + 1. Example: five
		    		// images, mPosition 2 and no redirect give a next value of 3.
		    		if((!mStopPrepareNextImage)&&showImageTask == null){
		    			int next = -1;
		    			synchronized(mNextPrepareIndexLock){
			    			if(mNextPrepareIndex>=0&&mNextPrepareIndex<mImageSnippets.size() - 1)
		    					next = mNextPrepareIndex;
		    				else if(mPosition<mImageSnippets.size() - 1)
		    					next = mPosition + 1;
		    			}
		    			if(next>=0){
		    				prepareNextImageThread = new PrepareNextImageThread(next);
					        prepareNextImageThread.start();
		    			}else{
		    				prepareNextImageThread = null;
			    		}
		    		}else{
		    			prepareNextImageThread = null;		    			
		    		}
				}else	
					prepareNextImageThread = null;
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
				// On any error the chain ends and the in-progress marker is reset, so a waiting
				// ShowImageTask stops polling.
				mPrepareIndex = -1;
				prepareNextImageThread = null;
			}
		}
	}
	
    /*================================================================
     *  对话框
     =================================================================*/
  	@Override
    protected Dialog onCreateDialog(int id) {
    	// Both dialogs are built once by the Activity and cached. The list dialog's title can be
    	// null when no list page is loaded yet.
    	Dialog dialog = null ;
    	String title = null;
		if(mListPage!=null){
			title = mListPage.getTitle();
		}
		switch(id){
            case DIALOG_LIST:
            	dialog = new AlertDialog.Builder(ViewImageActivity.this)
            	.setTitle(title)
            	.setItems(R.array.slide_context_menu, mDialogItemClickListener).create();
            	break;
            case DIALOG_NETWORK_ERROR:
            	dialog = new AlertDialog.Builder(ViewImageActivity.this)
				.setTitle(R.string.no_connection_title)
				.setMessage(R.string.no_connection_tip)
				.setNegativeButton(R.string.alert_dialog_close,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// 退出 
								try {
	                                dismissDialog(DIALOG_NETWORK_ERROR);
	                                // With no image loaded at all there is nothing to view, so
	                                // closing the dialog leaves the activity.
	                                if (mImageResource == null) {
	                                	back();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								
							}
						}).create();
			break;
		default:
			break;
        }
    	return dialog;
    }
    

    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
    	// Dialogs are cached after creation, so the title is refreshed before every showing to
    	// match the current headline.
    	super.onPrepareDialog(id, dialog);
    	String title = null;
		if(mListPage!=null){
			title = mListPage.getTitle();
		}
        switch (id) {
            case  DIALOG_LIST:
                dialog.setTitle(title);
                break;
            default:
                break;
        }
    }
    
    /**
     * Item positions must match the order of R.array.slide_context_menu: 0 saves the current
     * image, and 1 opens the original URL with an ACTION_VIEW intent.
     */
    private DialogInterface.OnClickListener mDialogItemClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialogInterface, int item) {
			try {
                switch (item) {
                    case 0:
                    	//保存图片
                    	new FileSaveThread().start();
                        break;
                	case 1:
		            	//原图查看
                		try{
                			String url = mImageResource.getOriginalUrl();
                			// An image without an original URL only shows a toast.
                			if(url == null){
                				Toast.makeText(ViewImageActivity.this, getString(R.string.no_original_image_tip), Toast.LENGTH_LONG).show();
                    			break;
                			}
							Uri uri = Uri.parse(mImageResource.getOriginalUrl());     
							Intent it = new Intent();      
							it.setData(uri);      
							it.setAction("android.intent.action.VIEW");     
							ViewImageActivity.this.startActivity(it);
                		}catch(Exception e){
                			e.printStackTrace();
    		                Utils.logException(e);
        				}
		        		break;
                }
			} catch (Exception e) {
				e.printStackTrace();
                Utils.logException(e);	
			}
        }
	};
	

	
	/**
	 * 保存文件线程
	 */
	class FileSaveThread extends Thread{
		/**
		 * Copies the current best-view file to an images directory under external storage. Each
		 * outcome is reported to mSaveHandler, which shows it on the main thread.
		 */
		public void run(){ 
			if(mImageResource == null){
				// 图片尚未加载完成
				mSaveHandler.sendEmptyMessage(FAILED);
				return;
			}
			// Locking on the resource keeps two saves of the same image from copying at the same
			// time.
			synchronized(mImageResource){
				try {
					if (!Environment.getExternalStorageState().equals(
		                    Environment.MEDIA_MOUNTED)) {
						// 失败：sdcard不存在或者不可用
						mSaveHandler.sendEmptyMessage(NO_SDCARD);
					}
					else{
						// The file number is the 1-based image position, so the third image ends
						// in _3.
						int idx = mCurrentIndex+1;
						StringBuilder sb=new StringBuilder().append(Environment.getExternalStorageDirectory()).append("/dorterix/images/");
						String dirPath = sb.toString();
						File fileDir = new File(dirPath);
						if (!fileDir.exists())
							fileDir.mkdirs();
						String oldPath = mImageResource.getBestViewFileLocalPath();
						String rendefUrl = mListPage.getOriginalUrl();
						if (rendefUrl == null) {
							// 没有原始地址时使用最佳显示图片的地址
							rendefUrl = mImageResource.getBestViewFileUrl();
						}
						// The name is the part of Utils.md5's result from index 22 onward, then an
						// underscore, the image number and the local file's extension. For
						// example, with local file x.jpg and image 3, the name ends _3.jpg. An
						// existing file is reported rather than overwritten.
						sb.append(Utils.md5(rendefUrl).substring(22)
									).append("_"
									).append(idx);
						int i = oldPath.lastIndexOf(".");
						if(i>0)sb.append(oldPath.substring(i)); 
						String newPath = sb.toString();
						File file=new File(newPath);
						if (file.exists())
							mSaveHandler.sendEmptyMessage(FILE_EXIST);
						else{
							//复制图片文件
							FileInputStream in = new FileInputStream(new File(oldPath));
					        FileOutputStream out = new FileOutputStream(file);
					        int c;
					        byte buffer[] = new byte[10240];
					        // Copies in 10240-byte blocks until read returns -1 at the end of the
					        // file.
					        while((c = in.read(buffer))>0){
					        	out.write(buffer,0,c);
					        }
					        in.close();
							out.close();
							//成功：存储完毕
							Message msg = Message.obtain();
							msg.what = SUCCESS;
							Bundle d = new Bundle();
							d.putString("path", newPath);
							msg.setData(d);
							mSaveHandler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
	                Utils.logException(e);
	                mSaveHandler.sendEmptyMessage(FAILED);
				}
			}
		}
	}
    
	/**
	 * 保存文件用的handler
	 */
    private Handler mSaveHandler = new Handler(){
	    @Override
        public void handleMessage(final Message msg) {	    
	        switch(msg.what){
	            case SUCCESS:
	            	Bundle b = msg.getData();
	            	String path = b.getString("path");
			    	Toast.makeText(ViewImageActivity.this, String.format(getString(R.string.slide_saved_tip), path), Toast.LENGTH_SHORT).show();
	            	break;
	            case NO_SDCARD:
	            	Toast.makeText(ViewImageActivity.this, getString(R.string.slide_save_no_sdcard_tip), Toast.LENGTH_SHORT).show();  
	            	break;
	            case FILE_EXIST:
	            	Toast.makeText(ViewImageActivity.this, getString(R.string.slide_has_been_saved_tip), Toast.LENGTH_SHORT).show();  
	            	break;
	            case FAILED:
	            	Toast.makeText(ViewImageActivity.this, getString(R.string.slide_save_failed_tip), Toast.LENGTH_SHORT).show();  
	            	break;
	            case IMAGE_LOADING:
	            	// Only made visible here; onPostExecute hides the progress bar again.
	            	mProgressBar.setVisibility(View.VISIBLE);
	            	break;
	            default:
	            	break;
	        }
	    }
    };
    
    /**
     * Launches from the widget or history have no reader under them, so the reader is opened at
     * the current site, headline and URL. Other launches simply finish and return to the previous
     * activity.
     */
    protected void back(){
 		if(mIsFromWidget||mIsFromHistory){
			//显示站点列表
    		Intent i = new Intent();
    		i.setClass(getApplicationContext(), NanopageReaderActivity.class);
 			i.putExtra("site_name", mSiteName);
			i.putExtra("site_id", mSiteId);
			i.putExtra("is_offline", mIsOffline);
			i.putExtra("is_from_widget", mIsFromWidget);
			i.putExtra("is_from_history", mIsFromHistory);
    		i.putExtra("position", mCurrentIndexInSite);
    		i.putExtra("url", mSnippetUrl);
    		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(i);
 		}
 		finish();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = true;
    	switch(keyCode){
    	// Back always goes through back() and is reported as consumed.
    	case KeyEvent.KEYCODE_BACK:
    		back();
    		break;
    	default:
    		result = super.onKeyDown(keyCode, event);
    		break;
    	}
    	return result;
    }
    

     
}

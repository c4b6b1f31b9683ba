/*
 * Shows one Sina Weibo status in detail. onCreate takes the status fields from the saved state or
 * the launching intent's extras and fills the views. Each @name in the text and quoted text
 * becomes a span that opens that user's page. AsyncTasks fetch the author photo, a thumbnail and
 * the comment and repost counts, and a thread loads a page found from a link in the text into a
 * WebView. The favourite button flips its state and icon at once; ToggleFavThread then changes the
 * server and the provider, and mHander reports the outcome on the UI thread, flipping the state
 * back on failure.
 */
package com.zentetec.handlenews;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.watch.WatchDog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weibo4j.Count;
import weibo4j.Weibo;

public class SinaWeiboContentActivity extends CustomActivity{
	/**
	 * Extra key under which comment() and repost() pass the current comment count to
	 * SinaWeiboCommentActivity.
	 */
	static final String COMMENT_COUNT = "comment_count";
	/**
	 * Extra key that repost() sets to true so SinaWeiboCommentActivity is opened for a repost
	 * rather than a comment.
	 */
	static final String REPOST = "repost";
	public static final int REQUEST_CODE_FAV_CHANGED = 1;
	
	/**
	 * What values sent from ToggleFavThread to mHander: 0 and 1 report a finished add or remove, 2
	 * a failure that must revert the button.
	 */
	private static final int MSG_ADD_FAV_DONE = 0;
	private static final int MSG_REMOVEE_FAV_DONE = 1;
	private static final int MSG_CHANGE_FAV_FAIL = 2;
	
	/**
	 * Status fields are boxed so that null can mean "not supplied"; they hold the same keys in
	 * onSaveInstanceState and onCreate.
	 */
	private Long mStatusId = null;
	private Integer mUserId = null;
	private String mUserName = null;
	private String mText = null;
	private String mImageUrl = null;
	private Boolean mIsVip = null;
	private Boolean mIsFollowing = null;
	private Integer mFollowerCount = null;
	
	private Long mCreateAt = null;
	private String mThumbnailUrl = null;
	private Long mRtStatusId = null;		
	private Boolean mIsFavorited = null;
	
	private String mRtThumbnailUrl = null;
	private String mRefWeibo = null;
	private View mLinkContentLayout = null;
	
	private TextView mFavBtn = null;
	
	private Weibo mWeibo = null;
	private ImageView mMuteUserIcon = null;
	
	/**
	 * Both counts stay 0 until LoadCommentsCountTask finishes; 0 makes the labels show a blank
	 * instead of a number.
	 */
	private long mCommentsCount = 0;
	private long mRepostsCount = 0;
	
	/**
	 * Each of these is non-null only while its load runs, so a second request is ignored until the
	 * first one clears the field.
	 */
	LoadThumbnailTask mLoadThumbnailTask = null;
	LoadLinkContentTaskThread mLoadLinkContentThread = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (PreferencesStore.currentThemeBlack) {
			setTheme(R.style.Theme_Black_Custom);
		} else if (PreferencesStore.currentSkin.equals("pink")) {
			setTheme(R.style.Theme_Light_PINK);
		} else if (PreferencesStore.currentSkin.equals("black")) {
			setTheme(R.style.Theme_Light_BLACK);
		} else if (PreferencesStore.currentSkin.equals("red")) {
			setTheme(R.style.Theme_Light_RED);
		} else {
			setTheme(R.style.Theme_Light_CustomeTitleBar);
		}
        setContentView(R.layout.weibo_content);
        setTitle(getString(R.string.sina_weibo));
        installBackButtonCallback();
        
        Bundle extras = getIntent().getExtras();
        
        // A saved state wins over the intent extras, so a recreated activity shows what it showed
        // before.
        if (savedInstanceState != null) {
        	mStatusId = savedInstanceState.getLong("status_id");
        	mUserId = savedInstanceState.getInt("user_id");
        	mUserName = savedInstanceState.getString("name");
        	mImageUrl = savedInstanceState.getString("profile_image_url");
        	mIsVip = savedInstanceState.getBoolean("verified");
        	mRefWeibo = savedInstanceState.getString("ref_weibo");
        	mText = savedInstanceState.getString("text");
        	mThumbnailUrl = savedInstanceState.getString("thumbnail_pic_url");
        	mRtThumbnailUrl = savedInstanceState.getString("rt_thumbnail_pic_url");
        	mCreateAt = savedInstanceState.getLong("created_at");
        	mRtStatusId = savedInstanceState.getLong("rt_status_id");
        	mIsFavorited = savedInstanceState.getBoolean("is_favorited");
        	mIsFollowing = savedInstanceState.getBoolean("following");
        	mFollowerCount = savedInstanceState.getInt("follower_count");
        } else {
        	mStatusId = extras != null ? extras.getLong("status_id"): null;
        	mUserId = extras != null ? extras.getInt("user_id"): null;
        	mUserName = extras != null ? extras.getString("name"): null;
        	mImageUrl = extras != null ? extras.getString("profile_image_url"): null;
        	mIsVip = extras != null ? extras.getBoolean("verified"): null;
        	mRefWeibo = extras != null ? extras.getString("ref_weibo"): null;
        	mText = extras != null ? extras.getString("text"): null;
        	mThumbnailUrl = extras != null ? extras.getString("thumbnail_pic_url"): null;
        	mRtThumbnailUrl = extras != null ? extras.getString("rt_thumbnail_pic_url"): null;
        	mCreateAt = extras != null ? extras.getLong("created_at"): null;
        	mRtStatusId = extras != null ? extras.getLong("rt_status_id"): null;
        	mIsFavorited = extras != null ? extras.getBoolean("is_favorited"): null;
        	mIsFollowing = extras != null ? extras.getBoolean("following"): null;
        	mFollowerCount = extras != null ? extras.getInt("follower_count"): null;
        }
        
        // This is null only when there was neither a saved state nor an extras bundle, and then
        // there is nothing to show.
        if (mStatusId == null) {
        	finish();
        	return;
        }
        
        // Loads the shared account when it is missing, so the favourite thread gets a Weibo object
        // to use.
        if (SinaWeiboActivity.mWeibo == null) {
        	SinaWeiboActivity.loadWeiboAccount(this);
        }
        
        mWeibo = SinaWeiboActivity.mWeibo;
        
        if (mText == null) {
        	finish();
        	return;
        }
        
        // android.text.format.Time reads mCreateAt as milliseconds; for example, a status from
        // 14:05 on 7 March is shown as "03-07 14:05".
        Time time = new Time();
    	time.set(mCreateAt);
    	// Both tasks run in the background, and their onPostExecute updates the photo and the
    	// counts once onCreate has returned.
    	new LoadUserPhotoTask().execute();
        new LoadCommentsCountTask().execute();
    	TextView user = (TextView) findViewById(R.id.user);
    	user.setText(mUserName);
    	TextView time_text = (TextView) findViewById(R.id.time);
    	time_text.setText(time.format("%m-%d %H:%M"));
    	TextView content = (TextView) findViewById(R.id.content);
    	SpannableString text = new SpannableString(mText);
    	// Matches "@" followed by word characters, hyphens or CJK ideographs. For "hi @abc-1 ok",
    	// the span covers "@abc-1" while UserSpan receives "abc-1" without the "@".
    	Pattern pattern = Pattern.compile("@([\\w\\-\\u4e00-\\u9fa5]+)");
    	
    	Matcher matcher = pattern.matcher(mText);
    	while (matcher.find()) {
    		String userName = matcher.group(1);
    		text.setSpan(new UserSpan(userName),
    				matcher.start(), matcher.end(),
    				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	}
    	content.setText(text);
    	// Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans.
    	content.setMovementMethod(LinkMovementMethod.getInstance());
    	
    	TextView comment = (TextView) findViewById(R.id.comment);
    	// The count is still 0 here, because the counts task cannot deliver before onCreate
    	// returns, so the label is first filled with a blank.
    	if (mCommentsCount == 0) {
    		comment.setText(Utils.simpleFormat(getString(R.string.sina_weibo_comment_count), new Object[]{" "}));
    	} else {
    		comment.setText(Utils.simpleFormat(getString(R.string.sina_weibo_comment_count), new Object[]{mCommentsCount}));
    	}
    	
    	comment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				comment();
			}
		});
    	
    	TextView repost = (TextView) findViewById(R.id.repost);
    	if (mRepostsCount == 0) {
    		repost.setText(Utils.simpleFormat(getString(R.string.sina_weibo_repost_count), new Object[]{" "}));
    	} else {
    		repost.setText(Utils.simpleFormat(getString(R.string.sina_weibo_repost_count), new Object[]{mRepostsCount}));
    	}
    	
    	ImageView vip = (ImageView) findViewById(R.id.is_vip);
    	if (mIsVip == true) {
    		vip.setVisibility(View.VISIBLE);
    	} else {
    		vip.setVisibility(View.GONE);
    	}
    	
    	ImageView thumbnail = (ImageView) findViewById(R.id.thumbnail);
    	if (mThumbnailUrl == null || mThumbnailUrl.equals("")) {
    		thumbnail.setVisibility(View.GONE);
    	} else {
    		thumbnail.setVisibility(View.VISIBLE);
    		loadThumbnail(mThumbnailUrl, thumbnail);
    	}
    	
    	LinearLayout weiboRefLayout = (LinearLayout) findViewById(R.id.ref_weibo_layout);
    	TextView weiboRefContent = (TextView) findViewById(R.id.ref_weibo);
    	ImageView rtThumbnail = (ImageView) findViewById(R.id.rt_thumbnail);    	
    	// The quoted status gets the same @name spans and its own thumbnail view.
    	if (mRefWeibo != null) {
    		weiboRefLayout.setVisibility(View.VISIBLE);
    		text = new SpannableString(mRefWeibo);
    	
    		matcher = pattern.matcher(mRefWeibo);
	    	while (matcher.find()) {
	    		String userName = matcher.group(1);
	    		text.setSpan(new UserSpan(userName),
	    				matcher.start(), matcher.end(),
	    				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	}
	    	weiboRefContent.setText(text);
	    	weiboRefContent.setMovementMethod(LinkMovementMethod.getInstance());
	    	
	    	if (mRtThumbnailUrl == null || mRtThumbnailUrl.equals("")) {
	    		rtThumbnail.setVisibility(View.GONE);
	    	} else {
	    		rtThumbnail.setVisibility(View.VISIBLE);
	    		// If the main thumbnail's task is still running, this request is dropped by
	    		// loadThumbnail.
	    		loadThumbnail(mRtThumbnailUrl, rtThumbnail);
	    	}
	    	
    	} else {
    		weiboRefLayout.setVisibility(View.GONE);
    	}
    	
    	LinearLayout title_layout = (LinearLayout) findViewById(R.id.title_layout);
    	title_layout.setClickable(true);
    	title_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SinaWeiboUserActivity.class);
				intent.putExtra("name", mUserName);
				startActivity(intent);
			}
		});
    	
    	TextView btn = (TextView) findViewById(R.id.weibo_comment);
    	btn.setClickable(true);
    	btn.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
				comment();
			}
    	});
    	
    	btn = (TextView) findViewById(R.id.weibo_repost);
    	btn.setClickable(true);
    	btn.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
				repost();
			}
    	});
    	
    	mFavBtn = (TextView) findViewById(R.id.weibo_fav);
    	mFavBtn.setClickable(true);
    	    	
    	// The icon mirrors mIsFavorited; toggleFav keeps both in step afterwards.
    	if (mIsFavorited) {
    		mFavBtn.setCompoundDrawablesWithIntrinsicBounds(
					0, R.drawable.y_detail_fav_highlight, 0, 0);    		
    	} else {
    		mFavBtn.setCompoundDrawablesWithIntrinsicBounds(
					0, R.drawable.y_detail_fav_icon, 0, 0);
    	}
    	mFavBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				toggleFav(false);				
			}
		});
    	
    	mMuteUserIcon = (ImageView) findViewById(R.id.mute_user);    	
    	// The mute icon only appears for users being followed. Below the follower threshold it
    	// shows the disabled image and the tap opens the can't-mute dialog instead of the mute
    	// dialog.
    	if (!mIsFollowing) {
    		mMuteUserIcon.setVisibility(View.INVISIBLE);
    	} else {
    		if (mFollowerCount < Constants.WEIBO_ENABLE_MUTE_FOLLOWER_COUNT) {
    			mMuteUserIcon.setImageResource(R.drawable.y_weibo_mute_disable);
    		} else {
    			mMuteUserIcon.setImageResource(R.drawable.y_weibo_mute);
    		}
    		mMuteUserIcon.setVisibility(View.VISIBLE);
    		mMuteUserIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (mFollowerCount < Constants.WEIBO_ENABLE_MUTE_FOLLOWER_COUNT) {
						MuteUserHelper.createCantMuteDialog(SinaWeiboContentActivity.this).show();
					} else {
						MuteUserHelper.createMuteDialog(
								SinaWeiboContentActivity.this,
								SinaWeiboActivity.mWeibo, mUserId, mUserName, null).show();
					}
				}
    		});
    	}
    	
    	TextView more_btn = (TextView) findViewById(R.id.weibo_more);
    	more_btn.setClickable(true);
    	more_btn.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			shareFull();
    		}
    	});
    	
    	mLinkContentLayout = findViewById(R.id.weibo_link_content_layout);    	
    	final WebView linkContentView = (WebView) findViewById(R.id.link_content);
    	final ProgressBar linkContentLoadingProgressBar = (ProgressBar) findViewById(R.id.weibo_link_content_loading_progress);
    	
    	// The link search tries the status text first and the quoted text only if the status text
    	// has no link.
    	if (PreferencesStore.weiboAutoLoadLinkContent) {
	    	String sinaLink = SinaUrlUtil.findSinaUrl(mText);
	    	if (sinaLink == null && mRefWeibo != null) {
	    		sinaLink = SinaUrlUtil.findSinaUrl(mRefWeibo);
	    	}
	    	if (sinaLink != null) {
	    		mLinkContentLayout.setVisibility(View.VISIBLE);	    		
	    		loadLinkContent(sinaLink, linkContentView, linkContentLoadingProgressBar);
	    	}
    	}
	}
	
	/**
	 * The keys written here match those read back in onCreate, so the restored activity rebuilds
	 * the same view.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("status_id", mStatusId);
		outState.putInt("user_id", mUserId);
		outState.putString("name", mUserName);
		outState.putString("profile_image_url", mImageUrl);
    	outState.putBoolean("verified", mIsVip);
    	outState.putString("ref_weibo", mRefWeibo);
    	outState.putString("text", mText);
    	outState.putString("thumbnail_pic_url", mThumbnailUrl);
    	outState.putString("rt_thumbnail_pic_url", mRtThumbnailUrl);
    	outState.putLong("created_at", mCreateAt);
    	outState.putLong("rt_status_id", mRtStatusId);
    	outState.putBoolean("is_favorited", mIsFavorited);
    	outState.putBoolean("following", mIsFollowing);
    	outState.putInt("follower_count", mFollowerCount);
	}
	
	protected void comment() {
		Intent intent = new Intent(this, SinaWeiboCommentActivity.class);
		
		intent.putExtra(Intent.EXTRA_TEXT, " //@" + mUserName + ":" + mText);
		intent.putExtra("status_id", mStatusId);
		intent.putExtra(COMMENT_COUNT, mCommentsCount);
		if (mRtStatusId != null && mRtStatusId > 0) {
			intent.putExtra("rt_status_id", mRtStatusId);
		}
		startActivity(intent);
	}
	
	/**
	 * The prefilled quote is added only when this status reposts another one, that is when
	 * mRtStatusId is positive.
	 */
	protected void repost() {
		Intent intent = new Intent(this, SinaWeiboCommentActivity.class);
		intent.putExtra(REPOST, true);
		if (mRtStatusId != null && mRtStatusId > 0) {
			intent.putExtra(Intent.EXTRA_TEXT, " //@" + mUserName + ":" + mText);
			intent.putExtra("rt_status_id", mRtStatusId);			
		}
		intent.putExtra("status_id", mStatusId);
		intent.putExtra(COMMENT_COUNT, mCommentsCount);
		startActivity(intent);
	}
	
	/**
	 * Flips the local state and icon before the server call so the button reacts at once. is_init
	 * true flips without starting a thread, which mHander uses to undo a failed change. Each call
	 * replaces the activity result with the status id and its new state.
	 */
	protected void toggleFav(boolean is_init) {
		mIsFavorited = !mIsFavorited;
		if (mIsFavorited) {
	    	mFavBtn.setCompoundDrawablesWithIntrinsicBounds(
					0, R.drawable.y_detail_fav_highlight, 0, 0);    		
	    } else {
	    	mFavBtn.setCompoundDrawablesWithIntrinsicBounds(
					0, R.drawable.y_detail_fav_icon, 0, 0);
	    }  
		
		if (!is_init) {
			new ToggleFavThread(this, mWeibo, mStatusId, mIsFavorited).start();
		}
		
		Intent i = new Intent();
		i.putExtra("status_id", mStatusId);
		i.putExtra("is_favorited", mIsFavorited);
		setResult(RESULT_OK, i);
	}
	
	protected void shareFull() {
		StringBuilder builder = new StringBuilder();
		builder.append(" @");
		builder.append(mUserName).append(": ").append(mText);
		
		if (mRefWeibo != null) {
			builder.append(" //").append(mRefWeibo);
		}
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_weibo));
		sendIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
		startActivity(Intent.createChooser(sendIntent, getString(R.string.weibo_more)));
	}
	
	/**
	 * Only one thumbnail task runs at a time; a call made while one is running is dropped, not
	 * queued.
	 */
	void loadThumbnail(String url, ImageView thumbnail) {
		if (mLoadThumbnailTask == null) {
			mLoadThumbnailTask = new LoadThumbnailTask();
			mLoadThumbnailTask.execute(url, thumbnail);			
		}
	}
	
	void loadLinkContent(String sinaLink, WebView webView, ProgressBar progressBar) {
		if (mLoadLinkContentThread == null) {
			mLinkContentLayout.setVisibility(View.VISIBLE);
			
			// Hide the link area if it is still loading after 10 seconds
			mLinkContentLayout.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// The progress bar is hidden by the loader's success or failure runnable, so
					// finding it still visible after 10000 ms means the load has not finished.
					if (progressBar.getVisibility() != View.GONE) {
						if (progressBar.getVisibility() == View.VISIBLE) {
							mLinkContentLayout.setVisibility(View.GONE);
							progressBar.setVisibility(View.GONE);
						}
					}
				}
			}, 1000 * 10);
			
			// The WebView stays hidden behind the progress bar until the content arrives.
			progressBar.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
			
			mLoadLinkContentThread = new LoadLinkContentTaskThread(sinaLink, webView, progressBar);
			mLoadLinkContentThread.start();
		}
	}
	
	/**
	 * Fetches the comment and repost counts for mStatusId and writes them into the two labels; on
	 * an error or an empty list it returns null and the blank labels stay.
	 */
	class LoadCommentsCountTask extends AsyncTask<Object, Object, Count> {
		@Override
        protected Count doInBackground(Object... params) {
			Count count = null;
			try {
				if (SinaWeiboActivity.mWeibo == null) {
		        	SinaWeiboActivity.loadWeiboAccount(getApplicationContext());
		        }
				
				List<Count> counts = SinaWeiboActivity.mWeibo.getCounts(String.valueOf(mStatusId));
				if (counts != null && counts.size() > 0) {
					// Only the first Count is used, since the request names a single status id.
					count = counts.get(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				WatchDog.saveExceptionWatchData(e);
			}
			
			return count;
        }
		
		@Override
        protected void onPostExecute(Count count) {
			if (count != null) {
				mCommentsCount = count.getComments();
				mRepostsCount = count.getRt();
				TextView comment = (TextView) findViewById(R.id.comment);
				comment.setText(Utils.simpleFormat(
						getString(R.string.sina_weibo_comment_count), new Object[]{mCommentsCount}));
				TextView repost = (TextView) findViewById(R.id.repost);
				repost.setText(Utils.simpleFormat(
							getString(R.string.sina_weibo_repost_count), new Object[]{mRepostsCount}));
	    	}
        }
	}
	
	/**
	 * Static and holding only the name, the span opens the user page through the tapped view's
	 * context rather than a reference to the activity.
	 */
	static class UserSpan extends ClickableSpan {
		final String mUserName;
		
		public UserSpan(String userName) {
			mUserName = userName;
		}
		
		@Override
		public void onClick(View widget) {
			Context context = widget.getContext();
			Intent intent = new Intent(context, SinaWeiboUserActivity.class);
			intent.putExtra("name", mUserName);
			
			context.startActivity(intent);
		}
	}
	
	/**
	 * Fetches the author's profile image from mImageUrl and falls back to the default portrait
	 * when the fetch fails or yields no bitmap.
	 */
	class LoadUserPhotoTask extends AsyncTask<Object, Object, Bitmap> {
		@Override
        protected Bitmap doInBackground(Object... params) {
			Bitmap bm = null;
			try {		
				bm = Utils.getPhotoFromNet(mImageUrl);
			} catch (Exception e) {
				e.printStackTrace();
				WatchDog.saveExceptionWatchData(e);
			}
			
			return bm;
        }
		
		@Override
        protected void onPostExecute(Bitmap bm) {
			ImageView photo = (ImageView) findViewById(R.id.photo);
			
        	if (bm == null) {
        		photo.setImageResource(R.drawable.y_portrait);        	
        	} else {
        		photo.setImageBitmap(bm);
        	}        	
        }
	}
	
	/**
	 * Takes the URL as params[0] and the target ImageView as params[1]. The view is kept in a
	 * field so onPostExecute can find it, and AsyncTask makes fields set in doInBackground visible
	 * there.
	 */
	class LoadThumbnailTask extends AsyncTask<Object, Object, Bitmap> {
		ImageView imageView = null;
		
		@Override
        protected Bitmap doInBackground(Object... params) {
			Bitmap bm = null;
			try {
				String url = (String) params[0];
				imageView = (ImageView) params[1];
				bm = Utils.getPhotoFromUrl(url);
			} catch (Exception e) {
				e.printStackTrace();
				WatchDog.saveExceptionWatchData(e);
			}
			
			return bm;
        }
		
		@Override
        protected void onPostExecute(Bitmap bm) {
			// mLoadThumbnailTask is cleared on both paths so a later loadThumbnail call can start
			// a new task.
			if (bm == null) {
				mLoadThumbnailTask = null;
				return;
        	} else {
        		imageView.setAdjustViewBounds(true);
        		imageView.setImageBitmap(bm);
        		mLoadThumbnailTask = null;
        	}        	
        }
	}	
		
	/**
	 * Runs the favourite change off the UI thread; the messages it sends are handled by mHander on
	 * the thread that created the activity.
	 */
	class ToggleFavThread extends Thread {
		Weibo weibo;
		long statusId;
		boolean isFavorited;
		Context context;
		
		public ToggleFavThread(Context context, Weibo weibo, long id, boolean favorited) {
			this.context = context;
			this.weibo = weibo;
			this.statusId = id;
			this.isFavorited = favorited;
		}
		
		@Override
		public void run() {
			try {
				// The server is changed first, then the local provider row, so a failed change
				// leaves the row as it was. Any exception from either step sends
				// MSG_CHANGE_FAV_FAIL, which reverts the button.
				ContentResolver resolver = context.getContentResolver();
				ContentValues values = new ContentValues();
				// The provider stores the flag as 1 or 0.
				values.put("is_favorited", isFavorited ? 1 : 0);
				if (!isFavorited) {
					weibo.destroyFavorite(statusId);					
					mHander.sendEmptyMessage(MSG_REMOVEE_FAV_DONE);
				}
				else {
					weibo.createFavorite(statusId);
					mHander.sendEmptyMessage(MSG_ADD_FAV_DONE);
				}
				// Updates every provider row for this status id so other lists see the new state.
				resolver.update(Nanopage.WeiboStatus.CONTENT_URI, values, "status_id = " + statusId, null);
						
			} catch (Exception e) {
				mHander.sendEmptyMessage(MSG_CHANGE_FAV_FAIL);
				e.printStackTrace();
				Utils.logException(e);
			}
		}
	}
	
	/**
	 * Fetches a mobile version of the link off the UI thread and posts the result back through
	 * webView.post, since views may only be changed on the UI thread.
	 */
	class LoadLinkContentTaskThread extends Thread {
		WebView webView = null;
		String sinaUrl = null;
		ProgressBar progressBar = null;
		
		public LoadLinkContentTaskThread(String sinaUrl, WebView webView, ProgressBar progressBar) {
			this.webView = webView;
			this.sinaUrl = sinaUrl;
			this.progressBar = progressBar;
		}
		
		@Override
		public void run() {
			try {
				final ContentWithUrl contentWithUrl = SinaUrlUtil.getMobileVersion(sinaUrl);		
				
				webView.post(new Runnable() {
					
					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
						webView.setVisibility(View.VISIBLE);
						// Passing the fetched URL as the base URL lets relative links and
						// resources in the content resolve against that page.
						webView.loadDataWithBaseURL(contentWithUrl.url, contentWithUrl.content, "text/html", "UTF-8", "");						
					}
				});				
			} catch (Exception e) {
				e.printStackTrace();
				WatchDog.saveExceptionWatchData(e);
				
				webView.post(new Runnable() {
					
					@Override
					public void run() {
						// On failure the whole link area is hidden rather than left empty.
						mLinkContentLayout.setVisibility(View.GONE);
						progressBar.setVisibility(View.GONE);
						webView.setVisibility(View.GONE);
					}
				});
			} finally {
				// Cleared whether the load succeeded or failed so that loadLinkContent can start
				// another load.
				mLoadLinkContentThread = null;
			}
		}
	}
		
	/**
	 * Created during activity construction with no Looper argument, so it is bound to the main
	 * thread and may show toasts and change the button.
	 */
	private Handler mHander = new Handler() {
    	public void handleMessage(Message msg) {
    		try {
    			switch (msg.what) {
	    		case MSG_ADD_FAV_DONE:
	    			Toast.makeText(SinaWeiboContentActivity.this, getString(R.string.weibo_msg_add_fav),
	    	    			Toast.LENGTH_SHORT).show();    				
	    			break;		    		
	    		case MSG_REMOVEE_FAV_DONE:
	    			Toast.makeText(SinaWeiboContentActivity.this, getString(R.string.weibo_msg_remove_fav),
	    	    			Toast.LENGTH_SHORT).show();
	    			break;
	    		case MSG_CHANGE_FAV_FAIL:
	    			// Reverts the optimistic flip in toggleFav without starting another server
	    			// call, and resets the result to the restored state.
	    			toggleFav(true);
	    			break;
	    		default:
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    			WatchDog.saveExceptionWatchData(e);
    		}
    	}
	};
}

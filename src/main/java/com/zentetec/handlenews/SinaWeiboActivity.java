/*
 * Shows a Weibo timeline from the local store and keeps that store in step with the service.
 * Loading runs on RefreshWeiboListThread, which writes statuses and authors through the content
 * resolver and then posts the queried rows to mHandler. Only the handler, on the main thread,
 * replaces mItems and tells the adapter. The adapter draws rows from mItems and registers each
 * author in mUserPhotos, which LoadPhotosThread fills in the background. Each worker clears its
 * own field when it finishes, and that field being null is what lets the next run of that worker
 * start.
 */
package com.zentetec.handlenews;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.watch.WatchDog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import weibo4j.Paging;
import weibo4j.Status;
import weibo4j.User;
import weibo4j.Weibo;
import weibo4j.WeiboException;
import weibo4j.http.AccessToken;

/**
 * The home (timeline 1) or mentions (timeline 2) tab of the Weibo hub. Statuses are kept in the
 * weibo_status table per timeline, so the last list shows at once; statuses of muted users stay
 * stored but are not listed. Row 0 refreshes, or binds an account when none is bound, and the last
 * row loads the next page.
 */
public class SinaWeiboActivity extends CustomActivity {
	/**
	 * The signed-in account shared by all Weibo screens, set by loadWeiboAccount.
	 */
	public static volatile Weibo mWeibo = null;
	/**
	 * The bound account's user id, or -1 when none is bound. saveStatuses compares authors against
	 * it so that oneself is never marked as followed.
	 */
	public static volatile int mWeiboUserId = -1;
	/**
	 * Compared with the quoted author's name in queryStatuses to pick the "me" label.
	 */
	public static volatile String mWeiboUserName = null;

	/**
	 * What each message to mHandler carries: MSG_DATA_LOADED and MSG_CACHE_LOADED bring the row
	 * list in obj, MSG_DATA_LOADED also brings in arg1 whether more pages follow, and
	 * MSG_USERS_RELEASED brings the list of released names.
	 */
	private static final int MSG_DATA_LOADED = 0;
	private static final int MSG_DATA_LOAD_FAILED = 1;
	private static final int MSG_CACHE_LOADED = 2;
	private static final int MSG_USERS_RELEASED = 3;
	private static final int MSG_USER_PHOTO_LOADED = 4;

	/**
	 * Picks which special row shows the spinner: REFRESHING the header, GETTING_MORE the more row.
	 */
	private static final int NO_LOADING = 0;
	private static final int REFRESHING = 1;
	private static final int GETTING_MORE = 2;

	private static final int DIALOG_NETWORK_ERROR = 3;
	private static final int REQUEST_CODE_BIND = 2;

	private ContentResolver mContentResolver;
	private ListView mListView = null;
	private WeiboListAdapter mAdapter = null;
	/**
	 * The listed statuses, changed only on the main thread by mHandler and onResume. A list
	 * position is one higher than the index here because of the header row.
	 */
	private ArrayList<HashMap<String, Object>> mItems = new ArrayList<HashMap<String, Object>>();
	/**
	 * Avatar slot per user id, created by getView on the main thread and filled by
	 * LoadPhotosThread, so the map is read and written from both threads.
	 */
	private ConcurrentHashMap<Integer, UserPhoto> mUserPhotos = new ConcurrentHashMap<Integer, UserPhoto>();

	private int mTimeline = Constants.TIMELINE_HOME;
	/**
	 * The last page fetched. A refresh sets it to 1, and it rises by one only after a page was
	 * saved.
	 */
	private int mPage = 1;
	/**
	 * Starts true so the first refresh tries to load; each refresh then sets it from
	 * loadWeiboAccount.
	 */
	private boolean mHasAccount = true;
	/**
	 * Decides whether getCount includes the more row.
	 */
	private boolean mHasMore = false;
	private int mLoadingType = NO_LOADING;

	private RefreshWeiboListThread mRefreshWeiboListThread = null;
	private LoadPhotosThread mLoadPhotosThread = null;

	/**
	 * Reads the bound account from the preferences on every call. Returns false, with the shared
	 * fields cleared, when no account is bound. Does no network work and never throws.
	 */
	public static boolean loadWeiboAccount(Context context) {
		try {
			SharedPreferences settings = context.getSharedPreferences("nanopage_config", Context.MODE_PRIVATE);
			int userId = settings.getInt("weibo_user_id", -1);
			String token = settings.getString("weibo_access_token", null);
			String tokenSecret = settings.getString("weibo_access_token_secret", null);
			String login = settings.getString("weibo_login_user_id", null);
			String password = settings.getString("weibo_login_user_password", null);
			// An account needs a positive user id and either a token or a login. For example, id 5
			// with only a login and password gives a client that uses the login and password.
			if (userId > 0 && (token != null || login != null)) {
				Weibo weibo = new Weibo();
				weibo.setOAuthConsumer("YOUR_WEIBO_APP_KEY", "YOUR_WEIBO_APP_SECRET");
				// BindWeiboActivity stores a token pair only when OAuth succeeded, and basic
				// authentication otherwise.
				if (token != null) {
					weibo.setOAuthAccessToken(new AccessToken(token, tokenSecret));
				} else {
					weibo.setUserId(login);
					weibo.setPassword(password);
				}
				// The shared fields are set only once the client is built, so any exception before
				// this point leaves them cleared by the lines below.
				mWeiboUserId = userId;
				mWeiboUserName = settings.getString("weibo_user_name", null);
				mWeibo = weibo;
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.logException(e);
		}
		mWeibo = null;
		mWeiboUserId = -1;
		mWeiboUserName = null;
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is set before setContentView, because views take their style from the theme at
		// inflation.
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

		setContentView(R.layout.nanopage_reader);
		installBackButtonCallback();

		mContentResolver = getContentResolver();
		// Defaults to the home timeline when the extra is absent.
		mTimeline = getIntent().getIntExtra("timeline", Constants.TIMELINE_HOME);
		setTitle(getString(R.string.sina_weibo));

		mListView = (ListView) findViewById(R.id.headlines);
		mAdapter = new WeiboListAdapter(this, R.layout.weibo_item, R.id.user, mItems);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 0 is the header, 1..size the statuses and size + 1 the "more" footer.
				if (position == 0) {
					if (mHasAccount) {
						refreshWeiboList(true);
					} else {
						startActivityForResult(new Intent(SinaWeiboActivity.this, BindWeiboActivity.class), REQUEST_CODE_BIND);
					}
				} else if (position == mItems.size() + 1) {
					refreshWeiboList(false);
				} else {
					openStatus(mItems.get(position - 1));
				}
			}
		});

		MuteUserHelper.loadMuteUsers(this);
		refreshWeiboList(true);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A mute set on another screen takes effect in the list at once.
		if (MuteUserHelper.isMuteUserChanged()) {
			MuteUserHelper.setIsMuteUserChanged(false);
			MuteUserHelper.loadMuteUsers(this);
		}
		// The iterator's remove is used because removing from mItems inside a for-each loop would
		// throw ConcurrentModificationException.
		for (Iterator<HashMap<String, Object>> it = mItems.iterator(); it.hasNext();) {
			if (MuteUserHelper.shouldFilter((Integer) it.next().get("user_id"))) {
				it.remove();
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_BIND) {
			if (resultCode == RESULT_OK) {
				refreshWeiboList(true);
			}
		} else if (requestCode == SinaWeiboContentActivity.REQUEST_CODE_FAV_CHANGED && data != null) {
			// The favourite flag set on the status screen is copied to the listed row.
			long statusId = data.getLongExtra("status_id", 0);
			// Every row with that id gets the flag, so a status listed more than once is updated
			// in each place.
			for (HashMap<String, Object> row : mItems) {
				if ((Long) row.get("status_id") == statusId) {
					row.put("is_favorited", data.getBooleanExtra("is_favorited", false));
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_NETWORK_ERROR:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.no_connection_title)
				.setMessage(R.string.no_connection_tip)
				.setNegativeButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							dismissDialog(DIALOG_NETWORK_ERROR);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				})
				.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Copies every field of the row into the intent, so the keys here must match those
	 * queryStatuses puts. The screen is started for a result so the favourite flag can come back
	 * through onActivityResult.
	 */
	private void openStatus(HashMap<String, Object> row) {
		Intent i = new Intent(getApplicationContext(), SinaWeiboContentActivity.class);
		i.putExtra("status_id", (Long) row.get("status_id"));
		i.putExtra("user_id", (Integer) row.get("user_id"));
		i.putExtra("name", (String) row.get("name"));
		i.putExtra("profile_image_url", (String) row.get("profile_image_url"));
		i.putExtra("verified", (Boolean) row.get("verified"));
		i.putExtra("following", (Boolean) row.get("following"));
		i.putExtra("follower_count", (Integer) row.get("follower_count"));
		i.putExtra("ref_weibo", (String) row.get("ref_weibo"));
		i.putExtra("created_at", (Long) row.get("created_at"));
		i.putExtra("text", (String) row.get("text"));
		i.putExtra("thumbnail_pic_url", (String) row.get("thumbnail_pic_url"));
		i.putExtra("rt_thumbnail_pic_url", (String) row.get("rt_thumbnail_pic_url"));
		i.putExtra("rt_status_id", (Long) row.get("rt_status_id"));
		i.putExtra("is_favorited", (Boolean) row.get("is_favorited"));
		startActivityForResult(i, SinaWeiboContentActivity.REQUEST_CODE_FAV_CHANGED);
	}

	/**
	 * Created with the activity on the main thread, so every message is handled there and may
	 * touch views and mItems.
	 */
	private Handler mHandler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case MSG_DATA_LOADED:
					showProcessIndicator(false);
					mLoadingType = NO_LOADING;
					// arg1 is 1 only when the fetched page was not empty.
					mHasMore = msg.arg1 == 1;
					// Falls through: the rows are shown the same way as the stored ones.
				case MSG_CACHE_LOADED:
					// The list is replaced with all stored rows rather than appended to; a fetched
					// next page shows up at the end because queryStatuses sorts newest first.
					mItems.clear();
					mItems.addAll((List<HashMap<String, Object>>) msg.obj);
					mAdapter.notifyDataSetChanged();
					break;
				case MSG_DATA_LOAD_FAILED:
					showProcessIndicator(false);
					mLoadingType = NO_LOADING;
					// Redraws so the header or the more row drops its spinner; the rows already
					// shown stay as they were.
					mAdapter.notifyDataSetChanged();
					showDialog(DIALOG_NETWORK_ERROR);
					break;
				case MSG_USERS_RELEASED:
					Toast.makeText(SinaWeiboActivity.this, String.format(getString(R.string.weibo_release_msg),
							TextUtils.join("、", (List<String>) msg.obj)), Toast.LENGTH_LONG).show();
					break;
				case MSG_USER_PHOTO_LOADED:
					mAdapter.notifyDataSetChanged();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				WatchDog.saveExceptionWatchData(e);
			}
		}
	};

	private void refreshWeiboList(boolean isRefresh) {
		// Only one load runs at a time; requests made meanwhile are dropped.
		if (mRefreshWeiboListThread == null) {
			// The loading state is set before the thread starts, so the redraw already shows the
			// spinner on the header for a refresh or on the more row otherwise.
			showProcessIndicator(true);
			mLoadingType = isRefresh ? REFRESHING : GETTING_MORE;
			mAdapter.notifyDataSetChanged();

			mRefreshWeiboListThread = new RefreshWeiboListThread(isRefresh);
			mRefreshWeiboListThread.start();
		}
	}

	/**
	 * A refresh lifts the mutes that ran out, shows the stored statuses, re-reads the account and
	 * replaces the stored timeline with its first page. Otherwise the next page is added.
	 */
	class RefreshWeiboListThread extends Thread {
		boolean mIsRefresh;

		RefreshWeiboListThread(boolean isRefresh) {
			mIsRefresh = isRefresh;
		}

		@Override
		public void run() {
			try {
				Context context = SinaWeiboActivity.this;
				if (mIsRefresh) {
					// Mutes that ran out are lifted before the mute list is loaded, so the query
					// right after lists those users' statuses again.
					List<String> released = MuteUserHelper.realeaseUsers(context);
					if (released.size() > 0) {
						mHandler.obtainMessage(MSG_USERS_RELEASED, released).sendToTarget();
					}
					MuteUserHelper.loadMuteUsers(context);
					// MSG_CACHE_LOADED leaves the loading state on; only MSG_DATA_LOADED or
					// MSG_DATA_LOAD_FAILED ends it.
					mHandler.obtainMessage(MSG_CACHE_LOADED, queryStatuses()).sendToTarget();
					// Only a refresh reads the account again; getting more reuses the last result.
					mHasAccount = loadWeiboAccount(context);
				}

				boolean hasMore = false;
				if (mHasAccount) {
					// For example, after pages 1 and 2 were loaded, mPage is 2 and getting more
					// asks for page 3.
					int page = mIsRefresh ? 1 : mPage + 1;
					Paging paging = new Paging(page, Constants.WEIBO_SHOW_ITEMS_COUNT);
					// Read once into a local, so the fetch and saveStatuses use the same client
					// even if loadWeiboAccount replaces the shared one meanwhile.
					Weibo weibo = mWeibo;
					List<Status> statusList = mTimeline == Constants.TIMELINE_METIONS
							? weibo.getMentions(paging) : weibo.getFriendsTimeline(paging);
					// The stored rows of this timeline are deleted only after the fetch returned,
					// so a failed fetch keeps them.
					if (mIsRefresh) {
						mContentResolver.delete(Nanopage.WeiboStatus.CONTENT_URI, "timeline=?",
								new String[] { String.valueOf(mTimeline) });
					}
					saveStatuses(weibo, statusList);
					// mPage moves only after saving, so after a failure the same page is asked for
					// again.
					mPage = page;
					// An empty page hides the more row. Any page with statuses keeps it, even one
					// shorter than a full page.
					hasMore = statusList.size() > 0;
				}
				// Queries the store again so the rows shown follow the stored data and the mutes,
				// not the raw fetched list.
				mHandler.obtainMessage(MSG_DATA_LOADED, hasMore ? 1 : 0, 0, queryStatuses()).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
				WatchDog.saveExceptionWatchData(e);
				// The stored rows posted earlier stay shown; only the loading state ends.
				mHandler.sendEmptyMessage(MSG_DATA_LOAD_FAILED);
			}

			// Cleared on both paths, after the message is posted, and this is what lets
			// refreshWeiboList start the next load.
			mRefreshWeiboListThread = null;
		}
	}

	/**
	 * Stores the statuses under this timeline and their authors in weibo_user. Home lists only
	 * followed authors and oneself; on mentions each new author's friendship is asked once.
	 */
	private void saveStatuses(Weibo weibo, List<Status> statusList) throws WeiboException {
		// Following flag per author for this call, so each author is asked about and written to
		// weibo_user once per page.
		HashMap<Integer, Boolean> following = new HashMap<Integer, Boolean>();
		for (Status status : statusList) {
			User user = status.getUser();
			int userId = user.getId();
			if (!following.containsKey(userId)) {
				// On home, any other author is marked followed and oneself is not. On mentions,
				// another author is marked followed only when existsFriendship says so.
				boolean isFollowing = userId != mWeiboUserId && (mTimeline != Constants.TIMELINE_METIONS
						|| weibo.existsFriendship(String.valueOf(mWeiboUserId), String.valueOf(userId)));
				following.put(userId, isFollowing);

				ContentValues values = new ContentValues();
				values.put("user_id", userId);
				values.put("name", user.getName());
				values.put("profile_image_url", user.getProfileImageURL().toString());
				values.put("verified", user.isVerified() ? 1 : 0);
				values.put("following", isFollowing ? 1 : 0);
				values.put("follower_count", user.getFollowersCount());
				// Updates first and inserts when no row matched, so each user id keeps a single
				// row with the latest name, avatar and counts.
				if (mContentResolver.update(Nanopage.WeiboUser.CONTENT_URI, values, "user_id=?",
						new String[] { String.valueOf(userId) }) == 0) {
					mContentResolver.insert(Nanopage.WeiboUser.CONTENT_URI, values);
				}
			}

			ContentValues values = new ContentValues();
			// The row is tagged with mTimeline, so the same status can be stored once under each
			// timeline.
			values.put("timeline", mTimeline);
			values.put("status_id", status.getId());
			values.put("text", status.getText());
			values.put("created_at", status.getCreatedAt().getTime());
			values.put("user_id", userId);
			values.put("thumbnail_pic_url", status.getBmiddle_pic());
			values.put("is_favorited", status.isFavorited() ? 1 : 0);
			Status rtStatus = status.getRetweetStatus();
			// With no quoted status the rt_ columns stay unset, which queryStatuses turns into an
			// rt_status_id of 0 and no ref_weibo text.
			if (rtStatus != null) {
				values.put("rt_status_id", rtStatus.getId());
				values.put("rt_thumbnail_pic_url", rtStatus.getBmiddle_pic());
				values.put("rt_text", rtStatus.getText());
				values.put("rt_user_name", rtStatus.getUser().getName());
			}
			mContentResolver.insert(Nanopage.WeiboStatus.CONTENT_URI, values);
		}
	}

	/**
	 * The stored statuses of this timeline, newest first, without those of muted users.
	 */
	private ArrayList<HashMap<String, Object>> queryStatuses() {
		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		// Columns are read by position below, so the order here and the indexes there must change
		// together.
		String[] cols = {"status_id", "text", "created_at", "user_id", "thumbnail_pic_url", "is_favorited",
				"rt_status_id", "rt_thumbnail_pic_url", "rt_text", "rt_user_name",
				"name", "profile_image_url", "verified", "following", "follower_count"};
		Cursor c = mContentResolver.query(Nanopage.WeiboStatus.CONTENT_URI, cols, "timeline=?",
				new String[] { String.valueOf(mTimeline) }, "created_at DESC");
		// A null cursor gives an empty list instead of an error.
		if (c == null) {
			return rows;
		}
		while (c.moveToNext()) {
			int userId = c.getInt(3);
			// Rows of muted authors stay in the table and are only skipped here, so lifting a mute
			// brings them back on the next query.
			if (MuteUserHelper.shouldFilter(userId)) {
				continue;
			}
			long time = c.getLong(2);
			String rtUserName = c.getString(9);

			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("status_id", c.getLong(0));
			row.put("text", c.getString(1));
			row.put("created_at", time);
			// The relative time is worked out now and does not change until the rows are queried
			// again.
			row.put("time", Utils.weiboBeautifulDate(this, time));
			row.put("user_id", userId);
			row.put("thumbnail_pic_url", c.getString(4));
			row.put("is_favorited", c.getInt(5) == 1);
			// 0 when the status quotes none.
			row.put("rt_status_id", c.getLong(6));
			row.put("rt_thumbnail_pic_url", c.getString(7));
			row.put("name", c.getString(10));
			row.put("profile_image_url", c.getString(11));
			row.put("verified", c.getInt(12) == 1);
			row.put("following", c.getInt(13) == 1);
			row.put("follower_count", c.getInt(14));
			// "@name: text" of the quoted status; the signed-in account shows as the "me" label.
			row.put("ref_weibo", rtUserName == null ? null : "@" + (rtUserName.equals(mWeiboUserName)
					? getString(R.string.sina_weibo_spec_user) : rtUserName) + ": " + c.getString(8));
			rows.add(row);
		}
		c.close();
		return rows;
	}

	/**
	 * Avatar slot for one user. The url is set when getView makes the slot, and the bitmap stays
	 * null until LoadPhotosThread downloads it.
	 */
	class UserPhoto {
		Bitmap mPhoto = null;
		String mUrl = null;
	}

	/**
	 * At most one download thread runs. A call made while one runs is dropped, and the avatars
	 * still missing are picked up when a later getView calls again.
	 */
	private void loadPhotos() {
		if (mLoadPhotosThread == null) {
			mLoadPhotosThread = new LoadPhotosThread();
			mLoadPhotosThread.start();
		}
	}

	/**
	 * Downloads the avatars still missing. A failed one stays null and is tried again on the next
	 * pass.
	 */
	private class LoadPhotosThread extends Thread {
		@Override
		public void run() {
			try {
				// The concurrent map can be iterated while getView adds users; a user added during
				// a pass may or may not be visited in that pass.
				for (UserPhoto photo : mUserPhotos.values()) {
					if (photo.mPhoto == null) {
						photo.mPhoto = Utils.getPhotoFromNet(photo.mUrl);
						if (photo.mPhoto != null) {
							// One redraw per avatar, so each shows as soon as it arrives.
							mHandler.sendEmptyMessage(MSG_USER_PHOTO_LOADED);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				WatchDog.saveExceptionWatchData(e);
			}
			// Cleared even after an exception, so later getView calls can start a new pass.
			mLoadPhotosThread = null;
		}
	}

	class WeiboListAdapter extends ArrayAdapter<HashMap<String, Object>> {
		private Context mContext;

		/**
		 * The row list handed to ArrayAdapter is mItems itself; getCount and getView read mItems
		 * and the activity's fields directly.
		 */
		public WeiboListAdapter(Context context, int resource, int textViewResourceId, List<HashMap<String, Object>> objects) {
			super(context, resource, textViewResourceId, objects);
			mContext = context;
		}

		@Override
		public int getCount() {
			// The header, the statuses, and the "more" footer while another page may follow.
			return mItems.size() + (mHasMore ? 2 : 1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Header and more rows are inflated fresh each time. Status rows below reuse
			// convertView only when it is a LinearLayout.
			if (position == 0 || position == mItems.size() + 1) {
				convertView = View.inflate(mContext, R.layout.weibo_item_refresh, null);
				TextView textView = (TextView) convertView.findViewById(R.id.title);
				boolean loading;
				// A position above 0 here is the more row, since 0 is the header.
				if (position > 0) {
					loading = mLoadingType == GETTING_MORE;
					textView.setText(R.string.sina_weibo_more);
				} else {
					loading = mLoadingType == REFRESHING;
					// Header text by priority: loading first, then no account, then an empty
					// mentions list, then the plain refresh label.
					if (loading) {
						textView.setText(R.string.sina_weibo_loading);
					} else if (!mHasAccount) {
						textView.setText(R.string.weibo_no_account);
					} else if (mItems.isEmpty() && mTimeline == Constants.TIMELINE_METIONS) {
						textView.setText(R.string.weibo_no_metions);
					} else {
						textView.setText(R.string.sina_weibo_refresh);
					}
				}
				((ProgressBar) convertView.findViewById(R.id.loading)).setVisibility(loading ? View.VISIBLE : View.GONE);
				return convertView;
			}

			if (convertView == null || !(convertView instanceof LinearLayout)) {
				convertView = View.inflate(mContext, R.layout.weibo_item, null);
			}
			HashMap<String, Object> row = mItems.get(position - 1);

			((TextView) convertView.findViewById(R.id.user)).setText((String) row.get("name"));
			((TextView) convertView.findViewById(R.id.time)).setText((String) row.get("time"));
			((TextView) convertView.findViewById(R.id.content)).setText((String) row.get("text"));

			int userId = (Integer) row.get("user_id");
			// The first row of an author makes the slot with that row's avatar url, and later rows
			// of the same author reuse it even when their url differs.
			UserPhoto up = mUserPhotos.get(userId);
			if (up == null) {
				up = new UserPhoto();
				up.mUrl = (String) row.get("profile_image_url");
				mUserPhotos.put(userId, up);
			}
			ImageView imageView = (ImageView) convertView.findViewById(R.id.photo);
			if (up.mPhoto != null) {
				imageView.setImageBitmap(up.mPhoto);
			} else {
				imageView.setImageResource(R.drawable.y_portrait);
				// Asks for a download each time a row lacks its avatar; loadPhotos ignores the
				// call while a pass is running.
				loadPhotos();
			}

			convertView.findViewById(R.id.is_vip).setVisibility((Boolean) row.get("verified") ? View.VISIBLE : View.GONE);

			// The picture marker shows when the status or the quoted one has a picture.
			String pic = (String) row.get("thumbnail_pic_url");
			String rtPic = (String) row.get("rt_thumbnail_pic_url");
			// An empty string counts as no picture, the same as null.
			convertView.findViewById(R.id.thumbnail).setVisibility((pic != null && !pic.equals(""))
					|| (rtPic != null && !rtPic.equals("")) ? View.VISIBLE : View.GONE);

			String refWeibo = (String) row.get("ref_weibo");
			TextView refWeiboView = (TextView) convertView.findViewById(R.id.ref_weibo);
			refWeiboView.setVisibility(refWeibo != null ? View.VISIBLE : View.GONE);
			// Set even when null, so a reused view does not keep the quoted text of its last row.
			refWeiboView.setText(refWeibo);
			return convertView;
		}
	}
}

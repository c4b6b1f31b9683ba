/*
 * Shows one Weibo user's profile, chosen by the screen name in the launch intent or in saved
 * state, and lets the viewer follow or unfollow the user, mute them and page through their posts.
 * onCreate starts LoadUserInfoThread, which fetches the user and the follow state through the
 * shared weibo4j client and then posts MSG_USER_DATA_LOADED or MSG_USER_DATA_LOAD_FAILED to
 * mHandler. On success the handler fills the views, starts the photo task and sets the click
 * listeners, and for anyone other than the signed-in user it also starts the first
 * RefreshWeiboListThread page. The background threads write fields and send messages, while
 * mHandler on the main thread updates the views and appends rows to mItems, which WeiboListAdapter
 * reads. Each thread field also works as a busy flag, so a second start is blocked until run()
 * clears it.
 */
package com.zentetec.handlenews;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.watch.WatchDog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import weibo4j.Paging;
import weibo4j.User;

public class SinaWeiboUserActivity extends CustomActivity implements MuteUserHelper.OnMuteActionListener {
	/**
	 * Values of Message.what that mHandler switches on; each background thread sends exactly one
	 * of them when it finishes.
	 */
	private static final int MSG_USER_DATA_LOADED = 0;
	private static final int MSG_USER_DATA_LOAD_FAILED = 1;
	private static final int MSG_USER_FRIENDSHIP_CHANGED = 2;
	private static final int MSG_USER_FRIENDSHIP_CHANGE_FAILED = 3;
	private static final int MSG_DATA_LOADED = 4;
	private static final int MSG_DATA_LOAD_FAILED = 5;
	private static final int MSG_NO_MORE_DATA=6;

	/**
	 * Ids for showDialog and onCreateDialog: closing DIALOG_ERROR also finishes the activity,
	 * while closing DIALOG_NETWORK_ERROR only dismisses the dialog.
	 */
	private static final int DIALOG_ERROR = 0;
	private static final int DIALOG_NETWORK_ERROR = 1;

	/**
	 * Screen name to look up; when it equals the sina_weibo_spec_user string, the screen shows the
	 * signed-in account itself.
	 */
	private String mUserName = null;
	private User mUser = null;
	/**
	 * Whether the signed-in account follows this user; it stays false on the user's own profile,
	 * because the check is skipped there.
	 */
	private boolean mExistsFriendship = false;
	/**
	 * Stays -1 until LoadUserInfoThread has fetched the user.
	 */
	private int mUserId = -1;
	private Button mButton = null;
	private ImageView mMuteUserIcon = null;
	private ListView mListView = null;
	private TextView mMuteUserTip = null;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Stays null until the first list refresh; afterwards it holds the number of the page last
	 * asked for.
	 */
	private Paging mPaging = null;
	private WeiboListAdapter mAdapter = null;
	/**
	 * Holds the post rows and is the same list the adapter wraps; rows are appended only on the
	 * main thread, in MSG_DATA_LOADED.
	 */
	private ArrayList<HashMap<String, Object>> mItems = new ArrayList<HashMap<String, Object>>();
	/**
	 * Total post count from the profile, set in MSG_USER_DATA_LOADED; getCount compares it with
	 * mItems.size() to decide whether to add a "more" row.
	 */
	private long mWeiboCount = 0;

	/**
	 * Extra keys that the child activities read their counts from.
	 */
	static final String WEIBO_COUNT = "weibo_count";
	static final String FRIENDS_COUNT = "friends_count";
	static final String FAV_COUNT = "fav_count";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme must be set before setContentView so the inflated layout uses it; any skin
		// name other than pink, black or red falls back to the default light theme.
		if (PreferencesStore.currentThemeBlack) {
			this.setTheme(R.style.Theme_Black_Custom);
		} else {
			if (PreferencesStore.currentSkin.equals("pink")) {
				this.setTheme(R.style.Theme_Light_PINK);
			} else if (PreferencesStore.currentSkin.equals("black")) {
				this.setTheme(R.style.Theme_Light_BLACK);
			} else if (PreferencesStore.currentSkin.equals("red")) {
				this.setTheme(R.style.Theme_Light_RED);
			} else {
				this.setTheme(R.style.Theme_Light_CustomeTitleBar);
			}
		}

		this.setContentView(R.layout.weibo_user);

		this.setTitle(this.getString(R.string.sina_weibo));

		this.installBackButtonCallback();

		Bundle extras = this.getIntent().getExtras();

		// Saved state takes priority over the intent, so a recreated activity reloads the same
		// user.
		if (savedInstanceState != null) {
			mUserName = savedInstanceState.getString("name");
		} else {
			mUserName = extras != null ? extras.getString("name") : null;
		}

		// With no name there is nothing to load, so the activity closes at once.
		if (mUserName == null) {
			this.finish();
		} else {
			mMuteUserIcon = (ImageView) this.findViewById(R.id.mute_user);
			mMuteUserTip = (TextView) this.findViewById(R.id.user_muted_tip);

			// The loading layout stays visible and the profile stays hidden until the handler
			// swaps them in MSG_USER_DATA_LOADED or hides the loader on failure.
			this.showProcessIndicator(true);

			((RelativeLayout) this.findViewById(R.id.loading_layout)).setVisibility(View.VISIBLE);
			((LinearLayout) this.findViewById(R.id.weibo_user_layout)).setVisibility(View.GONE);

			this.loadUserInfo();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("name", mUserName);
	}

	// Load user info
	LoadUserInfoThread mLoadUserInfoThread = null;

	void loadUserInfo() {
		// run() sets the field back to null when it ends, so a call made while a load is in
		// progress does nothing.
		if (mLoadUserInfoThread == null) {
			mLoadUserInfoThread = new LoadUserInfoThread();
			mLoadUserInfoThread.start();
		}
	}

	class LoadUserInfoThread extends Thread {
		@Override
		public void run() {
			try {
				// The shared client can be null on a fresh start; loadWeiboAccount fills it before
				// first use.
				if (SinaWeiboActivity.mWeibo == null) {
					SinaWeiboActivity.loadWeiboAccount(getApplicationContext());
				}

				// The placeholder name means the signed-in account, which is looked up by its
				// stored id instead of by screen name.
				if (mUserName.equals(getString(R.string.sina_weibo_spec_user))) {
					mUser = SinaWeiboActivity.mWeibo.showUser(String.valueOf(SinaWeiboActivity.mWeiboUserId));
				} else {
					mUser = SinaWeiboActivity.mWeibo.showUserByScreenName(mUserName);
				}

				if (mUser != null) {
					mUserId = mUser.getId();

					// The follow check only makes sense for another user; for one's own profile
					// mExistsFriendship keeps its current value.
					if (mUserId != SinaWeiboActivity.mWeiboUserId) {
						mExistsFriendship = SinaWeiboActivity.mWeibo.existsFriendship(String.valueOf(SinaWeiboActivity.mWeiboUserId), String.valueOf(mUserId));
					}

					mHandler.sendEmptyMessage(MSG_USER_DATA_LOADED);
				} else {
					mHandler.sendEmptyMessage(MSG_USER_DATA_LOAD_FAILED);
				}
			} catch (Exception e) {
				e.printStackTrace();
				WatchDog.saveExceptionWatchData(e);

				// Any exception, network ones included, ends as a load failure, which shows
				// DIALOG_ERROR and closes the screen.
				mHandler.sendEmptyMessage(MSG_USER_DATA_LOAD_FAILED);
			}

			// Reached on every path, so loadUserInfo can start a new load later.
			mLoadUserInfoThread = null;
		}
	}

	// Load photo from Weibo Server
	class LoadUserPhotoTask extends AsyncTask<Object, Object, Bitmap> {
		@Override
		protected Bitmap doInBackground(Object... params) {
			Bitmap bitmap = null;

			try {
				// mUser is set before MSG_USER_DATA_LOADED runs this task; if the download fails,
				// the result is null and the photo view keeps its default image.
				if (mUser != null) {
					bitmap = Utils.getPhotoFromNet(mUser.getProfileImageURL().toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
				WatchDog.saveExceptionWatchData(e);
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				ImageView photoView = (ImageView) findViewById(R.id.photo);
				photoView.setImageBitmap(result);
			}
		}
	}

	// Refresh weibo list
	private RefreshWeiboListThread mRefreshWeiboListThread = null;

	private void refreshWeiboList() {
		// Taps made while a page is loading are ignored; the spinner and the list redraw happen
		// before the thread starts.
		if (mRefreshWeiboListThread == null) {
			this.showProcessIndicator(true);
			mAdapter.notifyDataSetChanged();

			mRefreshWeiboListThread = new RefreshWeiboListThread();
			mRefreshWeiboListThread.start();
		}
	}

	class RefreshWeiboListThread extends Thread {
		@Override
		public void run() {
			try {
				// The first call asks for page 1 with 25 posts per page. Each later call asks for
				// the page after the last one loaded, and the UI thread appends its rows to mItems.
				if (mPaging == null) {
					mPaging = new Paging(1, Constants.WEIBO_SHOW_ITEMS_COUNT);
				} else {
					mPaging.setPage(mPaging.getPage() + 1);
				}

				List<weibo4j.Status> statusList = SinaWeiboActivity.mWeibo.getUserTimeline(String.valueOf(mUserId), mPaging);
				// An empty page only hides the list spinner; mPaging keeps the increased page
				// number, so the next request asks for the page after it.
				if (statusList.size() > 0) {
					ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
					for (weibo4j.Status status : statusList) {
						long statusId = status.getId();
						long time = status.getCreatedAt().getTime();
						boolean isFavorited = status.isFavorited();
						String text = status.getText();
						String thumbnailUrl = status.getBmiddle_pic();

						weibo4j.Status rtStatus = status.getRetweetStatus();

						HashMap<String, Object> row = new HashMap<String, Object>();

						// These keys are read back in getView, onItemClick and onActivityResult:
						// status_id and created_at are stored as Long and is_favorited as Boolean,
						// and the casts there depend on these types.
						row.put("status_id", statusId);
						row.put("text", text);
						row.put("created_at", time);
						row.put("thumbnail_pic_url", thumbnailUrl);
						row.put("is_favorited", isFavorited);
						// The display time is formatted once here, so getView only reads the
						// string.
						row.put("time", Utils.weiboBeautifulDate(SinaWeiboUserActivity.this, time));

						if (rtStatus != null) {
							String rtText = rtStatus.getText();
							String rtUserName = rtStatus.getUser().getName();

							StringBuilder sb = new StringBuilder("@");
							// A repost whose author has the signed-in name is shown with the
							// placeholder string, e.g. "@" + placeholder + ": " + repost text;
							// otherwise the author's name is used.
							if (rtUserName.equals(SinaWeiboActivity.mWeiboUserName)) {
								sb.append(getString(R.string.sina_weibo_spec_user));
							} else {
								sb.append(rtUserName);
							}
							sb.append(": ").append(rtText);

							row.put("rt_status_id", rtStatus.getId());
							row.put("rt_text", rtText);
							row.put("rt_user_name", rtUserName);
							row.put("rt_thumbnail_pic_url", rtStatus.getBmiddle_pic());
							row.put("ref_weibo", sb.toString());
						} else {
							// Original posts still have the repost keys, set to null, so
							// onItemClick passes null extras for them.
							row.put("rt_status_id", null);
							row.put("rt_text", null);
							row.put("rt_user_name", null);
							row.put("rt_thumbnail_pic_url", null);
							row.put("ref_weibo", null);
						}

						rows.add(row);
					}

					// The rows are built off the main thread and handed over as one list in
					// msg.obj, so mItems itself is only changed by the handler.
					mHandler.obtainMessage(MSG_DATA_LOADED, rows).sendToTarget();
				} else {
					mHandler.sendEmptyMessage(MSG_NO_MORE_DATA);
				}
			} catch (Exception e) {
				e.printStackTrace();
				WatchDog.saveExceptionWatchData(e);

				// The page that failed is asked for again next time.
				mPaging.setPage(mPaging.getPage() - 1);
				mHandler.sendEmptyMessage(MSG_DATA_LOAD_FAILED);
			}

			// Reached on every path, which lets refreshWeiboList start the next page.
			mRefreshWeiboListThread = null;
		}
	}

	// Custom weibo list view adapter
	class WeiboListAdapter extends ArrayAdapter<HashMap<String, Object>> {
		private Context mContext = null;

		/**
		 * objects is mItems, so the adapter and the activity share one list.
		 */
		public WeiboListAdapter(Context context, int resource, int textViewResourceId, List<HashMap<String, Object>> objects) {
			super(context, resource, textViewResourceId, objects);

			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;

			// Recycled views can come from either kind of row, so each branch below sets the
			// visibility of both the post layout and the "more" layout.
			if (convertView == null) {
				view = View.inflate(mContext, R.layout.weibo_comment_item, null);
			} else {
				view = convertView;
			}

			// getCount can report one more row than mItems holds; that last index shows the "more"
			// label instead of a post.
			if (position == mItems.size()) {
				// Show more...
				LinearLayout itemLayout = (LinearLayout) view.findViewById(R.id.weibo_item_layout);
				itemLayout.setVisibility(View.GONE);

				RelativeLayout moreItemLayout = (RelativeLayout) view.findViewById(R.id.weibo_more_item_layout);
				moreItemLayout.setVisibility(View.VISIBLE);

				TextView moreLabel = (TextView) view.findViewById(R.id.more);
				moreLabel.setText(R.string.sina_weibo_more);
			} else {
				// Show weibo list item
				LinearLayout itemLayout = (LinearLayout) view.findViewById(R.id.weibo_item_layout);
				itemLayout.setVisibility(View.VISIBLE);

				RelativeLayout moreItemLayout = (RelativeLayout) view.findViewById(R.id.weibo_more_item_layout);
				moreItemLayout.setVisibility(View.GONE);

				HashMap<String, Object> item = mItems.get(position);

				TextView userView = (TextView) view.findViewById(R.id.user);
				// Every row shows the profile's own name, because this timeline only contains this
				// user's posts.
				userView.setText(mUserName);

				TextView timeView = (TextView) view.findViewById(R.id.time);
				timeView.setText((String) item.get("time"));

				TextView contentView = (TextView) view.findViewById(R.id.content);
				contentView.setText((String) item.get("text"));
			}

			return view;
		}

		@Override
		public int getCount() {
			// For example, 25 rows out of 100 posts gives 26, the last being "more"; 100 rows out
			// of 100 gives 100; 0 rows gives 0, so no "more" row appears before the first page
			// arrives.
			int count = mItems.size();
			if (count > 0 && count < mWeiboCount) {
				count += 1;
			}

			return count;
		}
	}

	// Change friendship
	ChangeFriendshipThread mChangeFriendshipThread = null;

	void changeFriendship() {
		// Only one follow change runs at a time; the progress dialog stays up until the handler
		// hides it on success or failure.
		if (mChangeFriendshipThread == null) {
			this.showProcessIndicator(true);
			this.showProgressDialog();

			mChangeFriendshipThread = new ChangeFriendshipThread();
			mChangeFriendshipThread.start();
		}
	}

	class ChangeFriendshipThread extends Thread {
		@Override
		public void run() {
			try {
				if (SinaWeiboActivity.mWeibo == null) {
					SinaWeiboActivity.loadWeiboAccount(getApplicationContext());
				}

				// The action toggles the current state; afterwards the real state is read again
				// from the server instead of flipping the flag locally.
				if (mExistsFriendship) {
					mUser = SinaWeiboActivity.mWeibo.destroyFriendship(String.valueOf(mUserId));
				} else {
					mUser = SinaWeiboActivity.mWeibo.createFriendship(String.valueOf(mUserId));
				}

				// A null user from the create or destroy call counts as failure, and the button
				// label is left unchanged.
				if (mUser != null) {
					if (mUserId != SinaWeiboActivity.mWeiboUserId) {
						mExistsFriendship = SinaWeiboActivity.mWeibo.existsFriendship(String.valueOf(SinaWeiboActivity.mWeiboUserId), String.valueOf(mUserId));
					}

					mHandler.sendEmptyMessage(MSG_USER_FRIENDSHIP_CHANGED);
				} else {
					mHandler.sendEmptyMessage(MSG_USER_FRIENDSHIP_CHANGE_FAILED);
				}
			} catch (Exception e) {
				e.printStackTrace();
				WatchDog.saveExceptionWatchData(e);

				mHandler.sendEmptyMessage(MSG_USER_FRIENDSHIP_CHANGE_FAILED);
			}

			mChangeFriendshipThread = null;
		}
	}

	// Handler
	private Handler mHandler = new Handler() {
		// Runs on the main thread; the whole switch is inside try, so an exception while filling
		// the views is logged rather than thrown.
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case MSG_USER_DATA_LOADED: {
						showProcessIndicator(false);
						((RelativeLayout) findViewById(R.id.loading_layout)).setVisibility(View.GONE);
						((LinearLayout) findViewById(R.id.weibo_user_layout)).setVisibility(View.VISIBLE);

						// Load photo
						LoadUserPhotoTask loadUserPhotoTask = new LoadUserPhotoTask();
						loadUserPhotoTask.execute();

						// User
						TextView userNameView = (TextView) findViewById(R.id.user);
						userNameView.setText(mUser.getName());

						// Weibo
						mWeiboCount = mUser.getStatusesCount();

						TextView weiboCountText = (TextView) findViewById(R.id.weibo_cell_text);
						weiboCountText.setText(Utils.simpleFormat(getString(R.string.sina_weibo_user_weibo), new Object[] { mWeiboCount }));

						// Focus
						TextView focusCountText = (TextView) findViewById(R.id.focus_cell_text);
						focusCountText.setText(Utils.simpleFormat(getString(R.string.sina_weibo_user_focus), new Object[] { mUser.getFriendsCount() }));

						// VIP
						ImageView vipIcon = (ImageView) findViewById(R.id.is_vip);
						if (mUser.isVerified()) {
							vipIcon.setVisibility(View.VISIBLE);
						} else {
							vipIcon.setVisibility(View.GONE);
						}

						// Weibo List
						ImageView weiboCellImage = (ImageView) findViewById(R.id.weibo_cell_image);
						weiboCellImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ContentResolver contentResolver = getContentResolver();
								ContentValues values = new ContentValues();

								// The profile is written to the provider before the post list
								// activity opens; the lookup by user_id below updates an existing
								// row or inserts a new one, so each user has at most one row.
								values.put("user_id", mUserId);
								values.put("name", mUser.getName());
								values.put("profile_image_url", mUser.getProfileImageURL().toString());
								values.put("verified", mUser.isVerified() ? 1 : 0);
								values.put("following", mExistsFriendship);
								values.put("follower_count", mUser.getFollowersCount());

								Cursor cursor = contentResolver.query(Nanopage.WeiboUser.CONTENT_URI, new String[] { "_id" }, "user_id=" + mUserId, null, null);
								if (cursor != null && cursor.getCount() > 0) {
									contentResolver.update(Nanopage.WeiboUser.CONTENT_URI, values, "user_id=" + mUserId, null);
								} else {
									contentResolver.insert(Nanopage.WeiboUser.CONTENT_URI, values);
								}

								// The cursor is closed on both the update path and the insert
								// path.
								if (cursor != null) {
									cursor.close();
								}

								Intent i = new Intent(getApplicationContext(), SinaWeiboUserWeiboActivity.class);
								Bundle b = new Bundle();
								b.putInt("user_id", mUserId);
								b.putInt(WEIBO_COUNT, mUser.getStatusesCount());

								i.putExtras(b);

								startActivity(i);
							}
						});

						// Focus List
						ImageView focusCellImage = (ImageView) findViewById(R.id.focus_cell_image);
						focusCellImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(getApplicationContext(), SinaWeiboUserFocusActivity.class);
								Bundle b = new Bundle();
								b.putInt("user_id", mUserId);
								b.putInt(FRIENDS_COUNT, mUser.getFriendsCount());

								i.putExtras(b);

								startActivity(i);
							}
						});

						// Follow or Unfollow
						mButton = (Button) findViewById(R.id.follow_btn);
						// On one's own profile the follow button is replaced by a favourites row,
						// and the table is made taller to fit it.
						if (mUserName.equals(getString(R.string.sina_weibo_spec_user))) { // Viewing oneself weibo
							mButton.setVisibility(View.GONE);

							TableLayout tableLayout = (TableLayout) findViewById(R.id.table_layout);
							ViewGroup.LayoutParams layoutParams = tableLayout.getLayoutParams();
							// In integer arithmetic, a height of 90 becomes 180 + 270 / 90 = 183.
							layoutParams.height = (layoutParams.height * 2) + (layoutParams.height * 3) / 90;
							tableLayout.setLayoutParams(layoutParams);

							TableRow dividerLayout = (TableRow) findViewById(R.id.divider_layout);
							dividerLayout.setVisibility(View.VISIBLE);

							TableRow favLayout = (TableRow) findViewById(R.id.fav_layout);
							favLayout.setVisibility(View.VISIBLE);

							TextView favCountText = (TextView) findViewById(R.id.fav_cell_text);
							favCountText.setText(Utils.simpleFormat(getString(R.string.sina_weibo_user_fav), new Object[] { mUser.getFavouritesCount() }));

							ImageView favCellImage = (ImageView) findViewById(R.id.fav_cell_image);
							favCellImage.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent i = new Intent(getApplicationContext(), SinaWeiboUserFavActivity.class);
									Bundle b = new Bundle();
									b.putInt(FAV_COUNT, mUser.getFavouritesCount());

									i.putExtras(b);

									startActivity(i);
								}
							});
						} else {
							if (mExistsFriendship) {
								mButton.setText(R.string.sina_weibo_unfollow);
							} else {
								mButton.setText(R.string.sina_weibo_follow);
							}

							mButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									changeFriendship();
								}
							});
						}

						// Mute User
						if (!mExistsFriendship) { // Not following the user
							mMuteUserIcon.setVisibility(View.INVISIBLE);
						} else {
							// Below the follower threshold the icon is shown disabled, and a click
							// opens the can't-mute dialog instead of the mute dialog.
							if (mUser.getFollowersCount() < Constants.WEIBO_ENABLE_MUTE_FOLLOWER_COUNT) {
								mMuteUserIcon.setImageResource(R.drawable.y_weibo_mute_disable);
							} else {
								mMuteUserIcon.setImageResource(R.drawable.y_weibo_mute);
							}

							mMuteUserIcon.setVisibility(View.VISIBLE);
							mMuteUserIcon.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (mUser.getFollowersCount() < Constants.WEIBO_ENABLE_MUTE_FOLLOWER_COUNT) {
										MuteUserHelper.createCantMuteDialog(SinaWeiboUserActivity.this).show();
									} else {
										MuteUserHelper.createMuteDialog(SinaWeiboUserActivity.this, SinaWeiboActivity.mWeibo, mUserId, mUserName, SinaWeiboUserActivity.this).show();
									}
								}
							});
						}

						// List
						mListView = (ListView) findViewById(R.id.weibo_list);
						// The adapter wraps mItems itself, so rows that RefreshWeiboListThread
						// hands over show up after notifyDataSetChanged.
						mAdapter = new WeiboListAdapter(SinaWeiboUserActivity.this, R.layout.weibo_comment_item, R.id.user, mItems);
						mListView.setAdapter(mAdapter);
						mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// A tap on the extra last row loads the next page instead of
								// opening a post.
								if (mItems != null && position == mItems.size()) {
									refreshWeiboList();
								} else {
									HashMap<String, Object> item = mItems.get(position);
									long statusId = (Long) item.get("status_id");

									Intent i = new Intent(getApplicationContext(), SinaWeiboContentActivity.class);

									i.putExtra("status_id", statusId);
									i.putExtra("name", mUserName);
									i.putExtra("profile_image_url", mUser.getProfileImageURL().toString());
									i.putExtra("verified", mUser.isVerified());
									i.putExtra("following", mExistsFriendship);
									i.putExtra("follower_count", mUser.getFollowersCount());
									i.putExtra("ref_weibo", (String) item.get("ref_weibo"));
									i.putExtra("user_id", mUserId);
									i.putExtra("created_at", (Long) item.get("created_at"));
									i.putExtra("text", (String) item.get("text"));
									i.putExtra("thumbnail_pic_url", (String) item.get("thumbnail_pic_url"));

									i.putExtra("rt_thumbnail_pic_url", (String) item.get("rt_thumbnail_pic_url"));
									i.putExtra("rt_status_id", (Long) item.get("rt_status_id"));

									i.putExtra("is_favorited", (Boolean) item.get("is_favorited"));

									// The opened post can change its favourite flag;
									// onActivityResult applies the returned value to the matching
									// row.
									startActivityForResult(i, SinaWeiboContentActivity.REQUEST_CODE_FAV_CHANGED);
								}
							}
						});

						// Load data from Weibo Server
						if (!mUserName.equals(getString(R.string.sina_weibo_spec_user))) {
							((RelativeLayout) findViewById(R.id.list_loading_layout)).setVisibility(View.VISIBLE);
							// Other users' posts load at once; on one's own profile the list label
							// is hidden and no page is requested.
							refreshWeiboList();
						} else {
							TextView weiboListLabelView = (TextView) findViewById(R.id.weibo_list_label);
							weiboListLabelView.setVisibility(View.GONE);
						}

						// Mute information
						updateMuteTip();

					}

						break;
					case MSG_USER_DATA_LOAD_FAILED: {
						showProcessIndicator(false);
						((RelativeLayout) findViewById(R.id.loading_layout)).setVisibility(View.GONE);

						showDialog(DIALOG_ERROR);
					}

						break;
					case MSG_USER_FRIENDSHIP_CHANGED: {
						showProcessIndicator(false);
						hideProgressDialog();

						if (mExistsFriendship) {
							mButton.setText(R.string.sina_weibo_unfollow);
						} else {
							mButton.setText(R.string.sina_weibo_follow);
						}
					}

						break;
					case MSG_USER_FRIENDSHIP_CHANGE_FAILED: {
						showProcessIndicator(false);
						hideProgressDialog();

						showDialog(DIALOG_NETWORK_ERROR);
					}

						break;
					case MSG_DATA_LOADED: {
						showProcessIndicator(false);
						((RelativeLayout) findViewById(R.id.list_loading_layout)).setVisibility(View.GONE);

						// msg.obj is the rows list built by RefreshWeiboListThread; it is appended
						// before notifying, so getCount sees the new size.
						mItems.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
					}

						break;
					case MSG_DATA_LOAD_FAILED: {
						showProcessIndicator(false);
						((RelativeLayout) findViewById(R.id.list_loading_layout)).setVisibility(View.GONE);

						showDialog(DIALOG_NETWORK_ERROR);
					}

						break;
					// No rows are added, so the list and its "more" row stay as they were.
					case MSG_NO_MORE_DATA: {
						showProcessIndicator(false);
						((RelativeLayout) findViewById(R.id.list_loading_layout)).setVisibility(View.GONE);
					}

						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				WatchDog.saveExceptionWatchData(e);
			}
		}
	};

	// Update mute tip
	void updateMuteTip() {
		// A positive time left shows the tip with the formatted release time; zero or less hides
		// it.
		long timeLeft = MuteUserHelper.getTimeLeftForRelease(this, mUserId);
		if (timeLeft > 0) {
			mMuteUserTip.setVisibility(View.VISIBLE);

			String releaseTime = Utils.releaseTimeBeautifulDate(this, timeLeft);
			mMuteUserTip.setText(String.format(getString(R.string.weibo_mute_release_time), releaseTime));
		} else {
			mMuteUserTip.setVisibility(View.GONE);
		}
	}

	// Dialog
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_ERROR: {
				dialog = new AlertDialog.Builder(SinaWeiboUserActivity.this).setTitle(R.string.sina_weibo_user_info_load_failed).setMessage(R.string.sina_weibo_user_info_load_failed).setNegativeButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							dismissDialog(DIALOG_ERROR);
							// Without user info there is nothing to show, so closing the error
							// also closes the screen.
							finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}).create();
			}

				break;
			case DIALOG_NETWORK_ERROR: {
				dialog = new AlertDialog.Builder(SinaWeiboUserActivity.this).setTitle(R.string.no_connection_title).setMessage(R.string.no_connection_tip).setNegativeButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							dismissDialog(DIALOG_NETWORK_ERROR);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}).create();
			}

				break;
			default: {
				dialog = super.onCreateDialog(id);
			}

				break;
		}

		return dialog;
	}

	protected void showProgressDialog() {
		try {
			// One dialog is created and reused for every follow change.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);

				mProgressDialog.setMessage(getString(R.string.sina_weibo_user_follow_changing));
			}

			mProgressDialog.show();
		} catch (Exception e) {
		}
	}

	protected void hideProgressDialog() {
		if (mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code matches startActivityForResult in onItemClick. Only the first row with
		// the returned status_id has its favourite flag updated.
		if (requestCode == SinaWeiboContentActivity.REQUEST_CODE_FAV_CHANGED) {
			// With no extras returned, the rows are left unchanged.
			if (data != null && data.getExtras() != null) {
				if (mItems != null) {
					Long statusId = data.getExtras().getLong("status_id");
					Boolean isFav = data.getExtras().getBoolean("is_favorited");

					for (int i = 0; i < mItems.size(); i++) {
						HashMap<String, Object> item = mItems.get(i);
						// The ids are compared as boxed Long values with equals, not with ==.
						if (((Long) item.get("status_id")).equals(statusId)) {
							item.put("is_favorited", isFav);

							mAdapter.notifyDataSetChanged();

							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void onMuteStateChanged(long userId, boolean isUnfollow) {
		// The UI update is posted to the main thread, so updateMuteTip can change views whatever
		// thread calls this listener.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateMuteTip();
			}
		});
	}
}

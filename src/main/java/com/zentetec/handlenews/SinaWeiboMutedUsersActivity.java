/*
 * Shows the muted Weibo users as a list with a refresh row on top, loading the data on a
 * background thread and handing it to the UI thread through a Handler. onCreate applies the skin
 * theme, binds the ListView to an adapter over mItems and starts the first load.
 * RefreshUserListThread reloads MuteUserHelper.muteUsers, looks each user's name up in the content
 * provider, formats the release time and posts the whole list as MSG_DATA_LOADED, or posts
 * MSG_DATA_LOAD_FAILED. mItems is changed only inside handleMessage. Volume keys page the list
 * when PreferencesStore.volumePage is set.
 */
package com.zentetec.handlenews;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.watch.WatchDog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SinaWeiboMutedUsersActivity extends CustomActivity {

	
	final static String IS_FOLLOWED = "is_followed";
	private final static String RELEASE_TIME_KEY = "release_time";

	private final static int MSG_DATA_LOADED = 0;
	private final static int MSG_DATA_LOAD_FAILED = 1;
	private final static int MSG_USER_PHOTO_LOADED = 4;
	
	private ListView mListView = null;
	private UserListAdapter mAdapter = null;
	/**
	 * Shared by the adapter and the click listener; ListView row i+1 maps to mItems.get(i) because
	 * row 0 is the refresh row.
	 */
	private ArrayList<HashMap<String, Object>> mItems = new ArrayList<HashMap<String, Object>>();
	
	private final static int DIALOG_NETWORK_ERROR = 3;
	
	/**
	 * Rows come from mItems shifted by one: with 3 users getCount returns 4, position 0 renders
	 * the refresh row and position 3 shows mItems.get(2).
	 */
	class UserListAdapter extends ArrayAdapter<HashMap<String, Object>> {
		private Context mContext;

		public UserListAdapter(Context context, int resource,
				int textViewResourceId, List<HashMap<String, Object>> objects) {
			super(context, resource, textViewResourceId, objects);

			mContext = context;
		}

		@Override
		public int getCount() {
			// One extra row at the top for the refresh item
			return mItems.size() + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view may have been either row kind, so both branches set the visibility
			// of both layouts.
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.weibo_muted_user_item, null);
			}
			
			if (position == 0) { 
				convertView.findViewById(R.id.weibo_item_layout).setVisibility(View.GONE);
				convertView.findViewById(R.id.weibo_more_item_layout).setVisibility(View.VISIBLE);
				
				TextView v = (TextView) convertView.findViewById(R.id.more);
				v.setText(R.string.sina_weibo_refresh);
			} else {
				int itemPosition = position - 1;
				
				convertView.findViewById(R.id.weibo_item_layout).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.weibo_more_item_layout).setVisibility(View.GONE);
				
				HashMap<String, Object> userInfo = mItems.get(itemPosition);
				
				TextView textName = (TextView) convertView.findViewById(R.id.user);
				textName.setText((String) userInfo.get("name"));
				
				TextView textReleaseTime = (TextView) convertView.findViewById(R.id.release_time);
				textReleaseTime.setText((String) userInfo.get(RELEASE_TIME_KEY));
				
			}
			
			return convertView;
		}
	}
	
	/**
	 * The loader thread posts here, so mItems and the adapter are updated on the thread that owns
	 * this Handler rather than on the loader thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case MSG_DATA_LOADED:
					showProcessIndicator(false);

					// The list is replaced, not appended to, so a refresh never duplicates rows.
					mItems.clear();
					mItems.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					if (mAdapter != null)
						mAdapter.notifyDataSetChanged();
					break;
				case MSG_DATA_LOAD_FAILED:
					showProcessIndicator(false);
					showDialog(DIALOG_NETWORK_ERROR);
					break;
				case MSG_USER_PHOTO_LOADED:
					if (mAdapter != null)
						mAdapter.notifyDataSetChanged();
					break;
				}

			} catch (Exception e) {
				// Any failure while applying a message is printed and recorded instead of being
				// thrown out of the handler.
				e.printStackTrace();
				WatchDog.saveExceptionWatchData(e);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The theme is set before setContentView so the layout inflates with it; the black theme
		// flag wins over any skin name, and an unknown skin falls back to the custom title bar
		// theme.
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
		
		setTitle(getString(R.string.sina_weibo));
		
		mListView = (ListView) findViewById(R.id.headlines);
		
		mAdapter = new UserListAdapter(this,
				R.layout.weibo_muted_user_item, R.id.user, mItems);

		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> list, View view, int position,
					long id) {
				// Position 0 is the refresh row; any other row opens that user's page by name,
				// looked up one slot lower in mItems.
				if (mItems != null && position == 0) {
					refreshUserList();
				} else {
					final int itemPosition = position - 1;
					
					HashMap<String, Object> userInfo = mItems.get(itemPosition);
					
					Intent intent = new Intent(getApplicationContext(), SinaWeiboUserActivity.class);
					intent.putExtra("name", (String) userInfo.get("name"));
					startActivity(intent);

				}
			}

		});
		
		// This title replaces the one set earlier in this method.
		setTitle(getString(R.string.sina_weibo) + "-" + getString(R.string.weibo_mute_user_title));
		// First load; later loads come from the refresh row.
		refreshUserList();
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (PreferencesStore.volumePage) {
				prevPage();
				return true;
			}

			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (PreferencesStore.volumePage) {
				nextPage();
				return true;
			}

			break;

		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Releases of the volume keys are consumed too while paging is on, so the system does not
		// act on the release of a key whose press was handled above.
		if (PreferencesStore.volumePage) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				return true;
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	protected void nextPage() {
		// Scrolls so the last visible row becomes the top row, e.g. with rows 0 to 7 on screen,
		// row 7 moves to the top.
		if (mListView.getCount() != 0) {
			int lvp = mListView.getLastVisiblePosition();
			mListView.setSelectionFromTop(lvp, 0);
		}
	}

	protected void prevPage() {
		if (mListView.getCount() != 0) {
			int to;
			int fvp = mListView.getFirstVisiblePosition();
			// Rows per screen are estimated from the first child's height plus the divider: an
			// 800-pixel list with 96-pixel rows and 4-pixel dividers gives c = 8, so from first
			// visible row 10 it moves to 2, and from row 5 it clamps to 0.
			int c = mListView.getHeight()
					/ (mListView.getChildAt(0).getHeight() + mListView
							.getDividerHeight());
			to = fvp - c;
			if (to < 0) {
				to = 0;
			}
			mListView.setSelectionFromTop(to, 0);
		}
	}
	
	/**
	 * Managed-dialog callback: showDialog(DIALOG_NETWORK_ERROR) builds this dialog on first use,
	 * and the close button only dismisses it.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_NETWORK_ERROR:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.no_connection_title)
					.setMessage(R.string.no_connection_tip)
					.setNegativeButton(R.string.alert_dialog_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									try {
										dismissDialog(DIALOG_NETWORK_ERROR);

									} catch (Exception ee) {
										ee.printStackTrace();
									}
								}
							}).create();
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
	
	
	private void refreshUserList() {
		// The thread field acts as a busy flag: while a load runs, further calls do nothing, and
		// the thread clears it when it ends.
		if (mRefreshUserListThread == null) {
			showProcessIndicator(true);
			
			mRefreshUserListThread = new RefreshUserListThread();
			mRefreshUserListThread.start();
		}
	}

	class RefreshUserListThread extends Thread {

		@Override
		public void run() {
		
			try {
				Context context = SinaWeiboMutedUsersActivity.this;
				// Reloads the static MuteUserHelper.muteUsers before the loop below reads it.
				MuteUserHelper.loadMuteUsers(context);
				
				ContentResolver resolver = context.getContentResolver();
				String[] projection = new String[] {
						"name",
					};
				
				// The list is rebuilt from scratch on every load, and the UI thread takes it whole.
				ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
				
				String template = context.getString(R.string.weibo_mute_user_release_time_template);
				
				if (MuteUserHelper.muteUsers.size() > 0) {
					for (MuteUserHelper.MuteUser muteUser : MuteUserHelper.muteUsers) {
						
						long userId = muteUser.userId;
						
						// One query per muted user, filtered by user_id; a user with no matching
						// row is skipped, so items can be shorter than muteUsers.
						Cursor cursor = resolver.query(Nanopage.WeiboUser.CONTENT_URI, projection, "user_id=" + userId, null, null);
						if (cursor != null && cursor.getCount() > 0) {
							cursor.moveToFirst();
							
							HashMap<String, Object> userInfo = new HashMap<String, Object>();
							userInfo.put("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
							userInfo.put("user_id", userId);
							
							// The formatter gets the milliseconds left until release, release time
							// minus now, and its text fills the template.
							String releaseTime = Utils.releaseTimeBeautifulDate(context, muteUser.releaseTime - System.currentTimeMillis());
							userInfo.put(RELEASE_TIME_KEY, String.format(template, releaseTime));
							
							items.add(userInfo);
						}
						
						if (cursor != null)
							cursor.close();
						
					}
				}
				
				// With no muted users the list is emptied.
				mHandler.obtainMessage(MSG_DATA_LOADED, items).sendToTarget();
			
			} catch (Exception e) {
				e.printStackTrace();
				WatchDog.saveExceptionWatchData(e);
				// No data message is sent on failure, so the rows shown before stay and the error
				// dialog appears.
				mHandler.sendEmptyMessage(MSG_DATA_LOAD_FAILED);
			}
			
			// Cleared after success or failure so the next refresh can start a new thread.
			mRefreshUserListThread = null;
		}
	}
	private RefreshUserListThread mRefreshUserListThread = null;


}

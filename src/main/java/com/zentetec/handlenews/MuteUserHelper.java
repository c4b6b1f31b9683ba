/*
 * Keeps track of muted Weibo users. Each mute is stored as a row of user id, start and duration
 * through a content provider, and a negative duration means the mute never ends. loadMuteUsers
 * copies the active rows into two static collections, which shouldFilter and getValidCount read to
 * hide statuses. muteUser, releaseUser and realeaseUsers change only the provider, and the timed
 * collection changes only when loadMuteUsers runs again. muteUser and realeaseUsers also raise a
 * shared changed flag that callers read and reset. createMuteDialog lets the user pick a duration,
 * stores the mute, can open a compose screen and then tells a listener.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.watch.EventWatchData;
import com.dorterix.nanopage.watch.WatchData;
import com.dorterix.nanopage.watch.WatchDog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import weibo4j.Status;
import weibo4j.Weibo;

public class MuteUserHelper {
	private static final String LOG_TAG = "MuteUserHelper";
	
	/**
	 * One timed mute, with releaseTime equal to start plus duration in epoch milliseconds;
	 * permanent mutes go into permanentMuteUsers instead.
	 */
	static class MuteUser {
		long userId;
		long startTime;
		long releaseTime;
		MuteUser(long id, long start, long release) {
			userId = id;
			startTime = start;
			releaseTime = release;
		}
	}
	
	/**
	 * The dialog calls this after a mute is confirmed; permanent is true when the chosen duration
	 * was negative.
	 */
	public static interface OnMuteActionListener {
		public void onMuteStateChanged(long uid, boolean permanent);
	}
	
	/**
	 * Unfollows the user off the UI thread; a failure is printed and recorded through WatchDog
	 * instead of being thrown to the caller.
	 */
	static class UnfollowThread extends Thread {
		Weibo weibo;
		long userId;
		
		public UnfollowThread(Weibo weibo, long uid) {
			this.weibo = weibo;
			this.userId = uid;
		}
		
		@Override
		public void run() {
			try {
				weibo.destroyFriendship(String.valueOf(this.userId));
			} catch (Exception e) {
				e.printStackTrace();
				WatchDog.saveExceptionWatchData(e);
			}
		}
	}
	
	/**
	 * Timed mutes that were still running at the last loadMuteUsers call; the list itself is the
	 * lock while it is rebuilt.
	 */
	public static ArrayList<MuteUser> muteUsers = new ArrayList<MuteUser>();
	
	/**
	 * User ids that are muted with no end.
	 */
	public static Set<Long> permanentMuteUsers = new HashSet<Long>();
	
	/**
	 * Replaces the whole cache with rows whose end is still in the future, and adds the users of
	 * permanent rows (negative duration) to permanentMuteUsers. A null or empty cursor leaves the
	 * cache empty.
	 */
	public static void loadMuteUsers(Context context) {
		synchronized(muteUsers) {
			muteUsers.clear();
			
			ContentResolver cr = context.getContentResolver();
			String projection[] = new String[]{
				"user_id",
				"start",
				"duration"
			};

			// The clock is read once and put into the selection, which keeps rows that are still
			// running or permanent.
			String where = "start + duration > " + System.currentTimeMillis() + " or duration < 0";
			Cursor c = cr.query(Nanopage.WeiboMuteUser.CONTENT_URI, projection, where, null, null);
			// The count check matters because the do-while reads a row before it tests moveToNext,
			// so an empty cursor would otherwise be read.
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				do {
					long uid = c.getLong(c.getColumnIndexOrThrow("user_id"));
					long start = c.getLong(c.getColumnIndexOrThrow("start"));
					long duration = c.getLong(c.getColumnIndexOrThrow("duration"));
					MuteUser u = new MuteUser(uid, start, start + duration);
					// For example, a row with start 1000 and duration -1 puts the user into the
					// permanent set, and that MuteUser object is dropped.
					if (duration < 0) {
						permanentMuteUsers.add(uid);
					} else {
						muteUsers.add(u);
					}
				} while (c.moveToNext());
			}
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * A list of 5 statuses in which 2 come from filtered authors returns 3.
	 */
	public static int getValidCount(List<Status> statuses) {
		int count = 0;
		for (int i = 0; i < statuses.size(); i++) {
			Status oriStatus = statuses.get(i);
			if (!shouldFilter(oriStatus.getUser().getId())) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * The permanent set is checked first; a timed entry matches only strictly between start and
	 * release, so at exactly startTime the user is not filtered.
	 */
	public static boolean shouldFilter(long uid) {
		long now = System.currentTimeMillis();
		if (permanentMuteUsers.contains(new Long(uid))) {
			return true;
		}
		
		for (int i = 0; i < muteUsers.size(); i++) {
			MuteUser u = muteUsers.get(i);
			if (uid == u.userId && now > u.startTime && now < u.releaseTime) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Lets callers notice that the stored mutes changed since they last reset it.
	 */
	private static Boolean isMuteUserChanged = false;
	public static boolean isMuteUserChanged() {
		synchronized(isMuteUserChanged) {
			return isMuteUserChanged;
		}
	}
	
	public static void setIsMuteUserChanged(boolean b) {
		synchronized(isMuteUserChanged) {
			isMuteUserChanged = b;
		}
	}
	
	/**
	 * Deleting the user's old rows first leaves only the new row, which getTimeLeftForRelease then
	 * reads; the in-memory collections are not updated here.
	 */
	public static void muteUser(Context context, long uid, long durationMilisecond) {
		releaseUser(context, uid);
		
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		
		long start = System.currentTimeMillis();
		values.put("user_id", uid);
		values.put("start", start);
		values.put("duration", durationMilisecond);
		
		cr.insert(Nanopage.WeiboMuteUser.CONTENT_URI, values);
		synchronized(isMuteUserChanged) {
			isMuteUserChanged = true;
		}
	}
	
	/**
	 * Deletes timed mutes that have ended and returns the display names of the users it freed.
	 */
	public static List<String> realeaseUsers(Context context) {
		List<String> userNames = new ArrayList<String>();
		List<Long> uids = new ArrayList<Long>();
		
		ContentResolver cr = context.getContentResolver();
		String projection1[] = new String[]{
			"user_id"
		};

		// The duration >= 0 test keeps permanent rows out, and the same string is reused by the
		// delete so that the query and the delete share one cutoff.
		String where = "duration >= 0 and start + duration < " + System.currentTimeMillis();
		
		Cursor c = cr.query(Nanopage.WeiboMuteUser.CONTENT_URI, projection1, where, null, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			do {
				long uid = c.getLong(c.getColumnIndexOrThrow("user_id"));
				uids.add(uid);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
			cr.delete(Nanopage.WeiboMuteUser.CONTENT_URI, where, null);			
		}
		
		for (Long uid : uids) {
			String projection2[] = new String[]{
					"name"
			};
			// A user with no row in WeiboUser adds no name, so the returned list can be shorter
			// than the number of deleted rows.
			c = cr.query(Nanopage.WeiboUser.CONTENT_URI, projection2, "user_id=" + uid, null, null);
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				String name = c.getString(c.getColumnIndexOrThrow("name"));
				userNames.add(name);
			}
			if (c != null) {
				c.close();
			}
		}
		
		// The flag is raised only when at least one name was found.
		if (userNames.size() > 0) {
			synchronized(isMuteUserChanged) {
				isMuteUserChanged = true;
			}
		}
		return userNames;
	}
	
	/**
	 * Returns -1 when the user has no row; otherwise start 1000, duration 5000 and now 4000 give
	 * 2000.
	 */
	public static long getTimeLeftForRelease(Context context, long userId) {
		ContentResolver cr = context.getContentResolver();
		String projection[] = new String[]{
				"start",
				"duration"
		};
		
		long timeLeft = -1;
		Cursor c = cr.query(Nanopage.WeiboMuteUser.CONTENT_URI, projection, "user_id=" + userId, null, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			long start = c.getLong(c.getColumnIndexOrThrow("start"));
			long duration = c.getLong(c.getColumnIndexOrThrow("duration"));
			
			timeLeft = start + duration - System.currentTimeMillis();
		}
		if (c != null) {
			c.close();
		}
		
		return timeLeft;
	}

	public static void releaseUser(Context context, long userId) {
		ContentResolver cr = context.getContentResolver();
		cr.delete(Nanopage.WeiboMuteUser.CONTENT_URI, "user_id=" + userId, null);	
	}
	
	/**
	 * Information dialog with a single close button.
	 */
	public static Dialog createCantMuteDialog(final Context context) {
		return new AlertDialog.Builder(context)
		.setTitle(context.getString(R.string.weibo_cant_mute_dialog_title))
		.setMessage(context.getString(R.string.weibo_cant_mute_dialog_msg))
		.setNegativeButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		})
		.create();
	}
	
	public static Dialog createMuteDialog(final Context context, final Weibo weibo, final long userId, final String userName, final OnMuteActionListener onMuteActionListener) {
		
		SharedPreferences prefs = context.getSharedPreferences("nanopage_config", Context.MODE_PRIVATE);
        final String selfUserName = prefs.getString("weibo_user_name", "");
        
        // Chooses which tip text to show; the flag is cleared when the dialog is built, so later
        // dialogs show the normal message even if this one is cancelled.
        boolean isFirstTime = prefs.getBoolean("weibo_mute_is_first_time", true);
        
		// Durations and labels are parallel arrays, and the selected list position indexes both of
		// them.
		final int[] muteUserDuration = context.getResources().getIntArray(R.array.entryvalues_weibo_mute_user_duration);
		final String[] muteUserMsg = context.getResources().getStringArray(R.array.entries_weibo_mute_user_duration);
		
		View selectView = LayoutInflater.from(context).inflate(R.layout.mute_user_dialog, null); 
	 	final ListView listView = (ListView) selectView.findViewById(R.id.duration_listview);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.weibo_duration_select_item, R.id.text1, muteUserMsg);
        final CheckBox chk = (CheckBox) selectView.findViewById(R.id.publish_status_checkbox);
        
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				listView.setItemChecked(position, true);
			}
        });
        // Selecting the first entry in advance means getCheckedItemPosition gives a valid index
        // when OK is pressed.
        listView.setItemChecked(0, true);

		TextView dialogMsgTextView = (TextView) selectView.findViewById(R.id.mute_user_dialog_tip);
		dialogMsgTextView.setText(context.getString(isFirstTime ? R.string.weibo_mute_first_tip : R.string.weibo_mute_dialog_msg));
        
        AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(context.getString(R.string.weibo_mute_dialog_title))
			.setView(selectView)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					int p = listView.getCheckedItemPosition();
					// Entry values are seconds, so 3600 becomes 3600000 ms below. A negative value
					// means permanent: the user is added to the in-memory set, which loadMuteUsers
					// fills again from the row's negative duration, and unfollowed.
					int duration = muteUserDuration[p];
					if (duration < 0) {
						releaseUser(context, userId);
						permanentMuteUsers.add(userId);
						
						(new UnfollowThread(weibo, userId)).start();
					}
					//毫秒
					muteUser(context, userId, duration * 1000);
					
					// When the box is ticked, a compose screen opens carrying the name and the
					// duration label; otherwise the event is recorded at once with no status.
					if (chk.isChecked()) {
						Intent intent = new Intent();
						intent.putExtra("mute_user_screen_name", userName);
						intent.putExtra("mute_user_duration", muteUserMsg[p]);
						intent.setClass(context, WriteWeiboActivity.class);
						context.startActivity(intent);
					} else {
						MuteUserHelper.saveMuteWatchData(selfUserName, userName, null);
					}
					
					if (onMuteActionListener != null) {
						onMuteActionListener.onMuteStateChanged(userId, duration < 0);
					}
				}
			})
			.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			})
			.create();
        if (isFirstTime) {
	        SharedPreferences.Editor editor = prefs.edit();
	        editor.putBoolean("weibo_mute_is_first_time", false);
			editor.commit();
        }
        return dialog;
	}
	
	/**
	 * Joins the three fields with semicolons; a null status shows up as the text "null" because of
	 * string concatenation.
	 */
	public static void saveMuteWatchData(String username, String muteUserName, String status) {
		EventWatchData watchData = new EventWatchData(WatchData.sNetworkMode, "weibo_mute", 
				username + ";" + muteUserName + ";" + status);
		watchData.save();
	}
}

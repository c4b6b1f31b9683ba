/*
 * Shows one user's weibo timeline as a paged list. onCreate picks a theme, reads the user id and
 * total weibo count from saved state or the launching intent, looks the user up in the
 * Nanopage.WeiboUser provider and starts the first page load. RefreshWeiboListThread fetches a
 * page of statuses through SinaWeiboActivity.mWeibo on a background thread, turns each status into
 * a HashMap row and posts the rows to mHandler, which appends them to mItems and refreshes
 * WeiboListAdapter. The adapter adds a trailing load-more row while fewer rows than mWeiboCount
 * are loaded. Tapping a status opens SinaWeiboContentActivity, and the favorite flag it returns is
 * written back into the matching row.
 */
package com.zentetec.handlenews;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.watch.WatchDog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import weibo4j.Paging;
import weibo4j.Status;

public class SinaWeiboUserWeiboActivity extends CustomActivity {
    private ListView mListView = null;
    private WeiboListAdapter mAdapter = null;
    /**
     * Rows shown by the adapter, one map per status with keys such as status_id, text, time,
     * is_favorited and ref_weibo; it grows only through addAll in mHandler, so rows are appended
     * on the handler's thread.
     */
    private ArrayList<HashMap<String, Object>> mItems = new ArrayList<HashMap<String, Object>>();
    /**
     * Null until the first load runs; after that it holds the page last requested, which moves up
     * by one on each load.
     */
    private Paging mPaging = null;
    private ContentResolver mContentResolver;
    private int mUserId = -1;
    private String mUserName = null;
    private String mUserImageUrl = null;
    private boolean mUserIsVip = false;
    private Bitmap mUserPhoto = null;
    /**
     * Total number of statuses the user has, taken from the extras or saved state; getCount
     * compares the loaded rows against it to decide whether a load-more row is shown.
     */
    private int mWeiboCount = 0;
    private int mFollowerCount;
    private boolean mIsFollowing;
    
    private static final int DIALOG_NETWORK_ERROR = 3;
    
    /**
     * Message codes sent from the worker threads to mHandler; only MSG_DATA_LOADED carries data,
     * the new rows, in msg.obj.
     */
    private static final int MSG_DATA_LOADED = 0;
    private static final int MSG_DATA_LOAD_FAILED = 1;
    private static final int MSG_NO_MORE_DATA = 2;
    private static final int MSG_USER_PHOTO_LOADED = 4;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // setTheme runs before setContentView so the views are inflated with the chosen style; the
        // black theme flag takes priority over any skin name, and an unknown skin falls back to
        // the custom title bar theme.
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
        setTitle(getString(R.string.sina_weibo));
        
        mListView = (ListView)findViewById(R.id.headlines);
        mContentResolver = getContentResolver();
        mAdapter = new WeiboListAdapter(this, R.layout.weibo_item, R.id.user, mItems);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                // The adapter reports one row more than mItems holds while statuses remain, so a
                // position equal to mItems.size() can only be that trailing row.
                if (mItems != null && position == mItems.size()) {
                    // Click on "Load More..."
                    refreshWeiboList();
                } else {
                    HashMap<String, Object> item = mItems.get(position);
                    // Every row stores status_id as a Long, so this cast holds for all rows built
                    // by the worker thread.
                    long statusId = ((Long)item.get("status_id")).longValue();
                    
                    Intent i = new Intent(getApplicationContext(),
                    		SinaWeiboContentActivity.class);
                    i.putExtra("status_id", statusId);
                    i.putExtra("name", mUserName);
                    i.putExtra("profile_image_url", mUserImageUrl);
                    i.putExtra("verified", mUserIsVip);
                    i.putExtra("following", mIsFollowing);
                    i.putExtra("follower_count", mFollowerCount);
                    // ref_weibo and the rt_ fields are null when the status quotes nothing, and
                    // they are passed on as null.
                    i.putExtra("ref_weibo", (String)item.get("ref_weibo"));
                    i.putExtra("user_id", mUserId);
                    i.putExtra("created_at", (Long)item.get("created_at"));
                    i.putExtra("text", (String)item.get("text"));
                    i.putExtra("thumbnail_pic_url", (String)item.get("thumbnail_pic_url"));
                    i.putExtra("rt_thumbnail_pic_url", (String)item.get("rt_thumbnail_pic_url"));
                    i.putExtra("rt_status_id", (Long)item.get("rt_status_id"));
                    i.putExtra("is_favorited", (Boolean)item.get("is_favorited"));
                    // The request code is matched in onActivityResult to pick up favorite changes.
                    startActivityForResult(i, SinaWeiboContentActivity.REQUEST_CODE_FAV_CHANGED);
                }
            }
        });
        
        // Saved state takes priority over the intent, so the same user is shown again after the
        // activity is recreated.
        Bundle bundle = getIntent().getExtras();
        if (savedInstanceState != null) {
            mUserId = savedInstanceState.getInt("user_id");
            mWeiboCount = savedInstanceState.getInt("weibo_count");
        } else {
            mUserId = (bundle != null) ? bundle.getInt("user_id") : null;
            mWeiboCount = (bundle != null) ? bundle.getInt("weibo_count") : null;
        }
        // A negative user id closes the screen before any provider query or network load.
        if (mUserId < 0) {
            finish();
            return;
        }
        
        // Get user information
        String[] cols = {"name", "follower_count", "following", "profile_image_url", "verified"};
        // The user must already be stored in the provider; with no cursor or no matching row the
        // screen closes, and only the first matching row is read.
        Cursor cursor = mContentResolver.query(Nanopage.WeiboUser.CONTENT_URI, cols, "user_id=" + mUserId, null, null);
        if (cursor == null) {
            finish();
            return;
        }
        if (cursor.getCount() <= 0) {
            cursor.close();
            finish();
            return;
        }
        cursor.moveToFirst();
        mUserName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        mUserImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("profile_image_url"));
        // Boolean columns are stored as integers, and only the value 1 counts as true.
        mUserIsVip = cursor.getInt(cursor.getColumnIndexOrThrow("verified")) == 1;
        mIsFollowing = cursor.getInt(cursor.getColumnIndexOrThrow("following")) == 1;
        mFollowerCount = cursor.getInt(cursor.getColumnIndexOrThrow("follower_count"));
        cursor.close();
 
        // Replace current user's name with the special user label
        if (mUserId == SinaWeiboActivity.mWeiboUserId) {
        	mUserName = getString(R.string.sina_weibo_spec_user);
        }
        
        // Starts the first page load; later pages come from taps on the load-more row.
        refreshWeiboList();
    }
    
    /**
     * Only the id and total count are kept; the loaded rows and paging are not, so a recreated
     * screen loads again from page 1.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("user_id", mUserId);
        outState.putInt("weibo_count", mWeiboCount);
    }
    
    /**
     * Only the favorite-changed request code is handled; the returned status_id is matched against
     * the rows, and the first match gets the new favorite flag before the list is redrawn.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case SinaWeiboContentActivity.REQUEST_CODE_FAV_CHANGED:
            if (data != null && data.getExtras() != null && mItems != null) {
                Long statusId = data.getExtras().getLong("status_id");
                Boolean isFav = data.getExtras().getBoolean("is_favorited");
                for (int i = 0; i < mItems.size(); i++) {
                    HashMap<String, Object> item = mItems.get(i);
                    // The Long returned by getLong is compared by value with equals, not by
                    // reference.
                    if (((Long)item.get("status_id")).equals(statusId)) {
                        item.put("is_favorited", isFav);
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
            break;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While PreferencesStore.volumePage is on, volume up pages back and volume down pages
        // forward; otherwise the keys get the default handling.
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
        // While paging by volume keys is on, the key-up events for those keys are consumed as
        // well, so they never reach the default handling.
        if (PreferencesStore.volumePage) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }
    
    protected void nextPage() {
        if (mListView.getCount() == 0) {
            return;
        }
        // Scrolls so the last visible row, even if it is only partly shown, becomes the top row,
        // which moves about one screen forward.
        int lvp = mListView.getLastVisiblePosition();
        mListView.setSelectionFromTop(lvp, 0);
    }
    
    protected void prevPage() {
        if (mListView.getCount() == 0) {
            return;
        }
        int fvp = mListView.getFirstVisiblePosition();
        int lvp;
        // Estimates rows per screen from the first visible child's height plus the divider. For
        // example, an 800-pixel list with 98-pixel rows and 2-pixel dividers gives 8 rows, so from
        // first position 20 it jumps back to 12.
        int c = mListView.getHeight() / (mListView.getChildAt(0).getHeight() + mListView.getDividerHeight());
        lvp = fvp - c;
        // Near the top the jump is clamped, so from position 5 with 8 rows per screen it goes to
        // 0.
        if (lvp < 0) {
            lvp = 0;
        }
        mListView.setSelectionFromTop(lvp, 0);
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
                            SinaWeiboUserWeiboActivity.this.dismissDialog(DIALOG_NETWORK_ERROR);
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
     * Created while the activity is constructed, so it runs on that thread's looper, and every
     * change to mItems and the adapter posted here happens there. Exceptions are printed and
     * passed to WatchDog rather than rethrown.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            try {
                switch (msg.what) {
                case MSG_DATA_LOADED:
                    showProcessIndicator(false);
                    // Appends rather than replaces, so each page is added below the rows already
                    // loaded.
                    mItems.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case MSG_DATA_LOAD_FAILED:
                    showProcessIndicator(false);
                    showDialog(DIALOG_NETWORK_ERROR);
                    break;
                // An empty page only hides the indicator; the load-more row stays as long as fewer
                // rows than mWeiboCount are loaded.
                case MSG_NO_MORE_DATA:
                    showProcessIndicator(false);
                    break;
                case MSG_USER_PHOTO_LOADED:
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                }
            } catch (Exception e) {
            	e.printStackTrace();
            	WatchDog.saveExceptionWatchData(e);
            }
        }
    };
    
    /**
     * Non-null while a load runs; refreshWeiboList ignores calls until the worker clears it, so
     * repeated taps on the load-more row cannot start two loads at once.
     */
    private RefreshWeiboListThread mRefreshWeiboListThread = null;
    private void refreshWeiboList() {
        if (mRefreshWeiboListThread != null) {
            return;
        }
        showProcessIndicator(true);
        mAdapter.notifyDataSetChanged();
        mRefreshWeiboListThread = new RefreshWeiboListThread();
        mRefreshWeiboListThread.start();
    }
    class RefreshWeiboListThread extends Thread {
        public void run() {
            try {
                // The first load asks for page 1 with 25 per page, and each later load asks for
                // the next page. For example, the third load requests page 3, statuses 51 to 75.
                if (mPaging == null) {
                	// We load 25 weibos for user weibo list view each time
                    mPaging = new Paging(1, Constants.WEIBO_SHOW_ITEMS_COUNT);
                } else {
                    mPaging.setPage(mPaging.getPage() + 1);
                }
                // The network call runs on this worker thread, with the user id sent as a string.
                List<Status> statusList = SinaWeiboActivity.mWeibo.getUserTimeline(String.valueOf(mUserId), mPaging);
                
                if (statusList.size() > 0) {
                    ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
                    for (Status status : statusList) {
                    	// Create the weibo item
                    	long statusId = status.getId();
                        long time = status.getCreatedAt().getTime();
                        boolean isFavorited = status.isFavorited();
                        String text = status.getText();
                        String thumbnailUrl = status.getBmiddle_pic();
                        
                        // Get the weibo this one references to (RT Weibo)
                        Status rtStatus = status.getRetweetStatus();
                        HashMap<String,Object> item = new HashMap<String,Object>();
                        item.put("status_id", Long.valueOf(statusId));
                        item.put("text", text);
                        item.put("created_at", Long.valueOf(time));
                        item.put("thumbnail_pic_url", thumbnailUrl);
                        item.put("is_favorited", Boolean.valueOf(isFavorited));
                        // The display time string is computed once here, so getView only reads it
                        // when rows are redrawn.
                        item.put("time", Utils.weiboBeautifulDate(SinaWeiboUserWeiboActivity.this, time));

                        if (rtStatus != null) {
                            String rtText = rtStatus.getText();
                            String rtUserName = rtStatus.getUser().getName();
                            // Builds the quoted line as "@name: text", using the special label
                            // instead of the name when the quoted author is the signed-in user.
                            StringBuilder sb = new StringBuilder();
                            sb.append("@");
                            // Replace current user's name with the special user label
                            if (rtUserName.equals(SinaWeiboActivity.mWeiboUserName)) {
                            	sb.append(getString(R.string.sina_weibo_spec_user));
                            } else {
                                sb.append(rtUserName);
                            }
                            sb.append(": ").append(rtText);
                            
                            item.put("rt_status_id", rtStatus.getId());
                            item.put("rt_text", rtText);
                            item.put("rt_user_name", rtUserName);
                            item.put("rt_thumbnail_pic_url", rtStatus.getBmiddle_pic());
                            item.put("ref_weibo", sb.toString());
                        } else {
                            // Explicit null entries give every row the same keys; getView hides
                            // the quote line when ref_weibo is null.
                            item.put("rt_status_id", null);
                            item.put("rt_text", null);
                            item.put("rt_user_name", null);
                            item.put("rt_thumbnail_pic_url", null);
                            item.put("ref_weibo", null);
                        }
                        items.add(item);
                    }
                    // The page is built on this worker thread and added to the list on the
                    // handler's thread, which then tells the adapter.
                    mHandler.obtainMessage(MSG_DATA_LOADED, items).sendToTarget();
                } else {
                    // An empty result appends nothing and only stops the indicator.
                    mHandler.sendEmptyMessage(MSG_NO_MORE_DATA);
                }
            } catch (Exception e) {
            	e.printStackTrace();
            	WatchDog.saveExceptionWatchData(e);
                // The page that failed is asked for again by the next "Load More".
                mPaging.setPage(mPaging.getPage() - 1);
                mHandler.sendEmptyMessage(MSG_DATA_LOAD_FAILED);
            }
            // Cleared after the result message is posted, so the next tap on the load-more row can
            // start a new worker.
            mRefreshWeiboListThread = null;
        }
    }
    
    // Load user avatar
    private LoadPhotoThread mLoadPhotoThread = null;
    /**
     * Starts at most one avatar fetch at a time; getView calls this for every row it draws while
     * mUserPhoto is null, and the guard drops the repeated calls.
     */
    private void loadPhoto() {
        if (mLoadPhotoThread != null) {
            return;
        }
        mLoadPhotoThread = new LoadPhotoThread();
        mLoadPhotoThread.start();
    }
    private class LoadPhotoThread extends Thread {
        public void run() {
            try {
                // When the fetch throws, mUserPhoto stays null and the thread field is still
                // cleared, so the next getView call starts another attempt.
                mUserPhoto = Utils.getPhotoFromNet(mUserImageUrl);
                mHandler.sendEmptyMessage(MSG_USER_PHOTO_LOADED);
            } catch (Exception e) {
            	e.printStackTrace();
            	WatchDog.saveExceptionWatchData(e);
            }
            mLoadPhotoThread = null;
        }
    };
    
    /**
     * Draws rows from mItems and adds one extra load-more row when getCount allows it.
     */
    class WeiboListAdapter extends ArrayAdapter<HashMap<String, Object>> {
        private Context mContext;
        
        public WeiboListAdapter(Context context, int resource,
                int textViewResourceId,
                List<HashMap<String, Object>> objects) {
            super(context, resource, textViewResourceId, objects);
            mContext = context;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            // The position past the data is the load-more row, and it is inflated fresh every
            // time.
            if (position == mItems.size()) {
                convertView = View.inflate(mContext, R.layout.weibo_item_refresh, null);
                ((TextView)convertView.findViewById(R.id.title)).setText(R.string.sina_weibo_more);
                return convertView;
            }
            // A recycled view is reused only when its id is weibo_item_layout; any other view,
            // such as a load-more row, is replaced with a new status row.
            if (convertView == null || convertView.getId() != R.id.weibo_item_layout) {
                convertView = View.inflate(mContext, R.layout.weibo_item, null);
            }
            HashMap<String, Object> item = mItems.get(position);
            TextView textView = (TextView)convertView.findViewById(R.id.user);
            // Every row shows the same author name and avatar, since the whole list is one user's
            // timeline.
            textView.setText(mUserName);
            textView = (TextView)convertView.findViewById(R.id.time);
            textView.setText((String)item.get("time"));
            textView = (TextView)convertView.findViewById(R.id.content);
            textView.setText((String)item.get("text"));

            ImageView imageView = (ImageView)convertView.findViewById(R.id.photo);
            if (mUserPhoto != null) {
                imageView.setImageBitmap(mUserPhoto);
            } else {
                imageView.setImageResource(R.drawable.y_portrait);
                loadPhoto();
            }
            imageView = (ImageView)convertView.findViewById(R.id.is_vip);
            if (mUserIsVip) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }

            String thumbnailPicURL = (String)item.get("thumbnail_pic_url");
            String rtThumbnailPicURL = (String)item.get("rt_thumbnail_pic_url");
            imageView = (ImageView)convertView.findViewById(R.id.thumbnail);
            // The thumbnail slot is shown when either this status or the quoted one has a
            // non-empty picture URL; only its visibility is set here.
            if ((thumbnailPicURL != null && !thumbnailPicURL.equals(""))
                || (rtThumbnailPicURL != null && !rtThumbnailPicURL.equals(""))) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }

            String refWeibo = (String)item.get("ref_weibo");
            textView = (TextView)convertView.findViewById(R.id.ref_weibo);
            if (refWeibo != null) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(refWeibo);
            } else {
                textView.setVisibility(View.GONE);
            }
            return convertView;
        }
        
        @Override
        public int getCount() {
            int count = mItems.size();
            return (count > 0 && count < mWeiboCount) ? count + 1 : count;
        }
    }
}

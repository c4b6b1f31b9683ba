/*
 * Shows the Weibo posts returned by SinaWeiboActivity.mWeibo.getFavorites as a paged list, loading
 * them off the main thread. A RefreshWeiboListThread fetches one page, turns each status into a
 * keyed row map, records each newly seen author in the content provider and in mUserPhotos, then
 * posts a message that mHandler applies to mItems on the UI thread. WeiboListAdapter draws mItems
 * between a refresh header at position 0 and an optional "more" footer, and starts a
 * LoadPhotosThread when an avatar bitmap is still missing; each fetched avatar triggers a redraw.
 * At most one thread of each kind runs at a time, guarded by the fields that hold them.
 */
package com.zentetec.handlenews;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.watch.WatchDog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weibo4j.Status;
import weibo4j.User;

public class SinaWeiboUserFavActivity extends CustomActivity
{
    /**
     * Message codes sent from the worker threads to mHandler; the three list codes end a load, and
     * MSG_USER_PHOTO_LOADED only asks for a redraw.
     */
    private static final int MSG_DATA_LOADED      = 0;
    private static final int MSG_DATA_LOAD_FAILED = 1;
    private static final int MSG_NO_MORE_DATA     = 2;
    private static final int MSG_USER_PHOTO_LOADED= 4;

    private static final int MENU_REFRESH          = Menu.FIRST + 2;

    /**
     * Values of mLoadingType, read by getView to decide whether the header (REFRESHING) or the
     * footer (GETTING_MORE) shows its progress bar.
     */
    private static final int NO_LOADING            = 0;
    private static final int REFRESHING            = 1;
    private static final int GETTING_MORE          = 2;
    
    private static final int DIALOG_NETWORK_ERROR = 3;

    private ContentResolver  mContentResolver;

    private ListView          mListView    = null;
    private WeiboListAdapter  mAdapter     = null;
    /**
     * Backing rows of the list, changed only in mHandler on the UI thread; row i is shown at list
     * position i + 1 because position 0 is the refresh header.
     */
    private ArrayList<HashMap<String, Object>>  mItems      = new ArrayList<HashMap<String, Object>>();
    /**
     * Avatar cache keyed by user id, written by the load thread and iterated by the photo thread
     * at the same time; ConcurrentHashMap lets both happen without
     * ConcurrentModificationException, as its iterators are weakly consistent.
     */
    private ConcurrentHashMap<Integer, UserPhoto> mUserPhotos = new ConcurrentHashMap<Integer, UserPhoto>();

    /**
     * Number of the last favorites page fetched, starting at 1; a "more" load asks for mPage + 1
     * and a refresh resets it to 1.
     */
    private int               mPage = 1;
    
    /**
     * Total favorite count taken from the launching intent; getCount compares mItems against it to
     * decide whether a "more" footer is still needed.
     */
    private int               mFavCount = 0;

    private int               mLoadingType = NO_LOADING;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so every
     * case below runs on the UI thread and may touch mItems and the adapter.
     */
    private Handler      mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                switch (msg.what)
                {
                    case MSG_DATA_LOADED:
                        showProcessIndicator(false);
                        mLoadingType = NO_LOADING;

                        // arg1 is 1 only for a refresh, so the new page replaces the list; for a
                        // "more" load (arg1 0) it is appended to what is already shown.
                        if (msg.arg1 == 1)
                            mItems.clear();
                        mItems.addAll((ArrayList<HashMap<String, Object>>) msg.obj);

                        if (mAdapter != null)
                            mAdapter.notifyDataSetChanged();
                        break;
                        
                    // An empty page only clears the loading state; the items already shown stay as
                    // they are.
                    case MSG_NO_MORE_DATA:
                        showProcessIndicator(false);
                        mLoadingType = NO_LOADING;

                        if (mAdapter != null)
                            mAdapter.notifyDataSetChanged();
                        break;
    
                    case MSG_DATA_LOAD_FAILED:
                        showProcessIndicator(false);
                        mLoadingType = NO_LOADING;

                        if (mAdapter != null)
                            mAdapter.notifyDataSetChanged();
                        
                        // showDialog builds the dialog through onCreateDialog only the first time
                        // and reuses it afterwards.
                        showDialog(DIALOG_NETWORK_ERROR);
                        break;
                        
                    case MSG_USER_PHOTO_LOADED:
                        if (mAdapter != null)
                            mAdapter.notifyDataSetChanged();
                        break;
                }
            }
            catch (Exception e)
            {
                // Any failure while applying a message is logged and kept by WatchDog rather than
                // allowed to crash the UI thread.
                e.printStackTrace();
                WatchDog.saveExceptionWatchData(e);
            }
        }
    };
    
    /**
     * Fetches one page of favorites on a background thread and hands the built rows to mHandler;
     * started only by refreshWeiboList, which runs at most one at a time.
     */
    class RefreshWeiboListThread extends Thread
    {
        /**
         * True for a refresh from page 1, false for loading the next page after mPage.
         */
        boolean mIsRefresh;
        
        RefreshWeiboListThread(boolean isRefresh)
        {
            mIsRefresh = isRefresh;
        }
        
        @Override
        public void run()
        {
            try
            {
                // A refresh restarts at page 1 and "more" asks for the following page; mPage is
                // only touched on this worker thread while it runs, and only once the page came.
                int page = mIsRefresh ? 1 : mPage + 1;
                
                List<Status> statusList = SinaWeiboActivity.mWeibo.getFavorites(page);
                if (statusList.size() > 0)
                {
                    // The old list is cleared, on the UI thread, only after a non-empty page arrives,
                    // so a failed or empty refresh keeps the previous items on screen.
                    ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
                    
                    for(Status status : statusList)
                    {
                        User   user         = status.getUser();
                        int    userId       = user.getId();
                        String userName     = user.getName();
                        String url          = user.getProfileImageURL().toString();
                        boolean verified    = user.isVerified();
                        long   statusId     = status.getId();
                        boolean fav         = status.isFavorited();
                        long   time         = status.getCreatedAt().getTime();
                        String text         = status.getText();
                        String thumbnailUrl = status.getBmiddle_pic();
                        Status rtStatus     = status.getRetweetStatus();

                        // Each author is stored in the provider and given a UserPhoto entry only
                        // on first sight in this activity; later statuses by the same user reuse
                        // the cached entry, so the photo thread fetches each avatar once.
                        if (!mUserPhotos.containsKey(userId))
                        {
                            UserPhoto photo  = new UserPhoto();
                            photo.mUrl    = url;

                            mUserPhotos.put(userId, photo);

                            ContentValues values = new ContentValues();
                            values.put("user_id", userId);
                            values.put("name", userName);
                            values.put("profile_image_url", url);
                            values.put("verified", verified ? 1 : 0);
                            values.put("follower_count", user.getFollowersCount());
                            mContentResolver.insert(Nanopage.WeiboUser.CONTENT_URI, values);
                        }
                        
                        // The keys written here are the ones read back by getView and by the item
                        // click handler, so a renamed key must change in all three places.
                        HashMap<String, Object> row = new HashMap<String, Object>();
                        row.put("name",              userName);
                        row.put("verified",          verified);
                        row.put("profile_image_url", url);
                        row.put("user_id",           userId);
                        row.put("status_id",         statusId);
                        row.put("text",              text);
                        row.put("created_at",        time);
                        row.put("thumbnail_pic_url", thumbnailUrl);
                        row.put("is_favorited",      fav);

                        // The display time is formatted once here, while the raw created_at value
                        // is kept for the detail screen.
                        row.put("time", Utils.weiboBeautifulDate(SinaWeiboUserFavActivity.this, time));
                        
                        // For a retweet, ref_weibo becomes "@" plus the original author's name and
                        // ": " plus its text; when that author is the current account, the
                        // sina_weibo_spec_user string stands in place of the name.
                        if (rtStatus != null)
                        {
                            String rtText = rtStatus.getText();
                            String rtUserName = rtStatus.getUser().getName();

                            StringBuilder refWeibo = new StringBuilder("@");
                            if (rtUserName.equals(SinaWeiboActivity.mWeiboUserName))
                                refWeibo.append(getString(R.string.sina_weibo_spec_user));
                            else
                                refWeibo.append(rtUserName);
                            refWeibo.append(": ").append(rtText);

                            row.put("rt_status_id",        rtStatus.getId());
                            row.put("rt_text",             rtText);
                            row.put("rt_user_name",        rtUserName);
                            row.put("rt_thumbnail_pic_url", rtStatus.getBmiddle_pic());
                            row.put("ref_weibo", refWeibo.toString());
                        }
                        else
                        {
                            // Explicit nulls keep every row carrying the same keys; getView hides
                            // the quoted block when ref_weibo is null.
                            row.put("rt_status_id",         null);
                            row.put("rt_text",              null);
                            row.put("rt_user_name",         null);
                            row.put("rt_thumbnail_pic_url", null);
                            row.put("ref_weibo", null);
                        }
                        
                        rows.add(row);
                    }

                    // arg1 carries the refresh flag to mHandler so the UI thread knows whether to
                    // clear mItems before appending.
                    mHandler.obtainMessage(MSG_DATA_LOADED, mIsRefresh ? 1 : 0, 0, rows).sendToTarget();
                }
                else
                    mHandler.sendEmptyMessage(MSG_NO_MORE_DATA);
                mPage = page;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                WatchDog.saveExceptionWatchData(e);
                // On failure mPage is left unchanged, so the next "more" request asks for the same
                // page again.
                mHandler.sendEmptyMessage(MSG_DATA_LOAD_FAILED);
            }

            // Clearing the field lets refreshWeiboList start a new load; it is done last, after
            // the result message is posted.
            mRefreshWeiboListThread = null;
        }
    }

    /**
     * Walks mUserPhotos and downloads each avatar that has no bitmap yet, posting a redraw after
     * each success; a download that returns null leaves the entry empty, so a later getView starts
     * a new pass.
     */
    private class LoadPhotosThread extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                if (mUserPhotos != null)
                {
                    Iterator<Map.Entry<Integer, UserPhoto>> iter = mUserPhotos.entrySet().iterator();
                    // The loop also ends early once mStopLoadPhotos is true; the flag is reset to
                    // false when the thread finishes.
                    while (iter.hasNext() && !mStopLoadPhotos)
                    {
                        Map.Entry<Integer, UserPhoto> entry = iter.next();
                        UserPhoto photo = entry.getValue();
                        if (photo.mPhoto == null)
                        {
                            photo.mPhoto = Utils.getPhotoFromNet(photo.mUrl);
                            if (photo.mPhoto != null)
                                mHandler.sendEmptyMessage(MSG_USER_PHOTO_LOADED);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                WatchDog.saveExceptionWatchData(e);
            }

            // Nulling the field lets loadPhotos start another pass; while this thread runs, calls
            // to loadPhotos from getView do nothing.
            mLoadPhotosThread = null;
            mStopLoadPhotos   = false;
        }
    }

    private RefreshWeiboListThread mRefreshWeiboListThread = null;
    
    private boolean            mStopLoadPhotos = false;
    private LoadPhotosThread   mLoadPhotosThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The theme has to be set before setContentView inflates the layout; a black theme wins
        // over any skin, and an unknown skin falls back to the custom title bar theme.
        if (PreferencesStore.currentThemeBlack)
            setTheme(R.style.Theme_Black_Custom);
        else if (PreferencesStore.currentSkin.equals("pink"))
            setTheme(R.style.Theme_Light_PINK);
        else if (PreferencesStore.currentSkin.equals("black"))
            setTheme(R.style.Theme_Light_BLACK);
        else if (PreferencesStore.currentSkin.equals("red"))
            setTheme(R.style.Theme_Light_RED);
        else
            setTheme(R.style.Theme_Light_CustomeTitleBar);
        
        setContentView(R.layout.nanopage_reader);
        
        installBackButtonCallback();

        mContentResolver = getContentResolver();

        setTitle(getString(R.string.sina_weibo));

        mListView = (ListView)findViewById(R.id.headlines);
        mContentResolver = getContentResolver();
        // Without the extra the count is 0, so getCount never adds the "more" footer.
        mFavCount = getIntent().getIntExtra(SinaWeiboUserActivity.FAV_COUNT, 0);

        mAdapter = new WeiboListAdapter(this, R.layout.weibo_item, R.id.user, mItems);

        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Position 0 is the refresh header and position size + 1 the "more" footer;
                // anything between maps to mItems[position - 1].
                if (position == 0)
                    refreshWeiboList(true);
                else if (mItems != null && position == (mItems.size() + 1))
                    refreshWeiboList(false);
                else if (position > 0 && position <= mItems.size())
                {
                    HashMap<String, Object> row = mItems.get(position - 1);
                    // The casts rely on the value types stored by RefreshWeiboListThread (Long for
                    // ids and times, Integer for user_id, Boolean for flags).
                    long   statusId = (Long) row.get("status_id");
                    
                    Intent intent = new Intent(getApplicationContext(),
                                               SinaWeiboContentActivity.class);
                    intent.putExtra("status_id", statusId);
                    intent.putExtra("name", (String)row.get("name"));
                    intent.putExtra("profile_image_url", (String)row.get("profile_image_url"));
                    intent.putExtra("verified", (Boolean)row.get("verified"));
                    intent.putExtra("ref_weibo", (String)row.get("ref_weibo"));
                    intent.putExtra("user_id", (Integer)row.get("user_id"));
                    intent.putExtra("created_at", (Long)row.get("created_at"));
                    intent.putExtra("text", (String)row.get("text"));
                    intent.putExtra("thumbnail_pic_url", (String)row.get("thumbnail_pic_url"));
                    intent.putExtra("rt_thumbnail_pic_url", (String)row.get("rt_thumbnail_pic_url"));
                    intent.putExtra("rt_status_id", (Long)row.get("rt_status_id"));
                    intent.putExtra("is_favorited", (Boolean)row.get("is_favorited"));
                    
                    startActivity(intent);
                }
            }
        });

        // The first page is loaded as a refresh as soon as the view is built.
        refreshWeiboList(true);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // Keeps the favorite count in the saved state under "fav_count".
        outState.putInt("fav_count", mFavCount);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // When volume paging is on, volume up scrolls back one screen and volume down forward one,
        // and the key press is consumed so the system does not change the volume.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (PreferencesStore.volumePage)
                {
                    prevPage();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (PreferencesStore.volumePage)
                {
                    nextPage();
                    return true;
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // The matching key-up events are consumed as well, so the system sees neither half of a
        // volume key press used for paging.
        if (PreferencesStore.volumePage)
        {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                return true;
            else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                return true;
        }
        
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * Moves the last visible row to the top, which advances by roughly one screen while keeping
     * that row in view.
     */
    protected void nextPage()
    {
        if (mListView.getCount() != 0)
        {
            int lvp = mListView.getLastVisiblePosition();
            mListView.setSelectionFromTop(lvp, 0);
        }
    }
    
    /**
     * Estimates how many rows fit on screen from the first child's height plus the divider and
     * scrolls back that many; for example a 800 px list with 100 px rows and 1 px dividers gives
     * 800 / 101 = 7, so from first position 10 it goes to 3, and from 4 it clamps to 0.
     */
    protected void prevPage()
    {        
        if (mListView.getCount() != 0)
        {
            int fvp = mListView.getFirstVisiblePosition();
            int c   = mListView.getHeight()
                    / (mListView.getChildAt(0).getHeight() + mListView.getDividerHeight());
            int to = fvp - c;
            if (to < 0)
                to = 0;
            
            mListView.setSelectionFromTop(to, 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu offers refresh only; picking it behaves the same as tapping the header row.
        menu.add(0, MENU_REFRESH, 0, R.string.menu_refresh).setIcon(R.drawable.menu_refresh);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_REFRESH:
                refreshWeiboList(true);
                break;
        }

        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        switch (id)
        {
            case DIALOG_NETWORK_ERROR:
                dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.no_connection_title)
                            .setMessage(R.string.no_connection_tip)
                            .setNegativeButton(R.string.alert_dialog_close,
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int whichButton)
                                        {
                                            try
                                            {
                                                dismissDialog(DIALOG_NETWORK_ERROR);
                                            }
                                            catch (Exception e)
                                            {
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
     * Starts a load unless one is already running, in which case the request is dropped; setting
     * mLoadingType and notifying the adapter first makes the header or footer show its spinner
     * immediately.
     */
    private void refreshWeiboList(boolean isRefresh)
    {
        if (mRefreshWeiboListThread == null)
        {
            showProcessIndicator(true);

            if (isRefresh)
                mLoadingType = REFRESHING;
            else
                mLoadingType = GETTING_MORE;

            mAdapter.notifyDataSetChanged();
            
            mRefreshWeiboListThread = new RefreshWeiboListThread(isRefresh);
            mRefreshWeiboListThread.start();
        }
    }

    /**
     * Cache entry shared by getView and LoadPhotosThread: mUrl is set when the user is first seen,
     * and mPhoto stays null until the download succeeds.
     */
    class UserPhoto
    {
        Bitmap mPhoto = null;
        String mUrl   = null;
    }

    /**
     * Starts the avatar download thread if none is running; it is called from getView each time a
     * row's author has no bitmap yet.
     */
    private void loadPhotos()
    {
        if (mLoadPhotosThread == null)
        {
            mLoadPhotosThread = new LoadPhotosThread();
            mLoadPhotosThread.start();
        }
    }

    class WeiboListAdapter extends ArrayAdapter<HashMap<String, Object>>
    {
        private Context mContext;

        public WeiboListAdapter(Context context, int resource, int textViewResourceId, List<HashMap<String, Object>> objects)
        {
            super(context, resource, textViewResourceId, objects);

            mContext = context;
        }

        /**
         * Adds the refresh header, plus a "more" footer while some favorites are still unloaded;
         * for example 20 items of 45 favorites gives 22 rows, while 45 of 45, or an empty list,
         * gives only items + 1.
         */
        @Override
        public int getCount()
        {
            int size = mItems.size();
            if (size > 0 && size < mFavCount)
                size += 2;
            else
                size += 1;
            
            return size;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (position == 0)
            {
                // The header and footer are inflated fresh each time rather than reused, so their
                // view never has to be reset from an item row.
                convertView = View.inflate(mContext, R.layout.weibo_item_refresh, null);
                
                TextView textView = (TextView) convertView.findViewById(R.id.title);
                ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.loading);
                if (mLoadingType == REFRESHING)
                {
                    textView.setText(R.string.sina_weibo_loading);
                    progressBar.setVisibility(View.VISIBLE);
                }
                else
                {
                    textView.setText(R.string.sina_weibo_refresh);
                    progressBar.setVisibility(View.GONE);
                }
            }
            else if (position == mItems.size() + 1)
            {
                convertView = View.inflate(mContext, R.layout.weibo_item_refresh, null);
                
                TextView textView = (TextView) convertView.findViewById(R.id.title);
                textView.setText(R.string.sina_weibo_more);
                
                ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.loading);
                if (mLoadingType == GETTING_MORE)
                    progressBar.setVisibility(View.VISIBLE);
                else
                    progressBar.setVisibility(View.GONE);
            }
            else
            {
                // Header and footer views are not reused as item rows; only a LinearLayout
                // convertView is assumed to be an inflated weibo_item.
                if (convertView == null || !(convertView instanceof LinearLayout))
                    convertView = View.inflate(mContext, R.layout.weibo_item, null);

                HashMap<String, Object> row = mItems.get(position - 1);

                TextView textView = (TextView)convertView.findViewById(R.id.user);
                textView.setText((String)row.get("name"));

                TextView timeView = (TextView)convertView.findViewById(R.id.time);
                timeView.setText((String)row.get("time"));

                textView = (TextView)convertView.findViewById(R.id.content);
                textView.setText((String)row.get("text"));

                ImageView imageView = (ImageView)convertView.findViewById(R.id.photo);
                
                int userId = (Integer) row.get("user_id");
                
                boolean verified = (Boolean)row.get("verified");

                UserPhoto up = mUserPhotos.get(userId);
                // An author with a cache entry but no bitmap shows the default portrait and starts
                // the photo thread; MSG_USER_PHOTO_LOADED later redraws the row with the bitmap.
                if (up != null)
                {
                    if (up.mPhoto != null)
                        imageView.setImageBitmap(up.mPhoto);
                    else
                    {
                        imageView.setImageResource(R.drawable.y_portrait);
                        loadPhotos();
                    }
                }
                else
                    imageView.setImageResource(R.drawable.y_portrait);
                
                imageView = (ImageView)convertView.findViewById(R.id.is_vip);
                if (verified)
                    imageView.setVisibility(View.VISIBLE);
                else
                    imageView.setVisibility(View.GONE);
                
                String pic_url = (String) row.get("thumbnail_pic_url");
                String rt_pic_url = (String) row.get("rt_thumbnail_pic_url");
                
                imageView = (ImageView)convertView.findViewById(R.id.thumbnail);
                // The thumbnail marker shows when either the post or its retweet has a non-empty
                // picture URL.
                if ((pic_url != null && !pic_url.equals(""))
                    || (rt_pic_url != null && !rt_pic_url.equals("")))
                    imageView.setVisibility(View.VISIBLE);
                else
                    imageView.setVisibility(View.GONE);
                
                String refWeibo = (String) row.get("ref_weibo");
                TextView refWeiboView = (TextView)convertView.findViewById(R.id.ref_weibo);
                if (refWeibo != null)
                {
                    refWeiboView.setVisibility(View.VISIBLE);
                    refWeiboView.setText(refWeibo);
                }
                else
                    refWeiboView.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}

package com.zentetec.handlenews;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorterix.nanopage.watch.WatchDog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weibo4j.User;
import weibo4j.UserWapper;

/**
 * Lists the users that mUserId follows, 25 per page, with a trailing "more" row, a follow/unfollow
 * button per row and avatars loaded in the background. It needs a non-negative "user_id" extra or
 * saved state, otherwise it finishes at once.
 */
public class SinaWeiboUserFocusActivity extends CustomActivity {
    private static final int DIALOG_NETWORK_ERROR  = 3;    

    private static final int MSG_DATA_LOADED = 0;
    private static final int MSG_DATA_LOAD_FAILED = 1;
    private static final int MSG_NO_MORE_DATA = 2;
    private static final int MSG_USER_PHOTO_LOADED = 4;

    /**
     * Key for a Boolean in each row map: whether the signed-in account follows that row's user.
     */
    static final String IS_FOLLOWED = "is_followed";
    
    private ListView mListView = null;
    private UserListAdapter mAdapter = null;
    /**
     * One map per loaded user, in page order. Rows are only ever appended or replaced in place, so
     * a row's index stays valid for its button tag.
     */
    private ArrayList<HashMap<String, Object>> mItems = 
                                                new ArrayList<HashMap<String, Object>>();    
    /**
     * Avatars keyed by user id, so a user seen again keeps its already fetched bitmap.
     */
    private ConcurrentHashMap<Integer, UserPhoto> mUserPhotos =                                                 
                                        new ConcurrentHashMap<Integer, UserPhoto>();
    
    /**
     * -1 asks for the first page; after each fetch it holds the cursor the server returned for the
     * next one.
     */
    private long cursor = -1;
    /**
     * Total friend count from the caller. It only decides whether getCount adds the "more" row.
     */
    private int mFriendsCount = 0;
    private int mUserId = -1;
    
    /**
     * Created on the UI thread, so adapter and dialog updates from worker threads go through here.
     * Exceptions are logged so a bad message does not crash the screen.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            try{
                switch (msg.what){
                case MSG_DATA_LOADED:
                    showProcessIndicator(false);
                    mItems.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
                    if (mAdapter != null)
                        mAdapter.notifyDataSetChanged();
                    break;
                    
                case MSG_DATA_LOAD_FAILED:
                    showProcessIndicator(false);                  
                    showDialog(DIALOG_NETWORK_ERROR);
                    break;
                    
                case MSG_NO_MORE_DATA:
                    showProcessIndicator(false);
                    break;
                    
                // Photo updates only redraw rows and leave the progress indicator alone, since a
                // list fetch may still be running.
                case MSG_USER_PHOTO_LOADED: 
                    if (mAdapter != null)
                        mAdapter.notifyDataSetChanged();
                    break;
                }
            }catch(Exception e){
                e.printStackTrace();
                WatchDog.saveExceptionWatchData(e);
            }
            
        }                   
    };
    
    private RefreshUserListThread mRefreshUserListThread = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView or the inflated views ignore it.
        if (PreferencesStore.currentThemeBlack)
            setTheme(R.style.Theme_Black_Custom);
        else{
            if (PreferencesStore.currentSkin.equals("pink"))
                setTheme(R.style.Theme_Light_PINK);
            else if (PreferencesStore.currentSkin.equals("black"))
                setTheme(R.style.Theme_Light_BLACK);
            else if (PreferencesStore.currentSkin.equals("red"))
                setTheme(R.style.Theme_Light_RED);
            else
                setTheme(R.style.Theme_Light_CustomeTitleBar);           
        }
       
        setContentView(R.layout.nanopage_reader);            

        installBackButtonCallback();
        setTitle(getString(R.string.sina_weibo));

        mListView = (ListView) findViewById(R.id.headlines);
        
        mAdapter = new UserListAdapter(this,
                                     R.layout.weibo_user_item,
                                     R.id.user,
                                     mItems);

        mListView.setAdapter(this.mAdapter);
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {  

                    // This index is the extra "more" row added by getCount and has no map in
                    // mItems.
                    if (mItems != null && position == mItems.size())
                     {
                         //click more
                         refreshUserList();
                         return;
                     }

                    HashMap<String, Object> item = mItems.get(position);

                    Intent intent = new Intent(getApplicationContext(), SinaWeiboUserActivity.class);
                    
                    intent.putExtra("name", (String) item.get("name"));
                    startActivity(intent); 
                }
                
            });

            Bundle extras = getIntent().getExtras();

            // Saved state wins over the intent, so a recreated activity keeps the same user.
            // Missing extras give -1 and 0.
            if (savedInstanceState != null) {
                mUserId = savedInstanceState.getInt("user_id");
                mFriendsCount = savedInstanceState.getInt("friends_count");
            }
            else {
                mUserId  = extras != null ? extras.getInt("user_id") : -1;
                mFriendsCount = extras != null ? extras.getInt("friends_count") : 0;
            }

            // Without a valid user no request can be built, so leave before any fetch starts.
            if (mUserId < 0)
            {
                finish();
                return;
            }

            refreshUserList();
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed
     * so that the state can be restored in {@link #onCreate} or
     * {@link #onRestoreInstanceState} (the {@link Bundle} populated by this method
     * will be passed to both).
     *
     * <p>This method is called before an activity may be killed so that when it
     * comes back some time in the future it can restore its state. For example,
     * if activity B is launched in front of activity A, and at some point activity
     * A is killed to reclaim resources, activity A will have a chance to save the
     * current state of its user interface via this method so that when the user
     * returns to activity A, the state of the user interface can be restored
     * via {@link #onCreate} or {@link #onRestoreInstanceState}.
     *
     * <p>Do not confuse this method with activity lifecycle callbacks such as
     * {@link #onPause}, which is always called when an activity is being placed
     * in the background or on its way to destruction, or {@link #onStop} which
     * is called before destruction.  One example of when {@link #onPause} and
     * {@link #onStop} is called and not this method is when a user navigates back
     * from activity B to activity A: there is no need to call {@link #onSaveInstanceState}
     * on B because that particular instance will never be restored, so the
     * system avoids calling it.  An example when {@link #onPause} is called and
     * not {@link #onSaveInstanceState} is when activity B is launched in front of activity A:
     * the system may avoid calling {@link #onSaveInstanceState} on activity A if it isn't
     * killed during the lifetime of B since the state of the user interface of
     * A will stay intact.
     *
     * <p>The default implementation takes care of most of the UI per-instance
     * state for you by calling {@link android.view.View#onSaveInstanceState()} on each
     * view in the hierarchy that has an id, and by saving the id of the currently
     * focused view (all of which is restored by the default implementation of
     * {@link #onRestoreInstanceState}).  If you override this method to save additional
     * information not captured by each individual view, you will likely want to
     * call through to the default implementation, otherwise be prepared to save
     * all of the state of each view yourself.
     *
     * <p>If called, this method will occur before {@link #onStop}.  There are
     * no guarantees about whether it will occur before or after {@link #onPause}.
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate.
        outState.putInt("user_id", mUserId);
        outState.putInt("friends_count", mFriendsCount);
    }

    /**
     * Pages the list with the volume keys when that preference is enabled.
     *@param keyCode The value in event.getKeyCode().
     *@param event Description of the key event.
     *@return boolean Returns <code>true</code> if the key was used for paging.
     */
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

    /**
     * Volume key releases are consumed whenever onKeyDown pages, so neither half of the press
     * reaches the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (PreferencesStore.volumePage) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {                
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    protected void nextPage() {
        if (mListView.getCount() != 0) {
            // The last visible row becomes the top row, so a partly visible bottom row is shown
            // again in full.
            int bottomPos = mListView.getLastVisiblePosition();
            mListView.setSelectionFromTop(bottomPos, 0);
        }
    }

    protected void prevPage() {
        if (mListView.getCount() != 0) {
            int topPos = mListView.getFirstVisiblePosition();

            // Rows per screen are estimated from the first child. For example, a height of 800
            // with rows of 95 and a divider of 5 gives 8 rows back. This assumes equal row
            // heights, and the result is clamped to 0 below.
            int h = mListView.getChildAt(0).getHeight();
            int divH = mListView.getDividerHeight();
            int height = mListView.getHeight();
            int steps = height / (h + divH);

            topPos = topPos - steps;

            if (topPos < 0) {
                topPos = 0;
            }

            mListView.setSelectionFromTop(topPos, 0);
        }
    }

    /**
     * Creates the dialog shown when loading the user list fails.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog =null;

        switch(id) {  
        case DIALOG_NETWORK_ERROR:
            dialog = new AlertDialog
                    .Builder(this)                    
                            .setTitle(R.string.no_connection_title)
                    .setMessage(R.string.no_connection_tip)
                    .setNegativeButton(R.string.alert_dialog_close,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    /* User clicked Cancel */
                                    try {
                                        dismissDialog(DIALOG_NETWORK_ERROR);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }).create();
            break;
        default:
            dialog=super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    /**
     * At most one page fetch runs at a time. The thread clears the field when it ends, so calls
     * made during a load are ignored.
     */
    private void refreshUserList(){
        if (mRefreshUserListThread == null){
            showProcessIndicator(true);
            mRefreshUserListThread = 
                             new RefreshUserListThread();
            mRefreshUserListThread.start();
        }        
    }
    
    /**
     * Returns false while another change is still running. True only means the request was
     * started; its outcome is not reported back.
     */
    boolean changeFriendship(int userId, boolean isFollowed)
    {
        boolean bSuccess = false;
        if (mChangeFriendshipThread == null){
            mChangeFriendshipThread = new ChangeFriendshipThread(userId, isFollowed);
            mChangeFriendshipThread.start();
            bSuccess = true;
        }
        return bSuccess;
    }

    /**
     * Starts a loader only if none is running. The running one already walks every entry lacking a
     * bitmap.
     */
    private void loadPhotos(){
        if (mLoadPhotosThread == null){
            mLoadPhotosThread = new LoadPhotosThread();
            mLoadPhotosThread.start();
        }        
    }
    
    /**
     * Checked between photos to end the loader early. It is reset when the loader ends.
     */
    private boolean mStopLoadPhotos = false;
    private class LoadPhotosThread extends Thread{
        @Override
        public void run(){       
            try{
                if (mUserPhotos != null){
                    Iterator<Map.Entry<Integer, UserPhoto>> it = mUserPhotos.entrySet().iterator();
                    // Only entries without a bitmap are fetched, so rerunning the loader skips
                    // finished photos. Each success posts one redraw.
                    while (it.hasNext() && !mStopLoadPhotos) {
                        Map.Entry<Integer, UserPhoto> entry = it.next();
                        UserPhoto userPhoto = entry.getValue();
                        if (userPhoto.mPhoto == null){
                            userPhoto.mPhoto = Utils.getPhotoFromNet(userPhoto.mUrl);
                            if (userPhoto.mPhoto != null)                                
                                mHandler.sendEmptyMessage(MSG_USER_PHOTO_LOADED);
                        }
                    }                       
                }
            }
            catch(Exception e){
                e.printStackTrace();
                WatchDog.saveExceptionWatchData(e);
            }             
            // Cleared on every exit so the next getView that meets a missing photo can start a new
            // loader.
            mLoadPhotosThread = null; 
            mStopLoadPhotos = false;
        }                 
    }    
    private LoadPhotosThread mLoadPhotosThread = null;
    
    private View.OnClickListener onFocusBtnClickListener = 
           new View.OnClickListener(){

                @Override
                public void onClick(View v){   
                    // The tag is the row index set in getView. It is range-checked because the
                    // list may have changed since then.
                    int position = (Integer) v.getTag();         
                    if ((position >= 0) && (mItems != null) && (position < mItems.size()))
                    {
                        HashMap<String, Object> item = mItems.get(position);
                        int userId = (Integer)item.get("user_id");
                        boolean isFollowed = (Boolean)item.get(IS_FOLLOWED);                    

                        // The icon and IS_FOLLOWED flip only when a request was started. A click
                        // during a running change leaves the row unchanged.
                        if (changeFriendship(userId, isFollowed) == true){
                            ImageView imageView = (ImageView) v;
                            if (isFollowed)
                                imageView.setImageResource(R.drawable.y_attend_do);
                            else
                                imageView.setImageResource(R.drawable.y_attend_cancel);
                            item.put(IS_FOLLOWED, !isFollowed);
                            // Replaces the entry at the same index with the same map, keeping row
                            // order and later tags intact.
                            mItems.remove(position);
                            mItems.add(position, item);
                        }
                    }
                }  
            };
            
            
   ChangeFriendshipThread mChangeFriendshipThread = null;
   
   class RefreshUserListThread extends Thread{
        @Override
        public void run(){                        
            try{                
                // Fetches up to 25 users followed by mUserId, starting at the current cursor.
                UserWapper userWapper = 
                    SinaWeiboActivity.mWeibo.getFriendsStatuses(String.valueOf(mUserId),
                                                                cursor,
                                                                Constants.WEIBO_SHOW_ITEMS_COUNT);
                List<User> users = userWapper.getUsers();
                User user = null;
                int userId = 0;
                String userName;
                String profileImageUrl;
                boolean verified = false;
                
                // An empty page only hides the indicator. The rows and the "more" row stay as they
                // are.
                if (users.size() > 0){
                    ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
                    Iterator<User> it = users.iterator();
                    while (it.hasNext()){
                        user = it.next();                            
                        userId = user.getId();
                        userName = user.getName();
                        profileImageUrl = user.getProfileImageURL().toString();
                        verified = user.isVerified();                                       
                                            
                        // Keep any existing entry so its bitmap is not dropped when a user appears
                        // again.
                        if (!mUserPhotos.containsKey(userId)){
                            UserPhoto userPhoto = new UserPhoto();
                            userPhoto.mUrl = profileImageUrl;
                            mUserPhotos.put(userId, userPhoto);
                        }
                        
                        HashMap<String, Object> map = new HashMap<String, Object>();                    
                        map.put("name", userName);
                        map.put("verified", verified);
                        map.put("profile_image_url", profileImageUrl);                                                                  
                        map.put("user_id", userId);
                        // One extra request per user, checking whether the signed-in account
                        // follows them. A full page therefore makes up to 26 calls.
                        map.put(IS_FOLLOWED, SinaWeiboActivity.mWeibo.existsFriendship(String.valueOf(
                                                 SinaWeiboActivity.mWeiboUserId),
                                                            String.valueOf(userId)));
                
                        items.add(map);                                    
                    }    
                        
                    mHandler.obtainMessage(MSG_DATA_LOADED, items).sendToTarget();    
                }
                else{
                    mHandler.sendEmptyMessage(MSG_NO_MORE_DATA);
                }
                cursor = userWapper.getNextCursor();
            }
            catch(Exception e){
                e.printStackTrace();
                WatchDog.saveExceptionWatchData(e);
                // Any exception, including one partway through a page, shows the network error
                // dialog. The page's rows are dropped and the cursor stays, so "more" asks again.
                mHandler.sendEmptyMessage(MSG_DATA_LOAD_FAILED);
            }             
            // Cleared on success and failure alike so that the "more" row can trigger the next
            // page.
            mRefreshUserListThread = null;
        }
    }
    
    class ChangeFriendshipThread extends Thread {
        private boolean mIsFollowed;
        private int mUserId;
        
        ChangeFriendshipThread(int userId, boolean is_followed){
            mIsFollowed = is_followed;
            mUserId = userId;
        }
        
        @Override
        public void run() {
            try {
                // The client is loaded here if needed, since this thread may run when mWeibo has
                // not been set.
                if (SinaWeiboActivity.mWeibo == null)
                    SinaWeiboActivity.loadWeiboAccount(getApplicationContext());

                // mIsFollowed is the state before the click, so a followed user is unfollowed.
                if (mIsFollowed == true)                
                    SinaWeiboActivity.mWeibo.destroyFriendship(String.valueOf(mUserId));                 
                else
                    SinaWeiboActivity.mWeibo.createFriendship(String.valueOf(mUserId));      
            } catch (Exception e) {
                e.printStackTrace();
                WatchDog.saveExceptionWatchData(e);
            }

            mChangeFriendshipThread = null;
        }
    }
         
    /**
     * Backed by mItems, but getCount and getView read mItems directly and add the synthetic "more"
     * row.
     */
    class UserListAdapter extends ArrayAdapter<HashMap<String, Object>> {
        private Context mContext;
        
        public UserListAdapter(Context context, int resource,
                              int textViewResourceId,
                              List<HashMap<String, Object>> items) {
            super(context, resource, textViewResourceId, items);
            mContext = context;
        }

        @Override
        public int getCount(){
            // For example, 25 loaded of 60 gives 26 rows. With 0 loaded, or once all 60 are in,
            // there is no "more" row.
            int count = mItems.size();
            // extra row for "more" while not all friends are loaded
            if (count > 0 && count < mFriendsCount) 
                count += 1;

            return count;
        }    
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views may come from either row type, so both branches set the visibility of
            // both layouts.
            if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.weibo_user_item, null);
            }    
            
            if (position == mItems.size())
            {
                //the last one is "more"
                LinearLayout item_layout = (LinearLayout)convertView.findViewById(R.id.weibo_item_layout);
                item_layout.setVisibility(View.GONE);
                RelativeLayout more_layout = (RelativeLayout)convertView.findViewById(R.id.weibo_more_item_layout);
                more_layout.setVisibility(View.VISIBLE);

                TextView moreText = (TextView)convertView.findViewById(R.id.more);
                moreText.setText(R.string.sina_weibo_more);
                return convertView;
            }else{
                LinearLayout item_layout = (LinearLayout)convertView.findViewById(R.id.weibo_item_layout);
                item_layout.setVisibility(View.VISIBLE);
                RelativeLayout more_layout = (RelativeLayout)convertView.findViewById(R.id.weibo_more_item_layout);
                more_layout.setVisibility(View.GONE);
            }
                    
            HashMap<String, Object> item = mItems.get(position);
                                        
            TextView nameText = (TextView)convertView.findViewById(R.id.user);
            nameText.setText((String)item.get("name"));            
            
            ImageView photo = (ImageView)convertView.findViewById(R.id.photo);
            int userId = (Integer)item.get("user_id");
            // Shows the placeholder until the bitmap arrives. The loader's redraw then shows the
            // real photo.
            UserPhoto userPhoto = mUserPhotos.get(userId);
            if (userPhoto != null){
                if (userPhoto.mPhoto != null){
                    photo.setImageBitmap(userPhoto.mPhoto);
                }
                else{
                    photo.setImageResource(R.drawable.y_portrait);   
                    loadPhotos();
                }
            }
            else
                photo.setImageResource(R.drawable.y_portrait);            
            
            boolean isFollowed = (Boolean)item.get(IS_FOLLOWED);  
            photo = (ImageView)convertView.findViewById(R.id.focus_btn);
            if (isFollowed)
                photo.setImageResource(R.drawable.y_attend_cancel);
            else
                photo.setImageResource(R.drawable.y_attend_do);
            // Read back by onFocusBtnClickListener to find the row's map.
            photo.setTag(position);
            photo.setOnClickListener(onFocusBtnClickListener);
            
            return convertView;
        }
    }
    
    /**
     * mUrl is set when the user is first listed. mPhoto stays null until the loader fetches it or
     * the fetch fails.
     */
    class UserPhoto{
        Bitmap mPhoto = null;
        String mUrl = null;
    }  
}

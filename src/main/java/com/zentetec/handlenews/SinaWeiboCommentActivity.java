/*
 * Shows the comments on one status and lets the user comment on it or repost it. onCreate chooses
 * the theme, takes its state from the saved bundle or else from the intent extras, wires up the
 * list, the text watcher and the button, and starts the first load. LoadCommentsThread fetches the
 * comment count when it is unknown, then one page of comments, and posts the result to mHandler.
 * The handler appends it to mItems on the main thread, and the adapter's extra last row asks for
 * the next page. Publishing starts UpdateStatusThread and closes the screen at once; the outcome
 * is reported only through broadcast intents.
 */
package com.zentetec.handlenews;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorterix.nanopage.watch.WatchDog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import weibo4j.Comment;
import weibo4j.Count;
import weibo4j.Paging;
import weibo4j.WeiboException;

public class SinaWeiboCommentActivity extends Activity implements View.OnClickListener {

	/**
	 * Message codes that LoadCommentsThread sends to mHandler.
	 */
	private static final int MSG_COMMENTS_LOADED = 0;
    private static final int MSG_COMMENTS_LOAD_FAILED = 1;

	/**
	 * Ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int DIALOG_CONFIRM_EXCEED_CHAR_COUNT = 0;
    private static final int DIALOG_NETWORK_ERROR = 1;
    /**
     * Compared against Utils.getCharCount, not against String.length.
     */
    private final static int MAX_WEIBO_STATUS_LENGTH = 140;
    
    private static final String ALSO_POST = "also_post";
    
	private ListView mListView = null;
	private CommentListAdapter mAdapter = null;
    /**
     * Backing list for mAdapter; only mHandler appends to it, on the main thread.
     */
    private ArrayList<HashMap<String, Object>> mItems = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * Selects the button and checkbox labels and the branch that UpdateStatusThread takes.
	 */
	private boolean mIsRepost = false;
	
	private long mStatusId = -1;
	/**
	 * When above zero, a repost targets this status instead of mStatusId.
	 */
	private long mRtStatusId = -1;
	
	/**
	 * Zero or below means the count is unknown, and the next load fetches it;
	 * CommentListAdapter.getCount compares against it.
	 */
	private long mCommentsCount = -1;
	
	private String mExtraText = null;

    /**
     * Null until the first load. Each later load advances it by one page, and a failed one takes
     * the page back.
     */
    private Paging mPaging = null;
    /**
     * Non-null while a load is running; loadComments starts a thread only when it is null, and the
     * thread clears it when it ends.
     */
    LoadCommentsThread mLoadCommentsThread = null;
    
    private TextView mLeftWordTipText;
    private EditText mStatusText;
    private CheckBox mCheckBox;
    
    private TextWatcher mTextWatcher;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Preferences must be loaded before the theme is chosen, and setTheme must come before
		// setContentView for the theme to apply.
		PreferencesStore.loadPreferences(this);
		
		// The black theme overrides any skin; an unknown skin name falls back to the custom title
		// bar theme.
		if (PreferencesStore.currentThemeBlack) 
		{
			setTheme(R.style.Theme_Black_Custom);
		} 
		else 
		{
			if (PreferencesStore.currentSkin.equals("pink")) 
			{
				setTheme(R.style.Theme_Light_PINK);
			} 
			else if (PreferencesStore.currentSkin.equals("black")) 
			{
				setTheme(R.style.Theme_Light_BLACK);
			} 
			else if (PreferencesStore.currentSkin.equals("red")) 
			{
			    setTheme(R.style.Theme_Light_RED);
			}
			else {
				setTheme(R.style.Theme_Light_CustomeTitleBar);
			}
		}
		
		setContentView(R.layout.weibo_comment);

        // 评论 
        mStatusText = (EditText) findViewById(R.id.status_text);
        mCheckBox = (CheckBox) findViewById(R.id.rb_forward);

		Bundle bundle = getIntent().getExtras(); 
		// Saved state comes before the extras, so a recreated screen keeps the typed text and
		// checkbox state instead of refilling the field from mExtraText.
		if (savedInstanceState != null)
        {
		    mIsRepost = savedInstanceState.getBoolean("repost");
		    mStatusId = savedInstanceState.getLong("status_id");
		    mRtStatusId = savedInstanceState.getLong("rt_status_id");
		    mCommentsCount = savedInstanceState.getLong("comment_count");
		    mExtraText = savedInstanceState.getString(Intent.EXTRA_TEXT);
		    mCheckBox.setChecked(savedInstanceState.getBoolean(ALSO_POST));
		    String text = savedInstanceState.getString("text");
		    mStatusText.setText(text);
		    
        }
		else
		{
			// 是否是转发
			mIsRepost = (bundle != null) ? bundle.getBoolean("repost") : false;
			// Without extras the ids are -1; Bundle.getLong gives 0 for a key that is missing from
			// a bundle that does exist.
			mStatusId = (bundle != null) ? bundle.getLong("status_id") : -1;
			mRtStatusId = (bundle != null) ? bundle.getLong("rt_status_id") : -1;
			mCommentsCount = (bundle != null) ? bundle.getLong("comment_count") : -1;
			mExtraText = (bundle != null) ? bundle.getString(Intent.EXTRA_TEXT) : null;
			if (mIsRepost && mExtraText != null) {
				mStatusText.setText(mExtraText);
			}
		}

		mLeftWordTipText = (TextView) findViewById(R.id.left_word_count_tip);
        
        Button commentButton = (Button) findViewById(R.id.comment_btn);
        commentButton.setOnClickListener(this);
		
		if (mIsRepost) {
		    mCheckBox.setText(R.string.weibo_repost_also_as_comment);
		    commentButton.setText(R.string.weibo_repost);
		} else {
            mCheckBox.setText(R.string.weibo_comment_also_as_repost);
            commentButton.setText(R.string.weibo_comment);
		}
		
		// list view
		mListView = (ListView) findViewById(R.id.comment_list);
		mAdapter = new CommentListAdapter(this, R.layout.weibo_comment_item, R.id.user, mItems);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                // Position mItems.size() can only be the extra row that getCount adds, so tapping
                // it loads the next page.
                if (mItems != null && position == mItems.size()) {
                    loadComments();
                }
            }
		});

		mTextWatcher =  new TextWatcher() {
            public void afterTextChanged(Editable s) {
                
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
                
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recounts only when the edit changes the text length, e.g. typing one character
                // gives before 0 and count 1.
                if (before != count) {
                    updateCharCount();
                }
            }
        };
        mStatusText.addTextChangedListener(mTextWatcher);
		// Shows the count for restored or prefilled text before any edit.
		updateCharCount();
		
		// The list stays hidden behind the loading layout until mHandler reports the first result.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.loading_layout);
		layout.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        loadComments();
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putBoolean("repost", mIsRepost);
        outState.putLong("status_id", mStatusId);
        outState.putLong("rt_status_id", mRtStatusId);
        outState.putLong("comment_count", mCommentsCount);
        outState.putString(Intent.EXTRA_TEXT, mExtraText);
        outState.putBoolean(ALSO_POST, mCheckBox.isChecked());
        outState.putString("text", mStatusText.getText().toString());
    }

    void loadComments()
	{
	    if (mLoadCommentsThread == null) {
	        mLoadCommentsThread = new LoadCommentsThread();
	        mLoadCommentsThread.start();
	    }
	}

	/**
	 * Remaining = 140 minus the character count. When it is negative, the tip turns red and shows
	 * the overflow as a positive number, e.g. 150 characters gives -10 and the tip ends in 10.
	 * Otherwise the colour comes from the theme's themedTextColor attribute, with R.color.black as
	 * the fallback.
	 */
	protected synchronized void updateCharCount() {
        int charCount = Utils.getCharCount(mStatusText.getText().toString());
        
        int leftWord = MAX_WEIBO_STATUS_LENGTH - charCount;
        
        if (leftWord < 0) {
            mLeftWordTipText.getTextColors();
            mLeftWordTipText.setTextColor(getResources().getColor(R.color.red));
            mLeftWordTipText.setText(getString(R.string.weibo_share_exceed_word_tip) + -leftWord);
        } else {

            TypedArray typedArray = obtainStyledAttributes(R.styleable.Nanopage_Theme);
            int colorRef = typedArray.getResourceId(R.styleable.Nanopage_Theme_themedTextColor, R.color.black);
            int color = getResources().getColor(colorRef);
            // TypedArray instances are shared and have to be recycled after use.
            typedArray.recycle();
            
            mLeftWordTipText.setTextColor(color);
            mLeftWordTipText.setText(getString(R.string.weibo_share_left_word_tip) + leftWord);
        }
    }

    /**
     * Text over the limit needs confirmation first; the dialog's publish button calls publish
     * anyway.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.comment_btn:
                int charCount = Utils.getCharCount(mStatusText.getText().toString());
                int leftWord = MAX_WEIBO_STATUS_LENGTH - charCount;
                if (leftWord < 0) {
                    showDialog(DIALOG_CONFIRM_EXCEED_CHAR_COUNT);
                } else {
                    publish();
                }
                
                break;
        }
    }
    
    /**
     * Text and checkbox are read here on the main thread before the screen finishes; nothing waits
     * for the thread, whose result arrives only as a broadcast.
     */
    private void publish() {
        String comment = mStatusText.getText().toString();
        new UpdateStatusThread(comment, mCheckBox.isChecked()).start();
        finish();
    }
	
	class CommentListAdapter extends ArrayAdapter<HashMap<String, Object>>
	{
	    private Context mContext = null;
	    
		public CommentListAdapter(Context context, int resource,
				int textViewResourceId, List<HashMap<String, Object>> objects) 
		{
			super(context, resource, textViewResourceId, objects);
			mContext = context;
		}

		/**
		 * Adds one "more" row when some comments are loaded but fewer than the total, e.g. 20
		 * loaded of 45 gives 21 rows, and 45 of 45 gives 45. There is no extra row when nothing is
		 * loaded or the count is unknown.
		 */
		public int getCount()
		{
			int itemCount = mItems.size();
			
			if (itemCount > 0 && itemCount < mCommentsCount)
			{
				itemCount++;
			}
			
			return itemCount;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A recycled view may be either a comment row or a more row, so both branches set the
			// visibility of both layouts.
			if (convertView == null)
			{
				convertView = View.inflate(mContext, R.layout.weibo_comment_item, null);
			}
			
			if (position == mItems.size())
			{
				LinearLayout ll = (LinearLayout)convertView.findViewById(R.id.weibo_item_layout);
				ll.setVisibility(View.GONE);
				RelativeLayout rl = (RelativeLayout)convertView.findViewById(R.id.weibo_more_item_layout);
				rl.setVisibility(View.VISIBLE);
				TextView textView = (TextView)convertView.findViewById(R.id.more);
				textView.setText(R.string.sina_weibo_more);
			}
			else
			{
				LinearLayout ll = (LinearLayout)convertView.findViewById(R.id.weibo_item_layout);
				ll.setVisibility(View.VISIBLE);
				RelativeLayout rl = (RelativeLayout)convertView.findViewById(R.id.weibo_more_item_layout);
				rl.setVisibility(View.GONE);
				
				HashMap<String, Object> item = mItems.get(position);
				
				TextView textView = (TextView)convertView.findViewById(R.id.user);
				textView.setText((String)item.get("name"));
				
				textView = (TextView)convertView.findViewById(R.id.time);
				textView.setText((String)item.get("time"));

				textView = (TextView)convertView.findViewById(R.id.content);
                textView.setText((String) item.get("text"));
			}
			
			return convertView;
		}
	}
	
	class LoadCommentsThread extends Thread {
        public void run() {
            try {
                // The account is loaded lazily into the shared static client that both worker
                // threads use.
                if (SinaWeiboActivity.mWeibo == null) {
                    SinaWeiboActivity.loadWeiboAccount(getApplicationContext());
                }

                String statusId = String.valueOf(mStatusId);

                // The count is fetched only while unknown, taken from the first entry; an empty
                // answer is reported as a failure.
                if (mCommentsCount <= 0) {
                    List<Count> counts = SinaWeiboActivity.mWeibo.getCounts(statusId);
                    
                    if (counts != null && counts.size() > 0) {
                        mCommentsCount = counts.get(0).getComments();
                    } else {
                        mHandler.sendEmptyMessage(MSG_COMMENTS_LOAD_FAILED);
                        return;
                    }
                }

                ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
                // With zero comments an empty page is still sent, so the handler hides the loading
                // layout and shows the title.
                if (mCommentsCount > 0) { 
                    // The first load asks for page 1 with Constants.WEIBO_SHOW_ITEMS_COUNT items,
                    // and each later load asks for the next page.
                    if (mPaging == null) {
                        mPaging = new Paging(1, Constants.WEIBO_SHOW_ITEMS_COUNT);
                    } else {
                        int currentPage = mPaging.getPage();
                        mPaging.setPage(currentPage + 1);
                    }

                    List<weibo4j.Comment> list = SinaWeiboActivity.mWeibo.getComments(statusId, mPaging);

                    // Each page goes through mHandler to the main thread, which appends it to mItems
                    // and refreshes the adapter.
                    for (Comment comment : list) {
                        long milliseconds = comment.getCreatedAt().getTime();

                        HashMap<String, Object> itemMap = new HashMap<String, Object>();
                        itemMap.put("name", comment.getUser().getName());
                        itemMap.put("text", comment.getText());
                        itemMap.put("created_at", milliseconds);
                        itemMap.put("time", Utils.weiboBeautifulDate(SinaWeiboCommentActivity.this, milliseconds));

                        items.add(itemMap);
                    }
                }
                
                mHandler.obtainMessage(MSG_COMMENTS_LOADED, items).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
                WatchDog.saveExceptionWatchData(e);
                // Steps the page back so a retry asks for the same page, e.g. a failed page 2 goes
                // back to 1 and the next tap requests 2 again.
                if (mPaging != null) {
                    mPaging.setPage(mPaging.getPage() - 1);
                }
                mHandler.sendEmptyMessage(MSG_COMMENTS_LOAD_FAILED);
            }

            // Cleared after success and after failure, so the next call to loadComments can start
            // a new load.
            mLoadCommentsThread = null;
        }
    }

    /**
     * Created while the activity is being built on the main thread, so handleMessage and its view
     * changes run there.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSG_COMMENTS_LOADED:
                        TextView titleView = (TextView) findViewById(R.id.comment_title); 
                        titleView.setText(" " + mCommentsCount + getString(R.string.sina_weibo_comment_label));

                        RelativeLayout layout = (RelativeLayout) findViewById(R.id.loading_layout);
                        layout.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                        
                        // Appends the page rather than replacing the list, so loaded rows stay in
                        // place while the "more" row moves down.
                        mItems.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        break;
                    // On failure the loading layout is hidden but the list's visibility is left as
                    // it was, so after a failed first load neither is shown, only the error
                    // dialog.
                    case MSG_COMMENTS_LOAD_FAILED:
                        TextView titleView1 = (TextView) findViewById(R.id.comment_title); 
                        titleView1.setText(" " + mCommentsCount + getString(R.string.sina_weibo_comment_label));

                        layout = (RelativeLayout) findViewById(R.id.loading_layout);
                        layout.setVisibility(View.GONE);
                        
                        showDialog(DIALOG_NETWORK_ERROR);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                WatchDog.saveExceptionWatchData(e);
            }
        }
    };
    
    private class UpdateStatusThread extends Thread {

        String mComment;
        boolean mAlsoPost;
        
        public UpdateStatusThread(String comment, boolean alsoPost) {
            mComment = comment;
            mAlsoPost = alsoPost;
        }
        
        public void run() {
            // A repost targets mRtStatusId when it is set and mStatusId otherwise. A non-empty
            // text is also added as a comment on that same status when the checkbox is ticked.
            if (mIsRepost) {
                try {
                    Context context = getApplicationContext();
                    if (SinaWeiboActivity.mWeibo == null) {
                        SinaWeiboActivity.loadWeiboAccount(context);
                    }
                    
                    String statusId = String.valueOf(mStatusId);
                    
                    if (mRtStatusId > 0) {
                        String rtStatusId = String.valueOf(mRtStatusId);
                        SinaWeiboActivity.mWeibo.repost(rtStatusId, mComment);
                        if (mAlsoPost && mComment != null && !mComment.equals("")) {
                            SinaWeiboActivity.mWeibo.updateComment(mComment, rtStatusId, null);
                        }
                    } else {
                        SinaWeiboActivity.mWeibo.repost(statusId, mComment);
                        if (mAlsoPost && mComment != null && !mComment.equals("")) {
                            SinaWeiboActivity.mWeibo.updateComment(mComment, statusId, null);
                        }
                    }

                    // The repost and comment branches send different action names, each with a
                    // success and a fail variant.
                    sendBroadcast(new Intent("com.zentetec.handlenews.weibo.publish.success"));
                } catch (WeiboException e) {
                    e.printStackTrace();
                    WatchDog.saveExceptionWatchData(e);

                    sendBroadcast(new Intent("com.zentetec.handlenews.weibo.publish.fail"));
                } catch (Exception e) {
                    e.printStackTrace();
                    WatchDog.saveExceptionWatchData(e);
                    
                    sendBroadcast(new Intent("com.zentetec.handlenews.weibo.publish.fail"));
                }
            } else {
                // A plain comment always goes to mStatusId. With the checkbox ticked it is also
                // posted as a status, with mExtraText appended when mRtStatusId is set.
                try {
                    Context context = getApplicationContext();
                    if (SinaWeiboActivity.mWeibo == null) {
                        SinaWeiboActivity.loadWeiboAccount(context);
                    }
                    
                    String statusId = String.valueOf(mStatusId);
                    
                    SinaWeiboActivity.mWeibo.updateComment(mComment, statusId, null);
                    
                    if (mAlsoPost) {
                        if (mRtStatusId > 0) {
                            SinaWeiboActivity.mWeibo.updateStatus(mComment + mExtraText, mStatusId);
                        } else {
                            SinaWeiboActivity.mWeibo.updateStatus(mComment, mStatusId);
                        }
                    }
                    
                    sendBroadcast(new Intent("com.zentetec.handlenews.weibo.comment.success"));
                } catch (WeiboException e) {
                    e.printStackTrace();
                    WatchDog.saveExceptionWatchData(e);

                    sendBroadcast(new Intent("com.zentetec.handlenews.weibo.comment.fail"));
                } catch (Exception e) {
                    e.printStackTrace();
                    WatchDog.saveExceptionWatchData(e);
                    
                    sendBroadcast(new Intent("com.zentetec.handlenews.weibo.comment.fail"));
                }
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_CONFIRM_EXCEED_CHAR_COUNT:
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.weibo_share_exceed_word_count_confirm_title).setIcon(
                            android.R.drawable.ic_dialog_alert).setMessage(
                            R.string.weibo_share_exceed_word_count_confirm_msg)
                    .setNegativeButton(R.string.alert_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).setPositiveButton(R.string.weibo_share_publish,
                            new DialogInterface.OnClickListener() {
                                // Dismisses first, then publishes, and publish finishes the
                                // activity.
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    publish();
                                }
                            }).create();
            return dialog;
        case DIALOG_NETWORK_ERROR:
            dialog = new AlertDialog.Builder(this).setTitle(R.string.no_connection_title).setMessage(
                    R.string.no_connection_tip).setNegativeButton(
                    R.string.alert_dialog_close,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                dismissDialog(DIALOG_NETWORK_ERROR);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).create();
            return dialog;
        }

        return super.onCreateDialog(id);
    }
}

/*
 * Composes and publishes a Weibo status: a new post, a repost of an existing status, or a message
 * built from mute-user templates. onCreate applies the theme from PreferencesStore, wires the
 * buttons, and fills the editor from saved state or from the launching intent's extras. If no
 * account loads, it opens BindWeiboActivity. A text watcher keeps the remaining-character tip
 * current against a 140 limit, and publishing over that limit goes through a confirmation dialog.
 * The network call runs on UpdateStatusThread, which reports its outcome by broadcast, while the
 * activity finishes straight away.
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
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

import weibo4j.Weibo;
import weibo4j.WeiboException;

public class WriteWeiboActivity extends Activity implements View.OnClickListener{
	private static final String LOG_TAG = "WRITE_WEIBO";
	/**
	 * Compared against Utils.getCharCount rather than String.length, so what counts as one
	 * character is decided by that helper.
	 */
	private static final int MAX_WEIBO_STATUS_LENGTH = 140;
	/**
	 * These keys are read from the launching intent's extras and also reused as saved-state keys,
	 * so the same values round-trip through a recreate.
	 */
	public static final String EXTRA_KEY_ALSO_AS_COMMENT = "also_as_commnet";
	public static final String EXTRA_KEY_MUTE_USER_SCREEN_NAME = "mute_user_screen_name";
	public static final String EXTRA_KEY_MUTE_USER_DURATION = "mute_user_duration";
	
	private static final int REQUEST_CODE_BIND_RESULT = 0;
	private static final int DIALOG_CONFIRM_EXCEED_CHAR_COUNT = 0;
	
	/**
	 * Any value above zero puts the layout and publish() into repost mode; zero means a fresh
	 * status.
	 */
	private long mRepostSId = 0L;
	
	private Button mCloseButton;
	private Button mPublishButton;
	private Button mRepostButton;
	private Button mChangeMuteMsgBtn;
	private Button mWriteBySelfMuteMsgBtn;
	
	private TextView mLeftWordTipText;
	private EditText mStatusText;
	private TextWatcher mTextWatcher;
	private Weibo mWeibo;
	private CheckBox mAlsoAsCommentChk;
	private String mMuteUserScreenName;
	private String mMuteUserDuration;
	/**
	 * Starts at -1 so that the first random template pick can be any index.
	 */
	private int mLastMuteMsgIndex = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences must be loaded before setTheme, and setTheme must run before setContentView,
		// or the inflated views would not use the chosen theme.
		PreferencesStore.loadPreferences(this);
		if (PreferencesStore.currentThemeBlack) {
			setTheme(R.style.Theme_Black_Custom);
		} else {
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
			else
			{
				setTheme(R.style.Theme_Light_CustomeTitleBar);
			}
		}

		setContentView(R.layout.write_weibo);
		
		mCloseButton = (Button)  findViewById(R.id.close_btn);
		mCloseButton.setOnClickListener(this);
		
		mPublishButton = (Button)  findViewById(R.id.publish_btn);
		mPublishButton.setOnClickListener(this);
		
		mLeftWordTipText = (TextView)  findViewById(R.id.left_word_count_tip);
		mStatusText = (EditText)  findViewById(R.id.status_text);
		mRepostButton = (Button)  findViewById(R.id.repost_btn);
		mRepostButton.setOnClickListener(this);
		
		mChangeMuteMsgBtn = (Button) findViewById(R.id.change_btn);
		mChangeMuteMsgBtn.setOnClickListener(this);
		
		mWriteBySelfMuteMsgBtn = (Button) findViewById(R.id.write_by_self_btn);
		mWriteBySelfMuteMsgBtn.setOnClickListener(this);
		
		mAlsoAsCommentChk = (CheckBox) findViewById(R.id.weibo_repost_also_as_reply);
		
		mTextWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Recounts only when the replaced and inserted lengths differ, so swapping "ab"
				// for "cd" (before 2, count 2) leaves the tip as it was.
				if (before != count) {
					updateCharCount();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) { }
		};
		mStatusText.addTextChangedListener(mTextWatcher);
		
		// Binding is started 500 ms later through the editor's message queue, and its result comes
		// back in onActivityResult.
		if (!loadWeiboAccount()) {
			mStatusText.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Intent i = new Intent(WriteWeiboActivity.this,
							BindWeiboActivity.class);
					startActivityForResult(i, REQUEST_CODE_BIND_RESULT);
				}
			}, 500);
		}
		
		Intent intent = getIntent();
		
		// Saved state wins over the intent, so text edited before a recreate is not overwritten by
		// the original shared text.
		if (savedInstanceState != null) {
			mRepostSId = savedInstanceState.getLong("rt_status_id");
			String text = savedInstanceState.getString("text");
			mStatusText.setText(text);
			mAlsoAsCommentChk.setChecked(savedInstanceState.getBoolean(EXTRA_KEY_ALSO_AS_COMMENT));
			mMuteUserScreenName = savedInstanceState.getString(EXTRA_KEY_MUTE_USER_SCREEN_NAME);
			mMuteUserDuration = savedInstanceState.getString(EXTRA_KEY_MUTE_USER_DURATION);
		} else if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String title = bundle.getString(Intent.EXTRA_SUBJECT);
				String content = bundle.getString(Intent.EXTRA_TEXT);
				mRepostSId = bundle.getLong("rt_status_id");
				mMuteUserScreenName = bundle.getString(EXTRA_KEY_MUTE_USER_SCREEN_NAME);
				mMuteUserDuration = bundle.getString(EXTRA_KEY_MUTE_USER_DURATION);
				// Subject "T" and text "B" give "T\nB"; a missing subject or text is simply left
				// out, and no extras leave the editor empty.
				String text = "";
				if (title != null) {
					text += title + "\n";
				}
				if (content != null) {
					text += content;
				}
				mStatusText.setText(text);
				// A mute template replaces the shared text, but changeMuteMsg writes only when the
				// duration and current user name are also present.
				if (mMuteUserScreenName != null) {
					changeMuteMsg();
				}
			}
		}
		
		// Repost mode takes precedence over mute mode when choosing which publish row is shown.
		if (mRepostSId > 0) {
			findViewById(R.id.normal_pub_line).setVisibility(View.GONE);
			findViewById(R.id.repost_pub_line).setVisibility(View.VISIBLE);
		} else if (mMuteUserScreenName != null) {
			mChangeMuteMsgBtn.setVisibility(View.VISIBLE);
			mWriteBySelfMuteMsgBtn.setVisibility(View.VISIBLE);
			findViewById(R.id.normal_pub_line).setVisibility(View.VISIBLE);
			findViewById(R.id.repost_pub_line).setVisibility(View.GONE);
		} else {
			findViewById(R.id.normal_pub_line).setVisibility(View.VISIBLE);
			findViewById(R.id.repost_pub_line).setVisibility(View.GONE);
		}
		
		// Needed because setting empty text gives before == count == 0, which the watcher ignores,
		// so the tip would otherwise stay unset.
		updateCharCount();
		
		// Posted so it runs after the text is laid out, leaving the cursor at the start.
		mStatusText.post(new Runnable() {
			
			@Override
			public void run() {
				Selection.setSelection(mStatusText.getText(), 0);
			}
		});
	}
	
	public void onDestory() {
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys here must match the ones read back in onCreate.
		outState.putString("text", mStatusText.getText().toString());
		outState.putLong("rt_status_id", mRepostSId);
		outState.putBoolean(EXTRA_KEY_ALSO_AS_COMMENT, mAlsoAsCommentChk.isChecked());
		outState.putString(EXTRA_KEY_MUTE_USER_SCREEN_NAME, mMuteUserScreenName);
		outState.putString(EXTRA_KEY_MUTE_USER_DURATION, mMuteUserDuration);
	}
	
	protected synchronized void updateCharCount() {
		// A negative result means the text is over the limit; it is shown as a positive excess,
		// e.g. 145 counted gives left -5 and the tip shows 5.
		int left = MAX_WEIBO_STATUS_LENGTH - Utils.getCharCount(mStatusText.getText()
				.toString());

		if (left < 0) {
			mLeftWordTipText.getTextColors();
			mLeftWordTipText.setTextColor(getResources().getColor(
					R.color.red));
			mLeftWordTipText.setText(getString(
					R.string.weibo_share_exceed_word_tip)
					+ String.valueOf(-left));
		} else {
			TypedArray a = obtainStyledAttributes(R.styleable.Nanopage_Theme);
			// Takes the themed text colour resource of the theme styleable, falling back to
			// R.color.black when the theme leaves it unset. The TypedArray is recycled straight
			// after.
			int colorRef = a.getResourceId(R.styleable.Nanopage_Theme_themedTextColor, R.color.black);
			int textColor = getResources().getColor(colorRef);
			a.recycle();
			
			mLeftWordTipText.setTextColor(textColor);
			mLeftWordTipText.setText(getString(
					R.string.weibo_share_left_word_tip)
					+ String.valueOf(left));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.publish_btn:
		case R.id.repost_btn:
			// Recomputes the same count as updateCharCount. showDialog builds the dialog through
			// onCreateDialog on first use and shows it again later.
			int left = MAX_WEIBO_STATUS_LENGTH - Utils.getCharCount(mStatusText.getText().toString());

			if (left < 0) {
				showDialog(DIALOG_CONFIRM_EXCEED_CHAR_COUNT);
			} else {
				publish();
			}

			break;
		case R.id.close_btn:
			close();
			break;
		case R.id.change_btn:
			changeMuteMsg();
			break;
		case R.id.write_by_self_btn:
			writeMuteMsgBySelf();
			break;
		}
	}
	
	private void changeMuteMsg() {
		if (SinaWeiboActivity.mWeiboUserName != null
				&& mMuteUserScreenName != null
				&& mMuteUserDuration != null) {
			String[] templates = getResources().getStringArray(R.array.mute_user_template);
			int selected = 0;
			Random random = new Random();
			do {
				// nextInt(length - 1) yields 0 to length-2, so the last template is never picked
				// here and is left for writeMuteMsgBySelf. The loop redraws until the pick differs
				// from the previous one; with 4 templates it picks among 0, 1 and 2.
				selected = random.nextInt(templates.length - 1);
			} while(selected == mLastMuteMsgIndex);

			// Format arguments in order: muted user's screen name, current user's name, duration.
			String msg = String.format(templates[selected], 
					mMuteUserScreenName, SinaWeiboActivity.mWeiboUserName, mMuteUserDuration);
			mStatusText.setText(msg);
			mLastMuteMsgIndex = selected;
		}
	}
	
	private void writeMuteMsgBySelf() {
		if (SinaWeiboActivity.mWeiboUserName != null
				&& mMuteUserScreenName != null
				&& mMuteUserDuration != null) {
			String[] templates = getResources().getStringArray(R.array.mute_user_template);

			// Always uses the last template, the one the random picker skips.
			String msg = String.format(templates[templates.length - 1], 
					mMuteUserScreenName, SinaWeiboActivity.mWeiboUserName, mMuteUserDuration);
			mStatusText.setText(msg);
		}
	}
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The activity closes if binding is cancelled, or if it returns OK but the account still
		// cannot be loaded, since nothing could be published.
		if (requestCode == REQUEST_CODE_BIND_RESULT) {
			if (resultCode == RESULT_OK) {
				if (!loadWeiboAccount()) {
					finish();
				}
			} else {
				finish();
			}
		}
	}
	
	private boolean loadWeiboAccount() {
		// Also takes the client held statically by SinaWeiboActivity, which publish() hands to the
		// worker thread.
		boolean bindSuccessed = SinaWeiboActivity.loadWeiboAccount(WriteWeiboActivity.this);
		mWeibo = SinaWeiboActivity.mWeibo;
		return bindSuccessed;
		
	}
	
	private void publish() {
		String status = mStatusText.getText().toString();
		// The activity finishes right after starting the thread, so success or failure is only
		// reported through the broadcasts sent by the thread.
		Toast.makeText(this, getString(R.string.weibo_share_publish_doing), Toast.LENGTH_SHORT).show();
			if (mRepostSId > 0) {
				// The application context is passed because the thread outlives this activity and
				// broadcasts after finish().
				UpdateStatusThread th = new UpdateStatusThread(getApplicationContext(), mWeibo, 
						status, mRepostSId, mAlsoAsCommentChk.isChecked());
				th.start();
			} else {
				UpdateStatusThread th = new UpdateStatusThread(getApplicationContext(), mWeibo, status);
				th.start();
			}
			
			// Records mute watch data with the published text; close() records the same entry with
			// null text.
			if (SinaWeiboActivity.mWeiboUserName != null
					&& mMuteUserScreenName != null) {
				//有相关的禁言数据
				MuteUserHelper.saveMuteWatchData(
	        			SinaWeiboActivity.mWeiboUserName, mMuteUserScreenName, status);
			}

			finish();
	}
	
	private void close() {
		// Tells any caller that used startActivityForResult that nothing was published.
		setResult(RESULT_CANCELED);
		
		if (SinaWeiboActivity.mWeiboUserName != null
				&& mMuteUserScreenName != null) {
			//有相关的禁言数据
			MuteUserHelper.saveMuteWatchData(
        			SinaWeiboActivity.mWeiboUserName, mMuteUserScreenName, null);
		}
		
		finish();
	}
	
	private static class UpdateStatusThread extends Thread {
		Context context;
		Weibo weibo;
		String status;
		/**
		 * Kept at -1 by the three-argument constructor, which sends run() down the plain
		 * updateStatus path.
		 */
		long repostId = -1;
		boolean alsoAsComment;
		
		public UpdateStatusThread(Context context, Weibo weibo, String status) {
			this.context = context;
			this.weibo = weibo;
			this.status = status;
		}
		
		public UpdateStatusThread(Context context, Weibo weibo, String status, long repostId, boolean alsoAsComment) {
			this.context = context;
			this.weibo = weibo;
			this.status = status;
			this.repostId = repostId;
			this.alsoAsComment = alsoAsComment;
		}
		
		@Override
		public void run() {
			try {
				if (repostId > 0) {
					weibo.repost(String.valueOf(repostId), status);
					
					// The comment is posted only after the repost call returns, and only for
					// non-empty text.
					if (alsoAsComment && status != null
							&& !status.equals("")) {
						weibo.updateComment(status, String.valueOf(repostId), null);
					}
				} else {
					weibo.updateStatus(status);
				}
				
				context.sendBroadcast(new Intent("com.zentetec.handlenews.weibo.publish.success"));
				// Returning here skips the fail broadcast; any exception from either call falls
				// through to it instead.
				return;
			} catch (WeiboException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			context.sendBroadcast(new Intent("com.zentetec.handlenews.weibo.publish.fail"));
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Unknown ids are left to the base implementation.
		Dialog dialog = null;
		switch(id) {
			case DIALOG_CONFIRM_EXCEED_CHAR_COUNT:
				dialog = new AlertDialog.Builder(WriteWeiboActivity.this)
				.setTitle(R.string.weibo_share_exceed_word_count_confirm_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.weibo_share_exceed_word_count_confirm_msg)
				.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									dialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						})
				.setPositiveButton(R.string.weibo_share_publish,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									dialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}

								// Publishes the over-limit text unchanged once the user confirms.
								publish();
							}
						}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
}

/*
 * Binds a Weibo account to the app. The user enters credentials, a background task verifies them
 * and saves the resulting identity in the nanopage_config preferences, and the activity then
 * finishes with RESULT_OK. The OK button starts VeriftyUserInfoTask, which first tries the OAuth
 * out-of-band flow: it obtains a PIN with the credentials and exchanges it for an access token. If
 * that yields no user, the task falls back to basic authentication. The task shares mWeibo and
 * mWeiboRequestToken with the activity and writes settings that onCreate reads back on the next
 * launch to show the already-bound tip.
 */
package com.zentetec.handlenews;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.i9i8.provider.Nanopage;

import weibo4j.User;
import weibo4j.Weibo;
import weibo4j.http.AccessToken;
import weibo4j.http.RequestToken;

public class BindWeiboActivity extends Activity implements View.OnClickListener {
	/**
	 * Boolean intent extra; when true, a successful bind also opens SinaWeiboTabActivity once this
	 * activity finishes.
	 */
	public static final String EXTRA_KEY_SHOULD_GOTO_SINA_WEIBO = "shoud_goto_sina_weibo"; 
	
	private static final String LOG_TAG = "BIND_WEIBO";
	private EditText mUsernameText;
	private EditText mPasswordText;
	private Button mOkButton;
	private Button mCancelButton;
	private TextView mAlreadyBindView;
	private ProgressDialog mProgressDialog;
	private String mBindedUserName;
	/**
	 * Holds -1 when no account has been bound; it is compared with the verified user's id to
	 * decide whether cached Weibo data belongs to another account.
	 */
	private int mBindedUserId;

	/**
	 * Shared by the UI thread and the background task; the task installs either OAuth or basic
	 * credentials on it before verifying.
	 */
	private Weibo mWeibo;
	private RequestToken mWeiboRequestToken;
	private static final int DIALOG_BIND_ERROR = 1;
	private static final int DIALOG_BIND_SUCCESS = 2;
	private boolean mShouldGotoSinaWeibo = false;
	/**
	 * Account followed after a successful bind when the follow checkbox is ticked.
	 */
	private static final String sDorteRixAccountId = "1767991252";

	private CheckBox mFollowMoreGoodNewChk;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.bind_weibo);

		mOkButton = (Button) findViewById(R.id.ok_btn);
		mOkButton.setOnClickListener(this);

		mCancelButton = (Button) findViewById(R.id.cancel_btn);
		mCancelButton.setOnClickListener(this);
		
		Button btn = (Button) findViewById(R.id.register_btn);
		btn.setOnClickListener(this);

		mUsernameText = (EditText) findViewById(R.id.weibo_user_edit);
		mPasswordText = (EditText) findViewById(R.id.weibo_pass_edit);
		mAlreadyBindView = (TextView) findViewById(R.id.weibo_already_bind_tip);

		mWeibo = new Weibo();
		mWeibo.setOAuthConsumer("YOUR_WEIBO_APP_KEY", "YOUR_WEIBO_APP_SECRET");

		SharedPreferences settings = getSharedPreferences("nanopage_config", MODE_PRIVATE);
		mBindedUserName = settings.getString("weibo_user_name",
				null);
		mBindedUserId = settings.getInt("weibo_user_id", -1);
		// A stored name means an earlier bind succeeded, and the tip string is formatted with that
		// name.
		if (mBindedUserName != null) {
			mAlreadyBindView.setText(String.format(getString(R.string.weibo_already_bind_tip), mBindedUserName));
			mAlreadyBindView.setVisibility(View.VISIBLE);
		} else {
			mAlreadyBindView.setVisibility(View.GONE);
		}
        mFollowMoreGoodNewChk = (CheckBox) findViewById(R.id.weibo_follow_moregoodnews_chk);
		setTitle(R.string.weibo_bind_title);
		
		Intent intent = getIntent();
		// getExtras can be null for a plain launch intent, so both checks are needed before the
		// flag is read.
		if (intent != null && intent.getExtras() != null) {
			mShouldGotoSinaWeibo = intent.getExtras().getBoolean(EXTRA_KEY_SHOULD_GOTO_SINA_WEIBO, false);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ok_btn:
			String username = mUsernameText.getText().toString();
			String password = mPasswordText.getText().toString();
			// Empty fields skip the network call and show the same error dialog that a failed
			// verification shows.
			if (username.length() == 0 || password.length() == 0) {
				showDialog(DIALOG_BIND_ERROR);
				break;
			}
			// Arguments travel as Object, and doInBackground casts index 0 and 1 to String and
			// index 2 to Boolean, so this order must match.
			Boolean shouldFollow = mFollowMoreGoodNewChk.isChecked();
			VeriftyUserInfoTask task = new VeriftyUserInfoTask();
			task.execute(username, password, shouldFollow);
			break;

		case R.id.register_btn:
			String url = "http://3g.sina.com.cn/prog/wapsite/sso/register.php?vt=3&revalid=2&ns=1&type=m";
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
			break;
			
		case R.id.cancel_btn:
			// Reports RESULT_CANCELED so the caller can tell that the bound account was not
			// changed.
			this.setResult(RESULT_CANCELED);
			this.finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the two ids below produce a dialog; any other id returns null.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_BIND_ERROR:
			AlertDialog.Builder aDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.weibo_user_pass_verify_error_title)
					.setMessage(R.string.weibo_user_pass_verify_error_msg)
					.setNegativeButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								// dismissDialog can throw if no dialog with this id was shown
								// through showDialog, hence the catch.
								dismissDialog(DIALOG_BIND_ERROR);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			dialog = aDialog.create();
			break;
			
		case DIALOG_BIND_SUCCESS:
			AlertDialog.Builder sucDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.weibo_login_success_title)
					.setMessage(R.string.weibo_login_success_msg)
					.setNegativeButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								dismissDialog(DIALOG_BIND_SUCCESS);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Closing the success dialog ends the activity with RESULT_OK, the
							// same outcome as the task's own success path.
							setResult(RESULT_OK);
							finish();
						}
					 
					});
			dialog = sucDialog.create();
			break;
			
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Deletes every cached Weibo status and user row. It is called from the background thread when
	 * the verified account differs from the stored one.
	 */
	private void cleanWeiboDb() {
		ContentResolver resolver = getContentResolver();
		resolver.delete(Nanopage.WeiboStatus.CONTENT_URI, null, null);
		resolver.delete(Nanopage.WeiboUser.CONTENT_URI, null, null);
	}

	/**
	 * onPreExecute shows the progress dialog, doInBackground authenticates and persists the
	 * account off the UI thread, and onPostExecute dismisses the dialog and either shows the error
	 * dialog or finishes.
	 */
	class VeriftyUserInfoTask extends AsyncTask<Object, Object, User>{
		private Exception lastException = null;
		@Override
		protected User doInBackground(Object... params) {
            String username = (String)params[0];
            String password = (String)params[1];
            Boolean shouldFollow = (Boolean)params[2];
			AccessToken accessToken = null;
			User user = null;
			// Try OAuth first, using the PIN obtained with the user's credentials
			try {
				// "oob" asks for an out-of-band callback, so authorization yields a PIN instead of
				// a redirect. A null PIN leaves user null, which sends control to basic
				// authentication.
				mWeiboRequestToken = mWeibo.getOAuthRequestToken("oob");
				String url = mWeiboRequestToken.getAuthorizationURL();
				String pin = mWeibo.getPin(url, mWeiboRequestToken.getToken(),
						username, password);
				if (mWeiboRequestToken != null && pin != null) {
					accessToken = mWeiboRequestToken.getAccessToken(pin);
					mWeibo.setOAuthAccessToken(accessToken);
					user = mWeibo.verifyCredentials();
				}
			} catch (Exception e) {
				// Clearing the token here means a token obtained before a later step threw is
				// never saved, so the settings branch below sees null whenever OAuth did not
				// finish.
				accessToken = null;
				e.printStackTrace();
				Utils.logException(e);
			}
			
			// Fall back to basic authentication
			if (user == null) {
				try {
					// If this also fails, user stays null, nothing is stored, and onPostExecute
					// shows the error dialog.
					mWeibo.setUserId(username);
					mWeibo.setPassword(password);
					user = mWeibo.verifyCredentials();
				} catch (Exception e) {
					e.printStackTrace();
					lastException = e;
					Utils.logException(e);
				}
			}

			if (user != null) {
				// Example: a stored id of -1 (nothing bound) never matches a real id, so the first
				// bind also clears the cache, while rebinding the same account keeps it.
				if (user.getId() != mBindedUserId) {
					cleanWeiboDb();
				}

				SharedPreferences settings = getSharedPreferences("nanopage_config", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("weibo_user_id", user.getId());
				// Keeps the login name exactly as typed, separate from the display name the server
				// returns below.
				editor.putString("weibo_login_user_id", username);
				editor.putString("weibo_user_name", user.getName());
				editor.putBoolean("weibo_hide_me", false);
				// The password is kept only for basic authentication, which signs in with it again.
				if (accessToken != null) {
					// Each branch removes the other scheme's keys, so the stored settings hold
					// either a token pair or a password, never both.
					editor.putString("weibo_access_token", accessToken.getToken());
					editor.putString("weibo_access_token_secret", accessToken.getTokenSecret());
					editor.remove("weibo_login_user_password");
				} else {
					editor.remove("weibo_access_token");
					editor.remove("weibo_access_token_secret");
					editor.putString("weibo_login_user_password", password);
				}
				// commit writes synchronously, which is fine on this background thread. It also
				// ensures the broadcast below goes out only after the new values are stored.
				editor.commit();

				Intent i = new Intent("com.zentetec.handlenews.weibo_account.changed");
				sendBroadcast(i);
				
				try {
					// Following is best effort: a failure is logged and the bind still counts as
					// successful.
					if (shouldFollow) {
						mWeibo.createFriendship(sDorteRixAccountId);
					}
				} catch (Exception e) {
					Utils.logException(e);
					e.printStackTrace();
				}
			}
			return user;
		}
		
		@Override
		protected void onPostExecute(User ret) {
			try {
				// Any failure to dismiss is ignored so the result is still handled.
				mProgressDialog.dismiss();
			} catch (Exception e) {
			}
			if (ret == null) {
				showDialog(DIALOG_BIND_ERROR);
			} else {
				setResult(RESULT_OK);
				finish();
				// finish only schedules the close, so starting the tab activity from this context
				// afterwards still works.
				if (mShouldGotoSinaWeibo) {
				    Intent i = new Intent();
				    i.setClass(BindWeiboActivity.this, SinaWeiboTabActivity.class);
				    startActivity(i);
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and is stored in mProgressDialog so onPostExecute can
			// dismiss it.
			mProgressDialog = ProgressDialog.show(BindWeiboActivity.this, "",
					getString(R.string.weibo_login_loading), true);
		}
	}
}

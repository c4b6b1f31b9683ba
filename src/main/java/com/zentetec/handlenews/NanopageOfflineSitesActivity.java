/*
 * Shows offline-readable sites and in-progress downloads in a three-group expandable list. Group 0
 * holds sites fetched from the web client that are not downloading, group 1 holds downloading
 * entries read from a content provider, and group 2 is a single row that leaves for online mode. A
 * bound download service and its broadcasts keep group 1 current, and finished or canceled
 * downloads start a new fetch of group 0. Loading runs on worker threads and an AsyncTask, whose
 * results reach the UI thread through mHandler or onPostExecute. An edit toggle adds per-row
 * delete buttons, and the options menu can delete all offline files behind a progress dialog.
 */
package com.zentetec.handlenews;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.engine.Site;
import com.dorterix.nanopage.watch.WatchDog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class NanopageOfflineSitesActivity extends CustomActivity {

    private ExpandableListView mDefaultSitesListView = null;
    private SiteExpandableListAdapter mDefaultSiteAdapter = null;
    /**
     * Non-null only while a fetch is running. getOfflineSite checks it so that at most one task
     * starts, and the task clears it in onPostExecute.
     */
    private GetOfflineSiteTask getOfflineSiteTask = null;

    /**
     * Set after the first fetch finishes, even when that fetch returned null. Until then, the
     * downloading-loaded message starts a fetch instead of refiltering the existing list.
     */
    private boolean mIsOfflineSiteLoaded = false;


    /**
     * Group 0 data. It is null until the first successful fetch, so readers check for null and
     * lock on the list itself. Once created, its contents are cleared and refilled rather than the
     * reference being swapped, so the lock object stays the same.
     */
    List<Site> mSiteList = null;
    /**
     * Group 1 data. It is created in onCreate before the receiver is registered and is replaced
     * wholesale by loadDownloadingSites. Lookups and removals lock the activity, not the list.
     */
    List<DownloadingSite> mDownloadingSites = null;


    /**
     * Ids passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_INSTALL_SHORTCUT = 8;
    private static final int DIALOG_ABOUT = 9;
    private static final int DIALOG_SHOW_CHANGELOG = 11;

    /**
     * Item ids for the options menu. The order in which they appear is set separately by the order
     * argument in onCreateOptionsMenu.
     */
    private static final int MENU_SETTINGS = Menu.FIRST;
    private static final int MENU_ABOUT = Menu.FIRST + 1;
    private static final int MENU_DELETE_OFFLINEFILES = Menu.FIRST + 2;
    private static final int MENU_VIEW_ONLINE = Menu.FIRST + 3;

    /**
     * True when the launching intent carried is_from_start. switchToOnlineMode then opens the
     * sites screen before finishing.
     */
    private boolean mIsFromStart = false;

    /**
     * Toggled by the edit button. While it is set, rows in groups 0 and 1 show a delete icon and
     * child clicks in those groups do nothing.
     */
    boolean isEditMode = false;

    private ImageButton mEditButton = null;


    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The theme is chosen before setContentView so the inflated layout picks it up. The
        // black-theme flag takes precedence over the skin name, and an unknown skin falls back to
        // the custom title bar theme.
        if (PreferencesStore.currentThemeBlack)
            setTheme(R.style.Theme_Black_Custom);
        else {
            if (PreferencesStore.currentSkin.equals("pink")) {
                setTheme(R.style.Theme_Light_PINK);
            } else if (PreferencesStore.currentSkin.equals("black")) {
                setTheme(R.style.Theme_Light_BLACK);
            } else if (PreferencesStore.currentSkin.equals("red")) {
                setTheme(R.style.Theme_Light_RED);
            } else {
                setTheme(R.style.Theme_Light_CustomeTitleBar);
            }
        }
        setContentView(R.layout.nanopage_offlinesites);
        installBackButtonCallback();

        // Created before the receiver is registered, because broadcast handling and the adapter
        // both read this list.
        mDownloadingSites = new ArrayList<DownloadingSite>();


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zentetec.handlenews.site_download_finished");
        intentFilter.addAction("com.zentetec.handlenews.site_download_added");
        intentFilter.addAction("com.zentetec.handlenews.site_download_canceled");
        intentFilter.addAction("com.zentetec.handlenews.site_download_progress");

        // One receiver handles all four download actions. It is unregistered in onDestroy.
        this.registerReceiver(downloadListener, intentFilter);

        Bundle extras = getIntent().getExtras();
        // Missing extras default to false.
        mIsFromStart = (extras != null) ? extras.getBoolean("is_from_start") : false;


        // The view with id font_button is reused as the edit toggle and given an icon matching the
        // theme and skin.
        mEditButton = (ImageButton) findViewById(R.id.font_button);
        mEditButton.setVisibility(View.VISIBLE);

        if (PreferencesStore.currentThemeBlack)
            mEditButton.setImageResource(com.zentetec.handlenews.R.drawable.edit_night_selector);
        else if (PreferencesStore.currentSkin.equals("pink"))
            mEditButton.setImageResource(com.zentetec.handlenews.R.drawable.edit_pink_selector);
        else if (PreferencesStore.currentSkin.equals("black"))
            mEditButton.setImageResource(R.drawable.edit_black_selector);
        else if (PreferencesStore.currentSkin.equals("red"))
            mEditButton.setImageResource(R.drawable.edit_red_selector);
        else
            mEditButton.setImageResource(R.drawable.edit_selector);

        mEditButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                isEditMode = !isEditMode;

                // Toggling forces every visible row to redraw, so the delete icons appear or
                // disappear.
                mDefaultSiteAdapter.notifyDataSetChanged();


                // The icon shows edit while not editing and done while editing, using the same
                // theme and skin precedence as in onCreate.
                if (!isEditMode) {
                    if (PreferencesStore.currentThemeBlack)
                        mEditButton.setImageResource(com.zentetec.handlenews.R.drawable.edit_night_selector);
                    else if (PreferencesStore.currentSkin.equals("pink"))
                        mEditButton.setImageResource(com.zentetec.handlenews.R.drawable.edit_pink_selector);
                    else if (PreferencesStore.currentSkin.equals("black"))
                        mEditButton.setImageResource(R.drawable.edit_black_selector);
                    else if (PreferencesStore.currentSkin.equals("red"))
                        mEditButton.setImageResource(R.drawable.edit_red_selector);
                    else
                        mEditButton.setImageResource(R.drawable.edit_selector);
                } else {
                    if (PreferencesStore.currentThemeBlack)
                        mEditButton.setImageResource(com.zentetec.handlenews.R.drawable.done_night_selector);
                    else if (PreferencesStore.currentSkin.equals("pink"))
                        mEditButton.setImageResource(com.zentetec.handlenews.R.drawable.done_pink_selector);
                    else if (PreferencesStore.currentSkin.equals("black"))
                        mEditButton.setImageResource(R.drawable.done_black_selector);
                    else if (PreferencesStore.currentSkin.equals("red"))
                        mEditButton.setImageResource(R.drawable.done_red_selector);
                    else
                        mEditButton.setImageResource(R.drawable.done_selector);
                }

            }
        });


        mDefaultSitesListView = (ExpandableListView) findViewById(R.id.default_links);
        mDefaultSiteAdapter = new SiteExpandableListAdapter(this);
        mDefaultSitesListView.setAdapter(mDefaultSiteAdapter);

        mDefaultSitesListView
                .setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v,
                                                int groupPosition, int childPosition, long id) {

                        boolean result = false;
                        // A negative id leaves the click unhandled. Otherwise group 2 leaves for
                        // online mode, edit mode swallows the click, and a group 0 row opens the
                        // reader. Group 1 rows fall through and are only marked handled.
                        if (id < 0) {
                            result = false;
                        } else {
                            // An exception thrown in this block skips the assignment to true, so
                            // after logging the click is reported as unhandled.
                            try {
                                if (groupPosition == 2) {
                                    switchToOnlineMode();
                                } else {
                                    if (isEditMode) {
                                        return true;
                                    }

                                    if (groupPosition == 0) {
                                        // The bounds check runs under the list lock because the
                                        // delete thread and the fetch task change the list from
                                        // other paths.
                                        synchronized (mSiteList) {
                                            if (childPosition >= 0 && childPosition < mSiteList.size()) {
                                                Site site = mSiteList.get(childPosition);
                                                String siteId = site.getSiteId();

                                                Intent i = new Intent();
                                                i.setClass(getApplicationContext(), NanopageReaderActivity.class);
                                                i.putExtra("site_name", site.getSiteName());
                                                i.putExtra("site_id", siteId);
                                                i.putExtra("is_offline", site.getIsOffline());
                                                AppRuntime.getInstance().register("snippet://" + siteId, site);

                                                startActivity(i);
                                            }
                                        }
                                    }
                                }
                                result = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                                Utils.logException(e);
                            }
                        }
                        return result;
                    }
                });
        //set default open
        mDefaultSitesListView.expandGroup(0);
        mDefaultSitesListView.expandGroup(1);
        mDefaultSitesListView.expandGroup(2);

        // The offline mode label is appended to whatever title the activity already has.
        setTitle(getTitle() + getString(R.string.offline_mode));

        boolean isNewVersion = false;
        boolean installShortcut = true;

        String version = getString(R.string.app_version_name);


        SharedPreferences settings = getSharedPreferences("nanopage_config",
                Context.MODE_PRIVATE);
        // A first run has no stored last_version, so isNewVersion is true unless the version name
        // equals the default passed here.
        String lastVersion = settings.getString("last_version", "");


        isNewVersion = !version.equals(lastVersion);

        // The shortcut offer is shown once: install_shortcut defaults to true and is written false
        // right after showDialog. On that run the changelog is skipped even for a new version.
        installShortcut = settings.getBoolean("install_shortcut", true);
        if (installShortcut) {
            // show dialog
            try {
                showDialog(DIALOG_INSTALL_SHORTCUT);
            } catch (Exception e) {
                e.printStackTrace();
            }

            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("install_shortcut", false);
            editor.commit();

        } else {
            // Otherwise, the changelog appears only when the version changed and the user has not
            // turned it off.
            if (isNewVersion) {
                if (PreferencesStore.shouldShowChangeLog) {
                    try {
                        showDialog(DIALOG_SHOW_CHANGELOG);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The stored version is updated whether or not a dialog was shown, so the next start with
        // the same version is not treated as new.
        if (isNewVersion) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("last_version", version);
            editor.commit();
        }

        // bindService is called with flags 0, which does not create the service, so startService
        // runs first to have a running service to bind to. mService stays null until
        // onServiceConnected.
        Intent sIntent = new Intent(this, DownloadService.class);
        this.startService(sIntent);
        this.bindService(sIntent, conn, 0);

        // Group 1 is loaded on a worker thread. When that finishes, mHandler starts the first
        // fetch of group 0, and the fetch filters out the downloading sites.
        loadDownloadingSitesAsyn();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Coming back to this screen leaves edit mode and restores the edit icon for the current
        // theme and skin.
        if (isEditMode) {

            isEditMode = !isEditMode;

            if (PreferencesStore.currentThemeBlack)
                mEditButton.setImageResource(com.zentetec.handlenews.R.drawable.edit_night_selector);
            else if (PreferencesStore.currentSkin.equals("pink"))
                mEditButton.setImageResource(com.zentetec.handlenews.R.drawable.edit_pink_selector);
            else if (PreferencesStore.currentSkin.equals("black"))
                mEditButton.setImageResource(R.drawable.edit_black_selector);
            else if (PreferencesStore.currentSkin.equals("red"))
                mEditButton.setImageResource(R.drawable.edit_red_selector);
            else
                mEditButton.setImageResource(R.drawable.edit_selector);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        // The receiver registered and the binding made in onCreate are both released here, whether
        // or not a connection is held.
        this.unregisterReceiver(downloadListener);
        this.unbindService(conn);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through back(), which finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }

        // With volume paging on, volume down and volume up scroll the list a page forward and back
        // instead of reaching the default key handling.
        if (PreferencesStore.volumePage) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                nextPage();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                prevPage();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The matching key-up events are consumed as well, so volume keys used for paging do not
        // reach the default handling in either direction.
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

    @Override
    protected void back() {
        finish();
    }


    /**
     * Adapter over three fixed groups that reads mSiteList, mDownloadingSites, isEditMode and
     * mService from the activity. Child rows share one layout whose parts are shown or hidden per
     * group. Headers come from category_item or from an empty layout.
     */
    private class SiteExpandableListAdapter extends BaseExpandableListAdapter {

        private Context mContext = null;

        private RelativeSizeSpan relativeSizeSpan;


        public SiteExpandableListAdapter(Context context) {
            super();
            mContext = context;
            // One span object is shared by every styled row. It shrinks the trailing detail text
            // to 80 percent of the normal size.
            relativeSizeSpan = new RelativeSizeSpan(0.8f);
        }

        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Object rsObj = null;
            // Only group 0 returns an item. Groups 1 and 2, and positions past the end, give null.
            if (groupPosition == 0) {
                if (mSiteList == null) {
                    return null;
                }
                synchronized (mSiteList) {
                    if (childPosition >= mSiteList.size()) {
                        return null;
                    }
                    rsObj = mSiteList.get(childPosition);
                }
            }
            return rsObj;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, which matches hasStableIds returning false. onChildClick
            // only tests the id for being negative.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            // A recycled row keeps the visibility and listeners set by earlier binds, so each
            // branch below sets the parts it uses.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.offlinesite_item,
                        null);
            }

            TextView text = (TextView) convertView.findViewById(R.id.site_name);
            ImageView img = (ImageView) convertView.findViewById(R.id.star_icon);
            ImageView icon = (ImageView) convertView
                    .findViewById(R.id.director_icon);

            View progressLine = convertView.findViewById(R.id.progress_line);
            // Recycled rows may have had the progress line shown, so it is hidden first and only
            // group 1 rows in status RECEIVING turn it back on.
            progressLine.setVisibility(View.GONE);

            ProgressBar progress = (ProgressBar) convertView
                    .findViewById(R.id.progress_bar);
            TextView percentView = (TextView) convertView
                    .findViewById(R.id.percent);

            // Group 2 has a single row, the switch-to-online entry, shown without icons.
            if (groupPosition == 2) {
                text.setText(R.string.to_online);
                img.setVisibility(View.GONE);
                icon.setVisibility(View.GONE);
            } else if (groupPosition == 1) {
                // Downloading
                if (childPosition < 0 || childPosition >= mDownloadingSites.size()) {
                    return convertView;
                }

                icon.setVisibility(View.VISIBLE);
                DownloadingSite site = mDownloadingSites.get(childPosition);
                if (!isEditMode) {
                    img.setVisibility(View.GONE);
                } else {
                    img.setVisibility(View.VISIBLE);
                    img.setImageResource(R.drawable.delete_status);
                    // The position goes into the tag so the listener reads it at click time and
                    // checks it again against the current list size.
                    img.setTag(childPosition);
                    img.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View vv) {
                            int position = (Integer) vv.getTag();
                            if (position < 0 || position >= mDownloadingSites.size()) {
                                return;
                            }

                            DownloadingSite site = mDownloadingSites
                                    .get(position);

                            // Only a cancel request is sent here. The entry leaves group 1 when
                            // the canceled broadcast arrives and removeDownloadingSite finds it.
                            // Without a connected service, the click only redraws.
                            if (mService != null) {
                                try {
                                    mService.cancelDownloadSite(site.siteId);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                    Utils.logException(e);
                                }
                            }

                            mDefaultSiteAdapter.notifyDataSetChanged();
                        }

                    });
                }
                // loading status
                if (!site.isStatusLoaded && mService != null) {
                    // The service status is fetched once per entry. isStatusLoaded stays false if
                    // the service is not yet bound or the call fails, so a later draw tries again.
                    try {
                        int status = mService.getStatus(site.siteId);
                        site.status = status;
                        site.isStatusLoaded = true;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                // Only RECEIVING rows show the progress line and a detail label. Rows in any other
                // status show the bare name.
                if (site.status == DownloadService.RECEIVING) {
                    progressLine.setVisibility(View.VISIBLE);
                    int percent = 0;
                    // Sizes are requested from the service only while totalBytes is still zero or
                    // less. After that they come from progress broadcasts.
                    if (site.totalBytes <= 0 && mService != null) {
                        try {
                            site.totalBytes = mService
                                    .getTotalBytes(site.siteId);
                            site.receivedBytes = mService
                                    .getReceivedBytes(site.siteId);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Utils.logException(e);
                        }
                    }

                    // Example: 512000 of 2048000 bytes gives 512000 * 100 / 2048000 = 25. The
                    // multiplication is done in long, and an unknown total leaves percent at 0.
                    if (site.totalBytes > 0) {
                        percent = (int) (site.receivedBytes * 100 / site.totalBytes);
                    }
                    progress.setMax(100);
                    progress.setProgress(percent);

                    percentView.setText(percent + "%");

                    String data = null;
                    // The label reads connecting while the total is zero and unzipping once
                    // received equals total. Otherwise it shows received and total sizes in whole
                    // kilobytes, such as (500/2000K) for 512000 of 2048000 bytes. A negative total
                    // falls through to the downloading text.
                    if (site.totalBytes == 0) {
                        data = getString(R.string.is_connecting);
                    } else if (site.receivedBytes == site.totalBytes) {
                        data = getString(R.string.is_unziping);
                    } else {
                        StringBuilder builder = new StringBuilder();
                        if (site.totalBytes > 0) {
                            builder.append("(");
                            builder.append(site.receivedBytes / 1024);
                            builder.append("/");
                            builder.append(site.totalBytes / 1024);
                            builder.append("K");
                            builder.append(")");
                        } else {
                            builder.append(getString(R.string.is_downloading));
                        }
                        data = builder.toString();
                    }

                    SpannableStringBuilder styled = new SpannableStringBuilder(site.siteName);
                    styled.append("  ").append(data);

                    // The span covers the two separator spaces and the label. Example: name News
                    // with label (500/2000K) gives News  (500/2000K), with start 4 and end 4 + 11
                    // + 2 = 17, which is the full length.
                    int start = site.siteName.length();
                    int end = start + data.length() + 2;
                    styled.setSpan(relativeSizeSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                    text.setText(styled);
                } else {
                    text.setText(site.siteName);
                }

            } else if (groupPosition == 0) {
                if (mSiteList == null) {
                    return convertView;
                }

                synchronized (mSiteList) {
                    // Rows are built under the list lock because the delete-all thread removes
                    // entries from another thread.
                    if (childPosition >= 0 && childPosition < mSiteList.size()) {
                        Site s = mSiteList.get(childPosition);
                        String name = s.getSiteName();
                        String date = s.getFormattedUpdateTime();

                        // Without a formatted time, the plain name is shown. With one, the four
                        // extra characters are the two spaces and the parentheses. Example: name
                        // Daily with time 3 min gives start 5 and end 5 + 5 + 4 = 14.
                        if (date != null) {
                            SpannableStringBuilder styled = new SpannableStringBuilder(name);
                            styled.append("  ").append("(").append(date).append(")");

                            int start = name.length();
                            int end = start + date.length() + 4;
                            styled.setSpan(relativeSizeSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                            text.setText(styled);
                        } else {
                            text.setText(name);
                        }

                        icon.setVisibility(View.VISIBLE);

                        if (!isEditMode) {
                            img.setVisibility(View.GONE);
                        } else {
                            img.setVisibility(View.VISIBLE);
                            img.setImageResource(R.drawable.delete_status);
                            img.setTag(childPosition);
                            img.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View vv) {
                                    // Deleting needs external storage to be mounted. Otherwise
                                    // only the failure toast shows and the list is left alone.
                                    if (!Environment.getExternalStorageState()
                                            .equals(Environment.MEDIA_MOUNTED)) {
                                        // SDCard not ready
                                        if (mDeletedToast != null) {
                                            // A single toast is reused: the previous one is
                                            // canceled and given new text rather than a new toast
                                            // being stacked per click.
                                            mDeletedToast.cancel();
                                            mDeletedToast
                                                    .setText(R.string.offline_file_delete_fail_tip);
                                        } else {
                                            mDeletedToast = Toast.makeText(getApplicationContext(),
                                                    R.string.offline_file_delete_fail_tip, Toast.LENGTH_SHORT);
                                        }
                                        mDeletedToast.show();
                                    } else {

                                        int position = (Integer) vv.getTag();
                                        if (mSiteList == null) {
                                            return;
                                        }

                                        synchronized (mSiteList) {
                                            if (position >= 0 && position < mSiteList.size()) {
                                                Site s = mSiteList.get(position);

                                                // File deletion runs on its own thread while the row
                                                // is removed from the list at once, so the row
                                                // disappears before the files are gone.
                                                DeleteOfflineSiteThread tDeleteOfflineSiteThread = new DeleteOfflineSiteThread(
                                                        s);
                                                tDeleteOfflineSiteThread.start();

                                                mSiteList.remove(position);
                                                mDefaultSiteAdapter.notifyDataSetChanged();
                                                if (mDeletedToast != null) {
                                                    mDeletedToast.cancel();
                                                    mDeletedToast
                                                            .setText(R.string.offline_file_deleted_tip);
                                                } else {
                                                    mDeletedToast = Toast.makeText(getApplicationContext(),
                                                            R.string.offline_file_deleted_tip, Toast.LENGTH_SHORT);
                                                }
                                                mDeletedToast.show();
                                            }
                                        }
                                    }
                                }

                            });
                        }
                    }
                }
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {

            // Group 0 counts mSiteList, or 0 while it is null. Group 1 counts downloading entries,
            // group 2 has its one row, and any other index has none.
            return (groupPosition == 0) ? mSiteList != null ? mSiteList.size()
                    : 0
                    : groupPosition == 1 ? mDownloadingSites.size()
                    : groupPosition == 2 ? 1 : 0;

        }

        @Override
        public Object getGroup(int groupPosition) {
            // Groups carry no data object. Headers are built from the position alone.
            Object rsObj = null;
            return rsObj;
        }

        @Override
        public int getGroupCount() {
            return 3;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            View v = null;
            // Group 2, and group 1 while nothing is downloading, use the empty layout instead of a
            // titled header. A new view is inflated on each call, and convertView is not reused.
            if (groupPosition == 2) {
                v = View.inflate(mContext, R.layout.empty, null);
            } else {
                if (groupPosition == 1
                        && mDownloadingSites.size() == 0) {
                    v = View.inflate(mContext, R.layout.empty, null);
                } else {
                    v = View.inflate(mContext, R.layout.category_item, null);
                    TextView text = (TextView) v
                            .findViewById(R.id.category_name);
                    TextView count = (TextView) v.findViewById(R.id.count);

                    // Headers show the group name and its child count in parentheses, such as (3).
                    if (groupPosition == 0) {
                        String name = getString(R.string.offline);
                        int sitescount = getChildrenCount(groupPosition);
                        count.setText("(" + sitescount + ")");
                        text.setText(name);
                    } else if (groupPosition == 1) {
                        String name = getString(R.string.downloading);
                        int sitescount = getChildrenCount(groupPosition);
                        count.setText("(" + sitescount + ")");
                        text.setText(name);
                    }
                }
            }
            return v;

        }

        @Override
        public boolean isEmpty() {
            // Reported as not empty. Group 2 supplies a row in any case.
            return false;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Under the managed-dialog mechanism, this runs the first time showDialog is called for an id.
     * Later calls reuse the built dialog, so the text and flags captured here stay as they were at
     * creation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_INSTALL_SHORTCUT:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.install_shortcut_title)
                        .setMessage(R.string.install_shortcut_msg)
                        .setPositiveButton(R.string.alert_dialog_yes,
                                new DialogInterface.OnClickListener() {

                                    /**
                                     * This method will be invoked when the Yes button
                                     * is clicked
                                     */
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        try {

                                            dismissDialog(DIALOG_INSTALL_SHORTCUT);
                                            String packageName = getPackageName();
                                            PackageManager pm = getPackageManager();
                                            // The shortcut broadcast carries a launch intent for
                                            // StartupActivity and the app name. It also carries
                                            // the icon bitmap when the application icon is a
                                            // BitmapDrawable; other drawable types are sent
                                            // without an icon.
                                            Intent intent = new Intent();

                                            intent.setComponent(new ComponentName(
                                                    NanopageOfflineSitesActivity.this,
                                                    StartupActivity.class));
                                            Intent result = new Intent();
                                            result.putExtra("android.intent.extra.shortcut.INTENT", intent);
                                            result.putExtra("android.intent.extra.shortcut.NAME", getString(R.string.app_name));
                                            final Drawable drawable = pm.getApplicationIcon(packageName);
                                            if (drawable instanceof BitmapDrawable) {
                                                final BitmapDrawable bd = (BitmapDrawable) drawable;
                                                result.putExtra(
                                                        "android.intent.extra.shortcut.ICON",
                                                        bd.getBitmap());
                                            }

                                            // The broadcast goes to the launcher's
                                            // install-shortcut action. No reply is read, and any
                                            // exception is only printed.
                                            result.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                                            sendBroadcast(result);

                                            // The confirmation toast appears only when the SDK
                                            // string is exactly 3.
                                            if ("3".equals(Build.VERSION.SDK)) {
                                                Toast.makeText(
                                                        getApplicationContext(),
                                                        R.string.shortcut_created,
                                                        Toast.LENGTH_SHORT).show();
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                })
                        .setNegativeButton(R.string.alert_dialog_no,
                                new DialogInterface.OnClickListener() {

                                    /**
                                     * This method will be invoked when the Cancel
                                     * button is clicked
                                     */
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        try {
                                            dismissDialog(DIALOG_INSTALL_SHORTCUT);
                                        } catch (Exception e) {
                                            e.printStackTrace();

                                        }
                                    }
                                }).create();
                break;
            case DIALOG_ABOUT:
                View aboutView = LayoutInflater.from(this).inflate(
                        R.layout.about_dialog, null);

                TextView version = (TextView) aboutView
                        .findViewById(R.id.version);

                // The version line is formatted from the about_version string with the app version
                // name as its argument.
                CharSequence versionText = String.format(
                        getString(R.string.about_version),
                        getString(R.string.app_version_name));
                version.setText(versionText);

                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.app_name)
                        .setIcon(R.drawable.mushroom)
                        .setView(aboutView)
                        .setNegativeButton(R.string.alert_dialog_close,
                                new DialogInterface.OnClickListener() {

                                    /**
                                     * This method will be invoked when the Cancel
                                     * button is clicked
                                     */
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        try {
                                            dismissDialog(DIALOG_ABOUT);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).create();
                break;
            case DIALOG_SHOW_CHANGELOG:
                // The flag is captured when the dialog is created. The close button writes
                // should_show_change_log only if the checkbox left the flag different from this
                // value.
                final boolean shouldShowChangeLog = PreferencesStore.shouldShowChangeLog;

                View changeLogView = LayoutInflater.from(this)
                        .inflate(R.layout.changelog_dialog, null);
                TextView version_name = (TextView) changeLogView
                        .findViewById(R.id.version);
                CharSequence version_nameText = String
                        .format(getString(R.string.change_log_current_version),
                                getString(R.string.app_version_name));

                version_name.setText(version_nameText);

                CheckBox checkBox = (CheckBox) changeLogView
                        .findViewById(R.id.checkbox);
                checkBox.setText(R.string.check_msg);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Checking the box turns the changelog off in memory at once. The change
                        // reaches SharedPreferences only through the close button.
                        PreferencesStore.shouldShowChangeLog = !isChecked;

                    }
                });
                dialog = new AlertDialog.Builder(this).setTitle(
                        String.format(getString(R.string.change_log_dialog_title), getString(R.string.app_name))).setView(
                        changeLogView).setNegativeButton(
                        R.string.alert_dialog_close,
                        new DialogInterface.OnClickListener() {

                            /**
                             * This method will be invoked when the Cancel
                             * button is clicked
                             */
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                try {
                                    dismissDialog(DIALOG_SHOW_CHANGELOG);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (PreferencesStore.shouldShowChangeLog != shouldShowChangeLog) {

                                    SharedPreferences settings = getSharedPreferences(
                                            "nanopage_config", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putBoolean(
                                            "should_show_change_log",
                                            PreferencesStore.shouldShowChangeLog);
                                    editor.commit();
                                }
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs on the main thread. Broadcasts without extras are ignored, and each action expects the
     * site id under id.
     */
    private BroadcastReceiver downloadListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final Bundle extras = intent.getExtras();

            if (extras != null) {
                String siteId = (String) extras.get("id");
                if (action.equals("com.zentetec.handlenews.site_download_added")) {
                    // An added download reloads the whole group from the provider. If a load is
                    // already running, this call does nothing.
                    loadDownloadingSitesAsyn();
                } else if (action.equals("com.zentetec.handlenews.site_download_canceled")) {
                    // A canceled download refetches group 0 only when the id was still listed, so
                    // a repeated cancel broadcast does not start another fetch.
                    if (removeDownloadingSite(siteId)) {
                        getOfflineSite();
                        mDefaultSiteAdapter.notifyDataSetChanged();
                    }
                } else if (action.equals("com.zentetec.handlenews.site_download_finished")) {

                    // A finished download refetches group 0 whether or not the id was found, so
                    // the newly finished site appears there.
                    removeDownloadingSite(siteId);
                    getOfflineSite();
                    mDefaultSiteAdapter.notifyDataSetChanged();

                } else if (action.equals("com.zentetec.handlenews.site_download_progress")) {
                    // Progress carries the received and total sizes as Long extras, and updates
                    // for unknown ids are dropped. The status is set to RECEIVING here, so the row
                    // shows progress even before the service is asked.
                    long receivedBytes = (Long) extras.get("progress");
                    long totalBytes = (Long) extras.get("size");

                    DownloadingSite s = getDownloadingSite(siteId);
                    if (s != null) {
                        s.status = DownloadService.RECEIVING;
                        s.receivedBytes = receivedBytes;
                        s.totalBytes = totalBytes;
                        mDefaultSiteAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

    };

    /**
     * Null until onServiceConnected and again after onServiceDisconnected. Every use in this class
     * checks it first.
     */
    private IDownloadService mService = null;

    ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                mService = IDownloadService.Stub.asInterface(service);
            } catch (Exception e) {
                e.printStackTrace();
                Utils.logException(e);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            mService = null;
        }
    };


    public void loadDownloadingSitesAsyn() {
        // Only one load thread runs at a time. The thread clears this field when it is done, so
        // calls made during a load are dropped rather than queued.
        if (mLoadDownloadingSitesThread == null) {
            mLoadDownloadingSitesThread = new LoadDownloadingSitesThread();
            mLoadDownloadingSitesThread.start();
        }
    }

    public void loadDownloadingSites() {
        List<DownloadingSite> sites = new ArrayList<DownloadingSite>();

        ContentResolver resolver = getContentResolver();

        String[] fields = new String[]{"type", "site_id",
                "site_name", "site_url",
                "headline_count", "with_image", "status"};

        // A null cursor or an empty result leaves group 1 empty after the swap below.
        Cursor cursor = resolver.query(Nanopage.DownloadingSite.CONTENT_URI, fields, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                // Only rows with status PENDING or RECEIVING become downloading entries. Rows with
                // any other status are left out of group 1.
                if (status == DownloadService.PENDING || status == DownloadService.RECEIVING) {
                    DownloadingSite site = new DownloadingSite();
                    site.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                    site.siteId = cursor.getString(cursor.getColumnIndexOrThrow("site_id"));
                    site.siteName = cursor.getString(cursor.getColumnIndexOrThrow("site_name"));
                    site.siteUrl = cursor.getString(cursor.getColumnIndexOrThrow("site_url"));
                    // The status is reset to PENDING and isStatusLoaded stays false, so the first
                    // row draw asks the service for the live status.
                    site.status = DownloadService.PENDING;

                    sites.add(site);
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // The swap is done under the activity lock that getDownloadingSite and
        // removeDownloadingSite also take. The cursor is read outside the lock. The list is
        // replaced, not refilled, so the adapter never reads one half cleared.
        synchronized (this) {
            mDownloadingSites = sites;
        }
    }

    public void switchToOnlineMode() {
        if (isEditMode) {

            isEditMode = !isEditMode;

            if (PreferencesStore.currentThemeBlack)
                mEditButton.setImageResource(com.zentetec.handlenews.R.drawable.edit_night_selector);
            else if (PreferencesStore.currentSkin.equals("pink"))
                mEditButton.setImageResource(com.zentetec.handlenews.R.drawable.edit_pink_selector);
            else if (PreferencesStore.currentSkin.equals("black"))
                mEditButton.setImageResource(R.drawable.edit_black_selector);
            else if (PreferencesStore.currentSkin.equals("red"))
                mEditButton.setImageResource(R.drawable.edit_red_selector);
            else
                mEditButton.setImageResource(R.drawable.edit_selector);
        }
        // When opened from the start screen, this opens the online sites activity with CLEAR_TOP.
        // In either case this activity finishes.
        if (mIsFromStart) {
            Intent i = new Intent();
            i.setClass(getApplicationContext(), NanopageSitesActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(i);
        }
        finish();
    }

    protected void nextPage() {
        // Scrolling to the last visible position puts that row at the top, so consecutive pages
        // overlap by one row.
        if (mDefaultSitesListView.getCount() == 0) return;
        int lvp = mDefaultSitesListView.getLastVisiblePosition();
        mDefaultSitesListView.setSelectionFromTop(lvp, 0);
    }

    protected void prevPage() {
        if (mDefaultSitesListView.getCount() == 0) return;
        int fvp = mDefaultSitesListView.getFirstVisiblePosition();

        // number of rows that fit on one screen
        int c = mDefaultSitesListView.getHeight() / (mDefaultSitesListView.getChildAt(0).getHeight() + mDefaultSitesListView.getDividerHeight());

        // Example: an 800 px list with 78 px rows and 2 px dividers fits 10 rows, so from first
        // visible 25 it scrolls to 15. From 4 it would be -6, which is clamped to 0.
        int to = fvp - c;

        if (to < 0) to = 0;
        mDefaultSitesListView.setSelectionFromTop(to, 0);
    }

    /**
     * Synchronized on the activity together with the start check, so two callers cannot both start
     * a task. Requests made during a running fetch are dropped, not queued.
     */
    public synchronized void getOfflineSite() {
        if (getOfflineSiteTask != null) {
            return;
        }
        getOfflineSiteTask = new GetOfflineSiteTask();
        getOfflineSiteTask.execute();
    }

    /**
     * Sorts newest first, with undated sites last. Example: update times 9:00, none and 10:00 sort
     * to 10:00, 9:00, none.
     */
    static final Comparator<Site> updateTimeComparator = new Comparator<Site>() {
        public int compare(Site item1, Site item2) {
            Date date1 = item1.getLastUpdateTime();
            Date date2 = item2.getLastUpdateTime();
            return (date1 == null && date2 == null) ? 0 :
                    date1 == null ? 1 : date2 == null ? -1 : date2.compareTo(date1);
        }
    };

    /**
     * The fetch runs in doInBackground. onPreExecute and onPostExecute run on the UI thread,
     * showing and hiding the progress indicator around it.
     */
    class GetOfflineSiteTask extends AsyncTask<Object, Object, List<Site>> {
        @Override
        protected List<Site> doInBackground(Object... params) {
            try {
                Utils.initWebClientIfNecessary(getApplicationContext());
                // The web client is created if needed and asked for the site list with the
                // arguments zh-CN and true. Any exception gives a null result.
                List<Site> result = AppRuntime.getWebClient().getSiteList("zh-CN", true);

                return result;
            } catch (Exception e) {
                e.printStackTrace();
                Utils.logException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Site> result) {
            try {
                if (result != null) {
                    AppRuntime.getInstance().register("page://offline_sites", result);
                    List<Site> sites = removeDownloading(result);
                    Collections.sort(sites, updateTimeComparator);

                    // The list object is created once and then refilled under its own lock, so
                    // other code locking it sees the same object.
                    if (mSiteList == null) {
                        mSiteList = new ArrayList<Site>();
                    }
                    synchronized (mSiteList) {
                        mSiteList.clear();
                        mSiteList.addAll(sites);
                        mDefaultSiteAdapter.notifyDataSetChanged();
                    }
                }
                // The indicator turned on in onPreExecute is turned off even when the fetch
                // returned null.
                showProcessIndicator(false);
            } catch (Exception e) {
                e.printStackTrace();
                Utils.logException(e);
            } finally {
                // Clearing the task field in finally lets the next getOfflineSite start. The
                // loaded flag lets later downloading-list loads refilter instead of fetching.
                getOfflineSiteTask = null;
                mIsOfflineSiteLoaded = true;
            }
        }

        @Override
        protected void onPreExecute() {
            showProcessIndicator(true);
        }
    }

    /**
     * siteId must not be null. Returns the first entry whose id matches, or null if none does.
     */
    public synchronized DownloadingSite getDownloadingSite(String siteId) {
        for (DownloadingSite s : mDownloadingSites) {
            if (siteId.equals(s.siteId)) {
                return s;
            }
        }
        return null;
    }

    public synchronized boolean removeDownloadingSite(String siteId) {
        int size = mDownloadingSites.size();
        for (int i = 0; i < size; i++) {
            DownloadingSite s = mDownloadingSites.get(i);
            // This removes only the first entry with this id and returns true. siteId must not be
            // null.
            if (s.siteId.equals(siteId)) {

                mDownloadingSites.remove(i);
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a new list of the sites whose id is not in mDownloadingSites, keeping their order. It
     * also sets the formatted update time on each kept site that has an update time. The input
     * list is not changed, which lets the handler pass mSiteList and then refill it. Cost grows
     * with sites times downloads.
     */
    protected List<Site> removeDownloading(List<Site> result) {
        List<Site> sites = new ArrayList<Site>();

        for (int i = 0; i < result.size(); i++) {
            boolean isDownloading = false;
            for (int j = 0; j < mDownloadingSites.size(); j++) {
                if (result.get(i).getSiteId().equals(mDownloadingSites.get(j).siteId)) {
                    isDownloading = true;
                    break;
                }
            }
            if (!isDownloading) {
                sites.add(result.get(i));
            }
        }
        for (Site site : sites) {
            Date updateTime = site.getLastUpdateTime();
            if (updateTime != null) {
                site.setFormattedUpdateTime(Utils.beautifulDate(getApplicationContext(), updateTime));
            }
        }

        return sites;
    }

    LoadDownloadingSitesThread mLoadDownloadingSitesThread = null;

    class LoadDownloadingSitesThread extends Thread {
        public LoadDownloadingSitesThread() {
        }

        /**
         * The finally block posts the loaded message even if the provider query throws. It then
         * clears the field so a later load can start.
         */
        public void run() {
            try {
                loadDownloadingSites();
            } finally {
                mHandler.sendEmptyMessage(MSG_DOWNLOADING_SITE_LOADED);
                mLoadDownloadingSitesThread = null;
            }
        }
    }

    /**
     * One downloading entry. Sizes start at zero, which the row shows as connecting, and are
     * filled from progress broadcasts or the service. The status is loaded lazily by the adapter.
     */
    private class DownloadingSite {
        long receivedBytes;
        long totalBytes;
        String siteId;
        String siteName;
        String siteUrl;
        int type;
        int status;
        boolean isStatusLoaded = false;
    }

    /**
     * Messages are sent from worker threads. The Handler is created with the activity on the main
     * thread, so handleMessage runs there and may touch the adapter and dialogs.
     */
    private static final int MSG_DOWNLOADING_SITE_LOADED = 1;
    private static final int MSG_DELETE_DONE = 2;
    private static final int MSG_DELETE_PROGRESS = 3;
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSG_DOWNLOADING_SITE_LOADED:
                        // Before the first fetch has finished, the new list of downloads starts
                        // that fetch, which does its own filtering. After the first fetch, the
                        // current group 0 is refiltered against the new downloads without a
                        // network call.
                        if (mSiteList == null || !mIsOfflineSiteLoaded) {
                            mDefaultSiteAdapter.notifyDataSetChanged();
                            getOfflineSite();
                            break;
                        }
                        if (mSiteList == null) {
                            mSiteList = new ArrayList<Site>();
                        }
                        synchronized (mSiteList) {

                            List<Site> sites = removeDownloading(mSiteList);
                            mSiteList.clear();
                            mSiteList.addAll(sites);
                            mDefaultSiteAdapter.notifyDataSetChanged();
                        }
                        break;
                    case MSG_DELETE_DONE:
                        mDefaultSiteAdapter.notifyDataSetChanged();

                        try {
                            mProgressDialog.dismiss();
                        } catch (Exception e) {

                        }
                        break;
                    case MSG_DELETE_PROGRESS:
                        try {
                            // Progress is the number of sites already removed. Example: a max of 5
                            // with 3 sites left gives 2.
                            mProgressDialog.setProgress(mProgressDialog.getMax() - mSiteList.size());
                        } catch (Exception e) {
                        }

                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utils.logException(e);
            }
        }
    };

    protected void deleteAllOfflineFiles() {
        // Only one delete-all run happens at a time. The thread clears this field when it ends.
        if (mDeleteOfflineSitesThread != null) {
            return;
        }
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
            }
        }

        // With nothing to delete, no dialog is shown.
        if (mSiteList == null || mSiteList.size() == 0) {
            return;
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.delete_offline_file_tip));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setIndeterminate(false);

        // The max is the starting list size, which MSG_DELETE_PROGRESS compares against the
        // shrinking list.
        mProgressDialog.setMax(mSiteList.size() > 0 ? mSiteList.size() : 1);

        mProgressDialog.setProgress(0);
        // Not cancelable, so the dialog stays up until MSG_DELETE_DONE dismisses it.
        mProgressDialog.setCancelable(false);

        mProgressDialog.show();
        mDeleteOfflineSitesThread = new DeleteOfflineSitesThread();
        mDeleteOfflineSitesThread.start();
    }

    class DeleteOfflineSitesThread extends Thread {
        public DeleteOfflineSitesThread() {
        }

        public void run() {
            try {
                // Each entry is taken from the front and removed under the list lock, then its
                // files are deleted outside the lock so rows can be drawn in the meantime. A
                // failure on one site is recorded, and the loop moves on because that site was
                // already removed.
                while (mSiteList.size() > 0) {
                    try {
                        Site s = null;

                        synchronized (mSiteList) {
                            s = mSiteList.get(0);
                            mSiteList.remove(0);
                        }
                        s.deleteOfflineFile();
                        mHandler.sendEmptyMessage(MSG_DELETE_PROGRESS);
                    } catch (Exception e) {
                        e.printStackTrace();
                        WatchDog.saveExceptionWatchData(e);
                    }
                }
            } finally {
                // The done message is posted even if the loop ends with an exception, so the
                // dialog is dismissed and the list redrawn.
                mHandler.sendEmptyMessage(MSG_DELETE_DONE);
                mDeleteOfflineSitesThread = null;
            }
        }
    }

    DeleteOfflineSitesThread mDeleteOfflineSitesThread = null;

    class DeleteOfflineSiteThread extends Thread {
        private Site mSite = null;

        public DeleteOfflineSiteThread(Site site) {
            mSite = site;
        }

        public void run() {
            try {
                // Errors are printed and recorded with WatchDog. The row was already removed by
                // the caller.
                mSite.deleteOfflineFile();
            } catch (Exception e) {
                e.printStackTrace();
                WatchDog.saveExceptionWatchData(e);
            }
        }
    }

    /**
     * Shared toast for delete results, reused across clicks.
     */
    private Toast mDeletedToast = null;
    private ProgressDialog mProgressDialog = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The order argument places delete-all first, then online, settings and about, independent
        // of the item ids.
        menu.add(0, MENU_SETTINGS, 3, R.string.menu_settings).setIcon(
                R.drawable.menu_settings);
        menu.add(0, MENU_ABOUT, 4, R.string.menu_about).setIcon(
                R.drawable.menu_about);
        menu.add(0, MENU_DELETE_OFFLINEFILES, 1,
                R.string.menu_delete_all_offline_file).setIcon(
                R.drawable.menu_delete);
        menu.add(0, MENU_VIEW_ONLINE, 2, R.string.menu_to_online).setIcon(
                R.drawable.menu_viewoffline);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case MENU_SETTINGS:
                Intent i = new Intent(this, NanopagePreferenceActivity.class);

                startActivity(i);
                break;
            case MENU_ABOUT:
                try {
                    showDialog(DIALOG_ABOUT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MENU_DELETE_OFFLINEFILES:
                deleteAllOfflineFiles();
                break;
            case MENU_VIEW_ONLINE:
                switchToOnlineMode();
                break;
            default:
                break;
        }
        return false;
    }
}

/*
 * Registers three app-wide broadcast receivers when the process starts. The first refreshes the
 * download folders when storage is mounted, the second follows network connectivity changes, and
 * the third shows toasts for Weibo share and comment results. All three are registered in onCreate
 * and unregistered in onTerminate.
 */
package com.zentetec.handlenews;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.dorterix.nanopage.engine.DataFetchProfile;

public class NanopageApplication extends Application {

    private NetworkListener mNetworkListener = new NetworkListener();
    /**
     * A successful publish shows nothing; a failed publish and both comment outcomes each show a
     * short toast, using the application as the context.
     */
    private BroadcastReceiver mWeiboReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.zentetec.handlenews.weibo.publish.success")) {
                // nothing is shown on a successful publish
            } else if (action.equals("com.zentetec.handlenews.weibo.publish.fail")) {
                Toast.makeText(NanopageApplication.this, NanopageApplication.this.getString(R.string.weibo_share_publish_fail), Toast.LENGTH_SHORT).show();
            } else if (action.equals("com.zentetec.handlenews.weibo.comment.success")) {
                Toast.makeText(NanopageApplication.this, NanopageApplication.this.getString(R.string.weibo_comment_done), Toast.LENGTH_SHORT).show();
            } else if (action.equals("com.zentetec.handlenews.weibo.comment.fail")) {
                Toast.makeText(NanopageApplication.this, NanopageApplication.this.getString(R.string.weibo_comment_failed), Toast.LENGTH_SHORT).show();
            }
        }

    };

    /**
     * On a media mount, recreates the image and offline-file folders and stores the updated fetch
     * profile back on the shared web client. With no profile yet, nothing changes, and other
     * actions are ignored.
     */
    class SDCardReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                DataFetchProfile profile = AppRuntime.getWebClient().getDataFetchProfile();
                if (profile != null) {
                    profile.setImageDownloadPath(Utils.makeImageDir());
                    profile.setOfflineFileDownloadPath(Utils.makeOfflineFileDir());
                    AppRuntime.getWebClient().setDataFetchProfile(profile);
                }
            }
        }
    }

    private SDCardReceiver mSDCardReceiver = new SDCardReceiver();

    @Override
    public void onCreate() {
        super.onCreate();

        // SDCard mount receiver
        IntentFilter sdcard = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        // Mount broadcasts carry a file: URI, so the filter must declare this scheme or it never
        // matches.
        sdcard.addDataScheme("file");
        this.registerReceiver(mSDCardReceiver, sdcard);

        // Network connectivity receiver
        IntentFilter network = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // NetworkListener receives every connectivity change for as long as it stays registered.
        registerReceiver(mNetworkListener, network);

        IntentFilter mWeiboFilter = new IntentFilter();
        mWeiboFilter.addAction("com.zentetec.handlenews.weibo.publish.success");
        mWeiboFilter.addAction("com.zentetec.handlenews.weibo.publish.fail");
        mWeiboFilter.addAction("com.zentetec.handlenews.weibo.comment.success");
        mWeiboFilter.addAction("com.zentetec.handlenews.weibo.comment.fail");
        registerReceiver(mWeiboReceiver, mWeiboFilter);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Each receiver registered in onCreate is unregistered here.
        unregisterReceiver(mSDCardReceiver);
        unregisterReceiver(mNetworkListener);
        unregisterReceiver(mWeiboReceiver);
    }


}

package com.zentetec.handlenews;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorterix.nanopage.engine.LinkSnippetListPage;
import com.dorterix.nanopage.engine.Site;
import com.dorterix.nanopage.feed.FeedSite;

import java.util.List;

public class HistoryActivity extends CustomActivity {
    private static final String LOG_TAG = "History";
    
    private ListView mHistoryView = null;
    private HistoryItemAdapter mHistoryItemAdapter = null;
    private HistoryManager mHistoryManager = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be chosen before setContentView, so that the inflated views pick up its
        // styles.
        if (PreferencesStore.currentThemeBlack) {
            setTheme(R.style.Theme_Black_Custom);
        }
        else {
			// Pick the light theme matching the current skin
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
        setContentView(R.layout.history);

        installBackButtonCallback();

        mHistoryManager = HistoryManager.getInstance();
        // init reads the content provider only on its first call, so each time this screen opens
        // it reuses the same in-memory list.
        mHistoryManager.init(getApplicationContext());
        
        mHistoryView = (ListView)findViewById(R.id.historyitems);
        
        // The adapter is built on the manager's own list, not a copy, so items added through
        // HistoryManager appear here once notifyDataSetChanged runs.
        mHistoryItemAdapter = new HistoryItemAdapter(this, R.layout.history_item, R.id.title, mHistoryManager.getHistoryItems());
        mHistoryView.setAdapter(mHistoryItemAdapter);
        
        mHistoryView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // If opening the item throws, the error is logged and the click does nothing else.
                if (id >= 0) {
                    try {
                        HistoryManager.HistoryItem item = mHistoryItemAdapter.getItem(position);
                        openArticle(item);
                    }
                    catch (Exception e) {
                        Utils.logException(e);
                        e.printStackTrace();
                    }
                }
            }
        });
        
        setTitle(getString(R.string.menu_view_history));
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Redraws rows from the shared list, which other screens may have changed through addItem
        // while this one was stopped.
        mHistoryItemAdapter.notifyDataSetChanged();
    }
    
    private class SaveListPageCacheThread extends Thread {
        private String mSiteId = null;
        private LinkSnippetListPage mSitePage = null;
        public SaveListPageCacheThread(String siteId, LinkSnippetListPage page) {
            mSiteId = siteId;
            mSitePage = page;
        }
        public void run() {
            long startTime = System.currentTimeMillis();
            SharedPreferences settings = getSharedPreferences("nanopage_cache", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("page://" + mSiteId, Utils.serializeListPage(mSitePage));
            editor.commit();

            long endTime = System.currentTimeMillis();
            
            mSaveListPageCacheThread = null;
        }
    }

    private SaveListPageCacheThread mSaveListPageCacheThread = null;
    /**
     * A save is started only when none is running. A request that arrives while a save is still
     * running is dropped, not queued.
     */
    private void saveListPageCache(String siteId, LinkSnippetListPage page) {
        if (mSaveListPageCacheThread == null) {
            // Save list page in async mode
            
            mSaveListPageCacheThread = new SaveListPageCacheThread(siteId, page);
            mSaveListPageCacheThread.start();
        }
    }

    /**
     * Starts the screen for an item's type, passing site_name, site_id and is_from_history. A type
     * with no case here, such as TYPE_OFFLINE_SITE, starts nothing.
     */
    protected void openArticle(HistoryManager.HistoryItem item) {
        Intent intent = new Intent();
        switch (item.type) {
        case HistoryManager.HistoryItem.TYPE_FEED:
            {
                intent.setClass(getApplicationContext(), NanopageReaderActivity.class);
                intent.putExtra("site_name", item.siteName);
                intent.putExtra("site_id", item.siteId);
                intent.putExtra("is_from_history", true);
                // Reuses a Site that is already registered. Otherwise it builds a FeedSite from
                // the stored name and original URL and registers it, so later opens find it.
                Site rssSite = (Site)AppRuntime.getInstance().get("snippet://" + item.siteId);
                if (rssSite == null) {
                    rssSite = new FeedSite(item.siteName, item.siteOriginalUrl);
                    AppRuntime.getInstance().register("snippet://" + item.siteId, rssSite);
                }
                intent.putExtra("is_offline", rssSite.getIsOffline());
                startActivity(intent);
                break;
            }
        case HistoryManager.HistoryItem.TYPE_SITE:
            {
                intent.setClass(getApplicationContext(), NanopageReaderActivity.class);
                intent.putExtra("site_name", item.siteName);
                intent.putExtra("site_id", item.siteId);
                intent.putExtra("is_from_history", true);
                Site site = (Site)AppRuntime.getInstance().get("snippet://" + item.siteId);
                if (site == null) {                   
                    try {
                        // A file: URL means the site was saved for offline use and is rebuilt from
                        // item.siteUrl. A null result shows a toast, and break leaves the switch
                        // before startActivity.
                        if (item.url.startsWith("file:/")) {
                            site = AppRuntime.getWebClient().makeOfflineSite(item.siteId, item.siteName, item.siteUrl);
                            if (site != null) {
                            	site.setOriginalUrl(item.siteOriginalUrl);
                            }
                            else {
                                Toast.makeText(this, getString(R.string.offline_history_load_failed), Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                        else {
                            // An online site is rebuilt from its original URL, with an empty
                            // string and two nulls for the remaining arguments.
                            site = AppRuntime.getWebClient().makeSite(item.siteId, item.siteName, "", item.siteOriginalUrl, null, null);
                        }
                        AppRuntime.getInstance().register("snippet://" + item.siteId, site);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        Utils.logException(e);
                        // Any failure while building the site leaves the switch, so no activity
                        // starts.
                        break;
                    }
                }
                intent.putExtra("is_offline", site.getIsOffline());
                startActivity(intent);
                break;
            }
        case HistoryManager.HistoryItem.TYPE_ARTICLE:
        case HistoryManager.HistoryItem.TYPE_IMAGE:
            {
                // Articles and images share this branch and its extras, and differ only in the
                // activity class. Both also pass snippet_url and the headline position.
                if (item.type == HistoryManager.HistoryItem.TYPE_ARTICLE)
                    intent.setClass(getApplicationContext(), NanopageArticleActivity.class);
                else
                    intent.setClass(getApplicationContext(), ViewImageActivity.class);
                intent.putExtra("site_name", item.siteName);
                intent.putExtra("site_id", item.siteId);
                intent.putExtra("snippet_url", item.url);
                intent.putExtra("is_from_history", true);
                try {
                    Site site = (Site)AppRuntime.getInstance().get("snippet://" + item.siteId);
                    LinkSnippetListPage page = (LinkSnippetListPage) AppRuntime.getInstance().get("page://" + item.siteId);
                    // If either cache entry is missing, both are rebuilt. The Site is
                    // re-registered, its list page is registered, and the page is persisted
                    // through saveListPageCache.
                    if (site == null || page == null) {
                        // Site or list page not cached, reload it
                        if (item.siteUrl.startsWith("file:/")) {
                            site = AppRuntime.getWebClient().makeOfflineSite(item.siteId, item.siteName, item.siteUrl);
                            if (site != null) {
                            	site.setOriginalUrl(item.siteOriginalUrl);
                            }
                            else {
                                Toast.makeText(this, getString(R.string.offline_history_load_failed), Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                        else {
                            site = AppRuntime.getWebClient().makeSite(item.siteId, item.siteName, "", item.siteOriginalUrl, null, null);
                        }

                        AppRuntime.getInstance().register("snippet://" + item.siteId, site);
                        page = site.getLinkSnippetListPage();
                        AppRuntime.getInstance().register("page://" + item.siteId, page);
                        saveListPageCache(item.siteId, page);
                    }
                    // position is the index, in the list's sorted order, of the first snippet
                    // whose URL equals the item's URL, or -1 when none matches. For example, with
                    // snippets [a, b, c] and item.url b, position is 1.
                    List<NanopageReaderActivity.HeadlineWithIndex> headlines = Utils.getSortedHeadlinesFromPage(page);
                    int i = 0;
                    int position = -1;
                    for (i = 0; i < headlines.size(); ++i) {
                        if (headlines.get(i).snippet.getUrl().equals(item.url)) {
                            position = i;
                            break;
                        }
                    }
                    // The receiving activity gets -1 when no headline URL matches.
                    intent.putExtra("position", position);

                    startActivity(intent);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Utils.logException(e);
                }
                break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        // While paging by volume is on, the key is consumed, so the system volume does not change.
        if (PreferencesStore.volumePage) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                nextPage();
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                prevPage();
                return true;
            }
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // The matching key-up events are consumed too, so the system does not act on the release.
        if (PreferencesStore.volumePage) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                return true;
            }
        }
        
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * Scrolls so that the last visible row becomes the top row. For example, if rows 0 to 7 are
     * visible, row 7 moves to the top.
     */
    protected void nextPage() {
        if (mHistoryView.getCount() != 0) {
            int lastVisiblePos = mHistoryView.getLastVisiblePosition();
            mHistoryView.setSelectionFromTop(lastVisiblePos, 0);
        }
    }

    protected void prevPage() {
        if (mHistoryView.getCount() != 0) {
            int firstVisiblePos = mHistoryView.getFirstVisiblePosition();
            // Estimates rows per screen from the first child's height plus the divider, which
            // assumes every row is as tall as the first one. For example, a list 800 px high with
            // rows of 95 px plus a 5 px divider gives 8 rows. With first visible row 5, the target
            // is 5 - 8 = -3, which is clamped to 0.
            int itemHeight = mHistoryView.getChildAt(0).getHeight() + mHistoryView.getDividerHeight();
            int screenImageItemCount = mHistoryView.getHeight() / itemHeight;
            int posToSel = firstVisiblePos - screenImageItemCount;
            if (posToSel < 0) {
                posToSel = 0;
            }
            mHistoryView.setSelectionFromTop(posToSel, 0);
        }
    }

    @Override
    protected void back() {
        // The back callback closes this screen.
        finish();
    }

    /**
     * ArrayAdapter inflates or reuses each row. getView then overwrites the title TextView with
     * item.title, because the default text would come from the item's toString.
     */
    class HistoryItemAdapter extends ArrayAdapter<HistoryManager.HistoryItem> {
        private int mTextViewResourceId;
        
        public HistoryItemAdapter(Context context, int resource, int textViewResourceId, List<HistoryManager.HistoryItem> objects) {
            super(context, resource, textViewResourceId, objects);
            mTextViewResourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            View row = super.getView(position, convertView, parent);
            HistoryManager.HistoryItem item = getItem(position);
            
            TextView titleTextView = (TextView) row.findViewById(mTextViewResourceId);
            titleTextView.setText(item.title);
            
            return row;
        }
    }
}

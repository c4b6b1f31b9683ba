package com.zentetec.handlenews;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.engine.GoogleReader;
import com.dorterix.nanopage.engine.GoogleReaderLoginFailureException;
import com.dorterix.nanopage.engine.LinkSnippetListPage;
import com.dorterix.nanopage.engine.Locale;
import com.dorterix.nanopage.engine.Site;
import com.dorterix.nanopage.engine.WebClient;
import com.dorterix.nanopage.engine.exception.NotAFeedException;
import com.dorterix.nanopage.feed.FeedSite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class NanopageMoreSitesActivity extends CustomActivity {
	
	/**
	 * Request code for the bind screen started from the function list; onActivityResult does
	 * nothing with the result.
	 */
	private static final int REQUEST_CODE_BIND_RESULT = 0;
	
	/**
	 * Row positions in the custom site function list. They must match the order of the add calls
	 * in onCreate, because the click handler dispatches on the position alone. The stock news row
	 * is only added for some system locales, so position 3 exists only then.
	 */
	private static final int CUSTOME_FUNCTION_ADD_FEED_POS = 0;
	private static final int CUSTOME_FUNCTION_GOOGLE_READER_POS = 1;
	private static final int CUSTOME_FUNCTION_SINA_WEIBO_POS = 2;
	private static final int CUSTOME_FUNCTION_STOCK_NEWS_POS = 3;
	
	/**
	 * Id of the single refresh menu item; onPrepareOptionsMenu enables it only while the category
	 * tab is showing.
	 */
	private static final int MENU_REFRESH = Menu.FIRST + 1;

	private ExpandableListView mDefaultSitesListView = null;
	private SiteExpandableListAdapter mDefaultSiteAdapter = null;

	private View mSearchView = null;
	private ExpandableListView mSearchResultView = null;
	private ImageButton mDoSearchBtn = null;
	private EditText mQueryWordEdit = null;
	private TextView mSearchNoResultText = null;
	private SearchResultAdapter mSearchResultAdapter = null;

	private View mRssView = null;
	private ProgressDialog mProgressDialog = null;

	/**
	 * Set only by the refresh menu item, so the "refresh done" toast appears for refreshes the
	 * user asked for and not for the first load; onPostExecute resets it in its finally block.
	 */
	private boolean isRefresh = false;
	
	private ListView mLocalesView = null;
	private LocaleAdapter mLocaleAdapter = null;
	
	private ListView mCustomeSiteFunctionView = null;
	private ArrayAdapter<String> mCustomeSiteFunctionAdapter = null;
	
	private FavoriteManager favManager = null;
	
	/**
	 * Non-null while a fetch is running. refresh() uses it to refuse a second task, and it is
	 * cleared when the task posts its result, on a locale change and in onDestroy.
	 */
	private RefreshTask refreshTask = null;

	/**
	 * Last list shown on the category tab. RefreshTask shows the network error dialog on a failed
	 * fetch only while this is still null, so a failed refresh over an existing list stays silent.
	 */
	private List<Site> mSiteList = null;

	private List<Site> mSearchResult = new ArrayList<Site>();

	/**
	 * Kept so that repeated taps past the favourite limit cancel and reshow one toast instead of
	 * queueing several.
	 */
	Toast mNoMoreFavToast = null;
	
	/**
	 * Locale code used both as the suffix of the AppRuntime cache key and as the argument to
	 * getSiteList. onCreate loads it from PreferencesStore.preferLocale just before the first tab
	 * switch.
	 */
	public String lang = "";
	
	/**
	 * Tab ids; switchToTab uses them as switch cases both to hide the old panel and to show the
	 * new one.
	 */
	private final static int TAB_CATEGORY = 0;
	private final static int TAB_SEARCH = 1;
	private final static int TAB_LANGUAGE = 2;
	private final static int TAB_RSS = 3;
	
	private LinearLayout mCategoryButton = null;
	private LinearLayout mSearchButton = null;
	private LinearLayout mLanguageButton = null;
	private LinearLayout mRssButton = null;
	
	/**
	 * -1 means no tab is shown yet, so the first switchToTab call always runs and its first switch
	 * matches no case.
	 */
	private int mCurrentTab = -1; 
	
	private FeedSitesManager mFeedManager = null;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// The theme must be set before setContentView so that the inflated views use it. The night
		// theme takes precedence over the skin, and any skin other than pink, black or red falls
		// back to the custom title bar theme.
		if (PreferencesStore.currentThemeBlack) {
			setTheme(R.style.Theme_Black_Custom);
		}
		else {	
			if (PreferencesStore.currentSkin.equals("pink")) {
				setTheme(R.style.Theme_Light_PINK);
			}
			else {
				if (PreferencesStore.currentSkin.equals("black")) {
					setTheme(R.style.Theme_Light_BLACK);			
				}
				else {
					if (PreferencesStore.currentSkin.equals("red")) {
						setTheme(R.style.Theme_Light_RED);								
					}
					else {
						setTheme(R.style.Theme_Light_CustomeTitleBar);
					}
				}
			}
		}
		setContentView(R.layout.nanopage_more_site_tab);
		installBackButtonCallback();
		
		// The shared feed manager is initialised with the application context before any feed add
		// or import thread uses it.
		mFeedManager = FeedSitesManager.getInstance();
		mFeedManager.init(this.getApplicationContext());
		
		mSearchView = findViewById(R.id.search_con);
		mSearchResultView = (ExpandableListView) findViewById(R.id.search_result);
		mDoSearchBtn = (ImageButton) findViewById(R.id.search_btn);
		mQueryWordEdit = (EditText) findViewById(R.id.query_word);
		mSearchNoResultText = (TextView)findViewById(R.id.search_no_result);
		
		mCategoryButton = (LinearLayout)findViewById(R.id.category_tab);
		mSearchButton = (LinearLayout)findViewById(R.id.search_tab);
		mLanguageButton = (LinearLayout)findViewById(R.id.language_tab);
		mRssButton = (LinearLayout)findViewById(R.id.rss_tab);
		
		mCategoryButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				switchToTab(TAB_CATEGORY);
			}
		});
		
		mSearchButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				switchToTab(TAB_SEARCH);
			}
		});
		
		mLanguageButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				switchToTab(TAB_LANGUAGE);
			}
		});
		
		mRssButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				switchToTab(TAB_RSS);
			}
		});
		

		// An empty query is ignored. doSearch also returns false when no list is cached for the
		// current locale, so the "no result" tip shows both for a miss and when nothing has been
		// loaded yet. The keyboard is hidden after every non-empty search.
		mDoSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String queryWord = mQueryWordEdit.getText().toString();
				if(!queryWord.equals("")) {
					boolean found = doSearch(queryWord);
					if (!found) {
						mSearchNoResultText.setText(String.format(getString(R.string.no_search_result_tip), queryWord));
						mSearchNoResultText.setVisibility(View.VISIBLE);
					}
					else {
						mSearchNoResultText.setVisibility(View.GONE);
					}
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(mQueryWordEdit.getWindowToken(), 0); 
				}
			}
		});

		mDefaultSitesListView = (ExpandableListView) findViewById(R.id.default_links);
		mDefaultSiteAdapter = new SiteExpandableListAdapter(this);

		mDefaultSitesListView.setAdapter(mDefaultSiteAdapter);
		// Tapping a site row toggles its favourite state just as the star does. Child ids come
		// from getChildId, which returns the child position, so a negative id only arrives for a
		// row that is not a site.
		mDefaultSitesListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				boolean consumed = false;

				if (id < 0) {
					return consumed;
				}

				ImageView img = (ImageView) v.findViewById(R.id.star_icon);
				NanopageSite site = (NanopageSite) mDefaultSiteAdapter.getChild(groupPosition, childPosition);
				doToggleFavirate(img, site);
				consumed = true;
				
				return consumed;
			}
		});

		mSearchResultAdapter = new SearchResultAdapter(this);
		mSearchResultView.setAdapter(mSearchResultAdapter);
		
		mLocalesView = (ListView) findViewById(R.id.locale_list_view);
		mLocaleAdapter = new LocaleAdapter(this, R.layout.locale_item, R.id.locale_name, Constants.supportedLocales);
		mLocalesView.setAdapter(mLocaleAdapter);
		
		// Only a different locale code cancels any running fetch, changes lang and persists it. In
		// every case the adapter is cleared and the category tab is shown. The user is on the
		// language tab when this runs, so switchToTab does not return early and calls
		// loadSiteList, which shows the cached list for the new locale or fetches it.
		mLocalesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				if(id < 0) {
					return;
				}
				try {
					Locale locale = mLocaleAdapter.getItem(position);
					String newLang = locale.getCode();
					if(!newLang.equals(lang)) {
						// A fetch still running is for the old locale: it is dropped, so its list
						// is neither shown nor cached under the new one, and the new load can fetch.
						if (refreshTask != null) {
							refreshTask.cancel(true);
							refreshTask = null;
							showProcessIndicator(false);
						}
						lang = newLang;
						
						PreferencesStore.preferLocale = lang;
						// Saved under "prefer_locale" and mirrored into
						// PreferencesStore.preferLocale, so the next onCreate starts with this
						// locale.
						SharedPreferences settings = getSharedPreferences("nanopage_config", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();	
						editor.putString("prefer_locale", lang);
						editor.commit();
					}
							
					mDefaultSiteAdapter.clear();
					mDefaultSiteAdapter.notifyDataSetChanged();	
					switchToTab(TAB_CATEGORY);
				} catch(Exception e) {
					Utils.logException(e);
					e.printStackTrace();
				}
			}
		});
		
		mRssView = findViewById(R.id.rss_con);
		
		mCustomeSiteFunctionView = (ListView)findViewById(R.id.custome_site_function_view);
		mCustomeSiteFunctionAdapter = new CustomeSiteFunctionAdapter(this, R.layout.locale_item, R.id.locale_name);
		mCustomeSiteFunctionAdapter.add(getString(R.string.custome_site_function_add_feed));
		mCustomeSiteFunctionAdapter.add(getString(R.string.custome_site_function_import_google_reader));
		mCustomeSiteFunctionAdapter.add(getString(R.string.custome_site_function_sina_weibo));
		// The stock news row is left out when the system locale is Traditional Chinese or any
		// English variant. For example, zh_CN gets four rows and en_US gets three, which keeps
		// CUSTOME_FUNCTION_STOCK_NEWS_POS unreachable there.
		java.util.Locale locale =  getResources().getConfiguration().locale;
		if (locale.equals(java.util.Locale.TRADITIONAL_CHINESE) || locale.getLanguage().equals("en") ) {
		}
		else {
			mCustomeSiteFunctionAdapter.add(getString(R.string.custome_site_function_stock_news));
		}
		mCustomeSiteFunctionView.setAdapter(mCustomeSiteFunctionAdapter);
		mCustomeSiteFunctionView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				if(id < 0) {
					return;
				}
				try {
					if (position == CUSTOME_FUNCTION_ADD_FEED_POS) {
						showDialog(DIALOG_ADD_FEED);
					}
					else if (position == CUSTOME_FUNCTION_GOOGLE_READER_POS) {
						showDialog(DIALOG_IMPORT_FROM_GOOGLE_READER);
					}
					else if (position == CUSTOME_FUNCTION_SINA_WEIBO_POS) {
						Intent i = new Intent(NanopageMoreSitesActivity.this, BindWeiboActivity.class);
						i.putExtra("shoud_goto_sina_weibo", true);
						startActivityForResult(i, REQUEST_CODE_BIND_RESULT);						
					}
					else if (position == CUSTOME_FUNCTION_STOCK_NEWS_POS) {
						Intent i = new Intent(NanopageMoreSitesActivity.this, ChooseStocksActivity.class);
						startActivity(i);						
					}
				} catch(Exception e) {
					Utils.logException(e);
					e.printStackTrace();
				}
			}
		});
		
		// favManager and lang must both be set before this first switch. The switch calls
		// loadSiteList(lang), and showSites asks favManager for each site's favourite state when a
		// cached list exists.
		favManager = FavoriteManager.getInstance();

		lang = PreferencesStore.preferLocale;
		
		switchToTab(TAB_CATEGORY);
	}
	
	/**
	 * Cancelling with interrupt stops a running fetch. A cancelled AsyncTask does not call
	 * onPostExecute, so no dialog or list update is attempted after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}
		super.onDestroy();
	}

	/**
	 * Favourite changes made on this screen are saved through favManager each time the screen
	 * leaves the foreground.
	 */
	@Override
	protected void onPause() {
		favManager.save();
		super.onPause();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Shows the list cached for this locale at once. On a cache miss it starts RefreshTask, which
	 * shows the list later on the main thread. Any exception here is logged and reported with the
	 * network error dialog.
	 */
	protected void loadSiteList(String lang) {
		try {
			mSiteList = (List<Site>) AppRuntime.getInstance().get("sites://" + lang);
			if (mSiteList == null) {
				refresh();
			}
			else {
				showSites(mSiteList, true);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Utils.logException(e);
			try {
				showDialog(DIALOG_NETWORK_ERROR);				
			}
			catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		
	}


	/**
	 * Selecting the tab already shown does nothing, so re-tapping the category tab does not
	 * reload. Entering the category tab always calls loadSiteList, which normally hits the cache
	 * after the first load.
	 */
	protected void switchToTab(int tab) {
		
		if(mCurrentTab == tab) return;
		
		// selectedBg is the background for the selected tab and normalBg for a deselected one.
		int normalBg = 0;
		int selectedBg = 0;
		// The black skin reuses the night drawables, so night theme and black skin look the same
		// on the tab bar.
		if (PreferencesStore.currentThemeBlack) {
			normalBg = R.drawable.tab_item_night_selector;
			selectedBg = R.drawable.tab_btn_bg_night;
		}
		else {	
			if (PreferencesStore.currentSkin.equals("pink")) {
				normalBg = R.drawable.tab_item_pink_selector;
				selectedBg = R.drawable.tab_btn_bg_pink;
			}
			else {
				if (PreferencesStore.currentSkin.equals("black")) {
					normalBg = R.drawable.tab_item_night_selector;
					selectedBg = R.drawable.tab_btn_bg_night;				
				}
				else {
					if (PreferencesStore.currentSkin.equals("red")) {
						normalBg = R.drawable.tab_item_red_selector;
						selectedBg = R.drawable.tab_btn_bg_red;							
					}
					else {
						normalBg = R.drawable.tab_item_selector;
						selectedBg = R.drawable.tab_btn_bg;
					}
				}
			}
		}
		
		// Deselects and hides the panel of the previous tab. On the first call mCurrentTab is -1
		// and no case matches.
		switch(mCurrentTab) {
		case TAB_CATEGORY:
			mCategoryButton.setBackgroundResource(normalBg);
			mDefaultSitesListView.setVisibility(View.GONE);
			break;
		case TAB_SEARCH:
			mSearchButton.setBackgroundResource(normalBg);
			mSearchView.setVisibility(View.GONE);
			break;
		case TAB_LANGUAGE:
			mLanguageButton.setBackgroundResource(normalBg);
			mLocalesView.setVisibility(View.GONE);
			break;
		case TAB_RSS:
			mRssButton.setBackgroundResource(normalBg);
			mRssView.setVisibility(View.GONE);
			break;
		}
		
		switch(tab) {
		case TAB_CATEGORY:
			mCategoryButton.setBackgroundResource(selectedBg);
			mDefaultSitesListView.setVisibility(View.VISIBLE);
			loadSiteList(lang);
			break;
		case TAB_SEARCH:
			mSearchButton.setBackgroundResource(selectedBg);
			mSearchView.setVisibility(View.VISIBLE);
			break;
		case TAB_LANGUAGE:
			mLanguageButton.setBackgroundResource(selectedBg);
			mLocalesView.setVisibility(View.VISIBLE);
			break;
		case TAB_RSS:
			mRssButton.setBackgroundResource(selectedBg);
			mRssView.setVisibility(View.VISIBLE);
			break;
		}
		
		
		// Recorded only after both switches, because the first switch must still see the previous
		// tab.
		mCurrentTab = tab;
		
	}

	/**
	 * Builds one group per distinct category in order of first appearance. Each category is
	 * created with the set's size at that moment, so one that enters the set gets the next index:
	 * 0, 1, 2 and so on. Sites are then added with their index in the full list, and each
	 * favourite flag is read from favManager. setCategorys runs before addSite because addSite
	 * drops sites whose category is not registered.
	 */
	protected void showSites(List<Site> sites, boolean clear) {
		if (clear) {
			mDefaultSiteAdapter.clear();
		}
		LinkedHashSet<Category> categorys = new LinkedHashSet<Category>();
		for (Site s : sites) {
			categorys.add(new Category(s.getCategory(), categorys.size()));
		}
		mDefaultSiteAdapter.setCategorys(categorys);
		int size = sites.size();
		for (int i = 0; i < size; i++) {
			Site s = sites.get(i);
			NanopageSite site = new NanopageSite(s, i);
			boolean isFaved = favManager.isFavoriated(s.getSiteId());
			site.setFavoriated(isFaved);
			mDefaultSiteAdapter.addSite(site);
		}
		mDefaultSiteAdapter.notifyDataSetChanged();
	}

	/**
	 * Starts a fetch only if none is running. Tapping refresh twice during a fetch yields one task
	 * and one result.
	 */
	public void refresh() {
		if (refreshTask == null) {
			refreshTask = new RefreshTask();
			refreshTask.execute();
		}
	}

	/**
	 * Searches only the list cached for the current locale and makes no network call. The match is
	 * a case-sensitive substring test on the site name or the original URL. For example, "news"
	 * matches "World news" but not "News". An empty result is still shown, which clears earlier
	 * results. When nothing is cached, the view is left untouched and false is returned.
	 */
	public boolean doSearch(String query) {
		AppRuntime runtime = AppRuntime.getInstance();
		List<Site> sites = (List<Site>) runtime.get("sites://" + lang);
		mSearchResult = new ArrayList<Site>();
		if (sites != null) {
			int size = sites.size();
			for (int i = 0; i < size; i++) {
				Site s = sites.get(i);
				if (s.getSiteName().indexOf(query) >= 0 || s.getOriginalUrl().indexOf(query) >= 0) {
					mSearchResult.add(s);
				}
			}
			showSearchResult(mSearchResult, true);
			return mSearchResult.size() != 0;
		}
		return false;
	}
	
	/**
	 * Uses the same grouping as showSites, then expands every group so the matches are visible
	 * without further taps.
	 */
	protected void showSearchResult(List<Site> sites, boolean clear) {
		if (clear) {
			mSearchResultAdapter.clear();
		}
		LinkedHashSet<Category> categorys = new LinkedHashSet<Category>();
		for (Site s : sites) {
			categorys.add(new Category(s.getCategory(), categorys.size()));
		}
		mSearchResultAdapter.setCategorys(categorys);
		int size = sites.size();
		for (int i = 0; i < size; i++) {
			Site s = sites.get(i);
			NanopageSite site = new NanopageSite(s, i);
			boolean isFaved = favManager.isFavoriated(s.getSiteId());
			site.setFavoriated(isFaved);
			mSearchResultAdapter.addSite(site);
		}
		int groupCount = mSearchResultAdapter.getGroupCount();
		for(int i = 0; i < groupCount; i++) {
			mSearchResultView.expandGroup(i);	
		}
		mSearchResultAdapter.notifyDataSetChanged();
	}

	/**
	 * Back is always consumed and handed to back(). When volume paging is enabled, volume down
	 * pages forward and volume up pages back. Other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			handled = true;
		}
		else {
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
		return handled;
	}

	/**
	 * Also consumes the volume key releases while paging is enabled, so neither the press nor the
	 * release of those keys reaches the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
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
	 * Scrolls so that the last partly visible row becomes the top row. Nothing happens on the
	 * language or custom feed tabs or when the list is empty.
	 */
	protected void nextPage() {
		if(mCurrentTab == TAB_CATEGORY) {
			if (mDefaultSitesListView.getCount() != 0) {
				int lvp = mDefaultSitesListView.getLastVisiblePosition();
				mDefaultSitesListView.setSelectionFromTop(lvp, 0);
			}
		} else if(mCurrentTab == TAB_SEARCH) {
			if(mSearchResultView.getCount() != 0) {
				int lvp = mSearchResultView.getLastVisiblePosition();
				mSearchResultView.setSelectionFromTop(lvp, 0);
			}
		} 
	}

	/**
	 * Estimates the rows per screen as the list height divided by the first row's height plus the
	 * divider. For example, an 800 px list with 76 px rows and 4 px dividers gives 10, so a first
	 * visible position of 25 moves to 15. The result is clamped at 0.
	 */
	protected void prevPage() {
		if(mCurrentTab == TAB_CATEGORY) {
			if (mDefaultSitesListView.getCount() != 0) {
				int fvp = mDefaultSitesListView.getFirstVisiblePosition();
				int c = mDefaultSitesListView.getHeight()
						/ (mDefaultSitesListView.getChildAt(0).getHeight() + mDefaultSitesListView.getDividerHeight());
				int to = fvp - c;
				if (to < 0) to = 0;
				mDefaultSitesListView.setSelectionFromTop(to, 0);
			}
		} else if(mCurrentTab == TAB_SEARCH) {
			if(mSearchResultView.getCount() != 0) {
				int fvp = mSearchResultView.getFirstVisiblePosition();
				int c = mSearchResultView.getHeight()
						/ (mSearchResultView.getChildAt(0).getHeight() + mSearchResultView.getDividerHeight());
				int to = fvp - c;
				if (to < 0) to = 0;
				mSearchResultView.setSelectionFromTop(to, 0);
			}
		}
	}
	
	/**
	 * Ids passed to showDialog. The activity builds each dialog once in onCreateDialog and reuses
	 * that same instance on later requests.
	 */
	private static final int DIALOG_NETWORK_ERROR = 3;
	private static final int DIALOG_INIT_ERROR = 4;
	private static final int DIALOG_ADD_FEED = 5;
	private static final int DIALOG_IMPORT_FROM_GOOGLE_READER = 6;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		
		switch (id) {
		case DIALOG_ADD_FEED: {
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.add_feed_dialog, null);
			final EditText input = (EditText) textEntryView.findViewById(R.id.feedurl);		
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.custome_site_function_add_feed)
				.setView(textEntryView)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					 
	        	 	// Dismissing first takes the dialog down before the network work begins. The
	        	 	// URL is trimmed, so leading or trailing spaces from typing do not reach
	        	 	// FeedSite.
	        	 	public void onClick(DialogInterface dialog, int whichButton) {
	        	 		try {
	        	 			dialog.dismiss();
	        	 		}
	        	 		catch (Exception e) {}
	        	 		
	        	 		String value = input.getText().toString().trim();
	        	 		addFeed(value);
	            	}
				}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
				}).create();
			}
			break;
		// Closing this dialog also finishes the activity.
		case DIALOG_INIT_ERROR:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.init_nanopage_error);
			builder.setMessage(R.string.init_nanopage_error);
			builder.setNegativeButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						dismissDialog(DIALOG_INIT_ERROR);		
					}
					catch (Exception e) {
						e.printStackTrace();;
					}
					NanopageMoreSitesActivity.this.finish();
				}
			});
			dialog = builder.create();
			break;
		// Closing this dialog only dismisses it, so the screen stays usable and the user can still
		// refresh from the menu.
		case DIALOG_NETWORK_ERROR:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.no_connection_title);
			builder.setMessage(R.string.no_connection_tip);
			builder.setNegativeButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						dismissDialog(DIALOG_NETWORK_ERROR);		
					}
					catch (Exception e) {
						e.printStackTrace();;
					}
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_IMPORT_FROM_GOOGLE_READER:
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.import_from_google_reader_dialog, null);
			final TextView usernameEdit = (TextView)textEntryView.findViewById(R.id.gr_user_edit);
			final TextView passwordEdit = (TextView)textEntryView.findViewById(R.id.gr_pass_edit);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.custome_site_function_import_google_reader)
				.setView(textEntryView)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	        	 	// The entered user name and password go straight to importFromGoogleReader,
	        	 	// which runs the login and fetch off the main thread.
	        	 	public void onClick(DialogInterface dialog, int whichButton) {
	        	 		try {
	    				dismissDialog(DIALOG_IMPORT_FROM_GOOGLE_READER);		
	    				} catch (Exception e) {
	    					e.printStackTrace();				
	    				}
	        	 		String username = usernameEdit.getText().toString();
	        	 		String password = passwordEdit.getText().toString();
	        	 		importFromGoogleReader(username, password);
	            	}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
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
     * Written by the worker thread just before it posts, then read by the posted runnable on the
     * main thread to build the toast.
     */
    private String mLastMessage = "";
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * worker threads run on the main thread, where dialogs and toasts may be touched.
     */
    private final Handler mHandler = new Handler() {
    };
	
    /**
     * Replaces any progress dialog still showing with a non-cancelable one, then fetches feeds on
     * a new thread. Each returned FeedSite is added to mFeedManager, which is marked dirty. The
     * catch order matters: login failure and IOException are caught before the general Exception
     * so that each gets its own message. Whatever the outcome, the posted runnable closes the
     * dialog and shows the message.
     */
    protected void importFromGoogleReader(final String username, final String password) {
		if (mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
			}
			catch (Exception e) {}
		}
		
		mProgressDialog = ProgressDialog.show(this, "", getString(R.string.gr_loading_msg), true);
		mProgressDialog.setCancelable(false);
		
		Thread t = new Thread() {
			public void run() {
				String msg = "";
				try {
					ArrayList<FeedSite> sites = GoogleReader.getRSS(username, password, 20);
					for(FeedSite s : sites) {
						mFeedManager.addSite(s);
					}
					mFeedManager.isDirty = true;
					msg = getString(R.string.gr_success_msg);
				}catch(GoogleReaderLoginFailureException e) {
					msg = getString(R.string.gr_error_login_msg);
					e.printStackTrace();
				} catch (IOException e) {
					msg = getString(R.string.gr_error_network_msg);	
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
					msg = getString(R.string.gr_error_other_msg);
				}
				
				mLastMessage = msg;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mProgressDialog.dismiss();
						mProgressDialog = null;
						Toast.makeText(getApplicationContext(), mLastMessage, Toast.LENGTH_LONG).show();
					}
				});
			}
		};
		t.start();
	}

	
    /**
     * Same pattern as importFromGoogleReader, for a single URL. The feed is loaded once to read
     * its title, and it is added to mFeedManager only if that load succeeds.
     * IllegalArgumentException and IllegalStateException both map to the invalid URL message, and
     * only the final general catch logs the exception through Utils.
     */
    protected void addFeed(final String feedUrl) {
		if (mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
			}
			catch (Exception e) {}
		}
		
		mProgressDialog = ProgressDialog.show(this, "", getString(R.string.af_loading_msg), true);
		mProgressDialog.setCancelable(false);
		
		Thread t = new Thread() {
			public void run() {
				String msg = "";
				// Created with the placeholder name "unknow", which is replaced by the page title
				// before the site is added.
				FeedSite site = new FeedSite("unknow", feedUrl);
				try {
					LinkSnippetListPage page = site.getLinkSnippetListPage();
					site.setSiteName(page.getTitle());
					mFeedManager.addSite(site);
					mFeedManager.isDirty = true;
					msg = getString(R.string.af_success_msg);
				}catch(IllegalArgumentException e) {
					msg = getString(R.string.af_error_invalid_url_msg);	
					e.printStackTrace();
				} catch(IllegalStateException e) {
					msg = getString(R.string.af_error_invalid_url_msg);	
					e.printStackTrace();
				} catch (IOException e) {
					msg = getString(R.string.af_error_network_msg);	
					e.printStackTrace();
				} catch (NotAFeedException e) {
					msg = getString(R.string.af_error_not_a_feed_msg);
					e.printStackTrace();
				} catch (Exception e) {
					msg = getString(R.string.af_error_other_msg);	
					Utils.logException(e);
					e.printStackTrace();
				}
				
				mLastMessage = msg;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mProgressDialog.dismiss();
						mProgressDialog = null;
						Toast.makeText(getApplicationContext(), mLastMessage, Toast.LENGTH_LONG).show();
					}
				});
			}
		};
		t.start();
	}


	/**
	 * Adding is blocked once favManager holds 60 or more sites, while removing stays allowed. With
	 * 60 sites, tapping an unstarred site shows the toast, and tapping a starred one removes it.
	 * On a toggle, the star image is updated directly and the category adapter is notified.
	 */
	protected void doToggleFavirate(ImageView img, NanopageSite site) {
		if (favManager.getSiteSize() >= 60
				&& !favManager.isFavoriated(site.getId())) {
			if (mNoMoreFavToast == null) {
				mNoMoreFavToast = Toast.makeText(NanopageMoreSitesActivity.this, getString(R.string.no_more_fav_tip), Toast.LENGTH_LONG);
			}
			else {
				// Cancelling before show makes the toast start again instead of being ignored
				// while it is still visible.
				mNoMoreFavToast.cancel();
			}
			mNoMoreFavToast.show();
		}
		else {
			boolean isFaved = toggleFavoriate(site);
			img.setImageResource(isFaved ? R.drawable.collected : R.drawable.collect);
			mDefaultSiteAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Flips the site object's flag first, then branches on favManager's state. On removal, it
	 * drops the id, the first site entry with that id, and the logo at the same index if the logo
	 * list is that long. On addition, it registers the id and, unless favSitesInfo already has the
	 * site, adds the site and upserts it into the provider. The return value is the flipped flag.
	 */
	public boolean toggleFavoriate(NanopageSite site) {
		boolean flag = !site.isFavoriated();
		site.setFavoriated(flag);

		String id = site.getId();
		if (favManager.isFavoriated(id)) {
			favManager.removeFavorite(id);
			int size = favManager.getSiteSize();
			for (int i = 0; i < size; i++) {
				Site s = favManager.getSite(i);
				if (id.equals(s.getSiteId())) {
					favManager.removeSite(i);
					if (i < favManager.getSiteLogoSize()) {
						favManager.removeSiteLogo(i);
					}
					break;
				}
			}
		}
		else {
			favManager.addFavorite(id);
			boolean add = true;
			for(Site s : favManager.favSitesInfo) {
				if(s.getSiteId().equals(id)) {
					add = false;
					break;
				}
			}
			if(add) {
				Site s = site.getSite();
				favManager.addSite(site.getSite());
				ContentResolver contentResolver = this.getContentResolver();
				favManager.addFavorite(id);
				try {
					ContentValues values = new ContentValues();
					values.put("site_id", id);
					values.put("site_name", s.getSiteName());
					values.put("category_name", s.getCategory());
					values.put("original_url", s.getOriginalUrl());
					values.put("logo_url", s.getLogoUrl());
					
					// Looks up an existing provider row for this site_id. A match is updated
					// through its _id URI and the stored row is kept. Otherwise a new row is
					// inserted.
					Cursor c = contentResolver.query(Nanopage.Site.CONTENT_URI, new String[]{"_id"}, "site_id=?", new String[]{id}, null);
					
					if(c != null && c.getCount() > 0) {
						c.moveToFirst();
						long rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
						Uri uri = Uri.parse(Nanopage.Site.CONTENT_URI + "/" + rowId);
						contentResolver.update(uri, values, null, null);	
					} else {
						// The local logo path is written only on insert, so an existing row keeps
						// whatever path it already stores.
						values.put("logo_local_path", s.getLogoLocalPath());
						contentResolver.insert(Nanopage.Site.CONTENT_URI, values);
					}
					
					if (c != null) {
						c.close();
					}			
				} catch (Exception e) {
					e.printStackTrace();
					Utils.logException(e);
				}
			}
		}
		return site.isFavoriated();
	}
	
	
	/**
	 * Two-level adapter: categoryList gives the group order, categoryMap finds a group by name
	 * when sites are added, and expandedCategories tracks the names of open groups. clear resets
	 * all three together so that they stay consistent.
	 */
	private class SiteExpandableListAdapter extends BaseExpandableListAdapter {

		private Context mContext = null;

		private List<Category> categoryList = null;

		private HashMap<String, Category> categoryMap = null;

		private List<String> expandedCategories;

		public SiteExpandableListAdapter(Context context) {
			mContext = context;
			categoryList = new ArrayList<Category>();
			categoryMap = new HashMap<String, Category>();
			expandedCategories = new ArrayList<String>();
		}

		public void clear() {
			categoryList.clear();
			categoryMap.clear();
			expandedCategories.clear();		
		}

		public void setCategorys(Collection<Category> cats) {
			for (Category cat : cats) {
				categoryList.add(cat);
				categoryMap.put(cat.getName(), cat);
			}
		}

		/**
		 * A site whose category was not registered through setCategorys is silently dropped.
		 */
		public void addSite(NanopageSite site) {
			String category = site.getCategory();
			Category cat = categoryMap.get(category);
			if (cat != null) {
				cat.addSite(site);
			}
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return categoryList.get(groupPosition).getSite(childPosition);
		}

		/**
		 * The id is the position within the group, so ids repeat across groups, and hasStableIds
		 * reports false.
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Returns null for out-of-range positions. The star reflects favManager's current state
		 * rather than the site's own flag. Each tap handler reads its site from the view tag, so a
		 * recycled row acts on the site it was last bound to.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View view = null;

			if (groupPosition >= categoryList.size() || groupPosition < 0) {
				return view;
			}

			if (childPosition >= categoryList.get(groupPosition).getSiteList().size() || childPosition < 0) {
				return view;
			}

			final NanopageSite site = categoryList.get(groupPosition).getSite(childPosition);
			final String name = site.getName();

			if (convertView == null) {
				view = View.inflate(mContext, R.layout.site_item, null);
			}
			else {
				view = convertView;
			}
			TextView text = (TextView) view.findViewById(R.id.site_name);
			text.setText(name);
			ImageView img = (ImageView) view.findViewById(R.id.star_icon);
			img.setImageResource(favManager.isFavoriated(site.getId()) ? R.drawable.collected
					: R.drawable.collect);
			img.setTag(site);
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View vv) {
					ImageView img = (ImageView) vv;
					NanopageSite site = (NanopageSite) img.getTag();
					doToggleFavirate(img, site);
				}
			});
			text.setTag(site);
			text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						final NanopageSite site = (NanopageSite) v.getTag();
						final String siteId = site.getId();
						if (siteId != null) {
							Intent i = new Intent();
							i.setClass(getApplicationContext(), NanopageReaderActivity.class);
							i.putExtra("site_name", site.getName());
							i.putExtra("site_id", siteId);
							i.putExtra("is_offline", site.getSite().getIsOffline());
							AppRuntime.getInstance().register("snippet://" + siteId, site.getSite());
							startActivity(i);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						Utils.logException(e);
					}
				}
			});
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return groupPosition >= categoryList.size() && groupPosition < 0 ? 0 : categoryList
					.get(groupPosition).getSiteList().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return categoryList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return categoryList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Inflates a new group view on every call and shows the site count in brackets, for
		 * example "(12)" for a category with twelve sites.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			final View view;

			if (groupPosition >= categoryList.size() || groupPosition < 0) {
				return null;
			}

			view = View.inflate(mContext, R.layout.category_item, null);
			final TextView text = (TextView) view.findViewById(R.id.category_name);
			final TextView count = (TextView) view.findViewById(R.id.count);
			final TextView favoriteTip = (TextView) view.findViewById(R.id.favorite_tip);
			favoriteTip.setVisibility(View.VISIBLE);
			final String name = categoryList.get(groupPosition).getName();
			count.setText("(" + getChildrenCount(groupPosition) + ")");
			text.setText(name);
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Reports the adapter as non-empty even when it has no categories.
		 */
		@Override
		public boolean isEmpty() {
			return false;
		}

		/**
		 * Keeps expandedCategories in step with the list view. Collapse removes one occurrence of
		 * the name and expand appends it.
		 */
		@Override
		public void onGroupCollapsed(int groupPosition) {
			Category cat = categoryList.get(groupPosition);
			expandedCategories.remove(cat.getName());
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
			Category cat = categoryList.get(groupPosition);
			expandedCategories.add(cat.getName());
		}

		public List<String> getExpandedCategories() {
			return expandedCategories;
		}
	}

	
	/**
	 * Behaves like the category adapter. No child click listener is set on the search list, so
	 * only the star and name taps inside each row act there.
	 */
	class SearchResultAdapter extends SiteExpandableListAdapter {
		
		Context mContext = null;
		
		public SearchResultAdapter(Context context) {
			super(context);
			mContext = context;
		}
	}
	
	/**
	 * Shows each locale's display name in the row text view, replacing the text the base adapter
	 * sets.
	 */
	class LocaleAdapter extends ArrayAdapter<Locale> {

		public LocaleAdapter(Context context, int resource, int textViewResourceId, List<Locale> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
	    	Locale locale = getItem(position);
	           
			View row = super.getView(position, convertView, parent);
			TextView v = (TextView)row.findViewById(R.id.locale_name);
	              
			v.setText(locale.getName());
			
			return row;
		} 
		
	}
	
	/**
	 * Puts each label into the view given by the stored text view id.
	 */
	class CustomeSiteFunctionAdapter extends ArrayAdapter<String> {

		private int mTextViewResourceId = 0;
		
		public CustomeSiteFunctionAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
			mTextViewResourceId = textViewResourceId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
	    	String text = getItem(position);
	           
			View row = super.getView(position, convertView, parent);
			TextView v = (TextView)row.findViewById(mTextViewResourceId);
	              
			v.setText(text);
			
			return row;
		} 
		
	}
	
	/**
	 * onPreExecute shows the progress indicator on the main thread. doInBackground initialises the
	 * web client if needed and fetches the list for lang. Any exception yields null, and
	 * onPostExecute treats null as a failed fetch.
	 */
	class RefreshTask extends AsyncTask<Object, Object, List<Site>> {
		
		@Override
		protected List<Site> doInBackground(Object... params) {
			Utils.initWebClientIfNecessary(getApplicationContext());
			List<Site> result = null;
			try {
				WebClient client = AppRuntime.getWebClient();
				result = client.getSiteList(lang);
			}
			catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<Site> result) {
			try {
				if (result != null) {
					NanopageMoreSitesActivity.this.mSiteList = result;
					AppRuntime runtime = AppRuntime.getInstance();
					runtime.register("sites://" + lang, result);
					showSites(result, true);
					showProcessIndicator(false);
					if (isRefresh) {
						Toast.makeText(NanopageMoreSitesActivity.this, R.string.refresh_done, Toast.LENGTH_SHORT).show();
					}
				}
				else {
					showProcessIndicator(false);
					if (mSiteList == null) {
						try {
							showDialog(DIALOG_NETWORK_ERROR);		
						}
						catch (Exception e) {
							e.printStackTrace();;
						}		
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				isRefresh = false;
			}
			refreshTask = null;
		}

		@Override
		protected void onPreExecute() {
			NanopageMoreSitesActivity.this.showProcessIndicator(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_REFRESH, 0, R.string.menu_refresh).setIcon(
				R.drawable.menu_refresh);
		return true;
	}

	/**
	 * The refresh item is the only entry in group 0, so refresh is offered only while the category
	 * tab is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(mCurrentTab == TAB_CATEGORY) {
			menu.setGroupEnabled(0, true);
		} else {
			menu.setGroupEnabled(0, false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Refresh marks the request as user-initiated before starting, so a successful result shows
	 * the done toast. The method returns false even after handling the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_REFRESH:
			isRefresh = true;
			refresh();
			break;
		default:
			break;
		}
		return false;
	}



}

/*
 * Robolectric tests that drive the small and medium widget providers the way a home screen would,
 * then read back what the widgets show. place() binds an id and sends the update broadcast,
 * host.run() lets the started work go on, and host.settle() waits until a condition on the
 * widget's inflated views holds. Taps go through performClick on those views, and alarms and
 * started activities are looked up through Robolectric shadows. freshProcess must run before each
 * test, because AppWidgetService keeps its headlines and indices in statics and the manager needs
 * a working service proxy.
 */
package com.zentetec.handlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.internal.appwidget.IAppWidgetService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** The small and the medium home-screen widget, fed by AppWidgetService. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetJobsTest {
	/**
	 * Widget ids handed to bindAppWidgetId; they differ so both widgets can be placed together in
	 * one test.
	 */
	private static final int SMALL = 1, MEDIUM = 2;

	private final OfflineJobsTest.Host host = new OfflineJobsTest.Host();
	private final Application app = host.app;
	private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
	private final AlarmManager alarms = app.getSystemService(AlarmManager.class);

	@Before
	public void freshProcess() {
		// the service keeps the widget's headlines in statics for the life of the process
		AppWidgetService.mHeadlines = new ArrayList<>();
		AppWidgetService.mSiteId = AppWidgetService.mSiteName = null;
		AppWidgetService.mSmallCurrentIndex = AppWidgetService.mMediumCurrentIndex = AppWidgetService.mSize = 0;
		// Robolectric's manager has no system service behind updateAppWidget(ComponentName, ...): the
		// host's part is to pass the views to the widgets bound to that provider
		ReflectionHelpers.setField(widgets, "mService", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IAppWidgetService.class}, (proxy, method, args) -> {
					// Only updateAppWidgetProvider is acted on: its views go to every id bound to
					// the given provider. Every other call on the service does nothing and returns
					// null.
					if (method.getName().equals("updateAppWidgetProvider"))
						widgets.updateAppWidget(widgets.getAppWidgetIds((ComponentName) args[0]), (RemoteViews) args[1]);
					return null;
				}));
	}

	@After
	public void freshPreferencesNext() throws Exception {
		// Reset after every test, since tests here change preferences such as widget_site and
		// load_images.
		PreferencesStore.isConfigLoaded = false;
		// the stand-in keeps the last widget site of this device for the rest of the run
		AppRuntime.getWebClient().setWidgetSite(new String[] {"296"});
	}

	/** The user adds a widget: the host binds an id to the provider and asks it to update. */
	private void place(Class<? extends AppWidgetProvider> provider, int id) throws Exception {
		ComponentName name = new ComponentName(app, provider);
		// The id must be bound first, so getAppWidgetIds on the provider's component already finds
		// it when the update is pushed.
		shadowOf(widgets).bindAppWidgetId(id, name);
		// Builds the same broadcast the system sends; AppWidgetProvider.onReceive hands the
		// EXTRA_APPWIDGET_IDS array to onUpdate.
		provider.getDeclaredConstructor().newInstance().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(name).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		host.run();
	}

	private View view(int id, int viewId) {
		// Looks inside the view inflated from the last RemoteViews applied to that id, so it
		// reflects the latest update.
		return shadowOf(widgets).getViewFor(id).findViewById(viewId);
	}

	/** Visible with all its parents (the widget's views are in no window, so isShown does not tell). */
	private boolean shown(int id, int viewId) {
		// Walks up through the parents until one is not a View (null or the root parent); any view
		// not VISIBLE makes the result false. No view found for the id also gives true.
		for (View v = view(id, viewId); v instanceof View; v = (View) v.getParent())
			if (v.getVisibility() != View.VISIBLE)
				return false;
		return true;
	}

	private String title(int id) {
		// Gives null while the title is hidden (for example while the error layout is up), so the
		// equals checks in the tests fail until a headline is shown.
		return shown(id, R.id.title) ? ((TextView) view(id, R.id.title)).getText().toString() : null;
	}

	/** No fetch runs: the service drops a refresh asked for while one still does. */
	private boolean noFetchRunning() {
		// Reads the service's private thread field. Tests wait for null before changing settings,
		// so the next refresh is not dropped.
		return ReflectionHelpers.getField(host.service(AppWidgetService.class), "mUpdateNewsThread") == null;
	}

	private void tap(int id, int viewId) throws Exception {
		// The click sends the pending intent the widget set on that view; host.run then lets the
		// resulting work finish.
		view(id, viewId).performClick();
		host.run();
	}

	private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		// Matches on the action of the intent saved in each alarm's PendingIntent. Gives null when
		// no such alarm exists, which the removal test relies on.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return a;
		return null;
	}

	private String article() throws Exception {
		Activity article = host.open(shadowOf(app).getNextStartedActivity());
		WebView page = (WebView) ((ViewFlipper) article.findViewById(R.id.flipper)).getCurrentView();
		// The page arrives asynchronously, so this waits until loadDataWithBaseURL has been called
		// before reading its HTML.
		host.settle(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		return shadowOf(page).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void smallWidgetFillsFromTheServersPickMovesOpensAndRotates() throws Exception {
		StartApp.launch();
		place(NanopageAppWidgetProvider.class, SMALL);
		host.settle(() -> "New phone announced".equals(title(SMALL)));
		tap(SMALL, R.id.next_button);
		assertEquals("Gallery: hands-on photos", title(SMALL));
		tap(SMALL, R.id.next_button);
		assertEquals("Gallery: launch event", title(SMALL));
		// The third headline is the last one, so the next button is hidden there.
		assertEquals(View.INVISIBLE, view(SMALL, R.id.next_button).getVisibility());
		tap(SMALL, R.id.prev_button);
		tap(SMALL, R.id.prev_button);
		assertEquals("New phone announced", title(SMALL));
		tap(SMALL, R.id.news_layout);
		assertTrue(article().contains("<title>New phone announced</title>"));

		// The value is in seconds: "10" gives an alarm repeating every 10 × 1000 = 10000 ms.
		host.set("widget_auto_rotate", "10");
		ShadowAlarmManager.ScheduledAlarm rotate = alarm(AppWidgetService.AUTO_ROTATE);
		assertEquals(10000, rotate.getIntervalMs());
		// Each firing moves on by one headline: index 0 to 1.
		rotate.operation.send(); // the alarm goes off
		host.run();
		assertEquals("Gallery: hands-on photos", title(SMALL));
		rotate.operation.send();
		// Two more firings go 1 to 2 and then 2 back to 0, since there are three headlines. One
		// host.run handles both.
		rotate.operation.send();
		host.run();
		assertEquals("New phone announced", title(SMALL)); // wraps round
	}

	@Test
	public void smallWidgetFollowsItsSettings() throws Exception {
		StartApp.launch();
		place(NanopageAppWidgetProvider.class, SMALL);
		// Also waits for the fetch to end, because the preference changes below must start fresh
		// refreshes.
		host.settle(() -> "New phone announced".equals(title(SMALL)) && noFetchRunning());
		// The second headline is a picture story.
		tap(SMALL, R.id.next_button);
		tap(SMALL, R.id.news_layout); // a picture story opens in the picture viewer
		ViewImageActivity viewer = (ViewImageActivity) host.open(shadowOf(app).getNextStartedActivity());
		host.settle(() -> ((ImageView) viewer.findViewById(R.id.image)).getDrawable() != null
				&& ((ImageView) viewer.findViewById(R.id.image)).getDrawable().getIntrinsicWidth() == 48); // the served picture
		host.set("load_images", false);
		// With load_images off, the same story opens the headline list for site 296 instead of the
		// viewer.
		tap(SMALL, R.id.news_layout); // a picture story opens as the site's headline list
		Intent list = shadowOf(app).getNextStartedActivity();
		assertEquals(NanopageReaderActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("296", list.getStringExtra("site_id"));

		host.set("widget_site", "343");
		// Changing the site refetches, and the first headline of site 343 replaces the old one.
		host.settle(() -> "Storm moves up the coast".equals(title(SMALL)));
		host.set("widget_update_period", "3");
		// The period is in hours: 3 × 3600 × 1000 = 10,800,000 ms.
		assertEquals(3 * 3600 * 1000L, alarm(AppWidgetService.NEWS_UPDATE).getIntervalMs());
		host.set("widget_skins", "pink");
		host.set("widget_alpha", 100);
		ImageView next = (ImageView) view(SMALL, R.id.next_button);
		assertEquals(R.drawable.widget_btn_next_pink_selector, shadowOf(next.getDrawable()).getCreatedFromResId());
		ImageView background = (ImageView) view(SMALL, R.id.widget_background);
		// Color.alpha takes the top byte (0–255) of the background pixel, so the widget_alpha
		// value of 100 shows up as 100.
		assertEquals(100, Color.alpha(((BitmapDrawable) background.getDrawable()).getBitmap().getPixel(10, 4)));
	}

	@Test
	public void mediumWidgetShowsMovesAndOpensItsOwnStory() throws Exception {
		StartApp.launch();
		place(NanopageAppWidgetProviderMedium.class, MEDIUM);
		host.settle(() -> "New phone announced".equals(title(MEDIUM)) && noFetchRunning());
		host.set("widget_site", "343");
		host.settle(() -> "Storm moves up the coast".equals(title(MEDIUM)));
		tap(MEDIUM, R.id.next_button);
		// The medium widget keeps its own index, so next moves it from the first story of site 343
		// to the second.
		assertEquals("Markets close higher", title(MEDIUM));
		assertEquals(View.VISIBLE, view(MEDIUM, R.id.prev_button).getVisibility());
		tap(MEDIUM, R.id.news_layout);
		// Opening uses the medium widget's current story, not the small widget's.
		assertTrue(article().contains("<title>Markets close higher</title>"));
		tap(MEDIUM, R.id.prev_button);
		assertEquals("Storm moves up the coast", title(MEDIUM));
	}

	@Test
	public void bothWidgetsRetryAfterAnErrorAndTheSmallOneIsRemovedCleanly() throws Exception {
		StartApp.launch();
		// Kept so the real proxy port can be restored in finally, even if a settle fails.
		String port = System.getProperty("http.proxyPort");
		try {
			System.setProperty("http.proxyPort", "1"); // no connection
			place(NanopageAppWidgetProvider.class, SMALL);
			place(NanopageAppWidgetProviderMedium.class, MEDIUM);
			// Waits for both widgets to show errors and for the fetch to end, so the retry below
			// is not dropped.
			host.settle(() -> shown(SMALL, R.id.errors_layout) && shown(MEDIUM, R.id.errors_layout) && noFetchRunning());
			tap(SMALL, R.id.retry_button);
			// A retry while still offline ends on the error layout again.
			host.settle(() -> shown(SMALL, R.id.errors_layout) && noFetchRunning());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		tap(MEDIUM, R.id.retry_button);
		// One retry from the medium widget, now online, fills both widgets with the first
		// headline.
		host.settle(() -> "New phone announced".equals(title(SMALL)) && "New phone announced".equals(title(MEDIUM)));

		// Sent when the provider's last widget goes; the checks below expect the service stopped
		// and the update alarm cancelled.
		new NanopageAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertEquals(AppWidgetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(null, alarm(AppWidgetService.NEWS_UPDATE));
		SharedPreferences cache = app.getSharedPreferences("nanopage_cache", 0);
		assertFalse(cache.contains("widget_site_page"));
		// The -1 default tells a missing key apart from a stored 0, so this proves the index was
		// written back as 0 rather than removed.
		assertEquals(0, cache.getInt("widget_small_index", -1));
	}
}

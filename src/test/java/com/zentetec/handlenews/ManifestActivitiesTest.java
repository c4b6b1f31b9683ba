/*
 * Drives the app through every activity its manifest declares, under Robolectric, and checks that
 * the opened set equals the declared set. One test launches the app, then opens each screen either
 * directly, with the extras its callers pass, or by clicking through from a screen opened earlier.
 * open builds and resumes a screen and calls settle, which drains the main looper and collects the
 * intents started meanwhile; after runs an action first and returns what settle collected.
 * System.err is redirected into mErr for the whole test, with WatchDog records printed there too,
 * so a resource, inflate or cast error logged by any screen fails the next open.
 */
package com.zentetec.handlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.dorterix.nanopage.watch.WatchDog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens every activity of the manifest with the extras its callers pass, after the app has made
 * the data they need (sites, pages, a weibo account), and finds its views in place: no missing
 * resource, wrong view class or inflate error, thrown or swallowed by the screen's own handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestActivitiesTest {

	/**
	 * Matched anywhere in the captured stream; mErr is never cleared, so one such error fails
	 * every later open too, naming whichever screen is being opened then.
	 */
	private static final Pattern RESOURCE_ERROR = Pattern.compile(".*(Resources\\$NotFoundException|InflateException|ClassCastException).*");

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Receives everything written to System.err during the test, including the WatchDog records
	 * the test routes there.
	 */
	private final ByteArrayOutputStream mErr = new ByteArrayOutputStream();
	/**
	 * Class names of the screens that passed every check in open; compared at the end with the
	 * package manager's declared names.
	 */
	private final TreeSet<String> mOpened = new TreeSet<String>();
	/**
	 * Replaced by each open with the intents its screen started, so the assertion right after the
	 * launcher opens reads what the launcher started.
	 */
	private List<Intent> mStarted = new ArrayList<Intent>();

	@Test
	public void everyManifestActivityOpensWithItsCallersExtras() throws Exception {
		// Runs before stderr is captured, so errors from this launch are not matched; the returned
		// grid is kept to open its first block later.
		final NanopageSitesActivity sites = (NanopageSitesActivity) StartApp.launch();
		PrintStream err = System.err;
		// Autoflush puts each println into mErr at once, so the check in open sees messages
		// written just before it.
		System.setErr(new PrintStream(mErr, true));
		// Routes WatchDog records into the captured stream; the finally block puts back the app's
		// own saver.
		WatchDog.getInstance().setSaver(data -> System.err.println(data.getFormattedData()));
		try {
			// The launch intent resolves to StartupActivity, which open expects to finish; its
			// first started intent must be the sites screen.
			open(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()), R.id.init_text);
			assertEquals(NanopageSitesActivity.class.getName(), mStarted.get(0).getComponent().getClassName());
			open(intent(NanopageMainActivity.class), R.id.init_text);
			// Each row pairs a screen's intent, carrying the extras its callers pass, with a view
			// id that must exist once the screen is up.
			Object[][] screens = {
					{ intent(NanopageSitesActivity.class), R.id.sites },
					{ intent(NanopageMoreSitesActivity.class).putExtra("lang", PreferencesStore.preferLocale), R.id.default_links },
					{ intent(NanopageOfflineSitesActivity.class).putExtra("is_from_start", false), R.id.default_links },
					{ intent(NanopagePreferenceActivity.class), android.R.id.list },
					{ intent(NanopagePreferenceActivity.class).putExtra("which", 1), android.R.id.list },
					{ intent(NanopagePreferenceActivity.class).putExtra("which", 2), android.R.id.list },
					{ intent(NanopageTrafficCounterActivity.class), R.id.traffic_counter },
					{ intent(ChooseStocksActivity.class), R.id.added_stocks },
			};
			for (Object[] screen : screens)
				open((Intent) screen[0], (Integer) screen[1]);

			// the reader of the first favourite, then each of its headlines: an article and an image set
			final ListView headlines = (ListView) open(after(() -> sites.openBlock(0)).get(0), R.id.headlines).findViewById(R.id.headlines);
			// Each headline click may start one screen or none; every started intent is opened,
			// expecting the image view for ViewImageActivity and the flipper for any other screen.
			for (int i = 0; i < headlines.getAdapter().getCount(); i++) {
				// Copied to a final local because the lambda cannot capture the changing loop
				// counter.
				final int position = i;
				for (Intent intent : after(() -> headlines.performItemClick(null, position, headlines.getItemIdAtPosition(position))))
					open(intent, intent.getComponent().getClassName().equals(ViewImageActivity.class.getName()) ? R.id.image : R.id.flipper);
			}

			open(intent(HistoryActivity.class), R.id.historyitems);

			// binding an account, as the grid's weibo block asks, leads to the weibo tabs
			Activity bind = open(intent(BindWeiboActivity.class).putExtra("shoud_goto_sina_weibo", true), R.id.ok_btn);
			((EditText) bind.findViewById(R.id.weibo_user_edit)).setText("reader@example.com");
			((EditText) bind.findViewById(R.id.weibo_pass_edit)).setText("secret");
			// The fields are filled before the click so the bind screen goes on; get(0) throws an
			// index error if the click started nothing.
			final Activity tabs = open(after(() -> bind.findViewById(R.id.ok_btn).performClick()).get(0), R.id.main_radio);
			open(intent(SinaWeiboActivity.class).putExtra("timeline", 2), R.id.headlines);
			final ListView home = (ListView) open(intent(SinaWeiboActivity.class).putExtra("timeline", 1), R.id.headlines).findViewById(R.id.headlines);
			// Position 1 with id 1 is clicked; the first intent it starts must show the content
			// view.
			final Activity content = open(after(() -> home.performItemClick(null, 1, 1)).get(0), R.id.content);
			open(after(() -> content.findViewById(R.id.comment).performClick()).get(0), R.id.comment_list);
			open(intent(SinaWeiboMutedUsersActivity.class), R.id.headlines);
			// an article shared to weibo
			open(intent(WriteWeiboActivity.class).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Engadget")
					.putExtra(Intent.EXTRA_TEXT, "http://www.engadget.com/"), R.id.status_text);
			// The name extra is read from a string resource through the tabs activity.
			final Activity me = open(intent(SinaWeiboUserActivity.class).putExtra("name", tabs.getString(R.string.sina_weibo_spec_user)), R.id.weibo_user_layout);
			// Each of the three cells must start a screen with a headlines list.
			for (int cell : new int[] { R.id.weibo_cell_image, R.id.focus_cell_image, R.id.fav_cell_image })
				open(after(() -> me.findViewById(cell).performClick()).get(0), R.id.headlines);

			// Built from the package manager's activity list, so a screen declared but never
			// reached, or opened but not declared, fails the equality.
			TreeSet<String> declared = new TreeSet<String>();
			for (ActivityInfo info : mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), PackageManager.GET_ACTIVITIES).activities)
				declared.add(info.name);
			assertEquals(declared, mOpened);
		} finally {
			// Restored in finally so a failed assertion does not leave later tests writing into
			// mErr or into the replaced saver.
			System.setErr(err);
			WatchDog.getInstance().setSaver(WatchDataSaver.getInstance());
		}
	}

	private Intent intent(Class<? extends Activity> cls) {
		return new Intent(mApp, cls);
	}

	/** Creates, starts and resumes the screen, lets its work settle, and checks its view and the errors seen. */
	private Activity open(Intent intent, int view) throws Exception {
		String name = intent.getComponent().getClassName();
		// setup runs create, start, post-create, resume and visible on the screen named by the
		// intent's component.
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
		// Drains the starts made during setup, so each open sees only its own screen's started
		// intents.
		mStarted = settle();
		Matcher error = RESOURCE_ERROR.matcher(mErr.toString());
		if (error.find())
			fail(name + ": " + error.group());
		assertNotNull(name + " has no view " + view, activity.findViewById(view));
		// Only the launcher is allowed to finish itself, and only a non-launcher screen is
		// forbidden to start StartupActivity.
		boolean launcher = activity instanceof StartupActivity;
		assertEquals(name + " finished", launcher, activity.isFinishing());
		for (Intent started : mStarted)
			assertFalse(name + " went back to the start", !launcher && new ComponentName(mApp, StartupActivity.class).equals(started.getComponent()));
		mOpened.add(name);
		return activity;
	}

	private List<Intent> after(Runnable action) throws Exception {
		action.run();
		return settle();
	}

	/** Lets the app's threads and messages run; returns the activities started meanwhile. */
	private List<Intent> settle() throws Exception {
		// Ten rounds of idling the main looper then sleeping 100 ms give background threads about
		// a second to post results that a later idle runs.
		List<Intent> started = new ArrayList<Intent>();
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// Drains the started-activity queue, so each intent is returned once and the next settle
		// starts from empty.
		for (Intent next; (next = shadowOf(mApp).getNextStartedActivity()) != null;)
			started.add(next);
		return started;
	}
}

package com.zentetec.handlenews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorterix.nanopage.common.TrafficCounter;
import com.dorterix.nanopage.watch.WatchData;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The host's part of the start, run by the README's start command: the stand-in server, the app
 * from its manifest (Robolectric makes the Application), its launcher activity and the activities
 * it starts, until one starts no other; then what that screen shows, printed and saved as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private static StubServer sServer;

	@Test
	public void start() throws Exception {
		Activity screen = launch();
		System.out.println("== " + screen.getClass().getSimpleName() + " ==");
		View root = screen.getWindow().getDecorView();
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The stand-in server (one a JVM) set as proxy, storage mounted, then the launcher followed. */
	static Activity launch() throws Exception {
		if (sServer == null)
			sServer = StubServer.start(0).install();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return follow(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
	}

	/** What a new process holds: the app's statics back as at its start; stored data stays. */
	static void newProcess() {
		ReflectionHelpers.setStaticField(Utils.class, "sInited", false);
		ReflectionHelpers.setStaticField(NanopageSitesActivity.class, "isShowNetworkTrafficMenu", false);
		PreferencesStore.isConfigLoaded = false;
		PreferencesStore.isThemeCSSLoaded = false;
		FavoriteManager.getInstance().isInited = false;
		FeedSitesManager.getInstance().isInited = false;
		AppRuntime.webClient = null;
		AppRuntime.getInstance().registry.clear();
		WatchData.sNetworkMode = null;
		TrafficCounter.getInstance().turnOff();
		TrafficCounter.getInstance().clear();
		TestModeUtils.isTestMode = false;
	}

	/** Runs each activity the previous one starts, letting its threads and messages settle. */
	static Activity follow(Intent intent) throws Exception {
		Activity activity = null;
		while (intent != null) {
			activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
			for (int i = 0; i < 100 && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
		}
		return activity;
	}

	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}

/*
 * Launches the app under Robolectric through StartApp and checks that it lands on the sites grid,
 * filled from the server's favourites for the default locale.
 */
package com.zentetec.handlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherReachesSitesGridWithServerFavourites() throws Exception {
		Activity screen = StartApp.launch();
		assertTrue(screen instanceof NanopageSitesActivity);
		GridView grid = (GridView) screen.findViewById(R.id.sites);
		// en-US favourites of the stand-in's data, then the "more sites" block
		assertEquals(5, grid.getAdapter().getCount());
		// The first cell holds the first favourite, read from its site_name view.
		assertEquals("Engadget", ((TextView) grid.getChildAt(0).findViewById(R.id.site_name)).getText().toString());
	}
}

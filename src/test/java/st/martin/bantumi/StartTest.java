/*
 * Checks that the activity starts with a GLSurfaceView as its content and keeps level and num
 * across restarts. Stopping the activity writes both to its preferences. A new activity reads them
 * and writes them back unchanged.
 */
package st.martin.bantumi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsAndKeepsLevelAndNumAcrossRestarts() {
		ActivityController<BantumiActivity> first = Robolectric.buildActivity(BantumiActivity.class).setup();
		ViewGroup content = first.get().findViewById(android.R.id.content);
		// The GL surface must be the content's only view, at index 0.
		assertTrue(content.getChildAt(0) instanceof GLSurfaceView);
		first.stop();
		SharedPreferences prefs = first.get().getPreferences(Context.MODE_PRIVATE);
		// With no saved preferences, the first stop writes level 3 and num 4.
		assertEquals(3, prefs.getInt("level", -1));
		assertEquals(4, prefs.getInt("num", -1));

		// commit writes at once, so the next activity starts from 5 and 6.
		prefs.edit().putInt("level", 5).putInt("num", 6).commit();
		Robolectric.buildActivity(BantumiActivity.class).setup().stop();
		assertEquals(5, prefs.getInt("level", -1));
		assertEquals(6, prefs.getInt("num", -1));
	}
}

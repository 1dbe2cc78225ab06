/*
 * Single-device tests of the menu and a game against the computer, driven entirely through App.
 * They cover leaving from the menu, changing and saving settings, opening and dismissing the
 * multiplayer dialog, and leaving a running game with Back.
 */
package st.martin.bantumi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.view.KeyEvent.*;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	@Test
	public void exitFromTheMenuByBackOrByTouch() {
		new App().exitsOnBack();
		App app = new App();
		// y 360 falls in 330–390, the fifth menu line, which finishes the activity.
		app.touch(400, 360);
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void settingsChangedInTheMenuAreSavedWithinTheirRange() {
		App app = new App();
		app.key(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT,
				KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT);
		app.touch(400, 240);
		// Settings are written on stop, so it is called before the preferences are read.
		app.activity.onStop();
		SharedPreferences prefs = app.activity.getPreferences(Context.MODE_PRIVATE);
		assertEquals(1, prefs.getInt("level", -1));
		assertEquals(3, prefs.getInt("num", -1));
	}

	@Test
	public void multiplayerOpensItsDialogAndCancelComesBack() {
		App app = new App();
		app.touch(400, App.MULTIPLAYER_LINE);
		assertEquals("Multiplayer", app.title());
		app.click(DialogInterface.BUTTON_NEGATIVE);
		// The earlier touch put the menu's cursor on Multiplayer, so the center key opens the
		// dialog again.
		app.key(KEYCODE_DPAD_CENTER);
		assertTrue(app.dialog().isShowing());
		app.dialog().cancel();
		app.frame();
		app.exitsOnBack();
	}

	@Test
	public void aGameAgainstTheComputerIsPlayedAndLeft() throws Exception {
		App app = new App();
		// Center on the first menu line starts a game against the computer; (350, 290) is the
		// player's pit 2.
		app.key(KEYCODE_DPAD_CENTER);
		app.touch(350, 290);
		app.key(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
		// The sleep gives the computer time for its reply before the next frame.
		Thread.sleep(700);
		app.frame();
		app.key(KEYCODE_BACK);
		// Back in a game only returns to the menu; a second Back exits.
		assertFalse(app.activity.shouldExit());
		app.exitsOnBack();
	}
}

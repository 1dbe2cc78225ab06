/*
 * Test harness that plays a BantumiActivity under Robolectric without a real GL thread: it builds
 * the activity and its own renderer, then steps the app one frame at a time. Every key, touch or
 * dialog click is followed by a frame, so the state a test checks has already been rendered and
 * dispatched. Frames idle the main looper on both sides of the draw, which moves work between the
 * UI thread and the renderer. until() polls with a deadline for results that come from the app's
 * network threads.
 */
package st.martin.bantumi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Drives a BantumiActivity as its user and the GL thread would: keys, touches, frames, dialogs.
 * The surface is 800x480: the menu's lines start at y 90, 60 pixels each; the player's pit i is
 * at (150 + 100 i, 290).
 */
class App {
	static final int MULTIPLAYER_LINE = 180;
	final BantumiActivity activity = Robolectric.buildActivity(BantumiActivity.class).setup().get();
	final BantumiRenderer renderer = new BantumiRenderer(activity);

	App() {
		// The renderer is called directly with no GL context, so the surface has to be created and
		// sized before the first frame can map touches to the 800x480 layout.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 800, 480);
		frame();
	}

	void key(int... codes) {
		for(int code : codes) {
			activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
			frame();
		}
	}

	void touch(int x, int y) {
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		frame();
	}

	void frame() {
		// Idling first runs anything the activity posted before the draw, and idling again runs
		// what the frame posted back, such as a dialog, before the test looks.
		shadowOf(Looper.getMainLooper()).idle();
		renderer.onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	String title() {
		return String.valueOf(shadowOf(dialog()).getTitle());
	}

	void click(int button) {
		dialog().getButton(button).performClick();
		frame();
	}

	interface Check {
		boolean done() throws Exception;
	}

	/** Draws frames, doing step before each, until what another thread does is seen. */
	void until(Runnable step, Check check) throws Exception {
		// The check gets five seconds; the assertion then fails the test instead of letting it
		// hang.
		long end = System.currentTimeMillis() + 5000;
		while(!check.done()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			step.run();
			// The short sleep gives the other thread time to act before the next frame.
			Thread.sleep(10);
			frame();
		}
	}

	/** The warning comes, with message in its text, and Ok closes it. */
	void warns(String message) throws Exception {
		until(() -> {}, () -> title().equals("Warning"));
		assertTrue(shadowOf(dialog()).getMessage().toString().contains(message));
		click(DialogInterface.BUTTON_NEGATIVE);
	}

	/** Back in the menu: Back exits, and the renderer finishes the activity. */
	void exitsOnBack() {
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.shouldExit() && activity.isFinishing());
	}
}

/*
 * TCP multiplayer tests in which the test itself plays the peer over localhost sockets. open()
 * fills in the host or join dialogs with a chosen port. The test then checks the bytes the app
 * sends: first the seeds per pit from the host, then one pit index per move. Failure cases check
 * the warnings and that a cancelled host stops listening on its port.
 */
package st.martin.bantumi;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TcpTest {
	/**
	 * Binding port 0 makes the system pick a free port, which is released again when the socket
	 * closes.
	 */
	private static int freePort() throws IOException {
		try(ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * The port can be bound only if no one, including the app's listener, holds it.
	 */
	private static boolean free(int port) {
		try(ServerSocket socket = new ServerSocket(port)) {
			return true;
		} catch(IOException e) {
			return false;
		}
	}

	/** Multiplayer, TCP/IP, then Host or Join with port typed in and the host name that the dialog shows. */
	private static App open(App app, boolean host, Object port) {
		// The join dialog shows this saved host name, so a join connects to localhost.
		app.activity.getPreferences(Context.MODE_PRIVATE).edit().putString("join_host", "localhost").commit();
		app.touch(400, App.MULTIPLAYER_LINE);
		app.click(BUTTON_POSITIVE);
		assertEquals("TCP/IP game", app.title());
		app.click(host ? BUTTON_POSITIVE : BUTTON_NEUTRAL);
		// The port field is the last child of the dialog's layout.
		LinearLayout fields = (LinearLayout)shadowOf(app.dialog()).getView();
		((EditText)fields.getChildAt(fields.getChildCount() - 1)).setText(port.toString());
		app.click(BUTTON_POSITIVE);
		return app;
	}

	private static Socket connect(int port) throws InterruptedException {
		// The host's listener opens on another thread, so connecting is retried every 10 ms,
		// giving up after 500 tries, about five seconds.
		for(int tries = 0; ; tries++) {
			try {
				Socket socket = new Socket("localhost", port);
				// Reads time out after five seconds instead of blocking the test.
				socket.setSoTimeout(5000);
				return socket;
			} catch(IOException e) {
				assertTrue(tries < 500);
				Thread.sleep(10);
			}
		}
	}

	@Test
	public void hostSendsTheSeedsMovesFirstAndWarnsWhenThePeerLeaves() throws Exception {
		int port = freePort();
		App app = open(new App(), true, port);
		assertEquals("Waiting", app.title());
		Socket peer = connect(port);
		InputStream in = peer.getInputStream();
		app.until(() -> {}, () -> !app.dialog().isShowing());
		assertEquals(4, in.read());
		// Pit 0 is at x 150, so the byte sent is 0.
		app.touch(150, 290);	// pit 0: 4 seeds to pits 1-4, the peer's turn
		assertEquals(0, in.read());
		// x 650 is pit 5.
		app.touch(650, 290);	// not the host's turn: nothing is sent
		// The peer answers with its pit 0.
		peer.getOutputStream().write(0);
		app.key(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT);
		// Three lefts bring the cursor to pit 2; center is repeated until the peer's move has been
		// played and the app sends.
		app.until(() -> app.key(KEYCODE_DPAD_CENTER), () -> in.available() > 0);
		assertEquals(2, in.read());
		peer.close();
		app.warns("The connection was closed.");
		app.exitsOnBack();
	}

	@Test
	public void joinGetsTheSeedsAndTheHostsMoveThenLeavesWithBack() throws Exception {
		// The test listens as the host here, on a port the system picked.
		try(ServerSocket server = new ServerSocket(0)) {
			App app = open(new App(), false, server.getLocalPort());
			assertEquals("Connecting", app.title());
			Socket peer = server.accept();
			peer.setSoTimeout(5000);
			InputStream in = peer.getInputStream();
			peer.getOutputStream().write(new byte[] { 3, 2 });	// 3 seeds a pit, then the host's pit 2
			// The touch is repeated until the host's move has been played and the join is allowed
			// to move pit 0.
			app.until(() -> app.touch(150, 290), () -> in.available() > 0);
			assertEquals(0, in.read());
			app.key(KEYCODE_BACK);
			// Back must close the app's socket, which the peer sees as end of stream, -1.
			assertEquals(-1, in.read());
			app.frame();
			assertFalse(app.dialog().isShowing());
			app.exitsOnBack();
		}
	}

	@Test
	public void aPortThatIsNoNumberOrARefusedJoinWarnsAndCancelledWaitingStopsListening() throws Exception {
		// Robolectric prepares a kept dialog only once, so each warning's text is read on a new activity.
		App app = open(new App(), true, "");
		app.warns("NumberFormatException");
		app.exitsOnBack();
		// 99999999999 is too large for an int.
		app = open(new App(), false, "99999999999");
		app.warns("NumberFormatException");
		app.exitsOnBack();

		// Nothing listens on a port that was just released, so the join is refused.
		app = open(new App(), false, freePort());
		app.warns("refused");

		int port = freePort();
		open(app, true, port);
		// Wait until the app holds the port; cancelling the waiting dialog must release it again.
		app.until(() -> {}, () -> !free(port));
		app.dialog().cancel();
		app.until(() -> {}, () -> free(port));
		assertFalse(app.dialog().isShowing());
		app.exitsOnBack();
	}
}

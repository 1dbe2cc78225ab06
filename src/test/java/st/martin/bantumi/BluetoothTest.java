/*
 * Bluetooth multiplayer tests that stand in for the system and the peer device. They answer the
 * app's enable and discoverable requests through the shadow activity and fake connections with
 * Robolectric's shadow sockets. The test then reads the app's outgoing bytes and feeds its
 * incoming ones. On the wire the host first sends the number of seeds per pit, and after that each
 * move is one byte holding the pit index.
 */
package st.martin.bantumi;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListAdapter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
	/**
	 * The join test asks the found device for a socket with this UUID and uses that socket's
	 * streams as the peer's side of the app's connection.
	 */
	private static final UUID SERVICE = UUID.fromString("10273929-0000-1000-8000-00805F9B34FB");
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	/** Multiplayer, Bluetooth, then Host or Join. */
	private static App open(App app, boolean host) {
		app.touch(400, App.MULTIPLAYER_LINE);
		app.click(BUTTON_NEUTRAL);
		assertEquals("Bluetooth game", app.title());
		app.click(host ? BUTTON_POSITIVE : BUTTON_NEUTRAL);
		return app;
	}

	/** Answers the app's next request to enable Bluetooth or be discoverable. */
	private static void answer(App app, String action, int result) {
		// The next activity the app started for a result must carry the expected action; feeding
		// back the result plays the user's choice in the system prompt.
		IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
		assertEquals(action, request.intent.getAction());
		shadowOf(app.activity).receiveResult(request.intent, result, null);
		app.frame();
	}

	private void broadcast(App app, String action, BluetoothDevice device) {
		app.activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		app.frame();
	}

	@Test
	public void hostWaitsForADeviceSendsTheSeedsAndMovesFirstUntilTheLinkDrops() throws Exception {
		shadowOf(adapter).setEnabled(true);
		App app = open(new App(), true);
		// For a discoverable request the result code is the granted duration in seconds, so 300
		// means the user accepted.
		answer(app, BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, 300);
		assertEquals("Waiting", app.title());
		// The host's listening server socket is only reachable by reflection, and a device can be
		// made to connect only through it.
		Object thread = ReflectionHelpers.getField(app.activity, "mConnectionThread");
		BluetoothServerSocket server = ReflectionHelpers.getField(thread, "mServerSocket");
		BluetoothSocket socket = shadowOf(server).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:01"));
		// Whatever the app writes to the accepted socket arrives in this sink.
		InputStream in = shadowOf(socket).getOutputStreamSink();
		app.until(() -> {}, () -> in.available() > 0);
		assertFalse(app.dialog().isShowing());
		// The first byte is the seed count per pit, 4 here.
		assertEquals(4, in.read());
		app.touch(150, 290);
		// A touch on the player's pit 0 is sent as the single byte 0.
		assertEquals(0, in.read());
		// Closing the feeder ends the app's input stream, which must raise the closed-connection
		// warning.
		shadowOf(socket).getInputStreamFeeder().close();
		app.warns("The connection was closed.");
		app.exitsOnBack();
	}

	@Test
	public void joinChoosesFromBondedAndFoundDevicesThenGetsTheSeedsAndTheHostsMove() throws Exception {
		BluetoothDevice bonded = adapter.getRemoteDevice("00:11:22:33:44:02");
		BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:03");
		shadowOf(bonded).setName("Bonded");
		shadowOf(adapter).setBondedDevices(Set.of(bonded));
		App app = open(new App(), false);
		// Bluetooth is switched on only after opening, so the app has already asked to enable it.
		shadowOf(adapter).setEnabled(true);
		answer(app, BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_OK);
		assertEquals("Choose a device", app.title());
		Button scan = app.dialog().findViewById(R.id.scan_button);
		scan.performClick();
		assertTrue(adapter.isDiscovering());
		broadcast(app, BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
		assertEquals("Stop scan", scan.getText().toString());
		// Found twice, then the bonded device found again: the list must still hold only two
		// entries, the bonded one first by name and the unnamed found one by its address string.
		broadcast(app, BluetoothDevice.ACTION_FOUND, found);
		broadcast(app, BluetoothDevice.ACTION_FOUND, found);
		broadcast(app, BluetoothDevice.ACTION_FOUND, bonded);
		ListAdapter list = app.dialog().getListView().getAdapter();
		assertEquals(2, list.getCount());
		assertEquals("Bonded", list.getItem(0).toString());
		assertEquals(found.toString(), list.getItem(1).toString());
		scan.performClick();
		assertFalse(adapter.isDiscovering());
		broadcast(app, BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		assertEquals("Scan", scan.getText().toString());

		// Item 1 is the found device, so the app connects to it.
		shadowOf(app.dialog()).clickOnItem(1);
		app.frame();
		BluetoothSocket socket = found.createRfcommSocketToServiceRecord(SERVICE);
		InputStream in = shadowOf(socket).getOutputStreamSink();
		OutputStream peer = shadowOf(socket).getInputStreamFeeder();
		app.until(() -> {}, () -> !app.dialog().isShowing());
		peer.write(new byte[] { 4, 0 });	// 4 seeds a pit, then the host's pit 0
		peer.flush();
		// The center key is repeated until a byte goes out, because it only takes effect once the
		// host's move has been played; the two rights lead to pit 2.
		app.key(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT);
		app.until(() -> app.key(KEYCODE_DPAD_CENTER), () -> in.available() > 0);
		assertEquals(2, in.read());
		// Back during a game must close the connection and return to the menu with no dialog
		// showing.
		app.key(KEYCODE_BACK);
		app.frame();
		assertFalse(app.dialog().isShowing());
		app.exitsOnBack();
	}

	@Test
	public void refusingBluetoothOrDiscoveryComesBackToTheMenu() {
		// Bluetooth starts disabled, so the app asks to enable it; refusing must bring back the
		// menu, and the test opens the dialogs again.
		App app = open(new App(), true);
		answer(app, BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_CANCELED);
		open(app, true);
		shadowOf(adapter).setEnabled(true);
		answer(app, BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_OK);
		answer(app, BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, Activity.RESULT_CANCELED);
		assertFalse(app.dialog().isShowing());
		app.exitsOnBack();
	}
}

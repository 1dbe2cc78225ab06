/*
 * Wraps the default Bluetooth adapter for two-player setup: it makes sure Bluetooth is on, asks
 * for discoverability when hosting, and builds a ConnectionThread around either an RFCOMM server
 * socket or a client socket for the chosen device, both using the same service UUID. Requests go
 * to the system through startActivityForResult, and their outcomes come back through
 * onActivityResult, which runs the callback stored when the request was made.
 */
package st.martin.bantumi;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class BluetoothManager {
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_ENABLE_DISCOVERABLE = 2;
	BluetoothAdapter mAdapter;
	private Runnable mRunWhenBluetoothEnabled;
	private Runnable mRunWhenBluetoothEnabledFailed;
	private Runnable mRunWhenBluetoothDiscoverableFailed;
	private static final UUID mServiceUuid = UUID.fromString("10273929-0000-1000-8000-00805F9B34FB");
	
	public BluetoothManager() {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	public void turnOnBluetooth(Runnable ok, Runnable failed, Activity activity) {
		// A null adapter means the device has no Bluetooth, so the failure path runs at once.
		if(mAdapter == null) {
			failed.run();
		} else {
			if(!mAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				// Both callbacks are kept until the enable result arrives; only the one that runs
				// is cleared afterwards.
				mRunWhenBluetoothEnabled = ok;
				mRunWhenBluetoothEnabledFailed =  failed;
			} else {
				ok.run();
			}
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REQUEST_ENABLE_BT:
			if(resultCode == Activity.RESULT_CANCELED) {
				if(mRunWhenBluetoothEnabledFailed != null) {
					mRunWhenBluetoothEnabledFailed.run();
				}
				mRunWhenBluetoothEnabledFailed = null;
			} else if(resultCode == Activity.RESULT_OK) {
				if(mRunWhenBluetoothEnabled != null) {
					mRunWhenBluetoothEnabled.run();
				}
				mRunWhenBluetoothEnabled = null;
			}
			break;
		case REQUEST_ENABLE_DISCOVERABLE:
			if(resultCode == Activity.RESULT_CANCELED) {
				if(mRunWhenBluetoothDiscoverableFailed != null) {
					mRunWhenBluetoothDiscoverableFailed.run();
				}
				mRunWhenBluetoothDiscoverableFailed = null;
			}
			break;
		}
	}
	
	public ConnectionThread doBluetoothHost(Runnable failed, Activity activity, ConnectionManager manager) throws IOException {
		mRunWhenBluetoothDiscoverableFailed = failed;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		// Asks for 300 seconds of discoverability; the server socket is opened right away without
		// waiting for the user's answer, and failed runs only if that request is cancelled.
		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
		activity.startActivityForResult(discoverableIntent, REQUEST_ENABLE_DISCOVERABLE);
		BluetoothServerSocket serverSocket = adapter.listenUsingRfcommWithServiceRecord("Bantumi", mServiceUuid);
		return new ConnectionThread(manager, activity, serverSocket);
	}
	
	public ConnectionThread connectTo(BluetoothDevice dev, ConnectionManager manager, Context context) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Discovery is cancelled before connecting, because an ongoing scan slows the connection.
		adapter.cancelDiscovery();
		BluetoothSocket socket = dev.createRfcommSocketToServiceRecord(mServiceUuid);
		return new ConnectionThread(manager, context, socket);
	}
}

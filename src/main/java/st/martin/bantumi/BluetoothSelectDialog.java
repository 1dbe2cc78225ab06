/*
 * Builds a dialog that lists the phone's paired Bluetooth devices and adds any new ones found by a
 * scan, then reports the user's pick or cancellation to a BluetoothSelectListener. The constructor
 * assembles the list adapter, the dialog and a broadcast receiver, and it shares the device set
 * and scan button with that receiver. The receiver is registered when the object is created, and
 * onStop unregisters it. When the device has no Bluetooth adapter, none of this is built and
 * getDialog returns null.
 */
package st.martin.bantumi;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.util.HashSet;
import java.util.Set;

public class BluetoothSelectDialog {
    private BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private Activity mActivity;
    private BluetoothSelectListener mListener;
    private AlertDialog mDialog;
    private BroadcastReceiver mReceiver;
    private boolean mIsScanning;

    public BluetoothSelectDialog(final Activity activity, BluetoothSelectListener listener) {
        mActivity = activity;
        mListener = listener;

        if (mAdapter != null) {
            // The bonded devices are copied into a set that the discovery receiver also uses, so a
            // paired device found again by a scan is not listed twice.
            final Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>(mAdapter
                    .getBondedDevices());
            final BluetoothDeviceListAdapter adapter = new BluetoothDeviceListAdapter(activity,
                    android.R.layout.select_dialog_item);

            for (BluetoothDevice dev : devices) {
                adapter.add(new ListBluetoothDevice(dev));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(R.string.bluetooth_select_title).setAdapter(adapter,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The adapter's index matches the clicked row, so `which` gives back
                            // the wrapped device.
                            BluetoothDevice dev = adapter.getItem(which).mDevice;
                            // The dialog is closed before the listener runs, so the listener can
                            // open its own UI or start connecting without this dialog still
                            // showing.
                            mDialog.dismiss();
                            mListener.bluetoothDeviceSelected(dev);
                        }
                    }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    mListener.bluetoothSelectionCancelled();
                }
            });

            // The scan button comes from its own layout and is placed under the list as the
            // dialog's custom view.
            View buttonView = activity.getLayoutInflater().inflate(R.layout.scan_button, null);
            final Button scan = (Button) buttonView.findViewById(R.id.scan_button);

            scan.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleClick();
                }
            });

            builder.setView(buttonView);

            mDialog = builder.create();

            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    String action = intent.getAction();

                    // The discovery-state broadcasts are the only place that sets mIsScanning, so
                    // the flag and the button label (Scan or Cancel) always change together.
                    if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                        mIsScanning = true;
                        scan.setText(R.string.cancel_scan_button);
                    } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                        mIsScanning = false;
                        scan.setText(R.string.scan_button);
                    } else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                        BluetoothDevice dev = intent
                                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                        // New devices are matched against the shared set using BluetoothDevice
                        // equality, so repeated ACTION_FOUND broadcasts for the same device add
                        // only one row.
                        if (!devices.contains(dev)) {
                            devices.add(dev);
                            adapter.add(new ListBluetoothDevice(dev));
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

            // The receiver is registered with the activity here, and onStop must be called to
            // unregister it.
            activity.registerReceiver(mReceiver, filter);
        }
    }

    private void handleClick() {
        // The flag only changes when a broadcast arrives, so a second click before
        // ACTION_DISCOVERY_STARTED comes in calls startDiscovery again instead of cancelling.
        if (!mIsScanning) {
            mAdapter.startDiscovery();
        } else {
            mAdapter.cancelDiscovery();
        }
    }

    public void onStop() {
        mActivity.unregisterReceiver(mReceiver);
    }

    public AlertDialog getDialog() {
        return mDialog;
    }

    private static final class BluetoothDeviceListAdapter extends
            ArrayAdapter<ListBluetoothDevice> {
        public BluetoothDeviceListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }
    }

    public class ListBluetoothDevice {
        private BluetoothDevice mDevice;

        public ListBluetoothDevice(BluetoothDevice dev) {
            mDevice = dev;
        }

        /**
         * ArrayAdapter shows each row's toString, so this text is what the user sees: the device
         * name, or the device's own string form when the name is null or empty.
         */
        public String toString() {
            String name = mDevice.getName();

            if ((name == null) || (name.length() <= 0)) {
                return mDevice.toString();
            } else {
                return name;
            }
        }
    }
}

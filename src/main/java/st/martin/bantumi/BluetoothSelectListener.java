/*
 * Callback for the result of the Bluetooth device picker.
 */
package st.martin.bantumi;

import android.bluetooth.BluetoothDevice;

public interface BluetoothSelectListener {
    public void bluetoothDeviceSelected(BluetoothDevice dev);

    public void bluetoothSelectionCancelled();
}

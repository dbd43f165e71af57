package link.zhidou.free.talk.ble;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Device events from DeviceCtrlService, registered through MApp.getDeviceDelegate(). All but
 * onScanResult arrive on the main thread.
 */
public interface OnDeviceStateCallback {

    void onConnectDevice(BluetoothDevice device);

    void onConnectTimeout(BluetoothDevice device);

    void onDeviceConnected(String type, BluetoothDevice device);

    void onDeviceDisConnected(String type, BluetoothDevice device);

    /**
     * @param realData the command this frame answers, or null
     */
    void onDeviceMessage(String type, BluetoothDevice device, UUID service, UUID characteristic, byte[] data, byte[] realData);

    void onDeviceNotFound(String type, Cause cause);

    /**
     * Called on the scanning thread; true lets the device be connected.
     */
    boolean onScanResult(BluetoothDevice device);

    void onScanStart();

    void onScanStop();

    void onSendCmdFailed(String type, BluetoothDevice device, UUID service, UUID characteristic, byte[] data);

    default void onDeviceKeyDown(String type, int keyCode) {
    }

    default void onDeviceKeyUp(String type, int keyCode) {
    }
}

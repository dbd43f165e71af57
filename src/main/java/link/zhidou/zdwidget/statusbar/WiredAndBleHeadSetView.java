/*
 * Checks for a headset in two steps. On Android M and later it scans the audio outputs for wired,
 * USB or Bluetooth types; before M it asks isWiredHeadsetOn. If that finds nothing, it asks the
 * Bluetooth adapter whether the HEADSET or A2DP profile is connected. On Android 12 and later,
 * without BLUETOOTH_CONNECT, the second step is skipped and the answer is false.
 */
package link.zhidou.zdwidget.statusbar;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

/**
 * Whether a headset is there: a wired (or USB) one among the audio outputs, or a connected
 * Bluetooth headset / A2DP device.
 */
public class WiredAndBleHeadSetView {

    public static boolean hasHeadset(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The first matching output returns true; other types, such as the built-in speaker,
            // are passed over.
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                switch (device.getType()) {
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                    case AudioDeviceInfo.TYPE_USB_HEADSET:
                    case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                    case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                        return true;
                    default:
                        break;
                }
            }
        } else if (audioManager.isWiredHeadsetOn()) {
            return true;
        }
        // reading Bluetooth profile states needs BLUETOOTH_CONNECT from Android 12 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // Here false only means the audio check found nothing; Bluetooth state was not read.
            return false;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        // A missing or disabled adapter counts as no Bluetooth headset.
        return adapter != null && adapter.isEnabled()
                && (adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                || adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED);
    }
}

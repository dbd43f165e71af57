/*
 * Manages a single BLE accessory of type TYPE_KB: finds a device whose name matches
 * KB_DEVICE_NAMES, either among bonded devices or by LE scan, bonds it if needed, opens a GATT
 * connection, enables notifications and reads its version strings. Search, connect, timeout and
 * command-send steps run as messages on one HandlerThread through WorkCallback. GATT callbacks,
 * scan callbacks and MBltStateReceiver feed back into that handler, mostly to schedule a new
 * search after failures or disconnects. mKbDevice, mKbBltGatt and mIsKbGattServiceFounded together
 * decide whether the device counts as connected. Events go to the DeviceCtrlServiceBinder, and
 * outgoing writes pass through a throttled FIFO queue.
 */
package link.zhidou.free.talk.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import link.zhidou.app.base.BaseApp;
import link.zhidou.zdlibrary.compat.ReceiverCompat;
import link.zhidou.zdlibrary.process.ProcessUtil;
import link.zhidou.zdlibrary.string.StringUtil;

import androidx.core.content.ContextCompat;

/**
 * 蓝牙设备管理
 */
public class DeviceManager implements IBltDeviceMgrLogTool {

    private static final boolean hasCrossAppFunction = true;
    // FreeTalk
    public static final String[] KB_DEVICE_NAMES = {
            "DOU VOICE", "S20"
    };
    /**
     * Standard HID-over-GATT service UUID; within this class it is used only as one of the LE scan
     * filters.
     */
    public static final UUID KB_UUID_HID_SERVICE = UUID.fromString("00001812-0000-1000-8000-00805F9B34FB");
    /**
     * Vendor service that holds the notify, write and voice characteristics below; finding it
     * during discovery is what marks the device usable.
     */
    public static final UUID KB_UUID_SERVICE = UUID.fromString("0000AB00-0000-1000-8000-00805F9B34FB");
    public static final UUID KB_UUID_CHARACTERISTIC_NOTIFY = UUID.fromString("0000AB02-0000-1000-8000-00805F9B34FB");
    public static final UUID KB_UUID_CHARACTERISTIC_WRITE = UUID.fromString("0000AB01-0000-1000-8000-00805F9B34FB");
    public static final UUID KB_UUID_CHARACTERISTIC_VOICE_NOTIFY = UUID.fromString("0000AB04-0000-1000-8000-00805F9B34FB");
    public static final UUID KB_UUID_CHARACTERISTIC_VOICE_RESPONSE_WRITE = UUID.fromString("0000AB03-0000-1000-8000-00805F9B34FB");
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it asks the peripheral to send notifications, which setCharacteristicNotification alone
     * only enables on the local side.
     */
    public static final UUID KB_UUID_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    public static final UUID KB_UUID_CHARACTERISTIC_BATTERY_LEVEL = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
    public static final UUID KB_UUID_CHARACTERISTIC_BATTERY_STATE = UUID.fromString("00002A1A-0000-1000-8000-00805F9B34FB");
    /**
     * The hardware and software version strings are read from KB_UUID_SERVICE_DEVICE_INFOS after
     * discovery and stored per device address.
     */
    public static final UUID KB_UUID_CHARACTERISTIC_HARDWARE_VERSION = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    public static final UUID KB_UUID_CHARACTERISTIC_SOFTWARE_VERSION = UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB");
    public static final UUID KB_UUID_CHARACTERISTIC_MODE_NUMBER = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    public static final UUID KB_UUID_SERVICE_DEVICE_INFOS = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");

    /**
     * Numeric type codes; the binder calls in this class take the string constants below instead,
     * TYPE_KB for device events and TYPE_ALL for not-found causes.
     */
    public static final int BS = 2;
    public static final int KB = 4;
    public static final int TWS = 1;

    public static final String TYPE_TWS = "tws";
    public static final String TYPE_BS = "bs";
    public static final String TYPE_KB = "kb";
    public static final String TYPE_ALL = "tws-bs-kb";

    /**
     * Message codes for mWorkHandler; WorkCallback removes pending copies of a code before
     * handling it, so several posts of the same code made before it runs collapse into one run.
     */
    private static final int MSG_SEARCH_BLE_DEVICE = 1;
    private static final int MSG_SEARCH_BLE_DEVICE_TIMEOUT = 200;
    private static final int MSG_CONNECT_KB_GATT = 5;
    private static final int MSG_CONNECT_GATT_KB_TIMEOUT = 6;

    /**
     * Posted to send the next queued command once SEND_INTERVAL has passed since the previous
     * send.
     */
    private static final int MSG_SEND_CMD = 100;
    private static final int MSG_READ_CHARACTERISTIC = 120;

    private BluetoothAdapter mBltAdapter;

    /**
     * Becomes true only at the end of successful notification setup in onServicesDiscovered; close
     * resets it.
     */
    private boolean mIsKbGattServiceFounded = false;

    /**
     * mKbBltGatt and mKbDevice are cleared together by close; connectKbGatt reuses an existing
     * mKbBltGatt through connect() when its address matches mKbDevice.
     */
    private BluetoothGatt mKbBltGatt;
    private BluetoothDevice mKbDevice;

    private Context mCxt;

    private MBltStateReceiver mBltStateReceiver;

    private HandlerThread mWorkThread;

    /**
     * Handler on mWorkThread, so search, connect, timeout and send steps run one at a time off the
     * threads that post them.
     */
    private Handler mWorkHandler;
    private DeviceCtrlService.DeviceCtrlServiceBinder mBinder;
    /**
     * Version maps keyed by device address, created on first successful read;
     * getCurrentDeviceVersion returns "" for any address not yet stored.
     */
    private Map<String, String> hardwareVersions = null;
    private Map<String, String> softwareVersions = null;
    /**
     * True while an LE scan is active; compareAndSet in start and stop pairs each start with at
     * most one stop, and the scan callbacks drop results that arrive after it is cleared.
     */
    private final AtomicBoolean mIsSearching = new AtomicBoolean(false);

    /**
     * Device for which createBond was requested; when ACTION_BOND_STATE_CHANGED reports it bonded,
     * the receiver connects to it. Explicit connects and direct connects reset it to null.
     */
    private BluetoothDevice connectIfBounded = null;

    public static final int BIT_MASK = 0xff;

    private final ScanCallback mBleScanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            log("mBleScanCallback onBatchScanResults");
            // Results are ignored when scanning has stopped, the batch is null or empty, or a
            // device is already fully connected.
            if (!mIsSearching.get() || results == null || results.isEmpty() || isKbRealConnected()) {
                return;
            }
            // mBinder is read once, so a release that sets it to null cannot change it between the
            // null check and the call.
            final DeviceCtrlService.DeviceCtrlServiceBinder binder = mBinder;
            for (ScanResult result : results) {
                log("mBleScanCallback onBatchScanResults device=" + getName(result.getDevice()) + " - " + result.getDevice().getAddress());
            }
            // Only the first device with a matching name that the binder accepts is connected, or
            // the first matching one when there is no binder; break keeps one batch from starting
            // several connects.
            for (ScanResult result : results) {
                BluetoothDevice dev = result.getDevice();
                if (isValidKbDevice(dev) && (binder == null || binder.notifyScanResult(dev))) {
                    connectDevice(dev, false);
                    break;
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            log("mBleScanCallback onScanFailed");
            if (!mIsSearching.get()) {
                return;
            }
            // The error code is turned into a readable name only for the log line below.
            String error = String.valueOf(errorCode);
            switch (errorCode) {
                case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                    error += " -> " + "SCAN_FAILED_ALREADY_STARTED";
                    break;
                case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    error += " -> " + "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
                    break;
                case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                    error += " -> " + "SCAN_FAILED_INTERNAL_ERROR";
                    break;
                case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                    error += " -> " + "SCAN_FAILED_FEATURE_UNSUPPORTED";
                    break;
                case ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                    error += " -> " + "SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES";
                    break;
                case ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY:
                    error += " -> " + "SCAN_FAILED_SCANNING_TOO_FREQUENTLY";
                    break;
                default:
                    error += " -> " + "UNKNOWN";
                    break;
            }
            log("mBleScanCallback onScanFailed " + error);
            // SCAN_FAILED_ALREADY_STARTED means a scan is still running, so nothing is restarted;
            // for every other code the scan is stopped and a new search is posted 10 seconds
            // later.
            if (errorCode != ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                //自动重试
                stopScanBleDevice();
                mWorkHandler.sendEmptyMessageDelayed(MSG_SEARCH_BLE_DEVICE, 10_000);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            log("mBleScanCallback onScanResult");
            if (!mIsSearching.get()) {
                return;
            }
            // Late results are ignored once a device is fully connected, so a second device cannot
            // replace the current one.
            if (isKbRealConnected()) {
                return;
            }
            BluetoothDevice dev = result.getDevice();
            final DeviceCtrlService.DeviceCtrlServiceBinder binder = mBinder;
            log("mBleScanCallback onScanResult device = " + getName(dev) + " - " + dev.getAddress());
            // The binder can veto a device: when notifyScanResult returns false, the scan goes on
            // without connecting.
            if (isValidKbDevice(dev) && (binder == null || binder.notifyScanResult(dev))) {
                connectDevice(dev, false);
            }
        }
    };
    /**
     * Counts re-reads of the software version made because it came back equal to the stored
     * hardware version; onServicesDiscovered resets it to 0 before each hardware read, and at most
     * two re-reads follow.
     */
    private int softwareRetryCount = 0;

    private final BluetoothGattCallback mKbGattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] payload = characteristic.getValue();
            // Notifications are dropped when no binder is attached or the payload is empty, so
            // nothing is queued for a listener that is not there.
            if (mBinder == null || payload == null || payload.length <= 0) {
                return;
            }
            // A copy is handed to the binder, so later changes to the characteristic's value do
            // not reach the array being processed.
            final byte[] data = Arrays.copyOf(payload, payload.length);
            log("onCharacteristicChanged data:" + StringUtil.toHexString(data, ", "));

            // A 7-byte payload with these header bytes is reported as a key press on keyCodeA:
            // down when byte 5 is 1, up for any other value. The message is still forwarded below
            // in both cases.
            if ((data[0] & 0xff) == 0xec && data.length == 7 && (data[3] & 0xff) == 0xa0) {
                if (data[5] == 1) {
                    mBinder.notifyDeviceKeyDown(TYPE_KB, DeviceConsts.KeyConsts.keyCodeA());
                } else {
                    mBinder.notifyDeviceKeyUp(TYPE_KB, DeviceConsts.KeyConsts.keyCodeA());
                }
            }

            // The reply is matched to its command by cmdUnique; remove returns the bytes stored by
            // sendCmd, or null if there are none, and drops the entry, so each reply uses up at
            // most one sent command.
            mBinder.notifyDeviceMessage(TYPE_KB, gatt.getDevice(), characteristic.getService().getUuid(),
                    characteristic.getUuid(), data, sentCommands.remove(CardRecorderCommand.cmdUnique(data)));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            log("onCharacteristicRead status=" + status);
            log("onCharacteristicRead " + characteristic.getUuid() + ", " + new String(characteristic.getValue()));
            // Reading the hardware version starts the software version read from this callback, so
            // the two reads run one after the other and never overlap on the single GATT
            // connection.
            if (characteristic.getUuid().equals
                    (KB_UUID_CHARACTERISTIC_HARDWARE_VERSION)) {
                BluetoothGattService gattService = gatt.getService(KB_UUID_SERVICE_DEVICE_INFOS);
                if (gattService != null) {
                    final BluetoothGattCharacteristic gattCharacteristic =
                            gattService.getCharacteristic(KB_UUID_CHARACTERISTIC_SOFTWARE_VERSION);
                    if (gattCharacteristic != null)
                        gatt.readCharacteristic(gattCharacteristic);
                }
                try {
                    // Values are decoded with the platform default charset. Any exception in
                    // storing them is swallowed, which leaves the maps unchanged for that read.
                    String hardwareVersion = new String(characteristic.getValue());
                    hardwareVersions = hardwareVersions == null ? new HashMap<>() : hardwareVersions;
                    hardwareVersions.put(gatt.getDevice().getAddress(), hardwareVersion);
                } catch (Exception e) {

                }

            } else if (characteristic.getUuid().equals(KB_UUID_CHARACTERISTIC_SOFTWARE_VERSION)) {
                try {
                    final String software = new String(characteristic.getValue());
                    softwareVersions = softwareVersions == null ? new HashMap<>() : softwareVersions;
                    // If the software string equals this address's stored hardware string, it is
                    // read again while softwareRetryCount is 1 or 2. For example, three equal
                    // reads give counts 1 and 2, which re-read, then 3, which does not. The latest
                    // value is stored either way.
                    if (software.equals(hardwareVersions == null ? "" : hardwareVersions.get(gatt.getDevice().getAddress()))) {
                        softwareRetryCount++;
                        if (softwareRetryCount <= 2) {
                            final BluetoothGattService gattService = gatt.getService(KB_UUID_SERVICE_DEVICE_INFOS);
                            if (gattService != null) {
                                final BluetoothGattCharacteristic gattCharacteristic =
                                        gattService.getCharacteristic(KB_UUID_CHARACTERISTIC_SOFTWARE_VERSION);
                                if (gattCharacteristic != null)
                                    gatt.readCharacteristic(gattCharacteristic);
                            }
                        }
                    }
                    softwareVersions.put(gatt.getDevice().getAddress(), software);
                } catch (Exception e) {

                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A finished write clears prevSendTime, so the next queued command goes out at once
            // instead of waiting out SEND_INTERVAL; the queue moves on both write completions and
            // the MSG_SEND_CMD timer.
            prevSendTime = 0L;
            dequeueAndSendOneCommand();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Without BLUETOOTH_CONNECT on Android 12 and later, discovery is not started; the
                // pending MSG_CONNECT_GATT_KB_TIMEOUT then closes the connection and searches
                // again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat
                        .checkSelfPermission(mCxt, Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // 连接成功后请求 MTU
                gatt.requestMtu(0x100);

                boolean ret = gatt.discoverServices();
                log("onConnectionStateChange STATE_CONNECTED ret = " + ret);
                // If discovery cannot be started, the connection is dropped and a new search
                // follows after SEARCH_INTERVAL, which is 2 seconds.
                if (!ret) {
                    close();
                    //自动重试
                    mWorkHandler.sendEmptyMessageDelayed(MSG_SEARCH_BLE_DEVICE, SEARCH_INTERVAL);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                log("onConnectionStateChange STATE_DISCONNECTED");
                // Only a link that had finished setup is closed, reported and retried here; a drop
                // during setup is left to MSG_CONNECT_GATT_KB_TIMEOUT.
                if (isKbRealConnected()) {
                    close();
                    notifyDeviceConnectionStateChanged(TYPE_KB, isKbRealConnected());
                    //自动重试
                    mWorkHandler.sendEmptyMessageDelayed(MSG_SEARCH_BLE_DEVICE, SEARCH_INTERVAL);
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            log("onMtuChanged status : " + status + ", mtu: " + mtu);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Discovery has answered, so the 10-second connect timeout is cancelled whatever the
            // status is.
            mWorkHandler.removeMessages(MSG_CONNECT_GATT_KB_TIMEOUT);

            log("onServicesDiscovered received: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Starts the chained hardware-then-software version reads handled in
                // onCharacteristicRead.
                BluetoothGattService gattService = gatt.getService(KB_UUID_SERVICE_DEVICE_INFOS);
                if (gattService != null) {
                    final BluetoothGattCharacteristic gattCharacteristic =
                            gattService.getCharacteristic(KB_UUID_CHARACTERISTIC_HARDWARE_VERSION);
                    if (gattCharacteristic != null) {
                        softwareRetryCount = 0;
                        gatt.readCharacteristic(gattCharacteristic);
                    }
                }
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                            || ContextCompat.checkSelfPermission(mCxt,
                            Manifest.permission.BLUETOOTH_CONNECT)
                            == PackageManager.PERMISSION_GRANTED) {
                        // Both notify characteristics, AB02 and AB04, are enabled locally and
                        // through their descriptors; the vendor service must be present for the
                        // device to count as connected.
                        gattService = mKbBltGatt.getService(KB_UUID_SERVICE);
                        if (gattService != null) {
                            // 开启 AB02 的notification
                            BluetoothGattCharacteristic notifyCharacteristic =
                                    gattService.getCharacteristic(KB_UUID_CHARACTERISTIC_NOTIFY);
                            log("onServicesDiscovered set AB02 notify");
                            boolean ret = mKbBltGatt.setCharacteristicNotification(notifyCharacteristic, true);
                            log("onServicesDiscovered AB02 ret: " + ret);
                            BluetoothGattDescriptor descriptor =
                                    notifyCharacteristic.getDescriptor(KB_UUID_DESCRIPTOR);
                            if (descriptor != null) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                ret = mKbBltGatt.writeDescriptor(descriptor);
                                log("onServicesDiscovered descriptor setValue ret: " + ret);
                            }

                            notifyCharacteristic =
                                    gattService.getCharacteristic(KB_UUID_CHARACTERISTIC_VOICE_NOTIFY);
                            ret = mKbBltGatt.setCharacteristicNotification(notifyCharacteristic, true);
                            log("onServicesDiscovered AB04 ret: " + ret);
                            descriptor = notifyCharacteristic.getDescriptor(KB_UUID_DESCRIPTOR);
                            if (descriptor != null) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                ret = mKbBltGatt.writeDescriptor(descriptor);
                                log("onServicesDiscovered descriptor2 setValue ret: " + ret);
                            }
                            // Reaching this line is the only way a connection becomes usable;
                            // scanning stops because a device is now bound.
                            mIsKbGattServiceFounded = true;
                            stopScanBleDevice();
                        }
                    }
                } catch (Exception e) {
                    // On any exception during setup, mIsKbGattServiceFounded stays false, so the
                    // code below closes the connection and searches again.
                    loge("set notify failed: ", e);
                }
            }

            // Reported in every case: connected when setup finished, otherwise disconnected for a
            // failed status, a missing vendor service or a setup error.
            notifyDeviceConnectionStateChanged(TYPE_KB, isKbRealConnected());

            if (!isKbRealConnected()) {
                close();
                //自动重试
                mWorkHandler.sendEmptyMessageDelayed(MSG_SEARCH_BLE_DEVICE, SEARCH_INTERVAL);
            }
        }
    };

    /**
     * One queued write: the target service, the characteristic and the raw bytes to put in it.
     */
    public static class CMDInfo {
        public CMDInfo(UUID serviceUUID, UUID characterUUID, byte[] cmd) {
            this.serviceUUID = serviceUUID;
            this.characterUUID = characterUUID;
            this.cmd = cmd;
        }

        UUID serviceUUID;
        UUID characterUUID;
        byte[] cmd;
    }

    /**
     * Wall-clock time of the last send taken from the queue; 0 lets the next send go at once.
     */
    long prevSendTime = 0;
    private static final int HEART_BEAT_INTERVAL = 3 * 60 * 1000;  // 3分钟1次
    private static final int SEARCH_INTERVAL = 2000; // 连接断开，重试搜索及连接时间间隔
    private static final int SEARCH_TIMEOUT_INTERVAL = 5000; // 每次搜索时间
    /**
     * Minimum gap between two sends taken from the queue when no write completion has reset
     * prevSendTime.
     */
    public static final long SEND_INTERVAL = 200;  // 每次发送cmd时间间隔
    /**
     * FIFO of pending writes; every access synchronizes on the list, because public sendCmd
     * callers, the work thread and GATT callbacks all reach it.
     */
    private final LinkedList<CMDInfo> mCommands = new LinkedList<CMDInfo>();
    /**
     * Maps the cmdUnique key of each written command to its bytes until the matching reply
     * arrives. Replies remove their entry on the GATT thread, hence the synchronized map.
     */
    private final Map<Integer, byte[]> sentCommands = Collections.synchronizedMap(new HashMap<>());

    /**
     * Outside the host process the constructor returns at once and leaves every field null.
     * Otherwise it registers the Bluetooth receiver, starts the work thread, and then either
     * reports BLUETOOTH_DISABLED or posts the first search.
     */
    public DeviceManager(Context cxt, DeviceCtrlService.DeviceCtrlServiceBinder binder) {
        log("onCreate");
        if (!ProcessUtil.isHostProcess(cxt)) {
            return;
        }
        mCxt = cxt.getApplicationContext();
        mBinder = binder;
        mBltAdapter = BluetoothAdapter.getDefaultAdapter();
        mBltStateReceiver = new MBltStateReceiver();
        ReceiverCompat.registerReceiver(mCxt, mBltStateReceiver,
                BluetoothAdapter.ACTION_STATE_CHANGED,
                BluetoothDevice.ACTION_ACL_CONNECTED,
                BluetoothDevice.ACTION_ACL_DISCONNECTED,
                BluetoothDevice.ACTION_BOND_STATE_CHANGED,
                BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED,
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED,
                BluetoothDevice.ACTION_FOUND);

        mWorkThread = new HandlerThread("BltDeviceMgrWorkThread");
        mWorkThread.start();
        mWorkHandler = new Handler(mWorkThread.getLooper(), new WorkCallback());
        if (!mBltAdapter.isEnabled()) {
            log("Bluetooth is not enabled!");
            mBinder.notifyDeviceNotFound(TYPE_ALL, Cause.BLUETOOTH_DISABLED);
        } else {
            mWorkHandler.sendEmptyMessage(MSG_SEARCH_BLE_DEVICE);
        }
    }

    /**
     * Turns an adapter state into a name for logging; other values give "Unknown".
     */
    private static String bluetoothState2Str(int state) {
        if (BluetoothAdapter.STATE_OFF == state) {
            return "STATE_OFF";
        } else if (BluetoothAdapter.STATE_TURNING_OFF == state) {
            return "STATE_TURNING_OFF";
        } else if (BluetoothAdapter.STATE_TURNING_ON == state) {
            return "STATE_TURNING_ON";
        } else if (BluetoothAdapter.STATE_ON == state) {
            return "STATE_ON";
        }

        return "Unknown";
    }

    /**
     * Turns a bond state into a name for logging; other values give "Unknown".
     */
    private static String bondState2Str(int state) {
        if (BluetoothDevice.BOND_BONDED == state) {
            return "BOND_BONDED";
        } else if (BluetoothDevice.BOND_BONDING == state) {
            return "BOND_BONDING";
        } else if (BluetoothDevice.BOND_NONE == state) {
            return "BOND_NONE";
        }

        return "Unknown";
    }

    private boolean checkConnectPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mBinder != null && ContextCompat.checkSelfPermission(mCxt,
                    Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                log("Lack " + Manifest.permission.BLUETOOTH_CONNECT + "!");
                mBinder.notifyDeviceNotFound(TYPE_ALL, Cause.LACK_BLUETOOTH_CONNECT);
                return false;
            }
        }

        return true;
    }

    /**
     * LE scanning needs BLUETOOTH_SCAN on Android 12 and later and ACCESS_FINE_LOCATION before
     * that. When it is missing, the binder is told LACK_BLUETOOTH_SCAN. With no binder, the check
     * is skipped and true is returned.
     */
    private boolean checkScanPermission() {
        String permission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
                Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION;
        if (mBinder != null && ContextCompat.checkSelfPermission(mCxt, permission)
                != PackageManager.PERMISSION_GRANTED) {
            log("Lack " + permission + "!");
            mBinder.notifyDeviceNotFound(TYPE_ALL, Cause.LACK_BLUETOOTH_SCAN);
            return false;
        }

        return true;
    }

    /**
     * Clears both the pending queue and sentCommands, so replies arriving after a reconnect are
     * not matched to commands from the old connection.
     */
    private void clearCmd() {
        synchronized (mCommands) {
            if (!mCommands.isEmpty()) {
                log("clearCmd");
                mCommands.clear();
            }
            sentCommands.clear();
        }
    }

    /**
     * 关闭gatt的链接
     */
    public final void close() {
        // Disconnects and closes the GATT only when permission allows, but the references and
        // connected flag are cleared in every case, so isKbRealConnected is false afterwards.
        log("closeKbGatt");
        if (mKbBltGatt != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(mCxt,
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                mKbBltGatt.disconnect();
                mKbBltGatt.close();
            }
        }
        mKbBltGatt = null;
        mKbDevice = null;
        mIsKbGattServiceFounded = false;
        clearCmd();
    }

    /**
     * Reuses or opens the GATT connection to mKbDevice: it skips when already set up or when an
     * attempt is in flight, retries connect() on a matching existing GATT, and otherwise calls
     * connectGatt. Each attempt arms a 10-second timeout.
     */
    private void connectKbGatt() {
        log("connectKbGatt");
        if (mKbBltGatt != null) {
            if (isKbRealConnected()) {
                // 如果之前连接过，并且完成过init操作，则完全跳过connect
                log("connectKbGatt skip");
                return;
            } else {
                // 如果已经调过connect，则跳过connect，等连接成功，完成init后。跳过此处
                if (mWorkHandler.hasMessages(MSG_CONNECT_GATT_KB_TIMEOUT)) {
                    log("connectKbGatt wait for timeout");
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat
                        .checkSelfPermission(mCxt, Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                // connect() is tried only on a GATT object that belongs to mKbDevice; if the
                // addresses differ or connect fails, close tears down the old state.
                if (mKbBltGatt.getDevice().getAddress().equals(mKbDevice.getAddress())
                        && mKbBltGatt.connect()) {
                    log("connectGatt mBltGatt.connect()");
                    mWorkHandler.sendEmptyMessageDelayed(MSG_CONNECT_GATT_KB_TIMEOUT, 10_000);
                    return;
                }

                close();
            }
        }

        log("connectGatt mKbDevice.connectGatt(...)");
        if (mKbDevice != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(mCxt,
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces LE
                // on dual-mode devices.
                mKbBltGatt = mKbDevice.connectGatt(mCxt, false,
                        mKbGattCallback, BluetoothDevice.TRANSPORT_LE);
            }
            if (mBinder != null) {
                mBinder.notifyConnectDevice(mKbDevice);
            }
            // The timeout is restarted for this attempt; unless onServicesDiscovered cancels it
            // within 10 s, WorkCallback closes the connection and searches again.
            mWorkHandler.removeMessages(MSG_CONNECT_GATT_KB_TIMEOUT);
            mWorkHandler.sendEmptyMessageDelayed(MSG_CONNECT_GATT_KB_TIMEOUT, 10_000);
        }
    }

    private void readCharacteristic(final UUID uuid) {

    }

    /**
     * Turns a profile connection state into a name for logging; other values give "Unknown".
     */
    private static String connectionState2Str(int state) {
        if (BluetoothProfile.STATE_CONNECTED == state) {
            return "STATE_CONNECTED";
        } else if (BluetoothProfile.STATE_CONNECTING == state) {
            return "STATE_CONNECTING";
        } else if (BluetoothProfile.STATE_DISCONNECTED == state) {
            return "STATE_DISCONNECTED";
        } else if (BluetoothProfile.STATE_DISCONNECTING == state) {
            return "STATE_DISCONNECTING";
        }

        return "Unknown";
    }

    /**
     * Synchronized because scan callbacks, the broadcast receiver and outside callers can all call
     * it. Does nothing without BLUETOOTH_CONNECT on Android 12 and later.
     */
    public synchronized void connectDevice(BluetoothDevice dev, boolean isExplicit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(mCxt,
                Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // An explicit request forgets the pending bond target, so even the same unbonded device
        // gets a fresh createBond below.
        if (isExplicit) {
            connectIfBounded = null;
        }
        if (dev == null) {
            // With no device given, a search is posted instead.
            mWorkHandler.sendEmptyMessage(MSG_SEARCH_BLE_DEVICE);
            return;
        }

        // A bonded device replaces any current connection: the old GATT is closed, scanning stops,
        // and the connect runs on the work thread.
        if (isDeviceBounded(dev)) {
            log("connectDevice direct connect");
            close();
            stopScanBleDevice();
            mKbDevice = dev;
            mWorkHandler.sendEmptyMessage(MSG_CONNECT_KB_GATT);
            connectIfBounded = null;
        } else {
            // 未配对时先发起配对，配对完成后在 ACTION_BOND_STATE_CHANGED 中再连接
            if (connectIfBounded == null || !connectIfBounded.getAddress().equals(dev.getAddress())) {
                log("connectDevice createBound: " + dev.getAddress());
                connectIfBounded = dev;
                dev.createBond();
            }
        }
    }

    /**
     * Only TYPE_KB, matched case-insensitively, can return a device, and only once setup has
     * finished; every other case returns null.
     */
    public final BluetoothDevice getConnectedDeviceByType(String deviceType) {
        if (TYPE_KB.equalsIgnoreCase(deviceType)) {
            if (isKbRealConnected()) {
                return mKbDevice;
            }
        }

        return null;
    }

    @Override
    public String getLogTag() {
        return "DeviceManager";
    }

    /**
     * Reports BLUETOOTH_DISABLED to the binder as a side effect, so callers must not also report
     * it.
     */
    private boolean isBluetoothDisabled() {
        if (!mBltAdapter.isEnabled()) {
            log("isBluetoothDisabled Bluetooth is not enabled!");
            if (mBinder != null) {
                mBinder.notifyDeviceNotFound(TYPE_ALL, Cause.BLUETOOTH_DISABLED);
            }

            return true;
        }

        return false;
    }

    /**
     * Compares by address against the adapter's bonded set; without BLUETOOTH_CONNECT on Android
     * 12 and later, every device counts as unbonded.
     */
    private boolean isDeviceBounded(BluetoothDevice dev) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(mCxt, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        Set<BluetoothDevice> boundedDevices = mBltAdapter.getBondedDevices();
        for (BluetoothDevice boundedDev : boundedDevices) {
            if (boundedDev.getAddress().equals(dev.getAddress())) {
                return true;
            }
        }

        return false;
    }

    public final boolean isDeviceConnected(String deviceType) {
        if (TYPE_KB.equalsIgnoreCase(deviceType)) {
            return isKbRealConnected();
        }
        return false;
    }

    /**
     * Connected means a device, a GATT object and completed notification setup are all present,
     * not just a link-level connection.
     */
    private boolean isKbRealConnected() {
        return mKbDevice != null && mKbBltGatt != null && mIsKbGattServiceFounded;
    }

    /**
     * Case-insensitive substring match against KB_DEVICE_NAMES. A null or unnamed device uses "",
     * which matches no entry here because every entry is non-empty. For example, a device named
     * "My S20 Pro" matches the entry "S20".
     */
    private static boolean isValidKbDevice(BluetoothDevice dev) {
        String devName = "";
        if (dev != null && !TextUtils.isEmpty(getName(dev))) {
            devName = getName(dev).toLowerCase();
        }
        for (String name : KB_DEVICE_NAMES) {
            if (devName.contains(name.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * On connect, the binder gets the device from getConnectedDeviceByType; on disconnect, the
     * device argument is null.
     */
    private void notifyDeviceConnectionStateChanged(String deviceType, boolean isConnect) {
        log("notifyDeviceConnectionStateChanged -> " + (isConnect ? "CONNECTED" : "DISCONNECTED") +
                ", type: " + deviceType);

        if (mBinder == null) {
            return;
        }

        if (isConnect) {
            mBinder.notifyDeviceConnected(deviceType, getConnectedDeviceByType(deviceType));
        } else {
            mBinder.notifyDeviceDisConnected(deviceType, null);
        }
    }

    /**
     * Stops scanning and closes the GATT before unregistering and nulling the references, then
     * drops pending messages and quits the work thread. The instance cannot be used after this.
     */
    public void release() {
        log("release");
        stopScanBleDevice();
        close();

        ReceiverCompat.unregisterReceiver(mCxt, mBltStateReceiver);
        mBinder = null;
        mCxt = null;
        mBltStateReceiver = null;

        mWorkHandler.removeCallbacksAndMessages(null);
        mWorkThread.quit();
    }

    /**
     * Sends at most one command per call. Example: with prevSendTime 1000 and now 1150, only 150
     * ms have passed, so MSG_SEND_CMD is posted for 1000+200-1150 = 50 ms later. At now 1250, the
     * head is sent, and if more remain the next is posted 200 ms later.
     */
    private void dequeueAndSendOneCommand() {
        mWorkHandler.removeMessages(MSG_SEND_CMD);
        long now = System.currentTimeMillis();
        synchronized (mCommands) {
            if (mCommands.isEmpty()) {
                return;
            }
        }
        if ((now - prevSendTime) >= SEND_INTERVAL) {
            synchronized (mCommands) {
                prevSendTime = now;
                if (!mCommands.isEmpty()) {
                    sendCmd(mCommands.remove(0));
                }
                if (!mCommands.isEmpty()) {
                    mWorkHandler.removeMessages(MSG_SEND_CMD);
                    mWorkHandler.sendMessageDelayed(Message.obtain(mWorkHandler, MSG_SEND_CMD),
                            SEND_INTERVAL);
                }
            }
        } else {
            mWorkHandler.removeMessages(MSG_SEND_CMD);
            mWorkHandler.sendMessageDelayed(Message.obtain(mWorkHandler, MSG_SEND_CMD),
                    prevSendTime + SEND_INTERVAL - now);
        }
    }

    /**
     * Queues the write and tries to send right away; it may go out later from MSG_SEND_CMD or from
     * onCharacteristicWrite.
     */
    public void sendCmd(UUID serviceUUID, UUID characterUUID, byte[] cmd) {
        CMDInfo info = new CMDInfo(serviceUUID, characterUUID, cmd);
        synchronized (mCommands) {
            mCommands.add(info);
        }
        dequeueAndSendOneCommand();
    }

    /**
     * A missing GATT, service or characteristic clears the whole queue, because every later
     * command would fail the same way.
     */
    private void sendCmd(CMDInfo info) {
        if (mKbBltGatt == null) {
            mWorkHandler.removeMessages(MSG_SEND_CMD);
            log("sendCmd --> mBltGatt = null");
            clearCmd();
            return;
        }
        BluetoothGattService dataService = mKbBltGatt.getService(info.serviceUUID);
        if (dataService == null) {
            mWorkHandler.removeMessages(MSG_SEND_CMD);
            log("sendCmd --> failed service = null");
            clearCmd();
            return;
        }
        BluetoothGattCharacteristic dataCharacter = dataService.getCharacteristic(info.characterUUID);

        if (dataCharacter == null) {
            mWorkHandler.removeMessages(MSG_SEND_CMD);
            log("sendCmd --> failed characteristic = null");
            clearCmd();
            return;
        }
        dataCharacter.setValue(info.cmd);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(mCxt, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        // The key is stored before the write so that a fast reply can find it, and it is removed
        // again if the write is not accepted. Reading cmd[3] below means a command must be at
        // least four bytes long.
        int cmdUnique = CardRecorderCommand.cmdUnique(info.cmd);
        sentCommands.put(cmdUnique, info.cmd);
        boolean ret = mKbBltGatt.writeCharacteristic(dataCharacter);
        if (info.cmd[3] != 0x5a) {
            // 0x5a 命令不打 log。
            log("sendCmd --> result : " + ret + ", cmd: " + StringUtil.toHexString(info.cmd, ", "));
        }

        // A rejected write is reported to the binder with the original target and bytes; the queue
        // goes on at the next timer tick.
        if (!ret) {
            sentCommands.remove(cmdUnique);
            if (mBinder != null) {
                mBinder.notifySendCmdFailed(TYPE_KB, mKbBltGatt.getDevice(),
                        info.serviceUUID, info.characterUUID, info.cmd);
            }
        }
    }

    /**
     * Puts the text on the clipboard under CLIP_NAME and then sends cmdCrossAppPast to the device.
     * It only does so while a GATT object exists and the text is non-empty; otherwise it only logs
     * a failure.
     */
    public void setTransDone(final String trans) {
        if (mClipboardManager == null) {
            mClipboardManager = (ClipboardManager) mCxt.getSystemService(Context.CLIPBOARD_SERVICE);
        }
        log("setTransDone " + trans);
        if (mKbBltGatt != null && !TextUtils.isEmpty(trans) && mClipboardManager != null) {
            ClipData clipData = ClipData.newPlainText(CLIP_NAME, trans);
            mClipboardManager.setPrimaryClip(clipData);
            sendCmd(KB_UUID_SERVICE, KB_UUID_CHARACTERISTIC_WRITE, CardRecorderCommand.cmdCrossAppPast());
            return;
        }
        log("setTransDone --> failed");
    }

    /**
     * Android 13 and later use the typed getParcelableExtra; earlier versions use the untyped
     * form.
     */
    private static BluetoothDevice getDevice(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
        } else {
            return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        }
    }

    private byte[] getTransDoneData() {
        return null;
    }

    public static final String CLIP_NAME = "FreeTalkTranslation";

    private ClipboardManager mClipboardManager;

    /**
     * Static, so it checks permission against BaseApp's context; without BLUETOOTH_CONNECT on
     * Android 12 and later it returns "" instead of reading the name.
     */
    public static String getName(BluetoothDevice device) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(BaseApp.getContext(),
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        return device.getName();
    }

    /**
     * Bonded matching devices are tried first and skip scanning altogether. Otherwise an LE scan
     * runs with three filters, any of which can match: the HID service, the vendor service, or the
     * exact first name in KB_DEVICE_NAMES.
     */
    private void startScanBleDevice() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(mCxt,
                Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            Set<BluetoothDevice> boundDevices = mBltAdapter.getBondedDevices();
            for (BluetoothDevice boundDevice : boundDevices) {
                if (isValidKbDevice(boundDevice) && (mBinder == null || mBinder.notifyScanResult(boundDevice))) {
                    connectDevice(boundDevice, false);
                    return;
                }
            }
        }
        log("startScanBleDevice");
        if (mIsSearching.compareAndSet(false, true)) {
            List<ScanFilter> filters = new ArrayList<>();
            ScanFilter hidServerFilter = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(KB_UUID_HID_SERVICE)).build();
            ScanFilter serverFilter = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(KB_UUID_SERVICE)).build();
            ScanFilter nameFilter = new ScanFilter.Builder().setDeviceName(KB_DEVICE_NAMES[0]).build();
            filters.add(hidServerFilter);
            filters.add(serverFilter);
            filters.add(nameFilter);

            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            BluetoothLeScanner bluetoothLeScanner = mBltAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null && checkScanPermission()) {
                final DeviceCtrlService.DeviceCtrlServiceBinder binder = mBinder;
                if (binder != null) {
                    binder.notifyScanStart();
                }
                bluetoothLeScanner.startScan(filters, settings, mBleScanCallback);
            }
            // The 5-second timeout is posted even if the scan could not start, so the cycle of 5 s
            // of searching, a stop and a new search 2 s later keeps retrying.
            mWorkHandler.sendEmptyMessageDelayed(MSG_SEARCH_BLE_DEVICE_TIMEOUT, SEARCH_TIMEOUT_INTERVAL);
        }

    }

    /**
     * Always cancels the pending search timeout. The scan itself is stopped only if one was marked
     * active, and only with BLUETOOTH_SCAN on Android 12 and later.
     */
    private void stopScanBleDevice() {
        mWorkHandler.removeMessages(MSG_SEARCH_BLE_DEVICE_TIMEOUT);
        if (mIsSearching.compareAndSet(true, false)) {
            log("stopScanBleDevice stopScan");
            BluetoothLeScanner bluetoothLeScanner = mBltAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(mCxt, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                    final DeviceCtrlService.DeviceCtrlServiceBinder binder = mBinder;
                    if (binder != null) {
                        binder.notifyScanStop();
                    }
                    bluetoothLeScanner.stopScan(mBleScanCallback);
                }
            }
        }
    }

    /**
     * Runs every work-thread message; this is where the search, connect, timeout and send steps
     * take turns.
     */
    public class WorkCallback implements Handler.Callback {
        private WorkCallback() {
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Removes queued copies of the same message so a burst of posts triggers one run.
            mWorkHandler.removeMessages(msg.what);
            switch (msg.what) {
                case MSG_SEARCH_BLE_DEVICE:
                    // Searches only while the adapter is on and no device is fully connected.
                    if (!isBluetoothDisabled() && !isKbRealConnected()) {
                        startScanBleDevice();
                    }
                    break;

                case MSG_SEARCH_BLE_DEVICE_TIMEOUT:
                    log("handleMessage MSG_SEARCH_BLE_DEVICE_TIMEOUT");
                    stopScanBleDevice();
                    mWorkHandler.sendEmptyMessageDelayed(MSG_SEARCH_BLE_DEVICE, SEARCH_INTERVAL);
                    break;

                case MSG_CONNECT_KB_GATT:
                    log("handleMessage MSG_CONNECT_KB_GATT");
                    if (!isBluetoothDisabled() && mKbDevice != null) {
                        connectKbGatt();
                    }
                    break;

                // The connect attempt took too long: a new search is scheduled, the binder is told
                // which device timed out, and the connection state is cleared.
                case MSG_CONNECT_GATT_KB_TIMEOUT:
                    log("handleMessage MSG_CONNECT_GATT_KB_TIMEOUT");
                    mWorkHandler.sendEmptyMessageDelayed(MSG_SEARCH_BLE_DEVICE, SEARCH_INTERVAL);
                    if (mBinder != null && mKbDevice != null) {
                        mBinder.notifyConnectDeviceTimeout(mKbDevice);
                    }
                    close();
                    break;

                case MSG_SEND_CMD:
                    log("MSG_SEND_CMD");
                    dequeueAndSendOneCommand();
                    break;

                case MSG_READ_CHARACTERISTIC:
                    readCharacteristic((UUID) msg.obj);
                    break;
            }

            return true;
        }
    }

    /**
     * Reacts to adapter, bond, ACL and discovery broadcasts, mainly by closing a lost connection
     * or posting a new search.
     */
    public class MBltStateReceiver extends BroadcastReceiver {
        private MBltStateReceiver() {
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            final String action = intent.getAction();
            log("MBltStateReceiver, action: " + action);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF);
                log("MBltStateReceiver ACTION_STATE_CHANGED bluetooth state: " +
                        bluetoothState2Str(state));
                // When the adapter turns off, all pending work is dropped, so no retries run while
                // it is off; STATE_ON starts searching again.
                if (BluetoothAdapter.STATE_OFF == state) {
                    if (isKbRealConnected()) {
                        close();
                        notifyDeviceConnectionStateChanged(TYPE_KB, isKbRealConnected());
                    }
                    mWorkHandler.removeCallbacksAndMessages(null);
                    return;
                }

                if (BluetoothAdapter.STATE_ON == state) {
                    mWorkHandler.sendEmptyMessage(MSG_SEARCH_BLE_DEVICE);
                    return;
                }
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                int connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,
                        BluetoothAdapter.STATE_DISCONNECTED);
                BluetoothDevice device = getDevice(intent);
                log("MBltStateReceiver, ACTION_CONNECTION_STATE_CHANGED, state: " +
                        connectionState2Str(connectionState) + ", name: " +
                        getName(device) + ", address: " + device.getAddress());
                // Any new adapter-level connection posts a search, which does nothing if a device
                // is already fully connected.
                if (BluetoothAdapter.STATE_CONNECTED == connectionState) {
                    mWorkHandler.sendEmptyMessage(MSG_SEARCH_BLE_DEVICE);
                    return;
                } else if (BluetoothAdapter.STATE_DISCONNECTED == connectionState) {
                    // Only a drop of the current, fully set-up device closes it and reports the
                    // disconnect.
                    if (device.equals(mKbDevice) && isKbRealConnected()) {
                        close();
                        notifyDeviceConnectionStateChanged(TYPE_KB, isKbRealConnected());
                    }
                    return;
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothDevice.ERROR);
                BluetoothDevice device = getDevice(intent);
                log("MBltStateReceiver, ACTION_BOND_STATE_CHANGED, state: " +
                        bondState2Str(state) + ", name: " + getName(device) +
                        ", address: " + device.getAddress());
                // When a bond finishes, the device that connectDevice was waiting on is connected
                // directly; any other newly bonded device leads to a fresh search.
                if (BluetoothDevice.BOND_BONDED == state && !isKbRealConnected()) {
                    if (connectIfBounded != null &&
                            connectIfBounded.getAddress().equals(device.getAddress())) {
                        connectDevice(device, false);
                    } else {
                        mWorkHandler.sendEmptyMessage(MSG_SEARCH_BLE_DEVICE);
                    }
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                BluetoothDevice device = getDevice(intent);
                log("MBltStateReceiver, ACTION_ACL_CONNECTED, device: " + getName(device) +
                        ", address: " + device.getAddress());
                // Link-level connects from the attempt that is running, or while already
                // connected, are ignored so they do not start a competing search.
                if ((mKbDevice != null && mKbDevice.equals(device) &&
                        mKbBltGatt != null && mWorkHandler.hasMessages(MSG_CONNECT_GATT_KB_TIMEOUT)) ||
                        isKbRealConnected()) {
                    // ignore
                } else {
                    mWorkHandler.sendEmptyMessage(MSG_SEARCH_BLE_DEVICE);
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice device = getDevice(intent);
                log("MBltStateReceiver ACTION_ACL_DISCONNECTED, device: " +
                        getName(device) + ", address: " + device.getAddress());
                // Only the current, fully set-up device is closed and reported; links dropped by
                // other devices are ignored.
                if (device.equals(mKbDevice) && isKbRealConnected()) {
                    close();
                    notifyDeviceConnectionStateChanged(TYPE_KB, isKbRealConnected());
                    return;
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Devices found through classic discovery: a matching name becomes mKbDevice and a
                // GATT connect is posted without a bond check, then discovery is cancelled.
                BluetoothDevice device = getDevice(intent);
                if (device == null || isKbRealConnected()) {
                    return;
                }
                log("ACTION_FOUND " + getName(device) + "-> " + device.getAddress());
                if (isValidKbDevice(device)) {
                    mKbDevice = device;
                    mWorkHandler.sendEmptyMessage(MSG_CONNECT_KB_GATT);
                    if (checkScanPermission()) {
                        mBltAdapter.cancelDiscovery();
                    }
                }
            }
        }
    }

    public void ota(final File file, final OnDeviceOtaCallback callback) {
    }

    public void getCurrentDeviceVersion() {
    }

    /**
     * Returns hardware then software version for the device's address, using "" for unknown
     * values; a null device gives two null entries.
     */
    public String[] getCurrentDeviceVersion(BluetoothDevice device) {
        String[] versions = new String[2];
        if (device != null) {
            final String address = device.getAddress();
            versions[0] = hardwareVersions != null
                    && hardwareVersions.get(address) != null ? hardwareVersions.get(address) : "";
            versions[1] = softwareVersions != null
                    && softwareVersions.get(address) != null ? softwareVersions.get(address) : "";
        }
        return versions;
    }

    /**
     * The argument is not used: the current device is closed, reported as disconnected, and a scan
     * starts right away on the caller's thread.
     */
    public void disConnect(BluetoothDevice device) {
        close();
        notifyDeviceConnectionStateChanged(TYPE_KB, false);
        startScanBleDevice();
    }
}

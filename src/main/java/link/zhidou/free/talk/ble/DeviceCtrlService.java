/*
 * A sticky started service that owns the DeviceManager for its whole life. onCreate builds the
 * manager with the binder and attaches the binder to the app-wide DeviceDelegate. onDestroy
 * detaches it before releasing the manager, and delegate calls made after that find no manager and
 * do nothing. Events flow the other way: DeviceManager calls notifyXxx on the binder, and each
 * call is posted to the main thread and handed to every registered OnDeviceStateCallback. Scan
 * results are the exception: they are answered at once on the caller's thread, because the answer
 * is needed to decide on a connection.
 */
package link.zhidou.free.talk.ble;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import link.zhidou.free.talk.base.MApp;
import link.zhidou.zdlibrary.log.IDefaultLogTool;

/**
 * 蓝牙设备服务：持有 DeviceManager，把它经 binder 上报的事件交给 MApp.getDeviceDelegate()。
 */
public class DeviceCtrlService extends Service implements IDefaultLogTool {

    private final DeviceCtrlServiceBinder mBinder = new DeviceCtrlServiceBinder();
    private DeviceManager mDeviceManager;

    /**
     * Starts the service rather than binding to it; it then runs until stopped or killed.
     */
    public static void startSelf(Context context) {
        context.startService(new Intent(context, DeviceCtrlService.class));
    }

    @Override
    public String getLogTag() {
        return "DeviceCtrlService";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log("onCreate");
        // The manager exists before the binder is attached, so the delegate never reaches a binder
        // whose manager is still null.
        mDeviceManager = new DeviceManager(this, mBinder);
        MApp.getDeviceDelegate().attach(mBinder);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is not used. START_STICKY makes the system re-create the service after the
        // process is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        log("onDestroy");
        // Detached first, so delegate calls during release find no manager.
        MApp.getDeviceDelegate().attach(null);
        mDeviceManager.release();
        super.onDestroy();
    }

    /**
     * DeviceManager's way back to the service: each notifyXxx reaches the delegate's callbacks as
     * onXxx.
     */
    public class DeviceCtrlServiceBinder extends Binder {

        DeviceManager getDeviceManager() {
            return mDeviceManager;
        }

        public boolean notifyScanResult(BluetoothDevice device) {
            // Not posted: it runs on the caller's thread, because the return value is needed right
            // away.
            return MApp.getDeviceDelegate().onScanResult(device);
        }

        public void notifyDeviceKeyDown(String type, int keyCode) {
            MApp.getDeviceDelegate().post(cb -> cb.onDeviceKeyDown(type, keyCode));
        }

        public void notifyDeviceKeyUp(String type, int keyCode) {
            MApp.getDeviceDelegate().post(cb -> cb.onDeviceKeyUp(type, keyCode));
        }

        public void notifyDeviceMessage(String type, BluetoothDevice device, UUID service, UUID characteristic, byte[] data, byte[] sentCmd) {
            MApp.getDeviceDelegate().post(cb -> cb.onDeviceMessage(type, device, service, characteristic, data, sentCmd));
        }

        public void notifyDeviceNotFound(String type, Cause cause) {
            MApp.getDeviceDelegate().post(cb -> cb.onDeviceNotFound(type, cause));
        }

        public void notifyConnectDevice(BluetoothDevice device) {
            MApp.getDeviceDelegate().post(cb -> cb.onConnectDevice(device));
        }

        public void notifyConnectDeviceTimeout(BluetoothDevice device) {
            MApp.getDeviceDelegate().post(cb -> cb.onConnectTimeout(device));
        }

        public void notifyDeviceConnected(String type, BluetoothDevice device) {
            MApp.getDeviceDelegate().post(cb -> cb.onDeviceConnected(type, device));
        }

        public void notifyDeviceDisConnected(String type, BluetoothDevice device) {
            MApp.getDeviceDelegate().post(cb -> cb.onDeviceDisConnected(type, device));
        }

        public void notifySendCmdFailed(String type, BluetoothDevice device, UUID service, UUID characteristic, byte[] data) {
            MApp.getDeviceDelegate().post(cb -> cb.onSendCmdFailed(type, device, service, characteristic, data));
        }

        public void notifyScanStart() {
            MApp.getDeviceDelegate().post(OnDeviceStateCallback::onScanStart);
        }

        public void notifyScanStop() {
            MApp.getDeviceDelegate().post(OnDeviceStateCallback::onScanStop);
        }
    }

    /**
     * The app's side of the service (MApp.getDeviceDelegate()): callbacks registered here hear the
     * device events on the main thread; the calls reach the service's DeviceManager once the
     * service runs.
     */
    public static class DeviceDelegate {

        /**
         * Copy-on-write, so the loops in post and onScanResult iterate over a snapshot while other
         * threads register callbacks.
         */
        private final List<OnDeviceStateCallback> mCallbacks = new CopyOnWriteArrayList<>();
        private final Handler mMainHandler = new Handler(Looper.getMainLooper());
        /**
         * Set by the service on create and destroy, and read by any thread calling the delegate.
         */
        private volatile DeviceCtrlServiceBinder mBinder;

        interface Event {
            void on(OnDeviceStateCallback callback);
        }

        void attach(DeviceCtrlServiceBinder binder) {
            mBinder = binder;
        }

        void post(Event event) {
            // Every event is delivered on the main looper, to each callback in registration order.
            mMainHandler.post(() -> {
                for (OnDeviceStateCallback cb : mCallbacks) {
                    event.on(cb);
                }
            });
        }

        /** A device is connected when any callback accepts it. */
        boolean onScanResult(BluetoothDevice device) {
            boolean accept = false;
            for (OnDeviceStateCallback cb : mCallbacks) {
                // Uses |= rather than stopping at the first yes, so every callback sees the device
                // even after one has accepted it.
                accept |= cb.onScanResult(device);
            }
            return accept;
        }

        private DeviceManager manager() {
            DeviceCtrlServiceBinder binder = mBinder;
            return binder == null ? null : binder.getDeviceManager();
        }

        public void registerDeviceStateCallback(OnDeviceStateCallback callback) {
            if (!mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }

        public void sendCommand(UUID service, UUID characteristic, byte[] data) {
            DeviceManager manager = manager();
            // With the service not running, the command is dropped without any notice to the
            // caller.
            if (manager != null) {
                manager.sendCmd(service, characteristic, data);
            }
        }

        public boolean isDeviceConnected(String type) {
            DeviceManager manager = manager();
            return manager != null && manager.isDeviceConnected(type);
        }

        public BluetoothDevice getConnectedDeviceByType(String type) {
            DeviceManager manager = manager();
            return manager == null ? null : manager.getConnectedDeviceByType(type);
        }

        public String[] getDeviceVersion(BluetoothDevice device) {
            DeviceManager manager = manager();
            // With no manager, the result is a two-element array holding nulls.
            return manager == null ? new String[2] : manager.getCurrentDeviceVersion(device);
        }

        /**
         * Connects the given device, or searches again when it is null.
         */
        public void connectDevice(BluetoothDevice device) {
            DeviceManager manager = manager();
            if (manager != null) {
                manager.connectDevice(device, true);
            }
        }
    }
}

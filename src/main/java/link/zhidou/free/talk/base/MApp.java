package link.zhidou.free.talk.base;

import link.zhidou.app.base.BaseApp;
import link.zhidou.free.talk.ble.DeviceCtrlService;

/**
 * The app's Application (named in the manifest). It starts DeviceCtrlService; its device delegate
 * is the app's side of that service.
 */
public class MApp extends BaseApp {

    private static MApp sInstance;

    private final DeviceCtrlService.DeviceDelegate mDeviceDelegate = new DeviceCtrlService.DeviceDelegate();

    public static MApp get() {
        return sInstance;
    }

    public static DeviceCtrlService.DeviceDelegate getDeviceDelegate() {
        return sInstance.mDeviceDelegate;
    }

    @Override
    public void onCreate() {
        sInstance = this;
        super.onCreate();
        DeviceCtrlService.startSelf(this);
    }
}

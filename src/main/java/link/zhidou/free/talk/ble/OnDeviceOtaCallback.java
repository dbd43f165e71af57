package link.zhidou.free.talk.ble;

/**
 * Progress of a device firmware update (DeviceManager.ota).
 */
public interface OnDeviceOtaCallback {
}

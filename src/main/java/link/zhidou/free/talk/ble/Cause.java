package link.zhidou.free.talk.ble;

/**
 * Why no device was found.
 */
public enum Cause {
    BLUETOOTH_DISABLED,
    LACK_BLUETOOTH_CONNECT,
    LACK_BLUETOOTH_SCAN
}

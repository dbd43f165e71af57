package link.zhidou.free.talk.ble;

import link.zhidou.zdlibrary.log.IDefaultLogTool;

/**
 * Logging of the Bluetooth device manager.
 */
public interface IBltDeviceMgrLogTool extends IDefaultLogTool {
}

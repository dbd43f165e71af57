package util;

/**
 * What a home feature needs from the phone before it runs (BaseHomeFragment.checkRequirement): the
 * card link needs Bluetooth on with its permissions; earphone mode needs that and a headset.
 */
public enum Requirements {
    DEVICE_CONNECTION,
    EAR_MODE
}

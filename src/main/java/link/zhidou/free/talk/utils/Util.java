package link.zhidou.free.talk.utils;

import java.util.Locale;

public class Util {

    /**
     * The card's serial number is its Bluetooth address without separators, e.g.
     * "AA:BB:CC:DD:EE:01" -> "AABBCCDDEE01".
     */
    public static String mac2Sn(String mac) {
        return mac == null ? "" : mac.replace(":", "").toUpperCase(Locale.US);
    }
}

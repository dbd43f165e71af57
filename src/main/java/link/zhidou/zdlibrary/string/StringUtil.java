package link.zhidou.zdlibrary.string;

import java.util.Locale;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * Bytes as two-digit upper-case hex, joined by sep, e.g. "EC, 00, 6A".
     */
    public static String toHexString(byte[] data, String sep) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * (2 + sep.length()));
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(String.format(Locale.US, "%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Seconds as "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String getTimeStr(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int h = seconds / 3600;
        int m = seconds / 60 % 60;
        int s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s);
    }
}

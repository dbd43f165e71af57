package link.zhidou.zdlibrary.encryption;

/**
 * MD5 helpers.
 */
public class MD5 {

    /**
     * Lower-case hex, two digits per byte.
     */
    public static String byteArrayToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}

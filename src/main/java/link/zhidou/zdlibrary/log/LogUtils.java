/*
 * Thin static wrappers over android.util.Log. A null message becomes the text "null" through
 * String.valueOf, and a throwable is logged as its full stack trace.
 */
package link.zhidou.zdlibrary.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logging through android.util.Log.
 */
public class LogUtils {

    private static final String TAG = "LogUtils";

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(Throwable throwable) {
        Log.e(TAG, getThrowableStr(throwable));
    }

    /**
     * Prints the stack trace into a StringWriter so it can be logged as one string. A null
     * throwable gives "null" rather than an exception.
     */
    public static String getThrowableStr(Throwable throwable) {
        if (throwable == null) {
            return "null";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}

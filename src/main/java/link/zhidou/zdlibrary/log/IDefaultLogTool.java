/*
 * Default logging methods for an implementing class. Each sends its message through LogUtils at
 * debug or error level, under the tag that getLogTag returns.
 */
package link.zhidou.zdlibrary.log;

/**
 * Logging for a class under its own tag.
 */
public interface IDefaultLogTool {

    String getLogTag();

    default void log(String msg) {
        LogUtils.d(getLogTag(), msg);
    }

    default void loge(String msg) {
        LogUtils.e(getLogTag(), msg);
    }

    /**
     * The stack trace comes from LogUtils.getThrowableStr, so a null throwable logs the word null
     * instead of throwing.
     */
    default void loge(Throwable throwable) {
        LogUtils.e(getLogTag(), LogUtils.getThrowableStr(throwable));
    }

    default void loge(String msg, Throwable throwable) {
        LogUtils.e(getLogTag(), msg + "\n" + LogUtils.getThrowableStr(throwable));
    }
}

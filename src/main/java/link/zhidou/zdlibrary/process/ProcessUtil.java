/*
 * Tells whether code runs in the app's main process by comparing the package name with the current
 * process's name. On Android P and later the name comes from Application. On older versions it is
 * looked up by pid in ActivityManager's list of running processes.
 */
package link.zhidou.zdlibrary.process;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.List;

/**
 * Process helpers.
 */
public class ProcessUtil {

    /**
     * True in the app's main process, whose name is the package name.
     */
    public static boolean isHostProcess(Context context) {
        // equals is called on the package name, so a null process name gives false rather than an
        // exception.
        return context.getPackageName().equals(getProcessName(context));
    }

    private static String getProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        // When no running process matches this pid, null is returned, and isHostProcess then
        // answers false.
        return null;
    }
}

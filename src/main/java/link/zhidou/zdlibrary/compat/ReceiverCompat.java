/*
 * Wraps BroadcastReceiver registration and removal. registerReceiver builds one IntentFilter from
 * any number of actions. unregisterReceiver accepts null arguments and a receiver that was never
 * registered, so callers can unregister without tracking state.
 */
package link.zhidou.zdlibrary.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Registers receivers the same way on every API level: Android 13+ wants the exported flag.
 */
public class ReceiverCompat {

    public static void registerReceiver(Context context, BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        // With no actions the filter matches no broadcast.
        for (String action : actions) {
            filter.addAction(action);
        }
        // TIRAMISU is API 33, where dynamically registered receivers must state whether they are
        // exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 系统广播（蓝牙）来自其他进程
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is ignored here.
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }
}

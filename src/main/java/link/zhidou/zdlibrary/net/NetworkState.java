/*
 * Reports whether the system's active network is connected, using the ConnectivityManager fetched
 * once when from() builds the instance.
 */
package link.zhidou.zdlibrary.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the phone has a network connection now.
 */
public class NetworkState {

    private final ConnectivityManager mConnectivityManager;

    private NetworkState(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static NetworkState from(Context context) {
        // Taking the application context keeps the instance from holding on to an activity.
        return new NetworkState(context.getApplicationContext());
    }

    public boolean isConnected() {
        // A missing service or no active network both count as not connected.
        NetworkInfo info = mConnectivityManager == null ? null : mConnectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

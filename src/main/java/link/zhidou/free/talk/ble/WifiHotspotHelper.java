/*
 * Connects the device to a WiFi network given by SSID and passphrase, and reports the outcome
 * through a Callback on the main-thread Handler. scanAndConnect picks a path by SDK level. On
 * Android 10+ a WifiNetworkSpecifier request is answered through NetworkCallbackImpl. On older
 * versions a scan receiver adds or finds a WifiConfiguration and checks the connected SSID 10 s
 * later. mIsConnecting is shared by both paths, their timeouts and the callbacks, so a new attempt
 * is refused while one runs and only the first of success, failure or timeout reports. On Android
 * 9 and below, saveCurrentWifi before connecting and restorePreviousWifi afterwards return to the
 * earlier network; release drops receivers, network callbacks and pending timers.
 */
package link.zhidou.free.talk.ble;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.PermissionChecker;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import link.zhidou.zdlibrary.log.IDefaultLogTool;

public class WifiHotspotHelper implements IDefaultLogTool {

    final Context mContext;
    final WifiManager mWifiManager;
    private final ConnectivityManager mConnectivityManager;
    /**
     * Every timeout and delayed check is posted here, and each removeCallbacksAndMessages(null) on
     * it cancels all of them at once, not just the one for the current step.
     */
    final Handler mHandler;
    /**
     * Set when a connect path starts and cleared by the first outcome or by release;
     * scanAndConnect refuses new attempts while it is true, and each delayed task rechecks it so a
     * timer left from an ended attempt does nothing.
     */
    final AtomicBoolean mIsConnecting = new AtomicBoolean(false);

    /** Current network callback (Android 10+) */
    private NetworkCallbackImpl mNetworkCallback;
    /** Current scan receiver (Android 9 and below) */
    BroadcastReceiver mWifiScanReceiver;
    /**
     * Replaced by each accepted scanAndConnect and cleared by release; every report site
     * null-checks it.
     */
    Callback mCallback;
    /** Saved previous WiFi SSID for restore */
    private String mPreviousSsid;

    /**
     * onConnected receives the requested Network on Android 10+ and null on the WifiConfiguration
     * path.
     */
    public interface Callback {
        void onConnected(String ssid, Network network);
        void onFailed(String reason);
    }

    public WifiHotspotHelper(Context context) {
        this.mContext = context.getApplicationContext();
        this.mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        this.mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Scan for target WiFi and connect.
     * Android 10+: NetworkSpecifier approach
     * Android 9-: WifiConfiguration approach
     */
    public void scanAndConnect(String ssid, String password, Callback callback) {
        int sdkInt = Build.VERSION.SDK_INT;
        log("scanAndConnect targetSsid: " + ssid + ", SDK: " + sdkInt);
        // A refused call reports to the callback passed in, leaving mCallback for the attempt
        // already running.
        if (mIsConnecting.get()) {
            log("scanAndConnect: already connecting, reject");
            if (callback != null) {
                callback.onFailed("Already connecting");
            }
            return;
        }
        this.mCallback = callback;
        // Enabling is only requested, not awaited; the scan or network request that follows relies
        // on the timeouts if WiFi does not come up.
        if (!mWifiManager.isWifiEnabled()) {
            log("scanAndConnect: WiFi disabled, enabling");
            mWifiManager.setWifiEnabled(true);
        }
        if (sdkInt >= Build.VERSION_CODES.Q) {
            connectWithNetworkSpecifier(ssid, password);
        } else {
            connectWithWifiConfiguration(ssid, password);
        }
    }

    /**
     * Android 10+: Use NetworkSpecifier + requestNetwork().
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private void connectWithNetworkSpecifier(String ssid, String password) {
        // The annotation only informs lint, so this runtime check keeps the method from building
        // API 29 classes on older devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        log("connectWithNetworkSpecifier: " + ssid);
        // Set before requestNetwork so any callback for this request finds the attempt active.
        mIsConnecting.set(true);

        WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(password)
            .build();

        // Dropping the INTERNET capability lets a hotspot with no internet access still satisfy
        // the request.
        NetworkRequest request = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build();

        // The reference is kept so cleanupNetworkCallback() can unregister it, which also
        // withdraws the network request. An earlier attempt's request is withdrawn first.
        cleanupNetworkCallback();
        mNetworkCallback = new NetworkCallbackImpl(ssid);
        mConnectivityManager.requestNetwork(request, mNetworkCallback);

        // Timeout 30s
        mHandler.postDelayed(() -> {
            // Runs 30000 ms after the request; if neither onAvailable nor onUnavailable ended the
            // attempt, the request is withdrawn and the failure reported.
            if (mIsConnecting.get()) {
                log("connectWithNetworkSpecifier timeout: " + ssid);
                mIsConnecting.set(false);
                cleanupNetworkCallback();
                if (mCallback != null) {
                    mCallback.onFailed("Connect timeout");
                }
            }
        }, 30000);
    }

    /**
     * One instance per request, holding the SSID it was built for so reports name that network.
     */
    public class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {

        private final String mTargetSsid;
        // 标记一下是否已回调
        private boolean mBound = false;

        public NetworkCallbackImpl(String ssid) {
            this.mTargetSsid = ssid;
        }

        @Override
        public void onAvailable(@NonNull Network network) {
            log("NetworkCallback onAvailable: " + mTargetSsid + ", mBound: " + mBound);
            // 仅在连接中且尚未回调时通知
            if (mIsConnecting.get() && !mBound) {
                // mBound stops a repeated onAvailable on this instance from reporting twice, and
                // mIsConnecting stops a report after the timeout already failed the attempt.
                mBound = true;
                mIsConnecting.set(false);
                // Cancels the pending 30 s timeout; the callback stays registered, so the request
                // holds the network until cleanupNetworkCallback runs in restorePreviousWifi or
                // release.
                mHandler.removeCallbacksAndMessages(null);
                if (mCallback != null) {
                    mCallback.onConnected(mTargetSsid, network);
                }
            }
        }

        @Override
        public void onLost(@NonNull Network network) {
            // Only logged: no Callback method is called, and after a success mIsConnecting is
            // already false.
            log("NetworkCallback onLost: " + mTargetSsid);
        }

        @Override
        public void onUnavailable() {
            log("NetworkCallback onUnavailable: " + mTargetSsid);
            if (mIsConnecting.get()) {
                mIsConnecting.set(false);
                // As in onAvailable, this cancels the 30 s timeout, so it cannot end a later
                // attempt.
                mHandler.removeCallbacksAndMessages(null);
                cleanupNetworkCallback();
                if (mCallback != null) {
                    mCallback.onFailed("Network unavailable");
                }
            }
        }
    }

    /**
     * Used by restorePreviousWifi with a null password. On Android 9 and below it only re-enables
     * a saved configuration whose SSID matches; if none matches, nothing happens and the callback
     * is never called.
     */
    private void connectToWifi(String ssid, String password, Callback callback) {
        if (TextUtils.isEmpty(ssid)) {
            log("connectToWifi: empty SSID, skip");
            if (callback != null) callback.onFailed("Empty SSID");
            return;
        }
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (password == null) {
                // A null password is replaced by a fixed default before the specifier is built.
                password = "12345678";
            }
            WifiNetworkSpecifier wifiNetworkSpecifier = new WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(password)
                .build();

            NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(wifiNetworkSpecifier)
                .build();
            NetworkCallbackImpl networkCallback = new NetworkCallbackImpl(ssid);
            mNetworkCallback = networkCallback;
            mConnectivityManager.requestNetwork(request, networkCallback);
        } else {
            List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                for (WifiConfiguration config : configuredNetworks) {
                    // Saved SSIDs are quoted, e.g. "\"Home\"" becomes "Home" before the compare.
                    if (ssid.equals(config.SSID.replace("\"", ""))) {
                        mWifiManager.enableNetwork(config.networkId, true);
                        mWifiManager.reconnect();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Android 9 and below: Use WifiManager.addNetwork() + enableNetwork().
     * Requires ACCESS_FINE_LOCATION + CHANGE_WIFI_STATE permissions.
     */
    @SuppressLint("MissingPermission")
    private void connectWithWifiConfiguration(String targetSsid, String password) {
        log("connectWithWifiConfiguration: " + targetSsid);
        mIsConnecting.set(true);

        // SSID and key are wrapped in double quotes, the form WifiConfiguration uses for ASCII
        // values; priority 999 ranks this entry above others when the system chooses.
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + targetSsid + "\"";
        config.preSharedKey = "\"" + password + "\"";
        config.priority = 999;

        // Use WifiManager to scan for target SSID
        mWifiScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Scan broadcasts that arrive after the attempt ended are ignored.
                if (!mIsConnecting.get()) return;
                // A false EXTRA_RESULTS_UPDATED means this scan produced no new results; no rescan
                // is started, so the receiver waits for another broadcast or the 40 s timeout.
                if (intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)) {
                    // Without fine location the receiver returns and stays registered; only the
                    // timeout then ends the attempt.
                    if (PermissionChecker.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PermissionChecker.PERMISSION_GRANTED) {
                        return;
                    }
                    List<ScanResult> results = mWifiManager.getScanResults();
                    log("connectWithWifiConfiguration scan results: "
                        + (results != null ? results.size() : 0) + " APs");
                    for (ScanResult scanResult : results) {
                        // ScanResult.SSID is unquoted, so it is compared to the target as given.
                        if (targetSsid.equals(scanResult.SSID)) {
                            log("connectWithWifiConfiguration found target: " + targetSsid);
                            // Unregistered on the first match so later scan broadcasts cannot add
                            // the network again.
                            mContext.unregisterReceiver(this);
                            mWifiScanReceiver = null;

                            int netId = mWifiManager.addNetwork(config);
                            // When addNetwork returns -1, a saved configuration with the same
                            // unquoted SSID is used instead.
                            if (netId == -1) {
                                List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
                                if (configuredNetworks != null) {
                                    for (WifiConfiguration savedConfig : configuredNetworks) {
                                        if (targetSsid.equals(savedConfig.SSID.replace("\"", ""))) {
                                            netId = savedConfig.networkId;
                                            break;
                                        }
                                    }
                                }
                            }
                            log("connectWithWifiConfiguration netId: " + netId);
                            // If no id was found, nothing is enabled, but the 10 s check still
                            // runs and reports failure unless the device is already on the target.
                            if (netId != -1) {
                                mWifiManager.enableNetwork(netId, true);
                                mWifiManager.reconnect();
                            }
                            // Check connection status after 10s
                            mHandler.postDelayed(() -> {
                                if (mIsConnecting.get()) {
                                    // The attempt ends here, so its 40 s timeout goes too.
                                    mHandler.removeCallbacksAndMessages(null);
                                    WifiInfo info = mWifiManager.getConnectionInfo();
                                    // getSSID returns the name in quotes, which are stripped to
                                    // match targetSsid.
                                    String currentSsid = info.getSSID().replace("\"", "");
                                    log("connectWithWifiConfiguration check result, current: " + currentSsid + ", target: " + targetSsid);
                                    if (targetSsid.equals(currentSsid)) {
                                        mIsConnecting.set(false);
                                        if (mCallback != null) {
                                            mCallback.onConnected(targetSsid, null);
                                        }
                                    } else {
                                        mIsConnecting.set(false);
                                        if (mCallback != null) {
                                            mCallback.onFailed("WiFi not connected after attempt");
                                        }
                                    }
                                }
                            }, 10000);
                            // Stops at the first matching scan result.
                            return;
                        }
                    }
                    // No match in this batch; the receiver stays registered for the next scan
                    // broadcast.
                    log("connectWithWifiConfiguration target SSID not found yet: " + targetSsid);
                }
            }
        };

        // Registered before startScan so the results broadcast of this scan cannot be missed.
        mContext.registerReceiver(mWifiScanReceiver,
            new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        mWifiManager.startScan();

        // Timeout 40s (scan needs time)
        mHandler.postDelayed(() -> {
            // Runs 40000 ms after the scan starts; it only acts if the scan never found the
            // target, since a match schedules the 10 s check, which cancels this timer.
            if (mIsConnecting.get()) {
                log("connectWithWifiConfiguration timeout: " + targetSsid);
                mIsConnecting.set(false);
                cleanupScanReceiver();
                if (mCallback != null) {
                    mCallback.onFailed("Scan/connect timeout");
                }
            }
        }, 40000);
    }

    /**
     * 连接前保存当前WiFi SSID, 供之后恢复
     */
    public void saveCurrentWifi() {
        // On Android 10+ nothing is saved, which makes restorePreviousWifi only release the
        // request there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            log("saveCurrentWifi: Android 10+, OS auto-restores after network callback release");
            return;
        }
        if (mWifiManager != null && mWifiManager.isWifiEnabled()) {
            WifiInfo info = mWifiManager.getConnectionInfo();
            String ssid = info.getSSID();
            // "<unknown ssid>" is the placeholder WifiInfo gives when no SSID can be read, so it
            // is not stored.
            if (!TextUtils.isEmpty(ssid) && !"<unknown ssid>".equals(ssid)) {
                // Stored unquoted, the form connectToWifi compares against.
                mPreviousSsid = ssid.replace("\"", "");
                log("saveCurrentWifi: " + mPreviousSsid);
            } else {
                log("saveCurrentWifi: no current SSID (" + ssid + ")");
            }
        } else {
            log("saveCurrentWifi: WiFi disabled or manager null");
        }
    }

    /**
     * 恢复之前保存的WiFi, 若mPreviousSsid无效则仅释放资源
     */
    public void restorePreviousWifi() {
        // Always release network callback first
        cleanupNetworkCallback();

        // Withdrawing the request above is the whole restore on Android 10+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+: cleanupNetworkCallback() releases the request; OS auto-restores default network
            log("restorePreviousWifi: Android 10+, cleanupNetworkCallback released, OS auto-restores");
            return;
        }

        // An empty or placeholder value is cleared so a later call does not retry it.
        if (TextUtils.isEmpty(mPreviousSsid) || "<unknown ssid>".equals(mPreviousSsid)) {
            log("restorePreviousWifi: no valid previous SSID to restore");
            mPreviousSsid = null;
            return;
        }

        // Copied and cleared before reconnecting, so a second restore call does nothing until
        // saveCurrentWifi runs again.
        String previousSsid = mPreviousSsid;
        mPreviousSsid = null;
        log("restorePreviousWifi: restoring to " + previousSsid);
        // connectToWifi for Android 9- (WifiManager path)
        connectToWifi(previousSsid, null, new Callback() {
            @Override
            public void onConnected(String ssid, Network network) {
                log("restorePreviousWifi connected: " + ssid);
            }
            @Override
            public void onFailed(String reason) {
                loge("restorePreviousWifi failed: " + reason);
            }
        });
    }

    /**
     * 释放所有资源
     */
    public void release() {
        // Cleared first so any report path still running sees no active attempt; mCallback is then
        // nulled so none of them can reach the caller.
        mIsConnecting.set(false);
        cleanupNetworkCallback();
        cleanupScanReceiver();
        mCallback = null;
        // Removes every pending timeout and the 10 s connection check.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Unregistering also withdraws the request made with this callback; the exception is swallowed
     * so an already unregistered callback does not stop the field from being cleared.
     */
    private void cleanupNetworkCallback() {
        if (mNetworkCallback != null) {
            try {
                mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            } catch (Exception ignored) {
            }
            mNetworkCallback = null;
        }
    }

    /**
     * Clears the receiver left by a scan that never matched; the field is already null after a
     * match, because the receiver unregisters itself there.
     */
    private void cleanupScanReceiver() {
        if (mWifiScanReceiver != null) {
            try {
                mContext.unregisterReceiver(mWifiScanReceiver);
            } catch (Exception ignored) {
            }
            mWifiScanReceiver = null;
        }
    }

    @Override
    public String getLogTag() {
        // Tag used by the log and loge calls of IDefaultLogTool.
        return "WifiHotspotHelper";
    }
}

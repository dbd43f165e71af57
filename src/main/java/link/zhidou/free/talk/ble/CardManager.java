/*
 * Coordinates one BLE recording card (device type "kb"). Its command replies are parsed into the
 * shared Status, and voice frames go either to a file writer or to a live decoder. Outgoing
 * commands sit in Status.cardCommandQueue and are drained on the main-looper Handler by
 * msgSendRunnable each time trySendCmd posts it. scheduleNext picks the first file waiting for
 * download and routes it either over BLE through readRecordFile, or over the card's Wi-Fi hotspot:
 * open the hotspot, join it, open a TCP receiver, send the transfer command, then close the
 * hotspot once nothing is left. Hotspot session fields are guarded by mTransferLock. Every
 * transfer outcome passes through mWriteStateCallback, which sets each file's download state
 * before relaying it to registered callbacks.
 */
package link.zhidou.free.talk.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import link.zhidou.appdata.DataManager;
import link.zhidou.appdata.bean.LoginConfig;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.beans.CardFileInfo;
import link.zhidou.free.talk.utils.SttConvertManager;
import link.zhidou.free.talk.utils.Util;
import link.zhidou.zdlibrary.bean.KeyValue;
import link.zhidou.zdlibrary.log.IDefaultLogTool;
import link.zhidou.zdlibrary.string.StringUtil;

/**
 * Receives every device event from the app's device delegate, because the constructor registers it
 * there, and filters them down to the "kb" type.
 */
public class CardManager implements OnDeviceStateCallback, IDefaultLogTool {


    /**
     * Result codes of readRecordFile: NONE when a read was queued or one is already in progress or
     * pending, CACHED when the file already exists locally, EMPTY when there is no file list or no
     * file in state 10.
     */
    private static final int READ_ERR_NONE = 0;
    private static final int READ_ERR_MODE = 1;
    private static final int READ_ERR_CACHED = 2;
    private static final int READ_ERR_EMPTY = 4;

    private static CardManager mInstance;
    /**
     * Main-looper handler: command draining, both heartbeats and the open-hotspot retry-out abort
     * all run on the main thread through it.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced by a fresh Status in performDeviceDisconnect, so a reference kept from before a
     * disconnect no longer receives updates.
     */
    public Status status = new Status();
    /** Guards the hotspot transfer session state. */
    final Object mTransferLock = new Object();
    /**
     * Created lazily by startWifiTransferLocked; saves the phone's current Wi-Fi before the
     * hotspot is joined and restores it afterwards.
     */
    private WifiHotspotHelper mWifiHelper;
    /**
     * Receiver of the file currently being pulled over the hotspot; while it is non-null,
     * scheduleNext treats the manager as busy.
     */
    private CardHotspotFileReceiver mActiveWifiReceiver;
    /**
     * True from the moment startWifiTransferLocked queues the open command until a finish, abort,
     * close reply, disconnect or route switch clears it; onHotspotOpenSuccess and
     * onHotspotTransferFail ignore card replies while it is false.
     */
    private boolean mHotspotActive = false;
    /**
     * True only while scanAndConnect is pending; both connect callbacks drop their result once it
     * has been cleared, which is how a session ended meanwhile is detected.
     */
    private boolean mWifiConnecting = false;
    private final List<OnCardStatusChangedListener> mListeners = new ArrayList<>();
    /**
     * External write observers; mWriteStateCallback relays to them after it has updated download
     * states.
     */
    private final List<CardFileWriter.WriteStateCallback> cardFileWriteCallbacks = new ArrayList<>();
    /** Network of the card's hotspot, handed to the TCP receiver. */
    private Network mHotspotNetwork;
    /**
     * Counts msgSendRunnable runs; used only in log lines.
     */
    int msgSendRunnableCount = 0;
    /**
     * Collects file entries across successive GET_FILE_STRUCT notifications until the final frame
     * swaps it into status.files.
     */
    private List<CardFileInfo> fileTmpCache;
    /**
     * The one callback attached to every CardFileWriter and CardHotspotFileReceiver; the reset
     * paths also call it directly so observers see files that were reset without a transfer.
     */
    private final CardFileWriter.WriteStateCallback mWriteStateCallback = new CardFileWriter.WriteStateCallback() {

        @Override
        public void onWriteStart(CardFileInfo info) {
            for (CardFileWriter.WriteStateCallback callback : cardFileWriteCallbacks) {
                if (callback != null) {
                    callback.onWriteStart(info);
                }
            }
        }

        @Override
        public void onWriteState(CardFileInfo info, int state, int size) {
            for (CardFileWriter.WriteStateCallback callback : cardFileWriteCallbacks) {
                if (callback != null) {
                    callback.onWriteState(info, state, size);
                }
            }
        }

        @Override
        public void onWriteFinished(CardFileInfo info, boolean success, boolean autoContinue) {
            log("onWriteFinished isFinal:" + success + ", autoNext: " + autoContinue + ", " +
                    ((null == info) ? "" : info.cardPath));

            // Each reference is cleared only when it belongs to this file, so a finish reported
            // for an older file cannot drop a receiver or writer that has already started on the
            // next one.
            if (null != mActiveWifiReceiver &&
                    mActiveWifiReceiver.cardFileInfo == info) {
                mActiveWifiReceiver = null;
            }

            if (status.cardFileWriter != null && status.cardFileWriter.cardFileInfo == info) {
                status.cardFileWriter = null;
            }

            // A failed transfer that may continue and has no local file is marked 40 (error)
            // before the list lookup, so the lookup below leaves it at 40.
            if (!success && autoContinue) {
                if (info != null) {
                    if (!info.getLocalFile().exists()) {
                        info.setDownloadState(40);
                    }
                }
            }
            if (status.files != null && info != null) {

                // Looks up the instance held in status.files by equals and continues with that
                // instance, so the state is set on the object the list and UI hold. A file with a
                // local copy becomes 30; otherwise any state other than 40 or 0 returns to 10, so
                // an interrupted file is picked again, e.g. 20 with no file becomes 10.
                List<CardFileInfo> fileList = new ArrayList<>(status.files);
                int idx = fileList.indexOf(info);
                if (idx >= 0) {
                    info = fileList.get(idx);
                    if (info.getLocalFile().exists()) {
                        info.setDownloadState(30);
                    } else if (info.getDownloadState() != 40 && info.getDownloadState() != 0) {
                        info.setDownloadState(10);
                    }
                }
            }

            // Once the local file exists, its record metadata is either created or has its
            // duration recomputed and saved; a save error is only logged and does not stop the
            // callbacks.
            if (info != null && info.getLocalFile().exists()) {
                if (info.recordInfo == null) {
                    info.checkRecordInfo();
                } else {
                    long cost = info.recordInfo.updateDuration(MApp.get());
                    log("onWriteFinished refresh duration: " + cost + "ms for: " + info.cardPath);
                    try {
                        info.recordInfo.saveOrUpdate();
                    } catch (Exception e) {
                        loge("onWriteFinished save recordInfo err: ", e);
                    }
                }
            }

            // Observers are told only after the state changes above, so they read the final
            // download state.
            for (CardFileWriter.WriteStateCallback callback : cardFileWriteCallbacks) {
                if (callback != null) {
                    callback.onWriteFinished(info, success, autoContinue);
                }
            }

            // Only transfers that report autoContinue move on to the next waiting file here;
            // resets reported with false do not.
            if (autoContinue) {
                scheduleNext();
            }

            // Runs the refresh that a GET_FILE_STRUCT reply deferred while a writer was active.
            if (status.needRefreshFileStructure) {
                refreshFileStructure();
            }

        }
    };

    private CardManager() {
        MApp.getDeviceDelegate().registerDeviceStateCallback(this);
    }

    /**
     * Reuses the stored instance, or creates one and stores it.
     */
    public static CardManager getInstance() {
        CardManager managerInstance = mInstance;
        if (null == managerInstance) {
            managerInstance = new CardManager();
        }
        mInstance = managerInstance;
        return managerInstance;
    }

    /**
     * Duplicates are ignored; a new listener is told the current connection state straight away
     * instead of waiting for the next change.
     */
    public void addListener(OnCardStatusChangedListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
            listener.onConnectStatusChanged(
                    this,
                    isCardConnected(),
                    MApp.getDeviceDelegate().getConnectedDeviceByType("kb"));
        }
    }

    /**
     * A callback added while a BLE writer is running receives onWriteStart for that file at once;
     * hotspot receivers get no such replay.
     */
    public void addWriteStateCallback(CardFileWriter.WriteStateCallback writeStateCallback) {
        if (!cardFileWriteCallbacks.contains(writeStateCallback)) {
            cardFileWriteCallbacks.add(writeStateCallback);
            if (status.cardFileWriter != null) {
                writeStateCallback.onWriteStart(status.cardFileWriter.cardFileInfo);
            }
        }
    }

    /**
     * Cancels all downloads. Every listed file goes to state 0, the BLE writer stops without
     * auto-continue and the hotspot receiver is stopped. All read and hotspot commands are then
     * dropped from the queue, and the hotspot session is closed, all under mTransferLock.
     */
    public void cancelReadWaitingItems() {
        log("cancelReadWaitingItems");

        synchronized (mTransferLock) {
            if (status.files != null) {
                for (CardFileInfo info : status.files) {
                    info.setDownloadState(0);
                }
            }
            if (status.cardFileWriter != null) {
                status.cardFileWriter.quitWrite(false);

                // The writer's own file is set to 0 again after quitWrite has run.
                int idx = status.files == null ? -1 : status.files.indexOf(status.cardFileWriter.cardFileInfo);
                if (idx >= 0) {
                    status.files.get(idx).setDownloadState(0);
                }
                status.cardFileWriter = null;
            }
            if (mActiveWifiReceiver != null) {
                // The field is cleared before quitReceive is called.
                CardHotspotFileReceiver recv = mActiveWifiReceiver;
                mActiveWifiReceiver = null;
                recv.quitReceive(false);
            }
            status.cardCommandQueue.clearCommandOfName("COMMAND_READ_FILE");
            status.cardCommandQueue.clearCommandOfName("COMMAND_HOTSPOT_OPEN");
            status.cardCommandQueue.clearCommandOfName("COMMAND_HOTSPOT_TRANSFER");
            status.cardCommandQueue.clearCommandOfName("COMMAND_HOTSPOT_CLOSE");
            // After the clearing, so the close that it queues for an open hotspot stays.
            finishWifiSessionIfNeeded();
            // Sends whatever is still queued, including the close command queued just above.
            trySendCmd();
        }
    }

    /**
     * Does nothing while a cut or start command is already queued; otherwise pending structure,
     * read, delete and rename commands are discarded before the cut is queued.
     */
    public void cutRecord() {
        log("cutRecord");

        if (!status.cardCommandQueue.hasCommandOfName("COMMAND_CUT_RECORD") &&
                !status.cardCommandQueue.hasCommandOfName("COMMAND_START_RECORD")) {
            status.cardCommandQueue.clearCommandOfName("COMMAND_UPDATE_FILE_STRUCTURE");
            status.cardCommandQueue.clearCommandOfName("COMMAND_READ_FILE");
            status.cardCommandQueue.clearCommandOfName("COMMAND_DELETE_FILE");
            status.cardCommandQueue.clearCommandOfName("COMMAND_RENAME_FILE");

            status.cardCommandQueue.addCommand(CardCommanderChains.cutRecord());
            trySendCmd();
        }
    }

    /**
     * Stops the BLE writer (no error, no auto-continue) when any file being deleted is the one it
     * is writing, then drops a pending structure update and queues the delete.
     */
    public void deleteRecordFile(CardFileInfo... fileInfo) {

        if (status.cardFileWriter != null) {
            for (CardFileInfo info : fileInfo) {
                if (info.fileKey == status.cardFileWriter.cardFileInfo.fileKey) {
                    quitFileWriter(false, false);
                    break;
                }
            }
        }

        status.cardCommandQueue.clearCommandOfName("COMMAND_UPDATE_FILE_STRUCTURE");
        status.cardCommandQueue.addCommand(CardCommanderChains.deleteFiles(fileInfo));
        trySendCmd();
    }

    /**
     * Ignored while disconnected. Otherwise the pending shutdown heartbeat is always cancelled
     * and, when enabled, rescheduled 3 * 60 * 1000 = 180000 ms ahead.
     */
    public void enableHeartBeatShutdown(boolean enable) {
        if (!isCardConnected()) {
            return;
        }

        status.enableHeartBeatShutdown = enable;
        mHandler.removeCallbacks(heartBeatShutdownRunnable);
        if (status.enableHeartBeatShutdown) {
            mHandler.postDelayed(heartBeatShutdownRunnable, 3 * 60 * 1000);
        }
    }

    /**
     * Queues the first-connect chain at most once at a time.
     */
    public void firstConnect() {
        if (status.cardCommandQueue.hasCommandOfName("COMMAND_FIRST_CONNECT")) {
            return;
        }
        status.cardCommandQueue.addCommand(CardCommanderChains.firstConnect());
        trySendCmd();
    }

    /**
     * Callers hold mTransferLock; every caller shown wraps the call in a synchronized block. Stops
     * the receiver, then resets each listed file that has no local copy and a non-zero state to 40
     * when sessionError is true, or to 0 otherwise. For example, a file in state 20 becomes 40
     * after a Wi-Fi connect failure. The resets are reported after the loop with success and
     * autoContinue both false, so nothing is rescheduled from them.
     */
    final void abortWifiSessionLocked(boolean sessionError) {
        log("abortWifiSession markError: " + sessionError);
        if (null != mActiveWifiReceiver) {
            log("abortWifiSession kill receiver: " + mActiveWifiReceiver.cardFileInfo.cardPath);
            mActiveWifiReceiver.quitReceive(false);
            mActiveWifiReceiver = null;
        }
        if (status.files != null) {
            ArrayList<CardFileInfo> reset = new ArrayList<>();
            for (CardFileInfo info : status.files) {
                if (info.getLocalFile().exists()) continue;
                if (info.getDownloadState() != 0) {
                    log("abortWifiSession reset: " + info.cardPath + " -> " + (sessionError ? "ERROR" : "IDLE"));
                    info.setDownloadState(
                            sessionError ? 40 : 0);
                    reset.add(info);
                }
            }
            for (CardFileInfo info : reset) {
                mWriteStateCallback.onWriteFinished(info, false, false);
            }
        }
        finishWifiSessionIfNeeded();
    }

    /**
     * No-op unless a hotspot session is active. Otherwise the flags and network are cleared, the
     * close command is queued and sent, and the Wi-Fi saved when the session began is restored.
     * Reached from scheduleNext when nothing waits, from abortWifiSessionLocked and from
     * cancelReadWaitingItems.
     */
    private void finishWifiSessionIfNeeded() {
        if (!mHotspotActive) {
            return;
        }
        log("finishWifiSession: queue empty, closing hotspot");
        mHotspotActive = false;
        mWifiConnecting = false;
        mHotspotNetwork = null;

        status.cardCommandQueue.addCommand(CardCommanderChains.closeHotspot());
        trySendCmd();

        if (mWifiHelper != null) {
            mWifiHelper.restorePreviousWifi();
        }
    }

    public BluetoothDevice getCardConnectedDevice() {
        return MApp.getDeviceDelegate().getConnectedDeviceByType("kb");
    }

    @Override
    public String getLogTag() {
        return "CardManager";
    }

    /**
     * Finds the address the TCP receiver connects to, trying sources in order. First, the first
     * route of mHotspotNetwork with a non-wildcard gateway. Second, the first non-loopback IPv4
     * link address, keeping its first three octets and setting the last to 1. Third, the DHCP
     * gateway of the current Wi-Fi. A fixed address is returned only if the DHCP lookup throws.
     */
    private String getWifiGatewayIp() {
        if (mHotspotNetwork != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) MApp.get()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                LinkProperties lp = cm.getLinkProperties(mHotspotNetwork);
                if (lp != null) {
                    log("getWifiGatewayIp LinkProperties: " + lp.toString());
                    for (RouteInfo route : lp.getRoutes()) {
                        InetAddress gateway = route.getGateway();
                        // Routes with no gateway or a wildcard gateway are skipped, so only a real
                        // next hop is returned.
                        if (gateway != null && !gateway.isAnyLocalAddress()) {
                            String ip = gateway.getHostAddress();
                            log("getWifiGatewayIp from route gateway: " + ip);
                            return ip;
                        }
                    }
                    for (LinkAddress addr : lp.getLinkAddresses()) {
                        if (addr.getAddress() != null && !addr.getAddress().isLoopbackAddress()) {
                            byte[] bytes = addr.getAddress().getAddress();
                            // Only 4-byte (IPv4) addresses are used; IPv6 link addresses are
                            // passed over.
                            if (bytes.length == 4) {
                                String ip = (bytes[0] & 0xFF) + "." + (bytes[1] & 0xFF) + "." +
                                        (bytes[2] & 0xFF) + ".1";
                                log("getWifiGatewayIp deduced from link address: " + ip);
                                return ip;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                loge("getWifiGatewayIp from LinkProperties failed", e);
            }
        }
        try {
            WifiManager wm = (WifiManager) MApp.get()
                    .getSystemService(Context.WIFI_SERVICE);
            // DhcpInfo packs the address low byte first, so the lowest byte becomes the first
            // dotted octet and the highest byte the last.
            int gateway = wm.getDhcpInfo().gateway;
            String ip = (gateway & 0xFF) + "." + ((gateway >> 8) & 0xFF) +
                    "." + ((gateway >> 16) & 0xFF) + "." + ((gateway >> 24) & 0xFF);
            log("getWifiGatewayIp from DhcpInfo: " + ip);
            return ip;
        } catch (Exception e) {
            loge("getWifiGatewayIp failed, fallback to 192.168.43.1", e);

            return "192.168.43.1";
        }
    }

    /**
     * Parses a command reply or card notification: data[3] is the command code, and each case
     * checks a minimum frame length before reading its fields. After the switch, listeners receive
     * the raw frame, so they read the Status values already updated.
     */
    private void handleCardNotify(BluetoothDevice device, byte[] data, byte[] realData) {
        switch (data[3]) {
            case CardRecorderCommand.CMD_GET_DEVICE_INFO:
                // Device info needs at least 17 bytes; hardware version, software version and mic
                // gain sit at indexes 5, 6 and 7.
                if (data.length < 17) break;
                status.hardwareVersion = data[5];
                status.softwareVersion = data[6];
                status.micGain = data[7];
                break;
            case CardRecorderCommand.CMD_GET_DEVICE_MODE:
            case CardRecorderCommand.CMD_NOTIFY_DEVICE_MODE:
                if (data.length < 7) break;
                status.mode = data[5];
                // In storage mode both record statuses are reset to idle; any other mode stops the
                // BLE writer with no error and no auto-continue.
                if (status.mode == CardRecorderCommand.MODE_STORAGE) {
                    status.recordStatus = CardRecorderCommand.RECORD_STATUS_IDLE;
                    status.simuRecordStatus = CardRecorderCommand.SIMU_RECORD_STATUS_IDLE;
                } else {
                    quitFileWriter(false, false);
                }
                break;
            case CardRecorderCommand.CMD_GET_MIC_GAIN:
                if (data.length < 7) break;
                status.micGain = data[5];
                break;
            case CardRecorderCommand.CMD_GET_RECORD_STATUS:
            case CardRecorderCommand.CMD_NOTIFY_RECORD_STATUS:
                if (data.length < 7) break;
                // The previous status is kept so that the end of a recording can be detected.
                int lastRecordStatus = status.recordStatus;
                status.recordStatus = data[5];
                if (status.recordStatus == CardRecorderCommand.RECORD_STATUS_RECORDING) {
                    status.simuRecordStatus = CardRecorderCommand.SIMU_RECORD_STATUS_IDLE;
                }

                // A change from paused or recording to idle means the card may hold a new file, so
                // the list is reloaded; it is also loaded when it has never been requested
                // (version -1). Example: recording followed by idle gives
                // updateFileStructure(true).
                boolean shouldUpdate = status.recordStatus == CardRecorderCommand.RECORD_STATUS_IDLE &&
                        (lastRecordStatus == CardRecorderCommand.RECORD_STATUS_PAUSED || lastRecordStatus == CardRecorderCommand.RECORD_STATUS_RECORDING);
                if (status.fileListVersion == -1 || shouldUpdate) {
                    updateFileStructure(true);
                }
                break;
            case CardRecorderCommand.CMD_GET_SIMU_RECORD_STATUS:
            case CardRecorderCommand.CMD_NOTIFY_SIMU_RECORD_STATUS:
                if (data.length < 7) break;
                int lastSimuRecordStatus = status.simuRecordStatus;
                // A notification that live recording has started, arriving while not already
                // recording, only queues the start chain through startSimuRecord; simuRecordStatus
                // is left unchanged on this path.
                if (data[3] == CardRecorderCommand.CMD_NOTIFY_SIMU_RECORD_STATUS && data[5] == CardRecorderCommand.SIMU_RECORD_STATUS_RECORDING &&
                        lastSimuRecordStatus != CardRecorderCommand.SIMU_RECORD_STATUS_RECORDING) {
                    startSimuRecord();
                } else {

                    status.simuRecordStatus = data[5];
                    // Live recording stops the BLE writer. A decoder that is no longer running is
                    // discarded, then a decoder is started if none remains; any other status stops
                    // and drops the decoder.
                    if (status.simuRecordStatus == CardRecorderCommand.SIMU_RECORD_STATUS_RECORDING) {
                        quitFileWriter(false, false);
                        if (null != status.cardSimuDecoder && !status.cardSimuDecoder.isRunning()) {
                            status.cardSimuDecoder.stopDecode();
                            status.cardSimuDecoder = null;
                        }
                        if (null == status.cardSimuDecoder) {
                            status.cardSimuDecoder = new CardSimuDecoder(status.speexLevel);
                            status.cardSimuDecoder.start();
                            log("start");
                        }
                    } else {
                        if (null != status.cardSimuDecoder) {
                            status.cardSimuDecoder.stopDecode();
                            status.cardSimuDecoder = null;
                            log("stopDecode");
                        }
                    }
                    // When live recording returns to idle, the file list is loaded if it never
                    // was; otherwise waiting downloads resume.
                    if (status.simuRecordStatus == CardRecorderCommand.SIMU_RECORD_STATUS_IDLE && lastSimuRecordStatus == CardRecorderCommand.SIMU_RECORD_STATUS_RECORDING) {
                        if (status.fileListVersion == -1) {
                            updateFileStructure(true);
                        } else {
                            scheduleNext();
                        }
                    }
                }
                break;
            case CardRecorderCommand.CMD_GET_FILE_RESP_CONFIG:
                if (data.length < 7) break;
                // Decides whether handleVoiceData acknowledges each voice frame.
                status.fileNeedResp = data[5] == CardRecorderCommand.FILE_RESP_ENABLE;
                break;
            case CardRecorderCommand.CMD_READ_RECORD_FILE: {
                // reply to a read-file request: 0 starts the transfer, 4 is ignored, others mark the file failed
                if (data.length < 7) break;
                // On success, the live decoder and any previous writer are stopped before a new
                // writer is created for the requested path.
                boolean readOk = data[5] == 0;
                if (readOk) {
                    if (status.cardSimuDecoder != null) {
                        status.cardSimuDecoder.stopDecode();
                        status.cardSimuDecoder = null;
                    }
                    quitFileWriter(false, false);
                } else if (data[5] == 4) {
                    break;
                }
                // The requested path is read back from the reply payload and matched against
                // cardPath; the first match gets a writer and state 20 on success, or state 40 on
                // failure.
                String readPath = CardRecorderCommand.filePathFromReadRecordFileCmd(realData);
                if (status.files == null) {
                    return;
                }
                for (CardFileInfo d : new ArrayList<>(status.files)) {
                    if (!d.cardPath.equals(readPath)) continue;
                    if (readOk) {
                        status.cardFileWriter = new CardFileWriter(status.speexLevel, d);
                        status.cardFileWriter.addCallback(mWriteStateCallback);
                        status.cardFileWriter.start();
                        d.setDownloadState(20);
                    } else {
                        d.setDownloadState(40);
                    }
                    // fileListVersion is bumped on every list or file-state change shown here, so
                    // it works as a change counter.
                    status.fileListVersion++;
                    break;
                }
                break;
            }
            case CardRecorderCommand.CMD_GET_FILE_STRUCT:

                // A short frame is not a list entry. A 7-byte frame with data[5] == 0 asks for a
                // refresh, which is deferred through needRefreshFileStructure while a writer runs
                // and done at once otherwise.
                if (data.length < 11) {
                    if (data.length == 7 && data[5] == 0) {
                        if (status.cardFileWriter != null) {
                            status.needRefreshFileStructure = true;
                        } else {
                            refreshFileStructure();
                        }
                    }
                    break;
                }
                // Entry layout: data[5] is the type, data[6..7] is a little-endian id (0x34, 0x12
                // gives 0x1234 = 4660), data[8] == 0 marks the final frame, data[9] is progress,
                // and the path runs from index 10 up to, but not including, the last byte.
                boolean isFinal = data[8] == 0;
                log(String.format("type:%d, id:%d, progress:%d, isFinal:%b, path:%s",
                        data[5], (((data[7] << 8) & 0xFF00) + (data[6] & 0xFF)), data[9], isFinal, new String(Arrays.copyOfRange(data, 10, data.length - 1))));
                if (fileTmpCache == null) {
                    fileTmpCache = new ArrayList<>();
                }
                // Only non-final entries of file type are collected; other types, and the final
                // frame itself, add nothing.
                if (!isFinal && data[5] == CardRecorderCommand.FILE_TYPE_FILE) {
                    int fileId = ((data[7] << 8) & 0xFF00) + (data[6] & 0xFF);
                    String path = new String(Arrays.copyOfRange(data, 10, data.length - 1));
                    // The persisted record is found by device address and id, or created;
                    // updateCardPath returns the instance used from then on, which is then saved.
                    CardFileInfo cardFileInfo = CardFileInfo.find(device.getAddress(), fileId);
                    if (cardFileInfo == null) {
                        cardFileInfo = new CardFileInfo(device.getAddress(), fileId, data[5], path);
                    } else {
                        cardFileInfo = cardFileInfo.updateCardPath(path);
                    }
                    cardFileInfo.save();

                    // The download state is carried over from the matching entry of the current
                    // list, so a refresh does not lose progress; files not yet listed start at 0.
                    if (status.files != null) {
                        int idx = status.files.indexOf(cardFileInfo);
                        if (idx >= 0) {
                            cardFileInfo.setDownloadState(status.files.get(idx).getDownloadState());
                        } else {
                            cardFileInfo.setDownloadState(0);
                        }
                    } else {
                        cardFileInfo.setDownloadState(0);
                    }

                    // Remove before add, so an id reported twice keeps only its latest entry,
                    // moved to the end.
                    fileTmpCache.remove(cardFileInfo);
                    fileTmpCache.add(cardFileInfo);
                }
                if (isFinal) {
                    // Sorted by descending fileId, e.g. ids 3, 7, 5 become 7, 5, 3, so
                    // scheduleNext reaches higher ids first. The cache is then published, the
                    // version bumped and waiting downloads started.
                    Collections.sort(fileTmpCache, (o1, o2) -> o2.fileId - o1.fileId);
                    status.files = fileTmpCache;
                    status.fileListVersion++;
                    fileTmpCache = null;
                    scheduleNext();
                }
                break;
            case CardRecorderCommand.CMD_GET_STORAGE_INFO:
                if (data.length < 14) break;
                // Two 4-byte little-endian sizes: total at 5..8, free at 9..12. The top byte is
                // shifted as a long so that bytes 00 00 00 80 give 2147483648 instead of a
                // negative int.
                status.totalSpace = ((long) (data[8] & 0xFF) << 24) + ((data[7] & 0xFF) << 16) + ((data[6] & 0xFF) << 8) + (data[5] & 0xFF);
                status.freeSpace = ((long) (data[12] & 0xFF) << 24) + ((data[11] & 0xFF) << 16) + ((data[10] & 0xFF) << 8) + (data[9] & 0xFF);
                break;
            case CardRecorderCommand.CMD_CHANGE_FILE_NAME:
                // Rename payload in realData: byte 5 is the source length, then the source name,
                // then a byte with the target length, then the target name. Each read is
                // bounds-checked; with lengths 3 and 4 the array needs at least 7 + 3 + 4 = 14
                // bytes.
                if (data.length < 7 || data[5] != CardRecorderCommand.FILE_OPT_SUCCESS || realData == null || status.files == null)
                    break;
                if (realData.length < 7) break;
                int len1 = realData[5] & 0xFF;
                if (realData.length < 7 + len1) break;
                int len2 = realData[6 + len1] & 0xFF;
                if (realData.length < 7 + len1 + len2) break;
                String srcName = new String(realData, 6, len1);
                String dstName = new String(realData, 7 + len1, len2);
                // The first file whose path equals the source is renamed in place, and the speech
                // conversion manager receives its new name.
                for (CardFileInfo d : new ArrayList<>(status.files)) {
                    if (!d.cardPath.equals(srcName)) continue;
                    d.updateCardPath(dstName);
                    status.fileListVersion++;
                    SttConvertManager.getInstance().updateFileName(d.recordInfo, d.name);
                    break;
                }
                break;
            case CardRecorderCommand.CMD_DELETE_FILE:
                if (data.length < 7 || data[5] != CardRecorderCommand.FILE_OPT_SUCCESS || realData == null || status.files == null)
                    break;
                // The deleted path spans realData from index 5 up to, but not including, the last
                // byte; a 12-byte array gives the 6 bytes at 5..10.
                String toDelete = new String(realData, 5, realData.length - 6);
                for (CardFileInfo d : new ArrayList<>(status.files)) {
                    if (!d.cardPath.equals(toDelete)) continue;
                    // Removed from the live list and from persistent storage; only the first match
                    // is handled.
                    status.files.remove(d);
                    d.delete();
                    status.fileListVersion++;
                    break;
                }
                break;
            case CardRecorderCommand.CMD_GET_BATTERY_STATUS:
            case CardRecorderCommand.CMD_NOTIFY_BATTERY_STATUS:
                if (data.length < 7) break;
                status.batteryStatus = data[5];
                break;
            case CardRecorderCommand.CMD_GET_BATTERY_LEVEL:
                if (data.length < 7) break;
                status.battery = data[5];
                break;
            case CardRecorderCommand.CMD_NOTIFY_BATTERY_LEVEL:
                if (data.length < 7) break;
                // The notification reports tenths of the scale that the query reply uses, so 7 is
                // stored as 70.
                status.battery = data[5] * 10;
                break;
            case CardRecorderCommand.CMD_GET_SHUTDOWN_TIMEOUT:
                if (data.length < 8) break;
                // 16-bit little-endian value at 5..6; bytes 0x2C, 0x01 give 300.
                status.shutdownTimeout = ((data[6] << 8) & 0xFF00) + (data[5] & 0xFF);
                break;
            case CardRecorderCommand.CMD_NOTIFY_FILE_READ_STATE: {
                // transfer error reported by the card
                if (data.length < 7 || status.cardFileWriter == null) break;
                byte err = data[5];
                // Each listed card read error stops the writer as an error with auto-continue:
                // quitFileWriter sets the file to 40 unless it was 0, and passes true to
                // quitWrite.
                if (err == CardRecorderCommand.FILE_READ_STATUS_EMPTY || err == CardRecorderCommand.FILE_READ_STATUS_OPEN_FAILE || err == CardRecorderCommand.FILE_READ_STATUS_RESP_OUT
                        || err == CardRecorderCommand.FILE_READ_STATUS_SEND_OUT || err == CardRecorderCommand.FILE_READ_STATUS_STOP) {
                    quitFileWriter(true, true);
                }
                break;
            }
            case CardRecorderCommand.CMD_CROSS_APP_STATE:
                if (data.length < 8) break;
                // This reply carries the flag at index 6, so it needs 8 bytes.
                status.crossAppOpen = data[6] == 1;
                break;
            case CardRecorderCommand.CMD_CROSS_APP_KEY:
            case CardRecorderCommand.CMD_CROSS_APP_PAST:
                // Key and paste events imply the mode is open.
                if (data.length < 7) break;
                status.crossAppOpen = true;
                break;
            case CardRecorderCommand.CMD_CROSS_APP_START:
                if (data.length < 7 || data[5] != 0) break;
                status.crossAppOpen = true;
                break;
            case CardRecorderCommand.CMD_CROSS_APP_STOP:
                if (data.length < 7 || data[5] != 0) break;
                status.crossAppOpen = false;
                break;
            case CardRecorderCommand.CMD_OPEN_HOTSPOT:
                if (data.length < 7) break;
                // Status 0 means the card's hotspot is up, so the phone joins it; any other value
                // ends the session, and unfinished files go back to 0 rather than error.
                if (data[5] == 0) {
                    onHotspotOpenSuccess();
                } else {
                    log("CMD_OPEN_HOTSPOT failed: " + data[5]);
                    synchronized (mTransferLock) {
                        abortWifiSessionLocked(false);
                    }
                }
                break;
            case CardRecorderCommand.CMD_HOTSPOT_FILE_TRANSFER:
                if (data.length < 7) break;
                // Acceptance of the transfer command only means data will arrive over TCP;
                // completion is reported by the receiver's callbacks.
                if (data[5] == 0) {
                    log("onHotspotTransferSuccess, waiting for TCP data");
                    break;
                }
                onHotspotTransferFail(data[5]);
                break;
            case CardRecorderCommand.CMD_CLOSE_HOTSPOT:
                if (data.length < 7) break;
                onHotspotClosed();
                break;
            default:
                break;
        }
        for (OnCardStatusChangedListener listener : mListeners) {
            if (listener != null) {
                listener.onCardNotify(device, this, data, realData);
            }
        }
    }

    /**
     * Handles a BLE voice notification frame: checks its length and checksum, acknowledges it
     * and forwards the payload to the active CardFileWriter or CardSimuDecoder.
     */
    private void handleVoiceData(byte[] data) {
        // Frames are dropped when neither a writer nor a decoder is active. Layout: data[1] and
        // data[2] are echoed in the acknowledgement, data[3] is the count, data[4] == 1 marks the
        // final frame, data[5..6] is the little-endian payload length, data[7] is the checksum,
        // and the payload starts at index 8.
        if (status.cardFileWriter == null && status.cardSimuDecoder == null) return;
        boolean needResp = status.fileNeedResp;
        int count = (data[3] % 255);
        boolean isFinal = (data[4] == 1);
        int len = (data[5] & 0xFF) + ((data[6] << 8) & 0xFF00);

        // The frame must hold at least 8 + len bytes, e.g. 108 for a 100-byte payload. Only the
        // writer is sent an error acknowledgement, and only when fileNeedResp is set; decoder
        // frames are never acknowledged.
        if (data.length < 9 + len - 1) {
            if (status.cardFileWriter != null && needResp) {
                sendVoiceResp(CardRecorderCommand.cmdVoiceReceiveStatus(data[1], data[2], CardRecorderCommand.ERR_VOICE_LEN));
            }
            log("handleVoiceData 数据长度不对 data[0-6] " + StringUtil.toHexString(Arrays.copyOf(data, 7), ", "));
            return;
        }

        if (len > 0) {
            // Checksum: the signed payload bytes are summed and the low 8 bits kept. Bytes 0x80
            // and 0x90 sum to -240, whose low byte is 0x10, and that must equal data[7]. Empty
            // payloads skip the check.
            int sum = 0;
            for (int i = 8; i < 8 + len; i++) sum += data[i];
            byte checksum = (byte) (sum & 0xFF);
            if (checksum != data[7]) {
                if (status.cardFileWriter != null && needResp) {
                    sendVoiceResp(CardRecorderCommand.cmdVoiceReceiveStatus(data[1], data[2], CardRecorderCommand.ERR_VOICE_SUM));
                }
                log("handleVoiceData 数据校验和不对 " + StringUtil.toHexString(data, ", "));
                return;
            }
        }

        // The final frame is acknowledged whatever fileNeedResp says, and
        // finishIfVoiceDataNotEmpty runs before that frame's own payload is added below with
        // isFinal set.
        if (isFinal) {
            if (status.cardFileWriter != null) {
                sendVoiceResp(CardRecorderCommand.cmdVoiceReceiveStatus(data[1], data[2], CardRecorderCommand.ERR_VOICE_NON));
                status.cardFileWriter.finishIfVoiceDataNotEmpty();
            }
            log("handleVoiceData isFinal true");
        }
        // Payloads go to the writer with count and final flag, and to the live decoder otherwise.
        if (status.cardFileWriter != null) {
            if (needResp)
                sendVoiceResp(CardRecorderCommand.cmdVoiceReceiveStatus(data[1], data[2], CardRecorderCommand.ERR_VOICE_NON));
            status.cardFileWriter.addVoiceData(data, 8, len, count, isFinal);
        } else {
            status.cardSimuDecoder.addVoiceData(data, 8, len);
        }
    }

    /**
     * Hotspot command: the card reported its hotspot closed.
     */
    private void onHotspotClosed() {
        log("onHotspotClosed, hotspotActive was: " + mHotspotActive + ", restoring previous WiFi");
        // Only the active flag is cleared and the previous Wi-Fi restored; no close command is
        // queued here, since this is the card's own report.
        mHotspotActive = false;
        if (mWifiHelper != null) {
            mWifiHelper.restorePreviousWifi();
        }
    }

    /**
     * Hotspot opened on the card: connect the phone's Wi-Fi to it.
     */
    @SuppressLint("MissingPermission")
    private void onHotspotOpenSuccess() {
        // Without a connected card there is nothing to join, so the session is aborted and
        // unfinished files return to 0.
        BluetoothDevice device = getCardConnectedDevice();
        if (device == null) {
            log("onHotspotOpenSuccess device is null");
            synchronized (mTransferLock) {
                abortWifiSessionLocked(false);
            }
            return;
        }
        // SSID = matching name prefix + space + the last four characters of the serial derived
        // from the MAC. A serial ending in "42A1" gives "<prefix> 42A1".
        String btName = device.getName();
        String prefix = null;
        if (btName != null) {
            for (String p : DeviceManager.KB_DEVICE_NAMES) {
                if (btName.startsWith(p)) {
                    prefix = p;
                    break;
                }
            }
        }
        // A name matching no known prefix queues a close command and sends it; no Wi-Fi connection
        // is attempted.
        if (prefix == null) {
            log("onHotspotOpenSuccess: device name does not match any KB_DEVICE_NAMES prefix: " + btName);
            status.cardCommandQueue.addCommand(CardCommanderChains.closeHotspot());
            trySendCmd();
            return;
        }
        String snSuffix = Util.mac2Sn(device.getAddress());
        if (snSuffix.length() > 4) snSuffix = snSuffix.substring(snSuffix.length() - 4);
        String ssid = prefix + " " + snSuffix;
        log("Connecting to WiFi hotspot: " + ssid);

        // The reply is accepted only while a session is active, no connection is pending and no
        // receiver runs, so repeated or late open replies do not start a second connection.
        synchronized (mTransferLock) {
            if (!mHotspotActive || mWifiConnecting || mActiveWifiReceiver != null) {
                log("onHotspotOpenSuccess ignored, hotspotActive: " + mHotspotActive
                        + ", wifiConnecting: " + mWifiConnecting
                        + ", receiver: " + (mActiveWifiReceiver == null ? "null" : mActiveWifiReceiver.cardFileInfo.cardPath));
                return;
            }
            mWifiConnecting = true;
        }

        // The connection runs outside the lock; each callback takes the lock again and checks
        // mWifiConnecting before acting.
        mWifiHelper.scanAndConnect(ssid, "12345678", new WifiHotspotHelper.Callback() {
            @Override
            public void onConnected(String connectedSsid, Network network) {
                log("WiFi connected: " + connectedSsid);
                synchronized (mTransferLock) {
                    if (!mWifiConnecting) {
                        log("WiFi connected but session gone (switched/disconnected), ignore");
                        return;
                    }
                    mWifiConnecting = false;
                    // The network is stored for the gateway lookup and the receiver socket;
                    // scheduleNext then reaches startWifiTransferLocked, which sees the session
                    // active and starts the first file.
                    mHotspotNetwork = network;
                    scheduleNext();
                }
            }

            @Override
            public void onFailed(String connectedSsid) {
                log("WiFi connect failed: " + connectedSsid);
                synchronized (mTransferLock) {
                    if (!mWifiConnecting) {
                        log("WiFi connect failed but session gone, ignore");
                        return;
                    }
                    mWifiConnecting = false;
                    // A failed join ends the session with the error flag, so unfinished files
                    // without a local copy become 40.
                    abortWifiSessionLocked(true);
                }
            }
        });
    }

    /**
     * Hotspot: the card reported a transfer error.
     */
    private void onHotspotTransferFail(int err) {
        log("onHotspotTransferFail errCode: " + err);
        synchronized (mTransferLock) {
            // A failure reported after the session ended (switched or disconnected) is ignored.
            if (!mHotspotActive) {
                log("onHotspotTransferFail ignored, session gone (switched/disconnected)");
                return;
            }
            CardFileInfo fileInfo = null;
            if (null != mActiveWifiReceiver) {
                fileInfo = mActiveWifiReceiver.cardFileInfo;
                log("onHotspotTransferFail kill receiver: " + fileInfo.cardPath);
                mActiveWifiReceiver.quitReceive(false);
                mActiveWifiReceiver = null;
            }
            // The failed file becomes 40 and is reported without auto-continue. The pending
            // transfer command is cleared so that scheduleNext is not held busy by it, and the
            // next file in state 10 is started.
            if (fileInfo != null && !fileInfo.getLocalFile().exists()) {
                fileInfo.setDownloadState(40);
                mWriteStateCallback.onWriteFinished(fileInfo, false, false);
            }
            status.cardCommandQueue.clearCommandOfName("COMMAND_HOTSPOT_TRANSFER");
            scheduleNext();
        }
    }

    public boolean isCardConnected() {
        return MApp.getDeviceDelegate().isDeviceConnected("kb");
    }

    @Override
    public void onConnectDevice(BluetoothDevice device) {
        for (OnCardStatusChangedListener listener : mListeners) {
            if (listener != null) {
                listener.onConnectDevice(device);
            }
        }
    }

    @Override
    public void onConnectTimeout(BluetoothDevice device) {
        for (OnCardStatusChangedListener listener : mListeners) {
            if (listener != null) {
                listener.onConnectTimeout(device);
            }
        }
    }

    /**
     * Non-card types are ignored. On connect, the alive heartbeat starts at once and then repeats,
     * and the first-connect chain is queued; otherwise the heartbeat is cancelled.
     */
    @Override
    public void onDeviceConnected(String type, BluetoothDevice device) {
        if (!type.equals("kb")) return;

        for (OnCardStatusChangedListener listener : mListeners) {
            if (listener != null) {
                listener.onConnectStatusChanged(
                        this,
                        isCardConnected(),
                        MApp.getDeviceDelegate().getConnectedDeviceByType("kb"));
            }
        }

        if (isCardConnected()) {
            mHandler.post(heartBeatAliveRunnable);
            firstConnect();
        } else {
            mHandler.removeCallbacks(heartBeatAliveRunnable);
        }
    }

    /**
     * Releases all transient state when the card disconnects.
     */
    private void performDeviceDisconnect() {
        // The writer stops without error, so its file returns to 10 unless it was 0.
        quitFileWriter(false, false);
        if (null != status.cardSimuDecoder) {
            status.cardSimuDecoder.stopDecode();
            status.cardSimuDecoder = null;
        }
        // Hotspot state is cleared under the lock and the helper released; no close command is
        // queued because the card is gone.
        synchronized (mTransferLock) {
            if (mActiveWifiReceiver != null) {
                CardHotspotFileReceiver r = mActiveWifiReceiver;
                mActiveWifiReceiver = null;
                r.quitReceive(false);
            }
            mHotspotActive = false;
            mWifiConnecting = false;
            mHotspotNetwork = null;
            if (mWifiHelper != null) {
                mWifiHelper.release();
            }
        }
        // Replacing Status discards the command queue, the file list and all values;
        // fileListVersion returns to -1, so the next record-status reply reloads the list.
        status = new Status();
    }

    @Override
    public void onDeviceDisConnected(String type, BluetoothDevice device) {
        if (type.equals("kb")) {
            performDeviceDisconnect();

            for (OnCardStatusChangedListener listener : mListeners) {
                if (listener != null) {
                    listener.onConnectStatusChanged(
                            this,
                            isCardConnected(),
                            MApp.getDeviceDelegate().getConnectedDeviceByType("kb"));
                }
            }
        }
    }

    @Override
    public void onDeviceMessage(String type, BluetoothDevice device, UUID service, UUID characteristic, byte[] data, byte[] realData) {
        // Only "kb" frames on the card service with data are handled.
        if (!type.equals("kb") || !DeviceManager.KB_UUID_SERVICE.equals(service) || data == null)
            return;

        // Command frames update Status first, and only then let the queue match its pending
        // command and send the next one.
        if (data.length >= 6 && data[0] == CardRecorderCommand.HEAD_CMD &&
                characteristic.equals(DeviceManager.KB_UUID_CHARACTERISTIC_NOTIFY)) {
            handleCardNotify(device, data, realData);
            status.cardCommandQueue.onResponse(data);
            trySendCmd();
            return;
        }

        // Voice frames need 7 bytes and arrive on their own notify characteristic.
        if (data.length >= 7 && data[0] == CardRecorderCommand.HEAD_VOICE &&
                characteristic.equals(DeviceManager.KB_UUID_CHARACTERISTIC_VOICE_NOTIFY)) {
            handleVoiceData(data);
        }
    }

    @Override
    public void onDeviceNotFound(String type, Cause cause) {
        if (type.equals("kb")) {
            performDeviceDisconnect();
            for (OnCardStatusChangedListener listener : mListeners) {
                if (listener != null) {
                    listener.onConnectStatusChanged(
                            this,
                            isCardConnected(),
                            MApp.getDeviceDelegate().getConnectedDeviceByType("kb"));
                }
            }
        }
    }

    /**
     * Listeners always see the scan result; the card is accepted for connection only when its
     * serial derived from the MAC equals the deviceId in the cached login.
     */
    @Override
    public boolean onScanResult(BluetoothDevice device) {
        for (OnCardStatusChangedListener listener : mListeners) {
            if (listener != null) {
                listener.onScanResult(device);
            }
        }
        String s = Util.mac2Sn(device.getAddress());
        LoginConfig config = DataManager.from(MApp.get()).loginCache();
        boolean enableConnect = config != null && s.equals(config.userRespVO.deviceId);
        return enableConnect;
    }

    @Override
    public void onScanStart() {
        for (OnCardStatusChangedListener listener : mListeners) {
            if (listener != null) {
                listener.onScanStart();
            }
        }
    }

    @Override
    public void onScanStop() {
        for (OnCardStatusChangedListener listener : mListeners) {
            if (listener != null) {
                listener.onScanStop();
            }
        }
    }

    @Override
    public void onSendCmdFailed(String type, BluetoothDevice device, UUID service, UUID characteristic, byte[] data) {
        for (OnCardStatusChangedListener listener : mListeners) {
            if (listener != null) {
                listener.onCmdSendFailed(device, this, data);
            }
        }
    }

    /**
     * Does nothing while a pause is already queued; otherwise pending structure, read, delete and
     * rename commands are dropped first.
     */
    public void pauseRecord() {
        if (status.cardCommandQueue.hasCommandOfName("COMMAND_PAUSE_RECORD")) {
            return;
        }
        status.cardCommandQueue.clearCommandOfName("COMMAND_UPDATE_FILE_STRUCTURE");
        status.cardCommandQueue.clearCommandOfName("COMMAND_READ_FILE");
        status.cardCommandQueue.clearCommandOfName("COMMAND_DELETE_FILE");
        status.cardCommandQueue.clearCommandOfName("COMMAND_RENAME_FILE");

        status.cardCommandQueue.addCommand(CardCommanderChains.pauseRecord());
        trySendCmd();
    }

    /**
     * Called with null, it picks the first listed file in state 10 unless a writer is running.
     * With a file, it returns CACHED for a local copy; if a writer is busy with another file, that
     * file is marked 10 so it is picked later. In both cases a queued read, start, pause or
     * live-start command returns NONE without queueing anything.
     */
    public int readRecordFile(CardFileInfo downloadItem) {
        log("readRecordFile has COMMAND_READ_FILE: " + status.cardCommandQueue.hasCommandOfName("COMMAND_READ_FILE"));

        if (downloadItem == null) {
            if (null != status.cardFileWriter) {
                log("readRecordFile status.cardFileWriter != null " + status.cardFileWriter.cardFileInfo.cardPath);
                return READ_ERR_NONE;
            }

            if (status.files == null) {
                log("readRecordFile status.files == null");
                return READ_ERR_EMPTY;
            }
            for (CardFileInfo item : new ArrayList<>(status.files)) {
                log("readRecordFile loop status : " + item.getDownloadStateStr() + ", " + item.cardPath);
                if (item.getDownloadState() == 10) {
                    downloadItem = item;
                    break;
                }
            }
            if (downloadItem == null) {
                log("readRecordFile downloadItem == null");
                return READ_ERR_EMPTY;
            }
        } else {
            if (downloadItem.getLocalFile().exists()) {
                log("readRecordFile locale file exist");
                return READ_ERR_CACHED;
            }
            if (null != status.cardFileWriter) {
                if (!status.cardFileWriter.cardFileInfo.equals(downloadItem)) {
                    downloadItem.setDownloadState(10);
                    log("readRecordFile cardFileWriter != null && !equals " + downloadItem.cardPath + ", " + status.cardFileWriter.cardFileInfo.cardPath);
                }
                log("readRecordFile cardFileWriter != null" + downloadItem.cardPath + ", " + status.cardFileWriter.cardFileInfo.cardPath);
                return READ_ERR_NONE;
            }
        }
        if (status.cardCommandQueue.hasCommandOfName("COMMAND_READ_FILE") ||
                status.cardCommandQueue.hasCommandOfName("COMMAND_START_RECORD") ||
                status.cardCommandQueue.hasCommandOfName("COMMAND_PAUSE_RECORD") ||
                status.cardCommandQueue.hasCommandOfName("COMMAND_START_SIMU_RECORD")) {
            log(
                    "readRecordFile hasCommandOfName" +
                            " COMMAND_READ_FILE: " + status.cardCommandQueue.hasCommandOfName("COMMAND_READ_FILE") +
                            ", COMMAND_START_RECORD: " + status.cardCommandQueue.hasCommandOfName("COMMAND_START_RECORD") +
                            ", COMMAND_PAUSE_RECORD: " + status.cardCommandQueue.hasCommandOfName("COMMAND_PAUSE_RECORD") +
                            ", COMMAND_START_SIMU_RECORD: " + status.cardCommandQueue.hasCommandOfName("COMMAND_START_SIMU_RECORD")
            );
            return READ_ERR_NONE;
        }
        log("readRecordFile add readFile commandChains for : " + downloadItem.cardPath + ", pathBytes: " + StringUtil.toHexString(downloadItem.cardPath.getBytes(), ", "));
        status.cardCommandQueue.addCommand(CardCommanderChains.readFile(downloadItem));
        trySendCmd();
        return READ_ERR_NONE;
    }

    /**
     * Deduplicated through the queue; bumps the version and clears the deferred-refresh flag that
     * onWriteFinished checks.
     */
    public void refreshFileStructure() {
        log("refreshFileStructure");
        if (status.cardCommandQueue.hasCommandOfName("COMMAND_REFRESH_FILE_STRUCTURE")) {
            return;
        }
        status.cardCommandQueue.addCommand(CardCommanderChains.refreshFileStructure());
        trySendCmd();
        status.fileListVersion++;
        status.needRefreshFileStructure = false;
    }


    public void removeListener(OnCardStatusChangedListener listener) {
        mListeners.remove(listener);
    }

    public void removeWriteStateCallback(CardFileWriter.WriteStateCallback writeStateCallback) {
        cardFileWriteCallbacks.remove(writeStateCallback);
    }

    public void renameRecordFile(CardFileInfo fileInfo, String name) {
        // A pending structure update is dropped before the rename is queued.
        status.cardCommandQueue.clearCommandOfName("COMMAND_UPDATE_FILE_STRUCTURE");
        status.cardCommandQueue.addCommand(CardCommanderChains.renameFile(fileInfo, name));
        trySendCmd();
    }

    /**
     * 请求下载录音文件
     */
    public void requestDownload(CardFileInfo fileInfo) {
        // A file already stored locally is ignored; otherwise it is marked 10 and scheduleNext
        // starts it now or leaves it for when the current transfer ends.
        log("requestDownload: " + fileInfo.cardPath);
        if (fileInfo.getLocalFile().exists()) {
            return;
        }
        fileInfo.setDownloadState(10);
        scheduleNext();
    }

    /**
     * Stops the BLE writer, passing autoContinue to quitWrite, then sets its listed file: 0 stays
     * 0 (cancelled), otherwise 40 when fromError and 10 when not. Example: state 20 without error
     * becomes 10 and is retried later.
     */
    private void quitFileWriter(boolean fromError, boolean autoContinue) {
        log("quitFileWriter fromError: " + fromError);
        if (null != status.cardFileWriter) {
            log("quitFileWriter of: " + status.cardFileWriter.cardFileInfo.cardPath);
            status.cardFileWriter.quitWrite(autoContinue);
            int idx = status.files == null ? -1 : status.files.indexOf(status.cardFileWriter.cardFileInfo);
            if (idx >= 0) {
                int curState = status.files.get(idx).getDownloadState();
                int destState = curState == 0 ? 0 : (fromError ? 40 : 10);
                log("quitFileWriter set state: " + status.files.get(idx).cardPath + " -> " + destState);
                status.files.get(idx).setDownloadState(destState);
            }
            status.cardFileWriter = null;
        }
    }

    /**
     * Drains the queue. nextCommandDelay of -1 stops, a positive value reposts after that delay,
     * and 0 sends the next command and loops. Delays 0, 0, 250 send two commands and then repost
     * 250 ms later.
     */
    private final Runnable msgSendRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing its own pending post first keeps at most one future run scheduled.
            mHandler.removeCallbacks(msgSendRunnable);
            while (true) {
                long nextDelay = status.cardCommandQueue.nextCommandDelay();
                log("msgSendRunnable " + msgSendRunnableCount + " -> delay: " +
                        nextDelay);
                if (nextDelay == -1) {
                    break;
                }
                if (nextDelay > 0) {

                    mHandler.postDelayed(msgSendRunnable, nextDelay);
                    break;
                }
                KeyValue<String, byte[]> data = status.cardCommandQueue.nextCommand();
                if (data != null) {
                    log("msgSendRunnable " + msgSendRunnableCount +
                            " " + data.key + " -> cmd: " +
                            StringUtil.toHexString(data.value, ", "));
                    sendCmd(data.value);
                }
            }
            msgSendRunnableCount += 1;
        }
    };
    /**
     * Sends the alive heartbeat and repeats every 10000 ms while the card stays connected.
     */
    private final Runnable heartBeatAliveRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(heartBeatAliveRunnable);
            byte[] cmd = CardRecorderCommand.cmdHeartbeatAlive();
            sendCmd(cmd);
            if (isCardConnected()) {
                mHandler.postDelayed(heartBeatAliveRunnable, 10 * 1000);
            }
        }
    };
    /**
     * Sends the shutdown heartbeat and repeats every 180000 ms while
     * status.enableHeartBeatShutdown is set; a fresh Status leaves it false, which stops the loop.
     */
    private final Runnable heartBeatShutdownRunnable = new Runnable() {

        @Override
        public void run() {
            mHandler.removeCallbacks(heartBeatShutdownRunnable);
            byte[] cmd = CardRecorderCommand.cmdHeartbeatShutDown();
            sendCmd(cmd);
            if (status.enableHeartBeatShutdown) {
                mHandler.postDelayed(heartBeatShutdownRunnable, 3 * 60 * 1000);
            }
        }
    };

    /**
     * Starts at most one download at a time under mTransferLock. It waits while a writer,
     * receiver, Wi-Fi join, or queued read or hotspot command is pending. The candidate is the
     * first listed file in state 10 without a local copy; with none left, the hotspot session is
     * closed. The route is chosen from the current Wi-Fi transfer setting.
     */
    private void scheduleNext() {
        synchronized (mTransferLock) {
            if (!isCardConnected()) {
                log("scheduleNext skipped, card not connected");
                return;
            }
            if (status.cardFileWriter != null
                    || mActiveWifiReceiver != null
                    || mWifiConnecting
                    || status.cardCommandQueue.hasCommandOfName("COMMAND_READ_FILE")
                    || status.cardCommandQueue.hasCommandOfName("COMMAND_HOTSPOT_OPEN")
                    || status.cardCommandQueue.hasCommandOfName("COMMAND_HOTSPOT_TRANSFER")) {
                log("scheduleNext busy, wait. writer: " + (status.cardFileWriter == null ? "null" : status.cardFileWriter.cardFileInfo.cardPath) +
                        ", receiver: " + (mActiveWifiReceiver == null ? "null" : mActiveWifiReceiver.cardFileInfo.cardPath) +
                        ", wifiConnecting: " + mWifiConnecting +
                        ", hasReadFile: " + status.cardCommandQueue.hasCommandOfName("COMMAND_READ_FILE") +
                        ", hasHotspotOpen: " + status.cardCommandQueue.hasCommandOfName("COMMAND_HOTSPOT_OPEN") +
                        ", hasHotspotTransfer: " + status.cardCommandQueue.hasCommandOfName("COMMAND_HOTSPOT_TRANSFER"));
                return;
            }
            CardFileInfo next = null;
            if (status.files != null) {
                for (CardFileInfo item : status.files) {
                    if (item.getDownloadState() == 10
                            && !item.getLocalFile().exists()) {
                        next = item;
                        break;
                    }
                }
            }
            log("scheduleNext next: " + (next == null ? "null" : next.cardPath));
            if (next == null) {
                finishWifiSessionIfNeeded();
                return;
            }
            if (DeviceConsts.BltTransConsts.isEnableWifiTransfer(MApp.get())) {
                log("scheduleNext route WiFi: " + next.cardPath);
                startWifiTransferLocked(next);
            } else {
                log("scheduleNext route BLE: " + next.cardPath);
                readRecordFile(next);
            }
        }
    }

    public void sendCmd(byte[] data) {
        // Commands go to the card's write characteristic; voice acknowledgements use their own
        // characteristic in sendVoiceResp.
        MApp.getDeviceDelegate().sendCommand(DeviceManager.KB_UUID_SERVICE, DeviceManager.KB_UUID_CHARACTERISTIC_WRITE, data);
    }

    /**
     * 发送音频数据的回复应答
     */
    private void sendVoiceResp(byte[] data) {
        MApp.getDeviceDelegate().sendCommand(DeviceManager.KB_UUID_SERVICE, DeviceManager.KB_UUID_CHARACTERISTIC_VOICE_RESPONSE_WRITE, data);
    }

    /**
     * Switches the download route. Enabling drops queued BLE reads and stops the writer. Disabling
     * drops hotspot commands, stops the receiver and, if a session was active, restores and
     * releases Wi-Fi and queues a close. Any unfinished non-zero file then returns to 10 and is
     * reported, so a file in state 20 restarts on the new route through scheduleNext.
     */
    public void setWifiTransferEnabled(boolean enabled) {
        log("setWifiTransferEnabled: " + enabled);
        synchronized (mTransferLock) {
            log("switch snapshot, hotspotActive: " + mHotspotActive
                    + ", wifiConnecting: " + mWifiConnecting
                    + ", receiver: " + (mActiveWifiReceiver == null ? "null" : mActiveWifiReceiver.cardFileInfo.cardPath)
                    + ", writer: " + (status.cardFileWriter == null ? "null" : status.cardFileWriter.cardFileInfo.cardPath));
            if (enabled) {
                status.cardCommandQueue.clearCommandOfName("COMMAND_READ_FILE");
                quitFileWriter(false, false);
            } else {
                status.cardCommandQueue.clearCommandOfName("COMMAND_HOTSPOT_OPEN");
                status.cardCommandQueue.clearCommandOfName("COMMAND_HOTSPOT_TRANSFER");
                status.cardCommandQueue.clearCommandOfName("COMMAND_HOTSPOT_CLOSE");
                if (mActiveWifiReceiver != null) {
                    log("switch kill receiver: " + mActiveWifiReceiver.cardFileInfo.cardPath);
                    mActiveWifiReceiver.quitReceive(false);
                    mActiveWifiReceiver = null;
                }
                if (mHotspotActive) {
                    log("switch close hotspot (was active)");
                    mHotspotActive = false;
                    mWifiConnecting = false;
                    mHotspotNetwork = null;
                    if (mWifiHelper != null) {
                        mWifiHelper.restorePreviousWifi();
                        mWifiHelper.release();
                    }
                    status.cardCommandQueue.addCommand(CardCommanderChains.closeHotspot());
                }
            }
            if (status.files != null) {
                ArrayList<CardFileInfo> reset = new ArrayList<>();
                for (CardFileInfo info : status.files) {
                    if (!info.getLocalFile().exists() && info.getDownloadState() != 0) {
                        log("switch reset to WAIT_DOWNLOAD: " + info.cardPath + ", prev state: "
                                + info.getDownloadState());
                        info.setDownloadState(10);
                        reset.add(info);
                    }
                }
                log("switch reset " + reset.size() + " file(s) to WAIT_DOWNLOAD");
                for (CardFileInfo info : reset) {
                    mWriteStateCallback.onWriteFinished(info, false, false);
                }
            }
            trySendCmd();
            scheduleNext();
        }
    }

    /**
     * Stops any previous receiver, marks the file 20 and opens a TCP receiver to the gateway over
     * the hotspot network. The transfer command is queued only after the socket connects, so the
     * card sends to a waiting receiver.
     */
    private void startNextHotspotFileLocked(final CardFileInfo next) {
        if (null != mActiveWifiReceiver) {
            log("startNextHotspotFile kill previous receiver: " + mActiveWifiReceiver.cardFileInfo.cardPath);
            mActiveWifiReceiver.quitReceive(false);
            mActiveWifiReceiver = null;
        }
        next.setDownloadState(20);

        String gatewayIp = getWifiGatewayIp();
        log("startNextHotspotFileLocked gatewayIp: " + gatewayIp);
        mActiveWifiReceiver = new CardHotspotFileReceiver(
                status.speexLevel, next, gatewayIp, mHotspotNetwork);
        mActiveWifiReceiver.addCallback(mWriteStateCallback);
        mActiveWifiReceiver.setTcpConnectedCallback(() -> {
            log("TCP connected, sending 0xA3 for: " + next.cardPath);
            status.cardCommandQueue.addCommand(CardCommanderChains.hotspotTransferFile(next));
            trySendCmd();
        });
        mActiveWifiReceiver.setFinishCallback((info, result, canContinue) -> {
            log("Hotspot TCP receive finished: " + result + ", autoNext: " + canContinue +
                    " for: " + info.cardPath);
            // When no continuation is allowed, nothing is rescheduled here.
            if (!canContinue) {
                return;
            }

            // scheduleNext can start another file only once mWriteStateCallback has cleared
            // mActiveWifiReceiver for this file.
            if (!result && !info.getLocalFile().exists()) {
                info.setDownloadState(40);
            }
            scheduleNext();
        });
        mActiveWifiReceiver.start();
    }

    /**
     * Hotspot: scheduleNext routes here when WiFi transfer is enabled. Opens the card's hotspot,
     * or starts the next file when it is already open.
     */
    private void startWifiTransferLocked(final CardFileInfo next) {
        log("startWifiTransferLocked: " + next.cardPath);
        // The helper is created once and kept; disconnect and switch paths release it but keep the
        // reference.
        if (mWifiHelper == null) {
            mWifiHelper = new WifiHotspotHelper(MApp.get());
        }

        if (mHotspotActive) {
            startNextHotspotFileLocked(next);
            return;
        }
        // Marked active before the card replies, so onHotspotOpenSuccess accepts the reply; the
        // current Wi-Fi is saved for the later restore.
        mHotspotActive = true;
        mWifiHelper.saveCurrentWifi();
        CardCommandQueue.Command openCmd = CardCommanderChains.openHotspot();
        // When the open command exhausts its retries, the abort is posted to the main handler and
        // runs under the lock there, returning unfinished files to 0.
        openCmd.setCallback(new CardCommandQueue.CommandStatusChangedCallback() {
            @Override
            public void onRetryOut(CardCommandQueue.Command command) {
                log("openHotspot retry out, abort wifi session");
                mHandler.post(() -> {
                    synchronized (mTransferLock) {
                        abortWifiSessionLocked(false);
                    }
                });
            }
        });
        status.cardCommandQueue.addCommand(openCmd);
        trySendCmd();
    }

    public void startRecord() {

        // Start, live start and stop all follow the same pattern: skip if the same command is
        // queued, drop pending structure, read, delete and rename commands, then queue.
        if (status.cardCommandQueue.hasCommandOfName("COMMAND_START_RECORD")) {
            return;
        }
        status.cardCommandQueue.clearCommandOfName("COMMAND_UPDATE_FILE_STRUCTURE");
        status.cardCommandQueue.clearCommandOfName("COMMAND_READ_FILE");
        status.cardCommandQueue.clearCommandOfName("COMMAND_DELETE_FILE");
        status.cardCommandQueue.clearCommandOfName("COMMAND_RENAME_FILE");

        status.cardCommandQueue.addCommand(CardCommanderChains.startRecord());
        trySendCmd();
    }

    public void startSimuRecord() {
        if (status.cardCommandQueue.hasCommandOfName("COMMAND_START_SIMU_RECORD")) {
            return;
        }
        status.cardCommandQueue.clearCommandOfName("COMMAND_UPDATE_FILE_STRUCTURE");
        status.cardCommandQueue.clearCommandOfName("COMMAND_READ_FILE");
        status.cardCommandQueue.clearCommandOfName("COMMAND_DELETE_FILE");
        status.cardCommandQueue.clearCommandOfName("COMMAND_RENAME_FILE");

        status.cardCommandQueue.addCommand(CardCommanderChains.startSimuRecord());
        trySendCmd();
    }

    public void stopRecord() {

        if (status.cardCommandQueue.hasCommandOfName("COMMAND_STOP_RECORD")) {
            return;
        }
        status.cardCommandQueue.clearCommandOfName("COMMAND_UPDATE_FILE_STRUCTURE");
        status.cardCommandQueue.clearCommandOfName("COMMAND_READ_FILE");
        status.cardCommandQueue.clearCommandOfName("COMMAND_DELETE_FILE");
        status.cardCommandQueue.clearCommandOfName("COMMAND_RENAME_FILE");

        status.cardCommandQueue.addCommand(CardCommanderChains.stopRecord());
        trySendCmd();
    }

    public void stopSimuRecord() {
        // Unlike the other record commands, this one leaves the pending file commands queued.
        if (status.cardCommandQueue.hasCommandOfName("COMMAND_STOP_SIMU_RECORD")) {
            return;
        }
        status.cardCommandQueue.addCommand(CardCommanderChains.stopSimuRecord());
        trySendCmd();
    }

    /**
     * Deduplicated. A forced call always queues; an unforced one only while the list was never
     * requested, since the increment moves -1 to 0 and later unforced calls skip.
     */
    public void updateFileStructure(boolean force) {
        log("updateFileStructure, force: " + force);
        if (status.cardCommandQueue.hasCommandOfName("COMMAND_UPDATE_FILE_STRUCTURE")) {
            return;
        }
        if (force || status.fileListVersion == -1) {
            status.cardCommandQueue.addCommand(CardCommanderChains.updateFileStructure());
            trySendCmd();
            status.fileListVersion++;
        }
    }

    /**
     * Coalesces requests: removing before posting leaves exactly one pending drain run.
     */
    private void trySendCmd() {
        mHandler.removeCallbacks(msgSendRunnable);
        mHandler.post(msgSendRunnable);
    }

    /**
     * Per-connection card state; -1 means not reported yet.
     */
    public static class Status {
        public int hardwareVersion = -1;
        public int softwareVersion = -1;
        public int mode = -1;
        public int micGain = -1;
        public int battery = -1;
        public int batteryStatus = -1;
        public int shutdownTimeout = -1;
        public int recordStatus = -1;
        public int simuRecordStatus = -1;
        public long totalSpace = -1;
        public long freeSpace = -1;
        /**
         * Null until the first complete list arrives; sorted by descending fileId.
         */
        public List<CardFileInfo> files;
        public CardFileWriter cardFileWriter;
        public CardSimuDecoder cardSimuDecoder;
        /**
         * Codec level passed to every writer, live decoder and hotspot receiver.
         */
        public final int speexLevel = 6;
        public boolean crossAppOpen = false;
        public boolean enableHeartBeatShutdown;
        public boolean fileNeedResp = true;
        public int fileListVersion = -1;
        /**
         * A new queue per connection, since Status is replaced on disconnect.
         */
        public CardCommandQueue cardCommandQueue = new CardCommandQueue();
        /**
         * Set when a refresh arrives during a BLE write; consumed by onWriteFinished or
         * refreshFileStructure.
         */
        public boolean needRefreshFileStructure = false;
    }

    /**
     * Only onCardNotify and onConnectStatusChanged must be implemented; the scan and connect
     * events default to doing nothing.
     */
    public interface OnCardStatusChangedListener {

        void onCardNotify(BluetoothDevice device, CardManager manager, byte[] data, byte[] realData);

        void onConnectStatusChanged(CardManager manager, boolean connected, BluetoothDevice device);

        default void onConnectDevice(BluetoothDevice device) {

        }

        default void onConnectTimeout(BluetoothDevice device) {

        }

        default void onCmdSendFailed(BluetoothDevice device, CardManager manager, byte[] cmd) {

        }

        default void onScanStart() {
        }

        default void onScanStop() {
        }

        default void onScanResult(BluetoothDevice device) {
        }
    }
}

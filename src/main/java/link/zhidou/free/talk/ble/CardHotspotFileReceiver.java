/*
 * Receives one Speex-encoded audio file from a device over TCP on port 8080, optionally through a
 * given Network, and stores both the raw encoded bytes and the decoded audio as a WAV file. start
 * opens two temporary files and connects. Each onReceive appends bytes to a bounded buffer, and
 * tryExtractPacket cuts complete packets out of it for processSinglePacket to check, write and
 * decode. A packet flagged as final triggers onFileTransferFinished, which renames the temporary
 * files into place. The error, connect-failure, quit and completion paths each claim the transfer
 * through a compareAndSet on mIsRunning before calling finish or reporting to the write callbacks
 * and FinishCallback.
 */
package link.zhidou.free.talk.ble;

import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import link.zhidou.free.talk.beans.CardFileInfo;
import link.zhidou.speex.SpeexDecoder;
import link.zhidou.translate.engine.record.WavHeader;
import link.zhidou.zdlibrary.file.FileUtils;
import link.zhidou.zdlibrary.log.IDefaultLogTool;
import link.zhidou.zdlibrary.tcp.TcpClient;

/**
 * 基于 TCP 的文件接收器
 * <p>
 * 通过手机热点直连板子的 TCP 8080 端口，接收音频文件数据并解码写入本地。
 * 数据包格式：以 "V" 开头的 8 字节协议头 + Speex 编码数据。
 */
public class CardHotspotFileReceiver implements IDefaultLogTool, TcpClient.TcpClientListener {

    /**
     * Identifier handed to every TcpClient built in initTcpClient.
     */
    private static final String TCP_UNIQUE = "hotspot_file_receiver";
    private static final int DEVICE_PORT = 8080;
    /**
     * Cap on mRecvBuf; once appending would exceed it, appendToRecvBuf drops the oldest bytes
     * instead of growing.
     */
    private static final int RECV_BUF_MAX = 256 * 1024; // 256KB 最大接收缓冲区
    private static final int CONNECT_RETRY_DELAY_MS = 2000;
    /**
     * Counted by incrementAndGet before the check in onSocketConnectFail, so at most 10 connect
     * attempts are made: the first plus 9 delayed retries.
     */
    private static final int MAX_CONNECT_RETRIES = 10;

    /**
     * Called when the transfer ends; autoNext carries mAutoNext, which stays true unless
     * quitReceive set it.
     */
    public interface FinishCallback {
        void onReceiveFinished(CardFileInfo info, boolean success, boolean autoNext);
    }

    public interface TcpConnectedCallback {
        void onTcpConnected();
    }

    /**
     * Supplies getLocalFile as the destination and cardPath for log lines.
     */
    public final CardFileInfo cardFileInfo;

    private TcpClient mTcpClient;
    private final String mDeviceIp;
    private final Network mNetwork;
    private final int mSpeexDecodeFrameSize;
    private final SpeexDecoder mSpeexDecoder;

    private final AtomicBoolean mIsRunning = new AtomicBoolean(false);
    private final AtomicInteger mConnectRetryCount = new AtomicInteger(0);
    /**
     * Retry posts run on the main thread; removeCallbacksAndMessages(null) in the end paths
     * cancels any that are still pending.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // 协议头接收缓冲区
    private byte[] mRecvBuf = new byte[0];

    private FileOutputStream mEncodeOut;
    private FileOutputStream mDecodeOut;
    /**
     * Temporary files with fixed names in the destination folder, renamed on success in
     * onFileTransferFinished.
     */
    private File mLocaleEncodedCacheFile;
    private File mLocalDecodedCacheFile;
    /**
     * Bytes of decoded audio written after the WAV header; reported to callbacks through
     * onWriteState.
     */
    private int mTotalLen;
    private int mLastProgress;
    private long mPrevCallbackTime;

    private List<CardFileWriter.WriteStateCallback> mCallbacks;
    /**
     * Starts true, so completion and error paths report autoNext true to FinishCallback unless
     * quitReceive passed false.
     */
    private final AtomicBoolean mAutoNext = new AtomicBoolean(true);
    private FinishCallback mFinishCallback;
    private TcpConnectedCallback mTcpConnectedCallback;

    /**
     * Only throttles progress logging in processSinglePacket, separately from mLastProgress.
     */
    private int prevProgress = 0;
    private long totalDecodeCost = 0;
    private long totalDecodeCount = 0;
    /**
     * Set on connect and read only for timing figures in logs.
     */
    long startReceiveTime = 0;
    long totalReceiveCount = 0;

    public CardHotspotFileReceiver(int frameSize, CardFileInfo cardFileInfo,
                                   String deviceIp, Network network) {
        this.cardFileInfo = cardFileInfo;
        this.mDeviceIp = deviceIp;
        this.mNetwork = network;

        // Maps a frame-size index to the number of encoded bytes per Speex frame; for example,
        // index 4 gives 32-byte frames, and any index outside 0..10 gives 100.
        switch (frameSize) {
            case 0: mSpeexDecodeFrameSize = 10; break;
            case 1: mSpeexDecodeFrameSize = 15; break;
            case 2: mSpeexDecodeFrameSize = 20; break;
            case 3: mSpeexDecodeFrameSize = 25; break;
            case 4: mSpeexDecodeFrameSize = 32; break;
            case 5: mSpeexDecodeFrameSize = 42; break;
            case 6: mSpeexDecodeFrameSize = 52; break;
            case 7: mSpeexDecodeFrameSize = 60; break;
            case 8: mSpeexDecodeFrameSize = 70; break;
            case 9: mSpeexDecodeFrameSize = 86; break;
            case 10: mSpeexDecodeFrameSize = 106; break;
            default: mSpeexDecodeFrameSize = 100;
        }
        mSpeexDecoder = new SpeexDecoder(1);
    }

    /**
     * Builds a new array on every call, so mRecvBuf is replaced and never written in place.
     */
    private void appendToRecvBuf(byte[] data) {
        if (mRecvBuf.length + data.length > RECV_BUF_MAX) {
            log("appendToRecvBuf buffer overflow, discarding. bufSize=" + mRecvBuf.length + ", incoming=" + data.length);
            // 保留最近的数据，丢弃最旧的
            int dropSize = mRecvBuf.length + data.length - RECV_BUF_MAX;
            // Example: a 204800-byte buffer plus 102400 incoming bytes gives dropSize 45056,
            // leaving 159744 old bytes plus the new ones, exactly 262144. When the incoming array
            // alone reaches the cap, it replaces the buffer outright. A partial packet left at the
            // front is skipped later, because tryExtractPacket scans for the head byte.
            if (dropSize >= mRecvBuf.length) {
                mRecvBuf = data;
            } else {
                byte[] newBuf = new byte[mRecvBuf.length - dropSize + data.length];
                System.arraycopy(mRecvBuf, dropSize, newBuf, 0, mRecvBuf.length - dropSize);
                System.arraycopy(data, 0, newBuf, mRecvBuf.length - dropSize, data.length);
                mRecvBuf = newBuf;
            }
            return;
        }
        byte[] newBuf = new byte[mRecvBuf.length + data.length];
        System.arraycopy(mRecvBuf, 0, newBuf, 0, mRecvBuf.length);
        System.arraycopy(data, 0, newBuf, mRecvBuf.length, data.length);
        mRecvBuf = newBuf;
    }

    /**
     * Closes the streams and releases the decoder, then notifies listeners with the given result.
     */
    private void finish(boolean isSuccess) {
        // Shared by the failure and stop paths. Write callbacks always receive autoNext false.
        // The lock waits for a packet that the socket thread is still decoding.
        synchronized (this) {
            FileUtils.closeClosable(mDecodeOut, mEncodeOut);
            if (mSpeexDecoder != null) {
                mSpeexDecoder.release();
            }
        }
        notifyWriteFinished(isSuccess, false);
        if (mFinishCallback != null) {
            mFinishCallback.onReceiveFinished(cardFileInfo, isSuccess, mAutoNext.get());
        }
    }

    /**
     * Releases any previous client first, so each retry starts a fresh connection with this object
     * as its listener; with mNetwork set, the socket goes through that network.
     */
    private void initTcpClient() {
        if (mTcpClient != null) {
            mTcpClient.release();
        }
        if (mNetwork != null) {
            mTcpClient = new TcpClient(mDeviceIp, DEVICE_PORT, TCP_UNIQUE, mNetwork);
        } else {
            mTcpClient = new TcpClient(mDeviceIp, DEVICE_PORT, TCP_UNIQUE);
        }
        mTcpClient.addTcpClientListener(this);
    }

    private void notifyWriteFinished(boolean isSuccess, boolean autoNext) {
        if (mCallbacks != null) {
            for (CardFileWriter.WriteStateCallback cb : mCallbacks) {
                if (cb != null) {
                    cb.onWriteFinished(cardFileInfo, isSuccess, autoNext);
                }
            }
        }
    }

    private void notifyWriteState() {
        if (mCallbacks != null) {
            for (CardFileWriter.WriteStateCallback cb : mCallbacks) {
                if (cb != null) {
                    cb.onWriteState(cardFileInfo, mTotalLen, mLastProgress);
                }
            }
        }
    }

    private void onFileTransferFinished(boolean isSuccess) {
        log("onFileTransferFinished success=" + isSuccess + ", totalLen=" + mTotalLen
                + " for: " + cardFileInfo.cardPath);
        // Cleared first so the extract loop in onReceive stops, and only once, so a quitReceive at
        // the same moment does not finish the transfer a second time. Pending retry posts are
        // removed before the client is released.
        if (!mIsRunning.compareAndSet(true, false)) {
            return;
        }
        mHandler.removeCallbacksAndMessages(null);

        if (mTcpClient != null) {
            mTcpClient.release();
        }

        // The streams must be closed before the WAV header is rewritten and the temporary file is
        // renamed.
        FileUtils.closeClosable(mDecodeOut, mEncodeOut);

        if (isSuccess) {
            mSpeexDecoder.release();
            // 修正 WAV 头
            WavHeader.resetLength(mLocalDecodedCacheFile);
            // 重命名解码后的文件
            File localFile = cardFileInfo.getLocalFile();
            // Any existing file at the target is deleted first so that renameTo can take its name;
            // the rename result alone decides the success that is reported.
            FileUtils.delete(localFile);
            boolean renamed = mLocalDecodedCacheFile.renameTo(localFile);
            log("file rename result: " + renamed + ", target: " + localFile.getAbsolutePath());

            // 重命名缓存的 spx 文件
            File target = new File(localFile.getParent(), "." + localFile.getName() + ".spx");
            // The encoded copy is kept beside the result as a hidden file, for example "rec.wav"
            // becomes ".rec.wav.spx"; its rename result is not checked.
            FileUtils.delete(target);
            mLocaleEncodedCacheFile.renameTo(target);

            // Write callbacks always get autoNext false, while FinishCallback gets the stored
            // mAutoNext.
            notifyWriteFinished(renamed, false);
            if (mFinishCallback != null) {
                mFinishCallback.onReceiveFinished(cardFileInfo, renamed, mAutoNext.get());
            }
        } else {
            finish(false);
        }
    }

    /**
     * 处理单个完整的数据包
     */
    private void processSinglePacket(byte[] packet) {
        // Start time used to total the time spent on each packet for the final log line.
        long startTime = System.currentTimeMillis();

        // Eight bytes form the header, so anything shorter is ignored without failing the
        // transfer.
        if (packet.length < 8) {
            return;
        }

        // 解析协议头: [V(0x56)][..][..][进度][是否结束][数据长度低][数据长度高][校验和]
        if (packet[0] != CardRecorderCommand.HEAD_VOICE) {
            return;
        }

        // Payload length is little-endian in bytes 5 and 6; for example, 0x40 and 0x01 give 64 +
        // 256 = 320, with 65535 as the most.
        int payloadLen = (packet[5] & 0xFF) + ((packet[6] << 8) & 0xFF00);
        if (packet.length < 8 + payloadLen) {
            return;
        }

        // 校验和验证
        if (payloadLen > 0) {
            // The checksum is the low 8 bits of the sum of the payload bytes, compared with byte
            // 7; for example, payload {0x10, 0xF0} sums to 0 and needs byte 7 to be 0. A packet
            // that does not match is dropped silently.
            int sum = 0;
            for (int j = 8; j < 8 + payloadLen; j++) {
                sum += packet[j];
            }
            byte cs = (byte) (sum & 0xFF);
            if (cs != packet[7]) {
                return;
            }
        }

        // Progress is read as unsigned 0..255; only a value of exactly 1 in byte 4 marks the final
        // packet.
        int progress = packet[3] & 0xFF;
        boolean isFinal = packet[4] == 1;
        int start = 8;
        int speexDataLen = payloadLen;

        boolean writeFailed = false;
        if (speexDataLen > 0) {
            // quitReceive can end the transfer from the main thread meanwhile. The streams and
            // the decoder are used and released under this lock, and not used after the end.
            synchronized (this) {
                if (!mIsRunning.get()) {
                    return;
                }
                try {
                    mEncodeOut.write(packet, start, speexDataLen);
                } catch (Exception exception) {
                    writeFailed = true;
                }

                // Decodes whole frames only. With 32-byte frames and a 100-byte payload, frames
                // [8,40), [40,72) and [72,104) are decoded, len becomes 128 and the loop stops.
                // The last 4 bytes go to the .spx file but are not decoded.
                int len = mSpeexDecodeFrameSize;
                while (len <= speexDataLen) {
                    byte[] encodeData = Arrays.copyOfRange(packet, start + len - mSpeexDecodeFrameSize, start + len);
                    byte[] bytes = mSpeexDecoder.decode(encodeData);
                    try {
                        mDecodeOut.write(bytes);
                    } catch (Exception exception) {
                        writeFailed = true;
                    }
                    // Counted even when the write failed; the transfer is then ended below anyway.
                    mTotalLen += bytes.length;
                    len += mSpeexDecodeFrameSize;
                }
            }
        }
        // A write that failed (a full disk, say) leaves a truncated file, so the transfer fails.
        if (writeFailed) {
            loge("write received data failed for: " + cardFileInfo.cardPath);
            onFileTransferFinished(false);
            return;
        }

        long currentTime = System.currentTimeMillis();
        // Listeners are updated when progress changes, or otherwise at most every 500 ms.
        if ((currentTime - mPrevCallbackTime) > 500 || progress != mLastProgress) {
            mPrevCallbackTime = currentTime;
            mLastProgress = progress;
            notifyWriteState();
        }

        totalDecodeCount++;
        totalDecodeCost += currentTime - startTime;

        // Logs once for each rise in the progress value and for the final packet.
        if ((progress - prevProgress) >= 1 || isFinal) {
            prevProgress = progress;
            log("processSinglePacket progress=" + progress + ", isFinal=" + isFinal
                    + ", dataLen=" + speexDataLen + ", totalLen=" + mTotalLen
                    + ", totalReceiveCost=" + (currentTime - startReceiveTime)
                    + ", totalReceiveCount=" + totalReceiveCount
                    + ", avgReceiveInterval=" + (currentTime - startReceiveTime) / totalReceiveCount);
        }
        // A final packet completes the transfer as a success; onFileTransferFinished does nothing
        // if another path has already ended it.
        if (isFinal) {
            onFileTransferFinished(true);
            log("processSinglePacket finished avg decode coast=" + (totalDecodeCost / totalDecodeCount)
                    + ", total coast=" + totalDecodeCost + ", count=" + totalDecodeCount
                    + ", totalReceiveCost=" + (currentTime - startReceiveTime)
                    + ", totalReceiveCount=" + totalReceiveCount
                    + ", avgReceiveInterval=" + (currentTime - startReceiveTime) / totalReceiveCount);
        }
    }

    /**
     * 从接收缓冲区中提取并处理完整包
     * @return true 表示成功提取了一个包
     */
    private boolean tryExtractPacket() {
        // 查找前缀 V(0x56)
        int startIdx = -1;
        // Stops 8 bytes before the end, so a head byte is only taken where a full header could
        // follow. If none is found, the buffer is left as it is.
        for (int i = 0; i <= mRecvBuf.length - 8; i++) {
            if ((mRecvBuf[i] & 0xFF) == CardRecorderCommand.HEAD_VOICE) {
                startIdx = i;
                break;
            }
        }

        if (startIdx < 0 || mRecvBuf.length - startIdx < 8) {
            return false; // 没找到前缀或包头不完整
        }

        // Same little-endian length as in processSinglePacket, so the packet spans 8 + payloadLen
        // bytes from the head byte.
        int payloadLen = (mRecvBuf[startIdx + 5] & 0xFF) + ((mRecvBuf[startIdx + 6] << 8) & 0xFF00);
        int packetLen = 8 + payloadLen;

        if (mRecvBuf.length - startIdx < packetLen) {
            return false; // 包体不完整
        }

        // Any bytes before startIdx are discarded together with the packet when the buffer is
        // rebuilt below.
        byte[] packet = Arrays.copyOfRange(mRecvBuf, startIdx, startIdx + packetLen);

        // 更新缓冲区：跳过已处理的包
        int remainStart = startIdx + packetLen;
        if (remainStart < mRecvBuf.length) {
            byte[] newBuf = new byte[mRecvBuf.length - remainStart];
            System.arraycopy(mRecvBuf, remainStart, newBuf, 0, newBuf.length);
            mRecvBuf = newBuf;
        } else {
            mRecvBuf = new byte[0];
        }

        // The buffer is updated before processing, so an invalid packet is still consumed and true
        // is returned, which lets the loop in onReceive move on.
        processSinglePacket(packet);
        return true;
    }

    /**
     * The same callback is added only once; the list is created on first use.
     */
    public void addCallback(CardFileWriter.WriteStateCallback cb) {
        if (mCallbacks == null) {
            mCallbacks = new ArrayList<>();
        }
        if (!mCallbacks.contains(cb)) {
            mCallbacks.add(cb);
        }
    }

    @Override
    public String getLogTag() {
        return "CardHotspotFileReceiver";
    }

    // ==================== TcpClient.TcpClientListener ====================

    @Override
    public void onReceive(String unique, byte[] data, String ip, String address, int port) {
        // Data arriving after any end path has cleared mIsRunning is ignored.
        if (!mIsRunning.get()) return;
        totalReceiveCount++;

        // Extraction repeats until no complete packet remains, or until a final or failed packet
        // stops the transfer.
        appendToRecvBuf(data);

        // 循环提取并处理所有完整的数据包
        while (tryExtractPacket() && mIsRunning.get()) {
            // 继续处理由同一个 TCP 批次数据中可能存在的多个包
        }
    }

    @Override
    public void onReceiveError(String unique, Exception error, String ip, int port) {
        // Any receive error ends the transfer as a failure.
        loge("TCP receive error", error);
        // compareAndSet makes sure finish runs once, even when quitReceive, a connect failure or
        // an error happens at the same time.
        if (mIsRunning.compareAndSet(true, false)) {
            finish(false);
        }
    }

    @Override
    public void onSocketConnectFail(String unique, Exception error, String ip, int port) {
        log("TCP connect failed, retry: " + mConnectRetryCount.get());
        // Failures after the transfer has ended are only logged.
        if (!mIsRunning.get()) return;

        if (mConnectRetryCount.incrementAndGet() < MAX_CONNECT_RETRIES) {
            // Rebuilds the client after 2 seconds on the main thread, checking again that the
            // transfer was not ended during the wait.
            mHandler.postDelayed(() -> {
                if (!mIsRunning.get()) return;
                initTcpClient();
                mTcpClient.start();
            }, CONNECT_RETRY_DELAY_MS);
        } else {
            loge("TCP connect failed after " + MAX_CONNECT_RETRIES + " retries", error);
            if (mIsRunning.compareAndSet(true, false)) {
                finish(false);
            }
        }
    }

    @Override
    public void onSocketConnectSuccess(String unique, String ip, int port) {
        log("TCP connected: " + ip + ":" + port);
        // 连接成功后不再重连
        mConnectRetryCount.set(MAX_CONNECT_RETRIES);
        if (mTcpConnectedCallback != null) {
            mTcpConnectedCallback.onTcpConnected();
        }
        // Receive timing in the logs is measured from this point, after the connected callback.
        startReceiveTime = System.currentTimeMillis();
    }

    // ==================== 公开方法 ====================

    public void quitReceive(boolean autoNext) {
        // Only the first call while running has any effect; autoNext reaches FinishCallback only,
        // not the write callbacks.
        if (mIsRunning.compareAndSet(true, false)) {
            log("quitReceive autoNext=" + autoNext + " for: " + cardFileInfo.cardPath);
            mAutoNext.set(autoNext);
            mHandler.removeCallbacksAndMessages(null);
            if (mTcpClient != null) {
                mTcpClient.release();
            }
            finish(false);
        }
    }

    public void removeCallback(CardFileWriter.WriteStateCallback cb) {
        if (mCallbacks != null) {
            mCallbacks.remove(cb);
        }
    }

    public void setFinishCallback(FinishCallback finishCallback) {
        this.mFinishCallback = finishCallback;
    }

    public void setTcpConnectedCallback(TcpConnectedCallback callback) {
        this.mTcpConnectedCallback = callback;
    }

    /**
     * Ignored while running; mIsRunning is set before any file work, so a second call cannot race
     * this one.
     */
    public void start() {
        if (!mIsRunning.compareAndSet(false, true)) return;

        log("start TCP receiver for: " + cardFileInfo.cardPath);
        File localFile = cardFileInfo.getLocalFile();
        File parent = localFile.getParentFile();
        // A missing parent that cannot be created fails the transfer before onWriteStart is ever
        // sent.
        if (parent == null || (!parent.exists() && !parent.mkdirs())) {
            mIsRunning.set(false);
            loge("mkdir failed for: " + localFile.getAbsolutePath());
            finish(false);
            return;
        }

        // 打开文件输出流
        mLocaleEncodedCacheFile = new File(parent, "tmp_hotspot.spx");
        mLocalDecodedCacheFile = new File(parent, "tmp_hotspot");

        try {
            mEncodeOut = new FileOutputStream(mLocaleEncodedCacheFile);
            mDecodeOut = new FileOutputStream(mLocalDecodedCacheFile);
            // 写入空的 WAV 头占位
            byte[] header = WavHeader.generate(0L, 16000, 1, 2);
            // Placeholder header with zero length; WavHeader.resetLength fixes it after the final
            // packet.
            mDecodeOut.write(header);
        } catch (Exception e) {
            mIsRunning.set(false);
            loge("open FileOutputStream failed", e);
            finish(false);
            return;
        }

        // onWriteStart is sent only once both temporary files are open.
        if (mCallbacks != null) {
            for (CardFileWriter.WriteStateCallback cb : mCallbacks) {
                if (cb != null) {
                    cb.onWriteStart(cardFileInfo);
                }
            }
        }

        // Counters and the receive buffer are reset before connecting, so that no packet can see
        // stale values.
        mTotalLen = 0;
        mLastProgress = 0;
        mPrevCallbackTime = System.currentTimeMillis();
        mRecvBuf = new byte[0];
        // Clears the connection retry count, which an earlier successful connection sets to the
        // maximum.
        mConnectRetryCount.set(0);

        log("connecting TCP " + mDeviceIp + ":" + DEVICE_PORT);
        initTcpClient();
        mTcpClient.start();
    }
}

/*
 * A BLE callback thread feeds each payload to addVoiceData, and the chunks reach this thread
 * through a blocking queue. Here the raw Speex goes to tmp_ble.spx, and decoded PCM goes to
 * tmp_ble after a header with length 0. The FINISH chunk, queued by addVoiceData or
 * finishIfVoiceDataNotEmpty, ends the loop. The header length is then fixed, the WAV is renamed to
 * the file's local path, and the Speex copy is renamed to a hidden name. quitWrite and the end of
 * run race on mRunning, and only the winner posts onWriteFinished.
 */
package link.zhidou.free.talk.ble;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import link.zhidou.free.talk.beans.CardFileInfo;
import link.zhidou.speex.SpeexDecoder;
import link.zhidou.translate.engine.record.WavHeader;
import link.zhidou.zdlibrary.file.FileUtils;
import link.zhidou.zdlibrary.log.IDefaultLogTool;

/**
 * 通过 BLE 读取卡片录音文件：在自己的线程上把语音帧的 Speex 数据解码成 WAV（16 kHz 单声道），同时保留
 * 一份 .spx，完成后把 WAV 移到文件的本地路径。回调都在主线程。
 */
public class CardFileWriter extends Thread implements IDefaultLogTool {

    /** Bytes of one 20 ms wideband frame at Speex quality 0..10 (as in CardHotspotFileReceiver). */
    private static final int[] FRAME_SIZES = {10, 15, 20, 25, 32, 42, 52, 60, 70, 86, 106};
    /**
     * Recognised by identity (==) in run. Its null data is never written or decoded.
     */
    private static final Chunk FINISH = new Chunk(null, 0);

    public interface WriteStateCallback {
        void onWriteStart(CardFileInfo info);

        /**
         * @param totalLen PCM bytes written so far
         * @param progress the card's progress, 0..100
         */
        void onWriteState(CardFileInfo info, int totalLen, int progress);

        /**
         * @param autoContinue whether the next waiting file should follow
         */
        void onWriteFinished(CardFileInfo info, boolean success, boolean autoContinue);
    }

    /**
     * A copy of one payload together with the card's progress count at the time it arrived.
     */
    private static class Chunk {
        final byte[] data;
        final int progress;

        Chunk(byte[] data, int progress) {
            this.data = data;
            this.progress = progress;
        }
    }

    /**
     * Decodes whole Speex frames of the stream; bytes of an unfinished frame wait for the next
     * payload.
     */
    static class SpeexFrames {
        private final SpeexDecoder mDecoder = new SpeexDecoder(1);
        private final int mFrameSize;
        private byte[] mPending = new byte[0];

        SpeexFrames(int speexLevel) {
            // Level 4, for example, gives 32-byte frames. Any level outside 0..10 falls back to
            // 100 bytes.
            mFrameSize = speexLevel >= 0 && speexLevel < FRAME_SIZES.length ? FRAME_SIZES[speexLevel] : 100;
        }

        /** @return PCM bytes written */
        int decode(byte[] data, OutputStream out) throws IOException {
            // Leftover bytes go in front of the new data. With 20-byte frames, 5 pending bytes
            // plus 38 new ones make 43: two frames (0..20 and 20..40) are decoded and 3 bytes
            // wait.
            byte[] buf = new byte[mPending.length + data.length];
            System.arraycopy(mPending, 0, buf, 0, mPending.length);
            System.arraycopy(data, 0, buf, mPending.length, data.length);
            int off = 0;
            int written = 0;
            for (; off + mFrameSize <= buf.length; off += mFrameSize) {
                byte[] pcm = mDecoder.decode(Arrays.copyOfRange(buf, off, off + mFrameSize));
                out.write(pcm);
                written += pcm.length;
            }
            mPending = Arrays.copyOfRange(buf, off, buf.length);
            return written;
        }

        void release() {
            mDecoder.release();
        }
    }

    public final CardFileInfo cardFileInfo;
    private final SpeexFrames mFrames;
    private final LinkedBlockingQueue<Chunk> mQueue = new LinkedBlockingQueue<>();
    /**
     * Read only on the main thread inside post; addCallback skips a callback that is already
     * listed.
     */
    private final List<WriteStateCallback> mCallbacks = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Whichever of quitWrite or the end of run flips this from true to false first posts the one
     * onWriteFinished.
     */
    private final AtomicBoolean mRunning = new AtomicBoolean(true);
    /**
     * Counts raw Speex bytes accepted, not PCM. It serves only to decide whether
     * finishIfVoiceDataNotEmpty may end the file.
     */
    private volatile int mReceivedLen = 0;
    private File mWavTmp;
    private File mSpxTmp;

    public CardFileWriter(int speexLevel, CardFileInfo cardFileInfo) {
        super("CardFileWriter");
        this.cardFileInfo = cardFileInfo;
        mFrames = new SpeexFrames(speexLevel);
    }

    @Override
    public String getLogTag() {
        return "CardFileWriter";
    }

    public void addCallback(WriteStateCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    /**
     * One voice frame's payload; count is the card's progress.
     */
    public void addVoiceData(byte[] data, int offset, int len, int count, boolean isFinal) {
        if (len > 0) {
            mReceivedLen += len;
            // Copies the slice, so the queued chunk does not depend on the caller's array
            // afterwards.
            mQueue.add(new Chunk(Arrays.copyOfRange(data, offset, offset + len), count));
        }
        if (isFinal) {
            // Queued after the payload, so the last data is written before the loop stops.
            mQueue.add(FINISH);
        }
    }

    /**
     * The card reports the end of the file: finish once the data so far is written, if any came.
     */
    public void finishIfVoiceDataNotEmpty() {
        if (mReceivedLen > 0) {
            // With no data received, nothing is queued and the thread keeps waiting.
            mQueue.add(FINISH);
        }
    }

    /**
     * Stops without a file, passing autoContinue on to the finish callback.
     */
    public void quitWrite(boolean autoContinue) {
        if (mRunning.compareAndSet(true, false)) {
            log("quitWrite " + cardFileInfo.cardPath);
            // Wakes the thread from mQueue.take(); the InterruptedException ends the loop.
            interrupt();
            post(cb -> cb.onWriteFinished(cardFileInfo, false, autoContinue));
        }
    }

    @Override
    public void run() {
        File localFile = cardFileInfo.getLocalFile();
        File parent = localFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Fixed names within each card's folder; both are deleted again at the end of run.
        mWavTmp = new File(parent, "tmp_ble");
        mSpxTmp = new File(parent, "tmp_ble.spx");
        FileOutputStream wavOut = null;
        FileOutputStream spxOut = null;
        int totalLen = 0;
        int lastProgress = 0;
        long prevCallbackTime = System.currentTimeMillis();
        boolean finished = false;
        try {
            wavOut = new FileOutputStream(mWavTmp);
            spxOut = new FileOutputStream(mSpxTmp);
            // Placeholder header for 16 kHz, mono, 16-bit audio with length 0;
            // WavHeader.resetLength fills in the real length once the data is complete.
            wavOut.write(WavHeader.generate(0L, 16000, 1, 2));
            post(cb -> cb.onWriteStart(cardFileInfo));
            while (mRunning.get()) {
                Chunk chunk = mQueue.take();
                if (chunk == FINISH) {
                    finished = true;
                    break;
                }
                spxOut.write(chunk.data);
                totalLen += mFrames.decode(chunk.data, wavOut);
                long now = System.currentTimeMillis();
                // Throttles progress reports: one is sent when more than 500 ms have passed or
                // when the card's count changes. Progress going 3, 3, 4 within 500 ms reports only
                // at 4.
                if (now - prevCallbackTime > 500 || chunk.progress != lastProgress) {
                    prevCallbackTime = now;
                    lastProgress = chunk.progress;
                    final int len = totalLen;
                    final int progress = lastProgress;
                    post(cb -> cb.onWriteState(cardFileInfo, len, progress));
                }
            }
        } catch (InterruptedException e) {
            // quitWrite
        } catch (Exception e) {
            loge("write failed: " + cardFileInfo.cardPath, e);
        } finally {
            FileUtils.closeClosable(wavOut, spxOut);
            mFrames.release();
        }
        // A failed compareAndSet means quitWrite has already reported, so the temporary files are
        // dropped and no second callback is sent. Otherwise this claims the flag.
        if (!mRunning.compareAndSet(true, false)) {
            FileUtils.delete(mWavTmp);
            FileUtils.delete(mSpxTmp);
            return;
        }
        boolean success = false;
        // Success needs the FINISH chunk and at least one decoded PCM byte. After an exception, or
        // with too little data for a whole frame, success stays false.
        if (finished && totalLen > 0) {
            WavHeader.resetLength(mWavTmp);
            // Removes any earlier copy before the rename.
            FileUtils.delete(localFile);
            success = mWavTmp.renameTo(localFile);
            File spx = new File(parent, "." + localFile.getName() + ".spx");
            FileUtils.delete(spx);
            mSpxTmp.renameTo(spx);
        }
        log("finished " + cardFileInfo.cardPath + ", pcm: " + totalLen + ", success: " + success);
        // After the renames these paths are gone; after a failure this removes the leftovers.
        FileUtils.delete(mWavTmp);
        FileUtils.delete(mSpxTmp);
        final boolean result = success;
        // This path always allows the next file to follow; only quitWrite passes its caller's
        // choice.
        post(cb -> cb.onWriteFinished(cardFileInfo, result, true));
    }

    private interface Call {
        void on(WriteStateCallback callback);
    }

    private void post(Call call) {
        mHandler.post(() -> {
            // Iterates a snapshot, so a callback that adds callbacks does not disturb this loop.
            for (WriteStateCallback cb : new ArrayList<>(mCallbacks)) {
                if (cb != null) {
                    call.on(cb);
                }
            }
        });
    }
}

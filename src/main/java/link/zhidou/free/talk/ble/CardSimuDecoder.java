/*
 * Decodes a live recording. addVoiceData copies each payload into a queue. run, on this thread,
 * writes a header with length 0 to a new simu_<millis>.wav under files/simu_record and appends
 * decoded PCM until stopDecode's STOP arrives. The finally block closes the file and fixes the
 * header length, even when an error ends the loop.
 */
package link.zhidou.free.talk.ble;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import link.zhidou.app.base.BaseApp;
import link.zhidou.translate.engine.record.WavHeader;
import link.zhidou.zdlibrary.file.FileUtils;
import link.zhidou.zdlibrary.log.IDefaultLogTool;

/**
 * 实时录音：在自己的线程上把卡片推送的 Speex 数据解码进本次实时录音的 WAV 文件。
 */
public class CardSimuDecoder extends Thread implements IDefaultLogTool {

    /**
     * Matched by identity. Payloads with len > 0 are never this array.
     */
    private static final byte[] STOP = new byte[0];

    private final CardFileWriter.SpeexFrames mFrames;
    private final LinkedBlockingQueue<byte[]> mQueue = new LinkedBlockingQueue<>();
    /**
     * Cleared by stopDecode, so later payloads are dropped, and again when run ends. isRunning
     * also requires the thread to be alive.
     */
    private volatile boolean mRunning = true;
    private final File file;

    public CardSimuDecoder(int speexLevel) {
        super("CardSimuDecoder");
        mFrames = new CardFileWriter.SpeexFrames(speexLevel);
        file = new File(new File(BaseApp.getContext().getFilesDir(), "simu_record"),
                "simu_" + System.currentTimeMillis() + ".wav");
    }

    @Override
    public String getLogTag() {
        return "CardSimuDecoder";
    }

    public boolean isRunning() {
        return mRunning && isAlive();
    }

    public void addVoiceData(byte[] data, int offset, int len) {
        if (mRunning && len > 0) {
            mQueue.add(Arrays.copyOfRange(data, offset, offset + len));
        }
    }

    public void stopDecode() {
        mRunning = false;
        mQueue.add(STOP);
    }

    @Override
    public void run() {
        FileOutputStream out = null;
        try {
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            out.write(WavHeader.generate(0L, 16000, 1, 2));
            while (true) {
                byte[] data = mQueue.take();
                if (data == STOP) {
                    break;
                }
                mFrames.decode(data, out);
            }
        } catch (Exception e) {
            loge("decode failed", e);
        } finally {
            mRunning = false;
            FileUtils.closeClosable(out);
            mFrames.release();
            // Runs after a failure too, so a partial file still gets a header that matches its
            // data.
            WavHeader.resetLength(file);
            log("stopped: " + file);
        }
    }
}

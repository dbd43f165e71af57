package link.zhidou.speex;

import java.io.StreamCorruptedException;

/**
 * Speex decoder for the card's 16 kHz mono recordings, handing on to javasound-speex.
 */
public class SpeexDecoder {

    private static final int SAMPLE_RATE = 16000;
    private final org.xiph.speex.SpeexDecoder mDecoder = new org.xiph.speex.SpeexDecoder();
    private final byte[] mPcm;

    /**
     * @param mode 0 narrowband, 1 wideband (the card), 2 ultra-wideband
     */
    public SpeexDecoder(int mode) {
        mDecoder.init(mode, SAMPLE_RATE, 1, false);
        // 一帧 20 ms 的 16 位 PCM
        mPcm = new byte[(160 << mode) * 2];
    }

    /**
     * Decodes one encoded frame into 16-bit little-endian PCM; a corrupt frame gives silence.
     */
    public synchronized byte[] decode(byte[] encoded) {
        try {
            mDecoder.processData(encoded, 0, encoded.length);
        } catch (StreamCorruptedException e) {
            return new byte[mPcm.length];
        }
        int len = mDecoder.getProcessedData(mPcm, 0);
        byte[] out = new byte[len];
        System.arraycopy(mPcm, 0, out, 0, len);
        return out;
    }

    public void release() {
    }
}

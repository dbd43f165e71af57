/*
 * Builds and patches the 44-byte little-endian header of a PCM WAV file. generate writes a
 * complete header for a known data length. resetLength later rewrites only the two size fields,
 * from the file's actual length, after the data has been appended behind a provisional header.
 */
package link.zhidou.translate.engine.record;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 44-byte header of a PCM WAV file.
 */
public class WavHeader {

    public static final int LENGTH = 44;

    public static byte[] generate(long dataLen, int sampleRate, int channels, int bytesPerSample) {
        ByteBuffer b = ByteBuffer.allocate(LENGTH).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes, so it is the data length plus the
        // 36 remaining header bytes.
        b.put(new byte[]{'R', 'I', 'F', 'F'}).putInt((int) (dataLen + 36));
        b.put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '}).putInt(16);
        b.putShort((short) 1).putShort((short) channels).putInt(sampleRate);
        // Byte rate and block align, e.g. 16000 Hz mono 16-bit gives 16000 * 1 * 2 = 32000 bytes
        // per second and 2 bytes per frame.
        b.putInt(sampleRate * channels * bytesPerSample).putShort((short) (channels * bytesPerSample));
        b.putShort((short) (bytesPerSample * 8));
        b.put(new byte[]{'d', 'a', 't', 'a'}).putInt((int) dataLen);
        return b.array();
    }

    /**
     * Writes the file's real sizes into its header, once all data is written.
     */
    public static void resetLength(File file) {
        // A file shorter than the header has no size fields to patch.
        if (file == null || file.length() < LENGTH) {
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            long dataLen = raf.length() - LENGTH;
            // Offset 4 holds the RIFF size and offset 40 the data size, matching the layout
            // generate writes.
            raf.seek(4);
            raf.write(le((int) (dataLen + 36)));
            raf.seek(40);
            raf.write(le((int) dataLen));
        } catch (IOException e) {
            // 头部保持原样
        }
    }

    private static byte[] le(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }
}

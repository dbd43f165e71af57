/*
 * Checks CardRecorderCommand's frame builders without Android: the byte layout and the shared
 * sequence counter, clamping of gain and level arguments, the rename payload, and which frames
 * cmdUnique gives a key.
 */
package link.zhidou.free.talk.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CardRecorderCommandTest {

    @Test
    public void frameLayoutAndSequence() {
        // The sequence counter is static, so it is reset for a known start.
        CardRecorderCommand.resetSeq();
        byte[] frame = CardRecorderCommand.cmdSetShutdownTimeout(600);
        // 600 is 0x0258, sent low byte first as 0x58 0x02, after header, length 2, a zero, type
        // 0x17 and sequence 0.
        assertArrayEquals(new byte[]{(byte) 0xEC, 2, 0, 0x17, 0, 0x58, 0x02, 0x6A}, frame);
        byte[] read = CardRecorderCommand.cmdReadRecordFile("/REC/a.spx".getBytes());
        assertEquals(1, read[4]);
        assertEquals("/REC/a.spx", CardRecorderCommand.filePathFromReadRecordFileCmd(read));
        // Frames with sequences 2 through 255 use up the byte, so the next one wraps to 0.
        for (int i = 2; i < 256; i++) {
            CardRecorderCommand.cmdGetDeviceMode();
        }
        assertEquals("the sequence byte wraps after 255", 0, CardRecorderCommand.cmdGetDeviceMode()[4]);
    }

    @Test
    public void clampsAndNamePayload() {
        // Gain is clamped to 0..10 and the Speex level to 1..10.
        assertEquals(10, CardRecorderCommand.cmdSetMicGain((byte) 15)[5]);
        assertEquals(0, CardRecorderCommand.cmdSetMicGain((byte) -3)[5]);
        assertEquals(1, CardRecorderCommand.cmdSetSpeexLevel((byte) 0)[5]);
        assertEquals(10, CardRecorderCommand.cmdSetSpeexLevel((byte) 20)[5]);
        byte[] rename = CardRecorderCommand.cmdChangeFileName("ab".getBytes(), "xyz".getBytes());
        // Each name is its length followed by its bytes, and the payload length counts both:
        // 1+2+1+3 = 7.
        assertArrayEquals(new byte[]{2, 'a', 'b', 3, 'x', 'y', 'z'}, java.util.Arrays.copyOfRange(rename, 5, 12));
        assertEquals(7, rename[1]);
    }

    @Test
    public void cmdUniqueKeysRepliesOnly() {
        CardRecorderCommand.resetSeq();
        CardRecorderCommand.cmdGetBatteryLevel();
        // cmdGetBatteryLevel took sequence 0, so the hotspot command gets 1, which the expected
        // key 0xA101 ends with.
        assertEquals(0xA101, CardRecorderCommand.cmdUnique(CardRecorderCommand.cmdOpenHotspot()));
        // A mic-gain command and a voice-header frame both get -1, meaning no key.
        assertEquals(-1, CardRecorderCommand.cmdUnique(CardRecorderCommand.cmdSetMicGain((byte) 1)));
        assertEquals(-1, CardRecorderCommand.cmdUnique(new byte[]{CardRecorderCommand.HEAD_VOICE, 0, 0, 0x21, 0}));
    }
}

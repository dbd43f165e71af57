/*
 * Tests CardCommandQueue on its own, with no card attached: commands are taken with nextCommand
 * and nextCommandDelay, replies are fed in with onResponse, and time is moved on Robolectric's
 * system clock. The tests cover send delays, response timeouts and retries, the next command
 * chosen by reply conditions or by a default, and the dropping of chains by name. Replies are
 * built by reply() in the card's frame layout, echoing the command's type and sequence bytes so
 * the queue can match them.
 */
package link.zhidou.free.talk.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import link.zhidou.free.talk.ble.CardCommandQueue.Command;

@RunWith(RobolectricTestRunner.class)
public class CardCommandQueueTest {

    /**
     * JUnit makes a new test instance for each method, so each test gets an empty queue.
     */
    private final CardCommandQueue queue = new CardCommandQueue();

    /**
     * Frame: header byte, payload length, a zero byte, the command's type and sequence bytes, the
     * payload, then 0x6A last; one data byte gives a 7-byte frame with the data at index 5.
     */
    private static byte[] reply(byte[] cmd, int... data) {
        byte[] f = new byte[6 + data.length];
        f[0] = CardRecorderCommand.HEAD_CMD;
        f[1] = (byte) data.length;
        f[3] = cmd[3];
        f[4] = cmd[4];
        for (int i = 0; i < data.length; i++) f[5 + i] = (byte) data[i];
        f[f.length - 1] = 0x6A;
        return f;
    }

    /**
     * Asserts that the head command is due now (delay 0) and returns the frame it hands out.
     */
    private byte[] send() {
        assertEquals(0, queue.nextCommandDelay());
        return queue.nextCommand().value;
    }

    /**
     * Moves the shadowed system clock that the queue's delays and timeouts are measured against.
     */
    private static void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    @Test
    public void sendDelayTimeoutRetryAndRetryOut() {
        Command a = new Command("A", CardRecorderCommand.cmdGetDeviceMode()).retryCount(1).sendDelay(100).responseTimeout(1000);
        Command b = new Command("B", CardRecorderCommand.cmdGetBatteryLevel());
        List<Command> out = new ArrayList<>();
        a.setCallback(out::add);
        queue.addCommand(a);
        queue.addCommand(b);
        // The 100 ms send delay holds back A, and B, queued behind it, waits too.
        assertEquals(100, queue.nextCommandDelay());
        assertNull("nothing before the send delay", queue.nextCommand());
        advance(100);
        assertSame(a.cmd, send());
        // After a send, the delay is what is left of that command's response timeout.
        assertEquals(1000, queue.nextCommandDelay());
        advance(1000);
        assertSame("the timeout resends", a.cmd, send());
        advance(1000);
        // With retryCount 1, the second timeout ends A: its callback runs once and B goes out.
        assertSame("retries out: the next chain goes", b.cmd, send());
        assertEquals(1, out.size());
        advance(CardCommandQueue.DEFAULT_RESPONSE_TIMEOUT);
        // B has the default timeout and no retries, so one timeout empties the queue and the delay
        // becomes -1.
        assertEquals("retryCount 0 sends once", -1, queue.nextCommandDelay());
    }

    @Test
    public void conditionsTimeoutDelayAndDefaultNext() {
        Command mode = new Command("A", CardRecorderCommand.cmdGetDeviceMode()).responseTimeout(1000);
        Command status = new Command("A", CardRecorderCommand.cmdGetRecordStatus());
        Command struct = new Command("A", CardRecorderCommand.cmdGetFileStruct()).responseTimeout(1000);
        Command fallback = new Command("A", CardRecorderCommand.cmdGetStorageInfo());
        // Condition patterns list the type byte, then the sequence byte, then payload bytes; t is
        // this send's sequence number.
        byte t = mode.cmd[4];
        mode.addConditionNext(new byte[][]{{CardRecorderCommand.CMD_GET_DEVICE_MODE, t, CardRecorderCommand.MODE_RECORD}}, status)
                .addConditionNext(new byte[][]{{CardRecorderCommand.CMD_NOTIFY_DEVICE_MODE, CardRecorderCommand.MODE_STORAGE}}, struct)
                .setDefaultNext(fallback);
        byte s = struct.cmd[4];
        struct.addConditionNext(new byte[][]{{CardRecorderCommand.CMD_GET_FILE_STRUCT, s, CardRecorderCommand.FILE_TYPE_UNKNOWN}}, null)
                .addConditionTimeoutDelay(new byte[][]{{CardRecorderCommand.CMD_GET_FILE_STRUCT, s}});
        queue.addCommand(mode);
        send();
        byte[] stale = reply(mode.cmd, CardRecorderCommand.MODE_RECORD);
        // Bumping the sequence byte makes it a reply to some other send, so it must not meet
        // mode's condition and the running timeout is untouched.
        stale[4]++;
        queue.onResponse(stale);
        assertEquals("another sequence matches nothing", 1000, queue.nextCommandDelay());
        // a notification is matched without its sequence byte
        byte[] notify = reply(new byte[]{0, 0, 0, CardRecorderCommand.CMD_NOTIFY_DEVICE_MODE, 77}, CardRecorderCommand.MODE_STORAGE);
        // A notification pattern has no sequence byte, so this frame meets the second condition
        // and struct is sent next.
        queue.onResponse(notify);
        assertSame(struct.cmd, send());
        advance(900);
        // A non-final file entry meets the timeout-delay pattern, so the 1000 ms reply timeout
        // counts again from here: 900 ms later, 100 ms remain.
        queue.onResponse(reply(struct.cmd, CardRecorderCommand.FILE_TYPE_FILE, 1, 0, 1, 50, '/', 'a'));
        advance(900);
        assertEquals("an entry restarted the reply timeout", 100, queue.nextCommandDelay());
        // FILE_TYPE_UNKNOWN meets the condition whose next is null, which ends the chain with
        // nothing queued.
        queue.onResponse(reply(struct.cmd, CardRecorderCommand.FILE_TYPE_UNKNOWN, 0, 0, 0, 100));
        assertEquals("the final entry ends the chain", -1, queue.nextCommandDelay());

        Command again = new Command("A", CardRecorderCommand.cmdGetDeviceMode()).setDefaultNext(fallback);
        again.addConditionNext(new byte[][]{{CardRecorderCommand.CMD_GET_DEVICE_MODE, again.cmd[4], CardRecorderCommand.MODE_RECORD}}, status);
        queue.addCommand(again);
        send();
        // MODE_PC_READ meets no condition, so the default next is what goes out.
        queue.onResponse(reply(again.cmd, CardRecorderCommand.MODE_PC_READ));
        assertArrayEquals("an unmatched reply takes the default next", fallback.cmd, send());
    }

    @Test
    public void namesOfQueuedAndRunningChains() {
        Command read = new Command(CardCommanderChains.COMMAND_READ_FILE, CardRecorderCommand.cmdGetDeviceMode());
        Command next = new Command(CardCommanderChains.COMMAND_READ_FILE, CardRecorderCommand.cmdGetRecordStatus());
        read.setDefaultNext(next);
        queue.addCommand(read);
        queue.addCommand(new Command(CardCommanderChains.COMMAND_RENAME_FILE, CardRecorderCommand.cmdGetFileStruct()));
        // A null add must leave the queue as it was.
        queue.addCommand(null);
        send();
        // The reply moves READ_FILE on to its next command, so that chain is running rather than
        // queued.
        queue.onResponse(reply(read.cmd, CardRecorderCommand.MODE_STORAGE));
        assertTrue(queue.hasCommandOfName(CardCommanderChains.COMMAND_READ_FILE));
        assertTrue(queue.hasCommandOfName(CardCommanderChains.COMMAND_RENAME_FILE));
        queue.clearCommandOfName(CardCommanderChains.COMMAND_READ_FILE);
        assertFalse("the running chain is dropped too", queue.hasCommandOfName(CardCommanderChains.COMMAND_READ_FILE));
        // With READ_FILE gone, the rename chain's file-structure query is sent next; index 3 is
        // the type byte.
        assertEquals(CardRecorderCommand.CMD_GET_FILE_STRUCT, send()[3]);
        queue.clearCommandOfName(CardCommanderChains.COMMAND_RENAME_FILE);
        // Clearing the last name leaves nothing to send.
        assertEquals(-1, queue.nextCommandDelay());
    }
}

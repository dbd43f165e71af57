/*
 * Tests the BLE link to the card through the manager that CardTestBase sets up: connecting and
 * listing files, a BLE download, rename and delete, recording a new file, and recovery from a
 * corrupted voice frame. Each action goes through the manager, pump waits until the listing or the
 * download state shows its effect, and then the card's own state is checked as well.
 */
package link.zhidou.free.talk.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.beans.CardFileInfo;

@RunWith(RobolectricTestRunner.class)
public class CardLinkTest extends CardTestBase {

    @Test
    public void connectsAndListsTheCardsFiles() {
        assertTrue(manager.isCardConnected());
        // Files are listed newest first, REC0002 ahead of REC0001.
        assertEquals(List.of("/REC/REC0002.wav", "/REC/REC0001.wav"), cardPaths());
        assertEquals(80, manager.status.battery);
        assertEquals(CardRecorderCommand.MODE_STORAGE, manager.status.mode);
        assertEquals("w1.2", MApp.getDeviceDelegate().getDeviceVersion(manager.getCardConnectedDevice())[0]);
    }

    @Test
    public void requestDownloadBringsTheFileOverBle() throws Exception {
        CardFileInfo info = listed("/REC/REC0001.wav");
        manager.requestDownload(info);
        pump(() -> info.getDownloadState() == 30);
        File wav = info.getLocalFile();
        // The local WAV is the card's PCM plus the 44-byte header, and the recording's duration is
        // set once the download is done.
        assertEquals(44 + card.file("/REC/REC0001.wav").pcmLength(), wav.length());
        assertEquals(1500, info.recordInfo.duration);
    }

    @Test
    public void renameAndDeleteReachTheCardAndTheList() throws Exception {
        // Rename takes the new full path; the listed name drops the folder and the extension.
        manager.renameRecordFile(listed("/REC/REC0001.wav"), "/REC/memo.wav");
        pump(() -> cardPaths().contains("/REC/memo.wav"));
        assertEquals("memo", listed("/REC/memo.wav").name);
        assertTrue(card.file("/REC/memo.wav") != null);

        manager.deleteRecordFile(listed("/REC/REC0002.wav"));
        pump(() -> cardPaths().equals(List.of("/REC/memo.wav")));
        assertNull(card.file("/REC/REC0002.wav"));
    }

    @Test
    public void recordingMakesANewFile() throws Exception {
        manager.startRecord();
        pump(() -> manager.status.recordStatus == CardRecorderCommand.RECORD_STATUS_RECORDING);
        assertEquals(CardRecorderCommand.RECORD_STATUS_RECORDING, card.recordStatus);
        manager.stopRecord();
        // Waits for the third file and for idle() as well before the status is read.
        pump(() -> manager.status.files.size() == 3 && idle());
        assertEquals(CardRecorderCommand.RECORD_STATUS_IDLE, manager.status.recordStatus);
        // The new recording takes the next number and leads the list.
        assertEquals("/REC/REC0003.wav", cardPaths().get(0));
    }

    @Test
    public void aBadChecksumIsAnsweredWithAResend() throws Exception {
        // Turns on per-frame replies from the app; pump waits until the status shows them on.
        manager.sendCmd(CardRecorderCommand.cmdSetFileRespConfig(true));
        pump(() -> manager.status.fileNeedResp);
        card.corruptNextVoiceFrame();
        CardFileInfo info = listed("/REC/REC0002.wav");
        manager.requestDownload(info);
        pump(() -> info.getDownloadState() == 30);
        // The first reply to a voice frame reported the checksum error, yet the file arrived
        // whole, so the frame was sent again.
        assertEquals(Integer.valueOf(CardRecorderCommand.ERR_VOICE_SUM), card.voiceReplies.get(0));
        assertEquals(44 + card.file("/REC/REC0002.wav").pcmLength(), info.getLocalFile().length());
    }
}

package link.zhidou.free.talk.ble;

import static link.zhidou.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import link.zhidou.appdata.DataManager;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.beans.CardFileInfo;
import link.zhidou.zdlibrary.pref.SPUtils;
import standin.BackendServer;
import standin.card.StandInCard;

@RunWith(RobolectricTestRunner.class)
public class CardLinkTest {

    private BackendServer server;
    private StandInCard card;
    private ServiceController<DeviceCtrlService> service;
    private CardManager manager;

    /** Runs the main looper, its clock moving on, until the condition holds. */
    static void pump(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(2)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private List<String> cardPaths() {
        List<String> paths = new ArrayList<>();
        for (CardFileInfo info : manager.status.files) {
            paths.add(info.cardPath);
        }
        return paths;
    }

    private CardFileInfo listed(String path) {
        return manager.status.files.get(cardPaths().indexOf(path));
    }

    private boolean idle() {
        return !manager.status.cardCommandQueue.hasCommandOfName(CardCommanderChains.COMMAND_FIRST_CONNECT)
                && !manager.status.cardCommandQueue.hasCommandOfName(CardCommanderChains.COMMAND_UPDATE_FILE_STRUCTURE);
    }

    @Before
    public void connect() throws Exception {
        MApp app = MApp.get();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        card = StandInCard.install("C0:DE:CA:4D:00:01", "w1.2");
        card.addRecording("/REC/REC0001.wav", StandInCard.tone(1500, 440));
        card.addRecording("/REC/REC0002.wav", StandInCard.tone(700, 660));
        server = new BackendServer().start();
        server.addAccount("ann@example.com", "secret", card.serial());
        SPUtils.putString(app, DataManager.PREF_API_BASE_URL, server.baseUrl());
        await(DataManager.from(app).login("ann@example.com", "secret"));

        ReflectionHelpers.setStaticField(CardManager.class, "mInstance", null);
        manager = CardManager.getInstance();
        // MApp started the service; here the system creates it
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DeviceCtrlService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(DeviceCtrlService.class, started).create();
        pump(() -> manager.status.files != null && idle());
    }

    @After
    public void release() {
        service.destroy();
        server.stop();
    }

    @Test
    public void connectsAndListsTheCardsFiles() {
        assertTrue(manager.isCardConnected());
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
        File wav = info.getLocaleFile();
        assertEquals(44 + card.file("/REC/REC0001.wav").pcmLength(), wav.length());
        assertEquals(1500, info.recordInfo.duration);
    }

    @Test
    public void renameAndDeleteReachTheCardAndTheList() throws Exception {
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
        pump(() -> manager.status.files.size() == 3 && idle());
        assertEquals(CardRecorderCommand.RECORD_STATUS_IDLE, manager.status.recordStatus);
        assertEquals("/REC/REC0003.wav", cardPaths().get(0));
    }

    @Test
    public void aBadChecksumIsAnsweredWithAResend() throws Exception {
        manager.sendCmd(CardRecorderCommand.cmdSetFileRespConfig(true));
        pump(() -> manager.status.fileNeedResp);
        card.corruptNextVoiceFrame();
        CardFileInfo info = listed("/REC/REC0002.wav");
        manager.requestDownload(info);
        pump(() -> info.getDownloadState() == 30);
        assertEquals(Integer.valueOf(CardRecorderCommand.ERR_VOICE_SUM), card.voiceReplies.get(0));
        assertEquals(44 + card.file("/REC/REC0002.wav").pcmLength(), info.getLocaleFile().length());
    }
}

package link.zhidou.free.talk.ble;

import static link.zhidou.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import link.zhidou.appdata.DataManager;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.beans.CardFileInfo;
import link.zhidou.zdlibrary.pref.SPUtils;
import standin.BackendServer;
import standin.card.StandInCard;

/**
 * A signed-in account bound to a stand-in card holding two recordings, and the device service
 * connected to it with the card's files listed.
 */
public abstract class CardTestBase {

    protected BackendServer server;
    protected StandInCard card;
    protected ServiceController<DeviceCtrlService> service;
    protected CardManager manager;

    /** Runs the main looper, its clock moving on, until the condition holds. */
    static void pump(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(2)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    protected List<String> cardPaths() {
        List<String> paths = new ArrayList<>();
        for (CardFileInfo info : manager.status.files) {
            paths.add(info.cardPath);
        }
        return paths;
    }

    protected CardFileInfo listed(String path) {
        return manager.status.files.get(cardPaths().indexOf(path));
    }

    protected boolean idle() {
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
        card.hotspot.close();
    }
}

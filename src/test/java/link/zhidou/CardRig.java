package link.zhidou;

import static link.zhidou.Await.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import link.zhidou.appdata.DataManager;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.ble.CardManager;
import link.zhidou.free.talk.ble.DeviceCtrlService;
import link.zhidou.zdlibrary.pref.SPUtils;
import link.zhidou.zdlibrary.retrofit.ApiFactory;
import standin.BackendServer;
import standin.card.StandInCard;

/**
 * The stand-in card (two recordings, Bluetooth permissions granted) and the stand-in server with an
 * account bound to it, the app pointed at the server. signIn() signs the account in; startService()
 * creates the device service that MApp started, as the system would.
 */
public final class CardRig {

    public static final String ACCOUNT = "ann@example.com";
    public static final String PASSWORD = "secret";

    public final StandInCard card;
    public final BackendServer server;
    public ServiceController<DeviceCtrlService> service;

    public CardRig() throws IOException {
        MApp app = MApp.get();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        card = StandInCard.install("C0:DE:CA:4D:00:01", "w1.2");
        card.addRecording("/REC/REC0001.wav", StandInCard.tone(1500, 440));
        card.addRecording("/REC/REC0002.wav", StandInCard.tone(700, 660));
        // proxies of an earlier app read that app's login (see Backend)
        ApiFactory.clear();
        server = new BackendServer().start();
        server.addAccount(ACCOUNT, PASSWORD, card.serial());
        SPUtils.putString(app, DataManager.PREF_API_BASE_URL, server.baseUrl());
        // the manager of an earlier app in this JVM is registered with that app's device delegate
        ReflectionHelpers.setStaticField(CardManager.class, "mInstance", null);
    }

    public CardRig signIn() {
        await(DataManager.from(MApp.get()).login(ACCOUNT, PASSWORD));
        return this;
    }

    public CardRig startService() {
        service = Robolectric.buildService(DeviceCtrlService.class, shadowOf(MApp.get()).getNextStartedService()).create();
        return this;
    }

    public void release() {
        if (service != null) {
            service.destroy();
        }
        server.stop();
        card.hotspot.close();
    }

    /** Runs the main looper, its clock moving on, until the condition holds. */
    public static void pump(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(2)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}

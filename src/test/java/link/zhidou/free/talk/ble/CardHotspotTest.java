/*
 * Tests Wi-Fi hotspot downloads through the card manager that CardTestBase sets up: waiting files
 * are fetched one at a time over the card's hotspot, a card-side failure fails only that file,
 * cancelling closes the hotspot, switching Wi-Fi transfer off sends the rest over BLE, and
 * WifiHotspotHelper's connect timeout restarts for each attempt. Results are judged from the
 * files' download states, the card's transfer log, whether its hotspot is open, and whether the
 * app still has network callbacks registered.
 */
package link.zhidou.free.talk.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.beans.CardFileInfo;

@RunWith(RobolectricTestRunner.class)
public class CardHotspotTest extends CardTestBase {

    private CardFileInfo first;
    private CardFileInfo second;

    @Before
    public void joinableHotspot() {
        // the hotspot's DHCP names this machine as gateway
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo holds IPv4 addresses as little-endian ints, so the loopback address is packed
        // that way to read back correctly.
        dhcp.gateway = ByteBuffer.wrap(InetAddress.getLoopbackAddress().getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
        shadowOf(MApp.get().getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
        // as the files screen does for a card whose hardware version starts with "w"
        DeviceConsts.BltTransConsts.isWifiVersionConfirmed =
                MApp.getDeviceDelegate().getDeviceVersion(manager.getCardConnectedDevice())[0].startsWith("w");
        // These follow the listing's order, REC0002 before REC0001, which is also the transfer
        // order asserted below.
        first = listed("/REC/REC0002.wav");
        second = listed("/REC/REC0001.wav");
    }

    @After
    public void forgetVersion() {
        // The flag is static, so it is reset to keep it from carrying into later tests in the same
        // JVM.
        DeviceConsts.BltTransConsts.isWifiVersionConfirmed = false;
    }

    /** What the files screen's Wi-Fi transfer switch does. */
    private void switchWifiTransfer(boolean on) {
        DeviceConsts.BltTransConsts.setEnableWifiTransfer(MApp.get(), on);
        manager.setWifiTransferEnabled(on);
    }

    private void downloadBoth() {
        manager.requestDownload(first);
        manager.requestDownload(second);
    }

    /**
     * True once ConnectivityManager has no network callback registered, that is, once the app has
     * withdrawn every network request it made.
     */
    private boolean wifiReleased() {
        return shadowOf(MApp.get().getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty();
    }

    private void assertWav(CardFileInfo info) {
        // Finished downloads reach state 30 in these tests; the file is the card's PCM bytes plus
        // the standard 44-byte WAV header.
        assertEquals(30, info.getDownloadState());
        assertEquals(44 + card.file(info.cardPath).pcmLength(), info.getLocalFile().length());
    }

    @Test
    public void waitingFilesComeOverTheHotspotOneAfterTheOther() throws Exception {
        switchWifiTransfer(true);
        downloadBoth();
        // the app withdraws its Wi-Fi request once it has the card's answer to the close
        pump(() -> second.getDownloadState() == 30 && !card.hotspot.isOpen() && wifiReleased());
        // The card logs each transfer in order as its transport and path.
        assertEquals(List.of("wifi /REC/REC0002.wav", "wifi /REC/REC0001.wav"), card.transfers);
        assertWav(first);
        assertWav(second);
        // each TCP connection went through the hotspot's network, whose request is then withdrawn
        assertEquals(2, shadowOf(card.hotspot.network).boundSocketCount());
    }

    @Test
    public void aTransferErrorFailsTheFileAndTheNextGoesOn() throws Exception {
        card.file("/REC/REC0002.wav").path = "/REC/moved.wav"; // the card can no longer open it
        switchWifiTransfer(true);
        downloadBoth();
        pump(() -> second.getDownloadState() == 30 && !card.hotspot.isOpen());
        // The failed file leaves no local copy behind, and the card logged only the second
        // transfer.
        assertEquals(40, first.getDownloadState());
        assertFalse(first.getLocalFile().exists());
        assertEquals(List.of("wifi /REC/REC0001.wav"), card.transfers);
        assertWav(second);
    }

    @Test
    public void cancellingTheWaitingFilesClosesTheHotspot() throws Exception {
        switchWifiTransfer(true);
        downloadBoth();
        // Waits until the first file is under way (state 20) with the hotspot open, then cancels
        // everything waiting.
        pump(() -> first.getDownloadState() == 20 && card.hotspot.isOpen());
        manager.cancelReadWaitingItems();
        pump(() -> !card.hotspot.isOpen() && wifiReleased());
        // The second file, never started, ends at state 0.
        assertEquals(0, second.getDownloadState());
    }

    @Test
    public void aNewWifiAttemptAfterAnUnavailableNetworkRunsItsFullTime() {
        WifiHotspotHelper helper = new WifiHotspotHelper(MApp.get());
        List<String> failures = new ArrayList<>();
        WifiHotspotHelper.Callback callback = new WifiHotspotHelper.Callback() {
            @Override
            public void onConnected(String ssid, Network network) {
            }

            @Override
            public void onFailed(String reason) {
                failures.add(reason);
            }
        };
        ShadowConnectivityManager connectivity = shadowOf(MApp.get().getSystemService(ConnectivityManager.class));
        // First attempt: after 10 s the callback reports the network unavailable, which gives the
        // first failure.
        helper.scanAndConnect("card", "12345678", callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        connectivity.getNetworkCallbacks().iterator().next().onUnavailable();

        // The second attempt must get its own timeout: had the first one's timer kept running, it
        // would fire 20 s in; instead nothing fires by 25 s and the request stays registered, and
        // "Connect timeout" comes between 25 and 30 s.
        helper.scanAndConnect("card", "12345678", callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(List.of("Network unavailable"), failures);
        assertFalse(wifiReleased());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of("Network unavailable", "Connect timeout"), failures);
    }

    @Test
    public void switchingWifiTransferOffMidwayPutsTheWaitingFilesBackOnBle() throws Exception {
        switchWifiTransfer(true);
        downloadBoth();
        pump(() -> second.getDownloadState() == 20); // the first is in, the second on its way
        switchWifiTransfer(false);
        // Switching off puts the waiting file back to state 10 at once, before any further looper
        // work.
        assertEquals(10, second.getDownloadState());
        pump(() -> second.getDownloadState() == 30 && !card.hotspot.isOpen() && wifiReleased());
        // The last transfer the card logged went over BLE.
        assertEquals("ble /REC/REC0001.wav", card.transfers.get(card.transfers.size() - 1));
        assertWav(second);
    }
}

/*
 * Checks that the device service searches by BLE scan when no card is bonded and that its scan
 * ends with the service. The test clears the adapter's bonded devices, starts the service through
 * the rig without signing in, and waits until the scanner has a registered callback. It then
 * destroys the service and expects no callbacks left.
 */
package link.zhidou.free.talk.ble;

import static link.zhidou.CardRig.pump;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import link.zhidou.CardRig;

/** The device service searching for a card that is not bonded. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScanTest {

    private CardRig rig;

    @After
    public void release() {
        rig.release();
    }

    @Test
    public void stoppingTheServiceEndsItsScan() throws Exception {
        rig = new CardRig();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With an empty bonded set the service cannot take a known card and falls back to
        // scanning.
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        rig.startService();
        // The scan starts asynchronously, so the test pumps until a callback is registered rather
        // than checking right after the start.
        pump(() -> !shadowOf(scanner).getScanCallbacks().isEmpty());

        rig.service.destroy();
        // The field is cleared once the service is destroyed so that the rig no longer refers to
        // it when release runs.
        rig.service = null;
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }
}

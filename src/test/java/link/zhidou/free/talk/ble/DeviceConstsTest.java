/*
 * Checks the preference helpers in DeviceConsts.BltTransConsts and the output formatter against
 * the app context: defaults first, then values written and read back. It also checks that the
 * Wi-Fi transfer switch reads as off until a static version flag is set, and how the
 * translation-only setting changes the formatted device text.
 */
package link.zhidou.free.talk.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import link.zhidou.translate.engine.engines.tts.TtsEngine;
import link.zhidou.zdlibrary.locale.SysLocale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DeviceConstsTest {

    private final Context ctx = ApplicationProvider.getApplicationContext();

    @Test
    public void storedValuesAndDefaults() {
        // These three asserts run before any setter in this test, so they show the values returned
        // when nothing has been stored.
        assertEquals(600000, DeviceConsts.BltTransConsts.getDeviceSleepTime(ctx));
        assertEquals("FEMALE", DeviceConsts.BltTransConsts.getTtsGender(ctx));
        assertEquals(SysLocale.en, DeviceConsts.BltTransConsts.getSwitchDisplayLocale(ctx));

        DeviceConsts.BltTransConsts.setDeviceSleepTime(ctx, 1234);
        // The gender is stored from the enum and read back as its name, so MALE returns "MALE".
        DeviceConsts.BltTransConsts.setTtsGender(ctx, TtsEngine.Gender.MALE);
        DeviceConsts.BltTransConsts.setSwitchDisplayLocale(ctx, SysLocale.zh);
        DeviceConsts.BltTransConsts.setEnableTts(ctx, false);

        assertEquals(1234, DeviceConsts.BltTransConsts.getDeviceSleepTime(ctx));
        assertEquals("MALE", DeviceConsts.BltTransConsts.getTtsGender(ctx));
        assertEquals(SysLocale.zh, DeviceConsts.BltTransConsts.getSwitchDisplayLocale(ctx));
        assertFalse(DeviceConsts.BltTransConsts.isEnableTts(ctx));
        // At least one of the setters above sends a broadcast, and the first one recorded carries
        // the settings action.
        assertEquals(DeviceConsts.BltTransConsts.ACTION_BLT_TRANS_SETTINGS,
                Shadows.shadowOf((android.app.Application) ctx).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void wifiTransferNeedsConfirmedVersion() {
        DeviceConsts.BltTransConsts.setEnableWifiTransfer(ctx, true);
        // The stored preference is already true here, yet the getter returns false while this
        // static flag is false.
        DeviceConsts.BltTransConsts.isWifiVersionConfirmed = false;
        assertFalse(DeviceConsts.BltTransConsts.isEnableWifiTransfer(ctx));
        DeviceConsts.BltTransConsts.isWifiVersionConfirmed = true;
        try {
            assertTrue(DeviceConsts.BltTransConsts.isEnableWifiTransfer(ctx));
            DeviceConsts.BltTransConsts.setEnableWifiTransfer(ctx, false);
            assertFalse(DeviceConsts.BltTransConsts.isEnableWifiTransfer(ctx));
        } finally {
            // The flag is static, so it is put back in finally so that a failed assert cannot
            // leave it true for later tests.
            DeviceConsts.BltTransConsts.isWifiVersionConfirmed = false;
        }
    }

    @Test
    public void outputStringShowsTransOnlyWhenSet() {
        // The second argument comes first, then a newline and the first argument in parentheses:
        // ("你好", "Hello") gives "Hello\n(你好)".
        assertEquals("Hello\n(你好)", DeviceConsts.formatDeviceOutputString(ctx, "你好", "Hello"));
        DeviceConsts.BltTransConsts.setEnableShowTransOnly(ctx, true);
        assertEquals("Hello", DeviceConsts.formatDeviceOutputString(ctx, "你好", "Hello"));
        // An empty translation does not count as set: the formatter falls back to the full form
        // and gives "\n(你好)" even with translation-only on.
        assertEquals("\n(你好)", DeviceConsts.formatDeviceOutputString(ctx, "你好", ""));
    }
}

/*
 * Groups device-related constants and user settings. BltTransConsts reads and writes each setting
 * through SPUtils under a fixed key, returning a default when nothing is stored. Several of its
 * setters also send ACTION_BLT_TRANS_SETTINGS or ACTION_END_PICKUP_SETTINGS broadcasts so
 * registered receivers learn of the change. KeyConsts maps numeric device key codes to equality
 * checks, and formatDeviceOutputString combines original and translated text according to the
 * show-translation-only setting.
 */
package link.zhidou.free.talk.ble;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import link.zhidou.translate.engine.engines.tts.TtsEngine;
import link.zhidou.zdlibrary.locale.SysLocale;
import link.zhidou.zdlibrary.pref.SPUtils;

public class DeviceConsts {

    public static String CHANNEL_RECORD = "RECORD";
    public static String CHANNEL_WONDER_TALKIE = "WONDER_TALKIE";
    public static String CHANNEL_TT_TALK = "TT_TALK";
    public static String CHANNEL_LYXF_IMAGE_TRANS = "LYXF_IMAGE_TRANS";
    public static String CHANNEL_LYXF_VIDEO_TRANS = "LYXF_VIDEO_TRANS";
    public static String CHANNEL_LYXF_COMMON = "LYXF_COMMON";
    public static String CHANNEL_AUTO_LANG_RECO = "AUTO_LANG_RECO";
    public static String CHANNEL_UG = "ZDKJ";

    /**
     * Holds no setting values in fields apart from isWifiVersionConfirmed; every other value is
     * read from and written to SPUtils on each call.
     */
    public static class BltTransConsts {

        public static final String PREF_BLT_ORIG_LANG = "PREF_BLT_ORIG_LANG";
        public static final String PREF_BLT_TRANS_LANG = "PREF_BLT_TRANS_LANG";

        private static final String PREF_ENABLE_TRANS = "PREF_ENABLE_TRANS";
        private static final String PREF_ENABLE_TTS = "PREF_ENABLE_TTS";
        private static final String PREF_ENABLE_AUTO_TRANS = "PREF_ENABLE_AUTO_TRANS";
        private static final String PREF_ENABLE_SHOW_FLOAT = "PREF_ENABLE_SHOW_FLOAT";
        private static final String PREF_ENABLE_SHOW_PIP = "PREF_ENABLE_SHOW_PIP";
        private static final String PREF_ENABLE_SHOW_TRANS_ONLY = "PREF_ENABLE_SHOW_TRANS_ONLY";
        /**
         * The stored key string differs from the constant name; saved modes live under that
         * string, so changing it would leave earlier saved values unread.
         */
        private static final String PREF_FLOAT_CONTENT_TEXT_MODE = "PREF_ENABLE_SHOW_FLOAT_ORIG";
        private static final String PREF_STT_CONVERT_ENABLE_ROLE = "PREF_STT_CONVERT_ENABLE_ROLE";
        private static final String PREF_ENABLE_WIFI_TRANSFER = "PREF_ENABLE_WIFI_TRANSFER";
        /**
         * In-memory only, not persisted: it starts false in each process, and while false
         * isEnableWifiTransfer reports false whatever preference is stored.
         */
        public static boolean isWifiVersionConfirmed = false;
        private static final String END_PICKUP = "END_PICKUP";
        /**
         * Here too the key string differs from the constant name; the value stored is the name of
         * a TtsEngine.Gender constant.
         */
        private static final String PREF_TTS_GENDER = "PREF_TTS_PRONOUNCE";

        public static final String HT_SCREEN_ROTATION = "HT_SCREEN_ROTATION";

        private static final String PREF_DEVICE_SLEEP_TIME = "PREF_DEVICE_SLEEP_TIME";

        private static final String PREF_SWITCH_DISPLAY_LOCALE = "PREF_SWITCH_DISPLAY_LOCALE";
        private static final String PREF_PAID = "PREF_PAID";//是否为付费用户
        private static final String PREF_REALTIME_TRANSCRIBE_DISPLAY_TRANS = "PREF_REALTIME_TRANSCRIBE_DISPLAY_TRANS";//实时听记是否显示翻译

        public static final String ACTION_BLT_TRANS_SETTINGS = "ACTION_BLT_TRANS_SETTINGS";

        public static final String ACTION_END_PICKUP_SETTINGS = "ACTION_END_PICKUP_SETTINGS";

        public static int getDeviceSleepTime(Context ctx) {
            // Returns 600 * 1000 = 600000 when no value has been saved.
            return  SPUtils.getInt(ctx, PREF_DEVICE_SLEEP_TIME, 600 * 1000);
        }

        public static void setDeviceSleepTime(Context ctx, int time) {
            SPUtils.putInt(ctx, PREF_DEVICE_SLEEP_TIME, time);
        }

        public static int getFloatContentTextMode(Context ctx) {
            return SPUtils.getInt(ctx, PREF_FLOAT_CONTENT_TEXT_MODE, 0);
        }

        public static void setFloatContentTextMode(Context ctx, int mode) {
            SPUtils.putInt(ctx, PREF_FLOAT_CONTENT_TEXT_MODE, mode);
        }

        public static boolean isShowRealtimeTranscribeTrans(Context ctx) {
            return SPUtils.getBoolean(ctx, PREF_REALTIME_TRANSCRIBE_DISPLAY_TRANS, false);
        }

        public static void setShowRealtimeTranscribeTrans(Context ctx, boolean enable) {
            SPUtils.putBoolean(ctx, PREF_REALTIME_TRANSCRIBE_DISPLAY_TRANS, enable);
        }

        public static boolean isEnableTrans(Context ctx) {
            // Translation, TTS and end pickup default to true; every other boolean setting in this
            // class defaults to false.
            return SPUtils.getBoolean(ctx, PREF_ENABLE_TRANS, true);
        }

        public static boolean isEnableTts(Context ctx) {
            return SPUtils.getBoolean(ctx, PREF_ENABLE_TTS, true);
        }

        public static boolean isEnableAutoTrans(Context ctx) {
            return SPUtils.getBoolean(ctx, PREF_ENABLE_AUTO_TRANS, false);
        }

        public static boolean isEnableShowTransOnly(Context ctx) {
            return SPUtils.getBoolean(ctx, PREF_ENABLE_SHOW_TRANS_ONLY, false);
        }

        public static boolean isEnableShowPip(Context ctx) {
            return SPUtils.getBoolean(ctx, PREF_ENABLE_SHOW_PIP, false);
        }

        public static boolean isEnableShowFloat(Context ctx) {
            return SPUtils.getBoolean(ctx, PREF_ENABLE_SHOW_FLOAT, false);
        }

        public static boolean isSttConvertEnableRole(Context ctx) {
            return SPUtils.getBoolean(ctx, PREF_STT_CONVERT_ENABLE_ROLE, false);
        }

        public static boolean isEnableWifiTransfer(Context ctx) {
            // Both conditions must hold, the runtime flag and the stored preference;
            // setEnableWifiTransfer writes only the preference and never sets the flag.
            if (!isWifiVersionConfirmed) {
                return false;
            }
            return SPUtils.getBoolean(ctx, PREF_ENABLE_WIFI_TRANSFER, false);
        }

        public static boolean isPaid(Context ctx) {
            return SPUtils.getBoolean(ctx, PREF_PAID, false);
        }

        public static SysLocale getSwitchDisplayLocale(Context ctx) {
            // The locale is saved as its name() and turned back with valueOf, with SysLocale.en as
            // the default, so the round trip depends on the saved name still matching a SysLocale
            // constant.
            return SysLocale.valueOf(SPUtils.getString(ctx, PREF_SWITCH_DISPLAY_LOCALE, SysLocale.en.name()));
        }

        public static void setEnableTrans(Context ctx, boolean enable) {
            // The write comes before the broadcast, so the preference is already updated when
            // receivers of ACTION_BLT_TRANS_SETTINGS are notified.
            SPUtils.putBoolean(ctx, PREF_ENABLE_TRANS, enable);
            ctx.sendBroadcast(new Intent(ACTION_BLT_TRANS_SETTINGS));
        }

        public static void setEnableTts(Context ctx, boolean enable) {
            SPUtils.putBoolean(ctx, PREF_ENABLE_TTS, enable);
            ctx.sendBroadcast(new Intent(ACTION_BLT_TRANS_SETTINGS));
        }

        public static void setEnableAutoTrans(Context ctx, boolean enable) {
            // Unlike setEnableTrans, this setter sends no broadcast, and neither do those for
            // sleep time, float text mode, realtime transcription, STT role, Wi-Fi transfer,
            // display locale, paid state or TTS gender; listeners learn of these only by reading
            // again.
            SPUtils.putBoolean(ctx, PREF_ENABLE_AUTO_TRANS, enable);
        }

        public static boolean isEnableEndPickup(Context ctx) {
            return SPUtils.getBoolean(ctx, END_PICKUP, true);
        }

        public static void setEnableEndPickup(Context ctx, boolean enableEndPickup) {
            SPUtils.putBoolean(ctx, END_PICKUP, enableEndPickup);
            // Uses its own action, so receivers listening only for ACTION_BLT_TRANS_SETTINGS are
            // not told of this change.
            ctx.sendBroadcast(new Intent(ACTION_END_PICKUP_SETTINGS));
        }

        public static void setEnableShowTransOnly(Context ctx, boolean enable) {
            SPUtils.putBoolean(ctx, PREF_ENABLE_SHOW_TRANS_ONLY, enable);
            ctx.sendBroadcast(new Intent(ACTION_BLT_TRANS_SETTINGS));
        }

        public static void setEnableShowPip(Context ctx, boolean enable) {
            SPUtils.putBoolean(ctx, PREF_ENABLE_SHOW_PIP, enable);
            ctx.sendBroadcast(new Intent(ACTION_BLT_TRANS_SETTINGS));
        }

        public static void setEnableShowFloat(Context ctx, boolean enable) {
            SPUtils.putBoolean(ctx, PREF_ENABLE_SHOW_FLOAT, enable);
            ctx.sendBroadcast(new Intent(ACTION_BLT_TRANS_SETTINGS));
        }

        public static void setSttConvertEnableRole(Context ctx, boolean enable) {
            SPUtils.putBoolean(ctx, PREF_STT_CONVERT_ENABLE_ROLE, enable);
        }

        public static void setEnableWifiTransfer(Context ctx, boolean enable) {
            SPUtils.putBoolean(ctx, PREF_ENABLE_WIFI_TRANSFER, enable);
        }

        public static void setSwitchDisplayLocale(Context ctx, SysLocale locale) {
            SPUtils.putString(ctx, PREF_SWITCH_DISPLAY_LOCALE, locale.name());
        }

        public static void setPaid(Context ctx, boolean paid) {
            SPUtils.putBoolean(ctx, PREF_PAID, paid);
        }

        public static String getTtsGender(Context ctx) {
            // Returns the stored name string, not a Gender value; FEMALE's name is the default.
            return SPUtils.getString(ctx, PREF_TTS_GENDER, TtsEngine.Gender.FEMALE.name());
        }

        public static void setTtsGender(Context ctx, TtsEngine.Gender gender) {
            SPUtils.putString(ctx, PREF_TTS_GENDER, gender.name());
        }
    }

    /**
     * Key codes are fixed integers: 1 and 2 for volume, 3 and 4 for A and B, 12 for AI, 13 for
     * record and -1 for unknown; the is* helpers are equality tests against these.
     */
    public static class KeyConsts {

        public static final int KEYCODE_VOLUME_UP = 1;
        public static final int KEYCODE_VOLUME_DOWN = 2;
        public static final int KEYCODE_A = 3;
        public static final int KEYCODE_B = 4;
        public static final int KEYCODE_AI = 12;
        public static final int KEYCODE_RECORD = 13;
        public static final int KEYCODE_UNKNOWN = -1;

        public static final String SET_TIME = "SET_TIME";
        public static final String FONT_SIZE = "FONT_SIZE";
        public static final String FONT_SCALE = "FONT_SCALE";
        public static final String ELECTRICITY = "ELECTRICITY";

        public static boolean isKeyCodeVolumeUp(int keyCode) {
            return keyCode == KEYCODE_VOLUME_UP;
        }

        public static boolean isKeyCodeVolumeDown(int keyCode) {
            return keyCode == KEYCODE_VOLUME_DOWN;
        }

        public static int keyCodeA() {
            return KEYCODE_A;
        }

        public static int keyCodeB() {
            return KEYCODE_B;
        }

        public static int keyCodeAI() {
            return KEYCODE_AI;
        }

        public static int keyCodeRecord() {
            return KEYCODE_RECORD;
        }

        public static boolean isKeyCodeA(int keyCode) {
            return keyCode == KEYCODE_A;
        }

        public static boolean isKeyCodeB(int keyCode) {
            return keyCode == KEYCODE_B;
        }

        public static boolean isKeyCodeAI(int keyCode) {
            return keyCode == KEYCODE_AI;
        }

        public static boolean isKeyCodeRecord(int keyCode) {
            return keyCode == KEYCODE_RECORD;
        }

    }

    public static String formatDeviceOutputString(Context context, String orig, String trans) {
        // The translation alone is returned only when the setting is on and trans is non-empty.
        // Otherwise both texts are joined: orig Bonjour and trans Hello give Hello, a newline,
        // then (Bonjour). An empty trans gives a newline followed by (Bonjour).
        if (BltTransConsts.isEnableShowTransOnly(context) && !TextUtils.isEmpty(trans)) {
            return trans;
        } else {
            return trans + "\n(" + orig + ")";
        }
    }

}

package link.zhidou.zdlibrary.locale;

import android.content.Context;

import java.util.Locale;

/**
 * The display languages the app knows, by language code.
 */
public enum SysLocale {
    en, zh, ar;

    /**
     * The language the app's resources are shown in; en when it is none of these.
     */
    public static SysLocale getResourceLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        for (SysLocale sysLocale : values()) {
            if (sysLocale.name().equals(locale.getLanguage())) {
                return sysLocale;
            }
        }
        return en;
    }
}

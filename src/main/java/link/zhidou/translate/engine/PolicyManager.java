package link.zhidou.translate.engine;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Which languages the app offers for each kind of translation.
 */
public class PolicyManager {

    private static PolicyManager sInstance;

    public static synchronized PolicyManager from(Context context) {
        if (sInstance == null) {
            sInstance = new PolicyManager();
        }
        return sInstance;
    }

    /**
     * Every offline language: each has an offline voice-translation pack.
     */
    public List<Language> getSupportedVoiceTransOfflineLanguages() {
        return new ArrayList<>(Arrays.asList(Language.values()));
    }
}

package link.zhidou.free.talk.base;

import link.zhidou.app.base.BaseApp;

/**
 * The app's Application (named in the manifest).
 */
public class MApp extends BaseApp {

    private static MApp sInstance;

    public static MApp get() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        sInstance = this;
        super.onCreate();
    }
}

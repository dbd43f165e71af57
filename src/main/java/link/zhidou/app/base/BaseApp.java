package link.zhidou.app.base;

import android.app.Application;
import android.content.Context;

/**
 * The application base: hands out the application context to code that has none at hand.
 */
public class BaseApp extends Application {

    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }
}

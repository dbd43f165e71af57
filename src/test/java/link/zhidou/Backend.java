package link.zhidou;

import static link.zhidou.Await.await;

import link.zhidou.appdata.DataManager;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.zdlibrary.pref.SPUtils;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import standin.BackendServer;

/**
 * The stand-in server as a test rule: started with the account ACCOUNT (its card serial SN0001),
 * the app pointed at it, stopped after the test.
 */
public class Backend extends BackendServer implements TestRule {

    public static final String ACCOUNT = "ann@example.com";
    public static final String PASSWORD = "secret";

    public Backend signIn() {
        await(DataManager.from(MApp.get()).login(ACCOUNT, PASSWORD));
        return this;
    }

    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                start();
                addAccount(ACCOUNT, PASSWORD, "SN0001");
                SPUtils.putString(MApp.get(), DataManager.PREF_API_BASE_URL, baseUrl());
                try {
                    base.evaluate();
                } finally {
                    stop();
                }
            }
        };
    }
}

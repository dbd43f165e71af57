package link.zhidou;

import static link.zhidou.Await.await;

import link.zhidou.appdata.DataManager;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.zdlibrary.pref.SPUtils;
import link.zhidou.zdlibrary.retrofit.ApiFactory;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import standin.BackendServer;

/**
 * The stand-in server as a test rule: started with the account ACCOUNT (its card serial SN0001),
 * the app pointed at it, stopped after the test. Each test runs a new app, so ApiFactory's proxies
 * of earlier tests (their token interceptors read the old app's login) are dropped first: a new
 * server may get an earlier one's port.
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
                ApiFactory.clear();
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

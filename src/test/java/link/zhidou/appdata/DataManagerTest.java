/*
 * Tests DataManager against the server the Backend rule starts for each test: sign-in and sign-out
 * with the server's error code, subscription state and its cache, package lists per category and
 * period, and paged usage records. Every call returns a Single that Await.await resolves on the
 * test thread, and each test signs in as Backend.ACCOUNT before anything that needs a session.
 */
package link.zhidou.appdata;

import static link.zhidou.Backend.ACCOUNT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import link.zhidou.Backend;
import link.zhidou.appdata.DataManager.SubscriptionType;
import link.zhidou.appdata.bean.GetPackageResp;
import link.zhidou.appdata.bean.SubscriptionsResp2;
import link.zhidou.appdata.bean.convert.SttConvertUseRecordBean;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.utils.SttConvertManager;

import static link.zhidou.Await.await;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.HttpException;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    /**
     * JUnit runs the rule around setUp, so the server, its account and the app's base URL are in
     * place before dataManager is fetched.
     */
    @Rule
    public final Backend server = new Backend();
    private DataManager dataManager;

    @Before
    public void setUp() throws Exception {
        dataManager = DataManager.from(MApp.get());
    }

    @Test
    public void signInIsCachedUntilSignOutAndAWrongPasswordIsRefused() {
        // The refusal surfaces as an HTTP error whose body carries the server's error code, read
        // through SttConvertManager's parser.
        HttpException refused = assertThrows(HttpException.class,
                () -> await(dataManager.login(ACCOUNT, "wrong")));
        assertEquals("LOGIN_FAILED", SttConvertManager.getInstance().error2ErrBody(refused).getErrCode());
        assertFalse(dataManager.isLoggedIn());

        await(dataManager.login(ACCOUNT, "secret"));
        // The test expects the display name to be the account's part before the @ and the bound
        // card serial to be cached with the login.
        assertEquals("ann", dataManager.loginCache().getDisplayName());
        assertEquals("SN0001", dataManager.loginCache().userRespVO.deviceId);
        // With a session cached, loginInfo resolves to true; logout then clears it so isLoggedIn
        // turns false.
        assertTrue(await(dataManager.loginInfo()));

        assertTrue(await(dataManager.logout()));
        assertFalse(dataManager.isLoggedIn());
    }

    @Test
    public void subscriptionsStartUnusableAndTheLastAnswerIsCached() {
        await(dataManager.login(ACCOUNT, "secret"));
        // Nothing is cached before the first fetch, and an account with no subscription comes back
        // at level 0 with no usable category.
        assertNull(dataManager.cachedSubscriptions2());
        SubscriptionsResp2 none = await(dataManager.subscriptions2());
        assertEquals(0, none.level);
        assertFalse(none.isUsable(SubscriptionType.CONVERT.category));

        // Only CONVERT's item gets a nonzero value; TRANS_SUBSCRIBE gets an item of zeros and
        // OFFLINE none, and the checks below expect just CONVERT to be usable.
        server.setSubscription(ACCOUNT, 2, 30);
        server.setSubscriptionItem(ACCOUNT, SubscriptionType.CONVERT.category, false, 0, 600, 0);
        server.setSubscriptionItem(ACCOUNT, SubscriptionType.TRANS_SUBSCRIBE.category, false, 0, 0, 0);
        SubscriptionsResp2 resp = await(dataManager.subscriptions2());
        // The cache holds the very object the last fetch returned.
        assertSame(resp, dataManager.cachedSubscriptions2());
        assertEquals(2, resp.level);
        assertTrue(resp.isUsable(SubscriptionType.CONVERT.category));
        assertFalse(resp.isUsable(SubscriptionType.TRANS_SUBSCRIBE.category));
        assertFalse(resp.isUsable(SubscriptionType.OFFLINE.category));
    }

    @Test
    public void packagesComePerCategoryAndPeriod() {
        await(dataManager.login(ACCOUNT, "secret"));
        // The second argument picks the period: with 2 the list has a year SKU and no month one,
        // while 0 includes month_duration.
        List<GetPackageResp> convert = await(dataManager.subscriptionPkgsD(SubscriptionType.CONVERT.category, 0));
        List<GetPackageResp> realtime = await(dataManager.subscriptionPkgsD(SubscriptionType.RT.category, 0));
        List<GetPackageResp> yearly = await(dataManager.subscriptionPkgsD(SubscriptionType.CONVERT.category, 2));

        assertTrue(skus(convert).contains("month_duration"));
        assertTrue(skus(yearly).contains("year") && !skus(yearly).contains("month"));
        // Different categories must yield different packages, told apart by the first entry's name
        // and its price.
        assertFalse(convert.get(0).name.equals(realtime.get(0).name));
        assertFalse(convert.get(0).price.equals(realtime.get(0).price));
    }

    @Test
    public void usageRecordsComeInPages() {
        await(dataManager.login(ACCOUNT, "secret"));
        // Twelve records make one full page of ten and a second page of two.
        for (int i = 0; i < 12; i++) {
            server.addUsage(ACCOUNT, "rec" + i, 60);
        }
        // Pages count from 1, and the newest record comes first, so rec11 leads page one.
        SttConvertUseRecordBean first = await(dataManager.getSttConvertUse("", "", 1));
        SttConvertUseRecordBean second = await(dataManager.getSttConvertUse("", "", 2));

        assertEquals(10, first.getRecords().size());
        // getSize reports the number of records on the returned page.
        assertEquals(first.getSize(), first.getRecords().size());
        assertEquals("rec11", first.getRecords().get(0).name);
        assertEquals(2, second.getRecords().size());
    }

    /**
     * Collects the SKUs in list order for the contains checks.
     */
    private static List<String> skus(List<GetPackageResp> packages) {
        List<String> skus = new ArrayList<>();
        for (GetPackageResp p : packages) {
            skus.add(p.sku);
        }
        return skus;
    }
}

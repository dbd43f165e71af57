/*
 * Drives the sign-in, account-info and subscription usage screens against a Backend rule that
 * serves the account data. Screens opened for a result are started from a fragment hosted in a
 * bare FragmentActivity, then built from the intent that the host recorded. The usage tests set
 * subscription data on the server and read the labels and the set of visible sections back from
 * the screen's binding.
 */
package link.zhidou.free.talk.ui.activity;

import static link.zhidou.Await.await;
import static link.zhidou.Backend.ACCOUNT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import link.zhidou.Await;
import link.zhidou.Backend;
import link.zhidou.appdata.DataManager;
import link.zhidou.appdata.DataManager.SubscriptionType;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.databinding.ActivityCardSubscriptionUsageDetailsBinding;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Rule
    public final Backend server = new Backend();
    private DataManager dataManager;

    @Before
    public void setUp() throws Exception {
        dataManager = DataManager.from(MApp.get());
    }

    /**
     * LoginActivity and LoginInfoActivity are started for a result from a fragment, so a fragment
     * is added with no view to an activity that is already set up; commitNow attaches it before it
     * is returned.
     */
    private static Fragment hostedFragment() {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        Fragment fragment = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(fragment, "me").commitNow();
        return fragment;
    }

    /**
     * Robolectric records the start instead of launching anything, so this builds the activity
     * from the recorded intent and runs it through setup.
     */
    private static <T extends Activity> T started(Fragment fragment, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(fragment.requireActivity()).getNextStartedActivityForResult().intent).setup().get();
    }

    /** The usage-details sections that show, e.g. "vip month". */
    private static String sections(ActivityCardSubscriptionUsageDetailsBinding b) {
        // The names and views are paired by index, so both arrays must keep the same order and
        // length.
        String[] names = {"vip", "month", "timeHeader", "trans", "divider", "space"};
        View[] views = {b.llytVipLeft, b.llytMonthLeft, b.llytTimeLeft, b.llytTranSubscription, b.vDividerTime, b.vTimeSpace};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < views.length; i++) {
            sb.append(views[i].getVisibility() == View.VISIBLE ? " " + names[i] : "");
        }
        // Each visible section adds a leading space, so trim removes only the first one: vip and
        // month visible give "vip month".
        return sb.toString().trim();
    }

    @Test
    public void signInTellsEmptyFieldsAndRefusalsThenSignOut() {
        Fragment me = hostedFragment();
        // The request code is passed through unchanged; the test checks the result code, not the
        // request code.
        LoginActivity.startForResult(me, 111);
        LoginActivity login = started(me, LoginActivity.class);
        assertEquals("Sign in", login.mBinding.vActionBar.mBinding.tvTitle.getText().toString());
        // With both fields empty, the account is checked first and its toast is shown; the
        // password toast follows only once an account is entered.
        login.mBinding.tvLogin.performClick();
        assertEquals("Enter your account", ShadowToast.getTextOfLatestToast());
        login.mBinding.etAccount.setText(ACCOUNT);
        login.mBinding.tvLogin.performClick();
        assertEquals("Enter your password", ShadowToast.getTextOfLatestToast());

        login.mBinding.etPassword.setText("wrong");
        login.mBinding.tvLogin.performClick();
        // The refusal comes back from the server asynchronously, so the test waits for the toast
        // instead of asserting right after the click.
        Await.until(() -> "Wrong account or password".equals(ShadowToast.getTextOfLatestToast()));
        // A refused sign-in leaves the screen open and the account signed out.
        assertFalse(login.isFinishing() || dataManager.isLoggedIn());

        login.mBinding.etPassword.setText("secret");
        login.mBinding.tvLogin.performClick();
        // A successful sign-in finishes the screen with RESULT_OK.
        Await.until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(dataManager.isLoggedIn());

        LoginInfoActivity.startForResult(me, 110);
        LoginInfoActivity info = started(me, LoginInfoActivity.class);
        // The account row shows the name the server gives for ACCOUNT.
        assertEquals("ann", info.mBinding.vAccount.mBinding.tvSubTitle.getText().toString());
        info.mBinding.tvLogout.performClick();
        Await.until(info::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertFalse(dataManager.isLoggedIn());
    }

    @Test
    public void usageDetailsRetryAfterAFailureThenShowTheSubscription() {
        // not signed in: the server refuses, the dialog offers a retry
        CardSubscriptionUsageDetailsActivity details = Robolectric.setupActivity(CardSubscriptionUsageDetailsActivity.class);
        // The load fails because nobody is signed in, and the failure dialog appears
        // asynchronously.
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Could not load the data. Please try again later.", shadowOf(dialog).getMessage().toString());

        await(dataManager.login(ACCOUNT, "secret"));
        // Only after sign-in and new server data does the retry button below load again through
        // the same dialog.
        server.setSubscription(ACCOUNT, 2, 30.9);
        // The last three values feed the time labels: 600 and 3725 seconds add up to 4325, which
        // shows as "01h 12m 05s", and 600 alone shows as "10m 00s".
        server.setSubscriptionItem(ACCOUNT, SubscriptionType.CONVERT.category, false, 600, 3725, 0);
        server.setSubscriptionItem(ACCOUNT, SubscriptionType.RT.category, true, 0, 0, 0);
        server.setSubscriptionItem(ACCOUNT, SubscriptionType.TRANS_SUBSCRIBE.category, false, 0, 0, 12);
        // The positive button reloads rather than closing the screen, as the isFinishing check at
        // the end shows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(() -> details.subscriptions != null);
        // A fractional remainder of 30.9 days is shown as whole days, "30 days".
        assertEquals("30 days", details.mBinding.tvVipLeft.getText().toString());
        assertEquals("01h 12m 05s", details.mBinding.tvConvertLeft.getText().toString());
        assertEquals("10m 00s", details.mBinding.tvMonthConvertLeft.getText().toString());
        assertEquals("01h 02m 05s", details.mBinding.tvTimeConvertLeft.getText().toString());
        // The true flag for the real-time item is shown as "Unlimited" instead of a time.
        assertEquals("Unlimited", details.mBinding.tvRealtimeLeft.getText().toString());
        assertEquals("12 days", details.mBinding.tvTranSubscription.getText().toString());
        // With a subscription and time packages, every section but the spacer shows; the divider
        // separates the time header from the rest.
        assertEquals("vip month timeHeader trans divider", sections(details.mBinding));
        assertFalse(details.isFinishing());
    }

    @Test
    public void usageDetailsWithOnlyTimePackagesShowThatSectionAlone() {
        await(dataManager.login(ACCOUNT, "secret"));
        // Only a translation item is set here, with no subscription, so the vip and month sections
        // stay hidden.
        server.setSubscriptionItem(ACCOUNT, SubscriptionType.TRANS_SUBSCRIBE.category, false, 0, 0, 5);
        CardSubscriptionUsageDetailsActivity details = Robolectric.setupActivity(CardSubscriptionUsageDetailsActivity.class);
        Await.until(() -> details.subscriptions != null);
        assertEquals("5 days", details.mBinding.tvTranSubscription.getText().toString());
        // With the translation section alone, the spacer shows in place of the divider.
        assertEquals("trans space", sections(details.mBinding));
    }
}

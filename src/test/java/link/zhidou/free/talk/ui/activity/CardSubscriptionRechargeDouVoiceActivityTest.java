/*
 * Opens the recharge screen for a package category with a signed-in account that has 30 days of
 * subscription left, then checks the package lists the screen's static getters return and the rows
 * it lays out. open waits until the package container has children before returning. The yearly
 * switch reloads the lists, and the call category hides the translate tab and leaves its lists
 * empty.
 */
package link.zhidou.free.talk.ui.activity;

import static link.zhidou.Backend.ACCOUNT;
import static link.zhidou.free.talk.ui.activity.CardSubscriptionRechargeDouVoiceActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import link.zhidou.Await;
import link.zhidou.Backend;
import link.zhidou.appdata.DataManager.SubscriptionType;
import link.zhidou.appdata.bean.GetPackageResp;
import link.zhidou.free.talk.base.MApp;

@RunWith(RobolectricTestRunner.class)
public class CardSubscriptionRechargeDouVoiceActivityTest {

    @Rule
    public final Backend server = new Backend();

    @Before
    public void setUp() throws Exception {
        // The subscription is set before signing in, so the current-plan label can read "30 days
        // left" as soon as the screen opens.
        server.setSubscription(ACCOUNT, 2, 30);
        server.signIn();
    }

    private static CardSubscriptionRechargeDouVoiceActivity open(int category) {
        // The category extra decides which tab the screen opens on and which lists it requests.
        Intent intent = new Intent(MApp.get(), CardSubscriptionRechargeDouVoiceActivity.class).putExtra("category", category);
        CardSubscriptionRechargeDouVoiceActivity a = Robolectric.buildActivity(CardSubscriptionRechargeDouVoiceActivity.class, intent).setup().get();
        // Packages come from the server asynchronously, so the screen is returned only once at
        // least one row is laid out.
        Await.until(() -> a.mBinding.llytPackages.getChildCount() > 0);
        return a;
    }

    /**
     * Renders each package as "sku: name" so a list can be compared in one assert.
     */
    private static List<String> text(List<GetPackageResp> list) {
        List<String> out = new ArrayList<>();
        list.forEach(p -> out.add(p.sku + ": " + p.name));
        return out;
    }

    private static List<String> rows(CardSubscriptionRechargeDouVoiceActivity a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.mBinding.llytPackages.getChildCount(); i++) {
            // Keeps only the text before the first triple space of each row, leaving the package
            // name.
            out.add(((TextView) a.mBinding.llytPackages.getChildAt(i)).getText().toString().split("   ")[0]);
        }
        return out;
    }

    @Test
    public void eachCategorysPackagesFillItsListsAndMonthDurationGoesToTheYearlyOnes() {
        CardSubscriptionRechargeDouVoiceActivity a = open(SubscriptionType.RT.category);
        assertEquals("Advanced membership, 30 days left", a.mBinding.tvCurrent.getText().toString());
        assertEquals(List.of("month: Real-time transcription, 1 month", "duration_10h: Real-time transcription, 10 hours"),
                text(getRealtimePackageList(a)));
        assertEquals(List.of("month_duration: Real-time transcription, 10 hours a month"), text(getRealtimePackageYearlyList(a)));
        assertEquals(List.of("month: Translation subscription, 1 month", "duration_10h: Translation subscription, 10 hours"),
                text(getTranslatePackageList(a)));
        assertEquals(List.of("month_duration: Translation subscription, 10 hours a month"), text(getTranslatePackageYearlyList(a)));
        // The transcription list holds all three skus, including month_duration, in this order.
        assertEquals(List.of("month: Transcription, 1 month", "month_duration: Transcription, 10 hours a month",
                "duration_10h: Transcription, 10 hours"), text(getPackageList(a)));
        // opened on the real-time tab
        assertEquals(List.of("Real-time transcription, 1 month", "Real-time transcription, 10 hours",
                "Real-time transcription, 10 hours a month"), rows(a));

        // Switching to yearly reloads the lists, so each check waits for its new contents.
        a.mBinding.swYearly.setChecked(true);
        // The first real-time package turns from "month" to "year" once the reload arrives.
        Await.until(() -> getRealtimePackageList(a).get(0).sku.equals("year"));
        assertEquals(List.of("month_duration: Real-time transcription, 10 hours a month for a year"),
                text(getRealtimePackageYearlyList(a)));
        // The transcription list drops to two entries under yearly; waiting for it means all the
        // lists have reloaded before the tab is switched.
        Await.until(() -> getPackageList(a).size() == 2);
        a.mBinding.vTranslateTab.performClick();
        // After the yearly reload, the translate tab's rows are the one-year package followed by
        // its yearly monthly-hours package.
        assertEquals(List.of("Translation subscription, 1 year", "Translation subscription, 10 hours a month for a year"), rows(a));

        // The action bar's settings button opens the usage-details screen.
        a.mBinding.vActionBar.mBinding.flytSettings.performClick();
        assertEquals(CardSubscriptionUsageDetailsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forCallsTheTranslateTabIsHiddenAndItsRequestEmpty() {
        CardSubscriptionRechargeDouVoiceActivity a = open(SubscriptionType.CALL.category);
        // For calls the translate tab is hidden, and its lists below are empty.
        assertEquals(View.GONE, a.mBinding.vTranslateTab.getVisibility());
        assertTrue(getTranslatePackageList(a).isEmpty());
        assertTrue(getTranslatePackageYearlyList(a).isEmpty());
        // With no translate tab, the transcription tab is the one selected.
        assertTrue(a.mBinding.tvConvertTab.isSelected());
        // Three rows, the same number as the transcription list's three packages.
        assertEquals(3, rows(a).size());
    }
}

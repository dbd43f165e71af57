/*
 * Shows the user's membership level with its days left and lists the packages of one of three
 * tabs. The first tab is chosen from the category the caller passes. initData runs a chained
 * RxJava request on the io scheduler, and the loader classes write each answer into this activity
 * through the static accessors. The final subscriptions answer is delivered on the main thread and
 * triggers refreshViews. The yearly switch reruns the whole chain, while tab clicks only redraw
 * from the lists already held.
 */
package link.zhidou.free.talk.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import link.zhidou.appdata.DataManager;
import link.zhidou.appdata.bean.GetPackageResp;
import link.zhidou.appdata.bean.SubscriptionsResp2;
import link.zhidou.free.talk.R;
import link.zhidou.free.talk.base.BaseActivity;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.databinding.ActivityCardSubscriptionRechargeDouvoiceBinding;
import link.zhidou.zdwidget.loading.LoadingDialog;
import message.MessageTips;

/**
 * The membership screen: the current subscription and the packages of the selected tab
 * (transcription, real-time transcription, translation), monthly or yearly. Purchasing is not
 * part of the app.
 */
public class CardSubscriptionRechargeDouVoiceActivity extends BaseActivity<ActivityCardSubscriptionRechargeDouvoiceBinding> {

    /**
     * Intent key for the subscription category; when it is missing, initView falls back to the
     * transcription category.
     */
    private static final String EXTRA_CATEGORY = "category";
    /**
     * Tab indexes. refreshViews treats any value other than TAB_CONVERT and TAB_REALTIME as the
     * translate tab.
     */
    private static final int TAB_CONVERT = 0;
    private static final int TAB_REALTIME = 1;
    private static final int TAB_TRANSLATE = 2;

    // 各加载器填入（见 initData）
    private List<GetPackageResp> packageList = new ArrayList<>();
    /**
     * Each list starts empty so refreshViews can draw before any answer arrives. The loaders swap
     * in new lists through the static setters rather than adding to these.
     */
    private List<GetPackageResp> translatePackageList = new ArrayList<>();
    private List<GetPackageResp> translatePackageYearlyList = new ArrayList<>();
    private List<GetPackageResp> realtimePackageList = new ArrayList<>();
    private List<GetPackageResp> realtimePackageYearlyList = new ArrayList<>();
    private List<GetPackageResp> transSubscribePackageList = new ArrayList<>();
    private List<GetPackageResp> transSubscribePackageYearlyList = new ArrayList<>();
    /**
     * Null until the last request answers; until then refreshViews shows no membership.
     */
    private SubscriptionsResp2 subscriptions;
    /**
     * The selected tab, set from the category in initView and changed by tab clicks.
     */
    private int tab;

    /**
     * category is one of the DataManager.SubscriptionType categories. It picks the first tab, and
     * the call category also hides the translate tab.
     */
    public static void startSelf(Context context, int category) {
        context.startActivity(new Intent(context, CardSubscriptionRechargeDouVoiceActivity.class)
                .putExtra(EXTRA_CATEGORY, category));
    }

    public static void startForResult(Activity activity, int requestCode, int category) {
        activity.startActivityForResult(new Intent(activity, CardSubscriptionRechargeDouVoiceActivity.class)
                .putExtra(EXTRA_CATEGORY, category), requestCode);
    }

    @Override
    public void initView() {
        coloredStatus(getResources().getColor(R.color.bg_subpage, null), true);
        int category = getIntent().getIntExtra(EXTRA_CATEGORY, DataManager.SubscriptionType.CONVERT.category);
        if (category == DataManager.SubscriptionType.CALL.category) {
            // 翻译订阅不含通话翻译（HomeFunctionsFragment.isFeatureUsable）
            mBinding.vTranslateTab.setVisibility(View.GONE);
        }
        // For example, RT opens the real-time tab, CALL opens the transcription tab with the
        // translate tab hidden, and an unrecognised category opens the translate tab.
        if (category == DataManager.SubscriptionType.CONVERT.category || category == DataManager.SubscriptionType.CALL.category) {
            tab = TAB_CONVERT;
        } else if (category == DataManager.SubscriptionType.RT.category) {
            tab = TAB_REALTIME;
        } else {
            // the translation subscription unlocks the other translation features
            tab = TAB_TRANSLATE;
        }
        mBinding.tvConvertTab.setOnClickListener(v -> selectTab(TAB_CONVERT));
        mBinding.tvRealtimeTab.setOnClickListener(v -> selectTab(TAB_REALTIME));
        mBinding.vTranslateTab.setOnClickListener(v -> selectTab(TAB_TRANSLATE));
        // Flipping the switch reloads everything, because initData reads the switch when it builds
        // the first request's second argument.
        mBinding.swYearly.setOnCheckedChangeListener((buttonView, isChecked) -> initData());
        // The action bar's settings button leads to the usage details screen.
        mBinding.vActionBar.setOnSettingsClickListener(v -> CardSubscriptionUsageDetailsActivity.startSelf(this));
        // Draws the tab selection and the no-membership text before any data arrives; the package
        // lists are still empty at this point.
        refreshViews();
    }

    /**
     * One request sequence: each loader stores what the request before it answered and makes the
     * next request, so the real-time packages go to the real-time lists, the translation
     * subscription packages to the translate lists, the transcription packages to the package
     * list, and the subscriptions come last. The trans-subscribe lists get the real-time
     * request's answer, the only one left to them.
     */
    @Override
    public void initData() {
        // The dialog is shown before the chain starts and is dismissed in both the success
        // callback and the error callback.
        LoadingDialog.show(this, 0, 0, false, 10 * 1000, 0.3f);
        // Each step waits for the one before it, so a failure at any step skips the rest and goes
        // to the error callback. Nothing here clears the lists that earlier loaders already set.
        addDisposable(DataManager.from(MApp.get())
                .subscriptionPkgsD(DataManager.SubscriptionType.RT.category, isYearlyTab(this) ? 2 : 0)
                .flatMap(new RealtimePackageMapper(this))
                .flatMap(new TransSubscribePackageMapper(this))
                .flatMap(new ConvertPackageMapper(this))
                .flatMap(new SubscriptionsLoader(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resp -> {
                    LoadingDialog.dismiss(this);
                    log("subscriptions: " + resp);
                    // Only the subscriptions answer reaches this callback; the loaders stored the
                    // package lists on the io thread before it.
                    subscriptions = resp;
                    refreshViews();
                }, throwable -> {
                    // On failure the screen keeps whatever it showed before and only tells the
                    // user to retry later.
                    LoadingDialog.dismiss(this);
                    loge("load packages", throwable);
                    MessageTips.showMessage(this, R.string.common_fetch_data_error_retry_later);
                }));
    }

    /**
     * Redraws from the lists in memory without making a new request.
     */
    private void selectTab(int tab) {
        this.tab = tab;
        refreshViews();
    }

    private void refreshViews() {
        // A level of zero or less, or no answer yet, counts as no membership.
        if (subscriptions == null || subscriptions.level <= 0) {
            mBinding.tvCurrent.setText(R.string.recharge_no_membership);
        } else {
            // Level 1 is basic, level 2 is advanced, and any level above 2 is supreme.
            int levelRes = subscriptions.level == 1 ? R.string.activity_recharge_vip_basic
                    : subscriptions.level == 2 ? R.string.activity_recharge_vip_advanced : R.string.activity_recharge_vip_supreme;
            // Days left are cast to int and floored at zero, so a negative count such as -3 shows
            // as 0.
            mBinding.tvCurrent.setText(getString(R.string.recharge_current_membership, getString(levelRes),
                    getString(R.string.common_format_day, String.valueOf(Math.max(0, (int) subscriptions.leftDays)))));
        }
        mBinding.tvConvertTab.setSelected(tab == TAB_CONVERT);
        mBinding.tvRealtimeTab.setSelected(tab == TAB_REALTIME);
        mBinding.vTranslateTab.setSelected(tab == TAB_TRANSLATE);

        // The real-time and translate tabs show their monthly list followed by their yearly list,
        // whatever the switch says. The transcription tab shows packageList alone.
        List<GetPackageResp> shown = new ArrayList<>();
        if (tab == TAB_CONVERT) {
            shown.addAll(packageList);
        } else if (tab == TAB_REALTIME) {
            shown.addAll(realtimePackageList);
            shown.addAll(realtimePackageYearlyList);
        } else {
            shown.addAll(translatePackageList);
            shown.addAll(translatePackageYearlyList);
        }
        // Old rows are removed first so that repeated refreshes do not stack rows.
        mBinding.llytPackages.removeAllViews();
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_normal);
        for (GetPackageResp pkg : shown) {
            TextView row = new TextView(this);
            row.setPadding(padding, padding, padding, padding);
            row.setTextColor(getResources().getColor(R.color.text_color_black, null));
            // Each row is a plain TextView of name and price, with no click handling.
            row.setText(pkg.name + "   " + pkg.price);
            mBinding.llytPackages.addView(row);
        }
    }

    // 供各加载器读写
    public static boolean isYearlyTab(CardSubscriptionRechargeDouVoiceActivity owner) {
        // Read when initData builds the first request, so the answer matches the switch at that
        // moment.
        return owner.mBinding.swYearly.isChecked();
    }

    /**
     * Gives the loaders the view binding of the owner passed in.
     */
    public static ActivityCardSubscriptionRechargeDouvoiceBinding getBinding(CardSubscriptionRechargeDouVoiceActivity owner) {
        return owner.mBinding;
    }

    /**
     * Each setter replaces the owner's list reference; refreshViews picks up the new list only on
     * its next run.
     */
    public static void setPackageList(CardSubscriptionRechargeDouVoiceActivity owner, List<GetPackageResp> list) {
        owner.packageList = list;
    }

    public static List<GetPackageResp> getPackageList(CardSubscriptionRechargeDouVoiceActivity owner) {
        return owner.packageList;
    }

    public static void setTranslatePackageList(CardSubscriptionRechargeDouVoiceActivity owner, List<GetPackageResp> list) {
        owner.translatePackageList = list;
    }

    public static List<GetPackageResp> getTranslatePackageList(CardSubscriptionRechargeDouVoiceActivity owner) {
        return owner.translatePackageList;
    }

    public static void setTranslatePackageYearlyList(CardSubscriptionRechargeDouVoiceActivity owner, List<GetPackageResp> list) {
        owner.translatePackageYearlyList = list;
    }

    public static List<GetPackageResp> getTranslatePackageYearlyList(CardSubscriptionRechargeDouVoiceActivity owner) {
        return owner.translatePackageYearlyList;
    }

    public static void setRealtimePackageList(CardSubscriptionRechargeDouVoiceActivity owner, List<GetPackageResp> list) {
        owner.realtimePackageList = list;
    }

    public static List<GetPackageResp> getRealtimePackageList(CardSubscriptionRechargeDouVoiceActivity owner) {
        return owner.realtimePackageList;
    }

    public static void setRealtimePackageYearlyList(CardSubscriptionRechargeDouVoiceActivity owner, List<GetPackageResp> list) {
        owner.realtimePackageYearlyList = list;
    }

    public static List<GetPackageResp> getRealtimePackageYearlyList(CardSubscriptionRechargeDouVoiceActivity owner) {
        return owner.realtimePackageYearlyList;
    }

    public static void setTransSubscribePackageList(CardSubscriptionRechargeDouVoiceActivity owner, List<GetPackageResp> list) {
        owner.transSubscribePackageList = list;
    }

    public static List<GetPackageResp> getTransSubscribePackageList(CardSubscriptionRechargeDouVoiceActivity owner) {
        return owner.transSubscribePackageList;
    }

    public static void setTransSubscribePackageYearlyList(CardSubscriptionRechargeDouVoiceActivity owner, List<GetPackageResp> list) {
        owner.transSubscribePackageYearlyList = list;
    }

    public static List<GetPackageResp> getTransSubscribePackageYearlyList(CardSubscriptionRechargeDouVoiceActivity owner) {
        return owner.transSubscribePackageYearlyList;
    }
}

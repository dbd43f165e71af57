/*
 * Shows how much subscription quota the user has left, split into VIP, monthly and time-package
 * rows for each service. initData shows a loading dialog and requests subscriptions2 off the main
 * thread. SubscriptionsCallback receives the result on the main thread, stores it through
 * setSubscriptions and calls refreshUsageViews. refreshUsageViews fills the text views and decides
 * which sections are visible. The subscriptions field is the only state these steps share, and
 * refreshUsageViews does nothing until it is set.
 */
package link.zhidou.free.talk.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.Locale;

import link.zhidou.appdata.DataManager;
import link.zhidou.appdata.bean.SubscriptionsResp2;
import link.zhidou.free.talk.R;
import link.zhidou.free.talk.base.BaseActivity;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.databinding.ActivityCardSubscriptionUsageDetailsBinding;
import link.zhidou.zdwidget.loading.LoadingDialog;

public class CardSubscriptionUsageDetailsActivity extends BaseActivity<ActivityCardSubscriptionUsageDetailsBinding> {
    /**
     * Latest response from subscriptions2; it is null until the first successful fetch and is
     * replaced by each later success.
     */
    public SubscriptionsResp2 subscriptions;

    /**
     * Static bridge that lets SubscriptionsCallback, which lives outside this class, hand its
     * Disposable to the activity's addDisposable.
     */
    public static void attachDisposable(CardSubscriptionUsageDetailsActivity activity, io.reactivex.rxjava3.disposables.Disposable disposable) {
        activity.addDisposable(disposable);
    }

    /**
     * Stores the response for refreshUsageViews and returns the same object, so the call can be
     * used inline.
     */
    public static SubscriptionsResp2 setSubscriptions(CardSubscriptionUsageDetailsActivity activity, SubscriptionsResp2 subscriptions) {
        activity.subscriptions = subscriptions;
        return subscriptions;
    }

    /**
     * Starts the screen with no extras, since all of its data comes from the fetch in initData.
     */
    public static void startSelf(Context context) {
        Intent intent = new Intent(context, CardSubscriptionUsageDetailsActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void initView() {
        coloredStatus(getResources().getColor(R.color.bg_subpage, null), true);
    }

    /**
     * Splits a count of seconds into hours, minutes and seconds, and shows hours only when there
     * is at least one. For 3725: sec = 5, left = 62, min = 2, hour = 1, giving "01h 02m 05s". For
     * 125 the result is "02m 05s". Zero or negative input shows a dash instead of "00m 00s".
     */
    private String formatDuration(int duration) {
        if (duration <= 0) {
            return "—";
        }
        int left = duration;
        int min, sec, hour;
        sec = left % 60;
        left /= 60;
        min = left % 60;
        hour = left / 60;
        return hour > 0 ? String.format(Locale.getDefault(), "%02dh %02dm %02ds", hour, min, sec) : String.format(Locale.getDefault(), "%02dm %02ds", min, sec);
    }

    /**
     * Fills the remaining-time text for each category found in infoList, then sets section
     * visibility from three flags. vip comes from level. monthAvailable is set when any category
     * has periodicRemainingTime above zero. timeAvailable is set when any category has
     * durationRemainingTime above zero or the TRANS_SUBSCRIBE item has leftDays above zero.
     * Categories missing from the list leave their text views unchanged.
     */
    public void refreshUsageViews() {
        if (subscriptions == null) {
            return;
        }
        if (subscriptions.level > 0) {
            // leftDays is narrowed to int and clamped at zero, so an expired VIP shows 0 days
            // rather than a negative count.
            int daysLeft = (int) subscriptions.leftDays;
            mBinding.tvVipLeft.setText(getResources().getString(R.string.common_format_day, String.valueOf(Math.max(0, daysLeft))));
        }
        boolean vip = false;
        boolean monthAvailable = false;
        boolean timeAvailable = false;

        // Returning here skips every visibility update below, so the layout keeps its inflated
        // defaults when the list is absent.
        if (subscriptions.infoList == null) {
            return;
        }
        for (SubscriptionsResp2.Item item : subscriptions.infoList) {
            if (item.category == DataManager.SubscriptionType.CONVERT.category) {
                String prompt;
                // A forever item shows the no-limit text in place of a duration, while its monthly
                // and time rows are still filled from their own fields.
                if (item.forever) {
                    prompt = getResources().getString(R.string.activity_recharge_no_limit);
                } else {
                    prompt = formatDuration(item.remainingTime);
                }
                mBinding.tvConvertLeft.setText(prompt);
                mBinding.tvMonthConvertLeft.setText(formatDuration(item.periodicRemainingTime));
                mBinding.tvTimeConvertLeft.setText(formatDuration(item.durationRemainingTime));

                // The flags are OR-ed across items, so quota in any one category is enough to show
                // the section for all services.
                monthAvailable |= item.periodicRemainingTime > 0;
                timeAvailable |= item.durationRemainingTime > 0;
            } else if (item.category == DataManager.SubscriptionType.RT.category) {
                String prompt;
                if (item.forever) {
                    prompt = getResources().getString(R.string.activity_recharge_no_limit);
                } else {
                    prompt = formatDuration(item.remainingTime);
                }
                mBinding.tvRealtimeLeft.setText(prompt);
                mBinding.tvMonthRealtimeLeft.setText(formatDuration(item.periodicRemainingTime));
                mBinding.tvTimeRealtimeLeft.setText(formatDuration(item.durationRemainingTime));

                monthAvailable |= item.periodicRemainingTime > 0;
                timeAvailable |= item.durationRemainingTime > 0;
            } else if (item.category == DataManager.SubscriptionType.CALL.category) {
                mBinding.tvCallLeft.setText(formatDuration(item.remainingTime));
                mBinding.tvMonthCallLeft.setText(formatDuration(item.periodicRemainingTime));
                mBinding.tvTimeCallLeft.setText(formatDuration(item.durationRemainingTime));

                monthAvailable |= item.periodicRemainingTime > 0;
                timeAvailable |= item.durationRemainingTime > 0;
            } else if (item.category == DataManager.SubscriptionType.TRANS_SUBSCRIBE.category) {
                // The translation subscription is counted in days, not seconds, and it only
                // affects the time section.
                mBinding.tvTranSubscription.setText(getResources().getString(R.string.common_format_day, "" + item.leftDays));
                timeAvailable |= item.leftDays > 0;
            }
        }

        vip = subscriptions.level > 0;
        mBinding.llytVipConvertLeft.setVisibility(vip ? View.VISIBLE : View.GONE);
        mBinding.llytVipCallLeft.setVisibility(vip ? View.VISIBLE : View.GONE);
        mBinding.llytVipRealtimeLeft.setVisibility(vip ? View.VISIBLE : View.GONE);
        mBinding.llytVipLeft.setVisibility(vip ? View.VISIBLE : View.GONE);
        mBinding.vDividerMonth.setVisibility(vip ? View.VISIBLE : View.GONE);

        mBinding.llytMonthLeft.setVisibility(monthAvailable ? View.VISIBLE : View.GONE);
        mBinding.llytMonthConvertLeft.setVisibility(monthAvailable ? View.VISIBLE : View.GONE);
        mBinding.llytMonthCallLeft.setVisibility(monthAvailable ? View.VISIBLE : View.GONE);
        mBinding.llytMonthRealtimeLeft.setVisibility(monthAvailable ? View.VISIBLE : View.GONE);
        // vDividerTime is set here from monthAvailable and narrowed again further down by
        // timeAvailable.
        mBinding.vDividerTime.setVisibility(monthAvailable ? View.VISIBLE : View.GONE);

        // The time header appears only when another section sits above it; when time is the only
        // section, vTimeSpace is shown instead.
        mBinding.llytTimeLeft.setVisibility(timeAvailable && (vip || monthAvailable) ? View.VISIBLE : View.GONE);
        mBinding.llytTranSubscription.setVisibility(timeAvailable ? View.VISIBLE : View.GONE);
        mBinding.llytTimeConvertLeft.setVisibility(timeAvailable ? View.VISIBLE : View.GONE);
        mBinding.llytTimeCallLeft.setVisibility(timeAvailable ? View.VISIBLE : View.GONE);
        mBinding.llytTimeRealtimeLeft.setVisibility(timeAvailable ? View.VISIBLE : View.GONE);
        // The earlier divider state is kept only when time rows exist, so the divider shows only
        // when both the monthly and the time sections are visible.
        mBinding.vDividerTime.setVisibility(timeAvailable ? mBinding.vDividerTime.getVisibility() : View.GONE);
        mBinding.vTimeSpace.setVisibility(timeAvailable && !vip && !monthAvailable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void initData() {
        // SubscriptionsCallback dismisses this dialog on both success and error; a retry from the
        // error dialog calls this method again and shows it anew.
        LoadingDialog.show(this, 0, 0, false, 5000L, 0.3f);
        DataManager dataManager = DataManager.from(MApp.get());
        // The request runs on the io scheduler and is observed on the main thread because the
        // callback updates views.
        dataManager.subscriptions2().subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new SubscriptionsCallback(this));
    }
}

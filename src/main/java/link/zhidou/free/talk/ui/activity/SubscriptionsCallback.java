/*
 * Receives the result of the subscriptions2 request that
 * CardSubscriptionUsageDetailsActivity.initData starts, and drives the screen from it. onSubscribe
 * hands the Disposable to the activity, and onSuccess stores the response and redraws. onError
 * offers either a retry or leaving the screen.
 */
package link.zhidou.free.talk.ui.activity;

import io.reactivex.rxjava3.core.SingleObserver;

import link.zhidou.appdata.bean.SubscriptionsResp2;
import link.zhidou.free.talk.R;
import link.zhidou.zdwidget.loading.LoadingDialog;
import link.zhidou.zdwidget.popup.SimpleMsgDialog;

import io.reactivex.rxjava3.disposables.Disposable;

public class SubscriptionsCallback implements SingleObserver<SubscriptionsResp2> {
    public final CardSubscriptionUsageDetailsActivity owner;

    public SubscriptionsCallback(CardSubscriptionUsageDetailsActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onSubscribe(Disposable d) {
        // Goes through the activity's static bridge so the subscription joins the activity's
        // disposables.
        CardSubscriptionUsageDetailsActivity.attachDisposable(owner, d);
    }

    @Override
    public void onSuccess(SubscriptionsResp2 subscriptionsResp2) {
        LoadingDialog.dismiss(owner);
        owner.log("subscriptionsAll:" + subscriptionsResp2);
        // The response must be stored before refreshUsageViews runs, because that method reads the
        // field and returns early while it is null.
        CardSubscriptionUsageDetailsActivity.setSubscriptions(owner, subscriptionsResp2);

        owner.refreshUsageViews();
    }

    @Override
    public void onError(Throwable e) {
        LoadingDialog.dismiss(owner);
        owner.loge("subscriptionsAll err: ", e);
        // Cancel closes the screen. Confirm reruns initData, which shows the loading dialog again
        // and repeats the request with a new callback.
        new SimpleMsgDialog(owner)
                .setMessage(R.string.common_fetch_data_error_retry_later)
                .setNegativeButton(R.string.common_cancel, (dialog, which) -> {
                    dialog.dismiss();
                    owner.finish();
                })
                .setPositiveButton(R.string.common_confirm, (dialog, which) -> {
                    dialog.dismiss();
                    owner.initData();
                })
                .show();
    }
}

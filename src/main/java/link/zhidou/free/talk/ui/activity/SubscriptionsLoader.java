/*
 * Chaining step that copies the incoming packages into the owner's package list, then starts the
 * subscriptions2 request, turning a package result into a subscriptions result.
 */
package link.zhidou.free.talk.ui.activity;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.SingleSource;

import link.zhidou.appdata.DataManager;
import link.zhidou.appdata.bean.GetPackageResp;
import link.zhidou.appdata.bean.SubscriptionsResp2;
import link.zhidou.free.talk.base.MApp;

import io.reactivex.rxjava3.functions.Function;

public class SubscriptionsLoader implements Function<List<GetPackageResp>, SingleSource<SubscriptionsResp2>> {
    public final CardSubscriptionRechargeDouVoiceActivity owner;

    public SubscriptionsLoader(CardSubscriptionRechargeDouVoiceActivity owner) {
        this.owner = owner;
    }

    @Override
    public SingleSource<SubscriptionsResp2> apply(List<GetPackageResp> pkgs) throws Exception {
        // A new list is set before addAll, so earlier contents are dropped and the incoming list
        // object itself is not kept.
        CardSubscriptionRechargeDouVoiceActivity.setPackageList(owner, new ArrayList<>());
        CardSubscriptionRechargeDouVoiceActivity.getPackageList(owner).addAll(pkgs);

        DataManager dataManager = DataManager.from(MApp.get());
        return dataManager.subscriptions2();
    }
}

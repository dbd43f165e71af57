/*
 * Chaining step that sorts the incoming packages into the owner's trans-subscribe lists. It then
 * either requests the TRANS_SUBSCRIBE packages or, when the owner's translate tab is hidden, skips
 * that request and passes an empty list downstream.
 */
package link.zhidou.free.talk.ui.activity;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import link.zhidou.appdata.DataManager;
import link.zhidou.appdata.bean.GetPackageResp;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.databinding.ActivityCardSubscriptionRechargeDouvoiceBinding;

import io.reactivex.rxjava3.functions.Function;

public class TransSubscribePackageMapper implements Function<List<GetPackageResp>, SingleSource<List<GetPackageResp>>> {
    public final CardSubscriptionRechargeDouVoiceActivity owner;

    public TransSubscribePackageMapper(CardSubscriptionRechargeDouVoiceActivity owner) {
        this.owner = owner;
    }

    @Override
    public SingleSource<List<GetPackageResp>> apply(List<GetPackageResp> pkgs) throws Exception {
        // Both lists are replaced before filling, so a repeated load starts from empty.
        CardSubscriptionRechargeDouVoiceActivity.setTransSubscribePackageList(owner, new ArrayList<>());
        CardSubscriptionRechargeDouVoiceActivity.setTransSubscribePackageYearlyList(owner, new ArrayList<>());
        for (GetPackageResp e : pkgs) {
            // Items with sku "month_duration" go to the yearly list and all others go to the
            // regular list.
            if (e.sku.equals("month_duration")) {
                CardSubscriptionRechargeDouVoiceActivity.getTransSubscribePackageYearlyList(owner).add(e);
            } else {
                CardSubscriptionRechargeDouVoiceActivity.getTransSubscribePackageList(owner).add(e);
            }
        }
        // The lists are filled before this check, so they hold the incoming items even when the
        // request is skipped; the empty Single keeps the chain going without a network call.
        if (((ActivityCardSubscriptionRechargeDouvoiceBinding) CardSubscriptionRechargeDouVoiceActivity.getBinding(owner)).vTranslateTab.getVisibility() == View.GONE) {
            return Single.just(new ArrayList<>());
        }

        DataManager dataManager = DataManager.from(MApp.get());
        // The second argument is 2 when the owner's yearly tab is selected and 0 otherwise.
        return dataManager.subscriptionPkgsD(DataManager.SubscriptionType.TRANS_SUBSCRIBE.category, CardSubscriptionRechargeDouVoiceActivity.isYearlyTab(owner) ? 2 : 0);
    }
}

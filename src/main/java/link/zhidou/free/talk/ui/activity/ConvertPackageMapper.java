/*
 * Chaining step for the recharge activity's package loading. It splits the incoming packages into
 * the owner's translate lists, then returns the request for CONVERT-category packages, so the next
 * load continues once sorting is done.
 */
package link.zhidou.free.talk.ui.activity;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.SingleSource;

import link.zhidou.appdata.DataManager;
import link.zhidou.appdata.bean.GetPackageResp;
import link.zhidou.free.talk.base.MApp;

import io.reactivex.rxjava3.functions.Function;

public class ConvertPackageMapper implements Function<List<GetPackageResp>, SingleSource<List<GetPackageResp>>> {
    public final CardSubscriptionRechargeDouVoiceActivity owner;

    public ConvertPackageMapper(CardSubscriptionRechargeDouVoiceActivity owner) {
        this.owner = owner;
    }

    @Override
    public SingleSource<List<GetPackageResp>> apply(List<GetPackageResp> pkgs) throws Exception {
        // Both lists are replaced before filling, so a repeated load never appends to an earlier
        // result.
        CardSubscriptionRechargeDouVoiceActivity.setTranslatePackageList(owner, new ArrayList<>());
        CardSubscriptionRechargeDouVoiceActivity.setTranslatePackageYearlyList(owner, new ArrayList<>());
        for (GetPackageResp e : pkgs) {
            // Items whose sku equals "month_duration" go to the yearly list; every other sku goes
            // to the plain list.
            if (e.sku.equals("month_duration")) {
                CardSubscriptionRechargeDouVoiceActivity.getTranslatePackageYearlyList(owner).add(e);
            } else {
                CardSubscriptionRechargeDouVoiceActivity.getTranslatePackageList(owner).add(e);
            }
        }

        DataManager dataManager = DataManager.from(MApp.get());
        // The second argument is 2 when the owner's yearly tab is selected and 0 otherwise.
        return dataManager.subscriptionPkgsD(DataManager.SubscriptionType.CONVERT.category, CardSubscriptionRechargeDouVoiceActivity.isYearlyTab(owner) ? 2 : 0);
    }
}

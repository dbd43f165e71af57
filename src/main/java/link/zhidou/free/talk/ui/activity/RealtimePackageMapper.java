/*
 * Chaining step that splits the incoming packages into the owner's realtime lists. It then returns
 * the request for RT-category packages, so the load continues with the next category after
 * sorting.
 */
package link.zhidou.free.talk.ui.activity;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.SingleSource;

import link.zhidou.appdata.DataManager;
import link.zhidou.appdata.bean.GetPackageResp;
import link.zhidou.free.talk.base.MApp;

import io.reactivex.rxjava3.functions.Function;

public class RealtimePackageMapper implements Function<List<GetPackageResp>, SingleSource<List<GetPackageResp>>> {
    public final CardSubscriptionRechargeDouVoiceActivity owner;

    public RealtimePackageMapper(CardSubscriptionRechargeDouVoiceActivity owner) {
        this.owner = owner;
    }

    @Override
    public SingleSource<List<GetPackageResp>> apply(List<GetPackageResp> pkgs) throws Exception {
        // Fresh lists are set first, so items from an earlier load are never mixed with this one.
        CardSubscriptionRechargeDouVoiceActivity.setRealtimePackageList(owner, new ArrayList<>());
        CardSubscriptionRechargeDouVoiceActivity.setRealtimePackageYearlyList(owner, new ArrayList<>());
        for (GetPackageResp e : pkgs) {
            // A sku of "month_duration" routes the item to the yearly list, and anything else goes
            // to the regular realtime list.
            if (e.sku.equals("month_duration")) {
                CardSubscriptionRechargeDouVoiceActivity.getRealtimePackageYearlyList(owner).add(e);
            } else {
                CardSubscriptionRechargeDouVoiceActivity.getRealtimePackageList(owner).add(e);
            }
        }

        DataManager dataManager = DataManager.from(MApp.get());
        // The owner's yearly tab picks 2 as the second argument; otherwise it is 0.
        return dataManager.subscriptionPkgsD(DataManager.SubscriptionType.RT.category, CardSubscriptionRechargeDouVoiceActivity.isYearlyTab(owner) ? 2 : 0);
    }
}

/*
 * Shows the home grid of translation features, each entry gated by card connection, login and a
 * subscription tier. initView records the starting positions of four tier-dependent entries,
 * routes every entry's click through guardFeatureClick and adjusts layouts for Arabic.
 * guardFeatureClick checks connection, login and the cached subscription. Only when the cache does
 * not allow the feature does it hand a fresh request to FeatureGateCallback, which calls back into
 * the static helpers here. Each time the tab is selected, onSelectStateChanged marks those four
 * entries selected when their feature is unusable, then reorders them in the container using the
 * recorded positions.
 */
package cardfiles;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleObserver;

import util.Requirements;
import util.Toasts;

import link.zhidou.appdata.DataManager;
import link.zhidou.appdata.bean.SubscriptionsResp2;
import link.zhidou.free.talk.base.BaseHomeFragment;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.ble.CardManager;
import link.zhidou.free.talk.databinding.FragmentHomeFunctionsBinding;
import link.zhidou.free.talk.ui.activity.CameraTransActivity;
import link.zhidou.free.talk.ui.activity.CardCrossAppActivity;
import link.zhidou.free.talk.ui.activity.CardFreeTransActivity;
import link.zhidou.free.talk.ui.activity.CardFreeTransEarActivity;
import link.zhidou.free.talk.ui.activity.CardOfflineVoiceTransActivity;
import link.zhidou.free.talk.ui.activity.CardTxtTransActivity;
import link.zhidou.free.talk.ui.activity.CardVideoCallActivity;
import link.zhidou.free.talk.ui.activity.CardVoiceTransActivity;
import link.zhidou.free.talk.ui.activity.LoginActivity;
import link.zhidou.voice.R;
import link.zhidou.zdlibrary.locale.SysLocale;
import link.zhidou.zdwidget.loading.LoadingDialog;
import link.zhidou.zdwidget.statusbar.WiredAndBleHeadSetView;

import io.reactivex.rxjava3.disposables.Disposable;

public class HomeFunctionsFragment extends BaseHomeFragment<FragmentHomeFunctionsBinding>{
    // 阶梯计费等级
    // (1:basic,2:advanced,3:supreme，小于0表示无需订阅)
    // 离线翻译等级
    public final int offlineLevel = 2;
    // 拍照翻译等级
    public final int cameraLevel = 1;
    // 语音翻译等级
    public final int voiceLevel = 1;
    // 面对面等级
    public final int simuLevel = 2;
    // 文本翻译等级
    public final int txtLevel = -1;
    // 视频通话等级
    public final int callLevel = 3;
    // 耳机模式等级
    public final int earModeLevel = 2;
    // 跨app翻译使用权限等级
    public final int crossAppLevel = 1;

    // 各个功能在容器中的原始下标
    public int offlineIndex;
    public int simuIndex;
    public int earModeIndex;
    public int callIndex;

    @Override
    public void initView(View view) {
        // Captured here, before onSelectStateChanged has reordered anything. Usable entries are
        // later sent back to these positions.
        offlineIndex = mBinding.vContent.indexOfChild(mBinding.vOfflineTrans);
        simuIndex = mBinding.vContent.indexOfChild(mBinding.vSimuTrans);
        earModeIndex = mBinding.vContent.indexOfChild(mBinding.vDEarMode);
        callIndex = mBinding.vContent.indexOfChild(mBinding.vCallTrans);



        ((FragmentHomeFunctionsBinding) mBinding).vOfflineTrans.setOnClickListener(v -> guardFeatureClick(v, offlineLevel, DataManager.SubscriptionType.OFFLINE.category, v1 -> {
             // Each entry passes its own level and subscription category to guardFeatureClick. The
             // lambda given to it opens the feature only once the gate allows it.
             CardOfflineVoiceTransActivity.startSelf(requireActivity());
        }));
        ((FragmentHomeFunctionsBinding) mBinding).vCameraTrans.setOnClickListener(v -> guardFeatureClick(v, cameraLevel, DataManager.SubscriptionType.ONLINE.category, v1 -> {
             CameraTransActivity.startSelf(requireActivity());
        }));
        ((FragmentHomeFunctionsBinding) mBinding).vVoiceTrans.setOnClickListener(v -> guardFeatureClick(v, voiceLevel, DataManager.SubscriptionType.ONLINE.category, v1 -> {
             CardVoiceTransActivity.startSelf(requireActivity());
        }));
        ((FragmentHomeFunctionsBinding) mBinding).vSimuTrans.setOnClickListener(v -> guardFeatureClick(v, simuLevel, DataManager.SubscriptionType.SYNC.category, v1 -> {
            CardFreeTransActivity.startSelf(requireActivity());
        }));
        ((FragmentHomeFunctionsBinding) mBinding).vTxtTrans.setOnClickListener(v -> guardFeatureClick(v, txtLevel, DataManager.SubscriptionType.ONLINE.category, v1 -> {
            // txtLevel is -1, so text translation skips login and subscription checks but still
            // needs a connected card.
            CardTxtTransActivity.startSelf(requireActivity());
        }));
        ((FragmentHomeFunctionsBinding) mBinding).vCallTrans.setOnClickListener(v -> guardFeatureClick(v, callLevel, DataManager.SubscriptionType.CALL.category, v1 -> {
             CardVideoCallActivity.startSelf(requireActivity());
        }));
        ((FragmentHomeFunctionsBinding) mBinding).vDEarMode.setOnClickListener(v -> guardFeatureClick(v, earModeLevel, DataManager.SubscriptionType.SYNC.category, v1 -> {
            // After the tier gate, ear mode also needs checkRequirement to pass for EAR_MODE and a
            // wired or Bluetooth headset to be present; failing either stops the launch.
            if (!checkRequirement(Requirements.EAR_MODE)) {
                return;
            }
            if (!WiredAndBleHeadSetView.hasHeadset(MApp.get())) {
                Toasts.showWithIcon(MApp.get(), R.string.activity_card_realtime_transcribe_ear_mode_no_device, R.mipmap.activity_toast_error);
                return;
            }
            CardFreeTransEarActivity.startSelf(requireActivity());

        }));
        ((FragmentHomeFunctionsBinding) mBinding).vCrossApp.setOnClickListener(v -> {
            // Checked here first, so a disconnected card always gives this toast.
            // guardFeatureClick alone would send a logged-out user to login instead.
            if (!CardManager.getInstance().isCardConnected()) {
                Toasts.show(MApp.get(), R.string.common_device_not_connected);
                return;
            }

            guardFeatureClick(v, crossAppLevel, DataManager.SubscriptionType.ONLINE.category, v1 -> {
                CardCrossAppActivity.startSelf(requireActivity());
            });
        });


        adjustLayoutForRtl(mBinding.vOfflineTrans);
        adjustLayoutForRtl(mBinding.vCameraTrans);
        adjustLayoutForRtl(mBinding.vVoiceTrans);
        adjustLayoutForRtl(mBinding.vSimuTrans);
        adjustLayoutForRtl(mBinding.vTxtTrans);
        adjustLayoutForRtl(mBinding.vCallTrans);
        adjustLayoutForRtl(mBinding.vDEarMode);
        adjustLayoutForRtl(mBinding.vCrossApp);
    }

    @Override
    public void onSelectStateChanged(boolean selected) {
        super.onSelectStateChanged(selected);

        // 选中时按订阅情况刷新各功能的可用状态和位置
        if (selected) {
            // With no login cache, the four entries are cleared to unselected and nothing is
            // fetched; their positions are left as they are.
            if (DataManager.from(MApp.get()).loginCache() == null) {
                ((FragmentHomeFunctionsBinding) mBinding).vOfflineTrans.setSelected(false);
                ((FragmentHomeFunctionsBinding) mBinding).vDEarMode.setSelected(false);
                ((FragmentHomeFunctionsBinding) mBinding).vSimuTrans.setSelected(false);
                ((FragmentHomeFunctionsBinding) mBinding).vCallTrans.setSelected(false);
                return;
            }
            SubscriptionsResp2 respCache = DataManager.from(MApp.get()).cachedSubscriptions2();
            // The cached response is reused when present, so a network request is made only when
            // the cache is empty. Both paths reach the same observer.
            Single<SubscriptionsResp2> source = null;
            if (respCache != null) {
                source = Single.just(respCache);
            } else {
                source = DataManager.from(MApp.get()).subscriptions2();
            }
            source.subscribe(new SingleObserver<SubscriptionsResp2>() {

                @Override
                public void onSubscribe(Disposable d) {
                    // Kept with the fragment's disposables, like the request made on the click
                    // path.
                    addDisposable(d);
                }

                // Selected means the feature is unusable for this response. Each unusable entry is
                // then given the container's child count, one past the last index, as its target
                // position. Each usable entry is given its recorded index. The moves run for
                // offline, ear mode, simultaneous and call, in that order.
                @Override
                public void onSuccess(SubscriptionsResp2 resp) {
                    // 更新离线翻译选中状态
                    ((FragmentHomeFunctionsBinding) mBinding).vOfflineTrans.setSelected(!isFeatureUsable(((FragmentHomeFunctionsBinding) mBinding).vOfflineTrans, offlineLevel, DataManager.SubscriptionType.OFFLINE.category, resp));
                    // 单耳
                    ((FragmentHomeFunctionsBinding) mBinding).vDEarMode.setSelected(!isFeatureUsable(((FragmentHomeFunctionsBinding) mBinding).vDEarMode, earModeLevel, DataManager.SubscriptionType.SYNC.category, resp));
                    // 同传
                    ((FragmentHomeFunctionsBinding) mBinding).vSimuTrans.setSelected(!isFeatureUsable(((FragmentHomeFunctionsBinding) mBinding).vSimuTrans, simuLevel, DataManager.SubscriptionType.SYNC.category, resp));
                    // 视频
                    ((FragmentHomeFunctionsBinding) mBinding).vCallTrans.setSelected(!isFeatureUsable(((FragmentHomeFunctionsBinding) mBinding).vCallTrans, callLevel, DataManager.SubscriptionType.CALL.category, resp));

                    ((FragmentHomeFunctionsBinding) mBinding).vContent.changeChild2Position(((FragmentHomeFunctionsBinding) mBinding).vOfflineTrans , ((FragmentHomeFunctionsBinding) mBinding).vOfflineTrans.isSelected() ? ((FragmentHomeFunctionsBinding) mBinding).vContent.getChildCount() : offlineIndex);
                    ((FragmentHomeFunctionsBinding) mBinding).vContent.changeChild2Position(((FragmentHomeFunctionsBinding) mBinding).vDEarMode , ((FragmentHomeFunctionsBinding) mBinding).vDEarMode.isSelected() ? ((FragmentHomeFunctionsBinding) mBinding).vContent.getChildCount() : earModeIndex);
                    ((FragmentHomeFunctionsBinding) mBinding).vContent.changeChild2Position(((FragmentHomeFunctionsBinding) mBinding).vSimuTrans , ((FragmentHomeFunctionsBinding) mBinding).vSimuTrans.isSelected() ? ((FragmentHomeFunctionsBinding) mBinding).vContent.getChildCount() : simuIndex);
                    ((FragmentHomeFunctionsBinding) mBinding).vContent.changeChild2Position(((FragmentHomeFunctionsBinding) mBinding).vCallTrans , ((FragmentHomeFunctionsBinding) mBinding).vCallTrans.isSelected() ? ((FragmentHomeFunctionsBinding) mBinding).vContent.getChildCount() : callIndex);

                }

                @Override
                public void onError(Throwable e) {
                    // A failed fetch only logs; the entries keep their previous selected state and
                    // positions.
                    loge("onSelected fetchSubscription online err: ", e);
                }
            });
        }
    }

    // 供 FeatureGateCallback 注册订阅
    public static void addObserverDisposable(HomeFunctionsFragment fragment, Disposable d) {
        fragment.addDisposable(d);
    }

    // 供 FeatureGateCallback 判断功能是否可用
    public static boolean isFeatureUsableFor(HomeFunctionsFragment fragment, View v, int level, int category, SubscriptionsResp2 resp) {
        // Exposes the private isFeatureUsable so FeatureGateCallback repeats exactly the same
        // check on the fresh response.
        return fragment.isFeatureUsable(v, level, category, resp);
    }

    /**
     * A null response, as from an empty cache, is unusable. Otherwise a tier at or above the
     * required level is enough. Below it, video calls fall back to the call category's usability
     * and every other feature to the trans-subscribe category's. Example: simuLevel 2 with
     * resp.level 1 is decided by isUsable of the trans-subscribe category, not of SYNC.
     */
    private boolean isFeatureUsable(View v, int level, int category, SubscriptionsResp2 resp) {
        if (resp == null) {
            return false;
        }
        if (category == DataManager.SubscriptionType.CALL.category) {
            return resp.level >= level ? true : resp.isUsable(category);
        }
        return resp.level >= level ? true : resp.isUsable(DataManager.SubscriptionType.TRANS_SUBSCRIBE.category);
    }

    /**
     * Connection is checked before login, so a logged-out user without a card goes to login, and a
     * logged-in one sees a connect toast. A negative level then runs the action at once. Next
     * comes the login cache and then the cached subscription; if the cache allows the feature, the
     * action runs immediately. Otherwise, including when nothing is cached, a loading dialog is
     * shown and a fresh fetch goes to FeatureGateCallback, which closes the dialog.
     */
    private void guardFeatureClick(View v, int level, int category, View.OnClickListener listener) {
        if (!CardManager.getInstance().isCardConnected()) {
            if (!DataManager.from(MApp.get()).isLoggedIn()) {
                LoginActivity.startSelf(getContext());
                return;
            }
            Toasts.show(MApp.get(), R.string.common_device_use_after_connect);
            return;
        }
        if (level < 0) {
            listener.onClick(v);
            return;
        }

        // Subscription checks need a login cache, so without one the user is sent to login even
        // though the card is connected.
        if (DataManager.from(MApp.get()).loginCache() == null) {
            LoginActivity.startSelf(getContext());
            return;
        }

        SubscriptionsResp2 resp = DataManager.from(MApp.get()).cachedSubscriptions2();

        if (isFeatureUsable(v, level, category, resp)) {
            listener.onClick(v);
            return;
        }

        LoadingDialog.show(requireActivity(), 0, 0, false, 5000, 0.3f);
        DataManager.from(MApp.get()).subscriptions2().subscribe(new FeatureGateCallback(this, v, level, category, listener));
    }

    /**
     * 阿拉伯语环境下调整功能入口视图的布局位置
     *
     * @param view 需要调整布局的视图
     */
    private void adjustLayoutForRtl(View view) {
        // Only the Arabic resource locale is handled; every other locale leaves the layout params
        // untouched.
        if (SysLocale.getResourceLocale(getContext()) != SysLocale.ar) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        // START follows layout direction, so under right-to-left layout this pins the entry to the
        // bottom right corner.
        if (layoutParams instanceof FrameLayout.LayoutParams) {
            // 处理FrameLayout
            ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.BOTTOM | Gravity.START;
            view.setLayoutParams(layoutParams);
        } else if (layoutParams instanceof ConstraintLayout.LayoutParams) {
            // 处理ConstraintLayout：清除一侧约束，另一侧约束到父布局
            ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) layoutParams;
            constraintParams.endToEnd = ConstraintLayout.LayoutParams.UNSET;
            constraintParams.startToStart = ((ViewGroup)view.getParent()).getId();
        }
    }
}

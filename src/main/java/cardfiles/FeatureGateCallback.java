/*
 * Handles the fresh subscription response that is requested when the cached subscription did not
 * allow a tapped feature. It registers its disposable with the owning fragment and closes that
 * fragment's loading dialog on either outcome. It then repeats the fragment's usability check on
 * the new response. If the feature is now allowed, it runs the stored click action; otherwise it
 * shows one of three purchase or upgrade dialogs, each able to open the recharge screen for the
 * feature's category.
 */
package cardfiles;

import android.view.View;

import io.reactivex.rxjava3.core.SingleObserver;

import util.Toasts;

import link.zhidou.appdata.bean.SubscriptionsResp2;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.ui.activity.CardSubscriptionRechargeDouVoiceActivity;
import link.zhidou.voice.R;
import link.zhidou.zdwidget.loading.LoadingDialog;
import link.zhidou.zdwidget.popup.SimpleMsgDialog;

import io.reactivex.rxjava3.disposables.Disposable;

public class FeatureGateCallback implements SingleObserver<SubscriptionsResp2> {
            /**
             * Required tier on the fragment's 1 to 3 scale. Negative levels never get here,
             * because guardFeatureClick runs those actions before any fetch.
             */
            public final int level;
            public final int category;
            public final View.OnClickListener listener;
            public final HomeFunctionsFragment homeFragment;
            public final View view;

            public FeatureGateCallback(final HomeFunctionsFragment HomeFunctionsFragment, final View v, final int level,
                    final int category, final View.OnClickListener listener) {
                this.homeFragment = HomeFunctionsFragment;
                view = v;
                this.level = level;
                this.category = category;
                this.listener = listener;
            }

            @Override
            public void onSubscribe(Disposable d) {
                HomeFunctionsFragment.addObserverDisposable(homeFragment, d);
            }

            @Override
            public void onSuccess(SubscriptionsResp2 resp) {
                // Dismissed before any branch, so the dialog shown by guardFeatureClick never
                // stays up.
                LoadingDialog.dismiss(homeFragment.requireActivity());

                if (HomeFunctionsFragment.isFeatureUsableFor(homeFragment, view, level, category, resp)) {
                    listener.onClick(view);
                    return;
                }

                // The user has no paid tier, so the message names the tier the feature needs:
                // level 1 gives basic, level 2 advanced, and any other value supreme. Example: the
                // video call's level 3 names supreme.
                if (resp.level <= 0) {
                    int msgRes = R.string.activity_recharge_vip_advanced;
                    if (level == 1) {
                        msgRes = R.string.activity_recharge_vip_basic;
                    } else if (level == 2) {
                        msgRes = R.string.activity_recharge_vip_advanced;
                    } else {
                        msgRes = R.string.activity_recharge_vip_supreme;
                    }
                            new SimpleMsgDialog(homeFragment.requireActivity())
                            .setTitleRes(R.string.kind_reminder)
                            .setMessage(homeFragment.getResources().getString(R.string.function_vip_xxx_needed, homeFragment.getResources().getString(msgRes)))
                            .setNegativeButton(R.string.common_cancel, (dialog, which) -> {
                                dialog.dismiss();
                            })
                            .setPositiveButton(R.string.function_vip_buy, (dialog, which) -> {
                                dialog.dismiss();
                                CardSubscriptionRechargeDouVoiceActivity.startSelf(homeFragment.getContext(), category);
                            })
                            .show();
                    return;
                }

                // The user holds a tier below the requirement, since a tier at or above it would
                // have passed the check above. A level 2 feature can only fail this way for a
                // level 1 user, so the basic-upgrade text is fixed.
                if (level == 2) {
                    new SimpleMsgDialog(homeFragment.requireActivity())
                            .setTitleRes(R.string.kind_reminder)
                            .setMessage(R.string.function_vip_basic_upgrade_needed)
                            .setNegativeButton(R.string.common_cancel, (dialog, which) -> {
                                dialog.dismiss();
                            })
                            .setPositiveButton(R.string.function_vip_upgrade, (dialog, which) -> {
                                dialog.dismiss();
                                CardSubscriptionRechargeDouVoiceActivity.startSelf(homeFragment.getContext(), category);
                            })
                            .show();
                    return;
                }

                // Reached for required levels other than 1 and 2, such as 3. The message names the
                // user's current tier: basic for level 1, advanced otherwise. Example: resp.level
                // 2 with a level 3 feature fills the supreme-needed text with advanced.
                int xxx = R.string.activity_recharge_vip_advanced;
                if (resp.level == 1) {
                    xxx = R.string.activity_recharge_vip_basic;
                }

                new SimpleMsgDialog(homeFragment.requireActivity())
                        .setTitleRes(R.string.kind_reminder)
                        .setMessage(homeFragment.getResources().getString(R.string.function_vip_supreme_needed, homeFragment.getResources().getString(xxx)))
                        .setNegativeButton(R.string.common_cancel, (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .setPositiveButton(R.string.function_vip_upgrade, (dialog, which) -> {
                            dialog.dismiss();
                            CardSubscriptionRechargeDouVoiceActivity.startSelf(homeFragment.getContext(), category);
                        })
                        .show();
            }

            @Override
            public void onError(Throwable e) {
                // On failure the click action is never run; the dialog is closed and the toast
                // uses the application context.
                homeFragment.loge("HomeFunctionsFragment onClick subscriptions2 err: ", e);
                LoadingDialog.dismiss(homeFragment.requireActivity());
                Toasts.show(MApp.get(), R.string.common_fetch_data_error_retry_later);
            }
        }

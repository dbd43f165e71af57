/*
 * Shows every language that supports offline voice translation with its download state, and lets
 * the user start, pause or clear the offline packs. initView builds one DownloadItem per supported
 * language, marks already downloaded ones as finished, and registers the activity with
 * OfflineManager. Download progress comes back through onStateChanged, which updates the matching
 * item and redraws its row. A tap on a row goes through toggleDownload, which checks the network,
 * login and subscription before startDownloadTask or stopDownloadTask is called. release
 * unregisters the listener that initView added.
 */
package link.zhidou.free.talk.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import link.zhidou.appdata.DataManager;
import link.zhidou.free.talk.R;
import link.zhidou.free.talk.base.BaseActivity;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.databinding.ActivityOfflineManagerBinding;
import link.zhidou.free.talk.databinding.ActivityOfflineManagerItemBinding;
import link.zhidou.translate.engine.Language;
import link.zhidou.translate.engine.OfflineManager;
import link.zhidou.translate.engine.PolicyManager;
import link.zhidou.zdlibrary.downloader.DownloadFileTask;
import link.zhidou.zdlibrary.net.NetworkState;
import link.zhidou.zdwidget.loading.LoadingDialog;
import link.zhidou.zdwidget.popup.SimpleMsgDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import message.MessageTips;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.functions.Function;

public class OfflineManagerActivity extends BaseActivity<ActivityOfflineManagerBinding>
        implements OfflineManager.OnOfflineStatusChangedListener {


    /**
     * Plain launch with no extras or result.
     */
    public static void startSelf(Context context) {
        context.startActivity(new Intent(context, OfflineManagerActivity.class));
    }

    /**
     * One entry per supported language, in priority order; row positions in the adapter are
     * indexes into this list.
     */
    private List<DownloadItem> items;
    private LanguageAdapter adapter;
    /**
     * Request code for the recharge screen, 0xFE0 + 1 = 4065.
     */
    private final int rechargeRequestCode = 1 + 0xFE0;
    private final int downloadRequestCode = 2 + 0xFE0;
    private String sizeUnit = "kb";
    /**
     * Tint for the status icon; bindData applies it on every bind and clears it only for the
     * failed state.
     */
    private final int accentColor = Color.parseColor("#52E0D6");

    @Override
    public void initView() {
        coloredStatus(Color.WHITE, true);
        // A language counts as finished only if it appears in the downloaded list. Every other
        // supported language starts at STATE_NONE until a callback reports otherwise.
        List<Language> downloadedLanguages = OfflineManager.from(MApp.get()).getDownloadedLanguages();
        List<Language> supportedLanguages = PolicyManager.from(MApp.get()).getSupportedVoiceTransOfflineLanguages();
        items = new ArrayList<>(supportedLanguages.size());
        for (Language l : supportedLanguages) {
            DownloadItem item = new DownloadItem(downloadedLanguages.contains(l)
                     ? DownloadFileTask.State.STATE_FINISHED : DownloadFileTask.State.STATE_NONE, l);
            items.add(item);
        }

        // Ascending priority. For example, priorities 1 and 3 give 1 - 3 = -2, so the priority-1
        // language is listed first.
        Collections.sort(items, (o1, o2) ->
                Language.getPriority(o1.language)
                        - Language.getPriority(o2.language));

        mBinding.rvContent.setLayoutManager(new LinearLayoutManager(this));
        mBinding.rvContent.setAdapter(adapter = new LanguageAdapter());
        // With no item animator, the frequent notifyItemChanged calls during progress updates
        // redraw rows in place instead of cross-fading them.
        mBinding.rvContent.setItemAnimator(null);

        mBinding.tvConnect.setOnClickListener(v -> {
            connect();
        });

        // Runs after items is filled, because it scans the item states.
        refreshSettingsButton();
        // 监听下载
        OfflineManager.from(MApp.get()).addOnStateChangedListener(this);

        // The listener is registered first, so any callbacks this call triggers reach
        // onStateChanged.
        OfflineManager.from(MApp.get()).notifyListenerOnly(this);
    }


    /**
     * Deletes every language whose state is anything other than STATE_NONE, including finished and
     * in-progress ones.
     */
    private void showClearAllDialog() {
        new SimpleMsgDialog(this)
                .setMessage(R.string.common_download_clear_hint)
                .setNegativeButton(R.string.common_cancel, (dialog, which) -> {
                    dialog.dismiss();
                })
                .setPositiveButton(R.string.common_confirm, (dialog, which) -> {
                    dialog.dismiss();
                    // The deletes are chained with flatMap, so each one is subscribed only after
                    // the previous Single emits, and they run one at a time. One error ends the
                    // chain and skips the remaining deletes.
                    Single complete = null;
                    for (int i = 0; i < items.size(); ++i) {
                        DownloadItem item = items.get(i);
                        if (item.state != DownloadFileTask.State.STATE_NONE) {
                            // Copies i into a local, because the lambda can only capture a value
                            // that is effectively final.
                            int finalI = i;
                            if (complete == null) {
                                complete = OfflineManager.from(MApp.get()).delete(
                                        items.get(finalI).language);
                            } else {
                                complete = complete.flatMap((Function<Boolean, SingleSource>) aBoolean -> OfflineManager.from(MApp.get()).delete(
                                        items.get(finalI).language));
                            }
                        }
                    }
                    // Nothing to delete, so no loading dialog is shown and no work is subscribed.
                    if (complete == null) return;
                    LoadingDialog.show(this, 0, R.string.common_loading, false, 10 * 1000, 0.3f);
                    // The chain runs on the io scheduler, and the result is handled on the main
                    // thread. Either outcome dismisses the loading dialog.
                    addDisposable(complete.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(aBoolean -> {
                                log("clearAllDownloadTasks finished");
                                LoadingDialog.dismiss(this);
                            }, throwable -> {
                                loge((Throwable) throwable);
                                LoadingDialog.dismiss(this);
                            }));
                })
                .show();
    }


    /**
     * The action bar's settings button becomes the clear-all entry only while at least one
     * language has left STATE_NONE. Otherwise its listener is cleared.
     */
    private void refreshSettingsButton() {
        boolean hasStarted = false;
        for (DownloadItem item : items) {
            if (item.state != DownloadFileTask.State.STATE_NONE) {
                hasStarted = true;
                break;
            }
        }
        if (hasStarted) {
            mBinding.vActionBar.setOnSettingsClickListener(v -> showClearAllDialog());
        } else {
            mBinding.vActionBar.setOnSettingsClickListener(null);
        }
    }


    /**
     * The checks run in order: network, then login, then subscription. Each failing check shows a
     * prompt or opens another screen and stops there.
     */
    private void toggleDownload(DownloadItem item) {

        if (!NetworkState.from(MApp.get()).isConnected()) {
            new SimpleMsgDialog(this)
                    .setMessage(R.string.common_error_network)
                    .setPositiveButton(R.string.common_confirm, (dialog, which) -> dialog.dismiss())
                    .show();
            return;
        }

        if (!DataManager.from(MApp.get()).isLoggedIn()) {
            LoginActivity.startSelf(this);
            return;
        }

        if (!DataManager.from(MApp.get()).isLoggedIn()) return;
        LoadingDialog.show(this, 0, 0, false, 5000, 0.3f);
        // A subscription counts as usable if either the OFFLINE or the TRANS_SUBSCRIBE category is
        // usable. The loading dialog is dismissed on both success and error.
        addDisposable(DataManager.from(MApp.get()).subscriptions2()
                .subscribe(subscriptionsResp -> {
                    LoadingDialog.dismiss(this);

                    if (!subscriptionsResp.isUsable(DataManager.SubscriptionType.OFFLINE.category)
                            && !subscriptionsResp.isUsable(DataManager.SubscriptionType.TRANS_SUBSCRIBE.category)) {
                        // Level 0 gets a prompt to buy VIP. Any other level gets the renewal
                        // prompt. Both prompts open the recharge screen for the OFFLINE category.
                        if (subscriptionsResp.level == 0) {
                            new SimpleMsgDialog(this)
                                    .setTitleRes(R.string.kind_reminder)
                                    .setMessage(getResources().getString(
                                            R.string.function_vip_xxx_needed,
                                            getResources().getString(R.string.activity_recharge_vip_advanced)
                                    ))
                                    .setNegativeButton(R.string.common_cancel, (dialog, which) -> {
                                        dialog.dismiss();
                                    })
                                    .setPositiveButton(R.string.function_vip_buy, (dialog, which) -> {
                                        dialog.dismiss();
                                        // 前往开通VIP
                                        CardSubscriptionRechargeDouVoiceActivity.startForResult(this, rechargeRequestCode, DataManager.SubscriptionType.OFFLINE.category);
                                    })
                                    .show();
                        } else if (subscriptionsResp.level == 1) {
                            new SimpleMsgDialog(OfflineManagerActivity.this)
                                    .setMessage(R.string.common_offline_subscription_timeout_need_recharge)
                                    .setNegativeButton(R.string.common_cancel, (dialog, which) -> {
                                        dialog.dismiss();
                                    })
                                    .setPositiveButton(R.string.common_confirm, (dialog, which) -> {
                                        CardSubscriptionRechargeDouVoiceActivity.startForResult(this, rechargeRequestCode, DataManager.SubscriptionType.OFFLINE.category);
                                        dialog.dismiss();
                                    })
                                    .show();
                        } else {
                            new SimpleMsgDialog(OfflineManagerActivity.this)
                                    .setMessage(R.string.common_offline_subscription_timeout_need_recharge)
                                    .setNegativeButton(R.string.common_cancel, (dialog, which) -> {
                                        dialog.dismiss();
                                    })
                                    .setPositiveButton(R.string.common_confirm, (dialog, which) -> {
                                        CardSubscriptionRechargeDouVoiceActivity.startForResult(this, rechargeRequestCode, DataManager.SubscriptionType.OFFLINE.category);
                                        dialog.dismiss();
                                    })
                                    .show();
                        }
                    } else {
                        // With a usable subscription, the offline engine is activated for zh_CN,
                        // and then activation is requested for after downloads finish. Only after
                        // that is the confirm dialog built.
                        OfflineManager.from(MApp.get()).activateOfflineEngine(Language.zh_CN);
                        OfflineManager.from(MApp.get()).activateOfflineEngineAfterDownloaded();
                        // needStart is true when nothing is running or waiting for this item, so
                        // confirming starts a download. Otherwise confirming stops it. For
                        // example, STATE_WAITE_START gives needStart false, so the dialog shows
                        // the pause hint.
                        boolean needStart = !item.state.isPerformingDownload()
                                && item.state != DownloadFileTask.State.STATE_WAITE_START;
                        // Only starting needs the network. A stop request is still allowed while
                        // offline.
                        if (needStart && !NetworkState.from(MApp.get()).isConnected()) {
                            MessageTips.showInActivity(this, R.string.common_error_network);
                            return;
                        }
                        // The dialog text is the language's description, a blank line, and then
                        // the start or pause hint.
                        String msg = MApp.get().getString(item.language.resIdDesc) + "\n\n"
                                + MApp.get().getString(needStart
                                ? R.string.common_download_hint : R.string.common_download_pause_hint);
                        new SimpleMsgDialog(this)
                                .setMessage(msg)
                                .setNegativeButton(R.string.common_cancel, (dialog, which) -> {
                                    dialog.dismiss();
                                })
                                .setPositiveButton(R.string.common_confirm, (dialog, which) -> {
                                    if (needStart) {
                                        startDownloadTask(item);
                                    } else {
                                        stopDownloadTask(item);
                                    }
                                    dialog.dismiss();
                                }).show();
                    }
                }, throwable -> {
                    LoadingDialog.dismiss(this);
                    loge(throwable);
                }));
    }


    /**
     * 启动下载任务
     */
    private void startDownloadTask(DownloadItem item) {
        // The pack is requested and downloaded for the language returned by
        // getParentDownloadLanguage, which may differ from the tapped item's language. Progress
        // callbacks then name that language.
        Language downloadLanguage = OfflineManager.from(MApp.get())
                .getParentDownloadLanguage(item.language);
        LoadingDialog.show(this, 0, 0, false, 5 * 1000, 0.3f);
        // The pack metadata request passes the offline type, the language name and the pack
        // version. The response supplies the checksum, the main URL and the backup URL that
        // startDownload uses.
        addDisposable(DataManager.from(MApp.get())
                .offlinePacks(OfflineManager.getOfflineType(downloadLanguage),
                        downloadLanguage.name(), OfflineManager.OFFLINE_PACK_VERSION)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(offlinePacksResp -> {
                    log(offlinePacksResp.toString());
                    LoadingDialog.dismiss(this);
                    OfflineManager.from(MApp.get()).startDownload(downloadLanguage,
                            offlinePacksResp.checksum, offlinePacksResp.url,
                            offlinePacksResp.backupUrl);
                }, throwable -> {
                    loge(throwable);
                    LoadingDialog.dismiss(this);
                    // On failure, the generic failure text is shown with the throwable's message
                    // on a second line.
                    MessageTips.showMessage(MApp.get(),
                            getString(R.string.common_download_failed) + "\n"
                                    + throwable.getMessage());
                }));
    }

    /**
     * 停止下载任务
     */
    private void stopDownloadTask(DownloadItem item) {
        // Stops by the item's own language, not by the parent language used to start the download.
        OfflineManager.from(MApp.get()).stopDownload(item.language);
    }


    /**
     * Called for every state change reported by OfflineManager while this activity is registered.
     */
    @Override
    public void onStateChanged(Language language, DownloadFileTask.State state,
                               long contentLength, long len, DownloadFileTask.Error errCode) {

        log("onStateChanged " + language.name() + ", state=" + state.name()
                + ", contentLen=" + contentLength + ", len=" + len + ", errMsg=" + errCode);
        // Items and the adapter are touched only on the UI thread, because RecyclerView updates
        // must happen there.
        runOnUiThread(() -> {
            // A failure while offline also shows a network error toast. The row still turns to
            // failed below.
            if (state == DownloadFileTask.State.STATE_FAILED
                    && !NetworkState.from(MApp.get()).isConnected()) {
                MessageTips.showMessage(MApp.get(), R.string.common_error_network);
            }
            for (int i = 0; i < items.size(); ++i) {
                DownloadItem item = items.get(i);
                // Languages are matched by reference, and only the first matching row is updated.
                // A callback for a language with no row changes no row, but the settings button is
                // still refreshed.
                if (item.language != language) continue;
                item.state = state;
                item.totalSize = contentLength;
                item.downloadedSize = len;
                adapter.notifyItemChanged(i);
                break;
            }
            // Re-evaluated on each callback, so clear-all appears as soon as any download starts.
            refreshSettingsButton();
        });
    }

    @Override
    public void release() {
        super.release();
        // Pairs with the registration in initView, so the manager stops calling back into a
        // released activity.
        OfflineManager.from(MApp.get()).removeOnStateChangedListener(this);
    }


    /**
     * Mutable per-row state. It is written by onStateChanged and read by the view holder when it
     * binds.
     */
    private static class DownloadItem {
        /**
         * Overwritten by the constructor, which always receives an explicit state.
         */
        private DownloadFileTask.State state = DownloadFileTask.State.STATE_NONE;
        /**
         * Both sizes come from the latest callback's contentLength and len. They stay 0 until a
         * callback arrives.
         */
        private long totalSize;
        private long downloadedSize;
        private final Language language;

        public DownloadItem(DownloadFileTask.State state, Language language) {
            this.state = state;
            this.language = language;
        }

        /**
         * The percentage is truncated, not rounded. For example, 512 of 2048 gives 25%, and 999 of
         * 1000 gives 99%. A non-positive total gives "0%" and avoids a division by zero.
         */
        private String formatProgress() {
            return totalSize <= 0 ? "0%" : (int) (downloadedSize * 100f / totalSize) + "%";
        }
    }

    private class LanguageAdapter extends RecyclerView.Adapter<LanguageViewHolder> {
        @NonNull
        @Override
        public LanguageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new LanguageViewHolder(ActivityOfflineManagerItemBinding.inflate(
                    LayoutInflater.from(parent.getContext()), parent, false).getRoot());
        }

        @Override
        public void onBindViewHolder(@NonNull LanguageViewHolder holder, int position) {
            holder.bindData(position);
        }

        @Override
        public int getItemCount() {
            // Reports zero rows until initView has created the list.
            return items == null ? 0 : items.size();
        }
    }


    /**
     * Each holder remembers the item it last bound, so a click acts on that item without looking
     * up the position again.
     */
    private class LanguageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ActivityOfflineManagerItemBinding binding;
        private DownloadItem mItem;

        public LanguageViewHolder(@NonNull View itemView) {
            super(itemView);
            binding = ActivityOfflineManagerItemBinding.bind(itemView);
            itemView.setOnClickListener(this);
        }

        /**
         * Holders are recycled, so every bind resets the tint before the switch. Only the failed
         * case removes it.
         */
        private void bindData(int pos) {
            DownloadItem item = mItem = items.get(pos);
            binding.tvName.setText(item.language.resIdDesc);

            binding.ivStatus.setColorFilter(accentColor);
            switch (mItem.state) {
                case STATE_FAILED:
                    binding.tvStatus.setText(R.string.common_download_failed);
                    binding.ivStatus.setImageResource(R.mipmap.common_warning);
                    // clear filter
                    binding.ivStatus.clearColorFilter();
                    break;
                case STATE_FINISHED:
                    binding.tvStatus.setText(R.string.common_downloaded);
                    binding.ivStatus.setImageResource(R.mipmap.common_downloaded);
                    break;
                case STATE_PAUSED:
                    binding.tvStatus.setText(R.string.common_paused);
                    binding.ivStatus.setImageResource(R.mipmap.common_download);
                    break;
                case STATE_PAUSING:
                    binding.tvStatus.setText(R.string.common_pausing);
                    binding.ivStatus.setImageResource(R.mipmap.common_downloading);
                    break;
                case STATE_WAITE_START:
                    binding.tvStatus.setText(R.string.common_download_waiting);
                    binding.ivStatus.setImageResource(R.mipmap.common_downloading);
                    break;
                case STATE_STARTED:
                    binding.tvStatus.setText(R.string.common_downloading);
                    binding.ivStatus.setImageResource(R.mipmap.common_downloading);
                    break;
                case STATE_CONNECTING:
                    binding.tvStatus.setText(R.string.common_connecting);
                    binding.ivStatus.setImageResource(R.mipmap.common_downloading);
                    break;
                case STATE_DOWNLOADING:
                    // Only the downloading state shows a numeric percentage. The other in-progress
                    // states show a fixed label with the downloading icon.
                    binding.tvStatus.setText(mItem.formatProgress());
                    binding.ivStatus.setImageResource(R.mipmap.common_downloading);
                    break;
                case STATE_CHECKING_MD5:
                    binding.tvStatus.setText(R.string.common_checking_file);
                    binding.ivStatus.setImageResource(R.mipmap.common_downloading);
                    break;
                case STATE_UNZIPPING:
                    binding.tvStatus.setText(R.string.common_unzipping);
                    binding.ivStatus.setImageResource(R.mipmap.common_downloading);
                    break;
                // Covers STATE_NONE and any state not listed above. The label asks OfflineManager
                // whether the language's files need an upgrade, and shows update or download
                // accordingly.
                default:
                    binding.tvStatus.setText(OfflineManager.from(MApp.get()).isOfflineFilesNeedUpgrade(mItem.language)
                            ? R.string.appupdate_update : R.string.common_download);
                    binding.ivStatus.setImageResource(R.mipmap.common_download);
                    break;
            }
        }


        @Override
        public void onClick(View v) {
            // Finished rows ignore taps, so a downloaded pack can only be removed through
            // clear-all.
            if (mItem.state == DownloadFileTask.State.STATE_FINISHED) {
                return;
            }
            toggleDownload(mItem);
        }
    }
}

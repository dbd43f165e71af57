/*
 * Handles one poll of a conversion record's status for SttConvertHistoryDetailActivity. Each
 * callback keeps the request id it was created with and ignores its result once the activity's
 * current reload id differs, so only the latest poll updates the screen. A success resets the
 * retry count, shows upload progress and records whether the summary is finished. It then either
 * schedules another poll through the activity's reload handler and runnable, or loads or clears
 * the summary. A failure may restart or resubmit the conversion, then schedules the same runnable
 * again with a linear backoff capped at 30 seconds.
 */
package link.zhidou.free.talk.ui.activity.convert;

import android.text.TextUtils;
import android.view.View;

import java.util.List;

import io.reactivex.rxjava3.core.SingleObserver;

import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.beans.convert.LineInfo;
import link.zhidou.free.talk.utils.SttConvertManager;
import link.zhidou.free.talk.utils.SttConvertUtils;
import link.zhidou.zdlibrary.net.NetworkState;

import io.reactivex.rxjava3.disposables.Disposable;

public class ReloadStatusCallback implements SingleObserver<SttConvertUtils.RecordInfo> {
    public final SttConvertHistoryDetailActivity detailActivity;

    /**
     * This is the id of the reload that created this callback; both result methods compare it with
     * the activity's current reload id.
     */
    public final long requestId;
    public ReloadStatusCallback(SttConvertHistoryDetailActivity activity, long rid) {
        this.detailActivity = activity;
        this.requestId = rid;
    }

    @Override
    public void onSuccess(SttConvertUtils.RecordInfo info) {
        // A newer reload has started since this one, so this result is dropped without touching
        // the UI or the retry count.
        if (requestId != SttConvertHistoryDetailActivity.getReloadRequestId(detailActivity)) {
            detailActivity.log("reloadConvertStatus onSuccess stale, drop");
            return;
        }
        // A successful poll resets the backoff, so the next failure waits 3000 ms again.
        SttConvertHistoryDetailActivity.setReloadRetryCount(detailActivity, 0);
        // Status -1 counts as still uploading; progress is pushed to the activity only when
        // uploadProgress reports more than 0.
        if (info.convertStatus == -1) {
                            double prog = SttConvertManager.getInstance().uploadProgress(info);
                            if (prog > 0) {
                                detailActivity.uploadProgress(info, prog);
                            }
                        }
                        detailActivity.log("reloadConvertStatus onSuccess");
                        detailActivity.mBinding.clytLoading.setVisibility(View.GONE);

                        // 总结状态
                        SttConvertHistoryDetailActivity.setSummaryFinished(detailActivity,1 == info.summaryStatus);
                        // 有网络且总结状态为 0 或没有总结 ID 时，延时重新加载
                        if (NetworkState.from(MApp.get()).isConnected() && (info.summaryStatus == 0 || info.noHaveSummaryId())) {
                            // Polling continues after the activity's reload delay, and the summary
                            // text stays empty until a later poll.
                            SttConvertHistoryDetailActivity.getReloadHandler(detailActivity).postDelayed(SttConvertHistoryDetailActivity.getReloadRunnable(detailActivity), SttConvertHistoryDetailActivity.getReloadDelay(detailActivity));
                            SttConvertHistoryDetailActivity.setSummaryText(detailActivity, "");
                        } else {
                            // When the activity's stored record has no failure code, the summary
                            // is loaded using the summary id from this response.
                            if (SttConvertHistoryDetailActivity.getRecordInfo(detailActivity).summaryFailCode.isEmpty()) {
                                SttConvertHistoryDetailActivity.loadSummary(detailActivity,info.summaryId);
                            } else {
                                // For a transcription that is too short, the original text view
                                // shows each line from the line adapter followed by a newline; for
                                // example, lines "a" and "b" give "a\nb\n".
                                if (SttConvertHistoryDetailActivity.getRecordInfo(detailActivity).summaryFailCode.equals("TRANSCRIPTION_CONTENT_TOO_SHORT")) {
                                    List<LineInfo> transcribeLines = SttConvertHistoryDetailActivity.getLineAdapter(detailActivity).getData();
                                    StringBuilder sb = new StringBuilder();
                                    for (LineInfo line : transcribeLines) {
                                        sb.append(line.stt)
                                                .append("\n");
                                    }
                                    detailActivity.mBinding.originalTextTv.setText(sb.toString());
                                }
                                // Every summary failure code leaves the summary text empty.
                                SttConvertHistoryDetailActivity.setSummaryText(detailActivity, "");
                            }
                        }
    }

    @Override
    public void onError(Throwable throwable) {
        if (requestId != SttConvertHistoryDetailActivity.getReloadRequestId(detailActivity)) {
            detailActivity.log("reloadConvertStatus onError stale, drop");
            return;
        }
        detailActivity.log("reloadConvertStatus onError");
        // Only an IllegalAccessException with exactly the message "Record taskId is Null" restarts
        // the conversion here; any other message falls through to the checks below.
        if (throwable instanceof IllegalAccessException) {
                            String message = throwable.getMessage();
                            if (!TextUtils.isEmpty(message)) {
                                if (message.equals("Record taskId is Null")) {
                                    SttConvertHistoryDetailActivity.restartConvert(detailActivity);
                                }
                            }
                        }
                        // 没有任务 ID
                        if (SttConvertHistoryDetailActivity.getRecordInfo(detailActivity).noHasTaskId()) {
                            // A stored record without a task id gets its conversion task submitted
                            // again.
                            SttConvertHistoryDetailActivity.submitConvertTask(detailActivity);
                        } else {
                            // When a task id exists, status 0 or -1 restarts the conversion; any
                            // other status only hides the loading overlay.
                            if (SttConvertHistoryDetailActivity.getRecordInfo(detailActivity).convertStatus == 0
                                    || SttConvertHistoryDetailActivity.getRecordInfo(detailActivity).convertStatus == -1) {
                                detailActivity.mBinding.clytLoading.setVisibility(View.GONE);
                                SttConvertHistoryDetailActivity.restartConvert(detailActivity);
                            } else {
                                detailActivity.mBinding.clytLoading.setVisibility(View.GONE);
                            }
                        }
                        detailActivity.loge("reloadConvertStatus error: ", throwable);
                        // Upload progress is taken from the stored record, because a failed poll
                        // brings no new RecordInfo.
                        if (SttConvertHistoryDetailActivity.getRecordInfo(detailActivity).convertStatus == -1) {
                            double prog = SttConvertManager.getInstance().uploadProgress(SttConvertHistoryDetailActivity.getRecordInfo(detailActivity));
                            if (prog > 0) {
                                detailActivity.uploadProgress(SttConvertHistoryDetailActivity.getRecordInfo(detailActivity), prog);
                            }
                        }

                        // The delay grows linearly with the retry count read before it is
                        // increased. A count of 0 gives 3000 ms and a count of 3 gives 12000 ms.
                        // From count 9 onward the min below caps it at 30000 ms; count 12, for
                        // example, would give 39000.
                        long next = 3000L * (SttConvertHistoryDetailActivity.getReloadRetryCount(detailActivity) + 1);
                        SttConvertHistoryDetailActivity.increaseReloadRetryCount(detailActivity);
                        next = Math.min(next, 30000L);

                        // Pending callbacks are removed first, so only one reload stays scheduled
                        // even if another was already queued.
                        SttConvertHistoryDetailActivity.getReloadHandler(detailActivity).removeCallbacks(SttConvertHistoryDetailActivity.getReloadRunnable(detailActivity));
                        SttConvertHistoryDetailActivity.getReloadHandler(detailActivity).postDelayed(SttConvertHistoryDetailActivity.getReloadRunnable(detailActivity), next);
    }

    @Override
    public void onSubscribe(Disposable d) {
        // Registering the Disposable lets the activity cancel a poll in flight; unlike the other
        // callbacks, no loading view is shown here.
        SttConvertHistoryDetailActivity.addReloadDisposable(detailActivity, d);

    }
}

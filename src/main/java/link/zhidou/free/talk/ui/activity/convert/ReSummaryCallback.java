/*
 * Reacts to a re-summary request made from SttConvertHistoryDetailActivity. onSubscribe registers
 * the Disposable and shows the loading view. Both outcomes hide the loading view and clear the
 * activity's re-summarizing flag. On success, the summary view is clicked to refresh the page. On
 * failure, the error code decides the feedback: a repeat submission shows a toast, and reaching
 * the maximum count shows a tip dialog that is kept on the activity and reused.
 */
package link.zhidou.free.talk.ui.activity.convert;

import android.view.View;

import dialog.TipDialog;

import io.reactivex.rxjava3.core.SingleObserver;

import link.zhidou.appdata.bean.ErrBody;
import link.zhidou.free.talk.R;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.utils.SttConvertManager;

import io.reactivex.rxjava3.disposables.Disposable;

import toast.ToastUtils;

public class ReSummaryCallback implements SingleObserver<Boolean> {
    public final SttConvertHistoryDetailActivity detailActivity;

    public ReSummaryCallback(SttConvertHistoryDetailActivity activity) {
        this.detailActivity = activity;
    }


    @Override
    public void onSuccess(Boolean aBoolean) {

        // 刷新页面

        detailActivity.getLoadingView().setVisibility(View.GONE);
        // A simulated tap on summarizeView runs its click handler, and that handler refreshes the
        // page with the new summary.
        detailActivity.mBinding.summarizeView.performClick();
        detailActivity.log("sttReSummary onSuccess");
        // The flag is cleared in both outcomes so another re-summary can be started later.
        SttConvertHistoryDetailActivity.setReSummarizing(detailActivity, false);
    }

    @Override
    public void onError(Throwable throwable) {
        detailActivity.getLoadingView().setVisibility(View.GONE);
        SttConvertHistoryDetailActivity.setReSummarizing(detailActivity, false);
        ErrBody errorInfo = SttConvertManager.getInstance().error2ErrBody(throwable);
        // Only these two error codes produce feedback; any other code just ends the loading state
        // silently.
        if (errorInfo.getErrCode().equals("REPEAT_SUBMIT_SUMMARY_ERROR")) {
            // The application context is used for this toast instead of the activity.
            ToastUtils.show(MApp.get(), R.string.do_not_operate_frequently);
        } else if (errorInfo.getErrCode().equals("REACH_MAX_SUMMARY_TIMES")) {
            // The dialog is built lazily the first time the limit is hit and stored on the
            // activity, so later errors reuse the same instance.
            if (SttConvertHistoryDetailActivity.getTimesOutDialog(detailActivity) == null) {
                TipDialog timesOutDialog = new TipDialog(detailActivity)
                        .message(R.string.convert_times_out_tips)
                        .title(R.string.common_tip_title)
                        .cancelVisibility(View.GONE)
                        .confirm(R.string.common_confirm, view -> {
                            // The confirm button dismisses the stored dialog that it belongs to.
                            SttConvertHistoryDetailActivity.getTimesOutDialog(detailActivity).dismiss();
                        });

                SttConvertHistoryDetailActivity.setTimesOutDialog(detailActivity, timesOutDialog);
            }
            // The isShowing check keeps a dialog that is already open from being shown a second
            // time.
            if (!SttConvertHistoryDetailActivity.getTimesOutDialog(detailActivity).isShowing()) {
                SttConvertHistoryDetailActivity.getTimesOutDialog(detailActivity).show();
            }
        }
    }

    @Override
    public void onSubscribe(Disposable d) {
        // Registering the Disposable with the activity lets it cancel the request before the
        // result arrives.
        SttConvertHistoryDetailActivity.addReSummaryDisposable(detailActivity, d);
        detailActivity.getLoadingView().setVisibility(View.VISIBLE);
    }
}

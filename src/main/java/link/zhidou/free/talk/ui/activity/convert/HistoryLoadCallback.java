/*
 * Manages the history list screen of SttConvertHistoryActivity around a single RecordPage request,
 * and returns the screen to normal mode whether the request succeeds or fails. onSubscribe
 * registers the Disposable with the activity and shows the loading overlay. onSuccess and onError
 * both hide the overlay, drop the selected items from the adapter and clear the selection. They
 * also switch the empty-state views and restore the delete label, the options bar and the record
 * button. The RecordPage value itself is never read; onError also maps the throwable to an ErrBody
 * and shows its message as a toast.
 */
package link.zhidou.free.talk.ui.activity.convert;

import android.text.TextUtils;
import android.view.View;

import data.RecordPage;

import io.reactivex.rxjava3.core.SingleObserver;

import link.zhidou.appdata.bean.ErrBody;
import link.zhidou.free.talk.R;
import link.zhidou.free.talk.utils.SttConvertManager;

import io.reactivex.rxjava3.disposables.Disposable;

import toast.ToastUtils;

public class HistoryLoadCallback implements SingleObserver<RecordPage> {
    public final SttConvertHistoryActivity activity;

    public HistoryLoadCallback(SttConvertHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(RecordPage recordPage) {

        activity.mBinding.clytLoading.setVisibility(View.GONE);

        // Items are removed before the selection is cleared, because removeItems is passed the
        // list that getSelectedItems() returns.
        activity.adapter.removeItems(activity.adapter.getSelectedItems());
        activity.adapter.getSelectedItems().clear();
        // The empty text and image are checked after removal, so they appear when the last rows
        // were just removed.
        activity.mBinding.tvEmpty.setVisibility(activity.adapter.getData().isEmpty() ? View.VISIBLE : View.GONE);
        activity.mBinding.emptyIv.setVisibility(activity.adapter.getData().isEmpty() ? View.VISIBLE : View.GONE);
        activity.mBinding.recordDeleteBt.setText(R.string.common_delete);
        activity.adapter.setSelectMode(false);
        activity.mBinding.recordOptionsGroup.setVisibility(View.GONE);
        activity.mBinding.toRecordIv.setVisibility(View.VISIBLE);
    }

    @Override
    public void onError(Throwable throwable) {

        activity.mBinding.clytLoading.setVisibility(View.GONE);

        activity.adapter.removeItems(activity.adapter.getSelectedItems());
        activity.adapter.getSelectedItems().clear();
        activity.mBinding.tvEmpty.setVisibility(activity.adapter.getData().isEmpty() ? View.VISIBLE : View.GONE);
        activity.mBinding.emptyIv.setVisibility(activity.adapter.getData().isEmpty() ? View.VISIBLE : View.GONE);
        activity.mBinding.recordDeleteBt.setText(R.string.common_delete);
        activity.adapter.setSelectMode(false);
        activity.mBinding.recordOptionsGroup.setVisibility(View.GONE);
        activity.mBinding.toRecordIv.setVisibility(View.VISIBLE);

        ErrBody errorInfo = SttConvertManager.getInstance().error2ErrBody(throwable);
        // No toast is shown when the mapping gives null or an empty message.
        if (errorInfo != null && !TextUtils.isEmpty(errorInfo.getErrMsg())) {
            ToastUtils.show(activity, errorInfo.getErrMsg());
        }
    }

    @Override
    public void onSubscribe(Disposable d) {
        // Registering the Disposable with the activity lets it cancel this request.
        SttConvertHistoryActivity.addLoadDisposable(activity, d);
        activity.mBinding.clytLoading.setVisibility(View.VISIBLE);
    }
}

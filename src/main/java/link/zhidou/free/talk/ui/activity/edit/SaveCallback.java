/*
 * Observes a save operation for MarkDownEditActivity. It registers the subscription with the
 * activity through addDisposable and shows the loading overlay, then hides the overlay on either
 * outcome. On success it also shows a saved toast, returns RESULT_OK and finishes. On error it
 * only hides the overlay.
 */
package link.zhidou.free.talk.ui.activity.edit;

import android.app.Activity;
import android.view.View;

import io.reactivex.rxjava3.core.SingleObserver;

import link.zhidou.free.talk.R;
import link.zhidou.free.talk.base.MApp;

import io.reactivex.rxjava3.disposables.Disposable;

import toast.ToastUtils;

public class SaveCallback implements SingleObserver<Object> {
    public final MarkDownEditActivity mActivity;

    public SaveCallback(MarkDownEditActivity markDownEditActivity) {
        mActivity = markDownEditActivity;
    }

    @Override
    public void onError(Throwable e) {
        mActivity.mBinding.loadingFl.setVisibility(View.GONE);
    }

    @Override
    public void onSubscribe(Disposable d) {
        mActivity.addDisposable(d);
        mActivity.mBinding.loadingFl.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSuccess(Object o) {
        mActivity.mBinding.loadingFl.setVisibility(View.GONE);
        ToastUtils.show(MApp.get(), R.string.common_save_success);
        mActivity.setResult(Activity.RESULT_OK);
        mActivity.finish();
    }
}

/*
 * Loads markdown text for TemplateDetailsActivity. onSubscribe registers the Disposable with the
 * activity and shows the loading layout. onSuccess hides the layout, logs the text and passes it
 * to the activity's markdown loader for rendering into templateSchemeWv. onError only hides the
 * loading layout.
 */
package link.zhidou.free.talk.ui.activity.convert;

import android.view.View;

import io.reactivex.rxjava3.core.SingleObserver;


import io.reactivex.rxjava3.disposables.Disposable;

public class MarkdownCallback implements SingleObserver<String> {
    public final TemplateDetailsActivity activity;

    public MarkdownCallback(TemplateDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSubscribe(Disposable d) {
        TemplateDetailsActivity.addMarkdownDisposable(activity, d);

        activity.mBinding.loadingViewFl.getRoot().setVisibility(View.VISIBLE);
    }

    @Override
    public void onSuccess(String markdown) {
        activity.mBinding.loadingViewFl.getRoot().setVisibility(View.GONE);

        activity.log("markdown:" + markdown);
        // The loader comes from the activity, so this callback holds no rendering state of its
        // own.
        TemplateDetailsActivity.getMarkdownLoader(activity).loadMarkdown(activity.mBinding.templateSchemeWv, markdown);
    }

    @Override
    public void onError(Throwable e) {
        activity.mBinding.loadingViewFl.getRoot().setVisibility(View.GONE);
    }
}

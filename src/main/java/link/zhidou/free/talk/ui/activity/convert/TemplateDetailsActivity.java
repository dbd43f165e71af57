/*
 * Shows one summary template. startSelf passes its id and name as extras, initView puts the name
 * in the title bar, and initData asks SttConvertManager for the template's markdown.
 * MarkdownCallback takes the reply; getMarkdownLoader gives it this screen's loader for rendering,
 * and addMarkdownDisposable ties its subscription to the screen.
 */
package link.zhidou.free.talk.ui.activity.convert;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import link.zhidou.free.talk.R;
import link.zhidou.free.talk.base.BaseActivity;
import link.zhidou.free.talk.databinding.ActivityTemplateDetailsBinding;
import link.zhidou.free.talk.utils.MarkdownLoader;
import link.zhidou.free.talk.utils.SttConvertManager;

/**
 * A summary template (extras "id" and "name"): its markdown rendered in the WebView.
 */
public class TemplateDetailsActivity extends BaseActivity<ActivityTemplateDetailsBinding> {
    /**
     * One loader per screen, so the commonmark parser and renderer are built once.
     */
    private final MarkdownLoader markdownLoader = new MarkdownLoader();

    public static void startSelf(Context context, String templateId, String name) {
        Intent intent = new Intent(context, TemplateDetailsActivity.class);
        intent.putExtra("id", templateId);
        intent.putExtra("name", name);
        context.startActivity(intent);
    }

    @Override
    public void initView() {
        coloredStatus(ContextCompat.getColor(this, R.color.bg_subpage), true);
        mBinding.vActionBar.setTitle(getIntent().getStringExtra("name"));
    }

    @Override
    public void initData() {
        // The request runs on io and the reply is handled on the main thread.
        SttConvertManager.getInstance().loadTemplateMarkdown(getIntent().getStringExtra("id"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MarkdownCallback(this));
    }

    public static void addMarkdownDisposable(TemplateDetailsActivity activity, Disposable disposable) {
        activity.addDisposable(disposable);
    }

    public static MarkdownLoader getMarkdownLoader(TemplateDetailsActivity activity) {
        return activity.markdownLoader;
    }
}

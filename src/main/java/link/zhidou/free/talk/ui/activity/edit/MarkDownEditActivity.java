/*
 * Edits a summary's markdown. startForResult passes the record as extra "data" and the current
 * text as extra "markdown". The title bar button sends the edited text to the record's task as a
 * MODIFY_SUMMARY update, and SaveCallback handles the reply. The opening screen reloads the
 * summary when this screen returns RESULT_OK.
 */
package link.zhidou.free.talk.ui.activity.edit;

import android.app.Activity;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import link.zhidou.appdata.DataManager;
import link.zhidou.free.talk.R;
import link.zhidou.free.talk.base.BaseActivity;
import link.zhidou.free.talk.databinding.ActivityMarkDownEditBinding;
import link.zhidou.free.talk.utils.SttConvertManager;
import link.zhidou.free.talk.utils.SttConvertUtils;

/**
 * 编辑总结 (markdown): the title bar's button saves it to the record's task (SaveCallback).
 */
public class MarkDownEditActivity extends BaseActivity<ActivityMarkDownEditBinding> {
    /**
     * Read from the extra "data" in initView; its taskId names the task that is updated.
     */
    public SttConvertUtils.RecordInfo recordInfo;

    public static void startForResult(Activity activity, SttConvertUtils.RecordInfo recordInfo, String markdown, int requestCode) {
        Intent intent = new Intent(activity, MarkDownEditActivity.class);
        intent.putExtra("data", recordInfo);
        intent.putExtra("markdown", markdown);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void initView() {
        coloredStatus(ContextCompat.getColor(this, R.color.bg_subpage), true);
        recordInfo = (SttConvertUtils.RecordInfo) getIntent().getSerializableExtra("data");
        mBinding.edtMarkdown.setText(getIntent().getStringExtra("markdown"));
        // Each tap sends the text as it is at that moment; the request runs on io and the reply is
        // handled on the main thread.
        mBinding.vActionBar.setOnSettingsClickListener(v -> SttConvertManager.getInstance()
                .updateConvertOrSummary(recordInfo, DataManager.UpdatePurpose.MODIFY_SUMMARY, mBinding.edtMarkdown.getText().toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SaveCallback(this)));
    }
}

/*
 * Screen for editing a speech-to-text transcript. initView reads the RecordInfo passed as the
 * "data" extra. initData loads the transcript from file into the list adapter and keeps it in
 * content. ItemClickListener edits or removes phrases and sets contentChanged. When contentChanged
 * is set, leaving by back or by the action bar button asks whether to save. Saving copies the
 * adapter's phrases into content, rebuilds the per-channel combined text, sends the JSON through
 * SttConvertManager, then writes the file and finishes with RESULT_OK.
 */
package link.zhidou.free.talk.ui.activity.edit;

import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.Gson;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.core.SingleObserver;

import link.zhidou.app.base.BaseApp;
import link.zhidou.appdata.DataManager;
import link.zhidou.appdata.bean.ErrBody;
import link.zhidou.free.talk.R;
import link.zhidou.free.talk.base.BaseActivity;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.beans.convert.ConvertFileContentBean;
import link.zhidou.free.talk.beans.convert.RecognizedPhrasesBean;
import link.zhidou.free.talk.databinding.ActivitySttConvertEditBinding;
import link.zhidou.free.talk.utils.SttConvertManager;
import link.zhidou.free.talk.utils.SttConvertUtils;
import link.zhidou.zdlibrary.log.LogUtils;
import link.zhidou.zdlibrary.net.NetworkState;
import link.zhidou.zdwidget.popup.SimpleEditDialog;

import adapter.RecognizedPhrasesAdapter;
import dialog.TipDialog;
import io.reactivex.rxjava3.disposables.Disposable;
import toast.ToastUtils;
import androidx.core.content.ContextCompat;

/**
 * 编辑语音转写内容界面
 */
public class SttConvertEditActivity extends BaseActivity<ActivitySttConvertEditBinding> {
    public static final String TAG = SttConvertEditActivity.class.getSimpleName();
    public RecognizedPhrasesAdapter mAdapter;
    public SimpleEditDialog editDialog;
    public SttConvertUtils.RecordInfo recordInfo;
    public TipDialog exitDialog;
    /**
     * Set by ItemClickListener on any delete or confirm, even when the text is unchanged. It
     * decides whether leaving asks to save.
     */
    public boolean contentChanged = false;
    /**
     * Stays null until initData succeeds. If it is still null, saveContent just finishes.
     */
    public ConvertFileContentBean content;

    @Override
    public void initView() {
        coloredStatus(ContextCompat.getColor(this, R.color.bg_subpage), true);

        // tag 页面标题
        recordInfo = (SttConvertUtils.RecordInfo) getIntent().getSerializableExtra("data");
        if (recordInfo == null) {
            finish();
        }

        // The action bar settings button acts as the exit: it closes at once when nothing changed
        // and otherwise offers to save.
        mBinding.vActionBar.setTitle(recordInfo.name).setOnSettingsClickListener(v -> {
            if (!contentChanged) {
                finish();
            } else {
                showExitConfirmDialog();
            }
        });

        // 2.3 初始化列表内容
        mBinding.editConvertRv.setAdapter(mAdapter = new RecognizedPhrasesAdapter());
        // 2.4列表选项点击事件
        mAdapter.setOnItemClickListener(new ItemClickListener(this));
    }

    @Override
    public void initData() {
        // The overlay is shown before the load starts and is hidden again on either outcome.
        mBinding.loadingFl.setVisibility(View.VISIBLE);
        SttConvertUtils.loadContentFromFile(this, recordInfo)
                .subscribe(new SingleObserver<ConvertFileContentBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mBinding.loadingFl.setVisibility(View.VISIBLE);
                        addDisposable(d);
                    }

                    @Override
                    public void onSuccess(ConvertFileContentBean result) {
                        mBinding.loadingFl.setVisibility(View.GONE);
                        // Keeping the whole bean lets saveContent write it back with only the
                        // phrases and the combined text replaced.
                        content = result;
                        mAdapter.setList(result.getRecognizedPhrases());
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The full stack trace is turned into one string so it is logged as a
                        // single entry. The screen then closes because there is nothing to edit.
                        StringWriter stringWriter = new StringWriter();
                        PrintWriter printWriter = new PrintWriter(stringWriter);
                        e.printStackTrace(printWriter);
                        LogUtils.e(TAG, stringWriter.toString());

                        mBinding.loadingFl.setVisibility(View.GONE);
                        finish();
                    }
                });
    }

    private void saveContent() {
        if (content == null) {
            finish();
            return;
        }
        // Without a network connection the user stays on the screen and the edits are kept.
        if (!NetworkState.from(BaseApp.getContext()).isConnected()) {
            ToastUtils.show(MApp.get(), R.string.common_error_network);
            return;
        }
        // 更新内容数据
        // 重建脚本到区分通道的列表
        content.setRecognizedPhrases(mAdapter.getData());
        buildCombinedPhrases();
        // The remote update runs first, and flatMap writes the file only after the update
        // succeeds, so a failed update leaves the file unchanged. The work runs on the io
        // scheduler and the callbacks run on the main thread.
        SttConvertManager.getInstance()
                .updateConvertOrSummary(recordInfo, DataManager.UpdatePurpose.MODIFY_RESULT,
                        new Gson().toJson(content))
                .flatMap(aBoolean -> SttConvertUtils.editSttContentToFile(recordInfo, content))
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                        mBinding.loadingFl.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        mBinding.loadingFl.setVisibility(View.GONE);

                        ToastUtils.show(MApp.get(), R.string.common_save_success);
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        mBinding.loadingFl.setVisibility(View.GONE);
                        // A toast appears only when the error maps to an ErrBody with a message.
                        // Otherwise the overlay just hides and the screen stays open.
                        ErrBody errBody = SttConvertManager.getInstance().error2ErrBody(e);
                        if (errBody != null && !TextUtils.isEmpty(errBody.getErrMsg())) {
                            ToastUtils.show(SttConvertEditActivity.this, errBody.getErrMsg());
                        }
                    }
                });
    }

    /**
     * Joins the Display text per channel, in list order, into one combined bean per channel.
     * Example: phrases (channel 0 "Hi"), (channel 1 "Yes"), (channel 0 " there") give [{0,"Hi
     * there"},{1,"Yes"}]. Phrases with a null channel or no NBest entries are skipped.
     */
    public final void buildCombinedPhrases() {
        if (content == null) return;

        List<RecognizedPhrasesBean> recognizedPhrases = mAdapter.getData();
        // Channels appear in the output in the order they are first met, so if channel 1 comes
        // first it is listed first.
        Map<Integer, StringBuilder> builders = new LinkedHashMap<>(); // 用 channel 做 key，保证顺序可控
        if (recognizedPhrases != null) {
            for (RecognizedPhrasesBean bean : recognizedPhrases) {
                if (bean == null) continue;
                Integer channel = bean.getChannel();
                if (channel == null) continue;
                List<RecognizedPhrasesBean.NBestBean> nBest = bean.getNBest();
                if (nBest == null || nBest.isEmpty()) {
                    continue;
                }
                StringBuilder accumulator = builders.get(channel);
                if (accumulator == null) {
                    accumulator = new StringBuilder();
                    builders.put(channel, accumulator);
                }

                // Every NBest entry is appended with no separator, while the edit dialog only
                // touches the first entry.
                for (RecognizedPhrasesBean.NBestBean nBestBean : nBest) {
                    if (nBestBean == null) continue;
                    String display = nBestBean.getDisplay();
                    if (display == null) continue;
                    accumulator.append(display);
                }
            }
        }

        // 构造最终对象数组
        List<ConvertFileContentBean.CombinedRecognizedPhrasesBean> finalArray = new ArrayList<>();
        for (Map.Entry<Integer, StringBuilder> entry : builders.entrySet()) {
            ConvertFileContentBean.CombinedRecognizedPhrasesBean combined = new ConvertFileContentBean.CombinedRecognizedPhrasesBean();
            combined.setChannel(entry.getKey());
            combined.setDisplay(entry.getValue().toString());
            finalArray.add(combined);
        }

        // If no phrase qualifies, the list is empty and still replaces any earlier combined data.
        content.setCombinedRecognizedPhrases(finalArray);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only while there are unsaved changes.
        if (keyCode == KeyEvent.KEYCODE_BACK && contentChanged) {
            // 弹出对话框
            showExitConfirmDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showExitConfirmDialog() {
        // The dialog is created once and reused, and its buttons are set again on each show.
        if (exitDialog == null) {
            exitDialog = new TipDialog(this);
        }
        exitDialog.setTitleText(R.string.common_tip_title)
                .setMessageText(R.string.save_changed_content)
                .setNegativeButton(R.string.common_cancel, (v) -> {
                    exitDialog.dismiss();
                    finish();
                })
                .setPositiveButton(R.string.common_save, (v) -> {
                    // saveContent closes the screen itself on success. On failure or without a
                    // network, only the dialog is dismissed and the user stays on the screen.
                    saveContent();
                    exitDialog.dismiss();
                })
                .show();
    }

    @Override
    public void onDestroy() {
        if (editDialog != null) {
            if (!editDialog.isShowing()) {
                editDialog.dismiss();
            }
            editDialog = null;
        }
        super.onDestroy();
    }
}

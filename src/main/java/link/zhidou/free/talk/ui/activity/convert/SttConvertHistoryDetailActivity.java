/*
 * Shows one conversion from the RecordInfo in the extra "Data". reloadConvertStatus asks the
 * backend for the task's status and copies it into the stored record. When the status is 1 it also
 * reads the transcript into the line list, then hands the record to ReloadStatusCallback together
 * with a request id. The static accessors at the end expose the poll state (id, retry count,
 * handler, runnable, delay), the summary text and the conversion start to that callback and to
 * ReSummaryCallback. Both editors are opened for a result, which triggers a reload. Upload and
 * conversion events from SttConvertManager arrive through the base class and are matched by record
 * key.
 */
package link.zhidou.free.talk.ui.activity.convert;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

import dialog.TipDialog;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import link.zhidou.appdata.bean.convert.ConvertStatusBean;
import link.zhidou.free.talk.R;
import link.zhidou.free.talk.beans.convert.ConvertFileContentBean;
import link.zhidou.free.talk.beans.convert.LineInfo;
import link.zhidou.free.talk.beans.convert.RecognizedPhrasesBean;
import link.zhidou.free.talk.databinding.ActivitySttConvertHistoryDetailBinding;
import link.zhidou.free.talk.ui.activity.edit.MarkDownEditActivity;
import link.zhidou.free.talk.ui.activity.edit.SttConvertEditActivity;
import link.zhidou.free.talk.utils.SttConvertManager;
import link.zhidou.free.talk.utils.SttConvertUtils;
import link.zhidou.zdwidget.popup.ItemOptListPopup;
import toast.ToastUtils;

/**
 * One conversion (extra "Data", a RecordInfo): its summary and transcript lines. While the
 * conversion or its summary is still being made it polls their status (ReloadStatusCallback),
 * backing off on errors; it summarises again (ReSummaryCallback) and opens the transcript editor,
 * the summary editor and the summary templates.
 */
public class SttConvertHistoryDetailActivity extends BaseSttConvertActivity<ActivitySttConvertHistoryDetailBinding> {
    /**
     * Request codes that tell onActivityResult which editor returned.
     */
    public static final int REQUEST_EDIT_TRANSCRIPT = 1;
    public static final int REQUEST_EDIT_SUMMARY = 2;
    /**
     * How often the status is polled while the summary is being made.
     */
    private static final long RELOAD_DELAY = 3000L;

    /**
     * Replaced by the manager's record when onStartConvertComplete reports the same key.
     */
    private SttConvertUtils.RecordInfo recordInfo;
    /**
     * Each poll gets the next id; a reply to an older one is dropped.
     */
    private long reloadRequestId;
    /**
     * Read and changed only through the static accessors below.
     */
    private int reloadRetryCount;
    /**
     * Gates the summary editor; it is set from outside through setSummaryFinished.
     */
    private boolean summaryFinished;
    /**
     * Set when a new summary is requested; it is cleared through setReSummarizing.
     */
    private boolean reSummarizing;
    /**
     * This screen has started the record's conversion (upload and submit) and waits for it.
     */
    private boolean converting;
    /**
     * The markdown handed to the summary editor. setSummaryText keeps it in step with summaryTv.
     */
    private String summaryText = "";
    private TipDialog timesOutDialog;
    /**
     * Bound to the main looper, so a delayed poll starts on the UI thread.
     */
    private final Handler reloadHandler = new Handler(Looper.getMainLooper());
    /**
     * A single instance, so removeCallbacks in reloadConvertStatus and release can cancel a poll
     * already scheduled.
     */
    private final Runnable reloadRunnable = this::reloadConvertStatus;
    /**
     * Each transcript line is shown as the text of the item's root TextView.
     */
    private final BaseQuickAdapter<LineInfo, BaseViewHolder> lineAdapter = new BaseQuickAdapter<>(R.layout.item_convert_text) {
        @Override
        protected void convert(@NonNull BaseViewHolder holder, LineInfo item) {
            ((TextView) holder.itemView).setText(item.stt);
        }
    };

    @Override
    public void initView() {
        coloredStatus(ContextCompat.getColor(this, R.color.bg_subpage), true);
        // Everything on this screen assumes the extra is present; the title is set from
        // recordInfo.name on the next lines.
        recordInfo = (SttConvertUtils.RecordInfo) getIntent().getSerializableExtra("Data");
        initTitleBar(true);
        mBinding.vActionBar.setTitle(recordInfo.name).setOnSettingsClickListener(v -> {
            Intent intent = new Intent(this, SttConvertEditActivity.class);
            intent.putExtra("data", recordInfo);
            startActivityForResult(intent, REQUEST_EDIT_TRANSCRIPT);
        });
        mBinding.lineRv.setAdapter(lineAdapter);
        // 重新加载总结
        mBinding.summarizeView.setOnClickListener(v -> reloadConvertStatus());
        mBinding.reSummaryTv.setOnClickListener(v -> {
            // The flag is set before the request; ReSummaryCallback receives the reply.
            reSummarizing = true;
            SttConvertManager.getInstance().reSummary(recordInfo)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ReSummaryCallback(this));
        });
        mBinding.editSummaryTv.setOnClickListener(v -> {
            // The summary can only be edited once it is finished; before that the tap only shows a
            // toast.
            if (!summaryFinished) {
                ToastUtils.show(this, R.string.stt_detail_summary_not_ready);
                return;
            }
            // The editor receives the current summaryText. A RESULT_OK reply reloads the summary
            // by its id.
            MarkDownEditActivity.startForResult(this, recordInfo, summaryText, REQUEST_EDIT_SUMMARY);
        });
        mBinding.templateTv.setOnClickListener(v -> showTemplates());
    }

    @Override
    public void initData() {
        // The overlay covers the first poll.
        mBinding.clytLoading.setVisibility(View.VISIBLE);
        reloadConvertStatus();
    }

    /**
     * Polls the record's status, then (once converted) reads its transcript; ReloadStatusCallback
     * goes on from there.
     */
    private void reloadConvertStatus() {
        // Each call takes a new id, so replies to calls still in flight carry an older id than the
        // current one.
        long requestId = ++reloadRequestId;
        // Cancels any scheduled poll, so a manual reload (a tap or an editor result) is not
        // followed by a duplicate.
        reloadHandler.removeCallbacks(reloadRunnable);
        // defer runs the taskId check on the io thread at subscription. A record without a task
        // fails at once with IllegalAccessException instead of querying the backend.
        Single.defer(() -> recordInfo.noHasTaskId()
                        ? Single.<ConvertStatusBean>error(new IllegalAccessException("Record taskId is Null"))
                        : SttConvertManager.getInstance().checkConvertStatus(Collections.emptyList(), Collections.singletonList(recordInfo.taskId)))
                .map(this::updateRecordInfo)
                .flatMap(info -> info.convertStatus != 1 ? Single.just(Collections.<LineInfo>emptyList())
                        : SttConvertUtils.loadContentFromFile(this, info).map(SttConvertHistoryDetailActivity::toLines))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(lines -> {
                    // Until the status is 1 the list is empty and the lines already shown are
                    // kept; only a converted record replaces them.
                    if (!lines.isEmpty()) {
                        lineAdapter.setList(lines);
                    }
                    // Runs on the main thread and passes the updated record on to the callback.
                    return recordInfo;
                })
                .subscribe(new ReloadStatusCallback(this, requestId));
    }

    /**
     * Runs on the io thread. It copies the snapshot whose taskId matches into recordInfo, persists
     * it and returns it. If no snapshot matches, the exception reaches the callback as an error.
     */
    private SttConvertUtils.RecordInfo updateRecordInfo(ConvertStatusBean status) {
        for (ConvertStatusBean.SnapshotsBean snapshot : status.getSnapshots()) {
            if (recordInfo.taskId.equals(snapshot.getTaskId())) {
                recordInfo.convertStatus = snapshot.getStatus();
                recordInfo.summaryId = snapshot.summaryId;
                recordInfo.summaryStatus = snapshot.summaryStatus;
                // A null fail code is stored as "", so readers never see null here.
                recordInfo.summaryFailCode = snapshot.summaryFailCode == null ? "" : snapshot.summaryFailCode;
                recordInfo.saveOrUpdate();
                return recordInfo;
            }
        }
        throw new NoSuchElementException("no task " + recordInfo.taskId);
    }

    /**
     * Makes one line per recognised phrase from the first NBest candidate's display text. A null
     * or empty NBest gives an empty line, so the count always matches the phrases.
     */
    private static List<LineInfo> toLines(ConvertFileContentBean content) {
        List<LineInfo> lines = new ArrayList<>();
        for (RecognizedPhrasesBean phrase : content.getRecognizedPhrases()) {
            LineInfo line = new LineInfo();
            line.stt = phrase.getNBest() == null || phrase.getNBest().isEmpty() ? "" : phrase.getNBest().get(0).getDisplay();
            lines.add(line);
        }
        return lines;
    }

    /**
     * Uploads and submits the recording again, unless that is under way or the recording is not on
     * this phone.
     */
    private void startConvert() {
        // Skips when this screen is already converting, when there is no local path or the file is
        // gone, or when the manager still reports upload progress above 0 for this record key.
        if (converting || recordInfo.cardLocalPath == null || !new File(recordInfo.cardLocalPath).exists()
                || SttConvertManager.getInstance().uploadProgress(recordInfo) > 0) {
            return;
        }
        // Set before startConvert, which notifies listeners at once. onStartConvertComplete and
        // onStartConvertError clear it again.
        converting = true;
        SttConvertManager.getInstance().startConvert(recordInfo);
    }

    private void showTemplates() {
        addDisposable(SttConvertManager.getInstance().loadTemplates()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(templates -> {
                    // One popup entry per template, built from the id and name of each {id, name}
                    // object.
                    ItemOptListPopup.Entry[] entries = new ItemOptListPopup.Entry[templates.size()];
                    for (int i = 0; i < entries.length; i++) {
                        JsonObject template = templates.get(i);
                        entries[i] = new ItemOptListPopup.Entry(template.get("id").getAsString(), template.get("name").getAsString(),
                                -1, Gravity.START | Gravity.CENTER_VERTICAL, -1, -1);
                    }
                    new ItemOptListPopup(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            .setBackground(R.drawable.common_white_shape)
                            .setData(entries)
                            .setOnItemClickListener((popup, position, entry) -> {
                                // Opens the chosen template's details with its id and display
                                // text.
                                TemplateDetailsActivity.startSelf(this, (String) entry.feedbackObj, entry.text);
                                return false;
                            })
                            .showAsDropDown(mBinding.templateTv);
                }, e -> loge("loadTemplates err: ", e)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor changes nothing, so nothing is reloaded.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_EDIT_TRANSCRIPT) {
            // A transcript edit is read back through a full status poll.
            reloadConvertStatus();
        } else if (requestCode == REQUEST_EDIT_SUMMARY) {
            // A summary edit reloads only the summary text, by the stored summaryId.
            loadSummary(this, recordInfo.summaryId);
        }
    }

    @Override
    public void onStartConvertComplete(SttConvertUtils.RecordInfo info) {
        // The manager tells every listener about every record, so only events with this record's
        // key are acted on.
        if (info.key.equals(recordInfo.key)) {
            // Takes the manager's record, which now holds the new taskId and status, and polls it.
            recordInfo = info;
            converting = false;
            reloadConvertStatus();
        }
    }

    @Override
    public void onStartConvertError(SttConvertUtils.RecordInfo info, Throwable e) {
        if (info.key.equals(recordInfo.key)) {
            // Only the flag is cleared, which lets startConvert run again.
            converting = false;
        }
    }

    @Override
    public void uploadProgress(SttConvertUtils.RecordInfo info, double progress) {
        if (info.key.equals(recordInfo.key)) {
            // The progress is truncated for display, so 42.7 shows as 42.
            mBinding.summaryTv.setText(getString(R.string.stt_detail_uploading, (int) progress));
        }
    }

    @Override
    public View getLoadingView() {
        return mBinding.clytLoading;
    }

    @Override
    public void release() {
        // Drops a pending poll so none starts after the screen is released.
        reloadHandler.removeCallbacks(reloadRunnable);
        super.release();
    }

    /**
     * The static accessors from here on let the callback classes reach this screen's private poll,
     * summary and conversion state.
     */
    public static long getReloadRequestId(SttConvertHistoryDetailActivity activity) {
        return activity.reloadRequestId;
    }

    public static void setReloadRetryCount(SttConvertHistoryDetailActivity activity, int count) {
        activity.reloadRetryCount = count;
    }

    public static int getReloadRetryCount(SttConvertHistoryDetailActivity activity) {
        return activity.reloadRetryCount;
    }

    public static void increaseReloadRetryCount(SttConvertHistoryDetailActivity activity) {
        activity.reloadRetryCount++;
    }

    public static void setSummaryFinished(SttConvertHistoryDetailActivity activity, boolean finished) {
        activity.summaryFinished = finished;
    }

    public static Handler getReloadHandler(SttConvertHistoryDetailActivity activity) {
        return activity.reloadHandler;
    }

    public static Runnable getReloadRunnable(SttConvertHistoryDetailActivity activity) {
        return activity.reloadRunnable;
    }

    /**
     * Ignores the activity and always returns RELOAD_DELAY.
     */
    public static long getReloadDelay(SttConvertHistoryDetailActivity activity) {
        return RELOAD_DELAY;
    }

    /**
     * Updates both the text handed to the summary editor and the text on screen.
     */
    public static void setSummaryText(SttConvertHistoryDetailActivity activity, String text) {
        activity.summaryText = text;
        activity.mBinding.summaryTv.setText(text);
    }

    public static SttConvertUtils.RecordInfo getRecordInfo(SttConvertHistoryDetailActivity activity) {
        return activity.recordInfo;
    }

    /**
     * Fetches the summary markdown on io and shows it on the main thread. The subscription is tied
     * to the screen, and errors are only logged.
     */
    public static void loadSummary(SttConvertHistoryDetailActivity activity, String summaryId) {
        activity.addDisposable(SttConvertManager.getInstance().loadSummary(summaryId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(text -> setSummaryText(activity, text), e -> activity.loge("loadSummary err: ", e)));
    }

    public static BaseQuickAdapter<LineInfo, BaseViewHolder> getLineAdapter(SttConvertHistoryDetailActivity activity) {
        return activity.lineAdapter;
    }

    /**
     * Both of these entry points start the same path with startConvert's guards.
     */
    public static void restartConvert(SttConvertHistoryDetailActivity activity) {
        activity.startConvert();
    }

    public static void submitConvertTask(SttConvertHistoryDetailActivity activity) {
        activity.startConvert();
    }

    public static void addReloadDisposable(SttConvertHistoryDetailActivity activity, Disposable disposable) {
        activity.addDisposable(disposable);
    }

    public static void setReSummarizing(SttConvertHistoryDetailActivity activity, boolean reSummarizing) {
        activity.reSummarizing = reSummarizing;
    }

    public static TipDialog getTimesOutDialog(SttConvertHistoryDetailActivity activity) {
        return activity.timesOutDialog;
    }

    public static void setTimesOutDialog(SttConvertHistoryDetailActivity activity, TipDialog dialog) {
        activity.timesOutDialog = dialog;
    }

    public static void addReSummaryDisposable(SttConvertHistoryDetailActivity activity, Disposable disposable) {
        activity.addDisposable(disposable);
    }
}

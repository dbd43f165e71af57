/*
 * Lists the account's conversion history from SttConvertManager.loadHistory. It loads page 1 at
 * start, then loads the next page each time the list is scrolled to its bottom while more rows
 * remain and no load is running. The fields page, hasMore and loading hold that state: loadPage
 * sets loading before the request and its reply clears it, so scrolling sends one request at a
 * time. In select mode a tap toggles a record and the delete button sends the selected task ids to
 * deleteHistory. Outside select mode a tap opens the record's detail screen with a RecordInfo.
 */
package link.zhidou.free.talk.ui.activity.convert;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import adapter.ConvertHistoryAdapter;
import data.RecordPage;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import link.zhidou.free.talk.R;
import link.zhidou.free.talk.base.BaseActivity;
import link.zhidou.free.talk.databinding.ActivitySttConvertHistoryBinding;
import link.zhidou.free.talk.ui.activity.CardRecordActivity;
import link.zhidou.free.talk.utils.SttConvertManager;
import link.zhidou.free.talk.utils.SttConvertUtils;

/**
 * The account's conversion history, page by page while scrolling down. The title bar's button
 * switches select mode, in which taps select records and the delete button deletes them
 * (HistoryLoadCallback); otherwise a tap opens the record.
 */
public class SttConvertHistoryActivity extends BaseActivity<ActivitySttConvertHistoryBinding> {
    public final ConvertHistoryAdapter adapter = new ConvertHistoryAdapter();
    /**
     * The last page whose reply arrived. If page 3 fails to load, this stays 2, so the next scroll
     * asks for page 3 again.
     */
    private int page = 1;
    /**
     * True while the adapter holds fewer rows than the backend's total. For example, 40 rows shown
     * with a total of 45 keeps it true.
     */
    private boolean hasMore = true;
    /**
     * Guards the scroll listener, which fires many times per gesture, against sending a second
     * request while one is open.
     */
    private boolean loading;

    public static void startSelf(Context context) {
        context.startActivity(new Intent(context, SttConvertHistoryActivity.class));
    }

    @Override
    public void initView() {
        coloredStatus(ContextCompat.getColor(this, R.color.bg_subpage), true);
        // setSelectMode clears the selection on every switch, so select mode always starts with
        // nothing selected.
        mBinding.vActionBar.setOnSettingsClickListener(v -> setSelectMode(!adapter.isSelectMode()));
        mBinding.historyRv.setAdapter(adapter);
        adapter.setOnItemClickListener((quickAdapter, view, position) -> {
            RecordPage.Record record = adapter.getItemOrNull(position);
            if (record == null) {
                return;
            }
            if (adapter.isSelectMode()) {
                adapter.toggleSelected(record);
                // The delete button shows how many records are selected after each toggle.
                mBinding.recordDeleteBt.setText(getString(R.string.stt_history_delete_count, adapter.getSelectedItems().size()));
            } else {
                openRecord(record);
            }
        });
        mBinding.historyRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(1) is false at the bottom of the list, and also when the
                // list is too short to scroll.
                if (hasMore && !loading && !recyclerView.canScrollVertically(1)) {
                    loadPage(page + 1);
                }
            }
        });
        mBinding.recordDeleteBt.setOnClickListener(v -> {
            // With nothing selected, no request is sent.
            if (adapter.getSelectedItems().isEmpty()) {
                return;
            }
            List<String> taskIds = new ArrayList<>();
            for (RecordPage.Record record : adapter.getSelectedItems()) {
                taskIds.add(record.taskId);
            }
            // deleteHistory answers with the history's first page after the deletion, and
            // HistoryLoadCallback takes that reply.
            SttConvertManager.getInstance().deleteHistory(taskIds)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new HistoryLoadCallback(this));
        });
        mBinding.toRecordIv.setOnClickListener(v -> CardRecordActivity.startSelf(this));
    }

    @Override
    public void initData() {
        loadPage(1);
    }

    private void loadPage(int pageToLoad) {
        // loading and the overlay are set before subscribing, so a scroll in the meantime cannot
        // start a second load.
        loading = true;
        mBinding.clytLoading.setVisibility(View.VISIBLE);
        addDisposable(SttConvertManager.getInstance().loadHistory(pageToLoad)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(recordPage -> {
                    loading = false;
                    page = pageToLoad;
                    mBinding.clytLoading.setVisibility(View.GONE);
                    // Page 1 replaces the list, both at start and after a reload; any later page
                    // is appended to it.
                    if (pageToLoad == 1) {
                        adapter.setList(recordPage.records);
                    } else {
                        adapter.addData(recordPage.records);
                    }
                    // hasMore is compared against the rows actually held. For example, 20 rows
                    // after page 1 with a total of 45 means more, and 45 rows after page 3 means
                    // no more.
                    hasMore = adapter.getData().size() < recordPage.total;
                    mBinding.tvEmpty.setVisibility(adapter.getData().isEmpty() ? View.VISIBLE : View.GONE);
                    mBinding.emptyIv.setVisibility(adapter.getData().isEmpty() ? View.VISIBLE : View.GONE);
                }, e -> {
                    // The error path leaves page and hasMore unchanged, so the same page is
                    // retried on the next scroll to the bottom.
                    loading = false;
                    mBinding.clytLoading.setVisibility(View.GONE);
                    loge("loadHistory err: ", e);
                }));
    }

    private void setSelectMode(boolean selectMode) {
        adapter.getSelectedItems().clear();
        adapter.setSelectMode(selectMode);
        mBinding.recordDeleteBt.setText(R.string.common_delete);
        mBinding.recordOptionsGroup.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        mBinding.toRecordIv.setVisibility(selectMode ? View.GONE : View.VISIBLE);
    }

    /**
     * Opens the record's detail, with the phone's own record of it when there is one.
     */
    private void openRecord(RecordPage.Record record) {
        // The record stored on the phone, found by deviceTaskId, is preferred. It keeps fields the
        // history row lacks, such as cardLocalPath, which the detail screen needs to convert
        // again.
        SttConvertUtils.RecordInfo info = SttConvertUtils.RecordInfo.findByDeviceTaskId(record.deviceTaskId);
        if (info == null) {
            info = new SttConvertUtils.RecordInfo();
            info.name = record.name;
            info.taskId = record.taskId;
            info.deviceTaskId = record.deviceTaskId;
            info.convertStatus = record.status;
            // The history's duration is multiplied by 1000 into RecordInfo's unit, so 90 becomes
            // 90000.
            info.duration = record.duration * 1000L;
            info.timeStamp = record.createTime;
        }
        Intent intent = new Intent(this, SttConvertHistoryDetailActivity.class);
        // The detail screen reads the record back from the extra "Data".
        intent.putExtra("Data", info);
        startActivity(intent);
    }

    /**
     * Lets callback objects outside this class tie their subscriptions to this screen's
     * disposables.
     */
    public static void addLoadDisposable(SttConvertHistoryActivity activity, Disposable disposable) {
        activity.addDisposable(disposable);
    }
}

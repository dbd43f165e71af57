/*
 * Lists the signed-in user's conversion usage records, one page at a time. initView sends a
 * signed-out user to login and closes the screen; otherwise it sets up the title bar and the
 * RecyclerView. The RecyclerView's scroll listener increases page and calls initData when the list
 * reaches the bottom. initData fetches one page through DataManager and uses the loading flag so
 * that only one request runs at a time. Page 1 replaces the adapter data, later pages are
 * appended, and updateEmptyView switches between the list and the empty layout after each
 * successful load.
 */
package link.zhidou.free.talk.ui.activity.convert;

import adapter.SttConvertUseAdapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.net.ConnectException;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.rxjava3.core.SingleObserver;

import link.zhidou.app.base.BaseApp;
import link.zhidou.appdata.DataManager;
import link.zhidou.appdata.bean.DeviceLoginResp;
import link.zhidou.appdata.bean.ErrBody;
import link.zhidou.appdata.bean.convert.SttConvertUseRecordBean;
import link.zhidou.appdata.utils.ExceptionConvert;
import link.zhidou.free.talk.R;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.databinding.ActivitySttConvertUseHistoryBinding;
import link.zhidou.free.talk.ui.activity.LoginActivity;
import link.zhidou.free.talk.utils.SttConvertUtils;

import io.reactivex.rxjava3.disposables.Disposable;

import retrofit2.HttpException;

import toast.ToastUtils;

public class SttConvertUseHistoryActivity extends BaseSttConvertActivity<ActivitySttConvertUseHistoryBinding> {
    public static final int REQUEST_CODE = 0xf123;
    /**
     * This is the 1-based page index sent to getSttConvertUse. The value 1 also decides that
     * results replace the list rather than append, and that the loading overlay is shown.
     */
    public int page = 1;

    public final SttConvertUseAdapter adapter = new SttConvertUseAdapter();

    /**
     * initData sets this to true with compareAndSet, and both result callbacks set it back to
     * false; the scroll listener also checks it before advancing page.
     */
    public final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * initData stops requesting pages once this becomes false; onSuccess recalculates it from each
     * response.
     */
    public boolean hasMore = true;

    public static void startSelf(Context context) {
        Intent intent = new Intent(context, SttConvertUseHistoryActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onDeviceLoginError(String did, BluetoothDevice device, Throwable error) {

    }

    @Override
    public void onDeviceLoginStart(String did, BluetoothDevice device) {

    }

    @Override
    public void onDeviceLoginSuccess(String sn, BluetoothDevice device, DeviceLoginResp loginResp) {

    }

    @Override
    public View getLoadingView() {
        return mBinding.loadingFl.getRoot();
    }

    @Override
    public void uploadProgress(SttConvertUtils.RecordInfo recordInfo, double progress) {

    }

    @Override
    public void initView() {

        coloredStatus(ContextCompat.getColor(this, R.color.bg_subpage), true);
        mBinding.vActionBar.setOnBackClickListener(view -> finish());

        // Login is checked before the list is set up, and the return keeps the rest of initView
        // from running on a finishing activity.
        if (!DataManager.from(MApp.get()).isLoggedIn()) {
            LoginActivity.startSelf(this);
            finish();
            return;
        }

        mBinding.titleLL.centerView.setVisibility(View.VISIBLE);
        mBinding.titleLL.leftTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mBinding.titleLL.rightTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mBinding.titleLL.getRoot().setBackgroundResource(R.drawable.shape_last_un_used_template_bg);

        initTitleBar(true);

        mBinding.sttConvertUseRv.setAdapter(adapter);
        mBinding.sttConvertUseRv.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // 滑动到底自动加载
                if (isSlideToBottom(recyclerView) && !loading.get()) {
                    page++;
                    initData();
                }
            }

        });

    }

    public boolean isSlideToBottom(RecyclerView recyclerView) {
        if (recyclerView == null) {
            return false;
        }
        // The bottom is reached when the visible extent plus the scroll offset covers the whole
        // range, for example 800 + 1200 >= 2000. In a list shorter than the view, the extent
        // equals the range, so it always counts as at the bottom.
        return recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset() >= recyclerView.computeVerticalScrollRange();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A user who comes back signed out closes this screen; otherwise the current page is
        // loaded again.
        if (!DataManager.from(MApp.get()).isLoggedIn()) {
            finish();
            return;
        }

        initData();
    }

    @Override
    public void initData() {
        super.initData();

        // Only the caller that changes loading from false to true goes on, so overlapping calls
        // return at once.
        if (!loading.compareAndSet(false, true)) {
            return;
        }
        if (!hasMore) {
            return;
        }
        DataManager.from(this)
                .getSttConvertUse("", "", page)
                .doOnError(throwable -> {
                    if (throwable instanceof ConnectException) {
                        ToastUtils.show(BaseApp.getContext(), R.string.common_error_network);
                    }
                })
                .subscribe(new SingleObserver<SttConvertUseRecordBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                        // The loading view is shown only for the first page; later pages load
                        // without it.
                        if (1 == page) {
                            getLoadingView().setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(SttConvertUseRecordBean recordBean) {
                        // loading is released in both outcomes so that the next scroll can request
                        // more.
                        loading.set(false);
                        getLoadingView().setVisibility(View.GONE);
                        if (1 == page) {
                            adapter.setRecords(recordBean.getRecords());
                        } else {
                            adapter.appendRecords(recordBean.getRecords());
                        }
                        updateEmptyView();
                        // hasMore stays true only when the page holds at least getSize() records;
                        // for example, size 20 with 15 records sets it to false and ends further
                        // paging.
                        hasMore = recordBean.getSize() <= recordBean.getRecords().size();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        loading.set(false);
                        getLoadingView().setVisibility(View.GONE);
                        // Only HTTP errors are parsed into an ErrBody. Its message is shown as a
                        // toast when present, and any exception thrown while parsing is ignored.
                        if (throwable instanceof HttpException) {
                            try {
                                ErrBody errorInfo = ExceptionConvert.fromThrowable((HttpException) throwable);
                                if (errorInfo != null && !TextUtils.isEmpty(errorInfo.getErrMsg())) {
                                    ToastUtils.show(SttConvertUseHistoryActivity.this, errorInfo.getErrMsg());
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    }
                });
    }

    /**
     * Shows the RecyclerView when the adapter holds data, and shows the empty layout otherwise.
     */
    public final void updateEmptyView() {
        if (!adapter.getData().isEmpty()) {
            mBinding.sttConvertUseRv.setVisibility(View.VISIBLE);
            mBinding.includeEmpty.getRoot().setVisibility(View.GONE);
        } else {
            mBinding.sttConvertUseRv.setVisibility(View.GONE);
            mBinding.includeEmpty.getRoot().setVisibility(View.VISIBLE);
        }
    }
}

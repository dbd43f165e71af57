/*
 * Shows the recordings cached on the phone and the recordings on the connected card in one list.
 * From that list the user can search, select and delete, rename, download, and send files for
 * speech-to-text conversion. Card events arrive through the CardManager listener and write
 * callbacks, which are attached when the page is selected and removed when it is deselected or
 * released. These events end in updateStatus, which rebuilds displayFiles whenever the card's
 * fileListVersion differs from the last one merged. The adapter shows searchResults while a search
 * is active and displayFiles otherwise, and row binding reads uploadProgressMap,
 * transferringFileKey and selectedFiles to decide what each row shows. Edit mode and search mode
 * exclude each other: switching one on switches the other off.
 */
package cardfiles;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.rxjava3.core.SingleObserver;

import util.Requirements;
import util.ToastHelper;

import link.zhidou.appdata.DataManager;
import link.zhidou.appdata.bean.convert.ConvertStatusBean;
import link.zhidou.free.talk.base.BaseHomeFragment;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.beans.CardFileInfo;
import link.zhidou.free.talk.ble.CardFileWriter;
import link.zhidou.free.talk.ble.CardManager;
import link.zhidou.free.talk.ble.DeviceConsts;
import link.zhidou.free.talk.databinding.FragmentHomeCardFilesBinding;
import link.zhidou.free.talk.databinding.FragmentHomeCardFilesItemBinding;
import link.zhidou.free.talk.ui.activity.CardMainDouVoiceActivity;
import link.zhidou.free.talk.ui.activity.CardRecordActivity;
import link.zhidou.free.talk.ui.activity.LoginActivity;
import link.zhidou.free.talk.ui.activity.PurRecordActivity;
import link.zhidou.free.talk.ui.activity.convert.SttConvertHistoryDetailActivity;
import link.zhidou.free.talk.utils.SttConvertManager;
import link.zhidou.free.talk.utils.SttConvertUtils;
import link.zhidou.voice.R;
import link.zhidou.zdlibrary.file.FileUtils;
import link.zhidou.zdlibrary.string.StringUtil;
import link.zhidou.zdwidget.edittext.EditTextUtil;
import link.zhidou.zdwidget.loading.LoadingDialog;
import link.zhidou.zdwidget.popup.SimpleEditDialog;
import link.zhidou.zdwidget.popup.SimpleMsgDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.disposables.Disposable;

public class CardFilesFragment extends BaseHomeFragment<FragmentHomeCardFilesBinding> implements CardManager.OnCardStatusChangedListener, CardFileWriter.WriteStateCallback {

    //需要刷新名称的文件 key，本页被选中时按该 key 更新文件名
    public static Long pendingFileKey;

    public static void start(Context context) {
        // The files page is the home screen's first tab.
        context.startActivity( new Intent(context, CardMainDouVoiceActivity.class));
    }

    public CardFileAdapter adapter ;

    /**
     * Holds the merged list of cached and card files built by updateStatus. It stays null until
     * the first merge, so several methods check for null before using it.
     */
    public List<CardFileInfo> displayFiles;
    public boolean editMode;
    public boolean searchMode;
    public boolean searchActive;
    /**
     * Request codes for the record and purchase screens. onActivityResult never compares them and
     * force-reloads the cache after any result.
     */
    public final int requestCodeCardRecord = 0xf101;
    public final int requestCodePurchase = 0xf102;
    /**
     * Main-looper handler that collapses bursts of card notifications into one updateStatus run;
     * release clears it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Last CardManager fileListVersion merged into displayFiles. Integer.MIN_VALUE is written here
     * to force the next updateStatus to rebuild, because updateStatus returns early on an equal
     * version.
     */
    public int lastFileListVersion = -1;
    /**
     * Files ticked in edit mode. The list is cleared when edit mode is entered, when the search
     * text changes, and after a deletion, and rows being transferred drop out of it while they are
     * bound.
     */
    public final List<CardFileInfo> selectedFiles = new ArrayList<>();
    public final List<CardFileInfo> searchResults = new ArrayList<>();


    @Override
    public void onStartConvertComplete(SttConvertUtils.RecordInfo recordInfo) {
        log("onStartConvertComplete : " + new File(recordInfo.cardLocalPath).getName()
                +", threadId: " + Thread.currentThread().getId()
                +", mainThreadId: " + Looper.getMainLooper().getThread().getId()
        );
        // Storing 100 hides the row's upload label, because bindItem shows progress only while the
        // value is strictly between 0 and 100.
        uploadProgressMap.put(recordInfo.key,100);
        if(displayFiles != null && !displayFiles.isEmpty()) {
            for(CardFileInfo file : displayFiles) {
                // A row matches when it already has a record with the same local path and
                // conversation id. Only the first match is updated, and the list is redrawn only
                // while the page is selected.
                if(file.recordInfo == null
                        || !recordInfo.cardLocalPath.equals(file.getLocalFile().getPath())
                        || recordInfo.conversationId != file.recordInfo.conversationId
                ) {
                    continue;
                }
                file.recordInfo = recordInfo;
                if(mIsSelected) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
        }
    }

    @Override
    public void onStartConvertError(SttConvertUtils.RecordInfo recordInfo, Throwable e) {
        log("onStartConvertError : " + new File(recordInfo.cardLocalPath).getName()
                +", threadId: " + Thread.currentThread().getId()
                +", mainThreadId: " + Looper.getMainLooper().getThread().getId()
        );
        // Matches rows the same way as onStartConvertComplete, but leaves uploadProgressMap
        // untouched and redraws even when the page is not selected.
        if(displayFiles != null && !displayFiles.isEmpty()) {
            for(CardFileInfo file : displayFiles) {
                if(file.recordInfo == null
                        || !recordInfo.cardLocalPath.equals(file.getLocalFile().getPath())
                        || recordInfo.conversationId != file.recordInfo.conversationId
                ) {
                    continue;
                }
                file.recordInfo = recordInfo;
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * cacheLoaded becomes true after the first successful cache load so that later unforced loads
     * are skipped. cacheDisposable is non-null while a load is in flight.
     */
    public boolean cacheLoaded = false;
    public Disposable cacheDisposable = null;

    @Override
    public String getLogTag() {
        return "HomeDebugLog";
    }

    @Override
    public void initData() {
        //未登录时不请求
        if(!DataManager.from(MApp.get()).isLoggedIn()) {
            return;
        }
        // The login-info request runs on the io scheduler and reports on the main thread. When
        // user info was refreshed, the connection handling is rerun, so the list is reloaded or
        // re-merged for the current card state.
        DataManager.from(MApp.get()).loginInfo().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Boolean>() {

            @Override
            public void onSuccess(Boolean userInfoRefreshed) {
                if(userInfoRefreshed) {
                    onCardConnectChanged(CardManager.getInstance().isCardConnected());
                }
            }

            @Override
            public void onError(Throwable e) {
                loge("fetch loginInfo: ", e);
            }

            @Override
            public void onSubscribe(Disposable d) {
                // Registered with the base fragment's disposables so the request is cancelled
                // together with the page's other work.
                addDisposable(d);
            }
        });
    }

    @Override
    public void initView(View view) {
        adapter = new CardFileAdapter();
        mBinding.rvContent.setAdapter(adapter);
        // Item animations are turned off, so the frequent whole-list refreshes during transfers
        // redraw rows in place.
        mBinding.rvContent.setItemAnimator(null);

        mBinding.ivDelete.setOnClickListener(v -> toggleEditMode());
        mBinding.ivSearch.setOnClickListener(v -> onSearchClicked());
        mBinding.ivRecord.setOnClickListener(v -> onRecordClicked());
        mBinding.recordCancelBt.setOnClickListener(v -> toggleEditMode());
        mBinding.recordDeleteBt.setOnClickListener(v -> deleteSelectedFiles());
        mBinding.ivSearchBarClose.setOnClickListener(v -> toggleSearchMode());

        mBinding.vTransfer.setVisibility(View.GONE);

        // Tapping the label toggles the switch, which then goes through wifiTransferListener just
        // like a direct tap on the switch.
        mBinding.tvWifiTransfer.setOnClickListener(v -> mBinding.swWifiTransfer.toggle());
        mBinding.swWifiTransfer.setOnCheckedChangeListener(wifiTransferListener);
        refreshWifiTransferView();

        // Search input is kept to one token, with no spaces or line breaks allowed.
        EditTextUtil.disableSpace(mBinding.edtSearchBar);
        EditTextUtil.disableLineBreak(mBinding.edtSearchBar);

        mBinding.edtSearchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reruns filtering; filterFiles itself does nothing outside search
                // mode.
                filterFiles(s);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity forces a cache reload, which also re-merges the cache with the
        // card list through updateStatus.
        loadCachedFiles(true);
    }

    @Override
    public void onCardNotify(BluetoothDevice dev, CardManager cardManager, byte[] data, byte[] typeid) {
        // Only packets whose first byte is 0xEC are handled.
        if(data[0] != (byte) 0xEC) {
            return;
        }
        // A packet with 'A' at index 3 is handled only when it has more than 8 bytes and a zero at
        // index 8. For example, an 8-byte 'A' packet is dropped.
        if(data[3] == 'A'
                && !(data.length > 8 && data[8] == 0x00)
        ) {
            return;
        }
        log("onCardNotify "+ StringUtil.toHexString(data,", "));
        // Removing before posting keeps at most one update pending, so a burst of notifications
        // costs a single updateStatus on the main thread.
        mainHandler.removeCallbacks(updateStatusRunnable);
        mainHandler.post(updateStatusRunnable);
    }

    @Override
    public void onConnectStatusChanged(CardManager cardManager, boolean connected, BluetoothDevice dev) {
        onCardConnectChanged(connected);
    }

    @Override
    public void onSelectStateChanged(boolean selected) {
        log("onSelectStateChanged : " + selected);
        super.onSelectStateChanged(selected);
        if(selected) {
            // On selection the cache is loaded once, the card listeners are attached, and the
            // conversion states of listed records are refreshed through SttConvertManager.
            loadCachedFiles(false);
            CardManager.getInstance().addListener(this);
            CardManager.getInstance().addWriteStateCallback(this);
            queryConvertStatus();

            // A pending rename is copied from the stored CardFileInfo onto the matching listed row
            // and its record. The key is cleared in both branches, so it is dropped when no list
            // exists yet.
            if(pendingFileKey != null && displayFiles != null && !displayFiles.isEmpty()) {
                for(CardFileInfo info : displayFiles) {
                    if(info.fileKey == pendingFileKey) {
                        CardFileInfo localInfo = CardFileInfo.findByKey(pendingFileKey);
                        if(localInfo != null) {
                            info.name = localInfo.name;
                            if(info.recordInfo != null) {
                                info.recordInfo.name = localInfo.name;
                            }
                        }
                        break;
                    }
                }
                pendingFileKey = null;
                adapter.notifyDataSetChanged();
            } else {
                pendingFileKey = null;
            }

            // When no writer is active, a transfer bar left over from an earlier session is
            // hidden.
            if(CardManager.getInstance().status.cardFileWriter == null) {
                mBinding.vTransfer.setVisibility(View.GONE);
            }
        } else {
            // A deselected page stops receiving card events, forgets upload progress, and leaves
            // edit and search modes, so coming back starts from a plain list.
            CardManager.getInstance().removeListener(this);
            CardManager.getInstance().removeWriteStateCallback(this);

            uploadProgressMap.clear();
            adapter.notifyDataSetChanged();

            if(editMode) {
                toggleEditMode();
            }
            if(searchMode) {
                toggleSearchMode();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Replays the current selection state, so listeners are attached again when the fragment
        // returns to the foreground, or detached when it is not the selected tab.
        onSelectStateChanged(mIsSelected);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Upload progress is transient: it is dropped when the page stops and filled again by
        // later uploadProgress calls.
        uploadProgressMap.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStartUpload(SttConvertUtils.RecordInfo recordInfo) {
        log("onStartUpload : " + new File(recordInfo.cardLocalPath).getName()
                + ", key: "+recordInfo.key
                +", threadId: " + Thread.currentThread().getId()
                +", mainThreadId: " + Looper.getMainLooper().getThread().getId()
        );

        if(displayFiles != null && !displayFiles.isEmpty()) {
            for(CardFileInfo file : displayFiles) {
                // Only the first row with this local path is handled, and only when that row
                // already has a record.
                if(file.recordInfo == null
                        || !file.getLocalFile().getPath().equals(recordInfo.cardLocalPath)
                ) {
                    continue;
                }
                //清空后重新checkRecordInfo，重新生成录音信息
                file.recordInfo = null;
                file.checkRecordInfo();
                log("onStartUpload " + file.recordInfo.key);

                return;
            }
        }
    }

    @Override
    public void uploadProgress(SttConvertUtils.RecordInfo recordInfo, double progress) {
        log("uploadProgress : " + progress
                +", threadId: " + Thread.currentThread().getId()
                +", mainThreadId: " + Looper.getMainLooper().getThread().getId()
        );
        // Progress is truncated to an int, so 42.7 becomes 42. It is keyed by the record key that
        // bindItem looks up.
        uploadProgressMap.put(recordInfo.key, (int) progress);
        // The redraw happens only while the page is selected; the map still collects progress
        // otherwise.
        if(mIsSelected) {
            adapter.notifyDataSetChanged();
        }
    }

    private void onCardConnectChanged(boolean connected) {
        // Disconnection clears the transfer state and forces a cache reload, which then merges
        // with whatever card list CardManager still holds.
        if(!connected) {
            mBinding.vTransfer.setVisibility(View.GONE);
            transferringFileKey = -1;
            transferProgress = 0;
            // Integer.MIN_VALUE makes the next updateStatus rebuild even when the card's version
            // is unchanged.
            lastFileListVersion = Integer.MIN_VALUE;
            loadCachedFiles(true);
        } else {
            lastFileListVersion = Integer.MIN_VALUE;
            // On connection the card list is merged at once, without reloading the cache.
            updateStatusRunnable.run();
        }
    }

    /**
     * A file can be ticked in edit mode when it is stored locally, or when it is neither the file
     * being written nor in download state 10 or 20.
     */
    public final boolean isFileAvailable(CardFileInfo info) {
        return info.getLocalFile().exists()
                || (
                info.fileKey != transferringFileKey
                        && info.getDownloadState() != 20
                        && info.getDownloadState() != 10
        );
    }

    public final void loadCachedFiles(boolean forceRefresh) {
        if(cacheLoaded && !forceRefresh) {
            return;
        }
        // A load still in flight is not restarted; cacheDisposable stays set until the load
        // succeeds or fails.
        if(cacheDisposable == null || cacheDisposable.isDisposed()) {
            CardFileInfo.loadCachedFiles().subscribe(new SingleObserver<List<CardFileInfo>>() {
                @Override
                public void onSubscribe(Disposable d) {
                    addDisposable(d);
                    cacheDisposable = d;
                }

                @Override
                public void onSuccess(List<CardFileInfo> cardFiles) {
                    cacheDisposable = null;
                    cacheLoaded = true;
                    // The loaded cache replaces cardFiles, and the version reset forces
                    // updateStatus to merge it with the card list even when that list has not
                    // changed.
                    CardFilesFragment.this.cardFiles = cardFiles;
                    lastFileListVersion = Integer.MIN_VALUE;
                    updateStatusRunnable.run();
                }

                @Override
                public void onError(Throwable e) {
                    cacheDisposable = null;
                    loge("loadCachedFiles err: ", e);
                }
            });
        }
    }

    public List<CardFileInfo> cardFiles;

    public final void filterFiles(Editable text) {
        if(!searchMode) {
            return;
        }
        // Changing the query drops the current selection. Typing "ab" after "a" clears it, while
        // reapplying "ab" to a freshly merged list keeps it.
        if(!lastSearchText.equals(text + "")) {
            selectedFiles.clear();
        }
        lastSearchText = text + "";
        // An empty query turns searching off, and the adapter falls back to displayFiles.
        if(TextUtils.isEmpty(text)) {
            searchResults.clear();
            searchActive = false;
        } else {
            searchResults.clear();
            // displayFiles stays null until the card's files first arrive.
            if(displayFiles != null) {
                for(CardFileInfo info : displayFiles) {
                    // Rows with a positive searchName result are kept and then ordered by
                    // searchMatchCount, highest first. For example, counts 1, 3, 2 become 3, 2, 1,
                    // and List.sort keeps ties in list order.
                    if(info.searchName(text.toString()) > 0) {
                        searchResults.add(info);
                    }
                }
            }
            searchResults.sort((o1, o2) -> o2.searchMatchCount - o1.searchMatchCount);
            searchActive = true;
        }
        refreshEmptyView();
        adapter.notifyDataSetChanged();
    }

    public String lastSearchText = "";

    public final void onSearchClicked() {
        if(searchMode) {
            // In search mode the button reapplies the current text instead of closing the bar.
            filterFiles(mBinding.edtSearchBar.getText());
        } else {
            toggleSearchMode();
        }
    }

    public final void toggleEditMode() {
        // Entering edit mode needs at least one listed file and a connected card; leaving it is
        // always allowed.
        if(!(editMode || (displayFiles != null && !displayFiles.isEmpty()))) {
            return;
        }
        if(!editMode && !CardManager.getInstance().isCardConnected()) {
            ToastHelper.showToast(MApp.get(), R.string.common_device_not_connected);
            return;
        }
        // The flag flips before the search check. toggleSearchMode's own check against editMode
        // therefore sees the new state, and the two methods do not call each other in a loop.
        editMode = !editMode;
        if(searchMode && editMode) {
            toggleSearchMode();
        }

        mBinding.ivSearch.setVisibility(editMode ? View.GONE : View.VISIBLE);

        if (editMode) {
            mBinding.ivDelete.setVisibility(View.GONE);
            mBinding.ivRecord.setVisibility(View.GONE);
            mBinding.recordOptionsGroup.setVisibility(View.VISIBLE);
            // Each new edit session starts with nothing selected.
            selectedFiles.clear();
        } else {
            mBinding.ivDelete.setVisibility(View.VISIBLE);
            mBinding.ivRecord.setVisibility(View.VISIBLE);
            mBinding.recordOptionsGroup.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    private void deleteSelectedFiles() {
        if(!editMode) {
            return;
        }
        if(selectedFiles.isEmpty()) {
            ToastHelper.showToast(MApp.get(), R.string.home_card_files_choose_delete_item_tip);
            return;
        }
        if(!CardManager.getInstance().isCardConnected()) {
            ToastHelper.showToast(MApp.get(), R.string.common_device_not_connected);
            return;
        }
        // A confirmed deletion compares the selection with a snapshot of the card's file list.
        // Files absent from the card's list are deleted locally at once. The rest are removed from
        // the lists and sent to the card in one deleteRecordFile call.
        new SimpleMsgDialog(requireActivity())
                .setMessage(R.string.common_delete_file_confirm)
                .setNegativeButton(R.string.common_cancel, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(R.string.common_confirm, (dialog, which) -> {
                    // 从远端删除
                    List<CardFileInfo> currentFiles = CardManager.getInstance().status.files == null
                            ? new ArrayList<>() : new ArrayList<>(CardManager.getInstance().status.files);
                    Iterator<CardFileInfo> itr = selectedFiles.iterator();
                    //删除本地缓存文件
                    while(itr.hasNext()) {
                        CardFileInfo file = itr.next();
                        // contains uses CardFileInfo equality, the same equality updateStatus uses
                        // when merging lists.
                        if(currentFiles.contains(file)) {
                            continue;
                        }
                        file.delete();
                        itr.remove();
                        cardFiles.remove(file);
                        displayFiles.remove(file);
                    }
                    if (!selectedFiles.isEmpty()) {
                        // The array is filled before selectedFiles is cleared, because clearing
                        // first would leave nothing to send to the card.
                        CardFileInfo[] deleteFiles = new CardFileInfo[selectedFiles.size()];
                        selectedFiles.toArray(deleteFiles);
                        cardFiles.removeAll(selectedFiles);
                        displayFiles.removeAll(selectedFiles);
                        selectedFiles.clear();
                        CardManager.getInstance().deleteRecordFile(deleteFiles);
                    }
                    adapter.notifyDataSetChanged();
                    // Edit mode is still on at this point, so this call switches it off.
                    toggleEditMode();
                    refreshEmptyView();
                    dialog.dismiss();
                })
                .show();
    }

    public final void toggleSearchMode() {
        // Entering search mode leaves edit mode first; toggleEditMode does the reverse.
        searchMode = !searchMode;
        if(searchMode && editMode) {
            toggleEditMode();
        }
        mBinding.ivDelete.setVisibility(searchMode ? View.GONE : View.VISIBLE);
        if(searchMode) {
            mBinding.llytSearchBar.setVisibility(View.VISIBLE);
            mBinding.ivSearch.setVisibility(View.GONE);
            // setText fires afterTextChanged, and since searchMode is already true, filterFiles
            // runs with empty text and clears the results.
            mBinding.edtSearchBar.setText("");
            searchActive = false;
            searchResults.clear();
        } else {
            mBinding.llytSearchBar.setVisibility(View.GONE);
            mBinding.ivSearch.setVisibility(View.VISIBLE);
            // searchMode is already false here, so filterFiles returns at once and searchActive
            // has to be reset by hand.
            mBinding.edtSearchBar.setText("");
            searchActive = false;
            // The keyboard is hidden using the search field's window token.
            mBinding.edtSearchBar.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) MApp.get().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(mBinding.edtSearchBar.getWindowToken(), 0);
            }
            refreshEmptyView();
        }
        adapter.notifyDataSetChanged();
    }

    private void onRecordClicked() {
        // Without a connected card, logged-out users are sent to login, and logged-in users see a
        // hint when checkRequirement passes. With a card connected, the record screen opens.
        if(!CardManager.getInstance().isCardConnected()) {
            if (!DataManager.from(MApp.get()).isLoggedIn()) {
                LoginActivity.startSelf(getContext());
            }else {
                if(checkRequirement(Requirements.DEVICE_CONNECTION)) {
                    ToastHelper.showToast(MApp.get(), R.string.common_device_use_after_connect);
                }
            }
        } else if(!CardManager.getInstance().isCardConnected()){
            PurRecordActivity.startForResult(this, requestCodePurchase);
        } else {
            CardRecordActivity.startSelf(requireActivity());
        }
    }

    public final void refreshEmptyView() {
        // The empty label follows the list the adapter shows: search results while searching,
        // displayFiles otherwise, with null counted as empty.
        boolean empty = (searchActive && searchResults.isEmpty())
                || (!searchActive && (displayFiles == null || displayFiles.isEmpty()));
        mBinding.tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        refreshWifiTransferView();
    }

    public final CompoundButton.OnCheckedChangeListener wifiTransferListener = (buttonView, isChecked) -> {
        // A switch change is saved to settings, shown in the label, and pushed to CardManager.
        DeviceConsts.BltTransConsts.setEnableWifiTransfer(MApp.get(), isChecked);
        mBinding.tvWifiTransfer.setText(isChecked ? R.string.fragment_home_card_files_wifi_transfer_enabled : R.string.fragment_home_card_files_wifi_transfer_disabled);
        CardManager.getInstance().setWifiTransferEnabled(isChecked);
    };

    public final void refreshWifiTransferView() {
        boolean wifiEnabled = DeviceConsts.BltTransConsts.isEnableWifiTransfer(MApp.get());
        // The listener is detached while the stored value is applied, so this programmatic change
        // is neither saved back nor resent to the card.
        mBinding.swWifiTransfer.setOnCheckedChangeListener(null);
        mBinding.swWifiTransfer.setChecked(wifiEnabled);
        mBinding.swWifiTransfer.setOnCheckedChangeListener(wifiTransferListener);
        mBinding.tvWifiTransfer.setText(wifiEnabled ? R.string.fragment_home_card_files_wifi_transfer_enabled : R.string.fragment_home_card_files_wifi_transfer_disabled);

        // hasNewFile is true when any listed file has no local copy yet.
        boolean hasNewFile = false;
        if(displayFiles != null) {
            for(CardFileInfo info : displayFiles) {
                if(!info.getLocalFile().exists()) {
                    hasNewFile = true;
                    break;
                }
            }
        }

        final String[] deviceVersion = MApp.getDeviceDelegate().getDeviceVersion(CardManager.getInstance().getCardConnectedDevice());
        //有未缓存到本地的文件且设备版本号以 w 开头时才显示 wifi 传输
        if(hasNewFile && deviceVersion != null && deviceVersion.length != 0 && !TextUtils.isEmpty(deviceVersion[0]) && deviceVersion[0].startsWith("w")) {
            mBinding.vWifiTransfer.setVisibility(View.VISIBLE);
            // isWifiVersionConfirmed is a shared static flag rewritten on every refresh; it is
            // true only while the Wi-Fi row is shown.
            DeviceConsts.BltTransConsts.isWifiVersionConfirmed = true;
        } else {
            mBinding.vWifiTransfer.setVisibility(View.GONE);
            DeviceConsts.BltTransConsts.isWifiVersionConfirmed = false;
        }
    }

    /**
     * Key of the file CardFileWriter is writing, or -1 when none; rows with this key show as in
     * transfer and cannot be ticked. transferProgress holds the running byte total from
     * onWriteState.
     */
    public long transferringFileKey = -1;
    public int transferProgress = 0;

    @Override
    public void onWriteStart(CardFileInfo fileInfo) {
        // The fields are written on the callback thread, and all view work is posted to the UI
        // thread with runOnUiThread.
        transferringFileKey = fileInfo.fileKey;
        transferProgress = 0;
        requireActivity().runOnUiThread(() -> {
            adapter.notifyDataSetChanged();
            if(displayFiles == null) {
                return;
            }
            // The label shows the number of files in download state 30 over all listed files, for
            // example 3/10.
            mBinding.tvTransfer.setText(countDownloaded() + "/" + displayFiles.size());
            mBinding.vTransfer.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onWriteState(CardFileInfo fileInfo, int bytesWritten, int totalBytesWritten) {
        transferringFileKey = fileInfo.fileKey;
        // The progress bar receives the total number of bytes written so far, not a percentage.
        transferProgress = totalBytesWritten;
        requireActivity().runOnUiThread(() -> {
            if(displayFiles == null) {
                return;
            }
            // Only a file present in displayFiles by equality gets its row refreshed, at the
            // position indexOf finds in that list.
            int index = displayFiles.indexOf(fileInfo);
            if(index >= 0) {
                adapter.notifyItemChanged(index);
                mBinding.pbTransfer.setProgress(transferProgress, true);
                mBinding.vTransfer.setVisibility(View.VISIBLE);
                mBinding.tvTransfer.setText(countDownloaded() + "/" + displayFiles.size());
            }
        });
    }

    @Override
    public void onWriteFinished(CardFileInfo fileInfo, boolean success, boolean uploadConfig) {
        transferringFileKey = -1;
        transferProgress = 0;
        requireActivity().runOnUiThread(() -> {
            if(mIsSelected) {
                adapter.notifyDataSetChanged();
            }
            if(displayFiles == null) {
                return;
            }
            mBinding.tvTransfer.setText(countDownloaded() + "/" + displayFiles.size());
            // The bar stays visible only when this write succeeded and other files are still in
            // state 10 or 20.
            mBinding.vTransfer.setVisibility(success && countTransferring() > 0 ? View.VISIBLE : View.GONE);
            refreshWifiTransferView();
            // updateStatus then rebuilds the list only if the card's file list version has
            // changed.
            updateStatusRunnable.run();
        });

    }

    /**
     * Expects displayFiles to be non-null, which every caller checks first, and counts over a copy
     * of it.
     */
    public final int countDownloaded() {
        int count = 0;
        for(CardFileInfo info : new ArrayList<>(displayFiles)) {
            if(info.getDownloadState() == 30) {
                count++;
            }
        }
        return count;
    }

    /**
     * Same preconditions as countDownloaded; counts files in download state 10 or 20.
     */
    public final int countTransferring() {
        int count = 0;
        for(CardFileInfo info : new ArrayList<>(displayFiles)) {
            if(info.getDownloadState() == 10 || info.getDownloadState() == 20) {
                count++;
            }
        }
        return count;
    }

    /**
     * A single shared Runnable instance, so removeCallbacks in onCardNotify can cancel an earlier
     * post of it.
     */
    public final Runnable updateStatusRunnable = this::updateStatus;

    private void updateStatus() {
        CardManager.Status status = CardManager.getInstance().status;
        log("updateStatusRunnable ");
        // Nothing is rebuilt while the card's fileListVersion matches the last one merged; callers
        // reset lastFileListVersion to force a rebuild.
        if (lastFileListVersion == status.fileListVersion) {
            return;
        }
        lastFileListVersion = status.fileListVersion;
        // Cached files keep their order, a card entry equal to a cached one replaces it in place,
        // and new card entries are appended. For example, cache [A, B] and card [B', C] give [A,
        // B', C].
        List<CardFileInfo> mergedFiles = (cardFiles == null ? new ArrayList<>() : new ArrayList<>(cardFiles));
        List<CardFileInfo> files = (status.files == null ? new ArrayList<>() : new ArrayList<>(status.files));
        for (CardFileInfo file : files) {
            int index = mergedFiles.indexOf(file);
            if(index >= 0) {
                mergedFiles.set(index, file);
            } else {
                mergedFiles.add(file);
            }
        }
        displayFiles = mergedFiles;
        // Search results are recomputed against the new list before the redraw.
        filterFiles(mBinding.edtSearchBar.getText());
        adapter.notifyDataSetChanged();
        log("\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193 files from card \u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193");
        for (CardFileInfo info : files) {
            log(info.toString());
        }
        refreshEmptyView();
        // Any loading dialog on the activity is dismissed once the card list has been merged.
        LoadingDialog.dismiss(requireActivity());

    }

    @Override
    public void release() {
        super.release();
        CardManager.getInstance().removeListener(this);
        CardManager.getInstance().removeWriteStateCallback(this);
        // Passing null removes every pending callback and message, including queued updateStatus
        // posts.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Upload percentages keyed by record key, read by bindItem and cleared when the page stops or
     * is deselected.
     */
    public final Map<String, Integer> uploadProgressMap = new HashMap<>();

    /**
     * Format for each row's creation time, using the default locale and time zone.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Guards queryConvertStatus so only one query runs at a time; the flag is reset on both
     * success and error.
     */
    public final AtomicBoolean convertStatusQuerying = new AtomicBoolean(false);
    public final void queryConvertStatus() {
        if(displayFiles == null || displayFiles.isEmpty()) {
            return;
        }
        // compareAndSet succeeds only when no query is running, so an overlapping call returns
        // without querying.
        if(!convertStatusQuerying.compareAndSet(false, true)) {
            return;
        }
        List<String> idList = new ArrayList<>();
        for(CardFileInfo file : displayFiles) {
            // Only records that have a device task id and convert status 0 or 2 are asked about.
            if(file.recordInfo == null || TextUtils.isEmpty(file.recordInfo.deviceTaskId)) {
                continue;
            }
            if(file.recordInfo.convertStatus == 0
                    || file.recordInfo.convertStatus == 2
            ) {
                idList.add(file.recordInfo.deviceTaskId);
            }
        }
        log("queryConvertStatus");
        SttConvertManager.getInstance().checkConvertStatus(idList, new ArrayList<>())
                .map(convertStatusBean -> {
                    log("queryConvertStatus ret : " + convertStatusBean);
                    List<ConvertStatusBean.SnapshotsBean> list = convertStatusBean.getSnapshots();
                    List<SttConvertUtils.RecordInfo> recordInfoList = new ArrayList<>();
                    if(list != null && !list.isEmpty()) {
                        for(ConvertStatusBean.SnapshotsBean snapshotsBean :list){
                            SttConvertUtils.RecordInfo info = SttConvertUtils.RecordInfo.findByDeviceTaskId(snapshotsBean.deviceTaskId);
                            if(info == null) {
                                continue;
                            }
                            info.taskId = snapshotsBean.getTaskId();
                            info.convertStatus = snapshotsBean.getStatus();
                            info.saveOrUpdate();
                            recordInfoList.add(info);
                        }
                    }
                    return recordInfoList;
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<SttConvertUtils.RecordInfo>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onSuccess(List<SttConvertUtils.RecordInfo> recordInfoList) {
                        convertStatusQuerying.set(false);
                        if(displayFiles == null || displayFiles.isEmpty()) {
                            return;
                        }
                        // Back on the main thread, each updated record replaces the record of the
                        // first row with the same local path.
                        for(SttConvertUtils.RecordInfo recordInfo : recordInfoList) {
                            for(CardFileInfo file : displayFiles) {
                                if(file.recordInfo == null || !recordInfo.cardLocalPath.equals(file.getLocalFile().getPath())) {
                                    continue;
                                }
                                file.recordInfo = recordInfo;
                                break;
                            }
                         }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        loge("queryConvertStatus err: ", e);
                        convertStatusQuerying.set(false);
                        loge(e);
                    }
                });
    }

    public final void showRenameDialog(CardFileInfo file) {
        // Renaming requires a connected card, even for files that exist only locally.
        if(!CardManager.getInstance().isCardConnected()) {
            ToastHelper.showToast(MApp.get(), R.string.common_device_not_connected);
            return;
        }
        // Input is limited to 46 bytes with spaces and line breaks blocked, and the current name
        // is prefilled with its colons turned into hyphens.
        new SimpleEditDialog(requireActivity())
                .setMessage(R.string.common_edt_input_file_name_hint)
                .setHintText(R.string.common_edt_input_file_name_hint)
                .addFilter(EditTextUtil.getMaxByteCountFilter(46))
                .addFilter(EditTextUtil.getDisableSpaceFilter())
                .addFilter(EditTextUtil.getDisableLineBreakFilter())
                .setContentText(file.name.replaceAll(":", "-"))
                .setNegativeButton(R.string.common_cancel, (v, content) -> v.dismiss())
                .setPositiveButton(R.string.common_confirm, (v, content) -> {
                    if(TextUtils.isEmpty(content)) {
                        ToastHelper.showToast(MApp.get(), R.string.common_edt_input_file_name_hint);
                        return;
                    }
                    if(!FileUtils.isValidFileName(content)) {
                        ToastHelper.showText(MApp.get(), getString(R.string.rename_toast)+"\n.\\ / : * ? \" < > |");
                        return;
                    }
                    v.dismiss();
                    // The new path keeps the old suffix and directory. For example, input
                    // "meeting" with nameSuffix ".wav" and cardPath "/REC/a.wav" gives
                    // "/REC/meeting.wav".
                    String newName = content+file.nameSuffix;
                    String cardPath = file.cardPath;
                    File parent = new File(cardPath).getParentFile();
                    if(parent != null) {
                        newName = new File(parent, newName).getPath();
                    }
                    log("rename: From " + cardPath + ", To: " + newName);
                    // CardFileInfo equality against a snapshot of the card's list decides which
                    // route the rename takes below.
                    List<CardFileInfo> latestList = CardManager.getInstance().status.files == null
                                ? new ArrayList<>() : new ArrayList<>(CardManager.getInstance().status.files);
                    //检查文件是否在卡端
                    if(latestList.contains(file)) {
                        CardManager.getInstance().renameRecordFile(file, newName);
                    } else {
                        //直接本地rename
                        file.updateCardPath(newName);
                        SttConvertManager.getInstance().updateFileName(file.recordInfo,file.name);
                    }
                    adapter.notifyDataSetChanged();
                })
                .show();
    }

    /**
     * Rows are bound from the fragment's state, and the source list switches with searchActive, so
     * a change of searchActive needs a full refresh.
     */
    public class CardFileAdapter extends RecyclerView.Adapter<CardFileViewHolder> {
        @Override
        @NonNull
        public CardFileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CardFileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_home_card_files_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull CardFileViewHolder holder, int position) {
            holder.bindItem(position);
        }

        @Override
        public int getItemCount() {
            List<CardFileInfo> files = searchActive ? searchResults : displayFiles;
            if(files == null) {
                return 0;
            }
            return files.size();
        }
    }

    /**
     * Keeps the file from the last bind, and clicks act on that file through the fragment's shared
     * state.
     */
    public class CardFileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public CardFileInfo cardFile;
        public FragmentHomeCardFilesItemBinding binding;

        public CardFileViewHolder(@NonNull View itemView) {
            super(itemView);
            binding = FragmentHomeCardFilesItemBinding.bind(itemView);
            binding.getRoot().setOnClickListener(this);
            binding.recordRenameIv.setOnClickListener(this);
            binding.toConvertTv.setOnClickListener(this);
        }

        public final void bindItem(int position) {
            List<CardFileInfo> files = searchActive ? searchResults : displayFiles;
            // Reads the same list getItemCount chose, so while searching the position indexes
            // searchResults.
            cardFile = files.get(position);
            binding.tvName.setText(cardFile.name);
            if(cardFile.getLocalFile().exists()) {
                binding.getRoot().setSelected(false);

                // checkRecordInfo is called before any recordInfo field is read below.
                cardFile.checkRecordInfo();
                binding.ivCacheStatus.setVisibility(View.GONE);
                binding.fileUploadingProgress.setVisibility(View.GONE);
                binding.recordRenameIv.setVisibility(View.VISIBLE);

                binding.unConvertIv.setVisibility(cardFile.recordInfo.isClick ? View.GONE :View.VISIBLE);
                binding.tvCreateTime.setText(dateFormat.format(new Date(cardFile.recordInfo.timeStamp)));
                binding.tvDuration.setText(StringUtil.getTimeStr((int)(cardFile.recordInfo.duration/1000)));
                binding.tvCreateTime.setVisibility(View.VISIBLE);
                binding.tvDuration.setVisibility(View.VISIBLE);

                // Progress shows only while the value is strictly between 0 and 100: 55 shows
                // "55%", while 0, or the 100 stored on convert completion, hides it. A key missing
                // from the map leaves the label hidden as set above.
                if(cardFile.recordInfo.fileUploadSuccess) {
                    binding.fileUploadingProgress.setVisibility(View.GONE);
                } else{
                    if(uploadProgressMap.containsKey(cardFile.recordInfo.key)) {
                        Integer progress = uploadProgressMap.get(cardFile.recordInfo.key);
                        if(progress != null && progress > 0 && progress < 100) {
                            binding.fileUploadingProgress.setVisibility(View.VISIBLE);
                            binding.fileUploadingProgress.setText(getString(R.string.file_uploading, progress+"%"));
                        } else {
                            binding.fileUploadingProgress.setVisibility(View.GONE);
                        }
                    }
                }
                // The convert status picks the badge: -1 shows un_convert with the convert button,
                // 0 shows convert_ing, 1 shows convert_over, and 2 shows convert_failed with the
                // convert button. Any other value leaves the badge as it was last bound.
                if(cardFile.recordInfo.convertStatus == -1) {
                    binding.toConvertTv.setVisibility(View.VISIBLE);
                    binding.recordStatusTv.setText(R.string.un_convert);
                    binding.recordStatusTv.setBackgroundResource(R.drawable.shape_theme_8_solid2);
                    binding.recordStatusTv.setTextColor(getResources().getColor(R.color.color_theme,null));
                } else if(cardFile.recordInfo.convertStatus == 0) {
                    binding.toConvertTv.setVisibility(View.GONE);
                    binding.recordStatusTv.setText(R.string.convert_ing);
                    binding.recordStatusTv.setBackgroundResource(R.drawable.shape_theme_8_solid2);
                    binding.recordStatusTv.setTextColor(getResources().getColor(R.color.color_theme,null));
                } else if(cardFile.recordInfo.convertStatus == 1) {
                    binding.toConvertTv.setVisibility(View.GONE);
                    binding.recordStatusTv.setText(R.string.convert_over);
                    binding.recordStatusTv.setBackgroundResource(R.drawable.shape_theme_8_solid);
                    binding.recordStatusTv.setTextColor(getResources().getColor(R.color.text_color_white,null));
                } else if(cardFile.recordInfo.convertStatus == 2) {
                    binding.toConvertTv.setVisibility(View.VISIBLE);
                    binding.recordStatusTv.setText(R.string.convert_failed);
                    binding.recordStatusTv.setBackgroundResource(R.drawable.shape_gray_d5_8);
                    binding.recordStatusTv.setTextColor(getResources().getColor(R.color.text_color_grey_dark,null));
                }
            } else {
                // Rows without a local copy are drawn selected, offer no rename or conversion, and
                // show a transfer label instead.
                binding.getRoot().setSelected(true);

                binding.ivCacheStatus.setVisibility(View.VISIBLE);
                binding.fileUploadingProgress.setVisibility(View.VISIBLE);
                binding.unConvertIv.setVisibility(View.GONE);
                binding.recordRenameIv.setVisibility(View.GONE);
                binding.fileUploadingProgress.setSelected(false);

                //正在传输的文件不可勾选
                binding.fileUploadingProgress.setRightImg(R.mipmap.fragment_home_card_files_item_transfer);
                // The file being written and files in state 20 or 10 show the ongoing label and
                // leave the selection. State 40 shows the failed label, and every other state
                // shows waiting.
                if(cardFile.fileKey == transferringFileKey || cardFile.getDownloadState() == 20) {
                    binding.fileUploadingProgress.setText(R.string.common_transfer_ongoing);
                    binding.fileUploadingProgress.setRightImg(0);
                    binding.fileUploadingProgress.setSelected(true);
                    binding.recordCheckIv.setVisibility(View.GONE);
                    selectedFiles.remove(cardFile);
                } else if(cardFile.getDownloadState() == 10) {
                    binding.fileUploadingProgress.setText(R.string.common_transfer_ongoing);
                    binding.fileUploadingProgress.setRightImg(0);
                    binding.fileUploadingProgress.setSelected(true);
                    binding.recordCheckIv.setVisibility(View.GONE);
                    selectedFiles.remove(cardFile);
                } else if(cardFile.getDownloadState() == 40) {
                    binding.fileUploadingProgress.setText(R.string.common_transfer_failed);
                } else {
                    binding.fileUploadingProgress.setText(R.string.common_transfer_waiting);
                }
                //不可转文字
                binding.toConvertTv.setVisibility(View.GONE);
                binding.recordStatusTv.setText(R.string.un_convert);
                binding.recordStatusTv.setBackgroundResource(R.drawable.shape_gray_d5_8);
                binding.recordStatusTv.setTextColor(getResources().getColor(R.color.text_color_grey_dark,null));

                binding.tvCreateTime.setVisibility(View.GONE);
                binding.tvDuration.setVisibility(View.GONE);
            }
            // In edit mode the tick mirrors whether the file is in selectedFiles.
            if(editMode) {
                binding.recordCheckIv.setVisibility(View.VISIBLE);
                binding.recordCheckIv.setSelected(selectedFiles.contains(cardFile));
            } else {
                binding.recordCheckIv.setVisibility(View.GONE);
                binding.recordCheckIv.setSelected(false);
            }
        }


        @Override
        public void onClick(View v) {
            // In edit mode any tap on the row toggles its selection, provided isFileAvailable
            // allows it.
            if(editMode) {
                if(!isFileAvailable(cardFile)) {
                    return;
                }
                if(selectedFiles.contains(cardFile)) {
                    selectedFiles.remove(cardFile);
                } else {
                    selectedFiles.add(cardFile);
                }
                adapter.notifyDataSetChanged();
            } else {
                if(binding.recordRenameIv == v) {
                    showRenameDialog(cardFile);
                    return;
                }

                // Conversion starts only when the host is CardMainDouVoiceActivity; otherwise the
                // tap falls through to the row action below.
                if(binding.toConvertTv == v && getActivity() != null && getActivity() instanceof CardMainDouVoiceActivity) {
                    //转文字
                    ((CardMainDouVoiceActivity ) getActivity()).startConvert(cardFile.recordInfo);
                    return;
                }
                // A row without a local file asks the card to download it, while a stored file
                // opens its conversion detail with the record passed as the Data extra.
                if(!cardFile.getLocalFile().exists()) {
                    CardManager.getInstance().requestDownload(cardFile);
                    adapter.notifyDataSetChanged();
                } else {
                    Intent intent = new Intent(getActivity(),SttConvertHistoryDetailActivity.class);
                    intent.putExtra("Data",cardFile.recordInfo);
                    startActivity(intent);
                    // The record is marked as clicked after opening, and the unConvertIv marker is
                    // hidden without a full refresh.
                    cardFile.recordInfo = SttConvertUtils.RecordInfo.updateIsClickState(cardFile.recordInfo.cardLocalPath);
                    if(binding.unConvertIv.getVisibility() == View.VISIBLE) {
                        binding.unConvertIv.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}

/*
 * Gives each home page fragment a binding inflated from its ViewBinding type argument, then
 * initView and initData once the view exists. It also tracks whether the page is shown and ties Rx
 * subscriptions to the view. The fragment stays registered with the SttConvertManager singleton
 * from onCreate to onDestroy, so conversion events reach it even while its view is torn down.
 * checkRequirement gates features on Bluetooth, its permissions and, for ear mode, a headset.
 */
package link.zhidou.free.talk.base;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewbinding.ViewBinding;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import link.zhidou.free.talk.R;
import link.zhidou.free.talk.utils.SttConvertManager;
import link.zhidou.zdlibrary.log.IDefaultLogTool;
import link.zhidou.zdwidget.statusbar.WiredAndBleHeadSetView;
import util.Requirements;
import util.ToastHelper;

/**
 * A page of the home screen: inflates the binding named by the type argument, then initView(View)
 * and initData(); the host tells it whether it is the shown page (onSelectStateChanged). While it
 * exists it hears SttConvertManager's upload and conversion events.
 */
public abstract class BaseHomeFragment<VB extends ViewBinding> extends Fragment
        implements IDefaultLogTool, SttConvertManager.OnConvertListener {

    /**
     * Request code sent with the Bluetooth permission request.
     */
    private static final int REQUEST_PERMISSIONS = 0xf1f0;

    public VB mBinding;
    /**
     * Set only through onSelectStateChanged by the host; it stays false until the host first calls
     * it.
     */
    public boolean mIsSelected;
    /**
     * Holds subscriptions for the current view and is cleared, not disposed, when the view goes.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SttConvertManager.getInstance().addOnConvertListener(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the three-argument inflate with attachToParent false, since the fragment manager
        // adds the returned root to the container itself.
        mBinding = BaseActivity.inflateBinding(getClass(),
                new Class<?>[]{LayoutInflater.class, ViewGroup.class, boolean.class}, inflater, container, false);
        return mBinding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView runs before initData, so data loading can rely on the views already being set
        // up.
        initView(view);
        initData();
    }

    public void initView(View view) {
    }

    public void initData() {
    }

    public void onSelectStateChanged(boolean selected) {
        mIsSelected = selected;
    }

    public void release() {
        // clear disposes the held subscriptions but keeps the composite usable. The fragment can
        // create a new view after onDestroyView and add subscriptions again.
        mDisposables.clear();
    }

    @Override
    public void onDestroyView() {
        release();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Unregisters here to match the registration in onCreate; otherwise the singleton would
        // keep this fragment and call it after destruction.
        SttConvertManager.getInstance().removeOnConvertListener(this);
        super.onDestroy();
    }

    public void addDisposable(Disposable disposable) {
        mDisposables.add(disposable);
    }

    /**
     * Whether the phone meets the requirement; if not, tells the user what is missing (and asks for
     * missing permissions).
     */
    public boolean checkRequirement(Requirements requirement) {
        Context context = requireContext();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // A missing Bluetooth service or adapter counts the same as Bluetooth being switched off.
        if (adapter == null || !adapter.isEnabled()) {
            ToastHelper.showToast(context, R.string.requirement_bluetooth_off);
            return false;
        }
        // From Android 12, Bluetooth scanning and connecting need their own runtime permissions;
        // before that, fine location is requested instead.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ToastHelper.showToast(context, R.string.requirement_bluetooth_permission);
            // Returns false without waiting for the answer, so the caller must check again once
            // the user has granted.
            requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
            return false;
        }
        // Only EAR_MODE also needs hasHeadset to report a headset. Other requirements pass once
        // Bluetooth is on and permitted.
        if (requirement == Requirements.EAR_MODE && !WiredAndBleHeadSetView.hasHeadset(context)) {
            ToastHelper.showToast(context, R.string.activity_card_realtime_transcribe_ear_mode_no_device);
            return false;
        }
        return true;
    }

    @Override
    public String getLogTag() {
        return getClass().getSimpleName();
    }
}

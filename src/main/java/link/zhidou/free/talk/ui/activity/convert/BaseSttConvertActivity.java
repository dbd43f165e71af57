package link.zhidou.free.talk.ui.activity.convert;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;

import androidx.viewbinding.ViewBinding;

import link.zhidou.appdata.bean.DeviceLoginResp;
import link.zhidou.free.talk.R;
import link.zhidou.free.talk.base.BaseActivity;
import link.zhidou.free.talk.utils.SttConvertManager;
import link.zhidou.free.talk.utils.SttConvertUtils;
import link.zhidou.zdwidget.actionbar.ActionBarView;

/**
 * Base of the transcription screens: hears SttConvertManager's upload and conversion events while
 * the screen exists, and the card's sign-in to the backend; owns the loading view and title bar.
 */
public abstract class BaseSttConvertActivity<VB extends ViewBinding> extends BaseActivity<VB>
        implements SttConvertManager.OnConvertListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SttConvertManager.getInstance().addOnConvertListener(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        SttConvertManager.getInstance().removeOnConvertListener(this);
        super.onDestroy();
    }

    public void onDeviceLoginError(String did, BluetoothDevice device, Throwable error) {
    }

    public void onDeviceLoginStart(String did, BluetoothDevice device) {
    }

    public void onDeviceLoginSuccess(String sn, BluetoothDevice device, DeviceLoginResp loginResp) {
    }

    /**
     * The overlay shown while the screen waits for the backend.
     */
    public abstract View getLoadingView();

    @Override
    public abstract void uploadProgress(SttConvertUtils.RecordInfo recordInfo, double progress);

    /**
     * Shows or hides the title bar's back button.
     */
    public void initTitleBar(boolean showBack) {
        ActionBarView actionBar = findViewById(R.id.vActionBar);
        if (actionBar != null) {
            actionBar.mBinding.tvBack.setVisibility(showBack ? View.VISIBLE : View.GONE);
        }
    }
}

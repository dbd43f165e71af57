/*
 * Shows the display name of the cached signed-in account and signs out on request. The value
 * logout emits is only logged. Once logout emits, the screen sets RESULT_OK and finishes so the
 * caller can refresh its signed-in state.
 */
package link.zhidou.free.talk.ui.activity;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import link.zhidou.appdata.DataManager;
import link.zhidou.appdata.bean.LoginConfig;
import link.zhidou.free.talk.R;
import link.zhidou.free.talk.base.BaseActivity;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.databinding.ActivityLoginInfoBinding;

/**
 * The signed-in account and its sign-out; RESULT_OK once signed out.
 */
public class LoginInfoActivity extends BaseActivity<ActivityLoginInfoBinding> {

    public static void startForResult(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.requireContext(), LoginInfoActivity.class), requestCode);
    }

    @Override
    public void initView() {
        coloredStatus(getResources().getColor(R.color.bg_subpage, null), true);
        // Reads the cached login config rather than making a request.
        LoginConfig config = DataManager.from(MApp.get()).loginCache();
        mBinding.vAccount.mBinding.tvSubTitle.setText(config.getDisplayName());
        // The click starts logout; the screen finishes only when the call emits.
        mBinding.tvLogout.setOnClickListener(v -> addDisposable(DataManager.from(MApp.get()).logout().subscribe(ok -> {
            log("logout: " + ok);
            setResult(RESULT_OK);
            finish();
        })));
    }
}

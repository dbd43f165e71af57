/*
 * Signs the user in with an account and password and finishes with RESULT_OK on success. The input
 * is checked locally first. DataManager.login then runs while a loading dialog covers the screen.
 * On failure the screen stays open and shows the server's message, or a network message when the
 * server gave none.
 */
package link.zhidou.free.talk.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import link.zhidou.appdata.DataManager;
import link.zhidou.free.talk.R;
import link.zhidou.free.talk.base.BaseActivity;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.databinding.ActivityLoginBinding;
import link.zhidou.free.talk.utils.SttConvertManager;
import link.zhidou.zdwidget.loading.LoadingDialog;
import toast.ToastUtils;

/**
 * Sign-in with account and password; RESULT_OK once signed in.
 */
public class LoginActivity extends BaseActivity<ActivityLoginBinding> {

    public static void startSelf(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    /**
     * Callers that need the outcome use this entry; only a successful sign-in sets a result.
     */
    public static void startForResult(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.requireContext(), LoginActivity.class), requestCode);
    }

    @Override
    public void initView() {
        coloredStatus(getResources().getColor(R.color.bg_subpage, null), true);
        mBinding.tvLogin.setOnClickListener(v -> login());
    }

    private void login() {
        // The account is trimmed but the password is not, so spaces in a password are kept.
        String account = mBinding.etAccount.getText().toString().trim();
        String password = mBinding.etPassword.getText().toString();
        // The account is checked first, so when both fields are empty only the account message
        // shows.
        if (TextUtils.isEmpty(account)) {
            ToastUtils.show(this, R.string.login_account_empty);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtils.show(this, R.string.login_password_empty);
            return;
        }
        LoadingDialog.show(this, 0, 0, false, 5000L, 0.3f);
        // Both callbacks close the dialog before acting. On success the result is set before
        // finish so that the caller receives it.
        addDisposable(DataManager.from(MApp.get()).login(account, password).subscribe(config -> {
            LoadingDialog.dismiss(this);
            log("login: " + config.getDisplayName());
            setResult(RESULT_OK);
            finish();
        }, e -> {
            LoadingDialog.dismiss(this);
            loge("login err: ", e);
            // the server's message, or the network one when there is none
            String msg = SttConvertManager.getInstance().error2ErrBody(e).getErrMsg();
            // TextUtils.isEmpty also treats a null message as empty, which leads to the network
            // text.
            ToastUtils.show(this, TextUtils.isEmpty(msg) ? getString(R.string.common_error_network) : msg);
        }));
    }
}

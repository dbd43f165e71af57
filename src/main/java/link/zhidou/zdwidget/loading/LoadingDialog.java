package link.zhidou.zdwidget.loading;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import java.util.Map;
import java.util.WeakHashMap;

import link.zhidou.free.talk.databinding.DialogLoadingBinding;

/**
 * One loading dialog per activity: show() replaces the activity's earlier one, dismiss(activity)
 * closes it, and a positive timeout closes it by itself.
 */
public class LoadingDialog extends Dialog {

    private static final Map<Activity, LoadingDialog> sDialogs = new WeakHashMap<>();
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private final Activity mActivity;
    private final Runnable mTimeout = this::dismiss;

    private LoadingDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
        mActivity = activity;
    }

    /**
     * @param themeResId dialog theme, 0 for the default
     * @param msgRes     message under the spinner, 0 for none
     * @param timeoutMs  dismissed after this long, 0 or less for never
     * @param dim        dim amount behind the dialog
     */
    public static void show(Activity activity, int themeResId, int msgRes, boolean cancelable, long timeoutMs, float dim) {
        dismiss(activity);
        if (activity.isFinishing()) {
            return;
        }
        LoadingDialog dialog = new LoadingDialog(activity, themeResId);
        DialogLoadingBinding binding = DialogLoadingBinding.inflate(activity.getLayoutInflater());
        if (msgRes != 0) {
            binding.tvMessage.setText(msgRes);
            binding.tvMessage.setVisibility(View.VISIBLE);
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(binding.getRoot());
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(dim);
        sDialogs.put(activity, dialog);
        dialog.show();
        if (timeoutMs > 0) {
            sHandler.postDelayed(dialog.mTimeout, timeoutMs);
        }
    }

    public static void dismiss(Activity activity) {
        LoadingDialog dialog = sDialogs.get(activity);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void dismiss() {
        sHandler.removeCallbacks(mTimeout);
        if (sDialogs.get(mActivity) == this) {
            sDialogs.remove(mActivity);
        }
        if (isShowing() && !mActivity.isDestroyed()) {
            super.dismiss();
        }
    }
}

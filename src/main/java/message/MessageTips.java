package message;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import link.zhidou.free.talk.databinding.ViewMessageTipsBinding;
import toast.ToastUtils;

/**
 * Short messages: a banner over the top of an activity for a few seconds, or a toast where only
 * a context is at hand.
 */
public class MessageTips {

    private static final long BANNER_MS = 2500;

    public static void showInActivity(Activity activity, int msgRes) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewMessageTipsBinding binding = ViewMessageTipsBinding.inflate(activity.getLayoutInflater(), content, false);
        binding.tvMessage.setText(msgRes);
        content.addView(binding.getRoot(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        binding.getRoot().postDelayed(() -> content.removeView(binding.getRoot()), BANNER_MS);
    }

    public static void showMessage(Context context, String msg) {
        ToastUtils.show(context, msg);
    }

    public static void showMessage(Context context, int msgRes) {
        ToastUtils.show(context, msgRes);
    }
}

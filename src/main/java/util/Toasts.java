/*
 * Plain toasts go straight to ToastUtils; icon toasts inflate their own layout with the icon above
 * the text and show it centred on screen for the short duration.
 */
package util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Toast;

import link.zhidou.free.talk.databinding.ToastWithIconBinding;
import toast.ToastUtils;

/**
 * Short toasts, plain or with an icon above the text.
 */
public class Toasts {

    public static void show(Context context, int textRes) {
        ToastUtils.show(context, textRes);
    }

    public static void showWithIcon(Context context, int textRes, int iconRes) {
        Context app = context.getApplicationContext();
        // Inflated from the application context with no parent, so the binding's root becomes the
        // toast's whole custom view.
        ToastWithIconBinding binding = ToastWithIconBinding.inflate(LayoutInflater.from(app));
        binding.ivIcon.setImageResource(iconRes);
        binding.tvText.setText(textRes);
        Toast toast = new Toast(app);
        toast.setView(binding.getRoot());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}

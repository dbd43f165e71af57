/*
 * Builds a titleless tip dialog at 85% of screen width. Its text and buttons are set through
 * chained setters that return the dialog, so a caller can configure and show it in one expression.
 * The short names title, message and confirm only forward to the longer setters.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import link.zhidou.free.talk.databinding.DialogTipBinding;

/**
 * A tip with a title, a message, cancel and confirm. The buttons only call their listeners,
 * which dismiss the dialog themselves.
 */
public class TipDialog extends Dialog {

    private final DialogTipBinding mBinding;

    public TipDialog(Activity activity) {
        super(activity);
        mBinding = DialogTipBinding.inflate(activity.getLayoutInflater());
        // Must come before setContentView, because Android refuses window features once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(mBinding.getRoot());
        // A transparent window background lets only the inflated layout's own background show.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Width is 85% of the screen width, e.g. 1080 px gives 918, and height follows the
        // content.
        getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85f),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public TipDialog setTitleText(int titleRes) {
        mBinding.tvTitle.setText(titleRes);
        mBinding.tvTitle.setVisibility(View.VISIBLE);
        return this;
    }

    public TipDialog setMessageText(int msgRes) {
        mBinding.tvMessage.setText(msgRes);
        return this;
    }

    public TipDialog setNegativeButton(int textRes, View.OnClickListener listener) {
        mBinding.btnCancel.setText(textRes);
        mBinding.btnCancel.setOnClickListener(listener);
        return this;
    }

    public TipDialog setPositiveButton(int textRes, View.OnClickListener listener) {
        mBinding.btnConfirm.setText(textRes);
        mBinding.btnConfirm.setOnClickListener(listener);
        return this;
    }

    public TipDialog title(int titleRes) {
        return setTitleText(titleRes);
    }

    public TipDialog message(int msgRes) {
        return setMessageText(msgRes);
    }

    public TipDialog confirm(int textRes, View.OnClickListener listener) {
        return setPositiveButton(textRes, listener);
    }

    /**
     * Takes a View visibility constant, such as View.GONE, to drop the cancel button.
     */
    public TipDialog cancelVisibility(int visibility) {
        mBinding.btnCancel.setVisibility(visibility);
        return this;
    }
}

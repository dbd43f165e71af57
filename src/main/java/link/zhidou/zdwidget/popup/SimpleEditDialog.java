/*
 * Dialog with a message, an edit field and up to three buttons from DialogSimpleEditBinding. The
 * constructor removes the title, clears the background and sets the width to 85% of the screen;
 * the builder-style setters then configure it before show. Each set*Button makes its button
 * visible and, on click, passes the field's current text to its listener. The dialog stays open
 * until that listener calls dismiss.
 */
package link.zhidou.zdwidget.popup;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import java.util.Arrays;

import link.zhidou.free.talk.databinding.DialogSimpleEditBinding;

/**
 * A one-line text input with a message and up to three buttons. A button does not close the
 * dialog by itself: its listener gets the text and dismisses when it accepts it.
 */
public class SimpleEditDialog extends Dialog {

    public interface OnButtonClickListener {
        void onClick(SimpleEditDialog dialog, String content);
    }

    private final DialogSimpleEditBinding mBinding;

    public SimpleEditDialog(Activity activity) {
        super(activity);
        mBinding = DialogSimpleEditBinding.inflate(activity.getLayoutInflater());
        // requestWindowFeature has to come before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(mBinding.getRoot());
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The width is 85% of the screen, for example 918px on a 1080px-wide display; the height
        // wraps the content.
        getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85f),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public SimpleEditDialog setMessage(int msgRes) {
        mBinding.tvMessage.setText(msgRes);
        return this;
    }

    public SimpleEditDialog setHintText(int hintRes) {
        mBinding.edtContent.setHint(hintRes);
        return this;
    }

    public SimpleEditDialog addFilter(InputFilter filter) {
        InputFilter[] filters = mBinding.edtContent.getFilters();
        // Copying into a one-longer array keeps the filters already set, such as a byte limit from
        // EditTextUtil.
        InputFilter[] more = Arrays.copyOf(filters, filters.length + 1);
        more[filters.length] = filter;
        mBinding.edtContent.setFilters(more);
        return this;
    }

    public SimpleEditDialog setContentText(String text) {
        mBinding.edtContent.setText(text);
        // Puts the cursor after the new text so typing continues at its end.
        mBinding.edtContent.setSelection(mBinding.edtContent.getText().length());
        return this;
    }

    public SimpleEditDialog setMoreLines() {
        // Switches the field to multi-line input, shown between 3 and 6 lines high.
        mBinding.edtContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mBinding.edtContent.setMaxLines(6);
        mBinding.edtContent.setMinLines(3);
        return this;
    }

    public SimpleEditDialog setNegativeButton(int textRes, OnButtonClickListener listener) {
        return setButton(mBinding.btnNegative, textRes, listener);
    }

    public SimpleEditDialog setNeutralButton(int textRes, OnButtonClickListener listener) {
        return setButton(mBinding.btnNeutral, textRes, listener);
    }

    public SimpleEditDialog setPositiveButton(int textRes, OnButtonClickListener listener) {
        return setButton(mBinding.btnPositive, textRes, listener);
    }

    private SimpleEditDialog setButton(Button button, int textRes, OnButtonClickListener listener) {
        button.setText(textRes);
        button.setVisibility(View.VISIBLE);
        // The text is read at click time, so it includes whatever the user has typed.
        button.setOnClickListener(v -> listener.onClick(this, mBinding.edtContent.getText().toString()));
        return this;
    }
}

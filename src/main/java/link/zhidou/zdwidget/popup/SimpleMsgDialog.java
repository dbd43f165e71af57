/*
 * Wraps AlertDialog.Builder. The setters forward a title, a message and two buttons to the builder
 * and return this for chaining, and show() builds and shows the dialog unless the activity is
 * finishing.
 */
package link.zhidou.zdwidget.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A message with up to two buttons, shown as an AlertDialog.
 */
public class SimpleMsgDialog {

    private final Activity mActivity;
    private final AlertDialog.Builder mBuilder;

    public SimpleMsgDialog(Activity activity) {
        mActivity = activity;
        mBuilder = new AlertDialog.Builder(activity);
    }

    public SimpleMsgDialog setTitleRes(int titleRes) {
        mBuilder.setTitle(titleRes);
        return this;
    }

    public SimpleMsgDialog setMessage(int msgRes) {
        mBuilder.setMessage(msgRes);
        return this;
    }

    public SimpleMsgDialog setMessage(String msg) {
        mBuilder.setMessage(msg);
        return this;
    }

    public SimpleMsgDialog setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
        // AlertDialog closes itself after a button's listener runs; a null listener just closes
        // it.
        mBuilder.setNegativeButton(textRes, listener);
        return this;
    }

    public SimpleMsgDialog setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
        mBuilder.setPositiveButton(textRes, listener);
        return this;
    }

    public void show() {
        // Skips showing over a screen that is already finishing.
        if (!mActivity.isFinishing()) {
            mBuilder.show();
        }
    }
}

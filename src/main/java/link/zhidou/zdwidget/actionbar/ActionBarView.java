package link.zhidou.zdwidget.actionbar;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import link.zhidou.free.talk.R;
import link.zhidou.free.talk.databinding.ViewActionBarBinding;

/**
 * A screen's title bar: back on the start side (finishes the screen unless told otherwise), the
 * title (app:zdTitle or setTitle; without either, the screen's title, i.e. its manifest label) and
 * a settings button on the end side that shows only while it has a listener (its word from
 * app:zdSettingsText).
 */
public class ActionBarView extends FrameLayout {

    public final ViewActionBarBinding mBinding;

    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBinding = ViewActionBarBinding.inflate(LayoutInflater.from(context), this, true);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActionBarView);
        String title = a.getString(R.styleable.ActionBarView_zdTitle);
        Activity host = findActivity(context);
        mBinding.tvTitle.setText(title == null && host != null ? host.getTitle() : title);
        String settingsText = a.getString(R.styleable.ActionBarView_zdSettingsText);
        if (settingsText != null) {
            mBinding.tvSettings.setText(settingsText);
        }
        a.recycle();
        setOnBackClickListener(v -> {
            Activity activity = findActivity(getContext());
            if (activity != null) {
                activity.finish();
            }
        });
    }

    public ActionBarView setTitle(String title) {
        mBinding.tvTitle.setText(title);
        return this;
    }

    public void setOnBackClickListener(View.OnClickListener listener) {
        mBinding.tvBack.setOnClickListener(listener);
    }

    /**
     * Shows the settings button with this listener, or hides it for null.
     */
    public void setOnSettingsClickListener(View.OnClickListener listener) {
        mBinding.flytSettings.setOnClickListener(listener);
        mBinding.flytSettings.setVisibility(listener == null ? View.GONE : View.VISIBLE);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}

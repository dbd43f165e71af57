package link.zhidou.zdwidget.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import link.zhidou.free.talk.R;
import link.zhidou.free.talk.databinding.ViewSettingItemBinding;

/**
 * A settings row: the title (app:zdTitle) on the start side, a sub title (mBinding.tvSubTitle) on
 * the end side.
 */
public class SettingItemView extends FrameLayout {

    public final ViewSettingItemBinding mBinding;

    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBinding = ViewSettingItemBinding.inflate(LayoutInflater.from(context), this, true);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItemView);
        mBinding.tvTitle.setText(a.getString(R.styleable.SettingItemView_zdTitle));
        a.recycle();
    }
}

package link.zhidou.zdwidget.textview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import link.zhidou.free.talk.R;

/**
 * A text view with an image on its left and/or right side, each drawn app:zdImgSize square
 * (or at its own size when that is not set). Resource id 0 clears a side.
 */
public class SideImageTextView extends TextView {

    private final int mImgSize;

    public SideImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SideImageTextView);
        mImgSize = a.getDimensionPixelSize(R.styleable.SideImageTextView_zdImgSize, 0);
        a.recycle();
    }

    public void setLeftImg(int resId) {
        setLeftImgDrawable(resId == 0 ? null : getContext().getDrawable(resId));
    }

    public void setLeftImgDrawable(Drawable drawable) {
        Drawable[] d = getCompoundDrawables();
        setCompoundDrawables(sized(drawable), d[1], d[2], d[3]);
    }

    public void setRightImg(int resId) {
        Drawable[] d = getCompoundDrawables();
        setCompoundDrawables(d[0], d[1], sized(resId == 0 ? null : getContext().getDrawable(resId)), d[3]);
    }

    private Drawable sized(Drawable drawable) {
        if (drawable != null) {
            drawable.setBounds(0, 0, mImgSize > 0 ? mImgSize : drawable.getIntrinsicWidth(),
                    mImgSize > 0 ? mImgSize : drawable.getIntrinsicHeight());
        }
        return drawable;
    }
}

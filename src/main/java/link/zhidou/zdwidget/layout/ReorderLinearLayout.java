package link.zhidou.zdwidget.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose children can be moved to another position.
 */
public class ReorderLinearLayout extends LinearLayout {

    public ReorderLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Moves a child so that it ends up at position (clamped to the last place); a view that is
     * not a child is ignored.
     */
    public void changeChild2Position(View child, int position) {
        if (indexOfChild(child) < 0) {
            return;
        }
        removeView(child);
        addView(child, Math.max(0, Math.min(position, getChildCount())));
    }
}

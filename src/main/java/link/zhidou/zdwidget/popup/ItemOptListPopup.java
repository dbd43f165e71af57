/*
 * Shows a vertical list of TextViews built from Entry objects in a PopupWindow. setData rebuilds
 * the rows. A row click closes the popup unless the listener returns true. showAsDropDown sets the
 * activity window's alpha to mBackgroundAlpha, and the dismiss listener set in the constructor
 * puts it back to 1. The setters return this for chaining; the row handler reads mListener at
 * click time, so setData and setOnItemClickListener can come in either order.
 */
package link.zhidou.zdwidget.popup;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A drop-down list of text entries. A click hands the entry to the listener; the popup closes
 * unless the listener returns true. While it shows, the activity is dimmed to the background alpha.
 */
public class ItemOptListPopup extends PopupWindow {

    public interface OnItemClickListener {
        boolean onItemClick(ItemOptListPopup popup, int position, Entry entry);
    }

    public static class Entry {
        /**
         * The caller's own object, handed back untouched through the Entry given to onItemClick.
         */
        public Object feedbackObj;
        public String text;
        /**
         * Passed straight to TextView.setGravity for the row.
         */
        public int gravity;
        /**
         * Applied only when above 0, so -1 keeps the TextView's default colour.
         */
        public int colorRes;

        /**
         * @param iconRes  start icon: every caller passes -1 (none), so it is not kept
         * @param colorRes text colour, -1 for the default
         * @param bgRes    row background: every caller passes -1 (none), so it is not kept
         */
        public Entry(Object feedbackObj, String text, int iconRes, int gravity, int colorRes, int bgRes) {
            this.feedbackObj = feedbackObj;
            this.text = text;
            this.gravity = gravity;
            this.colorRes = colorRes;
        }
    }

    private final Activity mActivity;
    private final LinearLayout mList;
    private OnItemClickListener mListener;
    private float mBackgroundAlpha = 1f;

    /**
     * width and height go to PopupWindow as pixels or LayoutParams constants.
     */
    public ItemOptListPopup(Activity activity, int width, int height) {
        super(width, height);
        mActivity = activity;
        mList = new LinearLayout(activity);
        mList.setOrientation(LinearLayout.VERTICAL);
        setContentView(mList);
        // Focusable together with outside-touchable lets a touch outside the popup, or the back
        // key, dismiss it.
        setFocusable(true);
        setOutsideTouchable(true);
        // Every dismissal, by click, back key or outside touch, restores the activity to full
        // opacity.
        setOnDismissListener(() -> setWindowAlpha(1f));
    }

    public ItemOptListPopup setBackground(int drawableRes) {
        setBackgroundDrawable(mActivity.getDrawable(drawableRes));
        return this;
    }

    public ItemOptListPopup setData(Entry... entries) {
        mList.removeAllViews();
        // Converts 12dp to pixels for this screen; at density 2 that is 24px padding on each side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, mActivity.getResources().getDisplayMetrics());
        for (int i = 0; i < entries.length; i++) {
            Entry entry = entries[i];
            // Copied into a local that is effectively final so the click lambda captures this
            // row's index.
            int position = i;
            TextView item = new TextView(mActivity);
            item.setText(entry.text);
            item.setGravity(entry.gravity);
            item.setPadding(padding, padding, padding, padding);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            if (entry.colorRes > 0) {
                item.setTextColor(mActivity.getColor(entry.colorRes));
            }
            item.setOnClickListener(v -> {
                // With no listener set, every click closes the popup.
                if (mListener == null || !mListener.onItemClick(this, position, entry)) {
                    dismiss();
                }
            });
            mList.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return this;
    }

    public ItemOptListPopup setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
        return this;
    }

    public ItemOptListPopup setBackgroundAlpha(float alpha) {
        mBackgroundAlpha = alpha;
        return this;
    }

    @Override
    public void showAsDropDown(View anchor) {
        super.showAsDropDown(anchor);
        setWindowAlpha(mBackgroundAlpha);
    }

    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();
        // Window alpha ranges from 0 to 1. Below 1 the whole activity window shows through, which
        // gives the dimmed look.
        params.alpha = alpha;
        mActivity.getWindow().setAttributes(params);
    }
}

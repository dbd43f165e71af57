/*
 * Handles taps on rows of the transcript edit list by opening an edit dialog filled with the first
 * NBest entry's Display text of the tapped phrase. Delete, or confirming blank text, removes the
 * phrase from the activity's adapter. Confirming other text overwrites that Display and redraws
 * the row. Each delete or confirm sets the activity's contentChanged flag, which the activity
 * checks before leaving so it can offer to save.
 */
package link.zhidou.free.talk.ui.activity.edit;

import android.view.View;

import androidx.annotation.NonNull;

import link.zhidou.free.talk.R;
import link.zhidou.free.talk.beans.convert.RecognizedPhrasesBean;
import link.zhidou.zdwidget.popup.SimpleEditDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;

public class ItemClickListener implements OnItemClickListener {
    public final SttConvertEditActivity activity;

    public ItemClickListener(SttConvertEditActivity sttConvertEditActivity) {
        activity = sttConvertEditActivity;
    }

    @Override
    public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
        // A position outside the list gives null, and then no dialog is shown.
        RecognizedPhrasesBean data = activity.mAdapter.getItemOrNull(position);
        if (data == null) {
            return;
        }
        // Empty text is shown when the phrase has no NBest entries.
        String contentText = "";
        if (data.getNBest() != null && !data.getNBest().isEmpty()) {
            contentText = data.getNBest().get(0).getDisplay();
        }
        new SimpleEditDialog(activity)
                .setMessage(R.string.common_edt)
                .setHintText(R.string.common_edt_hint)
                .setContentText(contentText)
                .setMoreLines()
                .setNegativeButton(android.R.string.cancel, (dialog, content) -> dialog.dismiss())
                .setNeutralButton(R.string.common_delete, (dialog, content) -> {
                    activity.contentChanged = true;
                    activity.mAdapter.remove(data);
                    dialog.dismiss();
                })
                .setPositiveButton(R.string.common_confirm, (dialog, content) -> {
                    activity.contentChanged = true;
                    // Whitespace-only input such as "  " counts as empty, so the phrase is removed
                    // instead of saved blank.
                    if (content.isEmpty() || content.trim().isEmpty()) {
                        activity.mAdapter.remove(data);
                    } else {
                        // 只取第一个 NBestBean 中的 Display 字段数据
                        if (data.getNBest() != null && !data.getNBest().isEmpty()) {
                            data.getNBest().get(0).setDisplay(content);
                        }
                        // The position captured at tap time is reused, and the row is redrawn from
                        // the changed bean.
                        activity.mAdapter.notifyItemChanged(position);
                    }
                    dialog.dismiss();
                })
                .show();
    }
}

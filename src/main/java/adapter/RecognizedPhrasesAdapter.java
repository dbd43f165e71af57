/*
 * Binds each recognized phrase to a row whose root view is itself a TextView, showing the display
 * text of the phrase's first NBest alternative.
 */
package adapter;

import android.widget.TextView;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import link.zhidou.free.talk.R;
import link.zhidou.free.talk.beans.convert.RecognizedPhrasesBean;

/**
 * The phrases of a transcript in the editor, each shown by its best alternative.
 */
public class RecognizedPhrasesAdapter extends BaseQuickAdapter<RecognizedPhrasesBean, BaseViewHolder> {

    public RecognizedPhrasesAdapter() {
        super(R.layout.item_convert_text);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, RecognizedPhrasesBean item) {
        // A null or empty NBest still sets empty text, so a recycled row drops its old phrase.
        boolean empty = item.getNBest() == null || item.getNBest().isEmpty();
        ((TextView) holder.itemView).setText(empty ? "" : item.getNBest().get(0).getDisplay());
    }
}

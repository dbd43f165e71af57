/*
 * Lists conversion history records and, in select mode, lets rows be ticked for bulk actions. Each
 * bind fills the name, the creation time with the audio length, and the status. The check mark
 * shows only while selectMode is on, and its tick comes from selectedItems, which toggleSelected
 * flips before refreshing that one row.
 */
package adapter;

import android.view.View;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import data.RecordPage;
import link.zhidou.free.talk.R;
import link.zhidou.free.talk.databinding.ItemSttConvertHistoryBinding;

/**
 * The conversion history; in select mode each record shows whether it is selected.
 */
public class ConvertHistoryAdapter extends BaseQuickAdapter<RecordPage.Record, BaseViewHolder> {

    /**
     * Record does not override equals, so membership here and in getData().indexOf is by instance.
     * Insertion order is kept for callers that iterate the selection.
     */
    private final Set<RecordPage.Record> selectedItems = new LinkedHashSet<>();
    private boolean selectMode;

    public ConvertHistoryAdapter() {
        super(R.layout.item_stt_convert_history);
    }

    public Set<RecordPage.Record> getSelectedItems() {
        return selectedItems;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // Rebinds every row so all check marks appear or hide together; the current selection is
        // kept.
        notifyDataSetChanged();
    }

    public void toggleSelected(RecordPage.Record item) {
        if (!selectedItems.remove(item)) {
            selectedItems.add(item);
        }
        notifyItemChanged(getData().indexOf(item));
    }

    public void removeItems(Collection<RecordPage.Record> items) {
        for (RecordPage.Record item : items) {
            remove(item);
        }
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, RecordPage.Record item) {
        ItemSttConvertHistoryBinding binding = ItemSttConvertHistoryBinding.bind(holder.itemView);
        binding.tvName.setText(item.name);
        // Duration is seconds split into minutes and two-digit seconds, so 125 gives 2:05 and 3725
        // gives 62:05. ROOT keeps the digits ASCII, while the date follows the device locale.
        binding.tvTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(item.createTime))
                + "  " + String.format(Locale.ROOT, "%d:%02d", item.duration / 60, item.duration % 60));
        // 1 is done and 0 is converting; any other value shows as failed.
        binding.tvStatus.setText(item.status == 1 ? R.string.convert_over : item.status == 0 ? R.string.convert_ing : R.string.convert_failed);
        binding.ivCheck.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        binding.ivCheck.setSelected(selectedItems.contains(item));
    }
}

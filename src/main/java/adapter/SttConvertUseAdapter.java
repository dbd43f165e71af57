/*
 * Shows transcription usage pages, one row per record with its time and audio length. setRecords
 * starts a fresh list, and appendRecords adds the next page after it.
 */
package adapter;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import link.zhidou.appdata.bean.convert.SttConvertUseRecordBean;
import link.zhidou.free.talk.R;
import link.zhidou.free.talk.databinding.ItemSttConvertUseBinding;

/**
 * The transcription usage records: when, and how much audio.
 */
public class SttConvertUseAdapter extends BaseQuickAdapter<SttConvertUseRecordBean.Record, BaseViewHolder> {

    public SttConvertUseAdapter() {
        super(R.layout.item_stt_convert_use);
    }

    public void setRecords(List<SttConvertUseRecordBean.Record> records) {
        setList(records);
    }

    public void appendRecords(List<SttConvertUseRecordBean.Record> records) {
        addData(records);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, SttConvertUseRecordBean.Record item) {
        ItemSttConvertUseBinding binding = ItemSttConvertUseBinding.bind(holder.itemView);
        // The date uses the device's locale and time zone.
        binding.tvTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(item.createTime)));
        // Seconds become minutes and two-digit seconds, e.g. 61 gives 1:01. Minutes are not capped
        // at 60, so 4000 gives 66:40.
        binding.tvUsed.setText(String.format(Locale.ROOT, "%d:%02d", item.duration / 60, item.duration % 60));
    }
}

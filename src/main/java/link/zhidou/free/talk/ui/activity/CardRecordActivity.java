package link.zhidou.free.talk.ui.activity;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import link.zhidou.free.talk.R;
import link.zhidou.free.talk.base.BaseActivity;
import link.zhidou.free.talk.databinding.ActivityCardRecordBinding;
import link.zhidou.free.talk.ui.activity.convert.SttConvertHistoryActivity;

/**
 * The recording screen; it leads to the transcription history.
 */
public class CardRecordActivity extends BaseActivity<ActivityCardRecordBinding> {

    public static void startSelf(Context context) {
        context.startActivity(new Intent(context, CardRecordActivity.class));
    }

    @Override
    public void initView() {
        coloredStatus(ContextCompat.getColor(this, R.color.bg_subpage), true);
        mBinding.tvConvertHistory.setOnClickListener(v -> SttConvertHistoryActivity.startSelf(this));
    }
}

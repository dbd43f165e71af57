/*
 * Help screen whose only action opens the list of help videos.
 */
package link.zhidou.free.talk.ui.activity;

import android.content.Context;
import android.content.Intent;

import link.zhidou.free.talk.R;
import link.zhidou.free.talk.base.BaseActivity;
import link.zhidou.free.talk.databinding.ActivityCardUsageHelpBinding;

/**
 * Usage help: the way to the help videos.
 */
public class CardUsageHelpActivity extends BaseActivity<ActivityCardUsageHelpBinding> {

    public static void startSelf(Context context) {
        context.startActivity(new Intent(context, CardUsageHelpActivity.class));
    }

    /**
     * Colours the status bar to match the subpage background, then wires the videos entry to the
     * video list.
     */
    @Override
    public void initView() {
        coloredStatus(getResources().getColor(R.color.bg_subpage, null), true);
        mBinding.vVideos.setOnClickListener(v -> CardUsageHelpVideoListActivity.startSelf(this));
    }
}

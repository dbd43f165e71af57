package link.zhidou.free.talk.ui.activity;

import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cardfiles.CardFilesFragment;
import cardfiles.CardMeFragment;
import cardfiles.HomeFunctionsFragment;
import link.zhidou.free.talk.R;
import link.zhidou.free.talk.base.BaseActivity;
import link.zhidou.free.talk.base.BaseHomeFragment;
import link.zhidou.free.talk.ble.CardManager;
import link.zhidou.free.talk.databinding.ActivityCardMainDouvoiceBinding;
import link.zhidou.free.talk.utils.SttConvertManager;
import link.zhidou.free.talk.utils.SttConvertUtils;

/**
 * The home screen (the launcher): the files, functions and me pages under a tab bar. Switching
 * tabs tells the pages whether they are shown (onSelectStateChanged).
 */
public class CardMainDouVoiceActivity extends BaseActivity<ActivityCardMainDouvoiceBinding> {

    private final BaseHomeFragment<?>[] mPages = new BaseHomeFragment<?>[3];
    private View[] mTabs;
    private int mCurrent = -1;

    @Override
    public void initView() {
        coloredStatus(ContextCompat.getColor(this, R.color.bg_subpage), true);
        // The device service connects only a card that CardManager accepts, so it must exist from here on
        CardManager.getInstance();
        mTabs = new View[]{mBinding.tvTabFiles, mBinding.tvTabFunctions, mBinding.tvTabMe};
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < mPages.length; i++) {
            Fragment page = fm.findFragmentByTag("page" + i);
            if (page == null) {
                page = i == 0 ? new CardFilesFragment() : i == 1 ? new HomeFunctionsFragment() : new CardMeFragment();
                ft.add(R.id.flytContent, page, "page" + i);
            }
            ft.hide(page);
            mPages[i] = (BaseHomeFragment<?>) page;
            int index = i;
            mTabs[i].setOnClickListener(v -> selectTab(index));
        }
        ft.commitNow();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // the pages have their views from here on
        if (mCurrent < 0) {
            selectTab(0);
        }
    }

    public void selectTab(int index) {
        if (index == mCurrent) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (mCurrent >= 0) {
            ft.hide(mPages[mCurrent]);
        }
        ft.show(mPages[index]).commitNow();
        if (mCurrent >= 0) {
            mTabs[mCurrent].setSelected(false);
            mPages[mCurrent].onSelectStateChanged(false);
        }
        mCurrent = index;
        mTabs[index].setSelected(true);
        mPages[index].onSelectStateChanged(true);
    }

    /**
     * Uploads the recording and submits its transcription; the pages hear the progress.
     */
    public void startConvert(SttConvertUtils.RecordInfo recordInfo) {
        SttConvertManager.getInstance().startConvert(recordInfo);
    }
}

package link.zhidou.free.talk.ui.activity;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import link.zhidou.free.talk.base.BaseActivity;
import link.zhidou.free.talk.databinding.ActivityPlainBinding;

/**
 * Recording purchase, opened for a result: its title bar, titled with its manifest label.
 */
public class PurRecordActivity extends BaseActivity<ActivityPlainBinding> {

    public static void startForResult(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.requireContext(), PurRecordActivity.class), requestCode);
    }
}

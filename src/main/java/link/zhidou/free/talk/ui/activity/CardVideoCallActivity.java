package link.zhidou.free.talk.ui.activity;

import android.content.Context;
import android.content.Intent;

import link.zhidou.free.talk.base.BaseActivity;
import link.zhidou.free.talk.databinding.ActivityPlainBinding;

/**
 * Call translation: its title bar, titled with its manifest label.
 */
public class CardVideoCallActivity extends BaseActivity<ActivityPlainBinding> {

    public static void startSelf(Context context) {
        context.startActivity(new Intent(context, CardVideoCallActivity.class));
    }
}

package link.zhidou.free.talk.ui.activity;

import android.content.Context;
import android.content.Intent;

import link.zhidou.free.talk.base.BaseActivity;
import link.zhidou.free.talk.databinding.ActivityPlainBinding;

/**
 * Cross-app translation: its title bar, titled with its manifest label.
 */
public class CardCrossAppActivity extends BaseActivity<ActivityPlainBinding> {

    public static void startSelf(Context context) {
        context.startActivity(new Intent(context, CardCrossAppActivity.class));
    }
}

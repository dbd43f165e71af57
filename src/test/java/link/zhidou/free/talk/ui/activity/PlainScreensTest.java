/*
 * Confirms that each static starter on the plain screens opens its own activity, and that the
 * activity shows the expected title in its action bar. The starters are called one by one on a
 * hosting FragmentActivity. Each started intent is then used to build the target activity, and its
 * title text is collected in starter order.
 */
package link.zhidou.free.talk.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import link.zhidou.free.talk.base.BaseActivity;
import link.zhidou.free.talk.databinding.ActivityPlainBinding;

@RunWith(RobolectricTestRunner.class)
public class PlainScreensTest {

    @Test
    @SuppressWarnings("unchecked")
    public void eachStarterOpensItsScreenUnderItsTitle() throws Exception {
        // PurRecordActivity starts from a fragment, so a headless fragment is attached to this
        // host; the lambda ignores its Context argument and uses that fragment.
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        Fragment fragment = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        // The order of this list sets the order of the titles compared at the end.
        List<Consumer<Context>> starters = List.of(AboutActivity::startSelf, CallLogActivity::startSelf,
                RealtimeTransLogActivity::startSelf, RechargeHistoryActivity::startSelf, CardCheckInPcActivity::startSelf,
                CardDecodeAudioInPcActivity::startSelf, CameraTransActivity::startSelf, CardCrossAppActivity::startSelf,
                CardFreeTransActivity::startSelf, CardFreeTransEarActivity::startSelf,
                CardOfflineVoiceTransActivity::startSelf, CardTxtTransActivity::startSelf,
                CardVideoCallActivity::startSelf, CardVoiceTransActivity::startSelf,
                context -> PurRecordActivity.startForResult(fragment, 7));
        List<String> titles = new ArrayList<>();
        for (Consumer<Context> starter : starters) {
            starter.accept(host);
            // Each starter leaves exactly one started intent on the host, which this call takes
            // off the queue.
            Intent intent = shadowOf(host).getNextStartedActivity();
            // The raw cast lets buildActivity return a typed activity whose binding exposes
            // vActionBar; every screen listed here is expected to use ActivityPlainBinding.
            Class<BaseActivity<ActivityPlainBinding>> type = (Class<BaseActivity<ActivityPlainBinding>>) Class.forName(intent.getComponent().getClassName());
            titles.add(Robolectric.buildActivity(type, intent).setup().get().mBinding.vActionBar.mBinding.tvTitle.getText().toString());
        }
        // The titles are compared as one string in List.toString form: brackets around the titles,
        // separated by ", ".
        assertEquals("[About, Call translation history, Real-time transcription history, Purchase history, "
                + "View files on a PC, Decode audio on a PC, Photo translation, Cross-app translation, "
                + "Simultaneous translation, Earphone mode, Offline translation, Text translation, Call translation, "
                + "Voice translation, Recording purchase]", titles.toString());
    }
}

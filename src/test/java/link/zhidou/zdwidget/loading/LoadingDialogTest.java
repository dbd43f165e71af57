/*
 * Checks the LoadingDialog timeout under Robolectric's paused main looper. There, idleFor moves
 * the clock forward and runs only the tasks that are due. A 5000 ms timeout keeps the dialog up at
 * 4900 ms and closes it by 5100 ms. A timeout of 0 leaves it showing after 60 s, until
 * LoadingDialog.dismiss is called for the same activity.
 */
package link.zhidou.zdwidget.loading;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {

    @Test
    public void timeoutDismissesItAndNoTimeoutWaitsForDismiss() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // the screens' 5 s timeout: a request that never answers does not leave the dialog up
        LoadingDialog.show(activity, 0, 0, false, 5000L, 0.3f);
        // Takes the dialog most recently shown, that is, the one this show call opened.
        Dialog timed = ShadowDialog.getLatestDialog();
        // After 4900 ms the timeout has not elapsed yet, so the dialog is still expected to be up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(timed.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(timed.isShowing());

        // without a timeout it stays until the activity's dismiss
        LoadingDialog.show(activity, 0, 0, false, 0, 0.3f);
        Dialog untimed = ShadowDialog.getLatestDialog();
        // A full minute without any timeout passes, and the dialog must still be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(untimed.isShowing());
        LoadingDialog.dismiss(activity);
        assertFalse(untimed.isShowing());
    }
}

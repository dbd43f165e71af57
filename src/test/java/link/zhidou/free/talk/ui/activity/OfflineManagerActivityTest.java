/*
 * Exercises the offline-pack screen under Robolectric against the Backend rule, which signs the
 * account in before each test. Each test first shapes the account's subscription or the pack files
 * on disk, then builds OfflineManagerActivity, reads its six language rows through column and taps
 * rows or the clear-all button through tapAndConfirm. The tests cover the login and membership
 * gates, downloading and clearing a pack, and downloading again a pack whose stored properties
 * count as outdated. Row text changes some time after a tap, so status checks wait with
 * Await.until instead of reading once.
 */
package link.zhidou.free.talk.ui.activity;

import static link.zhidou.Await.await;
import static link.zhidou.Backend.ACCOUNT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import link.zhidou.Await;
import link.zhidou.Backend;
import link.zhidou.appdata.DataManager;
import link.zhidou.appdata.DataManager.SubscriptionType;
import link.zhidou.free.talk.R;
import link.zhidou.free.talk.base.MApp;

@RunWith(RobolectricTestRunner.class)
public class OfflineManagerActivityTest {

    /**
     * JUnit runs this rule around each test, and setUp uses it to sign the account in.
     */
    @Rule
    public final Backend server = new Backend();
    private OfflineManagerActivity activity;

    @Before
    public void setUp() throws Exception {
        server.signIn();
    }

    /**
     * Reads the text of one view id from each of the first six rows, top to bottom, after waiting
     * until exactly six rows are laid out.
     */
    private List<String> column(int id) {
        Await.until(() -> activity.mBinding.rvContent.getChildCount() == 6);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            out.add(((TextView) activity.mBinding.rvContent.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    /** Taps a row (or the clear-all button) and confirms the dialog that follows. */
    private AlertDialog tapAndConfirm(View view) {
        // The dialog is captured before the click so the wait below only ends on a dialog that
        // this click opened, not one left over from an earlier tap.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        view.performClick();
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the positive button posted to the main looper before the caller makes
        // its checks.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void signedOutTapOpensLoginAndUnsubscribedTheVipPromptWhoseButtonOpensTheRecharge() {
        activity = Robolectric.buildActivity(OfflineManagerActivity.class).setup().get();
        assertEquals(List.of("Chinese (Simplified)", "English", "Chinese (Traditional)", "Japanese", "Korean", "French"),
                column(R.id.tvName));

        // Once signed out, a tap on a row opens the login screen and starts nothing else, as the
        // next assertion shows.
        await(DataManager.from(MApp.get()).logout());
        activity.mBinding.rvContent.getChildAt(1).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The account is signed in again, but this test never grants it the offline item, so the
        // next tap gets the membership prompt instead.
        server.signIn();

        // Confirming the prompt starts the recharge screen for a result, carrying the OFFLINE
        // category in the "category" extra.
        AlertDialog prompt = tapAndConfirm(activity.mBinding.rvContent.getChildAt(1));
        assertEquals("This feature needs the Advanced membership.", shadowOf(prompt).getMessage().toString());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CardSubscriptionRechargeDouVoiceActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(4065, started.requestCode);
        assertEquals(SubscriptionType.OFFLINE.category, started.intent.getIntExtra("category", 0));
    }

    @Test
    public void aSubscriberDownloadsAPackToDownloadedAndClearAllRemovesIt() {
        // With the OFFLINE item set up, a tap goes straight to a download confirmation rather than
        // the membership prompt.
        server.setSubscriptionItem(ACCOUNT, SubscriptionType.OFFLINE.category, false, 0, 0, 30);
        activity = Robolectric.buildActivity(OfflineManagerActivity.class).setup().get();
        // The clear-all button in the action bar stays hidden while nothing is downloaded; it is
        // shown once a pack exists and hidden again after clearing.
        assertEquals(View.GONE, activity.mBinding.vActionBar.mBinding.flytSettings.getVisibility());

        // Traditional Chinese comes with the Chinese pack
        tapAndConfirm(activity.mBinding.rvContent.getChildAt(2));
        Await.until(() -> column(R.id.tvStatus).get(2).equals("Downloaded"));
        // Both Chinese rows read Downloaded after one download because they share the zh_CN pack,
        // while the other four rows are untouched.
        assertEquals(List.of("Downloaded", "Download", "Downloaded", "Download", "Download", "Download"), column(R.id.tvStatus));
        File pack = new File(activity.getFilesDir(), "offline/voice_trans/zh_CN/model.bin");
        assertTrue(pack.isFile());

        tapAndConfirm(activity.mBinding.vActionBar.mBinding.flytSettings);
        Await.until(() -> column(R.id.tvStatus).get(0).equals("Download"));
        assertEquals(List.of("Download", "Download", "Download", "Download", "Download", "Download"), column(R.id.tvStatus));
        assertFalse(pack.exists());
        assertEquals(View.GONE, activity.mBinding.vActionBar.mBinding.flytSettings.getVisibility());
    }

    @Test
    public void anOutdatedPackReadsUpdateAndDownloadsAgain() throws Exception {
        // This account gets the TRANS_SUBSCRIBE item here, not OFFLINE, and the tap below still
        // leads to a download.
        server.setSubscription(ACCOUNT, 2, 30);
        server.setSubscriptionItem(ACCOUNT, SubscriptionType.TRANS_SUBSCRIBE.category, false, 0, 0, 30);
        File dir = new File(MApp.get().getFilesDir(), "offline/voice_trans");
        File props = new File(dir, "en_US/pack.properties");
        props.getParentFile().mkdirs();
        // The pack is written by hand as version 2; the download that follows leaves version=3 in
        // the same file.
        Files.writeString(props.toPath(), "version=2\n");
        // The check file holds the properties file's length, a colon and its path, so a 10-byte
        // "version=2\n" gives "10:" followed by the path.
        Files.writeString(new File(dir, "en_US.check").toPath(), props.length() + ":" + props.getPath() + "\n");

        activity = Robolectric.buildActivity(OfflineManagerActivity.class).setup().get();
        // Row 1 is English, so the installed but older en_US pack reads Update instead of
        // Downloaded.
        assertEquals("Update", column(R.id.tvStatus).get(1));
        tapAndConfirm(activity.mBinding.rvContent.getChildAt(1));
        Await.until(() -> column(R.id.tvStatus).get(1).equals("Downloaded"));
        assertTrue(Files.readString(props.toPath()).contains("version=3"));
    }
}

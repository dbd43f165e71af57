/*
 * Drives the home activity with the rig's card and server. launchConnected signs in, builds the
 * activity and only then starts the device service, pumping until the files page lists the card's
 * two recordings. Helpers find the tab fragments by their "page" tags and read the visible rows of
 * the files list by name. The tests cover downloading, searching, deleting, recording, the
 * refusals when the card is not reachable, and the functions and me tabs.
 */
package link.zhidou.free.talk.ui.activity;

import static link.zhidou.CardRig.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cardfiles.CardFilesFragment;
import cardfiles.CardMeFragment;
import cardfiles.HomeFunctionsFragment;
import link.zhidou.CardRig;
import link.zhidou.free.talk.R;
import link.zhidou.free.talk.ble.CardRecorderCommand;
import link.zhidou.free.talk.databinding.ActivityCardRecordBinding;
import link.zhidou.free.talk.databinding.FragmentHomeCardFilesBinding;
import link.zhidou.free.talk.databinding.FragmentHomeCardFilesItemBinding;

/** The home screen with the stand-in card and server. */
@RunWith(RobolectricTestRunner.class)
public class CardMainDouVoiceActivityTest {

    private CardRig rig;
    private ActivityController<CardMainDouVoiceActivity> controller;
    private CardMainDouVoiceActivity home;

    @Before
    public void setUp() throws Exception {
        rig = new CardRig();
    }

    @After
    public void tearDown() {
        // Every test builds the activity through launch, so the controller is set here; it is torn
        // down before the rig is released.
        controller.pause().stop().destroy();
        rig.release();
    }

    /** The home screen, signed in with the card connected and its files listed. */
    private void launchConnected() throws Exception {
        rig.signIn();
        launch();
        // The activity is already showing when the service starts, so the list fills in through
        // the connection rather than at creation.
        rig.startService();
        // Two rows means the card's two recordings have reached the screen.
        pump(() -> names().size() == 2);
    }

    private void launch() {
        controller = Robolectric.buildActivity(CardMainDouVoiceActivity.class).setup();
        home = controller.get();
    }

    /**
     * Tab fragments are found by their "page" tag and index (0 for files, 1 for functions, 2 for
     * me), and the unchecked cast is set by the caller's target type.
     */
    private <T> T page(int index) {
        return (T) home.getSupportFragmentManager().findFragmentByTag("page" + index);
    }

    private FragmentHomeCardFilesBinding files() {
        return this.<CardFilesFragment>page(0).mBinding;
    }

    /**
     * Reads only the child views the RecyclerView has laid out, so it counts visible rows, not
     * adapter items.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        RecyclerView list = files().rvContent;
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        }
        return names;
    }

    private FragmentHomeCardFilesItemBinding row(String name) {
        // Binds to the laid-out row at the position of the name in names, so each call reflects
        // the current list order.
        return FragmentHomeCardFilesItemBinding.bind(files().rvContent.getChildAt(names().indexOf(name)));
    }

    @Test
    public void filesTabShowsTheCardsFilesAndATapDownloadsOne() throws Exception {
        launchConnected();
        assertEquals(List.of("REC0002", "REC0001"), names());
        // A visible cache-status icon marks a file that is on the card but not yet downloaded.
        assertEquals(View.VISIBLE, row("REC0001").ivCacheStatus.getVisibility());

        row("REC0001").getRoot().performClick();
        // The download runs asynchronously; once it finishes the icon for that row is hidden.
        pump(() -> row("REC0001").ivCacheStatus.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, row("REC0001").recordRenameIv.getVisibility());
        // After the download the row shows the recording's length, one second here, as "00:01".
        assertEquals("00:01", row("REC0001").tvDuration.getText().toString());
        // Only the tapped file is fetched; the other row still shows its icon.
        assertEquals(View.VISIBLE, row("REC0002").ivCacheStatus.getVisibility());
    }

    @Test
    public void searchNarrowsTheList() throws Exception {
        launchConnected();
        files().ivSearch.performClick();
        files().edtSearchBar.setText("0001");
        pump(() -> names().size() == 1);
        assertEquals(List.of("REC0001"), names());

        files().ivSearchBarClose.performClick();
        pump(() -> names().size() == 2);
    }

    @Test
    public void theFilesPageStartOpensTheHomeScreen() {
        launch();
        CardFilesFragment.start(home);
        assertEquals(CardMainDouVoiceActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editModeDeleteRemovesAFileFromCardAndList() throws Exception {
        launchConnected();
        // The delete icon switches the list into edit mode, where a tap selects a row instead of
        // downloading it.
        files().ivDelete.performClick();
        row("REC0002").getRoot().performClick();
        files().recordDeleteBt.performClick();
        // Deletion waits for confirmation in a dialog; the positive button sends the delete to the
        // card.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the card and the list have to drop the file, so the pump waits for each.
        pump(() -> rig.card.file("/REC/REC0002.wav") == null && names().equals(List.of("REC0001")));
        // Edit mode ends after the delete, which hides the options group.
        assertEquals(View.GONE, files().recordOptionsGroup.getVisibility());
    }

    @Test
    public void recordScreenRecordsOnTheCardAndTheFilesTabListsTheRecordings() throws Exception {
        launchConnected();
        files().ivRecord.performClick();
        ActivityController<CardRecordActivity> record =
                Robolectric.buildActivity(CardRecordActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        ActivityCardRecordBinding screen = record.get().mBinding;
        assertEquals("Not recording", screen.tvRecordStatus.getText().toString());

        screen.tvStart.performClick();
        pump(() -> rig.card.recordStatus == CardRecorderCommand.RECORD_STATUS_RECORDING
                && screen.tvRecordStatus.getText().toString().equals("Recording"));
        screen.tvPause.performClick();
        pump(() -> screen.tvRecordStatus.getText().toString().equals("Paused"));
        screen.tvStart.performClick();
        pump(() -> screen.tvRecordStatus.getText().toString().equals("Recording"));

        screen.tvCut.performClick();
        // A cut closes the current recording as a new file on the card, making three, while
        // recording goes on.
        pump(() -> rig.card.files().size() == 3);
        assertEquals(CardRecorderCommand.RECORD_STATUS_RECORDING, rig.card.recordStatus);
        screen.tvStop.performClick();
        pump(() -> rig.card.recordStatus == CardRecorderCommand.RECORD_STATUS_IDLE
                && screen.tvRecordStatus.getText().toString().equals("Not recording"));

        record.pause().stop().destroy();
        // The adapter count is used here rather than names, which counts only laid-out rows: two
        // original files, the cut and the final recording make four.
        pump(() -> files().rvContent.getAdapter().getItemCount() == 4);
        // The newest recordings come first, so the last two made head the list.
        assertEquals(List.of("REC0004", "REC0003"), names().subList(0, 2));
    }

    @Test
    public void recordWithoutTheCardTellsWhatTheLinkLacks() {
        rig.signIn();
        launch(); // no device service: the card stays away
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off, the record icon shows a toast instead of opening the recording
        // screen.
        shadowOf(bluetooth).setEnabled(false);
        files().ivRecord.performClick();
        assertEquals("Turn on Bluetooth to use the card", ShadowToast.getTextOfLatestToast());

        shadowOf(bluetooth).setEnabled(true);
        // The checks run in order: Bluetooth enabled, then the scan permission, then a connection,
        // and each failing step has its own toast.
        shadowOf(home.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        files().ivRecord.performClick();
        assertEquals("Allow Bluetooth access to use the card", ShadowToast.getTextOfLatestToast());

        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        files().ivRecord.performClick();
        // With Bluetooth on and the permission granted, the only thing missing is the card,
        // because no service was started.
        assertEquals("Connect the card to use this feature", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void functionsTabAsksAnUnsubscribedAccountForVipAndOpensTextTranslation() throws Exception {
        launchConnected();
        home.mBinding.tvTabFunctions.performClick();
        HomeFunctionsFragment functions = page(1);
        assertTrue(functions.mIsSelected);

        functions.mBinding.vOfflineTrans.performClick();
        pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This feature needs the Advanced membership.", shadowOf(dialog).getMessage().toString());
        // Declining the membership dialog starts no activity, which the null check below confirms.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());

        functions.mBinding.vTxtTrans.performClick();
        // Text translation opens without the membership dialog for the same unsubscribed account.
        assertEquals(CardTxtTransActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void meTabShowsTheLoginEntryThenTheAccountName() throws Exception {
        launch();
        home.mBinding.tvTabMe.performClick();
        CardMeFragment me = page(2);
        assertEquals("Sign in", me.mBinding.tvLogin.getText().toString());
        me.mBinding.tvLogin.performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // back from the login screen, signed in
        controller.pause().stop();
        rig.signIn();
        // The screen picks up the new sign-in when it comes back through restart and resume, so
        // the fragment's label changes to the account name without a relaunch.
        controller.restart().resume();
        assertEquals("ann", me.mBinding.tvLogin.getText().toString());
    }
}

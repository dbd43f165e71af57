/*
 * Drives the speech-to-text conversion screens (usage records, history, history detail, transcript
 * editing and templates) under Robolectric against the Backend rule. setUp grants the account the
 * CONVERT item and signs it in, and the helper convert uploads a generated WAV through
 * SttConvertManager so that a real task exists before a screen opens. Screens are built with open,
 * which puts an optional serializable extra on the intent. Timed behaviour such as detail polling
 * and its back-off is driven by advancing the main looper's clock. Detail checks read request ids
 * and retry counts through the activity's static accessors.
 */
package link.zhidou.free.talk.ui.activity.convert;

import static link.zhidou.Await.await;
import static link.zhidou.Backend.ACCOUNT;
import static link.zhidou.free.talk.ui.activity.convert.SttConvertHistoryDetailActivity.getReloadRequestId;
import static link.zhidou.free.talk.ui.activity.convert.SttConvertHistoryDetailActivity.getReloadRetryCount;
import static link.zhidou.free.talk.utils.SttConvertManagerTest.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import link.zhidou.Await;
import link.zhidou.Backend;
import link.zhidou.appdata.DataManager;
import link.zhidou.free.talk.R;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.beans.convert.ConvertFileContentBean;
import link.zhidou.free.talk.ui.activity.LoginActivity;
import link.zhidou.free.talk.ui.activity.edit.SttConvertEditActivity;
import link.zhidou.free.talk.utils.SttConvertManager;
import link.zhidou.free.talk.utils.SttConvertUtils.RecordInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SttConvertScreensTest {
    @Rule
    public final Backend server = new Backend();

    @Before
    public void setUp() throws Exception {
        // The item is set before signIn, so the account already holds it at sign-in.
        server.setSubscriptionItem(ACCOUNT, DataManager.SubscriptionType.CONVERT.category, true, 0, 0, 0);
        server.signIn();
    }

    @Test
    public void usageRecordsPageWhileScrollingDownAndStopAfterAShortPage() {
        // Adds 23 usage records, R0 to R22; with pages of 10 the list grows 10, then 20, then 23,
        // and the short last page ends the paging.
        for (int i = 0; i < 23; i++) {
            server.addUsage(ACCOUNT, "R" + i, 60 + i);
        }
        SttConvertUseHistoryActivity usage = open(SttConvertUseHistoryActivity.class, null, null);
        RecyclerView list = usage.mBinding.sttConvertUseRv;
        Await.until(() -> usage.adapter.getItemCount() == 10);
        // Lets the list finish laying out before scrolling, so the scroll reaches the real bottom.
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        // at the bottom twice while page 2 loads
        list.scrollBy(0, 10000);
        // Backing up 10 px and coming down again reaches the bottom a second time while page 2 is
        // still loading; the next wait expects 20 items, not 30, so that second trigger must not
        // add a page.
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
        Await.until(() -> usage.adapter.getItemCount() == 20);
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        list.scrollBy(0, 10000);
        Await.until(() -> usage.adapter.getItemCount() == 23);
        // Newest comes first: index 10 holds R12 (22 minus 10) and the last index, 22, holds R0.
        assertEquals("R12", usage.adapter.getData().get(10).name);
        assertEquals("R0", usage.adapter.getData().get(22).name);
        // hasMore is false only after the 3-item page, since 3 is fewer than a full page of 10.
        assertFalse(usage.hasMore);
    }

    @Test
    public void signedOutTheUsageRecordsOpenTheLoginScreenAndClose() {
        // Logging out before the screen opens makes its setup start the login screen and finish
        // itself.
        await(DataManager.from(MApp.get()).logout());
        SttConvertUseHistoryActivity usage = open(SttConvertUseHistoryActivity.class, null, null);
        assertEquals(LoginActivity.class.getName(), shadowOf(usage).getNextStartedActivity().getComponent().getClassName());
        assertTrue(usage.isFinishing());
    }

    @Test
    public void theDetailPollsUntilTheSummaryIsDoneAndShowsItWithTheTranscript() throws Exception {
        // A 12-second recording is converted first, so the detail opens on a real task passed
        // under the "Data" extra.
        SttConvertHistoryDetailActivity detail = open(SttConvertHistoryDetailActivity.class, "Data", convert(new RecordInfo(wav(12).getPath(), "Meeting")));
        Await.until(() -> {
            // Each check moves the main looper's clock on by 3 s, so the next poll timer fires
            // while the summary is still processing.
            shadowMainLooper().idleFor(Duration.ofSeconds(3));
            return detail.mBinding.summaryTv.getText().length() > 0;
        });
        assertEquals("## Summary\n\nMeeting: 0:12 of audio in 3 segments.\n", detail.mBinding.summaryTv.getText().toString());
        // Segments are 5 s long, so the third one covers 0:10 to 0:12 of the 12-second file.
        assertEquals("Segment 3 of Meeting, 0:10 to 0:12.", SttConvertHistoryDetailActivity.getLineAdapter(detail).getData().get(2).stt);
        long requestId = getReloadRequestId(detail);
        shadowMainLooper().idleFor(Duration.ofSeconds(30));
        // A later poll would raise the request id, so an unchanged id after 30 more seconds means
        // polling stopped once the summary was done.
        assertEquals("no more polls once done", requestId, getReloadRequestId(detail));
    }

    @Test
    public void failedPollsBackOff3s6s9sAndAStaleReplyIsDropped() {
        // A record built by hand with task id T404 and status 1, which no convert call ever
        // created; its polls fail, and the retry count climbs by one per failure.
        RecordInfo gone = new RecordInfo();
        gone.name = "Gone";
        gone.taskId = "T404";
        gone.convertStatus = 1;
        SttConvertHistoryDetailActivity detail = open(SttConvertHistoryDetailActivity.class, "Data", gone);
        Await.until(() -> getReloadRetryCount(detail) == 1);
        // (to 0.1 s: hiding the loading view at the first error lets the clock move on a frame)
        for (int n = 1; n <= 3; n++) {
            long requestId = getReloadRequestId(detail);
            // Poll n comes 3000·n ms after the previous failure, so for n = 2 nothing is sent by
            // 5900 ms and the new request appears at 6000 ms.
            shadowMainLooper().idleFor(Duration.ofMillis(3000L * n - 100));
            assertEquals(requestId, getReloadRequestId(detail));
            shadowMainLooper().idleFor(Duration.ofMillis(100));
            assertEquals(requestId + 1, getReloadRequestId(detail));
            int retries = n + 1;
            // The copy into a final local is needed because the lambda cannot capture the loop
            // variable n.
            Await.until(() -> getReloadRetryCount(detail) == retries);
        }
        // two polls at once: only the newer reply counts
        detail.mBinding.summarizeView.performClick();
        detail.mBinding.summarizeView.performClick();
        Await.until(() -> ShadowLog.getLogsForTag("SttConvertHistoryDetailActivity").stream()
                .anyMatch(log -> log.msg.equals("reloadConvertStatus onError stale, drop")));
        // The loop left the count at 4, and of the two overlapping polls only the newer failure
        // counts, which makes 5.
        Await.until(() -> getReloadRetryCount(detail) == 5);
        assertEquals(View.GONE, detail.getLoadingView().getVisibility());
    }

    @Test
    public void reSummarizingTwiceAtOnceIsRefusedAndPastTheLimitTheDialogTellsIt() throws Exception {
        // Processing takes no time here, so the first summary is there as soon as the detail
        // opens.
        server.setProcessingMillis(0);
        SttConvertHistoryDetailActivity detail = open(SttConvertHistoryDetailActivity.class, "Data", convert(new RecordInfo(wav(12).getPath(), "Talk")));
        Await.until(() -> detail.mBinding.summaryTv.getText().length() > 0);
        // With 500 ms of processing, the re-summary started next is still running when the button
        // is clicked again, so that click gets the do-not-operate-frequently toast.
        server.setProcessingMillis(500);
        reSummaryReloads(detail);
        detail.mBinding.reSummaryTv.performClick();
        Await.until(() -> detail.getString(R.string.do_not_operate_frequently).equals(ShadowToast.getTextOfLatestToast()));
        // Sleeping 600 ms, longer than the 500 ms of processing, lets the first re-summary finish
        // before the next one starts.
        Thread.sleep(600);
        server.setProcessingMillis(0);
        reSummaryReloads(detail);
        // After the second completed re-summary, the next click gets the times-out dialog instead
        // of a reload.
        detail.mBinding.reSummaryTv.performClick();
        Await.until(() -> SttConvertHistoryDetailActivity.getTimesOutDialog(detail) != null);
        Dialog dialog = SttConvertHistoryDetailActivity.getTimesOutDialog(detail);
        assertTrue(dialog.isShowing());
        assertEquals(detail.getString(R.string.convert_times_out_tips), text(dialog.findViewById(R.id.tvMessage)));
        dialog.findViewById(R.id.btnConfirm).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void editingAPhraseSavesItsTextAndTheCombinationPerChannel() throws Exception {
        server.setProcessingMillis(0); // the transcript is there as soon as the task is
        RecordInfo info = convert(new RecordInfo(wav(3).getPath(), "Chat"));
        // The transcript file is named after the task id under files/convert, and the write below
        // replaces its contents with three phrases on channels 0, 1 and 0.
        File file = new File(MApp.get().getFilesDir(), "convert/" + info.taskId + ".json");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "{\"recognizedPhrases\":[" + phrase(0, "Hi") + "," + phrase(1, "Yo") + "," + phrase(0, " there") + "]}");
        SttConvertEditActivity edit = open(SttConvertEditActivity.class, "data", info);
        Await.until(() -> edit.mAdapter.getItemCount() == 3);
        // Tapping phrase 0 opens the edit dialog that the next lines fill with "Hello" and
        // confirm.
        click(edit.mBinding.editConvertRv, 0);
        Dialog phraseDialog = ShadowDialog.getLatestDialog();
        ((EditText) phraseDialog.findViewById(R.id.edtContent)).setText("Hello");
        phraseDialog.findViewById(R.id.btnPositive).performClick();
        // The action-bar button asks to save, and confirming it finishes the screen with
        // RESULT_OK.
        edit.mBinding.vActionBar.mBinding.flytSettings.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        Await.until(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        ConvertFileContentBean saved = new Gson().fromJson(Files.readString(file.toPath()), ConvertFileContentBean.class);
        assertEquals("Hello", saved.getRecognizedPhrases().get(0).getNBest().get(0).getDisplay());
        List<ConvertFileContentBean.CombinedRecognizedPhrasesBean> combined = saved.getCombinedRecognizedPhrases();
        assertEquals(2, combined.size());
        // Channel 0 joins its phrases in order, "Hello" plus " there", into one combined phrase;
        // channel 1 keeps "Yo" alone.
        assertEquals("Hello there", combined.get(0).getDisplay());
        assertEquals(1, (int) combined.get(1).getChannel());
        assertEquals("Yo", combined.get(1).getDisplay());
        // The backend's stored result has the same combined text, so the save is also sent to the
        // server.
        JsonObject onServer = await(DataManager.from(MApp.get()).api().result(info.taskId));
        assertEquals("Hello there", onServer.getAsJsonArray("combinedRecognizedPhrases").get(0).getAsJsonObject().get("display").getAsString());
    }

    @Test
    public void deletingSelectedRecordsEmptiesTheSelectionAndLeavesSelectModeAlsoWhenTheServerFails() throws Exception {
        RecordInfo info = new RecordInfo(wav(1).getPath(), "Note");
        for (int i = 0; i < 3; i++) {
            // Converting the same recording three times gives three history records.
            convert(info);
        }
        SttConvertHistoryActivity history = open(SttConvertHistoryActivity.class, null, null);
        Await.until(() -> history.adapter.getItemCount() == 3);
        // In the history, the action-bar button switches the list to select mode.
        history.mBinding.vActionBar.mBinding.flytSettings.performClick();
        click(history.mBinding.historyRv, 0);
        click(history.mBinding.historyRv, 1);
        assertEquals("Delete (2)", text(history.mBinding.recordDeleteBt));
        history.mBinding.recordDeleteBt.performClick();
        Await.until(() -> history.adapter.getSelectedItems().isEmpty());
        assertEquals(1, history.adapter.getData().size());
        assertLeftSelectMode(history);
        // The backend also drops the two deleted records, leaving a total of 1.
        assertEquals(1, await(SttConvertManager.getInstance().loadHistory(1)).total);

        history.mBinding.vActionBar.mBinding.flytSettings.performClick();
        click(history.mBinding.historyRv, 0);
        // With the backend stopped, the delete below still clears the selection, removes the
        // record from the list and leaves select mode.
        server.stop();
        history.mBinding.recordDeleteBt.performClick();
        Await.until(() -> history.adapter.getSelectedItems().isEmpty());
        assertTrue(history.adapter.getData().isEmpty());
        assertLeftSelectMode(history);
        assertEquals(View.VISIBLE, history.mBinding.tvEmpty.getVisibility());
    }

    @Test
    public void aTemplateChosenOnTheDetailShowsItsMarkdownInTheWebView() {
        RecordInfo info = new RecordInfo();
        info.name = "Any";
        info.taskId = "T404";
        SttConvertHistoryDetailActivity detail = open(SttConvertHistoryDetailActivity.class, "Data", info);
        detail.mBinding.templateTv.performClick();
        // Choosing a template opens a popup attached to the application, so it is looked up there;
        // its first child is the first template.
        Await.until(() -> shadowOf(MApp.get()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(MApp.get()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).getChildAt(0).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        TemplateDetailsActivity template = Robolectric.buildActivity(TemplateDetailsActivity.class, next).setup().get();
        Await.until(() -> template.mBinding.loadingViewFl.getRoot().getVisibility() == View.GONE);
        String html = shadowOf(template.mBinding.templateSchemeWv).getLastLoadDataWithBaseURL().data;
        // The template's markdown reaches the WebView rendered as HTML, with headings and list
        // items.
        assertTrue(html, html.startsWith("<h1>Meeting minutes</h1>\n<h2>Summary</h2>"));
        assertTrue(html, html.contains("<li>One line per point of the meeting minutes</li>"));
    }

    /**
     * Clicks re-summarize and returns once a new reload request has been sent, seen as a higher
     * request id.
     */
    private static void reSummaryReloads(SttConvertHistoryDetailActivity detail) {
        long requestId = getReloadRequestId(detail);
        detail.mBinding.reSummaryTv.performClick();
        Await.until(() -> getReloadRequestId(detail) > requestId);
    }

    /**
     * Checks every visible sign of select mode being left, down to the delete button losing its
     * count.
     */
    private static void assertLeftSelectMode(SttConvertHistoryActivity history) {
        assertFalse(history.adapter.isSelectMode());
        assertEquals(View.GONE, history.mBinding.recordOptionsGroup.getVisibility());
        assertEquals(View.VISIBLE, history.mBinding.toRecordIv.getVisibility());
        assertEquals("Delete", text(history.mBinding.recordDeleteBt));
    }

    /**
     * Uploads and submits the recording through SttConvertManager, as the files tab does.
     */
    private static RecordInfo convert(RecordInfo info) {
        AtomicBoolean done = new AtomicBoolean();
        SttConvertManager.OnConvertListener listener = new SttConvertManager.OnConvertListener() {
            @Override
            public void onStartConvertComplete(RecordInfo recordInfo) {
                done.set(true);
            }
        };
        // The listener is added before the call so a completion cannot be missed, and removed
        // afterwards so later conversions do not reach it.
        SttConvertManager.getInstance().addOnConvertListener(listener);
        SttConvertManager.getInstance().startConvert(info);
        Await.until(done::get);
        SttConvertManager.getInstance().removeOnConvertListener(listener);
        return info;
    }

    private static <T extends Activity> T open(Class<T> type, String key, Serializable value) {
        Intent intent = new Intent(MApp.get(), type);
        // A null key means the screen opens without extras.
        if (key != null) {
            intent.putExtra(key, value);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void click(RecyclerView list, int position) {
        // Gives the list time to lay out, because findViewHolderForAdapterPosition returns null
        // for a position that has no bound view yet.
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static String text(View view) {
        return ((android.widget.TextView) view).getText().toString();
    }

    /**
     * Builds one recognized-phrase JSON object, so phrase(1, "Yo") gives
     * {"channel":1,"nBest":[{"display":"Yo"}]}.
     */
    private static String phrase(int channel, String display) {
        return "{\"channel\":" + channel + ",\"nBest\":[{\"display\":\"" + display + "\"}]}";
    }
}

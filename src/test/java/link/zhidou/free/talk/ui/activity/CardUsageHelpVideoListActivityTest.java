/*
 * Checks the help video list and its player. Durations stored with saveDuration under a video's
 * URL replace the list's built-in length when positive. The language popup switches between the
 * two lists, and coming back from the player refreshes a row's duration. The player test plays a
 * short local WAV and waits until its length is stored under the file's URL in SPUtils.
 */
package link.zhidou.free.talk.ui.activity;

import static link.zhidou.free.talk.ui.activity.CardUsageHelpVideoListActivity.VIDEO_URL_AUDIO_TRANSCRIPTION_ZH;
import static link.zhidou.free.talk.ui.activity.CardUsageHelpVideoListActivity.VIDEO_URL_CROSS_APPLICATION_EN;
import static link.zhidou.free.talk.ui.activity.CardUsageHelpVideoListActivity.VIDEO_URL_REAL_TIME_TRANSCRIPTION_ZH;
import static link.zhidou.free.talk.ui.activity.CardUsageHelpVideoListActivity.VIDEO_URL_VIDEO_CALL_EN;
import static link.zhidou.free.talk.ui.activity.CardUsageHelpVideoListActivity.saveDuration;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import link.zhidou.Await;
import link.zhidou.free.talk.R;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.zdlibrary.pref.SPUtils;

@RunWith(RobolectricTestRunner.class)
public class CardUsageHelpVideoListActivityTest {

    /** "title duration" of each row, e.g. "Transcribe 01:05". */
    private static String rows(CardUsageHelpVideoListActivity activity) {
        RecyclerView rv = activity.mBinding.rvContent;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rv.getChildAt(i);
            // Rows are joined with ", " so a test can split the text and pick one row by index.
            sb.append(i > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.tvTitle)).getText())
                    .append(' ').append(((TextView) row.findViewById(R.id.tvDuration)).getText());
        }
        return sb.toString();
    }

    @Test
    public void englishListSwitchesToChineseAndARowOpensThePlayer() {
        // 125900 ms is shown in whole seconds as "02:05" in the list below.
        saveDuration(VIDEO_URL_CROSS_APPLICATION_EN, 125_900);
        // A stored 0 does not replace the built-in length: this row still shows "00:37".
        saveDuration(VIDEO_URL_VIDEO_CALL_EN, 0);
        CardUsageHelpActivity help = Robolectric.setupActivity(CardUsageHelpActivity.class);
        help.mBinding.vVideos.performClick();
        CardUsageHelpVideoListActivity activity = Robolectric.buildActivity(CardUsageHelpVideoListActivity.class,
                shadowOf(help).getNextStartedActivity()).setup().get();
        assertEquals("English", activity.mBinding.tvLang.getText().toString());
        // The English list is shown first because the system language is not "zh".
        assertEquals("Transcribe 01:05, Real-time transcription 00:55, Cross-application 02:05, "
                + "Audio/Video Call Translation 00:37", rows(activity));

        activity.mBinding.vActionBar.mBinding.flytSettings.performClick();
        // The settings button opens a popup whose first entry switches the list to the other
        // language.
        ViewGroup entries = (ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        entries.getChildAt(0).performClick();
        // The switch is posted to the main looper, so it is run before the label and rows are
        // read.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("\u4e2d\u6587", activity.mBinding.tvLang.getText().toString());
        assertEquals("\u5f55\u97f3\u8f6c\u5199 01:07, \u5b9e\u65f6\u8f6c\u5199 01:01, "
                + "\u8de8\u5e94\u7528\u7ffb\u8bd1 00:38, \u97f3\u89c6\u9891\u901a\u8bdd\u7ffb\u8bd1 01:04", rows(activity));

        // Row 1 opens the player for a result with that row's title and URL.
        activity.mBinding.rvContent.getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<CardUsageHelpVideoPlayerActivity> player =
                Robolectric.buildActivity(CardUsageHelpVideoPlayerActivity.class, intent).setup();
        assertEquals("\u5b9e\u65f6\u8f6c\u5199", player.get().mBinding.vActionBar.mBinding.tvTitle.getText().toString());
        assertEquals(VIDEO_URL_REAL_TIME_TRANSCRIPTION_ZH,
                player.get().player.getCurrentMediaItem().localConfiguration.uri.toString());
        player.destroy();

        // a duration stored while the player was open shows on the way back
        saveDuration(VIDEO_URL_REAL_TIME_TRANSCRIPTION_ZH, 90_000);
        // Returning from the player, even cancelled, makes the list read the stored durations
        // again: 90000 ms now shows as "01:30".
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("\u5b9e\u65f6\u8f6c\u5199 01:30", rows(activity).split(", ")[1]);
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseSystemLanguageOpensTheChineseList() {
        // 3723000 ms is 3723 s, 1 h 2 min 3 s, shown with an hour field as "1:02:03" rather than
        // as minutes.
        saveDuration(VIDEO_URL_AUDIO_TRANSCRIPTION_ZH, 3_723_000);
        CardUsageHelpVideoListActivity activity = Robolectric.setupActivity(CardUsageHelpVideoListActivity.class);
        // The "zh" qualifier makes the list open in the other language without the popup.
        assertEquals("\u4e2d\u6587", activity.mBinding.tvLang.getText().toString());
        assertEquals("\u5f55\u97f3\u8f6c\u5199 1:02:03", rows(activity).split(", ")[0]);
    }

    @Test
    public void thePlayerStoresTheDurationOnceKnown() throws Exception {
        // a local WAV of 1.5 s (16 kHz mono 16 bit)
        File wav = new File(MApp.get().getCacheDir(), "help.wav");
        // The raw resource is copied into the cache so the player gets a file URI, which is also
        // the key its duration is stored under.
        try (InputStream in = MApp.get().getResources().openRawResource(R.raw.ss)) {
            Files.copy(in, wav.toPath());
        }
        String url = Uri.fromFile(wav).toString();
        Intent intent = new Intent(MApp.get(), CardUsageHelpVideoPlayerActivity.class)
                .putExtra("title", "help").putExtra("url", url);
        ActivityController<CardUsageHelpVideoPlayerActivity> player =
                Robolectric.buildActivity(CardUsageHelpVideoPlayerActivity.class, intent).setup();
        // the playback thread's timed steps wait for the paused clock
        Await.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return SPUtils.getLong(MApp.get(), url, 0) > 0;
        });
        // A 1.5 s file is stored as 1500, so the duration is kept in milliseconds.
        assertEquals(1500, SPUtils.getLong(MApp.get(), url, 0));
        player.destroy();
    }
}

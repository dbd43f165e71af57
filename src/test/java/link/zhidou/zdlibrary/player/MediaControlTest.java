/*
 * Checks the MediaControl singleton under Robolectric: onStart must request audio focus and onStop
 * must abandon it; a long title passed to simpleUpdateMediaSessionData must be logged in several
 * pieces; and a second title that arrives partway through must not send an error to RxJavaPlugins.
 * Before every test, setUp clears the static "instance" field so that MediaControl.from builds a
 * new object. It also gives ShadowMediaPlayer a 1500 ms duration, with no preparation delay, for
 * any data source. The segment test reads its results from ShadowLog entries tagged
 * "MediaControl".
 */
package link.zhidou.zdlibrary.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import androidx.test.core.app.ApplicationProvider;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MediaControlTest {

    private final Context ctx = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        // the singleton outlives a test's application: start each test with a new one
        java.lang.reflect.Field instance = MediaControl.class.getDeclaredField("instance");
        // setAccessible lets reflection write the field whatever its declared access; the null
        // target in set only works because the field is static.
        instance.setAccessible(true);
        instance.set(null, null);
        // the host's media player needs to be told the length of the clip it plays
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    @Test
    public void startHoldsAndStopReleasesSessionAndFocus() {
        // The shadow records the last focus request and the last abandoned request, so the test
        // can inspect them after each call.
        ShadowAudioManager audio = shadowOf((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE));
        MediaControl control = MediaControl.from(ctx);

        control.onStart();
        assertNotNull(audio.getLastAudioFocusRequest());
        assertNull(audio.getLastAbandonedAudioFocusRequest());

        control.onStop();
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void longTitleIsShownInSegments() throws Exception {
        MediaControl control = MediaControl.from(ctx);
        control.onStart();
        StringBuilder title = new StringBuilder();
        // Builds 130 characters by cycling a to z, which is exactly five full alphabets.
        for (int i = 0; i < 130; i++) {
            title.append((char) ('a' + i % 26));
        }

        control.simpleUpdateMediaSessionData(title.toString(), "artist", "album");

        List<String> segments = new ArrayList<>();
        // Polls for up to 50 rounds of 100 ms, so 5 s at most, and stops once three segments are
        // seen. The list is cleared before each full re-read of the log, so earlier entries are
        // never counted twice.
        for (int wait = 0; wait < 50 && segments.size() < 3; wait++) {
            Thread.sleep(100);
            segments.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MediaControl")) {
                if (item.msg.startsWith("simpleUpdateMediaSessionData titleStr:")) {
                    segments.add(item.msg.substring("simpleUpdateMediaSessionData titleStr:".length()));
                }
            }
        }
        assertEquals(3, segments.size());
        // Trace for 130 characters: the first piece is characters 0 to 63. Each later piece has a
        // "+>" prefix followed by at most 62 characters, so the second piece is 64 to 125 and the
        // third is 126 to 129.
        assertEquals(title.substring(0, 64), segments.get(0));
        assertEquals("+>" + title.substring(64, 126), segments.get(1));
        assertEquals("+>" + title.substring(126), segments.get(2));
        control.onStop();
    }

    @Test
    public void aNewTitleCutsTheOldOneShortWithoutAnError() throws Exception {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // Errors that RxJava cannot deliver to a subscriber go to this handler instead of the
        // thread's uncaught-exception handler. The list is copy-on-write because the handler runs
        // on whichever thread reports the error.
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            MediaControl control = MediaControl.from(ctx);
            // A 100-digit title, long enough to need a second piece after the first 64 characters.
            String title = String.join("", Collections.nCopies(10, "0123456789"));
            control.simpleUpdateMediaSessionData(title, "artist", "album");
            Thread.sleep(200); // between the first and the second segment

            control.simpleUpdateMediaSessionData("short", "artist", "album");
            Thread.sleep(200);
            // List.equals compares contents, so the immutable empty list matches the
            // CopyOnWriteArrayList when nothing was reported.
            assertEquals(List.of(), errors);
        } finally {
            // Removes the global handler so it cannot catch errors from later tests.
            RxJavaPlugins.reset();
        }
    }
}

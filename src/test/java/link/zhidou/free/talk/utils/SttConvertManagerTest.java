/*
 * Tests SttConvertManager and RecordInfo against the Backend rule: a conversion that needs
 * transcription time, then upload through to a finished task, plus how records are found and
 * replaced. A listener added in setUp and removed in tearDown turns the manager's callbacks into
 * strings in events, which the tests wait on with awaitLastEvent. The static wav helper writes
 * silent recordings of a given length, and SttConvertScreensTest uses it too.
 */
package link.zhidou.free.talk.utils;

import static link.zhidou.Backend.ACCOUNT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import link.zhidou.Await;
import link.zhidou.Backend;
import link.zhidou.appdata.DataManager;
import link.zhidou.appdata.bean.convert.ConvertStatusBean;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.utils.SttConvertUtils.RecordInfo;
import link.zhidou.translate.engine.record.WavHeader;

import static link.zhidou.Await.await;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SttConvertManagerTest {

    @Rule
    public final Backend server = new Backend();
    /**
     * Callbacks add to this list while the test thread reads it, so a copy-on-write list is used.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final SttConvertManager.OnConvertListener listener = new SttConvertManager.OnConvertListener() {
        @Override
        public void onStartUpload(RecordInfo recordInfo) {
            events.add("upload");
        }

        @Override
        public void uploadProgress(RecordInfo recordInfo, double progress) {
            events.add("progress " + (int) progress);
        }

        @Override
        public void onStartConvertComplete(RecordInfo recordInfo) {
            events.add("complete " + recordInfo.taskId);
        }

        @Override
        public void onStartConvertError(RecordInfo recordInfo, Throwable e) {
            // Records the error by the code name the manager gives it, such as
            // CONVERT_TIME_NOT_ENOUGH.
            events.add("error " + SttConvertManager.getInstance().error2ErrBody(e).getErrCode());
        }
    };

    @Before
    public void setUp() throws Exception {
        server.signIn();
        // The manager is a shared instance, so the listener is added here and removed in tearDown
        // so it does not reach later tests.
        SttConvertManager.getInstance().addOnConvertListener(listener);
    }

    @After
    public void tearDown() {
        SttConvertManager.getInstance().removeOnConvertListener(listener);
    }

    @Test
    public void aConversionNeedsTranscriptionTimeThenGoesFromUploadToDone() throws Exception {
        SttConvertManager manager = SttConvertManager.getInstance();
        RecordInfo info = new RecordInfo(wav(12).getPath(), "Meeting");
        info.saveOrUpdate();

        // Signed in without CONVERT time, the conversion fails and leaves the record at status -1.
        manager.startConvert(info);
        awaitLastEvent("error");
        assertEquals("error CONVERT_TIME_NOT_ENOUGH", events.get(events.size() - 1));
        assertEquals(-1, info.convertStatus);

        server.setSubscriptionItem(ACCOUNT, DataManager.SubscriptionType.CONVERT.category, false, 0, 600, 0);
        // Processing lasts 1.5 s, so the first status check right after completion still reads 0.
        server.setProcessingMillis(1500);
        events.clear();
        manager.startConvert(info);
        awaitLastEvent("complete");
        assertEquals("upload", events.get(0));
        assertTrue(events.contains("progress 100"));
        RecordInfo saved = RecordInfo.findByDeviceTaskId(info.deviceTaskId);
        assertEquals(info.taskId, saved.taskId);
        assertTrue(saved.fileUploadSuccess);
        assertEquals(0, saved.convertStatus);

        List<String> ids = Collections.singletonList(saved.deviceTaskId);
        assertEquals(0, await(manager.checkConvertStatus(ids, Collections.emptyList())).getSnapshots().get(0).getStatus());
        ConvertStatusBean.SnapshotsBean done = null;
        // Polls every 100 ms for up to 5 s until a snapshot reports status 1.
        for (long end = System.currentTimeMillis() + 5000; done == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            ConvertStatusBean.SnapshotsBean s = await(manager.checkConvertStatus(ids, Collections.emptyList())).getSnapshots().get(0);
            done = s.getStatus() == 1 ? s : null;
        }
        assertEquals(saved.taskId, done.getTaskId());
        // 12 s of audio, one phrase per 5 s
        assertEquals(3, await(SttConvertUtils.loadContentFromFile(MApp.get(), saved)).getRecognizedPhrases().size());
    }

    @Test
    public void recordInfoIsFoundByTaskAndFileAndOneRowPerFile() throws Exception {
        String path = wav(3).getPath();
        RecordInfo info = new RecordInfo(path, "a");
        // A 3-second WAV at 32000 bytes per second gives a duration of 3000 ms.
        assertEquals(3000, info.updateDuration(MApp.get()));
        info.deviceTaskId = "D1";
        info.saveOrUpdate();

        RecordInfo found = RecordInfo.findByDeviceTaskId("D1");
        assertEquals(info.key, found.key);
        assertEquals(3000, found.duration);
        assertFalse(found.isClick);
        // updateIsClickState finds the record by file path, marks it clicked and returns it, and
        // the change is saved.
        assertTrue(RecordInfo.updateIsClickState(path).isClick);
        assertTrue(RecordInfo.findByDeviceTaskId("D1").isClick);

        // A second record for the same path replaces the first, so D1 is no longer found and the
        // path now gives "b".
        new RecordInfo(path, "b").saveOrUpdate();
        assertNull(RecordInfo.findByDeviceTaskId("D1"));
        assertEquals("b", RecordInfo.updateIsClickState(path).name);
        // A path with no record gives null.
        assertNull(RecordInfo.updateIsClickState(path + ".none"));
    }

    /**
     * Waits until the newest event starts with prefix; earlier events are not looked at.
     */
    private void awaitLastEvent(String prefix) {
        Await.until(() -> !events.isEmpty() && events.get(events.size() - 1).startsWith(prefix));
    }

    /**
     * A WAV of silence, 16 kHz mono 16-bit.
     */
    public static File wav(int seconds) throws Exception {
        // The file name depends only on the length, so two calls with the same length write the
        // same file.
        File file = new File(MApp.get().getFilesDir(), "rec" + seconds + ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 32000 bytes per second is 16000 samples × 2 bytes × 1 channel, so wav(12) has 384000
            // bytes of zeros after the header.
            out.write(WavHeader.generate(seconds * 32000, 16000, 1, 2));
            out.write(new byte[seconds * 32000]);
        }
        return file;
    }
}

/*
 * Tests DownloadFileTask against a local HttpServer that serves one generated zip at /pack.zip.
 * The handler honours an open-ended Range header, can leave out Content-Length (chunked) and can
 * pause after each 4 KB (pauseMs), and it records each Range it receives in ranges. The run helper
 * starts a task and blocks until it reports FINISHED or FAILED. The tests cover MD5 checking and
 * unzipping, resuming from a partial cache file, stopping and starting again quickly, and an MD5
 * mismatch.
 */
package link.zhidou.zdlibrary.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import link.zhidou.zdlibrary.encryption.MD5;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private byte[] zip;
    /**
     * One entry per request: the Range header, or the string "null" when it is absent.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /** The server sends the body without a Content-Length. */
    private volatile boolean chunked;
    /** The server waits this long after each 4 KB of the body. */
    private volatile int pauseMs;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("pack/model.bin"));
            // Random bytes from a fixed seed hardly compress, and the zip comes out the same on
            // every run.
            byte[] model = new byte[40000];
            new java.util.Random(7).nextBytes(model);
            out.write(model);
            out.closeEntry();
        }
        zip = bytes.toByteArray();
        // Port 0 lets the system choose a free port; url reads it back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pack.zip", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // Only open-ended ranges are handled: stripping non-digits turns "bytes=1000-" into
            // 1000.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (range != null) {
                // Content-Range reads "bytes 1000-(n-1)/n" for a zip of n bytes.
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length);
            }
            // A length of 0 makes HttpServer send the body chunked, with no Content-Length; a
            // range answer is 206 with the rest of the file.
            exchange.sendResponseHeaders(range == null ? 200 : 206, chunked ? 0 : zip.length - from);
            try (OutputStream os = exchange.getResponseBody()) {
                // The body goes out in 4096-byte writes, each flushed, with the pause after each
                // one.
                for (int at = from; at < zip.length; at += 4096) {
                    os.write(zip, at, Math.min(4096, zip.length - at));
                    os.flush();
                    Thread.sleep(pauseMs);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/pack.zip";
    }

    private static String md5(byte[] data) throws Exception {
        return MD5.byteArrayToHex(MessageDigest.getInstance("MD5").digest(data));
    }

    /** Runs the task to its end and returns the last error reported (null on success). */
    private DownloadFileTask.Error run(DownloadFileTask task) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        DownloadFileTask.Error[] last = new DownloadFileTask.Error[1];
        // last keeps the error from the most recent callback, so a success that follows a reported
        // error still returns null.
        DownloadFileTask.OnStateChangedListener listener = (t, state, len, downloaded, error) -> {
            last[0] = error;
            if (state == DownloadFileTask.State.STATE_FINISHED || state == DownloadFileTask.State.STATE_FAILED) {
                done.countDown();
            }
        };
        task.startDownload(0, listener);
        // Fails the test if the task has not finished or failed within 20 s.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return last[0];
    }

    @Test
    public void downloadsChecksAndUnzipsWithCheckFile() throws Exception {
        File dir = tmp.newFolder();
        File unzip = new File(dir, "offline");
        // The expected MD5 is given in upper case while md5 itself is not changed, and the task
        // still accepts it.
        DownloadFileTask task = new DownloadFileTask(url(), md5(zip).toUpperCase(), new File(dir, "pack.zip"), unzip, null);
        assertEquals(DownloadFileTask.State.STATE_NONE, task.getState());

        assertEquals(null, run(task));

        assertEquals(DownloadFileTask.State.STATE_FINISHED, task.getState());
        assertEquals(40000, new File(unzip, "pack/model.bin").length());
        assertFalse("the archive goes once unpacked", new File(dir, "pack.zip").exists());
        // After unzipping, the task leaves a check file named after the archive, and
        // checkUnzipFile accepts it.
        File check = new File(dir, ".check_pack");
        assertTrue(DownloadFileTask.checkUnzipFile(check));
        // a later task over the same files starts finished
        assertEquals(DownloadFileTask.State.STATE_FINISHED,
                new DownloadFileTask(url(), null, new File(dir, "pack.zip"), unzip, null).getState());
    }

    @Test
    public void resumesPartialCacheWithRange() throws Exception {
        File dir = tmp.newFolder();
        File dst = new File(dir, "pack.zip");
        // The cache file is the destination's name with "cache_" in front, holding the first 1000
        // bytes.
        Files.write(new File(dir, "cache_pack.zip").toPath(), Arrays.copyOf(zip, 1000));
        DownloadFileTask task = new DownloadFileTask(url(), md5(zip), dst);
        // Finding a partial cache, the new task starts as PAUSED instead of NONE.
        assertEquals(DownloadFileTask.State.STATE_PAUSED, task.getState());

        assertEquals(null, run(task));

        // The first request asks for the rest from byte 1000, and the file put together must equal
        // the zip.
        assertEquals("bytes=1000-", ranges.get(0));
        assertArrayEquals(zip, Files.readAllBytes(dst.toPath()));
    }

    @Test
    public void resumesWhenTheRestComesWithoutALength() throws Exception {
        chunked = true;
        File dir = tmp.newFolder();
        File dst = new File(dir, "pack.zip");
        Files.write(new File(dir, "cache_pack.zip").toPath(), Arrays.copyOf(zip, 1000));

        assertEquals(null, run(new DownloadFileTask(url(), md5(zip), dst)));

        assertArrayEquals(zip, Files.readAllBytes(dst.toPath()));
    }

    @Test
    public void aQuickStopAndStartLeavesOneWorkerWritingTheCache() throws Exception {
        // A 50 ms pause per 4 KB stretches the download of more than 40000 bytes over about half a
        // second, so the stop lands mid-way.
        pauseMs = 50;
        File dir = tmp.newFolder();
        File dst = new File(dir, "pack.zip");
        DownloadFileTask task = new DownloadFileTask(url(), md5(zip), dst);
        task.startDownload(0);
        // Waits until the first worker has written some bytes, so the stop interrupts a live
        // download.
        while (task.getDownloadCacheFile().length() == 0) {
            Thread.sleep(5);
        }
        task.stopDownload();

        // Starting again straight after the stop must end with bytes equal to the zip, which a
        // second worker writing the same cache would spoil.
        assertEquals(null, run(task));

        assertArrayEquals(zip, Files.readAllBytes(dst.toPath()));
    }

    @Test
    public void md5MismatchFailsAndDropsCache() throws Exception {
        File dir = tmp.newFolder();
        // A checksum that the served bytes do not match makes the task fail with
        // ERROR_CHECK_MD5_NOT_MATCH.
        DownloadFileTask task = new DownloadFileTask(url(), "00112233445566778899aabbccddeeff", new File(dir, "pack.zip"));

        DownloadFileTask.Error error = run(task);

        assertEquals(DownloadFileTask.Error.ERROR_CHECK_MD5_NOT_MATCH, error.code);
        assertEquals(DownloadFileTask.State.STATE_FAILED, task.getState());
        // On the mismatch both the cache and the destination are removed, so nothing from the
        // failed download remains.
        assertFalse(task.getDownloadCacheFile().exists());
        assertFalse(new File(dir, "pack.zip").exists());
    }
}

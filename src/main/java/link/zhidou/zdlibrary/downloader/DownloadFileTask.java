/*
 * Downloads one file over HTTP with OkHttp into a cache file beside the destination, optionally
 * checks its MD5, renames it into place and, when an unzip target is given, extracts it through a
 * cache directory and records each extracted file with its size in a check file. startDownload
 * starts a worker thread that runs run(), which calls downloadFile, checkFileMd5,
 * renameDownloadFile and unzipFile in that order and stops at the first error code. mLock guards
 * mState, mIsRun and mDownloadThread. A worker keeps going only while it is still mDownloadThread,
 * so stopDownload, resetState or a replacing startDownload cancel it by changing that field.
 * Listeners are wrapped in ComparableWeakRef, skipped once get() returns null, and receive state
 * changes plus hooks that can override file collisions and the end of extraction. The static
 * check-file helpers let callers test or clean up an extraction without a task.
 */
package link.zhidou.zdlibrary.downloader;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import link.zhidou.zdlibrary.encryption.MD5;
import link.zhidou.zdlibrary.file.FileUtils;
import link.zhidou.zdlibrary.log.LogUtils;
import link.zhidou.zdlibrary.ref.ComparableWeakRef;


public class DownloadFileTask implements Runnable {
    /**
     * Error codes are grouped by step: 1 for creating the parent directories in run, 1x for
     * downloadFile, 2x for checkFileMd5 and 3x for unzipFile. 0 is the success value those steps
     * return to run.
     */
    public static class Error {
        public static final int ERROR_SUCCESS = 0;
        public static final int ERROR_CREATE_PARENT_DIR = 1;
        public static final int ERROR_DOWNLOAD_FILE_PAUSED = 10;
        public static final int ERROR_DOWNLOAD_FILE_RETRY_OUT = 11;
        public static final int ERROR_DOWNLOAD_FILE_CONTENT_LENGTH_INVALID = 12;
        public static final int ERROR_DOWNLOAD_FILE_RENAME_FAILED = 13;
        public static final int ERROR_CHECK_MD5_PAUSED = 20;
        public static final int ERROR_CHECK_MD5_FILE_NOT_EXIST = 21;
        public static final int ERROR_CHECK_MD5_FAILED_COMPUTE = 22;
        public static final int ERROR_CHECK_MD5_NOT_MATCH = 23;
        public static final int ERROR_UNZIP_PAUSED = 30;
        public static final int ERROR_UNZIP_FILE_NOT_EXIST = 31;
        public static final int ERROR_UNZIP_CREATE_DIR_FAILED = 32;
        public static final int ERROR_UNZIP_ERROR = 33;
        public static final int ERROR_UNZIP_HANDLE_CALLBACK = 34;
        public static final int ERROR_UNZIP_FAILED_CREATE_CHECK_FILE = 35;
        public static final int ERROR_UNZIP_RENAME_FAILED = 36;

        /**
         * code holds one of the constants above; msg is the readable text given to
         * notifyStateChanged, sometimes with an exception message appended.
         */
        public int code;
        public String msg;

        public Error(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        @Override
        @NonNull
        public String toString() {
            return code + " : " + msg;
        }
    }

    /**
     * onStateChanged is invoked on whichever thread changed the state: the worker during a run, or
     * the caller for waitDownload, stopDownload and resetState.
     */
    public interface OnStateChangedListener {
        /**
         * @param status         this <code>DownloadFileTask</code> current status {@link State}
         * @param fileLength     total size, or -1 if unknown
         * @param downloadedSize size of the downloaded file
         * @param error          {@link Error}
         */
        void onStateChanged(DownloadFileTask downloadFileTask, State status, long fileLength, long downloadedSize, Error error);

        /**
         * Called by renameDownloadFile when fileDst already exists. The first listener returning
         * true keeps the existing destination and the cache file is deleted; if none does, the
         * destination is deleted and replaced by the cache file.
         */
        default boolean onDownloadRenameFileCollision(DownloadFileTask downloadFileTask, File cacheFile, File dstFile) {
            return false;
        }

        /***
         * @return handled or not
         */
        default boolean onUnzipRenameFileCollision(DownloadFileTask downloadFileTask, File cacheFile, File unzipFile) {
            // If any listener returns true, the existing extracted file stays in place and its
            // cached copy is removed with the unzip cache directory; false makes unzipFile delete
            // the target and move the cached file in.
            return false;
        }

        /***
         * @return handled or not
         */
        default boolean onUnzipToCacheFinished(DownloadFileTask downloadFileTask, File fileUnzipCacheDir, File fileUnzipCheck) throws Exception {
            // Returning true makes unzipFile report success at once: the extracted files stay in
            // the unzip cache directory, no check file is written and the zip is kept. Throwing
            // fails the task with ERROR_UNZIP_HANDLE_CALLBACK.
            return false;
        }

        /***
         * @return handled or not
         */
        default boolean onUnzipFinishDeleteZipFile(DownloadFileTask downloadFileTask, File fileDst) {
            // Returning true keeps the downloaded zip at fileDst; with false it is deleted after
            // the extracted files have been moved into place.
            return false;
        }

    }

    /**
     * States are written under mLock but read without it by getState and the notify methods.
     */
    public enum State {
        /**
         * 闲置（未开始下载或已下载成功并解压成功）
         */
        STATE_NONE,
        /**
         * 失败
         */
        STATE_FAILED,
        /**
         * 暂停
         */
        STATE_PAUSED,
        /**
         * 暂停中
         */
        STATE_PAUSING,
        /**
         * 等待开始
         */
        STATE_WAITE_START,
        /**
         * 已开始
         */
        STATE_STARTED,
        /**
         * 正在连接
         */
        STATE_CONNECTING,
        /**
         * 正在下载
         */
        STATE_DOWNLOADING,
        /**
         * 正在校验md5
         */
        STATE_CHECKING_MD5,
        /**
         * 正在解压
         */
        STATE_UNZIPPING,
        /**
         * 下载完毕（已下载并且需要解压的已解压完毕）
         */
        STATE_FINISHED;

        /**
         * True only for the five states a running worker passes through. PAUSING, WAITE_START and
         * the resting states return false, which lets waitDownload and stopDownload tell an active
         * task from an idle one.
         */
        public boolean isPerformingDownload() {
            return this == STATE_STARTED || this == STATE_CONNECTING || this == STATE_DOWNLOADING
                    || this == STATE_CHECKING_MD5 || this == STATE_UNZIPPING;
        }
    }


    /**
     * Same as the full constructor with no unzip target, no check file and no alternative URLs, so
     * the task ends once the downloaded file is in place.
     */
    public DownloadFileTask(@NonNull String downloadUrl, @Nullable String checkMd5, @NonNull File fileDst) {
        this(downloadUrl, checkMd5, fileDst, null, null);
    }

    /**
     * All working paths are derived from fileDst and fileUnzip. fileUnzipCheck is only used when
     * fileUnzip is non-null; without an unzip target both unzip paths stay null.
     */
    public DownloadFileTask(@NonNull String downloadUrl, @Nullable String checkMd5, @NonNull File fileDst
            , @Nullable File fileUnzip, @Nullable File fileUnzipCheck, String... alternativeDownloadUrls) {
        mDownloadUrl = downloadUrl;
        mAlternativeDownloadUrls = alternativeDownloadUrls;
        mCheckMd5 = checkMd5;
        mFileDst = fileDst;
        mFileUnzip = fileUnzip;
        mLock = new ReentrantLock(true);

        // The cache file sits in the same directory as fileDst, so the later renameTo stays within
        // one directory.
        mFileDstCache = new File(mFileDst.getParentFile(), "cache_" + fileDst.getName());
        String name = fileDst.getName();
        // The base name drops the last extension: data.zip gives data, so the unzip cache is
        // unzip_cache_data and the default check file is .check_data, both beside fileUnzip. A
        // name like .hidden, whose only dot is at index 0, keeps its whole name, as does a name
        // with no dot.
        int idx = name.lastIndexOf('.');
        name = name.substring(0, idx <= 0 ? name.length() : idx);
        if (mFileUnzip != null) {
            mFileUnzipCache = new File(mFileUnzip.getParentFile(), "unzip_cache_" + name);
            mFileUnzipCheck = fileUnzipCheck != null ? fileUnzipCheck : new File(mFileUnzip.getParentFile(), ".check_" + name);
        }

        // The initial state is read from disk. A check file whose entries all match means
        // finished. With no unzip target, an existing fileDst is enough. An existing fileDst or a
        // non-empty cache file means work can resume, so PAUSED. Otherwise NONE. checkUnzipFile
        // returns false for null, which covers tasks without unzip.
        if (checkUnzipFile(mFileUnzipCheck)) {
            mState = State.STATE_FINISHED;
        } else if (mFileUnzip == null && mFileDst.exists()) {
            mState = State.STATE_FINISHED;
        } else if (mFileDst.exists() || mFileDstCache.exists() && mFileDstCache.length() > 0) {
            mState = State.STATE_PAUSED;
        } else {
            mState = State.STATE_NONE;
        }
    }

    /**
     * Defaults: 3 main-URL retries and, through the next overload, 2 retries per alternative URL.
     */
    public void startDownload(OnStateChangedListener... listeners) {
        startDownload(3, listeners);
    }

    public void startDownload(int retryCount, OnStateChangedListener... listeners) {
        startDownload(retryCount, 2, listeners);
    }

    /**
     * Negative counts are clamped to 0, and the listeners are registered before the worker starts
     * so they see its first notification. A new worker starts only when there is none or mIsRun is
     * false. A call while a worker runs only updates the counts and the listeners.
     */
    public void startDownload(int maxMainUrlRetryCount, int maxAlternativeUrlRetryCount,
                              OnStateChangedListener... listeners) {
        mLock.lock();

        mMaxMainUrlRetryCount = Math.max(0, maxMainUrlRetryCount);
        mMaxAlternativeUrlRetryCount = Math.max(0, maxAlternativeUrlRetryCount);

        if (listeners != null) {
            for (OnStateChangedListener listener : listeners) {
                addOnStateChangedListener(listener);
            }
        }

        if (mDownloadThread == null || !mIsRun) {
            mIsRun = true;
            // A worker that was stopped may still be in its read loop: the new one waits for it
            // to end before it touches the cache file.
            mDownloadThread = new Thread(() -> {
                synchronized (mFileDstCache) {
                    run();
                }
            });
            mDownloadThread.start();
        }

        mLock.unlock();
    }

    /**
     * Marks an idle, paused, failed or finished task as queued (WAITE_START) without starting a
     * thread. A task already performing a download keeps its state, and no notification is sent.
     */
    public void waitDownload() {
        mLock.lock();

        if (mState.isPerformingDownload()) {
            mLock.unlock();
            return;
        }
        mState = State.STATE_WAITE_START;

        mLock.unlock();

        notifyStateChanged();
    }

    public void stopDownload() {
        mLock.lock();

        // Only active states become PAUSING. The worker thread sets PAUSED at its next check,
        // where it is no longer mDownloadThread. A waiting task has no worker, so it goes straight
        // to PAUSED.
        if (mState.isPerformingDownload()) {
            mState = State.STATE_PAUSING;
        } else if (mState == State.STATE_WAITE_START) {
            mState = State.STATE_PAUSED;
        }
        // Clearing mIsRun and mDownloadThread lets the next startDownload create a fresh worker
        // even before this one has noticed the stop.
        mIsRun = false;
        if (mDownloadThread != null) {
            // The interrupt only nudges the thread; cancellation itself relies on mDownloadThread
            // no longer referring to the worker, which every worker check compares against.
            mDownloadThread.interrupt();
            mDownloadThread = null;
        }

        mLock.unlock();

        notifyStateChanged();
    }

    /**
     * retry order: all main-url retries are exhausted before any alternative url is tried.
     * example with maxMainUrlRetryCount=3, maxAlternativeUrlRetryCount=2 and 2 alternative urls:
     *
     *   - retry 0: use main
     *   - retry 1: use main
     *   - retry 2: use main
     *   - retry 3: use main
     *   - retry 4: use alternative[0]
     *   - retry 5: use alternative[0]
     *   - retry 6: use alternative[1]
     *   - retry 7: use alternative[1]
     */
    private Error mError;
    /**
     * Retry limits read by downloadFile; startDownload overwrites them with non-negative values.
     */
    private int mMaxMainUrlRetryCount = 3;
    private int mMaxAlternativeUrlRetryCount = 2;
    private final String mDownloadUrl;
    private final String[] mAlternativeDownloadUrls;
    /**
     * The copy-on-write list lets the notify and hook loops iterate while listeners are added or
     * removed from other threads. Duplicates and removal are decided by the equality of
     * ComparableWeakRef.
     */
    private final List<ComparableWeakRef<OnStateChangedListener>> mOnStateChangedListeners = new CopyOnWriteArrayList<>();
    private final String mCheckMd5;
    private final File mFileDst;
    private final File mFileUnzip;
    /**
     * True from startDownload until run ends on any path, or until stopDownload or resetState
     * clears it; guarded by mLock.
     */
    private boolean mIsRun = false;
    private final ReentrantLock mLock;
    /**
     * The current worker. Its identity is the cancellation token: each check in run, downloadFile,
     * checkFileMd5 and unzipFile compares it with Thread.currentThread() under mLock.
     */
    private Thread mDownloadThread;
    private State mState;
    /**
     * Target of the partial download. It is also the monitor each worker holds for its whole run,
     * which queues a replacement worker behind a stopped one that is still writing to this file.
     */
    private final File mFileDstCache;

    /**
     * Both stay null when no unzip target was given; they are set only in the constructor.
     */
    private File mFileUnzipCache, mFileUnzipCheck;
    private boolean mAcceptRanges = false;
    /**
     * Expected total size of the file being downloaded, 0 while unknown. It is reset whenever the
     * URL changes or the cache is discarded, and listeners receive -1 when it is 0.
     */
    private long mContentLength = 0;

    /**
     * Wraps the listener and adds it only if no equal wrapper is present, so repeated
     * startDownload calls with the same listener do not duplicate callbacks.
     */
    public void addOnStateChangedListener(OnStateChangedListener listener) {
        ComparableWeakRef<OnStateChangedListener> ref = new ComparableWeakRef<>(listener);
        if (mOnStateChangedListeners.contains(ref))
            return;
        mOnStateChangedListeners.add(ref);
    }

    /**
     * Two tasks are equal when destination, unzip target and main URL match; checksum, alternative
     * URLs and state are ignored.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        return obj instanceof DownloadFileTask && Objects.equals(mFileDst, ((DownloadFileTask) obj).mFileDst)
                && Objects.equals(mFileUnzip, ((DownloadFileTask) obj).mFileUnzip)
                && Objects.equals(mDownloadUrl, ((DownloadFileTask) obj).mDownloadUrl);
    }

    public File getDownloadCacheFile() {
        return mFileDstCache;
    }

    /**
     * Once the rename has happened fileDst holds the bytes, so its length wins; before that the
     * cache file's length is the progress. This is passed as downloadedSize on every notification.
     */
    public long getDownloadedLength() {
        if (mFileDst.exists()) {
            return mFileDst.length();
        } else if (mFileDstCache.exists()) {
            return mFileDstCache.length();
        } else {
            return 0;
        }
    }

    public File getDstFile() {
        return mFileDst;
    }

    public State getState() {
        return mState;
    }

    public File getUnzipCacheFile() {
        return mFileUnzipCache;
    }

    public File getUnzipFile() {
        return mFileUnzip;
    }

    /**
     * Removes by wrapper equality, matching the wrapper that addOnStateChangedListener created for
     * the same listener.
     */
    public void removeOnStateChangedListener(OnStateChangedListener listener) {
        ComparableWeakRef<OnStateChangedListener> ref = new ComparableWeakRef<>(listener);
        mOnStateChangedListeners.remove(ref);
    }

    /**
     * Returns the task to NONE and cancels any worker as stopDownload does, but leaves every file
     * on disk. A worker that is still running sets PAUSED when it next compares itself with
     * mDownloadThread.
     */
    public void resetState() {
        mLock.lock();

        mState = State.STATE_NONE;
        mIsRun = false;
        if (mDownloadThread != null) {
            mDownloadThread.interrupt();
            mDownloadThread = null;
        }

        mLock.unlock();

        notifyStateChanged();
    }

    // ==================== Download ====================

    @Override
    public void run() {
        mLock.lock();
        // The thread may start after stopDownload already cleared mDownloadThread. In that case it
        // only reports the current state. Each worker checks that it is still mDownloadThread, so
        // one that was stopped and then replaced by startDownload ends too.
        if (mDownloadThread != Thread.currentThread()) {
            mLock.unlock();

            notifyStateChanged();
            return;
        } else if (mState == State.STATE_FINISHED) {
            // A finished task, for example one whose check file matched in the constructor, does
            // no work and only reports FINISHED again.
            mIsRun = false;
            mLock.unlock();

            notifyStateChanged();
            return;
        }
        // Both parent directories must exist before any file is written. A fileDst without a
        // parent directory fails at once.
        final File parentDirDstFile = mFileDst.getParentFile();
        final File parentDirUnzipFile = mFileUnzip == null ? null : mFileUnzip.getParentFile();
        if (parentDirDstFile == null || !parentDirDstFile.exists() && !parentDirDstFile.mkdirs()
                || parentDirUnzipFile != null && !parentDirUnzipFile.exists() && !parentDirUnzipFile.mkdirs()) {
            mIsRun = false;
            mState = State.STATE_FAILED;
            mLock.unlock();

            notifyStateChanged(Error.ERROR_CREATE_PARENT_DIR, "failed create download directory");
            return;
        }
        mState = State.STATE_STARTED;
        mLock.unlock();

        notifyStateChanged();

        // Each step returns an error code. On failure run only logs the code and clears mIsRun,
        // leaving mState as the step set it, so a later startDownload creates a new worker.
        int result = downloadFile();
        if (result != Error.ERROR_SUCCESS) {
            if (result == Error.ERROR_DOWNLOAD_FILE_PAUSED) {
                log("download paused");
            } else if (result == Error.ERROR_DOWNLOAD_FILE_RETRY_OUT) {
                log("download retry out");
            } else if (result == Error.ERROR_DOWNLOAD_FILE_CONTENT_LENGTH_INVALID) {
                log("download content length invalid");
            }
            mLock.lock();
            mIsRun = false;
            mLock.unlock();
            return;
        }
        // When fileDst already existed, downloadFile returned at once and there is no cache file,
        // so the MD5 check and the rename are skipped. The MD5 is checked on the cache file before
        // the rename, so a mismatching file never reaches fileDst.
        if (!mFileDst.exists()) {
            // A null or empty checksum turns verification off.
            if (!TextUtils.isEmpty(mCheckMd5)) {
                result = checkFileMd5();
                if (result != Error.ERROR_SUCCESS) {
                    if (result == Error.ERROR_CHECK_MD5_PAUSED) {
                        log("md5 paused");
                    } else if (result == Error.ERROR_CHECK_MD5_FILE_NOT_EXIST) {
                        log("md5 file not exist");
                    } else if (result == Error.ERROR_CHECK_MD5_FAILED_COMPUTE) {
                        log("md5 compute failed");
                    } else if (result == Error.ERROR_CHECK_MD5_NOT_MATCH) {
                        log("md5 not match");
                    }
                    mLock.lock();
                    mIsRun = false;
                    mLock.unlock();
                    return;
                }
            }
            result = renameDownloadFile();
            if (result != Error.ERROR_SUCCESS) {
                if (result == Error.ERROR_DOWNLOAD_FILE_RENAME_FAILED) {
                    log("download rename failed");
                }
                mLock.lock();
                mIsRun = false;
                mLock.unlock();
                return;
            }
        }
        // Extraction runs even when fileDst existed before this run, so a task stopped between the
        // rename and the unzip goes on with extraction.
        if (mFileUnzip != null) {
            result = unzipFile();
            if (result != Error.ERROR_SUCCESS) {
                if (result == Error.ERROR_UNZIP_PAUSED) {
                    log("unzip paused");
                } else if (result == Error.ERROR_UNZIP_FILE_NOT_EXIST) {
                    log("unzip file not exist");
                } else if (result == Error.ERROR_UNZIP_CREATE_DIR_FAILED) {
                    log("unzip create dir failed");
                } else if (result == Error.ERROR_UNZIP_ERROR) {
                    log("unzip error");
                } else if (result == Error.ERROR_UNZIP_HANDLE_CALLBACK) {
                    log("unzip error on handle callback");
                } else if (result == Error.ERROR_UNZIP_FAILED_CREATE_CHECK_FILE) {
                    log("unzip create check file failed");
                } else if (result == Error.ERROR_UNZIP_RENAME_FAILED) {
                    log("unzip rename failed");
                }
                mLock.lock();
                mIsRun = false;
                mLock.unlock();
                return;
            }
        }

        mLock.lock();
        mIsRun = false;
        mState = State.STATE_FINISHED;
        mLock.unlock();

        notifyStateChanged();
    }

    /**
     * Makes one attempt per loop iteration until the cache file holds a complete body, the worker
     * is cancelled or the retry budget is used up. Each iteration picks a URL from the retry
     * counter, asks for the remainder with a Range header if the cache file has bytes, and streams
     * the body into the cache file. Any exception, non-2xx status, missing body or size mismatch
     * just starts the next iteration.
     */
    private int downloadFile() {
        if (mFileDst.exists()) {
            return Error.ERROR_SUCCESS;
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .writeTimeout(30000, TimeUnit.MILLISECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .build();

        byte[] buffer = new byte[8192];
        // Retries 0 through maxRetryCount are allowed, so maxRetryCount + 1 attempts in all. With
        // 3 main retries, 2 per alternative and 2 alternatives that is 3 + 2*2 = 7, giving 8
        // attempts.
        int maxRetryCount = mMaxMainUrlRetryCount + (mAlternativeDownloadUrls == null ? 0 : mAlternativeDownloadUrls.length* mMaxAlternativeUrlRetryCount);
        int retryCount = 0;
        String usedDownloadUrl = null;
        while (true) {
            mLock.lock();
            // Cancellation check before each attempt: stopDownload, resetState and a replacing
            // startDownload all leave mDownloadThread pointing elsewhere.
            if (mDownloadThread != Thread.currentThread()) {
                mState = State.STATE_PAUSED;
                mLock.unlock();

                notifyStateChanged(Error.ERROR_DOWNLOAD_FILE_PAUSED, "paused");
                return Error.ERROR_DOWNLOAD_FILE_PAUSED;
            }
            mLock.unlock();

            // This test runs before the URL is chosen. When mMaxAlternativeUrlRetryCount is 0,
            // maxRetryCount equals mMaxMainUrlRetryCount, so any count above it ends here and the
            // division below is never reached.
            if (retryCount > maxRetryCount) {
                mLock.lock();
                mState = State.STATE_FAILED;
                mLock.unlock();

                notifyStateChanged(Error.ERROR_DOWNLOAD_FILE_RETRY_OUT, "retry failed");
                return Error.ERROR_DOWNLOAD_FILE_RETRY_OUT;
            }


            String currentDownloadUrl = mDownloadUrl;
            if (retryCount > mMaxMainUrlRetryCount && mAlternativeDownloadUrls != null && mAlternativeDownloadUrls.length > 0) {
                // Example with 3 main retries and 2 per alternative: retry 5 gives 5-3-1 = 1 and
                // index 1/2 = 0; retry 6 gives 2 and index 1. Math.min caps the index at the last
                // alternative.
                int alternativeRetryCount = retryCount - mMaxMainUrlRetryCount - 1;
                int alternativeUrlIndex = Math.min(alternativeRetryCount / mMaxAlternativeUrlRetryCount, mAlternativeDownloadUrls.length - 1);
                String alternativeUrl = mAlternativeDownloadUrls[alternativeUrlIndex];
                // An empty alternative falls back to the main URL for that attempt.
                if (!TextUtils.isEmpty(alternativeUrl)) {
                    currentDownloadUrl = alternativeUrl;
                }
                log("downloadFile use alternative url index:" + alternativeUrlIndex + ", url:" + currentDownloadUrl);
            }

            Response response = null;
            FileOutputStream outputStream = null;

            // On the first attempt the URL is only recorded, so a cache file left by an earlier
            // run is kept for resuming. A later switch of URL deletes the cache, because bytes
            // from another server may not line up.
            if (!TextUtils.equals(currentDownloadUrl, usedDownloadUrl)) {
                if (usedDownloadUrl != null && mFileDstCache.exists()) {
                    log("url changed, delete cache to avoid mixing content from different url");
                    FileUtils.delete(mFileDstCache);
                }
                mAcceptRanges = false;
                mContentLength = 0;
                usedDownloadUrl = currentDownloadUrl;
            }

            log("downloadFile retryCount:" + retryCount);
            // The counter goes up before the request, so every path that continues below,
            // including 416 and non-2xx responses, uses up one retry.
            retryCount++;

            mLock.lock();
            if (mDownloadThread != Thread.currentThread()) {
                mState = State.STATE_PAUSED;
                mLock.unlock();

                notifyStateChanged(Error.ERROR_DOWNLOAD_FILE_PAUSED, "paused");
                return Error.ERROR_DOWNLOAD_FILE_PAUSED;
            }
            mState = State.STATE_CONNECTING;
            mLock.unlock();

            notifyStateChanged();

            try {

                // The resume point is whatever the cache file holds now; for example 1000 bytes
                // gives Range: bytes=1000-.
                long downloadedLen = 0;
                if (mFileDstCache.exists()) {
                    downloadedLen = mFileDstCache.length();
                }
                Request.Builder builder = new Request.Builder()
                        .url(currentDownloadUrl)
                        .get()
                        .header("User-Agent", "Mozilla/5.0 (Linux; Android 10)")
                        ;
                if (downloadedLen > 0) {
                    builder.header("Range", "bytes=" + downloadedLen + "-");
                }
                Request request = builder.build();

                response = client.newCall(request).execute();
                int responseCode = response.code();
                log("downloadFile responseCode=" + responseCode);

                if (responseCode == 416) {
                    String contentRange = response.header("Content-Range");
                    if (downloadedLen > 0 && !TextUtils.isEmpty(contentRange)) {
                        int slash = contentRange.lastIndexOf('/');
                        if (slash >= 0 && slash < contentRange.length() - 1) {
                            String totalStr = contentRange.substring(slash + 1).trim();
                            try {
                                long totalSize = Long.parseLong(totalStr);
                                if (totalSize > 0 && downloadedLen >= totalSize) {
                                    log("cache already complete, totalSize=" + totalSize);
                                    try {
                                        response.close();
                                    } catch (Exception e) {
                                    }
                                    return Error.ERROR_SUCCESS;
                                }
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }

                    log("server returned 416, delete cache and retry");
                    if (mFileDstCache.exists()) {
                        FileUtils.delete(mFileDstCache);
                    }
                    mAcceptRanges = false;
                    mContentLength = 0;

                    // continue still runs the finally block, which closes the response.
                    continue;
                }

                // Any other status outside 200-299 keeps the cache file and retries after the
                // finally block has closed the response.
                if (responseCode < 200 || responseCode >= 300) {
                    log("server returned " + responseCode + ", retry");
                    continue;
                }

                boolean is206 = responseCode == HttpURLConnection.HTTP_PARTIAL;

                // A plain 200 answer to a Range request carries the whole file, so the partial
                // cache is dropped and the body is written from the start.
                if (downloadedLen > 0 && !is206) {
                    log("server returned 200 despite Range request, server doesn't support resume, restart");
                    FileUtils.delete(mFileDstCache);
                    downloadedLen = 0;
                    mAcceptRanges = false;
                } else if (is206) {
                    mAcceptRanges = true;
                }

                // Content-Length is read as a header string; a missing, "none" or non-numeric
                // value leaves 0, meaning unknown.
                long contentLength = 0;
                String contentLengthHeader = response.header("Content-Length");
                if (!TextUtils.isEmpty(contentLengthHeader)) {
                    if (!"none".equalsIgnoreCase(contentLengthHeader)) {
                        try {
                            contentLength = Long.parseLong(contentLengthHeader);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }

                // For a 206 the header counts only the remainder: 1000 cached bytes plus a
                // Content-Length of 4000 give a total of 5000.
                if (is206 && downloadedLen > 0) {
                    if (contentLength > 0) {
                        mContentLength = downloadedLen + contentLength;
                    } else {
                        // The remainder's length is unknown, and so is the total.
                        mContentLength = 0;
                    }
                } else {
                    mContentLength = contentLength;
                }

                if (mContentLength > 0 && downloadedLen > 0 && downloadedLen >= mContentLength) {
                    log("cache already complete, skip download");
                    try {
                        response.close();
                    } catch (Exception e) {
                    }
                    return Error.ERROR_SUCCESS;
                }

                // Last cancellation check before writing; the state becomes DOWNLOADING only if
                // the worker is still current.
                mLock.lock();
                if (mDownloadThread != Thread.currentThread()) {
                    mState = State.STATE_PAUSED;
                    mLock.unlock();

                    notifyStateChanged(Error.ERROR_DOWNLOAD_FILE_PAUSED, "paused");
                    return Error.ERROR_DOWNLOAD_FILE_PAUSED;
                }
                mState = State.STATE_DOWNLOADING;
                mLock.unlock();

                notifyStateChanged();

                ResponseBody responseBody = response.body();
                // A null body costs one more retry; the finally block still closes the response.
                if (responseBody == null) {
                    log("response body is null, retry");
                    continue;
                }

                InputStream inputStream = responseBody.byteStream();
                // Appends only when resuming from a 206 response. Every other case truncates the
                // cache file, so a fresh body never lands after stale bytes.
                outputStream = new FileOutputStream(mFileDstCache, is206 && downloadedLen > 0);

                long lastNotifyTime = System.currentTimeMillis();
                int readCount;

                while ((readCount = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, readCount);

                    long now = System.currentTimeMillis();
                    // Progress callbacks are limited to about one per second, while the
                    // cancellation check below still runs after every buffer of up to 8192 bytes.
                    if (now - lastNotifyTime > 1000) {
                        lastNotifyTime = now;
                        notifyStateChanged();
                    }

                    mLock.lock();
                    // On cancellation the buffered bytes are flushed and the partial cache file is
                    // kept, so the next run resumes from its length; the finally block closes the
                    // stream.
                    if (mDownloadThread != Thread.currentThread()) {
                        try {
                            outputStream.flush();
                        } catch (IOException e) {
                        }
                        mState = State.STATE_PAUSED;
                        mLock.unlock();

                        notifyStateChanged(Error.ERROR_DOWNLOAD_FILE_PAUSED, "paused");
                        return Error.ERROR_DOWNLOAD_FILE_PAUSED;
                    }
                    mLock.unlock();
                }

                outputStream.flush();
                outputStream.close();
                outputStream = null;

                response.close();
                response = null;

                // With a known total the cache length must match exactly: expected 5000 and actual
                // 4800 discards the cache, and the next attempt starts from 0. With an unknown
                // total, reaching the end of the stream counts as complete.
                if (mContentLength > 0 && mFileDstCache.length() != mContentLength) {
                    log("download size mismatch, expected=" + mContentLength + ", actual=" + mFileDstCache.length() + ", retry");
                    FileUtils.delete(mFileDstCache);
                    mContentLength = 0;
                    continue;
                }

                return Error.ERROR_SUCCESS;

            } catch (Exception e) {
                // Timeouts, I/O errors and any other exception are only logged; the loop then
                // checks cancellation and the retry budget again before the next attempt.
                loge(e);
            } finally {
                // Runs on every exit from the attempt, including continue and return, so the file
                // stream and the response are released; errors while closing are swallowed.
                if (outputStream != null) {
                    try {
                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (response != null) {
                    try {
                        response.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Moves the verified cache file to fileDst. An existing fileDst is first offered to the
     * listeners, and the first that returns true wins, so the cache is dropped instead. A missing
     * cache file or a failed File.renameTo both report ERROR_DOWNLOAD_FILE_RENAME_FAILED.
     */
    private int renameDownloadFile() {
        if (mFileDst.exists()) {
            for (ComparableWeakRef<OnStateChangedListener> weakRef : new ArrayList<>(mOnStateChangedListeners)) {
                if (weakRef != null && weakRef.get() != null) {
                    if (weakRef.get().onDownloadRenameFileCollision(this, mFileDstCache, mFileDst)) {
                        FileUtils.delete(mFileDstCache);
                        return Error.ERROR_SUCCESS;
                    }
                }
            }
            FileUtils.delete(mFileDst);
        }
        if (!mFileDstCache.exists() || !mFileDstCache.renameTo(mFileDst)) {
            mLock.lock();
            mState = State.STATE_FAILED;
            mLock.unlock();

            notifyStateChanged(Error.ERROR_DOWNLOAD_FILE_RENAME_FAILED, "rename download cache file failed");
            return Error.ERROR_DOWNLOAD_FILE_RENAME_FAILED;
        }
        return Error.ERROR_SUCCESS;
    }

    /**
     * Maps the unknown size 0 to -1, the value OnStateChangedListener documents for an unknown
     * total.
     */
    private long resolveContentLengthForCallback() {
        if (mContentLength > 0) {
            return mContentLength;
        }
        return -1L;
    }

    /**
     * Hashes the cache file, not fileDst, so verification happens before the rename. A missing
     * cache file returns ERROR_CHECK_MD5_FILE_NOT_EXIST without changing the state or notifying.
     */
    private int checkFileMd5() {
        if (!mFileDstCache.exists()) {
            return Error.ERROR_CHECK_MD5_FILE_NOT_EXIST;
        }
        mLock.lock();
        if (mDownloadThread != Thread.currentThread()) {
            mState = State.STATE_PAUSED;
            mLock.unlock();

            notifyStateChanged(Error.ERROR_CHECK_MD5_PAUSED, "paused");
            return Error.ERROR_CHECK_MD5_PAUSED;
        }
        mState = State.STATE_CHECKING_MD5;
        mLock.unlock();

        notifyStateChanged();

        log("checkFileMd5");
        try (FileInputStream inputStream = new FileInputStream(mFileDstCache)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int readCount;
            while ((readCount = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, readCount);
                // Cancellation is checked after every 1 KB read. Hashing has no resume point, so a
                // later run hashes the whole file again.
                mLock.lock();
                if (mDownloadThread != Thread.currentThread()) {
                    mState = State.STATE_PAUSED;
                    mLock.unlock();

                    notifyStateChanged(Error.ERROR_CHECK_MD5_PAUSED, "paused");
                    return Error.ERROR_CHECK_MD5_PAUSED;
                }
                mLock.unlock();
            }
            // The hex digest is compared case-insensitively, so an upper-case expected checksum
            // also matches. A mismatch deletes the cache, so the next run downloads from byte 0.
            String md5Check = MD5.byteArrayToHex(digest.digest());
            boolean ok = md5Check.equalsIgnoreCase(mCheckMd5);
            log("md5 matched: " + ok);
            if (!ok) {
                FileUtils.delete(mFileDstCache);

                mLock.lock();
                mState = State.STATE_FAILED;
                mLock.unlock();

                notifyStateChanged(Error.ERROR_CHECK_MD5_NOT_MATCH, "md5 not matched");
                return Error.ERROR_CHECK_MD5_NOT_MATCH;
            }
            return Error.ERROR_SUCCESS;
        } catch (Exception e) {
            // Read errors and a missing MD5 algorithm both end as ERROR_CHECK_MD5_FAILED_COMPUTE,
            // and the cache file is kept.
            loge(e);
            mLock.lock();
            mState = State.STATE_FAILED;
            mLock.unlock();

            notifyStateChanged(Error.ERROR_CHECK_MD5_FAILED_COMPUTE, "md5 compute failed : " + e.getMessage());
            return Error.ERROR_CHECK_MD5_FAILED_COMPUTE;
        }
    }

    // ==================== Unzip ====================

    private int unzipFile() {
        // Extracts fileDst into the unzip cache directory, lets the listeners take over, writes
        // the check file, then moves each cached file to its place under fileUnzip, removes the
        // cache directory and, unless a listener keeps it, the zip. Because the whole archive is
        // read into the cache first, fileUnzip only receives files after extraction has finished.
        // A missing fileDst returns without notifying.
        if (!mFileDst.exists()) {
            return Error.ERROR_UNZIP_FILE_NOT_EXIST;
        }
        mLock.lock();
        if (mDownloadThread != Thread.currentThread()) {
            mState = State.STATE_PAUSED;
            mLock.unlock();

            notifyStateChanged(Error.ERROR_UNZIP_PAUSED, "paused");
            return Error.ERROR_UNZIP_PAUSED;
        }
        mState = State.STATE_UNZIPPING;
        mLock.unlock();

        notifyStateChanged();

        // An existing cache directory from a stopped run is reused; its files are overwritten
        // entry by entry.
        if (!mFileUnzipCache.exists() && !mFileUnzipCache.mkdirs()) {
            mLock.lock();
            mState = State.STATE_FAILED;
            mLock.unlock();
            notifyStateChanged(Error.ERROR_UNZIP_CREATE_DIR_FAILED, "create unzip cache dir failed");
            return Error.ERROR_UNZIP_CREATE_DIR_FAILED;
        }

        try (ZipFile zipFile = new ZipFile(mFileDst)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            // Canonical paths resolve .. and symbolic links, so the check below compares real
            // locations.
            String filePathPrefix = mFileUnzipCache.getCanonicalPath();
            while (entries.hasMoreElements()) {
                mLock.lock();
                if (mDownloadThread != Thread.currentThread()) {
                    mState = State.STATE_PAUSED;
                    mLock.unlock();

                    notifyStateChanged(Error.ERROR_UNZIP_PAUSED, "paused");
                    return Error.ERROR_UNZIP_PAUSED;
                }
                mLock.unlock();

                ZipEntry zipEntry = entries.nextElement();
                String zipEntryName = zipEntry.getName();
                File zipEntryFile = new File(filePathPrefix, zipEntryName);
                String path = zipEntryFile.getCanonicalPath();
                // entries must stay inside the unzip cache dir
                if (!path.equals(filePathPrefix) && !path.startsWith(filePathPrefix + File.separator)) {
                    // The separator matters: with the prefix /d/unzip_cache_data, a bare
                    // startsWith would also accept /d/unzip_cache_data2/x. The exception is caught
                    // below and reported as ERROR_UNZIP_ERROR.
                    throw new SecurityException("path incorrect: " + path);
                }
                if (zipEntry.isDirectory()) {
                    // A directory that cannot be created is only logged; a file entry that needs
                    // it fails below when its parent cannot be made.
                    if (!zipEntryFile.exists() && !zipEntryFile.mkdirs()) {
                        log("create unzip dir failed: " + zipEntryFile.getPath());
                    }
                } else {
                    File parentFile = zipEntryFile.getParentFile();
                    if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
                        mLock.lock();
                        mState = State.STATE_FAILED;
                        mLock.unlock();
                        notifyStateChanged(Error.ERROR_UNZIP_CREATE_DIR_FAILED, "create unzip dir failed: " + parentFile.getPath());
                        return Error.ERROR_UNZIP_CREATE_DIR_FAILED;
                    }
                    byte[] buffer = new byte[1024];
                    // Each entry is copied in 1 KB chunks with a cancellation check after each,
                    // which can leave a partly written file that the next run overwrites.
                    try (InputStream in = zipFile.getInputStream(zipEntry);
                         OutputStream out = new FileOutputStream(zipEntryFile)) {
                        int readCount;
                        while ((readCount = in.read(buffer)) != -1) {
                            out.write(buffer, 0, readCount);

                            mLock.lock();
                            if (mDownloadThread != Thread.currentThread()) {
                                mState = State.STATE_PAUSED;
                                mLock.unlock();

                                notifyStateChanged(Error.ERROR_UNZIP_PAUSED, "paused");
                                return Error.ERROR_UNZIP_PAUSED;
                            }
                            mLock.unlock();
                        }
                    }
                }
            }
        } catch (Exception e) {
            mLock.lock();
            mState = State.STATE_FAILED;
            mLock.unlock();

            notifyStateChanged(Error.ERROR_UNZIP_ERROR, "unzip failed : " + e.getMessage());
            return Error.ERROR_UNZIP_ERROR;
        }

        try {
            // The first listener that returns true ends the step with success, skipping the check
            // file, the move into fileUnzip and the deletion of the zip; run then sets FINISHED.
            for (ComparableWeakRef<OnStateChangedListener> weakRef : new ArrayList<>(mOnStateChangedListeners)) {
                if (weakRef != null && weakRef.get() != null) {
                    if (weakRef.get().onUnzipToCacheFinished(this, mFileUnzipCache, mFileUnzipCheck)) {
                        return Error.ERROR_SUCCESS;
                    }
                }
            }
        } catch (Exception e) {
            loge(e);
            mLock.lock();
            mState = State.STATE_FAILED;
            mLock.unlock();

            notifyStateChanged(Error.ERROR_UNZIP_HANDLE_CALLBACK, "error on handle unzip files: " + e.getMessage());
            return Error.ERROR_UNZIP_HANDLE_CALLBACK;
        }

        // The check file is written before the files are moved and lists their final paths with
        // the cached sizes. A check made before the moves end passes only if each final path
        // already holds a file of the listed size.
        if (!createUnzipCheckFile(mFileUnzip, mFileUnzipCache, mFileUnzipCheck)) {
            mLock.lock();
            mState = State.STATE_FAILED;
            mLock.unlock();

            notifyStateChanged(Error.ERROR_UNZIP_FAILED_CREATE_CHECK_FILE, "create unzip check file error");
            return Error.ERROR_UNZIP_FAILED_CREATE_CHECK_FILE;
        }

        //=============[rename to real unzip files]=============
        int cachePathPrefixLen = mFileUnzipCache.getAbsolutePath().length();
        // Relative paths come from cutting off the cache directory's absolute path:
        // /d/unzip_cache_data/img/a.png leaves /img/a.png, which resolves to img/a.png under
        // fileUnzip.
        for (File cachedFile : FileUtils.listAllFiles(mFileUnzipCache)) {
            File unzipFile = new File(mFileUnzip, cachedFile.getAbsolutePath().substring(cachePathPrefixLen));
            if (unzipFile.exists()) {
                // cache file -> unzip file , issue
                boolean keepExistingTarget = false;
                // The first listener returning true keeps the existing file; the cached copy is
                // not moved and is removed with the cache directory below.
                for (ComparableWeakRef<OnStateChangedListener> weakRef : new ArrayList<>(mOnStateChangedListeners)) {
                    if (weakRef != null && weakRef.get() != null) {
                        if (weakRef.get().onUnzipRenameFileCollision(this, cachedFile, unzipFile)) {
                            keepExistingTarget = true;
                            break;
                        }
                    }
                }
                if (keepExistingTarget) {
                    continue;
                }
                FileUtils.delete(unzipFile);
            }
            File parentFile = unzipFile.getParentFile();
            if (parentFile == null || !parentFile.exists() && !parentFile.mkdirs()) {
                mLock.lock();
                mState = State.STATE_FAILED;
                mLock.unlock();
                notifyStateChanged(Error.ERROR_UNZIP_CREATE_DIR_FAILED, "create unzip subdir failed");
                return Error.ERROR_UNZIP_CREATE_DIR_FAILED;
            }
            // A failed rename stops the loop, leaving the earlier files moved and the rest in the
            // cache directory.
            if (!cachedFile.renameTo(unzipFile)) {
                mLock.lock();
                mState = State.STATE_FAILED;
                mLock.unlock();
                notifyStateChanged(Error.ERROR_UNZIP_RENAME_FAILED, "rename unzip file failed: " + cachedFile.getName());
                return Error.ERROR_UNZIP_RENAME_FAILED;
            }
        }

        //=============[delete cache files]=============
        FileUtils.delete(mFileUnzipCache);
        // Once the cache directory is removed, the zip is deleted unless the first listener that
        // returns true keeps it.
        for (ComparableWeakRef<OnStateChangedListener> weakRef : new ArrayList<>(mOnStateChangedListeners)) {
            if (weakRef != null && weakRef.get() != null) {
                if (weakRef.get().onUnzipFinishDeleteZipFile(this, mFileDst)) {
                    return Error.ERROR_SUCCESS;
                }
            }
        }
        FileUtils.delete(mFileDst);
        return Error.ERROR_SUCCESS;
    }

    // ==================== Unzip 2 *.check ====================
    public static boolean checkUnzipFile(File unzipCheck) {
        // Parses the check file written by writeUnzipInfo, with one length:path line per extracted
        // file. A line like 2048:/d/app/img/a.png passes only if that path exists and, unless it
        // is a directory, is exactly 2048 bytes. Lines with no colon, or a colon at index 0, are
        // skipped, so an existing file with no valid lines returns true. A non-numeric length or a
        // read error returns false.
        if (unzipCheck == null || !unzipCheck.exists())
            return false;

        try (BufferedReader reader = new BufferedReader(new FileReader(unzipCheck))) {
            String line;
            boolean isOk = true;
            while ((line = reader.readLine()) != null) {
                // indexOf finds the first colon, so the path part may itself contain colons while
                // the length never does.
                int idx = line.indexOf(":");
                if (idx <= 0) {
                    continue;
                }
                long fileLength = Long.parseLong(line.substring(0, idx));
                File unzipFile = new File(line.substring(idx + 1));
                // Every line is still read after a failure; the result only records whether any
                // line failed.
                if (!unzipFile.exists() || !unzipFile.isDirectory() && unzipFile.length() != fileLength) {
                    isOk = false;
                }
            }
            return isOk;
        } catch (Exception e) {
            LogUtils.e(e);
            return false;
        }
    }

    /**
     * Writes a fresh check file with one line for every regular file under unzipCacheDir, pointing
     * at where that file will sit under dstUnzipFile. Any exception, including failing to open the
     * file, returns false.
     */
    public static boolean createUnzipCheckFile(File dstUnzipFile, File unzipCacheDir, File unzipCheckFile) {
        try {
            FileOutputStream outputStream = new FileOutputStream(unzipCheckFile);
            writeUnzipInfo(dstUnzipFile, unzipCacheDir, unzipCacheDir, outputStream);
            outputStream.close();
        } catch (Exception e) {
            LogUtils.e("DownloadFileTask", dstUnzipFile.getName() + " -> createUnzipCheckFile error: " + LogUtils.getThrowableStr(e));
            return false;
        }
        return true;
    }

    /**
     * Recurses through directories and writes one line per regular file, length first; directories
     * get no line of their own. For the cache /d/unzip_cache_data, a 2048-byte file img/a.png and
     * the target /d/app, it writes 2048:/d/app/img/a.png.
     */
    private static void writeUnzipInfo(File dstUnzipFile, File unzipCacheDir, File cachedFile, FileOutputStream outputStream) throws IOException {
        if (cachedFile.isFile()) {
            File cacheDstFile = new File(dstUnzipFile, cachedFile.getAbsolutePath().substring(unzipCacheDir.getAbsolutePath().length()));
            outputStream.write(String.format(Locale.getDefault(), "%d:%s\n", cachedFile.length(), cacheDstFile.getPath()).getBytes());
        } else {
            File[] files = cachedFile.listFiles();
            if (files != null) {
                for (File f : files) {
                    writeUnzipInfo(dstUnzipFile, unzipCacheDir, f, outputStream);
                }
            }
        }
    }

    /**
     * Lists the files a caller may delete to remove one extraction: the check file plus every
     * listed path that still exists, minus any path listed in a retained check file that itself
     * passes checkUnzipFile. An invalid check file yields only itself, or nothing if it does not
     * exist. Retained check files that fail the check protect nothing.
     */
    public static File[] getDeletableFiles(File fileUnzipCheck, File... retainedUnzipCheckFiles) {
        if (!checkUnzipFile(fileUnzipCheck)) {
            if (fileUnzipCheck != null && fileUnzipCheck.exists()) {
                return new File[]{fileUnzipCheck};
            } else {
                return new File[0];
            }
        }
        List<File> deletingFiles = new ArrayList<>();
        deletingFiles.add(fileUnzipCheck);
        try (BufferedReader reader = new BufferedReader(new FileReader(fileUnzipCheck))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int idx = line.indexOf(":");
                if (idx <= 0) {
                    continue;
                }
                File unzipFile = new File(line.substring(idx + 1));
                // The contains test keeps each path only once, so the single remove below takes it
                // out completely.
                if (unzipFile.exists() && !deletingFiles.contains(unzipFile)) {
                    deletingFiles.add(unzipFile);
                }
            }
        } catch (Exception e) {
            LogUtils.e(e);
        }
        if (retainedUnzipCheckFiles != null && retainedUnzipCheckFiles.length != 0) {
            for (File retainedCheckFile : retainedUnzipCheckFiles) {
                if (!checkUnzipFile(retainedCheckFile)) {
                    continue;
                }
                try (BufferedReader reader = new BufferedReader(new FileReader(retainedCheckFile))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        int idx = line.indexOf(":");
                        if (idx <= 0) {
                            continue;
                        }
                        File unzipFile = new File(line.substring(idx + 1));
                        deletingFiles.remove(unzipFile);
                    }
                } catch (Exception e) {
                    LogUtils.e(e);
                }
            }
            // Both branches convert the list the same way; the split only skips the retained-file
            // pass when none are given.
            File[] res = new File[deletingFiles.size()];
            deletingFiles.toArray(res);
            return res;
        } else {
            File[] res = new File[deletingFiles.size()];
            deletingFiles.toArray(res);
            return res;
        }
    }

    // ==================== Log & Notify ====================

    private void log(String msg) {
        // Debug lines carry the destination file name, so output from several tasks can be told
        // apart.
        LogUtils.d("DownloadFileTask", String.format(Locale.getDefault(), "%s -> %s", mFileDst.getName(), msg));
    }

    private void loge(Throwable throwable) {
        LogUtils.e("DownloadFileTask", String.format(Locale.getDefault(), "%s -> %s", mFileDst.getName(), LogUtils.getThrowableStr(throwable)));
    }

    /**
     * Reports the current state with no error and clears mError. The listener list is copied first
     * and cleared references are skipped. mState and getDownloadedLength are read at call time
     * without mLock, so a listener may see a state that has already moved on.
     */
    private void notifyStateChanged() {
        mError = null;
        long contentLength = resolveContentLengthForCallback();
        for (ComparableWeakRef<OnStateChangedListener> weakRef : new ArrayList<>(mOnStateChangedListeners)) {
            if (weakRef != null && weakRef.get() != null) {
                weakRef.get().onStateChanged(this, mState, contentLength, getDownloadedLength(), null);
            }
        }
    }

    /**
     * Same as notifyStateChanged() but builds an Error and passes it to each listener; mError
     * keeps it until the next plain notification.
     */
    private void notifyStateChanged(int errorCode, String msg) {
        mError = new Error(errorCode, msg);
        long contentLength = resolveContentLengthForCallback();
        for (ComparableWeakRef<OnStateChangedListener> weakRef : new ArrayList<>(mOnStateChangedListeners)) {
            if (weakRef != null && weakRef.get() != null) {
                weakRef.get().onStateChanged(this, mState, contentLength, getDownloadedLength(), mError);
            }
        }
    }

}

/*
 * The app's shared entry point for conversions on the backend. startConvert resets and saves the
 * record, uploads its WAV through UploadBody, submits the task with the returned fileId, and
 * stores the taskId and status, saving after each step. Listeners in mListeners hear each stage on
 * the main thread. mUploadProgress holds the percentage per record key from the first bytes
 * written until the upload chain ends, and uploadProgress reads it. Most other methods wrap a
 * backend call in a Single that the caller schedules.
 */
package link.zhidou.free.talk.utils;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import data.RecordPage;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import link.zhidou.app.base.BaseApp;
import link.zhidou.appdata.DataManager;
import link.zhidou.appdata.bean.ErrBody;
import link.zhidou.appdata.bean.convert.ConvertStatusBean;
import link.zhidou.appdata.utils.ExceptionConvert;
import link.zhidou.zdlibrary.file.FileUtils;
import link.zhidou.zdlibrary.log.IDefaultLogTool;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import retrofit2.HttpException;

/**
 * Conversions on the backend: uploads a recording, submits its task, queries and updates tasks,
 * and tells its listeners (on the main thread) how an upload goes.
 */
public class SttConvertManager implements IDefaultLogTool {

    private static final SttConvertManager INSTANCE = new SttConvertManager();

    /**
     * A copy-on-write list, so a listener can be added or removed on the main thread while a
     * notification loop walks a snapshot.
     */
    private final List<OnConvertListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Upload progress (0..100) by record key, while the upload runs.
     */
    private final Map<String, Double> mUploadProgress = new ConcurrentHashMap<>();

    public static SttConvertManager getInstance() {
        return INSTANCE;
    }

    @Override
    public String getLogTag() {
        return "SttConvertManager";
    }

    public void addOnConvertListener(OnConvertListener listener) {
        // A duplicate add is ignored, so a listener hears each event once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeOnConvertListener(OnConvertListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The API is looked up from the application context on each call.
     */
    private DataManager.Api api() {
        return DataManager.from(BaseApp.getContext()).api();
    }

    /**
     * Uploads the record's WAV, then submits its conversion task. Listeners hear onStartUpload at
     * once, uploadProgress while it uploads, then onStartConvertComplete or onStartConvertError.
     */
    public void startConvert(SttConvertUtils.RecordInfo recordInfo) {
        recordInfo.conversationId = System.currentTimeMillis();
        recordInfo.fileUploadSuccess = false;
        // Each attempt gets a fresh deviceTaskId and clears the old task and summary fields, so a
        // retry creates a new task instead of reusing the old one.
        recordInfo.deviceTaskId = UUID.randomUUID().toString();
        recordInfo.taskId = null;
        recordInfo.summaryId = null;
        recordInfo.summaryStatus = 0;
        recordInfo.summaryFailCode = "";
        // Saved before the upload, so the reset survives even if the upload fails.
        recordInfo.saveOrUpdate();
        log("startConvert " + recordInfo.cardLocalPath);
        // onStartUpload runs on the caller's thread before any bytes are sent.
        for (OnConvertListener listener : mListeners) {
            listener.onStartUpload(recordInfo);
        }
        File wav = new File(recordInfo.cardLocalPath);
        // submit runs only after the upload succeeds and uses the fileId from the upload's reply;
        // a failure in either step goes to the error branch.
        api().upload(recordInfo.name, new UploadBody(wav, recordInfo)).flatMap(resp -> {
            // fileUploadSuccess is persisted as soon as the upload ends, even if the submit fails
            // afterwards.
            recordInfo.fileUploadSuccess = true;
            recordInfo.saveOrUpdate();
            JsonObject body = new JsonObject();
            body.addProperty("fileId", resp.get("fileId").getAsString());
            body.addProperty("deviceTaskId", recordInfo.deviceTaskId);
            body.addProperty("name", recordInfo.name);
            return api().submit(body);
        }).map(resp -> {
            // The taskId and status come from the submit reply and are saved before the listeners
            // hear of completion.
            recordInfo.taskId = resp.get("taskId").getAsString();
            recordInfo.convertStatus = resp.get("status").getAsInt();
            recordInfo.saveOrUpdate();
            return recordInfo;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(info -> {
            // The progress entry is removed on both outcomes. Afterwards uploadProgress returns 0,
            // which lets the detail screen start the conversion again.
            mUploadProgress.remove(info.key);
            for (OnConvertListener listener : mListeners) {
                listener.onStartConvertComplete(info);
            }
        }, e -> {
            loge("startConvert err: ", e);
            mUploadProgress.remove(recordInfo.key);
            for (OnConvertListener listener : mListeners) {
                listener.onStartConvertError(recordInfo, e);
            }
        });
    }

    /**
     * Returns 0 when no upload is running for the key.
     */
    public double uploadProgress(SttConvertUtils.RecordInfo recordInfo) {
        Double progress = mUploadProgress.get(recordInfo.key);
        return progress == null ? 0 : progress;
    }

    public Single<ConvertStatusBean> checkConvertStatus(List<String> deviceTaskIds, List<String> taskIds) {
        // The body always carries both lists; callers pass an empty list for the kind of id they
        // do not use.
        Map<String, List<String>> ids = new HashMap<>();
        ids.put("deviceTaskIds", deviceTaskIds);
        ids.put("taskIds", taskIds);
        return api().status(ids);
    }

    public Single<Boolean> updateConvertOrSummary(SttConvertUtils.RecordInfo recordInfo,
            DataManager.UpdatePurpose purpose, String content) {
        JsonObject body = new JsonObject();
        body.addProperty("taskId", recordInfo.taskId);
        body.addProperty("purpose", purpose.name());
        body.addProperty("content", content);
        // The reply body is ignored: success maps to true, and a failure stays an error.
        return api().update(body).map(resp -> true);
    }

    /**
     * The markdown of a summary (empty while it is being made).
     */
    public Single<String> loadSummary(String summaryId) {
        // The reply's "text" field is the summary.
        return api().summary(summaryId).map(resp -> resp.get("text").getAsString());
    }

    /**
     * Summarises the record's transcript again; the new summary is made like the first one.
     */
    public Single<Boolean> reSummary(SttConvertUtils.RecordInfo recordInfo) {
        JsonObject body = new JsonObject();
        body.addProperty("taskId", recordInfo.taskId);
        return api().reSummary(body).map(resp -> true);
    }

    /**
     * One page (from 1) of the account's conversion history.
     */
    public Single<RecordPage> loadHistory(int page) {
        return api().history(page);
    }

    /**
     * Deletes the tasks from the history; answers the history's first page after it.
     */
    public Single<RecordPage> deleteHistory(Collection<String> taskIds) {
        JsonObject body = new JsonObject();
        JsonArray ids = new JsonArray();
        // The ids are sent in the collection's iteration order.
        taskIds.forEach(ids::add);
        body.add("taskIds", ids);
        // The first page is fetched only after the delete succeeds; a delete error skips it.
        return api().deleteHistory(body).flatMap(resp -> loadHistory(1));
    }

    /**
     * The summary templates, each {id, name}.
     */
    public Single<List<JsonObject>> loadTemplates() {
        return api().templates();
    }

    public Single<String> loadTemplateMarkdown(String templateId) {
        return api().template(templateId).map(resp -> resp.get("markdown").getAsString());
    }

    /**
     * Renames the record, and its task on the backend when it has one.
     */
    public void updateFileName(SttConvertUtils.RecordInfo recordInfo, String name) {
        // A null record is ignored.
        if (recordInfo == null) {
            return;
        }
        // The local rename is saved first; the backend is renamed only when a task exists.
        recordInfo.name = name;
        recordInfo.saveOrUpdate();
        if (recordInfo.noHasTaskId()) {
            return;
        }
        updateConvertOrSummary(recordInfo, DataManager.UpdatePurpose.RENAME, name)
                .subscribeOn(Schedulers.io())
                .subscribe(ok -> log("renamed " + name), e -> loge("rename err: ", e));
    }

    /**
     * The backend's error body of an HTTP error; an empty one for anything else.
     */
    public ErrBody error2ErrBody(Throwable throwable) {
        // Only HTTP errors carry a backend body. Other errors, and bodies without errCode or that
        // fail to parse, give ErrBody("", "").
        if (throwable instanceof HttpException) {
            try {
                ErrBody body = ExceptionConvert.fromThrowable((HttpException) throwable);
                if (body != null && body.errCode != null) {
                    return body;
                }
            } catch (Exception e) {
                loge("error2ErrBody: ", e);
            }
        }
        return new ErrBody("", "");
    }

    /**
     * The upload and conversion start events, on the main thread.
     */
    public interface OnConvertListener {
        /**
         * Default no-ops, so each listener overrides only the events it needs.
         */
        default void onStartUpload(SttConvertUtils.RecordInfo recordInfo) {
        }

        default void uploadProgress(SttConvertUtils.RecordInfo recordInfo, double progress) {
        }

        default void onStartConvertComplete(SttConvertUtils.RecordInfo recordInfo) {
        }

        default void onStartConvertError(SttConvertUtils.RecordInfo recordInfo, Throwable e) {
        }
    }

    /**
     * The WAV as the request body, reporting how much has been sent.
     */
    private class UploadBody extends RequestBody {
        private final File file;
        private final SttConvertUtils.RecordInfo recordInfo;

        UploadBody(File file, SttConvertUtils.RecordInfo recordInfo) {
            this.file = file;
            this.recordInfo = recordInfo;
        }

        @Override
        public MediaType contentType() {
            return MediaType.get("audio/wav");
        }

        @Override
        public long contentLength() {
            // The file's length, so the request gets a Content-Length.
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                // The file is sent in 16 KiB chunks.
                byte[] buf = new byte[16 * 1024];
                long sent = 0;
                for (int n; (n = in.read(buf)) > 0; ) {
                    sink.write(buf, 0, n);
                    sent += n;
                    // The percentage of the file sent so far. For example, 16384 of 65536 bytes
                    // gives 25.0. Math.max(1, ...) keeps an empty file from dividing by zero.
                    double progress = sent * 100.0 / Math.max(1, file.length());
                    // Stored before posting, so uploadProgress sees the value even before the main
                    // thread handles it.
                    mUploadProgress.put(recordInfo.key, progress);
                    // writeTo runs on the upload thread, so the listeners are called through a
                    // post to the main looper.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        for (OnConvertListener listener : mListeners) {
                            listener.uploadProgress(recordInfo, progress);
                        }
                    });
                }
            } finally {
                // The stream is closed even when a write throws.
                FileUtils.closeClosable(in);
            }
        }
    }
}

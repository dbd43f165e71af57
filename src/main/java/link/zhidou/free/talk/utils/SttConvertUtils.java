package link.zhidou.free.talk.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import link.zhidou.app.base.BaseApp;
import link.zhidou.appdata.DataManager;
import link.zhidou.free.talk.beans.convert.ConvertFileContentBean;
import link.zhidou.translate.engine.record.WavHeader;
import link.zhidou.zdlibrary.file.FileUtils;

/**
 * Conversion records and their transcript files.
 */
public class SttConvertUtils {

    private static final Gson GSON = new Gson();

    /**
     * The local copy of a task's transcript.
     */
    private static File contentFile(Context context, RecordInfo recordInfo) {
        return new File(context.getFilesDir(), "convert/" + recordInfo.taskId + ".json");
    }

    /**
     * Reads the record's transcript file, fetching it from the backend first when there is no
     * local copy yet; works on io and answers on the main thread (the editor subscribes directly).
     */
    public static Single<ConvertFileContentBean> loadContentFromFile(Context context, RecordInfo recordInfo) {
        return Single.defer(() -> {
            if (recordInfo.noHasTaskId()) {
                return Single.error(new IllegalAccessException("Record taskId is Null"));
            }
            File file = contentFile(context, recordInfo);
            if (file.exists()) {
                return Single.just(read(file));
            }
            return DataManager.from(context).api().result(recordInfo.taskId).map(json -> {
                write(file, json.toString());
                return json.toString();
            });
        }).map(json -> GSON.fromJson(json, ConvertFileContentBean.class))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Writes the edited transcript over the record's file.
     */
    public static Single<Boolean> editSttContentToFile(RecordInfo recordInfo, ConvertFileContentBean content) {
        return Single.fromCallable(() -> {
            write(contentFile(BaseApp.getContext(), recordInfo), GSON.toJson(content));
            return true;
        });
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            FileUtils.closeClosable(in);
        }
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            FileUtils.closeClosable(out);
        }
    }

    /**
     * A recording on the phone (a WAV from the card) and the state of its conversion; one row of
     * DbHelper's record_info table.
     */
    public static class RecordInfo implements Serializable {
        public String key = UUID.randomUUID().toString();
        public String cardLocalPath;
        /**
         * Set anew by each conversion start, so a result can be told from an older one.
         */
        public long conversationId;
        public String name;
        public boolean isClick;
        public long timeStamp;
        /**
         * Milliseconds of audio.
         */
        public long duration;
        public boolean fileUploadSuccess;
        /**
         * -1 not converted, 0 converting, 1 done, 2 failed.
         */
        public int convertStatus = -1;
        /**
         * The app's id of the conversion task; taskId is the backend's.
         */
        public String deviceTaskId;
        public String taskId;
        public int summaryStatus;
        public String summaryId;
        public String summaryFailCode = "";

        public RecordInfo() {
        }

        public RecordInfo(String cardLocalPath, String name) {
            this.cardLocalPath = cardLocalPath;
            this.name = name;
            this.timeStamp = new File(cardLocalPath).lastModified();
        }

        public boolean noHaveSummaryId() {
            return TextUtils.isEmpty(summaryId);
        }

        public boolean noHasTaskId() {
            return TextUtils.isEmpty(taskId);
        }

        /**
         * Reads the audio length from the WAV's header and size; returns it in ms.
         */
        public long updateDuration(Context context) {
            File file = new File(cardLocalPath);
            long byteRate = 0;
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(28);
                byteRate = Integer.reverseBytes(raf.readInt()) & 0xFFFFFFFFL;
            } catch (IOException ignore) {
            }
            duration = byteRate <= 0 ? 0 : Math.max(0, file.length() - WavHeader.LENGTH) * 1000 / byteRate;
            return duration;
        }

        /**
         * Saves the record, replacing its earlier row (and any other row of the same file).
         */
        public void saveOrUpdate() {
            ContentValues values = new ContentValues();
            values.put("record_key", key);
            values.put("card_local_path", cardLocalPath);
            values.put("device_task_id", deviceTaskId);
            values.put("data", GSON.toJson(this));
            DbHelper.get(BaseApp.getContext()).getWritableDatabase()
                    .insertWithOnConflict(DbHelper.TABLE_RECORD_INFO, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        private static RecordInfo findBy(String column, String value) {
            try (Cursor cursor = DbHelper.get(BaseApp.getContext()).getReadableDatabase().query(
                    DbHelper.TABLE_RECORD_INFO, new String[]{"data"}, column + " = ?", new String[]{value},
                    null, null, null, "1")) {
                return cursor.moveToFirst() ? GSON.fromJson(cursor.getString(0), RecordInfo.class) : null;
            }
        }

        public static RecordInfo findByDeviceTaskId(String deviceTaskId) {
            return findBy("device_task_id", deviceTaskId);
        }

        public static RecordInfo findByCardLocalPath(String cardLocalPath) {
            return findBy("card_local_path", cardLocalPath);
        }

        /**
         * Marks the file's record as opened; null when the file has none.
         */
        public static RecordInfo updateIsClickState(String cardLocalPath) {
            RecordInfo info = findByCardLocalPath(cardLocalPath);
            if (info != null && !info.isClick) {
                info.isClick = true;
                info.saveOrUpdate();
            }
            return info;
        }
    }
}

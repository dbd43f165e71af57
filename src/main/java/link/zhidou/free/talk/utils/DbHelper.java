package link.zhidou.free.talk.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite database. Values always go in as parameters.
 */
public class DbHelper extends SQLiteOpenHelper {

    /**
     * Conversion records (SttConvertUtils.RecordInfo): the lookup columns and the whole record as
     * JSON.
     */
    public static final String TABLE_RECORD_INFO = "record_info";

    private static DbHelper sInstance;

    private final Context mContext;

    private DbHelper(Context context) {
        super(context, "zd_app.db", null, 1);
        mContext = context;
    }

    public static synchronized DbHelper get(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new DbHelper(app);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_RECORD_INFO + " (record_key TEXT PRIMARY KEY,"
                + " card_local_path TEXT UNIQUE, device_task_id TEXT, data TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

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
    /**
     * Recordings on the card (CardFileInfo), one row per card address and file id.
     */
    public static final String TABLE_CARD_FILE = "card_file";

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
        db.execSQL("CREATE TABLE " + TABLE_CARD_FILE + " (file_key INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " bt_address TEXT NOT NULL, file_id INTEGER NOT NULL, type INTEGER, card_path TEXT,"
                + " UNIQUE (bt_address, file_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

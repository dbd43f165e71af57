/*
 * Maps one recording on a Bluetooth card to a row of the card_file table and to a WAV in the app's
 * files folder. Objects come from the constructor or from query, which rebuilds each row through
 * the constructor and then sets fileKey. save inserts while fileKey is -1 and updates by key
 * afterwards. loadCachedFiles reads every row off the main thread and keeps only rows whose WAV
 * exists. checkRecordInfo ties that WAV to a conversion record. Two objects are equal when their
 * card address and file id match, whatever their key, path or state.
 */
package link.zhidou.free.talk.beans;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import link.zhidou.app.base.BaseApp;
import link.zhidou.free.talk.utils.DbHelper;
import link.zhidou.free.talk.utils.SttConvertUtils;
import link.zhidou.free.talk.utils.Util;

/**
 * A recording on the card (one row of DbHelper's card_file table) with its local WAV and its
 * transfer state: 0 idle, 10 waiting, 20 transferring, 30 done, 40 failed.
 */
public class CardFileInfo {

    /**
     * Order matters: query reads the cursor by index, so 0 is the key, 1 the address, 2 the id, 3
     * the type and 4 the path.
     */
    private static final String[] COLUMNS = {"file_key", "bt_address", "file_id", "type", "card_path"};

    /** Row id; -1 until saved. */
    public long fileKey = -1;
    /**
     * Together with fileId this is the object's identity in equals and hashCode, and it picks the
     * local folder in getLocalFile.
     */
    public final String btAddress;
    public int fileId;
    public byte type;
    public String cardPath;
    /** File name without its suffix, e.g. "REC0001" for "/REC/REC0001.wav". */
    public String name;
    /** The suffix with its dot, e.g. ".wav". */
    public String nameSuffix;
    /**
     * Stays null until checkRecordInfo finds or creates the record.
     */
    public SttConvertUtils.RecordInfo recordInfo;
    public int searchMatchCount;
    /**
     * Kept only in memory, since save never writes it; loadCachedFiles sets 30 on every file it
     * returns.
     */
    private int downloadState = 0;

    public CardFileInfo(String btAddress, int fileId, byte type, String cardPath) {
        this.btAddress = btAddress;
        this.fileId = fileId;
        this.type = type;
        setCardPath(cardPath);
    }

    /**
     * Also re-derives name and nameSuffix. Requiring dot > 0 means a name such as ".x" keeps its
     * leading dot in name and gets an empty suffix, the same as a name with no dot.
     */
    private void setCardPath(String cardPath) {
        this.cardPath = cardPath;
        String fileName = new File(cardPath).getName();
        int dot = fileName.lastIndexOf('.');
        name = dot > 0 ? fileName.substring(0, dot) : fileName;
        nameSuffix = dot > 0 ? fileName.substring(dot) : "";
    }

    private static SQLiteDatabase db() {
        return DbHelper.get(BaseApp.getContext()).getWritableDatabase();
    }

    private static List<CardFileInfo> query(String selection, String... args) {
        List<CardFileInfo> list = new ArrayList<>();
        // A null selection returns every row. Rows come newest key first, and try-with-resources
        // closes the cursor even if building a row throws.
        try (Cursor c = db().query(DbHelper.TABLE_CARD_FILE, COLUMNS, selection, args, null, null, "file_key DESC")) {
            while (c.moveToNext()) {
                CardFileInfo info = new CardFileInfo(c.getString(1), c.getInt(2), (byte) c.getInt(3), c.getString(4));
                info.fileKey = c.getLong(0);
                list.add(info);
            }
        }
        return list;
    }

    /**
     * Returns the row with the highest key when several match, or null when none do.
     */
    public static CardFileInfo find(String address, int fileId) {
        List<CardFileInfo> list = query("bt_address = ? AND file_id = ?", address, String.valueOf(fileId));
        return list.isEmpty() ? null : list.get(0);
    }

    public static CardFileInfo findByKey(long fileKey) {
        List<CardFileInfo> list = query("file_key = ?", String.valueOf(fileKey));
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The files already on the phone, newest first; answers on the main thread.
     */
    public static Single<List<CardFileInfo>> loadCachedFiles() {
        return Single.fromCallable(() -> {
            List<CardFileInfo> cached = new ArrayList<>();
            for (CardFileInfo info : query(null)) {
                // Rows whose WAV is missing are only left out of the list; their table rows are
                // kept.
                if (info.getLocalFile().exists()) {
                    info.downloadState = 30;
                    cached.add(info);
                }
            }
            return cached;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The WAV on the phone: files/card_files/&lt;card serial&gt;/&lt;file id&gt;.wav.
     */
    public File getLocalFile() {
        // The file is named by fileId rather than by the card path, so a rename on the card leaves
        // the local copy where it is.
        File dir = new File(BaseApp.getContext().getFilesDir(), "card_files/" + Util.mac2Sn(btAddress));
        return new File(dir, fileId + ".wav");
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public String getDownloadStateStr() {
        // Any value outside the four listed, including the initial 0, reads as IDLE.
        switch (downloadState) {
            case 10:
                return "WAIT_DOWNLOAD";
            case 20:
                return "DOWNLOADING";
            case 30:
                return "DOWNLOADED";
            case 40:
                return "FAILED";
            default:
                return "IDLE";
        }
    }

    /**
     * Creates (and stores) the recording's conversion record once its WAV is on the phone.
     */
    public void checkRecordInfo() {
        File file = getLocalFile();
        // Calling this again after a record is linked, or before the WAV is downloaded, does
        // nothing.
        if (recordInfo != null || !file.exists()) {
            return;
        }
        // Looks the record up by the WAV's path first, so repeated objects for one file share one
        // stored record instead of creating another.
        recordInfo = SttConvertUtils.RecordInfo.findByCardLocalPath(file.getPath());
        if (recordInfo == null) {
            recordInfo = new SttConvertUtils.RecordInfo(file.getPath(), name);
            recordInfo.updateDuration(BaseApp.getContext());
            recordInfo.saveOrUpdate();
        }
    }

    /**
     * A new path on the card (after a rename); a stored file keeps it.
     */
    public CardFileInfo updateCardPath(String cardPath) {
        // An equal path skips both the re-split and the write. An unsaved object (fileKey -1)
        // changes only in memory.
        if (!cardPath.equals(this.cardPath)) {
            setCardPath(cardPath);
            if (fileKey >= 0) {
                save();
            }
        }
        return this;
    }

    public void save() {
        ContentValues values = new ContentValues();
        values.put("bt_address", btAddress);
        values.put("file_id", fileId);
        values.put("type", type);
        values.put("card_path", cardPath);
        if (fileKey >= 0) {
            db().update(DbHelper.TABLE_CARD_FILE, values, "file_key = ?", new String[]{String.valueOf(fileKey)});
        } else {
            // SQLiteDatabase.insert returns the new row id, or -1 on failure, which keeps the
            // object unsaved.
            fileKey = db().insert(DbHelper.TABLE_CARD_FILE, null, values);
        }
    }

    /**
     * Forgets the file: its row, its WAV and the .spx beside it.
     */
    public void delete() {
        // An unsaved object has no row, so only its files are removed; delete() on a file that is
        // absent just returns false.
        if (fileKey >= 0) {
            db().delete(DbHelper.TABLE_CARD_FILE, "file_key = ?", new String[]{String.valueOf(fileKey)});
        }
        File wav = getLocalFile();
        // Same hidden name CardFileWriter gives the copy, e.g. ".12.wav.spx" beside "12.wav".
        new File(wav.getParentFile(), "." + wav.getName() + ".spx").delete();
        wav.delete();
    }

    /**
     * @return how often the text occurs in the name, ignoring case (also kept in searchMatchCount)
     */
    public int searchName(String text) {
        // Reset first, so a null or empty text, or no name, leaves the count at 0.
        searchMatchCount = 0;
        if (text == null || text.isEmpty() || name == null) {
            return 0;
        }
        // Locale.ROOT keeps the case folding the same whatever the device language is.
        String lower = name.toLowerCase(Locale.ROOT);
        String query = text.toLowerCase(Locale.ROOT);
        // Stepping by i + 1 counts overlapping hits: "aa" in "aaa" is found at 0 and at 1, giving
        // 2.
        for (int i = lower.indexOf(query); i >= 0; i = lower.indexOf(query, i + 1)) {
            searchMatchCount++;
        }
        return searchMatchCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CardFileInfo)) {
            return false;
        }
        CardFileInfo other = (CardFileInfo) o;
        return fileId == other.fileId && Objects.equals(btAddress, other.btAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(btAddress, fileId);
    }

    @Override
    public String toString() {
        return "CardFileInfo{key=" + fileKey + ", id=" + fileId + ", path=" + cardPath
                + ", state=" + getDownloadStateStr() + "}";
    }
}

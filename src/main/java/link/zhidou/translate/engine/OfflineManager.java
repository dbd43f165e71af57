package link.zhidou.translate.engine;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.rxjava3.core.Single;
import link.zhidou.zdlibrary.downloader.DownloadFileTask;
import link.zhidou.zdlibrary.file.FileUtils;
import link.zhidou.zdlibrary.pref.SPUtils;

/**
 * The offline translation packs: downloads a language's pack (md5 checked, unzipped into the
 * app's files), reports every state change to its listeners, knows which packs are installed and
 * which are outdated, and deletes them.
 * The offline translation engine itself is a stand-in: activating it only records, in the
 * preferences, the engine's language and the packs it would load.
 */
public class OfflineManager implements DownloadFileTask.OnStateChangedListener {

    /**
     * The pack version the app asks for (OfflineManagerActivity); an installed older pack needs
     * an upgrade.
     */
    public static final int OFFLINE_PACK_VERSION = 3;
    public static final String PREF_OFFLINE_ENGINE_LANGUAGE = "PREF_OFFLINE_ENGINE_LANGUAGE";
    public static final String PREF_OFFLINE_ENGINE_PACKS = "PREF_OFFLINE_ENGINE_PACKS";
    private static final String OFFLINE_TYPE = "voice_trans";

    private static OfflineManager sInstance;

    private final Context mContext;
    // 按下载语言（父语言）
    private final Map<Language, DownloadFileTask> mTasks = new ConcurrentHashMap<>();
    private final List<OnOfflineStatusChangedListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mActivateAfterDownloaded;

    public interface OnOfflineStatusChangedListener {
        void onStateChanged(Language language, DownloadFileTask.State state, long contentLength, long len,
                            DownloadFileTask.Error errCode);
    }

    private OfflineManager(Context context) {
        mContext = context;
    }

    public static synchronized OfflineManager from(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new OfflineManager(app);
        }
        return sInstance;
    }

    /**
     * The kind of pack the server keeps a language's files under: every offline language here
     * has a voice-translation pack.
     */
    public static String getOfflineType(Language language) {
        return OFFLINE_TYPE;
    }

    /**
     * The language whose pack holds this language's files.
     */
    public Language getParentDownloadLanguage(Language language) {
        return language.parent != null ? language.parent : language;
    }

    public void addOnStateChangedListener(OnOfflineStatusChangedListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeOnStateChangedListener(OnOfflineStatusChangedListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Replays the state of every pack started in this run to this one listener.
     */
    public void notifyListenerOnly(OnOfflineStatusChangedListener listener) {
        for (Map.Entry<Language, DownloadFileTask> e : mTasks.entrySet()) {
            DownloadFileTask task = e.getValue();
            for (Language l : Language.values()) {
                if (getParentDownloadLanguage(l) == e.getKey()) {
                    listener.onStateChanged(l, task.getState(), -1, task.getDownloadedLength(), null);
                }
            }
        }
    }

    /**
     * Languages whose pack is installed and up to date.
     */
    public List<Language> getDownloadedLanguages() {
        List<Language> list = new ArrayList<>();
        for (Language l : Language.values()) {
            if (DownloadFileTask.checkUnzipFile(checkFile(getParentDownloadLanguage(l))) && !isOfflineFilesNeedUpgrade(l)) {
                list.add(l);
            }
        }
        return list;
    }

    /**
     * True when the language's pack is installed but older than OFFLINE_PACK_VERSION.
     */
    public boolean isOfflineFilesNeedUpgrade(Language language) {
        Language p = getParentDownloadLanguage(language);
        if (!DownloadFileTask.checkUnzipFile(checkFile(p))) {
            return false;
        }
        Properties pack = new Properties();
        try (InputStream in = new FileInputStream(new File(dir(), p.name() + "/pack.properties"))) {
            pack.load(in);
        } catch (Exception e) {
            return true;
        }
        try {
            return Integer.parseInt(pack.getProperty("version", "0").trim()) < OFFLINE_PACK_VERSION;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * Downloads the pack of a download language (see getParentDownloadLanguage) from url, or
     * backupUrl when url keeps failing, checks its md5 and unzips it.
     */
    public void startDownload(Language language, String checksum, String url, String backupUrl) {
        if (isOfflineFilesNeedUpgrade(language)) {
            // 旧版本的包重新下载
            FileUtils.delete(checkFile(language));
        }
        DownloadFileTask old = mTasks.get(language);
        if (old != null) {
            old.removeOnStateChangedListener(this);
        }
        DownloadFileTask task = newTask(language, url, checksum, backupUrl);
        mTasks.put(language, task);
        task.startDownload(this);
    }

    public void stopDownload(Language language) {
        DownloadFileTask task = mTasks.get(getParentDownloadLanguage(language));
        if (task != null) {
            task.stopDownload();
        }
    }

    /**
     * Stops the language's download and deletes its pack, installed or partial; emits true when
     * done, and the language's state becomes STATE_NONE.
     */
    public Single<Boolean> delete(Language language) {
        return Single.fromCallable(() -> {
            Language p = getParentDownloadLanguage(language);
            DownloadFileTask task = mTasks.remove(p);
            if (task != null) {
                task.removeOnStateChangedListener(this);
                task.stopDownload();
            } else {
                task = newTask(p, "", null, null);
            }
            List<File> retained = new ArrayList<>();
            for (Language l : Language.values()) {
                if (l != p && l.parent == null) {
                    retained.add(checkFile(l));
                }
            }
            for (File f : DownloadFileTask.getDeletableFiles(checkFile(p), retained.toArray(new File[0]))) {
                FileUtils.delete(f);
            }
            FileUtils.delete(new File(dir(), p.name()));
            FileUtils.delete(task.getDstFile());
            FileUtils.delete(task.getDownloadCacheFile());
            FileUtils.delete(task.getUnzipCacheFile());
            String engineLanguage = SPUtils.getString(mContext, PREF_OFFLINE_ENGINE_LANGUAGE, null);
            if (engineLanguage != null) {
                // the engine no longer loads this pack
                activateOfflineEngine(Language.valueOf(engineLanguage));
            }
            notifyListeners(p, DownloadFileTask.State.STATE_NONE, -1, 0, null);
            return true;
        });
    }

    /**
     * Stand-in engine: records the engine's language and the installed packs it loads.
     */
    public void activateOfflineEngine(Language language) {
        SPUtils.putString(mContext, PREF_OFFLINE_ENGINE_LANGUAGE, language.name());
        SPUtils.putString(mContext, PREF_OFFLINE_ENGINE_PACKS, TextUtils.join(",", getDownloadedLanguages()));
    }

    /**
     * From now on the engine is activated again whenever a pack finishes, so that it loads it.
     */
    public void activateOfflineEngineAfterDownloaded() {
        mActivateAfterDownloaded = true;
    }

    @Override
    public void onStateChanged(DownloadFileTask downloadFileTask, DownloadFileTask.State status, long fileLength,
                               long downloadedSize, DownloadFileTask.Error error) {
        for (Map.Entry<Language, DownloadFileTask> e : mTasks.entrySet()) {
            if (e.getValue() != downloadFileTask) {
                continue;
            }
            if (status == DownloadFileTask.State.STATE_FINISHED && mActivateAfterDownloaded) {
                activateOfflineEngine(Language.valueOf(SPUtils.getString(mContext, PREF_OFFLINE_ENGINE_LANGUAGE, e.getKey().name())));
            }
            notifyListeners(e.getKey(), status, fileLength, downloadedSize, error);
            return;
        }
    }

    // 同一个包的语言都收到
    private void notifyListeners(Language downloadLanguage, DownloadFileTask.State state, long contentLength, long len,
                                 DownloadFileTask.Error error) {
        for (Language l : Language.values()) {
            if (getParentDownloadLanguage(l) != downloadLanguage) {
                continue;
            }
            for (OnOfflineStatusChangedListener listener : mListeners) {
                listener.onStateChanged(l, state, contentLength, len, error);
            }
        }
    }

    private DownloadFileTask newTask(Language downloadLanguage, String url, String checksum, String backupUrl) {
        // <type>/<lang>.zip 解压到 <type>/ (包内为 <lang>/...)
        return new DownloadFileTask(url, checksum, new File(dir(), downloadLanguage.name() + ".zip"),
                dir(), checkFile(downloadLanguage), backupUrl);
    }

    private File dir() {
        return new File(mContext.getFilesDir(), "offline/" + OFFLINE_TYPE);
    }

    private File checkFile(Language downloadLanguage) {
        return new File(dir(), downloadLanguage.name() + ".check");
    }
}

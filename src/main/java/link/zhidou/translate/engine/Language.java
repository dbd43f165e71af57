package link.zhidou.translate.engine;

import link.zhidou.free.talk.R;

/**
 * The languages offered for offline translation. A language with a parent comes with its
 * parent's pack (Traditional Chinese with the Chinese one).
 */
public enum Language {
    zh_CN(R.string.lang_zh_CN, 1, null),
    zh_TW(R.string.lang_zh_TW, 3, zh_CN),
    en_US(R.string.lang_en_US, 2, null),
    ja_JP(R.string.lang_ja_JP, 4, null),
    ko_KR(R.string.lang_ko_KR, 5, null),
    fr_FR(R.string.lang_fr_FR, 6, null);

    /**
     * The language's name, a string resource.
     */
    public final int resIdDesc;
    private final int priority;
    final Language parent;

    Language(int resIdDesc, int priority, Language parent) {
        this.resIdDesc = resIdDesc;
        this.priority = priority;
        this.parent = parent;
    }

    /**
     * Lists show lower values first.
     */
    public static int getPriority(Language language) {
        return language.priority;
    }
}

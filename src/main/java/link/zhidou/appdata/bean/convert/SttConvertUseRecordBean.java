package link.zhidou.appdata.bean.convert;

import java.util.List;

/**
 * One page of the account's transcription usage; a page shorter than size is the last.
 */
public class SttConvertUseRecordBean {
    public int size;
    public List<Record> records;

    public List<Record> getRecords() {
        return records;
    }

    public int getSize() {
        return size;
    }

    public static class Record {
        public String name;
        /**
         * Seconds of audio transcribed.
         */
        public int duration;
        /**
         * Milliseconds since the epoch.
         */
        public long createTime;
    }
}

package data;

import java.util.List;

/**
 * One page of the account's conversion history, newest first; total counts every record.
 */
public class RecordPage {
    public int total;
    public List<Record> records;

    /**
     * A conversion task as the history lists it.
     */
    public static class Record {
        public String taskId;
        public String deviceTaskId;
        public String name;
        /**
         * Seconds of audio.
         */
        public int duration;
        /**
         * Milliseconds since the epoch.
         */
        public long createTime;
        /**
         * 0 converting, 1 done, 2 failed.
         */
        public int status;
    }
}

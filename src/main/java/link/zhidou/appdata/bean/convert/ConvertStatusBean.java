package link.zhidou.appdata.bean.convert;

import java.util.List;

/**
 * The state of the queried conversion tasks.
 */
public class ConvertStatusBean {
    public List<SnapshotsBean> snapshots;

    public List<SnapshotsBean> getSnapshots() {
        return snapshots;
    }

    @Override
    public String toString() {
        return "ConvertStatusBean{" + snapshots + "}";
    }

    public static class SnapshotsBean {
        public String deviceTaskId;
        public String taskId;
        /**
         * 0 converting, 1 done, 2 failed.
         */
        public int status;
        /**
         * The task's latest summary: 0 being made, 1 done, 2 failed (summaryFailCode says why).
         */
        public String summaryId;
        public int summaryStatus;
        public String summaryFailCode;

        public String getTaskId() {
            return taskId;
        }

        public int getStatus() {
            return status;
        }

        @Override
        public String toString() {
            return deviceTaskId + "/" + taskId + ":" + status;
        }
    }
}

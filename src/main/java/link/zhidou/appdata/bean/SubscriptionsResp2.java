package link.zhidou.appdata.bean;

import java.util.List;

/**
 * The account's subscriptions: the VIP level (0 none, 1 basic, 2 advanced, 3 supreme) and the
 * time left per category.
 */
public class SubscriptionsResp2 {
    public int level;
    public double leftDays;
    public List<Item> infoList;

    /**
     * True when the category's item is unlimited or still has time or days left.
     */
    public boolean isUsable(int category) {
        if (infoList == null) {
            return false;
        }
        for (Item item : infoList) {
            if (item.category == category) {
                return item.forever || item.remainingTime > 0 || item.periodicRemainingTime > 0
                        || item.durationRemainingTime > 0 || item.leftDays > 0;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "SubscriptionsResp2{level=" + level + ", leftDays=" + leftDays + ", infoList=" + infoList + "}";
    }

    public static class Item {
        public int category;
        public boolean forever;
        /**
         * Seconds left: the monthly part plus the bought duration.
         */
        public int remainingTime;
        public int periodicRemainingTime;
        public int durationRemainingTime;
        public int leftDays;

        @Override
        public String toString() {
            return "Item{" + category + (forever ? ", forever" : "") + ", " + periodicRemainingTime + "+"
                    + durationRemainingTime + "s, " + leftDays + "d}";
        }
    }
}

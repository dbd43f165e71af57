package link.zhidou.appdata.bean;

import android.text.TextUtils;

/**
 * The signed-in account as the backend hands it out; cached in the preferences by DataManager.
 */
public class LoginConfig {
    public String token;
    public UserRespVO userRespVO;

    public String getDisplayName() {
        if (userRespVO == null) {
            return "";
        }
        return TextUtils.isEmpty(userRespVO.nickName) ? userRespVO.account : userRespVO.nickName;
    }

    public static class UserRespVO {
        public String account;
        public String nickName;
        /**
         * URL of the avatar PNG.
         */
        public String avatar;
        /**
         * Serial of the card bound to the account.
         */
        public String deviceId;
    }
}

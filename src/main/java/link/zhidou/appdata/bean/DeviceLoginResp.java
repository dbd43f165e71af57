package link.zhidou.appdata.bean;

/**
 * The backend's answer to a card's own sign-in (handed to BaseSttConvertActivity's callbacks).
 */
public class DeviceLoginResp {
}

package link.zhidou.appdata.bean;

/**
 * Where an offline translation pack is downloaded from, and the md5 of its zip.
 */
public class OfflinePacksResp {
    public String checksum;
    public String url;
    public String backupUrl;

    @Override
    public String toString() {
        return "OfflinePacksResp{" + checksum + ", " + url + ", " + backupUrl + "}";
    }
}

package link.zhidou.appdata.bean;

/**
 * One purchasable package of a subscription category.
 */
public class GetPackageResp {
    public String sku;
    public String name;
    public String price;

    @Override
    public String toString() {
        return "GetPackageResp{" + sku + ", " + name + ", " + price + "}";
    }
}

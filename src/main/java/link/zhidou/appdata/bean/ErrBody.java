package link.zhidou.appdata.bean;

/**
 * The body of a backend error answer: a code the app may check and a message it may show.
 */
public class ErrBody {
    public String errCode;
    public String errMsg;

    public ErrBody() {
    }

    public ErrBody(String errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    @Override
    public String toString() {
        return "ErrBody{" + errCode + ", " + errMsg + "}";
    }
}

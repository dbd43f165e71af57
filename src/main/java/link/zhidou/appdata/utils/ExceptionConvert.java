package link.zhidou.appdata.utils;

import com.google.gson.Gson;

import java.io.IOException;

import link.zhidou.appdata.bean.ErrBody;
import okhttp3.ResponseBody;
import retrofit2.HttpException;

/**
 * Reads the ErrBody out of a backend error answer.
 */
public class ExceptionConvert {

    /**
     * Reads the error body (it can be read once); null when the answer has none.
     */
    public static ErrBody fromThrowable(HttpException e) throws IOException {
        ResponseBody body = e.response() == null ? null : e.response().errorBody();
        if (body == null) {
            return null;
        }
        return new Gson().fromJson(body.string(), ErrBody.class);
    }
}

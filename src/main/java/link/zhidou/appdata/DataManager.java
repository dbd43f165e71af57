package link.zhidou.appdata;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import data.RecordPage;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import link.zhidou.appdata.bean.GetPackageResp;
import link.zhidou.appdata.bean.LoginConfig;
import link.zhidou.appdata.bean.OfflinePacksResp;
import link.zhidou.appdata.bean.SubscriptionsResp2;
import link.zhidou.appdata.bean.convert.ConvertStatusBean;
import link.zhidou.appdata.bean.convert.SttConvertUseRecordBean;
import link.zhidou.free.talk.R;
import link.zhidou.zdlibrary.pref.SPUtils;
import link.zhidou.zdlibrary.retrofit.ApiFactory;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import retrofit2.HttpException;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The app's face of its cloud backend, and the login cache. Its Singles call the backend on the
 * io scheduler and answer on the main thread, as the screens that subscribe to them expect.
 */
public class DataManager {

    /**
     * Overrides the string resource api_base_url, e.g. to point the app at the stand-in server.
     */
    public static final String PREF_API_BASE_URL = "PREF_API_BASE_URL";
    private static final String PREF_LOGIN_CONFIG = "PREF_LOGIN_CONFIG";

    private static DataManager sInstance;

    private final Context mContext;
    private final Gson mGson = new Gson();
    private volatile SubscriptionsResp2 mSubscriptions;

    /**
     * The token of the cached login goes with every request.
     */
    private final ApiFactory.OkHttpCreator mOkHttpCreator = new ApiFactory.OkHttpCreator() {
        @Override
        public String getName() {
            return "TOKEN";
        }

        @Override
        public OkHttpClient createOkHttpClient() {
            return ApiFactory.getOkHttpClient(5000, 30000, 30000, chain -> {
                LoginConfig config = loginCache();
                if (config == null || TextUtils.isEmpty(config.token)) {
                    return chain.proceed(chain.request());
                }
                return chain.proceed(chain.request().newBuilder()
                        .header("Authorization", "Bearer " + config.token).build());
            });
        }
    };

    private DataManager(Context context) {
        mContext = context;
    }

    public static synchronized DataManager from(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new DataManager(app);
        }
        return sInstance;
    }

    public String baseUrl() {
        return SPUtils.getString(mContext, PREF_API_BASE_URL, mContext.getString(R.string.api_base_url));
    }

    /**
     * The backend's calls; ApiFactory keeps one proxy per base URL.
     */
    public Api api() {
        return ApiFactory.create(baseUrl(), Api.class, mOkHttpCreator);
    }

    public boolean isLoggedIn() {
        return loginCache() != null;
    }

    public LoginConfig loginCache() {
        String json = SPUtils.getString(mContext, PREF_LOGIN_CONFIG, null);
        return TextUtils.isEmpty(json) ? null : mGson.fromJson(json, LoginConfig.class);
    }

    /**
     * Signs in with the account's password and caches the login.
     */
    public Single<LoginConfig> login(String account, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("account", account);
        body.addProperty("password", password);
        return schedule(api().login(body).doOnSuccess(config -> {
            mSubscriptions = null;
            SPUtils.putString(mContext, PREF_LOGIN_CONFIG, mGson.toJson(config));
        }));
    }

    /**
     * Ends the session on the server; the local login is dropped whatever the server answers.
     */
    public Single<Boolean> logout() {
        return schedule(api().logout().map(o -> true).onErrorReturnItem(false).doOnSuccess(ok -> clearLogin()));
    }

    private void clearLogin() {
        mSubscriptions = null;
        SPUtils.putString(mContext, PREF_LOGIN_CONFIG, null);
    }

    /**
     * Refreshes the cached user info; false (and logged out) when the server no longer knows the
     * token.
     */
    public Single<Boolean> loginInfo() {
        return schedule(api().userInfo().map(user -> {
            LoginConfig config = loginCache();
            if (config == null) {
                return false;
            }
            config.userRespVO = user;
            SPUtils.putString(mContext, PREF_LOGIN_CONFIG, mGson.toJson(config));
            return true;
        }).onErrorResumeNext(e -> {
            if (e instanceof HttpException && ((HttpException) e).code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                clearLogin();
                return Single.just(false);
            }
            return Single.error(e);
        }));
    }

    public Single<SubscriptionsResp2> subscriptions2() {
        return schedule(api().subscriptions().doOnSuccess(resp -> mSubscriptions = resp));
    }

    /**
     * The last answer of subscriptions2(), null before the first.
     */
    public SubscriptionsResp2 cachedSubscriptions2() {
        return mSubscriptions;
    }

    /**
     * @param period 0 the monthly packages, 2 the yearly ones
     */
    public Single<List<GetPackageResp>> subscriptionPkgsD(int category, int period) {
        return schedule(api().packages(category, period));
    }

    public Single<OfflinePacksResp> offlinePacks(String type, String langName, int version) {
        return schedule(api().offlinePacks(type, langName, version));
    }

    /**
     * Transcription usage, newest first; page starts at 1, the dates (yyyy-MM-dd) may be empty.
     */
    public Single<SttConvertUseRecordBean> getSttConvertUse(String startDate, String endDate, int page) {
        return schedule(api().convertUse(startDate, endDate, page));
    }

    private static <T> Single<T> schedule(Single<T> single) {
        return single.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The subscription categories; the server uses the same numbers.
     */
    public enum SubscriptionType {
        OFFLINE(1), ONLINE(2), SYNC(3), CALL(4), TRANS_SUBSCRIBE(5), CONVERT(6), RT(7);

        public final int category;

        SubscriptionType(int category) {
            this.category = category;
        }
    }

    /**
     * What an update of a conversion task changes.
     */
    public enum UpdatePurpose {
        MODIFY_RESULT, MODIFY_SUMMARY, RENAME
    }

    public interface Api {
        @POST("api/login")
        Single<LoginConfig> login(@Body JsonObject body);

        @POST("api/logout")
        Single<JsonObject> logout();

        @GET("api/user/info")
        Single<LoginConfig.UserRespVO> userInfo();

        @GET("api/subscriptions")
        Single<SubscriptionsResp2> subscriptions();

        @GET("api/packages")
        Single<List<GetPackageResp>> packages(@Query("category") int category, @Query("period") int period);

        @GET("api/offline/packs")
        Single<OfflinePacksResp> offlinePacks(@Query("type") String type, @Query("lang") String lang,
                @Query("version") int version);

        @GET("api/convert/use")
        Single<SttConvertUseRecordBean> convertUse(@Query("start") String start, @Query("end") String end,
                @Query("page") int page);

        /**
         * The WAV as the raw body; answers {fileId}.
         */
        @POST("api/convert/upload")
        Single<JsonObject> upload(@Query("name") String name, @Body RequestBody wav);

        /**
         * {fileId, deviceTaskId, name}; answers {taskId, status}.
         */
        @POST("api/convert/submit")
        Single<JsonObject> submit(@Body JsonObject body);

        @POST("api/convert/status")
        Single<ConvertStatusBean> status(@Body Map<String, List<String>> ids);

        /**
         * The transcript (ConvertFileContentBean's JSON) of a finished task.
         */
        @GET("api/convert/result")
        Single<JsonObject> result(@Query("taskId") String taskId);

        /**
         * {taskId, purpose, content}.
         */
        @POST("api/convert/update")
        Single<JsonObject> update(@Body JsonObject body);

        /**
         * A summary: {summaryId, summaryStatus, summaryFailCode, text (markdown)}.
         */
        @GET("api/convert/summary")
        Single<JsonObject> summary(@Query("summaryId") String summaryId);

        /**
         * {taskId}: summarises the task again; answers {summaryId}.
         */
        @POST("api/convert/summary")
        Single<JsonObject> reSummary(@Body JsonObject body);

        @GET("api/convert/history")
        Single<RecordPage> history(@Query("page") int page);

        /**
         * {taskIds}; answers {deleted}.
         */
        @POST("api/convert/history/delete")
        Single<JsonObject> deleteHistory(@Body JsonObject body);

        /**
         * The summary templates: [{id, name}].
         */
        @GET("api/convert/templates")
        Single<List<JsonObject>> templates();

        /**
         * One template: {id, name, markdown}.
         */
        @GET("api/convert/template")
        Single<JsonObject> template(@Query("id") String id);
    }
}

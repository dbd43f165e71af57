/*
 * Builds Retrofit service proxies that use RxJava 3 call adapters and Gson conversion, caching
 * each proxy and its Retrofit instance in static maps for reuse. Both create overloads go through
 * the synchronized three-argument form, which keys both caches by the hash of base URL, service
 * class name and creator name. clear empties both maps, so later calls rebuild.
 */
package link.zhidou.zdlibrary.retrofit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;

import retrofit2.converter.gson.GsonConverterFactory;

import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;

public class ApiFactory {

    private static final Map<Integer, Object> sApis = new HashMap<>();
    private static final Map<Integer, Retrofit> sRetrofits = new HashMap<>();

    public static synchronized void clear() {
        sRetrofits.clear();
        sApis.clear();
    }

    public static <T> T create(String base, Class<T> service) {
        return create(base, service, getDefaultOkHttpCreator());
    }

    private static OkHttpCreator getDefaultOkHttpCreator() {
        return () -> getOkHttpClient(5000, 5000, 5000);
    }

    /**
     * Timeouts are in milliseconds; a null interceptor array is accepted, and interceptors are
     * added in the order given.
     */
    public static OkHttpClient getOkHttpClient(long connect, long read, long write,
            Interceptor... interceptors) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(connect, TimeUnit.MILLISECONDS);
        builder.readTimeout(read, TimeUnit.MILLISECONDS);
        builder.writeTimeout(write, TimeUnit.MILLISECONDS);
        if (interceptors != null) {
            for (Interceptor interceptor : interceptors) {
                builder.addInterceptor(interceptor);
            }
        }
        return builder.build();
    }

    public static synchronized <T> T create(String base, Class<T> service,
            OkHttpCreator okHttpCreator) {
        // The key ignores the client itself: two creators reporting the same name for the same
        // base and service share the first cached proxy, and the second creator's
        // createOkHttpClient is never called.
        int id = (base + service.getName() + okHttpCreator.getName()).hashCode();
        Object api = sApis.get(id);
        if (api == null) {
            Retrofit retrofit = sRetrofits.get(id);
            if (retrofit == null) {
                // A client is built only when no Retrofit is cached under this key.
                retrofit = new Retrofit.Builder().baseUrl(base)
                        .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(okHttpCreator.createOkHttpClient()).build();
                sRetrofits.put(id, retrofit);
            }
            api = retrofit.create(service);
            sApis.put(id, api);
        }
        return (T) api;
    }

    /**
     * getName is the only part of a creator that enters the cache key, so a creator left on
     * "DEFAULT" shares entries with the default 5000 ms creator.
     */
    public interface OkHttpCreator {
        default String getName() {
            return "DEFAULT";
        }

        OkHttpClient createOkHttpClient();
    }
}

/*
 * Checks the proxy cache of ApiFactory.create. Repeating a call with the same base URL, interface
 * and OkHttp creator returns the very same object. A different URL or a different creator gives a
 * new proxy, and clear() empties the cache. The address on port 1 is never contacted, because
 * ping() is never called and only object identity is compared.
 */
package link.zhidou.zdlibrary.retrofit;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import io.reactivex.rxjava3.core.Single;

import okhttp3.OkHttpClient;

import org.junit.Test;

import retrofit2.http.GET;

public class ApiFactoryTest {

    interface Api {
        @GET("ping")
        Single<String> ping();
    }

    @Test
    public void cachesProxyPerUrlInterfaceAndCreator() {
        // A creator other than the one the two-argument create uses, so the cache sees a different
        // creator for the same URL and interface.
        ApiFactory.OkHttpCreator other = new ApiFactory.OkHttpCreator() {
            @Override
            public String getName() {
                return "OTHER";
            }

            @Override
            public OkHttpClient createOkHttpClient() {
                return ApiFactory.getOkHttpClient(1000, 1000, 1000);
            }
        };
        Api api = ApiFactory.create("http://127.0.0.1:1/", Api.class);

        assertSame(api, ApiFactory.create("http://127.0.0.1:1/", Api.class));
        assertNotSame(api, ApiFactory.create("http://127.0.0.1:2/", Api.class));
        assertNotSame(api, ApiFactory.create("http://127.0.0.1:1/", Api.class, other));

        ApiFactory.clear();
        assertNotSame(api, ApiFactory.create("http://127.0.0.1:1/", Api.class));
    }
}

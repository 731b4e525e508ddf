/*
 * Thin synchronous OkHttp wrapper that sends GET and POST requests to a fixed base URL and returns
 * the response body as text. Each call builds a fresh client with set timeouts and blocks the
 * calling thread until the reply arrives. The body is returned whatever the HTTP status, and
 * network failures surface as `IOException`.
 */
package mobile.techglobal.trackpro.helpers;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class WebClient {

    private String _baseUrl;

    public WebClient(String address)
    {
        _baseUrl = address.toLowerCase();
        if (!_baseUrl.startsWith("http://") && !_baseUrl.startsWith("https://"))
            _baseUrl = "http://" + _baseUrl;
    }

    public String post(String url, String json, String token) throws IOException {
        OkHttpClient client = GetHttpClient();
        // The body has no media type, so the explicit Content-Type header is what the server sees.
        RequestBody body = RequestBody.create(null, json);
        Request request = new Request.Builder().header("Content-Type", "application/x-www-form-urlencoded").header("Authorization", "Bearer " + token).url(_baseUrl + "/" + url).cacheControl(CacheControl.FORCE_NETWORK).post(body).build();
        Response response = client.newCall(request).execute();
        ResponseBody responseBody = response.body();
        // `string()` reads the entire body into memory and closes it.
        return responseBody.string();
    }

     public String get(String url, String token) throws IOException {
      OkHttpClient client = GetHttpClient();
         Request request = new Request.Builder().header("Authorization", "Bearer " + token).url(_baseUrl + "/" + url).build();
        Response response = client.newCall(request).execute();
        ResponseBody responseBody = response.body();
        return responseBody.string();
    }

    /**
     * Ignores the base URL and needs a full URL that already has a query string, since the key is
     * appended with `&`.
     */
    public String callAPI(String url,String key) throws IOException {
        OkHttpClient client = GetHttpClient();
        Request request = new Request.Builder().url(url+"&key="+key).build();
        Response response = client.newCall(request).execute();
        ResponseBody responseBody = response.body();
        return responseBody.string();
    }

    /**
     * Timeouts are 30 seconds to connect and 60 to write or read. A new client per call shares no
     * connection pool between requests.
     */
    protected OkHttpClient GetHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder = builder.connectTimeout(30, TimeUnit.SECONDS);
        builder = builder.writeTimeout(60, TimeUnit.SECONDS);
        builder = builder.readTimeout(60, TimeUnit.SECONDS);
        return builder.build();
    }
}

/*
 * Static calls to device command and live-stream endpoints for the product in `app.CurrentItem`.
 * Each call builds a `WebClient` from the configured server address, on port 7000 except for
 * `GetHowenLiveStream`, and sends the app's access token as a bearer token. JSON replies are
 * parsed by Gson with the lower-camel naming strategy and a seconds-precision ISO date format.
 * `app.CurrentItem.Product` must be set before any call except `streamaxPing`, and every call
 * blocks until the HTTP reply arrives.
 */
package mobile.techglobal.trackpro.helpers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.models.ActionResult;
import mobile.techglobal.trackpro.models.LiveVideoResponse;
import mobile.techglobal.trackpro.models.Product;

public class CommandInterfaceHelper {

    /**
     * Sends a free-text command to the current device and parses the reply into an `ActionResult`.
     */
    public static ActionResult sendCommand(TrackProApplication app, String command) throws IOException {
        WebClient webClient = new WebClient(app.Settings.ServerAddress + ":7000");
        // The command is URL-encoded as UTF-8 so spaces, `&` or `=` in it cannot break the query
        // string.
        String response = webClient.get(String.format("Jimi/V1/SendCommand?uin=%s&command=%s", app.CurrentItem.Product.gp_uin, URLEncoder.encode(command, "UTF-8")), app.AccessToken);

        Type type = new TypeToken<ActionResult>() {}.getType();
        // The date pattern has no zone or fraction, so server dates must look like
        // `2020-01-31T08:05:00` to parse.
        Gson gson = new GsonBuilder().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        return gson.fromJson(response.toString(), type);
    }

    /**
     * Returns the raw response body unparsed, whatever the HTTP status.
     */
    public static String ping(TrackProApplication app) throws IOException {
        WebClient webClient = new WebClient(app.Settings.ServerAddress + ":7000");
        return webClient.get(String.format("Jimi/V1/LiveStreamPing?uin=%s", app.CurrentItem.Product.gp_uin), app.AccessToken);
    }

    /**
     * Addresses the stream by session id alone, so the current product is not needed for the
     * request.
     */
    public static String streamaxPing(TrackProApplication app, String sessionId) throws IOException {
        WebClient webClient = new WebClient(app.Settings.ServerAddress + ":7000");
        Product product = app.CurrentItem.Product;
        return webClient.get(String.format("Streamax/Ping?sessionId=%s", sessionId), app.AccessToken);
    }

    /**
     * Calls the main API host without the `:7000` port and asks for the given channel and stream
     * number.
     */
    public static LiveVideoResponse GetHowenLiveStream(TrackProApplication app, String command, int channel, int pack) throws IOException {
        WebClient webClient = new WebClient(app.Settings.ServerAddress);
        Product product = app.CurrentItem.Product;
        Date now = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String response = webClient.get(String.format("/ApiV1/Home/GetLiveStream?uin=%s&chanel=%s&stream=%s", product.gp_uin, channel, pack), app.AccessToken);
        Type type = new TypeToken<LiveVideoResponse>() {}.getType();
        Gson gson = new GsonBuilder().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        LiveVideoResponse result = gson.fromJson(response.toString(), type);
        // Marks the result successful whenever parsing returns, whatever the server's own fields
        // say.
        result.isSuccess = true;
        return result;
    }

    /**
     * Requests a live stream for one channel of the current device and returns the server's
     * `ActionResult` as parsed.
     */
    public static ActionResult GetStreamaxStream(TrackProApplication app, String command, int channel, int pack) throws IOException {
        WebClient webClient = new WebClient(app.Settings.ServerAddress + ":7000");
        String response = webClient.get(String.format("Streamax/Live?uin=%s&channel=%s", app.CurrentItem.Product.gp_uin, channel), app.AccessToken);

        Type type = new TypeToken<ActionResult>() {}.getType();
        Gson gson = new GsonBuilder().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        return gson.fromJson(response.toString(), type);
    }
}

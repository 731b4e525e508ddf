/*
 * Handles events for one WebSocket connection to the tracking server. On open it subscribes with
 * the configured username; text frames carrying a messageType are parsed and forwarded to the
 * application as position updates (type 0) or info text (type 1). The public IsOpen flag is set on
 * open and cleared on closing or failure, and the RealTimeTrackingService timer reads it to decide
 * when to reconnect.
 */
package mobile.techglobal.trackpro.services;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.models.DataItemViewModel;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

public class WebSocketConnector extends WebSocketListener {
    private TrackProApplication _app;
    private WebSocket _webSocket = null;
    private Response _response = null;

    /**
     * Boxed Boolean read from the timer thread and unboxed in comparisons, so it must never be set
     * to null.
     */
    public Boolean IsOpen = false;

    private static final int NORMAL_CLOSURE_STATUS = 1000;
    public WebSocketConnector(TrackProApplication application) {
        super();
        _app = application;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        IsOpen = true;
        _webSocket = webSocket;
        _response = response;

        // %1s only sets a minimum width of one: a name like bob is sent as is, and an empty name
        // becomes a single space.
        String send = String.format("{ command: \"viewUser\", username: \"%1s\" }", _app.Settings.Username);
        _webSocket.send(send);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        Log.d("WebSocketConnector", text);

        // A plain substring check before parsing; frames without messageType anywhere in the text
        // are ignored.
        if (!text.contains("messageType")){
            return;
        }
        else {
            try {
                JSONObject object = new JSONObject(text);
                // getInt throws if the key is missing or not numeric; the catch below prints it
                // and drops the frame.
                int type = object.getInt("messageType");
                switch (type) {
                    case 0:
                        // position message
                        _app.LastRealTimeSignal = new Date();
                        Type oneDataItemType = new TypeToken<DataItemViewModel>() {}.getType();
                        GsonBuilder builder = new GsonBuilder().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        Gson gson = builder.create();
                        DataItemViewModel vm = gson.fromJson(text, oneDataItemType);
                        // Dropped when the item or its GpsReport is missing or either coordinate
                        // is zero or below, e.g. Lat 0 or Lng -1.
                        if (vm == null || vm != null && vm.GpsReport == null || vm != null && vm.GpsReport != null && vm.GpsReport.Lat <= 0 || vm != null && vm.GpsReport != null && vm.GpsReport.Lng <= 0 ) {
                            break;
                        }
                        _app.onRealTimeMessage(vm);
                        break;
                    case 1:
                        // info message
                        String info = object.getString("message");
                        _app.onInfoMessage(info);
                        break;
                    default:
                        break;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        // Binary frames are only logged as hex.
        Log.d("WebSocketConnector", bytes.hex());
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // Answers the server's close with the normal code 1000 and marks the link closed so the
        // reconnect timer picks it up.
        webSocket.close(NORMAL_CLOSURE_STATUS, null);
        this.IsOpen = false;
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        super.onFailure(webSocket, t, response);
        // Marks the link closed after a connection or protocol failure so the timer reconnects.
        this.IsOpen = false;
    }
    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        // Leaves IsOpen as onClosing set it.
        super.onClosed(webSocket, code, reason);
    }
}

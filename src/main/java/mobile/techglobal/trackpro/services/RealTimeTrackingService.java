/*
 * Keeps a WebSocket to the tracking server open in the background. When started, it registers
 * itself on the application, waits until the application is initialized, opens a socket to the
 * first data item's server, then schedules a timer that every 20 seconds reopens the socket if the
 * WebSocketConnector reports it closed. Incoming frames are handled by WebSocketConnector;
 * outgoing text goes through sendMessageToServer. The listener and socket fields are touched by
 * the intent thread, the timer thread and outside callers.
 */
package mobile.techglobal.trackpro.services;

import android.app.IntentService;
import android.content.Intent;

import java.util.Calendar;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.models.DataItemViewModel;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

public class RealTimeTrackingService extends IntentService {

    /**
     * Holds the most recent client; each setupWebSocket call builds a new one.
     */
    private OkHttpClient _client = null;
    private WebSocket _webSocket = null;
    private WebSocketConnector _listener = null;
    private TrackProApplication _app = null;

    /**
     * Runs the reconnect task on its own thread, which keeps going after onHandleIntent returns.
     */
    Timer _timer = null;

    public RealTimeTrackingService() {
        super("RealTimeTrackingService");
    }

    public RealTimeTrackingService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        _app = (TrackProApplication)getApplication();
        // Published so other code can reach sendMessageToServer and destroyWebSocket.
        _app.RealTimeTrackingService = this;

        // Blocks this worker thread until the application is initialized; see setupWebSocket.
        setupWebSocket();
        _timer = new Timer();

        Calendar calendar  = Calendar.getInstance();
        // First check runs 20 seconds from now: started at time t, the task runs at t+20 s, t+40 s
        // and so on.
        calendar.add(Calendar.SECOND, 20);

        // A null listener means start found no data items, so no socket exists and no reconnect
        // timer is scheduled.
        if (_listener == null) {
            return;
        }
        // Reconnect every 20 seconds while the socket is closed
        _timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Locks the connector current at entry; setupWebSocket may replace the field with
                // a new connector inside this block.
                synchronized (_listener) {
                    // Reconnects only after the connector has seen a closing or a failure and the
                    // application is still initialized.
                    if (_listener.IsOpen == false && _app.Initialized == true) {
                        setupWebSocket();
                    }
                }
            }
        }, calendar.getTime(), 20 * 1000);
    }

    /**
     * Sends over the current socket; if none has been opened, the exception is caught and printed
     * and the message is lost.
     */
    public void sendMessageToServer(String message) {
        try {
            _webSocket.send(message);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void start(TrackProApplication app, OkHttpClient client) {
        Collection<DataItemViewModel> dataItems = app.DataItems.values();
        if (dataItems.isEmpty()) {
            return;
        }
        String url = String.format("ws://%s:8886",
                dataItems.iterator().next().Product.gp_server_ip);
        Request request = new Request.Builder().url(url).build();
        // A new connector per connection, so IsOpen stays false until its onOpen runs.
        _listener = new WebSocketConnector(app);
        _webSocket = client.newWebSocket(request, _listener);
    }

    public void setupWebSocket() {
        // Polls every 500 ms until the application is initialized; an interrupt is only printed
        // and the wait continues.
        while (_app.Initialized == false) {
            try {
                Thread.sleep(500);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        OkHttpClient client = new OkHttpClient();
        _client = client;
        start(_app, client);
    }

    /**
     * Only drops the references; later sends then end in the caught exception in
     * sendMessageToServer.
     */
    public void destroyWebSocket() {
        _listener = null;
        _webSocket = null;
    }
}

/*
 * Keeps the app-wide session state for the tracking app: token, settings, current user, products,
 * per-tracker data items keyed by UIN, addresses, vehicle status and map animation contexts.
 * `initialize` runs a chain of server tasks, blocking on each, and `buildApplicationModel` joins
 * trackers to products by UIN into `DataItems`. The vehicle status request runs without blocking
 * and fills `TrackerState` through `onGetVehicleStatusTaskCompleted`. Realtime messages update
 * stored items and record animation segments, and network callbacks either reload realtime data or
 * show a message. An activity-transition timer flags `wasInBackground` when no stop arrives within
 * two seconds.
 */
package mobile.techglobal.trackpro;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.business.GetAddressesTask;
import mobile.techglobal.trackpro.business.GetAdvertiseTask;
import mobile.techglobal.trackpro.business.GetCurrentUserInfoTask;
import mobile.techglobal.trackpro.business.GetLastTrackersPositionTask;
import mobile.techglobal.trackpro.business.GetProductsByCurrentUserTask;
import mobile.techglobal.trackpro.business.GetServerNotificationTask;
import mobile.techglobal.trackpro.business.GetVehicleStatusTask;
import mobile.techglobal.trackpro.business.GetVehicleStatusTaskComplete;
import mobile.techglobal.trackpro.configuration.Settings;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.models.Advertise;
import mobile.techglobal.trackpro.models.AnimationContext;
import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.LiveStream;
import mobile.techglobal.trackpro.models.Product;
import mobile.techglobal.trackpro.models.ServerNotification;
import mobile.techglobal.trackpro.models.User;
import mobile.techglobal.trackpro.models.VehicleStatus;
import mobile.techglobal.trackpro.network.NetworkChangeReceiver;
import mobile.techglobal.trackpro.services.RealTimeTrackingService;

public class TrackProApplication extends Application implements GetVehicleStatusTaskComplete {
    /**
     * Listener that gets every info message and is handed to `reloadRealtime` when the network
     * comes back; it may be null.
     */
    public AsyncTaskComplete Task;
    public Settings Settings;

    public String AccessToken = "";
    public final String SettingsKey = "Settings";
    public final String LastAccountKey = "LastAccountKey";
    public String NotificationToken = "";
    public List<Product> Products = new ArrayList<>();
    /**
     * Keyed by tracker UIN and replaced by a new map on every model build, so observers added to
     * items of an earlier map do not carry over.
     */
    public HashMap<String, DataItemViewModel> DataItems = new HashMap<>();
    public HashMap<String, String> Addesses = new HashMap<>();
    /**
     * Null until a vehicle status task completes; `reInitialize` sets it back to null before
     * requesting fresh status.
     */
    public HashMap<String, VehicleStatus> TrackerState = null;
    public User CurrentUser = null;
    public String SelectedUsername = "";
    public RealTimeTrackingService RealTimeTrackingService = null;
    public DataItemViewModel CurrentItem = null;
    public boolean Initialized = false;
    public ServerNotification ServerNotification = null;
    public Advertise Advertise = null;

    public List<LiveStream> LiveStreams = new ArrayList<>();
    public boolean HasNewlyActivatedDevice = false;

    /**
     * At most one context per tracker UIN; a newer realtime message overwrites the earlier
     * segment.
     */
    public HashMap<String, AnimationContext> AnimationContexts = new HashMap<>();
    /**
     * Set in `onCreate`; the reload thread in `reloadRealtime` reaches the service and session
     * fields through it.
     */
    private static TrackProApplication _app;
    public Date LastRealTimeSignal = new Date();

    public void onCreate() {
        super.onCreate();
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LEGACY,null);
        Foreground.init(this);
        _app = this;
        // At targetSdk 34 a manifest receiver gets no CONNECTIVITY_ACTION, so it is registered here.
        registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Each `get()` blocks the calling thread until its task ends, and task exceptions propagate to
     * the caller. The user must be fetched first because the later requests need its `gu_userid`.
     * A notice of type 1 shows a toast and builds an empty model without loading products or
     * status. Any other notice is stored and the full load continues. Addresses and advertise are
     * loaded in both cases.
     */
    public void initialize(Settings settings, String accessToken) throws ExecutionException, InterruptedException {
        AnimationContexts = new HashMap<>();
        this.AccessToken = accessToken;
        this.Settings = settings;
        CurrentUser = new GetCurrentUserInfoTask(this, settings.ServerAddress, accessToken).execute().get();
        ServerNotification serverNotification = new GetServerNotificationTask(this, null, CurrentUser.gu_userid).execute().get();
        if (serverNotification.hasNotification &&  serverNotification.noticeType == 1) {
            Toast.makeText(getApplicationContext(), serverNotification.notification, Toast.LENGTH_LONG).show();
            Products = new ArrayList<>();
            buildApplicationModel(CurrentUser, Products, new ArrayList<DataItemViewModel>());
            this.ServerNotification = serverNotification;
        }
        else {
            if (serverNotification.hasNotification)
                this.ServerNotification = serverNotification;
            Products = new GetProductsByCurrentUserTask(this, null).execute().get();
            List<DataItemViewModel> dataItems = new GetLastTrackersPositionTask(this, settings.ServerAddress, accessToken).execute().get();
            buildApplicationModel(CurrentUser, Products, dataItems);

            new GetVehicleStatusTask(this, CurrentUser.gu_userid, this).execute();
        }
        Initialized = true;
        ActivitySwitchUser.clearCache();

        Addesses = new GetAddressesTask(this,null,CurrentUser.gu_userid).execute().get();
        Advertise = (Advertise) new GetAdvertiseTask(this, null, CurrentUser.gu_userid).execute().get();
    }

    /**
     * Rebuilds from lists the caller already has instead of fetching. If `dataItems` is empty, the
     * previous `CurrentItem` is kept.
     */
    public  void reInitialize(ArrayList<Product> products, ArrayList<DataItemViewModel> dataItems){
        AnimationContexts = new HashMap<>();
        buildApplicationModel(CurrentUser, products, dataItems);
        if (dataItems.size() > 0)
            CurrentItem = dataItems.get(0);
        TrackerState = null;

        new GetVehicleStatusTask(this, CurrentUser.gu_userid, this).execute();
        Initialized = true;
    }
    /**
     * The notice check runs on the calling thread. A type 1 notice only shows a toast, and the
     * listener is never called. Otherwise a background thread does the reload and calls the
     * listener with true. Any exception there, including a null listener after the data is
     * rebuilt, is only printed.
     */
    public void reloadRealtime(final AsyncTaskComplete listener){
            try {
                ServerNotification serverNotification = new GetServerNotificationTask(this, null, CurrentUser.gu_userid).execute().get();
                if (serverNotification.hasNotification && serverNotification.noticeType == 1){
                    Toast.makeText(getBaseContext(), serverNotification.notification, Toast.LENGTH_LONG).show();
                }
                else
                {

                    new Thread() {
                        public void run() {
                            try {

                                // The socket is torn down and set up again before the data is
                                // fetched.
                                _app.RealTimeTrackingService.destroyWebSocket();
                                _app.RealTimeTrackingService.setupWebSocket();

                                GetData();
                                listener.onTaskCompleted(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            interrupt();
                        }

                        private void GetData() throws ExecutionException, InterruptedException {
                            Products = new GetProductsByCurrentUserTask(_app, null).execute().get();
                            List<DataItemViewModel> dataItems = new GetLastTrackersPositionTask(_app, _app.Settings.ServerAddress, _app.AccessToken).execute().get();
                            buildApplicationModel(CurrentUser, Products, dataItems);
                            Initialized = true;
                        }
                    }.start();
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }

    }

    /**
     * `FLAG_ACTIVITY_NEW_TASK` is required because the activity is started from the Application
     * context, not from an activity. `CLEAR_TOP` removes activities above an existing
     * `StartActivity`.
     */
    public void ReInitialize()
    {
        Intent startActivity = new Intent(this, StartActivity.class);
        startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startActivity);
    }

    /**
     * Resets to an empty signed-out session with an empty `DataItems` map; it leaves `Initialized`
     * and `ServerNotification` unchanged.
     */
    public void defaultInitialize() {
        AccessToken = "";
        Settings = new Settings("", "", "", false);
        CurrentUser = new User();
        Products = new ArrayList<>();
        SelectedUsername = "";
        List<DataItemViewModel> dataItems = new ArrayList<>();
        buildApplicationModel(CurrentUser, Products, dataItems);
    }

    /**
     * Covers only the items in the current map; a later model build creates items without this
     * observer.
     */
    public void registerObserver(Observer observer) {
        if(DataItems == null) return;
        for (DataItemViewModel dataItem : DataItems.values())
            dataItem.addObserver(observer);
    }
    public void registerObserverOneItem(Observer observer, DataItemViewModel dataItem) {
        if(DataItems == null || dataItem == null || observer == null) return;
        dataItem.addObserver(observer);
    }
    public void deleteObserver(Observer observer, DataItemViewModel dataItem) {
        if(DataItems == null || dataItem == null) return;
        dataItem.deleteObserver(observer);
    }

    /**
     * Reports that are missing or have a zero latitude or longitude are dropped, and so is a UIN
     * with no stored item. The stored item is found by the report's UIN, while the animation
     * context is stored under the tracker's UIN.
     */
    public void onRealTimeMessage(DataItemViewModel dataItem) {
        if (
                dataItem.GpsReport == null ||
                        dataItem.GpsReport.Lat == 0 ||
                        dataItem.GpsReport.Lng == 0) {
            return;
        }

        DataItemViewModel oldDataItem = DataItems.get(dataItem.GpsReport.Uin);
        if (oldDataItem != null) {
            // incoming GPS time is shifted by seven hours before comparing with the stored report
            Calendar cal = Calendar.getInstance();
            cal.setTime(dataItem.GpsReport.GpsTime);
            // For example, an incoming time of 03:00:05 becomes 10:00:05 before it is compared
            // with the stored time.
            cal.add(Calendar.HOUR_OF_DAY, 7);

            long duration = CommonHelper.getDateDiff(oldDataItem.GpsReport.GpsTime, cal.getTime(), TimeUnit.MILLISECONDS);
            AnimationContexts.put(
                    dataItem.Tracker.Uin, new AnimationContext(
                            dataItem,
                            new LatLng(oldDataItem.GpsReport.Lat, oldDataItem.GpsReport.Lng),
                            new LatLng(dataItem.GpsReport.Lat, dataItem.GpsReport.Lng),
                            duration));
            // The stored report is replaced only after the animation context is built, because
            // that context needs the old position as its start.
            oldDataItem.updateGpsReport(dataItem.GpsReport);
        }
    }

    /**
     * The listener runs on the calling thread. The toast is posted to the main looper, so this
     * method can be called from background threads such as the realtime service's.
     */
    public void onInfoMessage(String message){
        if(Task != null) {
            Task.onTaskCompleted(message);
        }
        final Context context = getApplicationContext();
        final String msg = message;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context,msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Products are indexed by `gp_uin`. A tracker with no matching product gets a null `Product`,
     * and when two items share a UIN the later one wins.
     */
    private void buildApplicationModel(User user, List<Product> products, List<DataItemViewModel> dataItems) {
        HashMap<String, Product> productMap = new HashMap<>();
        for (Product p : products)
            productMap.put(p.gp_uin, p);

        this.DataItems = new HashMap<>();
        for (DataItemViewModel item : dataItems) {
            item.Product = productMap.get(item.Tracker.Uin);
            DataItems.put(item.Tracker.Uin, item);
        }
    }

    /**
     * The timer and task are recreated on each start and cancelled on stop.
     */
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    public boolean wasInBackground;
    /**
     * If no stop arrives within this many milliseconds after a start, the app is treated as having
     * gone to the background.
     */
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    /**
     * If `stopActivityTransitionTimer` is not called within 2000 ms, the task sets
     * `wasInBackground` on the timer's own thread.
     */
    public void startActivityTransitionTimer() {
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                TrackProApplication.this.wasInBackground = true;
            }
        };

        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Cancels any pending flag and clears `wasInBackground`; it can be called safely before any
     * start.
     */
    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }

        this.wasInBackground = false;
    }

    /**
     * Replaces the whole status map with the task's result; when two entries share a UIN, the last
     * one in the list wins.
     */
    public void onGetVehicleStatusTaskCompleted(Object o) {
        ArrayList<VehicleStatus> res = (ArrayList<VehicleStatus>) o;
        TrackerState = new HashMap<>();
        for (VehicleStatus item : res) {
            TrackerState.put(item.Uin, item);
        }
    }

    /**
     * Once a session is loaded and the realtime service runs, reloads the realtime data as the
     * map's reload button does.
     */
    public void onNetworkConnected() {
        if (Initialized && RealTimeTrackingService != null)
            reloadRealtime(Task);
    }

    /**
     * Shows only a notice; no session state is changed when the connection drops.
     */
    public void onNetworkDisconnected() {
        Toast.makeText(this, Constants.NoNetworkMessage, Toast.LENGTH_LONG).show();
    }
}

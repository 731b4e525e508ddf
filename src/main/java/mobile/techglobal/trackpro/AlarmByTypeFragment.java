/*
 * Shows one category of alarms for a user in a pull-to-refresh list, and all instances share one
 * static map from category code to warnings. onResume reads the category from the fragment's
 * arguments and decides whether a fetch is needed. fetchData calls the web API on an io thread and
 * parses the JSON with Gson. On the main thread it then swaps in a new map, redraws the list and
 * asks the owning AlarmsFragment to update its tab counts. A static loading flag lets sibling
 * instances wait for a fetch already under way instead of starting their own.
 */
package mobile.techglobal.trackpro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobile.techglobal.trackpro.constant.AlarmCategory;
import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.AlarmSummary;
import mobile.techglobal.trackpro.models.Warning;

import org.jsoup.helper.StringUtil;

public class AlarmByTypeFragment extends Fragment {

    /**
     * Shared by every instance and read by AlarmsFragment when it builds its tabs. It is keyed by
     * the AlarmCategory codes, and each key starts with an empty list so counts read zero before
     * the first fetch.
     */
    public static HashMap<Integer, List<Warning>> alarmSummary = new HashMap<Integer, List<Warning>>(){{
        put(AlarmCategory.System.code, new ArrayList<Warning>());
        put(AlarmCategory.Device.code, new ArrayList<Warning>());
        put(AlarmCategory.Importance.code, new ArrayList<Warning>());
    }};
    /**
     * The user id the shared map was last fetched for. It is static so the three category
     * instances agree on whether a fetch is needed; an empty value means nothing has been fetched
     * yet.
     */
    public static String currentUserId;
    private TrackProApplication _app;
    private MyArrayAdapterAlarm _adapter;
    private AlarmsFragment _alarmsFm;
    private View _rootView;
    private ListView _alarmLv;
    private SwipeRefreshLayout _pullToRefresh;

    /**
     * The category code this instance shows, read from the "category" argument in onResume; it is
     * 0 until then.
     */
    private int _category = 0;
    /**
     * Leaves _alarmsFm unset, while the header calls in onResume and onNext use it, so instances
     * that show data are built through the constructor below.
     */
    public AlarmByTypeFragment(){
    }

    /**
     * Each new instance resets the shared user id and map, so the next onResume sees an empty
     * currentUserId and starts a fresh fetch; AlarmsFragment builds three of these in a row, each
     * resetting the same statics.
     */
    public AlarmByTypeFragment(AlarmsFragment alarmsFragment){
        _alarmsFm = alarmsFragment;
        currentUserId = "";
        alarmSummary = new HashMap<Integer, List<Warning>>(){{
            put(AlarmCategory.System.code, new ArrayList<Warning>());
            put(AlarmCategory.Device.code, new ArrayList<Warning>());
            put(AlarmCategory.Importance.code, new ArrayList<Warning>());
        }};
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        _rootView = inflater.inflate(R.layout.alarm_by_type_fragment, container, false);
        // The application object carries the current user, selected username, server address and
        // access token used by onResume and fetchData.
        _app = (TrackProApplication)getActivity().getApplication();
        _alarmLv = (ListView) _rootView.findViewById(R.id.alarm_lv);
        _pullToRefresh = (SwipeRefreshLayout)_rootView.findViewById(R.id.pullToRefresh);
        // A pull re-runs the fetch for whatever user currentUserId holds, even if that user is
        // unchanged.
        _pullToRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshData();
                    }
                }
        );

        return _rootView;
    }

    private void refreshData(){
        fetchData();
    }

    private void fetchData(){
        // The subscribe callback runs on an io thread (see subscribeOn below). A failed request or
        // parse is caught, leaving the blank AlarmSummary built first, which onNext then ignores.
        Observable<AlarmSummary> observable = Observable.create(new ObservableOnSubscribe<AlarmSummary>() {
            @Override
            public void subscribe(ObservableEmitter<AlarmSummary> emitter) throws Exception {
                AlarmSummary result = new AlarmSummary();
                try {
                    // Uses currentUserId when it is set, for example to a selected username;
                    // otherwise it uses the logged-in user's id.
                    String path = String.format("apiv1/home/GetAlarmsByUserV2?username=%s", StringUtil.isBlank(currentUserId)? _app.CurrentUser.gu_userid : currentUserId);
                    WebClient webClient = new WebClient(_app.Settings.ServerAddress);
                    String responseData = webClient.get(path, _app.AccessToken);
                    // TypeToken gives Gson the target type, the naming strategy maps JSON keys to
                    // the model's field names, and dates are parsed with the given pattern, which
                    // has no zone.
                    Type type = new TypeToken<AlarmSummary>(){}.getType();
                    // Convert JSON data to an AlarmSummary object
                    result = new GsonBuilder().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(responseData, type);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                // Emitted after the try, so a caught failure still reaches onNext, which resets
                // the spinner and the loading flag.
                emitter.onNext(result);
                emitter.onComplete();
            }
        });
        // Delivered on the main thread via observeOn. Both callbacks below clear the spinner and
        // the shared loading flag, which lets waiting instances stop polling.
        DisposableObserver<AlarmSummary> observer = new DisposableObserver<AlarmSummary>() {
            @Override
            public void onComplete() { }
            @Override
            public void onError(Throwable e) {
                _loading = false;
                _pullToRefresh.setRefreshing(false);
            }
            @Override
            public void onNext(AlarmSummary data) {
                // A failed fetch's empty AlarmSummary has no lists and, like null, counts as no
                // answer: the previous map stays in place. So it does when the user has left the
                // screen (no activity to show it in).
                if(data != null && data.system != null && data.device != null && data.importance != null && getActivity() != null) {
                    // The whole map is replaced with the response's own lists.
                    alarmSummary = new HashMap<>();
                    alarmSummary.put(AlarmCategory.System.code, data.system);
                    alarmSummary.put(AlarmCategory.Device.code, data.device);
                    alarmSummary.put(AlarmCategory.Importance.code, data.importance);

                    // Only this instance's category is redrawn here; sibling instances pick up the
                    // new map in their own onResume.
                    loadListView(_category);

                    _alarmsFm.updateHeader(alarmSummary);
                }
                _pullToRefresh.setRefreshing(false);
                _loading = false;
            }
        };
        // subscribeOn moves the network call to the io scheduler whatever its position in the
        // chain, while observeOn delivers results on the main thread.
        observable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(observer);
    }

    /**
     * Static so every instance sees a fetch started by any one of them. onResume sets it before
     * calling refreshData, and only the observer clears it.
     */
    private static boolean _loading = false;

    @Override
    public void onResume() {
        super.onResume();
        // AlarmsFragment sets this argument. Without arguments getArguments returns null and this
        // line throws.
        _category = getArguments().getInt("category");

        // Fetch when the logged-in user's data is not loaded while no user is selected, or when a
        // different user was selected. Otherwise reuse the shared data, waiting for a fetch
        // already in flight.
        if(StringUtil.isBlank(_app.SelectedUsername) && (StringUtil.isBlank(currentUserId) || !currentUserId.equals(_app.CurrentUser.gu_userid))){
            // Example: with no selected user, a logged-in id "u1" and an empty currentUserId, a
            // fetch starts. When the next tab resumes, currentUserId already equals "u1", so that
            // tab falls through to the later branches.
            currentUserId = _app.CurrentUser.gu_userid;
            _loading = true;
            _pullToRefresh.setRefreshing(true);
            refreshData();
        }else if(!StringUtil.isBlank(_app.SelectedUsername) && !_app.SelectedUsername.equals(currentUserId)){
            currentUserId = _app.SelectedUsername;
            _loading = true;
            _pullToRefresh.setRefreshing(true);
            refreshData();
        } else if(!_loading){
            loadListView(_category);
            _alarmsFm.updateHeader(alarmSummary);
        }else{
            // Wait for the running fetch to finish, then show its data
            Thread thread = new Thread();
            // A background thread polls the static flag every 50 ms and keeps polling until the
            // observer clears it.
            new Thread(()->{
                while (_loading){
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // A user who has left the screen took the activity with them: nothing to show.
                FragmentActivity activity = getActivity();
                // Views may only be touched on the main thread, so the redraw is posted there from
                // this background thread.
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadListView(_category);
                        _alarmsFm.updateHeader(alarmSummary);
                    }
                });

                thread.interrupt();
            }).start();
        }
    }

    /**
     * Builds the list for one category. idx records the position of each warning whose dd/MM/yyyy
     * date differs from the one before it, so the adapter can mark where each day begins. Example:
     * dates 1/3, 1/3, 2/3 give idx [0, 2]. Does nothing if the map or the category's entry is
     * null.
     */
    private void loadListView(int category){
        if(alarmSummary != null && alarmSummary.get(category) != null) {
            ArrayList<Integer> idx = new ArrayList<>();
            String previousDate = "";
            int i = 0;

            ArrayList<Warning> alarmViewModels = new ArrayList<>();
            for (Warning warning : alarmSummary.get(category)) {

                // Compares by calendar day in the default time zone. Warnings on the same day that
                // are not adjacent each start a new group.
                String currentDate = new SimpleDateFormat("dd/MM/yyyy").format(warning.Time);
                if(!currentDate.equalsIgnoreCase(previousDate)){
                    idx.add(i);
                    previousDate = currentDate;
                }

                alarmViewModels.add(warning);
                i++;
            }

            // A fresh adapter replaces the old one on every load, built from this fragment's
            // activity.
            _adapter = new MyArrayAdapterAlarm(getActivity(), R.layout.custom_item_alarm_layout, alarmViewModels, idx);
            _alarmLv.setAdapter(_adapter);
        }
    }
}

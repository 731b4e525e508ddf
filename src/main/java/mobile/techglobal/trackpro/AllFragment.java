/*
 * Shows vehicle states for one status category in a pull-to-refresh list. fetchData downloads a
 * state summary on an IO thread, then on the main thread keeps only vehicles found in the app's
 * Products and stores each status list in the static stateSummary. It adds an Any list that joins
 * all the status lists, redraws this fragment's list and header, and then fetches addresses for
 * the rows. Every instance shares stateSummary, currentUserId and the static _loading flag, so a
 * fragment resumed during another one's fetch waits for it to finish. onCreateView must run before
 * onResume, since it sets _app, the list view and the refresh layout that the later methods use.
 */
package mobile.techglobal.trackpro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobile.techglobal.trackpro.constant.VehicleStatus;
import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.ProductState;
import mobile.techglobal.trackpro.models.ProductStateSummary;

import org.jsoup.helper.StringUtil;

public class AllFragment extends FragmentBase {

    private TrackProApplication _app;
    private SwipeRefreshLayout _pullToRefresh;
    /**
     * Replaced on every loadListView call; updateAddress notifies whichever adapter is current.
     */
    public  ProductStateArrayAdapter _adapter = null;
    /**
     * Static, so shared by all instances: set true in onResume when a fetch starts and cleared by
     * the fetch observer's onNext or onError.
     */
    private static boolean _loading = false;
    private static Object _lock = new Object();
    private ListView _lvproduct = null;
    /**
     * Status code read from the "type" argument in onResume and used as the key into stateSummary.
     */
    private int _fmType = 0;
    private ListFragment _listFm;

    /**
     * Starts with an empty list for each status code, so loadListView finds a list for any type
     * before the first fetch.
     */
    public static HashMap<Integer, List<ProductState>> stateSummary = new HashMap<Integer, List<ProductState>>()
    {{
        put(VehicleStatus.Any.code, new ArrayList<>());
        put(VehicleStatus.Moving.code, new ArrayList<>());
        put(VehicleStatus.Staying.code, new ArrayList<>());
        put(VehicleStatus.NoSignal.code, new ArrayList<>());
        put(VehicleStatus.NoGps.code, new ArrayList<>());
        put(VehicleStatus.NotActivated.code, new ArrayList<>());
        put(VehicleStatus.Expired.code, new ArrayList<>());
    }};

    /**
     * User whose data stateSummary holds; when blank, the request URLs use the logged-in user's id
     * instead.
     */
    public static String currentUserId;

    public AllFragment(){}

    /**
     * Resets the shared user and summary, so the next onResume always fetches again. For example,
     * with no selected user, a blank currentUserId takes onResume's first branch.
     */
    public AllFragment(ListFragment listFm) {
        _listFm = listFm;
        currentUserId = "";
        stateSummary = new HashMap<Integer, List<ProductState>>()
        {{
            put(VehicleStatus.Any.code, new ArrayList<>());
            put(VehicleStatus.Moving.code, new ArrayList<>());
            put(VehicleStatus.Staying.code, new ArrayList<>());
            put(VehicleStatus.NoSignal.code, new ArrayList<>());
            put(VehicleStatus.NoGps.code, new ArrayList<>());
            put(VehicleStatus.NotActivated.code, new ArrayList<>());
            put(VehicleStatus.Expired.code, new ArrayList<>());
        }};
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.all_fragment, container, false);

        // Needs the fragment attached to an activity; the cast assumes the application object is a
        // TrackProApplication.
        _app = (TrackProApplication)getActivity().getApplication();
        _lvproduct = v.findViewById(R.id.lv_products);
        _pullToRefresh = (SwipeRefreshLayout)v.findViewById(R.id.pullToRefresh);
        // A pull gesture starts a fresh fetch; the refresh indicator is switched off later by the
        // fetch observer.
        _pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        return v;
    }

    private void refreshData(){
        fetchData();
    }

    private void fetchData(){
        // If anything fails, the empty ProductStateSummary created first is still emitted, so the
        // observer always gets onNext. onNext treats that empty summary, whose lists are null, as
        // no answer.
        Observable<ProductStateSummary> fetchObservable = Observable.create(emitter -> {
            ProductStateSummary result = new ProductStateSummary();
            try {
                // The username parameter is currentUserId, or the logged-in user's id when
                // currentUserId is blank.
                String getUrl = String.format("apiv1/home/GetVehicleState?username=%s",
                                (StringUtil.isBlank(currentUserId))
                                        ? _app.CurrentUser.gu_userid
                                        :currentUserId);
                // A GET with the access token; the body is JSON for a ProductStateSummary.
                String response = new WebClient(_app.Settings.ServerAddress)
                        .get(getUrl, _app.AccessToken);

                Type itemType = new TypeToken<ProductStateSummary>() {}.getType();
                // The date format has no time zone, so dates are read in the device's default
                // zone.
                Gson gson = new GsonBuilder()
                        .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        .create();

                // Any network or parse exception is caught below, leaving result as the empty
                // summary created above.
                result = gson.fromJson(response, itemType);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            emitter.onNext(result);
            emitter.onComplete();
        });

        Observer<ProductStateSummary> fetchObserver = new DisposableObserver<ProductStateSummary>() {
            @Override
            public void onNext(ProductStateSummary newList) {
                // This is skipped when there is no answer (a failed fetch's empty summary), the
                // user has no products or has left the screen (no activity to show it in). The
                // previous stateSummary then stays in place.
                if(newList != null && newList.moving != null && newList.staying != null && newList.noSignal != null
                        && newList.noGps != null && newList.notActivated != null && newList.expired != null
                        && !_app.Products.isEmpty() && getActivity() != null) {
                    // Builds a new map instead of editing the old one; Any is added last from the
                    // six filtered lists.
                    stateSummary = new HashMap<>();

                    List<ProductState> lst = new ArrayList<>();
                    for(ProductState item : newList.moving) {
                        // Keeps only items whose uin matches some product's gp_uin. For example,
                        // moving items A, B and C with products A and C give the list [A, C].
                        boolean existed = _app.Products.stream().anyMatch(p -> p.gp_uin.equals(item.uin));
                        if(existed) {
                            lst.add(item);
                        }
                    }

                    stateSummary.put(VehicleStatus.Moving.code, lst);
                    lst = new ArrayList<>();

                    for(ProductState item : newList.staying) {
                        boolean existed = _app.Products.stream().anyMatch(p -> p.gp_uin.equals(item.uin));
                        if(existed) {
                            lst.add(item);
                        }
                    }

                    stateSummary.put(VehicleStatus.Staying.code, lst);
                    lst = new ArrayList<>();
                    for(ProductState item : newList.noSignal) {
                        boolean existed = _app.Products.stream().anyMatch(p -> p.gp_uin.equals(item.uin));
                        if(existed) {
                            lst.add(item);
                        }
                    }

                    stateSummary.put(VehicleStatus.NoSignal.code, lst);
                    lst = new ArrayList<>();
                    for(ProductState item : newList.noGps) {
                        boolean existed = _app.Products.stream().anyMatch(p -> p.gp_uin.equals(item.uin));
                        if(existed) {
                            lst.add(item);
                        }
                    }

                    stateSummary.put(VehicleStatus.NoGps.code, lst);
                    lst = new ArrayList<>();
                    for(ProductState item : newList.notActivated) {
                        boolean existed = _app.Products.stream().anyMatch(p -> p.gp_uin.equals(item.uin));
                        if(existed) {
                            lst.add(item);
                        }
                    }

                    stateSummary.put(VehicleStatus.NotActivated.code, lst);
                    lst = new ArrayList<>();
                    for(ProductState item : newList.expired) {
                        boolean existed = _app.Products.stream().anyMatch(p -> p.gp_uin.equals(item.uin));
                        if(existed) {
                            lst.add(item);
                        }
                    }

                    stateSummary.put(VehicleStatus.Expired.code, lst);
                    lst = new ArrayList<>();

                    // Any joins the lists in the order Moving, Staying, NoSignal, NoGps,
                    // NotActivated, Expired. For example, counts of 2, 1, 0, 0, 0 and 1 give an
                    // Any list of 4 items.
                    for(ProductState item : stateSummary.get(VehicleStatus.Moving.code)) {
                        lst.add(item);
                    }
                    for(ProductState item : stateSummary.get(VehicleStatus.Staying.code)) {
                        lst.add(item);
                    }
                    for(ProductState item : stateSummary.get(VehicleStatus.NoSignal.code)) {
                        lst.add(item);
                    }
                    for(ProductState item : stateSummary.get(VehicleStatus.NoGps.code)) {
                        lst.add(item);
                    }
                    for(ProductState item : stateSummary.get(VehicleStatus.NotActivated.code)) {
                        lst.add(item);
                    }
                    for(ProductState item : stateSummary.get(VehicleStatus.Expired.code)) {
                        lst.add(item);
                    }

                    stateSummary.put(VehicleStatus.Any.code, lst);

                    // Addresses are fetched only after the new adapter exists, so the notify in
                    // updateAddress reaches the list now on screen.
                    loadListView(_fmType);
                    _listFm.updateHeader(stateSummary);
                    _pullToRefresh.setRefreshing(false);
                    updateAddress();
                }

                // Runs whether or not the summary was accepted, so the spinner stops and any
                // onResume waiting loop is released.
                _pullToRefresh.setRefreshing(false);
                _loading = false;
            }

            @Override
            public void onError(Throwable e) {
                // An error releases waiters and stops the spinner, as onNext does, and keeps the
                // old stateSummary.
                _loading = false;
                _pullToRefresh.setRefreshing(false);
            }

            @Override public void onComplete() {}
        };

        // subscribeOn keeps the network call off the main thread; observeOn moves the UI work in
        // the observer onto it.
        fetchObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(fetchObserver);
    }

    /**
     * Fetches a string-to-string address map for the same user and installs it as the adapter's
     * static address table.
     */
    private void updateAddress() {
        Observable<HashMap<String, String>> fetchObservable = Observable.create(emitter -> {
            HashMap<String, String> result = new HashMap<>();
            try {
                String getUrl = String.format("apiv1/home/GetDeviceAddresses?username=%s",
                        (StringUtil.isBlank(currentUserId))
                                ? _app.CurrentUser.gu_userid
                                :currentUserId);
                String response = new WebClient(_app.Settings.ServerAddress)
                        .get(getUrl, _app.AccessToken);

                Type itemType = new TypeToken<HashMap<String, String>>() {}.getType();
                Gson gson = new GsonBuilder()
                        .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        .create();

                // If the request or parsing fails, result stays an empty map, and that empty map
                // still replaces the address table.
                result = gson.fromJson(response, itemType);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            emitter.onNext(result);
            emitter.onComplete();
        });

        Observer<HashMap<String, String>> fetchObserver = new DisposableObserver<HashMap<String, String>>() {
            @Override
            public void onNext(HashMap<String, String> newList) {
                if(newList != null) {
                    // Static, so shared by all adapters; only this fragment's current adapter is
                    // told to redraw.
                    ProductStateArrayAdapter.address = newList;

                    if(_adapter != null) {
                        _adapter.notifyDataSetChanged();
                    }
                }
            }

            // Errors are ignored, and the previous address table stays.
            @Override public void onError(Throwable e) {}
            @Override public void onComplete() {}
        };

        fetchObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(fetchObserver);
    }

    /**
     * Three cases. With no selected user and the logged-in user not loaded, it loads the logged-in
     * user. If the selected user differs from the loaded one, it reloads. Otherwise it reuses
     * stateSummary and waits if a fetch is still running.
     */
    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = this.getArguments();
        // Selects which status list this fragment shows; this is also the list loadListView reads.
        _fmType = bundle.getInt("type");

        // For example, with no selected user and a blank currentUserId, the fragment fetches as
        // the logged-in user. It also refetches when the stored user is another account.
        if (StringUtil.isBlank(_app.SelectedUsername) && (StringUtil.isBlank(currentUserId) || !currentUserId.equals(_app.CurrentUser.gu_userid))) {
            currentUserId = _app.CurrentUser.gu_userid;
            _loading = true;
            _pullToRefresh.setRefreshing(true);
            refreshData();
        } else if (!StringUtil.isBlank(_app.SelectedUsername) && !_app.SelectedUsername.equals(currentUserId)) {
            currentUserId = _app.SelectedUsername;
            _loading = true;
            _pullToRefresh.setRefreshing(true);
            refreshData();
        } else {
            // Same user as before: show the shared summary immediately when no fetch is running.
            if(_loading == false) {
                loadListView(_fmType);
                _listFm.updateHeader(stateSummary);
            } else {
                // Wait for the running fetch to finish, then show the loaded summary
                Thread runner = new Thread();
                new Thread(() -> {
                    // Polls every 50 ms on a background thread until the fetch observer clears the
                    // shared flag.
                    while(_loading) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // A user who has left the screen took the activity with them: nothing to show.
                    FragmentActivity activity = getActivity();
                    if (activity != null) activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadListView(_fmType);
                            _listFm.updateHeader(stateSummary);
                        }
                    });

                    runner.interrupt();
                }).start();
            }
        }
    }

    /**
     * Filters the chosen list against _app.Products again when it is shown. If stateSummary has no
     * entry for fmType, the current adapter is left unchanged.
     */
    private void loadListView(int fmType) {
        if(stateSummary != null && stateSummary.get(fmType) != null) {
            List<ProductState> lst = new ArrayList<>();
            for(ProductState item : stateSummary.get(fmType)) {
                if(_app.Products.stream().anyMatch(p -> p.gp_uin.equals(item.uin))) {
                    lst.add(item);
                }
            }
            // A new adapter is built on each call and stored in _adapter so updateAddress can
            // notify it.
            _adapter = new ProductStateArrayAdapter(getActivity(),
                    R.layout.custom_item_layout,
                    lst);
            _lvproduct.setAdapter(_adapter);
        }
    }
}

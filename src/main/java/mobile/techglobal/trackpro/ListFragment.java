/*
 * Builds the vehicle list screen: seven status tabs backed by AllFragment pages, plus a
 * collapsible search pane over the app's products. onCreate creates the seven tab pages once, each
 * with a status code argument. onCreateView fills the pager from AllFragment.stateSummary, binds
 * the tabs to it later through a small AsyncTask, and wires the search pane. updateHeader can
 * later rewrite the tab titles with fresh counts on the UI thread. The text watcher and the item
 * click handler share _products (searchable products) and _ps (current matches), so a clicked
 * position is resolved against whichever list the adapter currently shows.
 */
package mobile.techglobal.trackpro;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import mobile.techglobal.trackpro.constant.VehicleStatus;
import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.Product;
import mobile.techglobal.trackpro.models.ProductState;

/**
 * Vehicle list screen with one tab per vehicle status and a search pane over the product list. It
 * registers itself as an observer with the application in onCreate and leaves in onDestroy.
 */
public class ListFragment extends FragmentBase implements Observer {

    private int _moving = 0, _stop = 0, _noSignal = 0;
    private TrackProApplication _app;
    private TextView  _userName;
    private ImageView _btnGoToSwitchDevice, _searchDeviceIv;
    private EditText _edtSearch;
    private TextView _tvDevicesCount;
    private LinearLayout _layoutSearchProduct, _layoutFucntions;
    private MyArrayAdapterSearchProduct _adapter;
    /**
     * Replaced in onCreate by the application's own DataItems map, which is looked up by a
     * product's gp_uin and by a tracker's Uin.
     */
    private HashMap<String, DataItemViewModel> _dataItems = new HashMap<String, DataItemViewModel>();
    private BaseActivity _base = null;
    /**
     * Products offered by the search pane: a copy of _app.Products without those whose data item
     * is missing or expired, rebuilt on each onCreateView.
     */
    private ArrayList<Product> _products = new ArrayList<>();
    /**
     * Current search matches. Once any search text has changed it is non-empty and is what the
     * list shows, so clicked positions index into it instead of _products.
     */
    private ArrayList<Product> _ps = new ArrayList<>();
    private ListView _lvSearchProduct;
    /**
     * Toggled by the search icon; false means the pane is hidden.
     */
    private boolean isSearchDevicePaneOpen =false;

    /**
     * The seven tab pages, created once in onCreate and reused whenever the view is rebuilt. Their
     * order in setupViewPager fixes the tab indices that updateHeaderUI writes to.
     */
    private AllFragment _allFm;
    private AllFragment _movingFm;
    private AllFragment _stopFm;
    private AllFragment _noSignalFm;
    private AllFragment _noGpsFm;
    private AllFragment _notActivatedFm;
    private AllFragment _expiredFm;

    private ImageView _searchProduct;

    private
        TabLayout _tabLayout;
    private
        ViewPager _viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // _base supplies the localized strings used for the tab titles and for the no-result row.
        this._base = (BaseActivity)this.getActivity();

        _app = (TrackProApplication)this.getActivity().getApplication();
        _dataItems = _app.DataItems;
        _app.registerObserver(this);

        // Each page receives its status code under the key "type"; the Any code gives the first
        // tab every vehicle.
        Bundle b = new Bundle();
        b.putInt("type", VehicleStatus.Any.code);
        _allFm = new AllFragment(this);
        _allFm.setArguments(b);

        Bundle b1 = new Bundle();
        b1.putInt("type", VehicleStatus.Moving.code);
        _movingFm = new AllFragment(this);
        _movingFm.setArguments(b1);

        Bundle b2 = new Bundle();
        b2.putInt("type", VehicleStatus.Staying.code);
        _stopFm = new AllFragment(this);
        _stopFm.setArguments(b2);

        Bundle b3 = new Bundle();
        b3.putInt("type", VehicleStatus.NoSignal.code);
        _noSignalFm = new AllFragment(this);
        _noSignalFm.setArguments(b3);

        Bundle b4 = new Bundle();
        b4.putInt("type", VehicleStatus.NoGps.code);
        _noGpsFm = new AllFragment(this);
        _noGpsFm.setArguments(b4);

        Bundle b5 = new Bundle();
        b5.putInt("type", VehicleStatus.NotActivated.code);
        _notActivatedFm = new AllFragment(this);
        _notActivatedFm.setArguments(b5);

        Bundle b6 = new Bundle();
        b6.putInt("type", VehicleStatus.Expired.code);
        _expiredFm = new AllFragment(this);
        _expiredFm.setArguments(b6);
    }

    /**
     * Callable from a background thread, since it only posts updateHeaderUI to the UI thread. The
     * fragment must still be attached, because getActivity() is dereferenced.
     */
    public void updateHeader(final HashMap<Integer, List<ProductState> > stateSummary) {
        // The Runnable to be submitted to the UI thread
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateHeaderUI(stateSummary);
            }
        });
    }

    /**
     * Tab indices 0 to 6 assume the page order set in setupViewPager. Unlike setupViewPager, each
     * count is read with get(...).size() directly, so stateSummary must hold a list for all seven
     * codes. For example, a Moving list of 3 titles the second tab with the common_run text
     * followed by " (3)".
     */
    private void updateHeaderUI(HashMap<Integer, List<ProductState> > stateSummary) {
        TabLayout TabLayout = ((TabLayout) this.getActivity().findViewById(R.id.tabs));

            TabLayout.Tab tabAll = TabLayout.getTabAt(0);
            if(tabAll != null)
                tabAll.setText(_base.getString("common_all") + " ("+stateSummary.get(VehicleStatus.Any.code).size()+")");
            TabLayout.Tab tabRun = TabLayout.getTabAt(1);
            if(tabRun != null)
                tabRun.setText(_base.getString("common_run") + " ("+stateSummary.get(VehicleStatus.Moving.code).size()+")");

            TabLayout.Tab tabStop = TabLayout.getTabAt(2);
            if(tabStop != null)
                tabStop.setText(_base.getString("common_stop") + " ("+stateSummary.get(VehicleStatus.Staying.code).size()+")");;

            TabLayout.Tab tabSignal = TabLayout.getTabAt(3);
            if(tabSignal != null)
                tabSignal.setText(_base.getString("common_nosignal_2") + " ("+stateSummary.get(VehicleStatus.NoSignal.code).size()+")");;

            TabLayout.Tab tabNoGps = TabLayout.getTabAt(4);
            if(tabNoGps != null)
                tabNoGps.setText(_base.getString("common_nogps_2") + " ("+stateSummary.get(VehicleStatus.NoGps.code).size()+")");;

            TabLayout.Tab tabNotActivated = TabLayout.getTabAt(5);
            if(tabNotActivated != null)
                tabNotActivated.setText(_base.getString("common_not_activated_2") + " ("+stateSummary.get(VehicleStatus.NotActivated.code).size()+")");;

            TabLayout.Tab tabExpired = TabLayout.getTabAt(6);
            if(tabExpired != null)
                tabExpired.setText(_base.getString("common_expired") + " ("+stateSummary.get(VehicleStatus.Expired.code).size()+")");;
    }

    /**
     * Titles each page with its localized label plus a count; a status absent from stateSummary
     * shows "(0)". getChildFragmentManager makes the pages children of this fragment rather than
     * of the activity.
     */
    private void setupViewPager(HashMap<Integer, List<ProductState> > stateSummary) {

        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

        int countAll = 0;
        if(stateSummary.containsKey(VehicleStatus.Any.code)) {
            List<ProductState> allStat = stateSummary.get(VehicleStatus.Any.code);
            countAll = allStat.size();
        }
        adapter.addFragment( _allFm, _base.getString("common_all") + " ("+countAll+")");

        int countMoving = 0;
        if(stateSummary.containsKey(VehicleStatus.Moving.code)) {
            List<ProductState> movingData = stateSummary.get(VehicleStatus.Moving.code);
            countMoving = movingData.size();
        }
        adapter.addFragment( _movingFm, _base.getString("common_run") + " ("+countMoving+")");


        int countStop = 0;
        if(stateSummary.containsKey(VehicleStatus.Staying.code)) {
            List<ProductState> stayingData = stateSummary.get(VehicleStatus.Staying.code);
            countStop = stayingData.size();
        }
        adapter.addFragment( _stopFm, _base.getString("common_stop") + " ("+countStop+")");


        int countNoSignal = 0;
        if(stateSummary.containsKey(VehicleStatus.NoSignal.code)) {
            List<ProductState> noSignalData = stateSummary.get(VehicleStatus.NoSignal.code);
            countNoSignal = noSignalData.size();
        }
        adapter.addFragment( _noSignalFm, _base.getString("common_nosignal_2") + " ("+countNoSignal+")");

        int countNogps = 0;
        if(stateSummary.containsKey(VehicleStatus.NoGps.code)) {
            List<ProductState> noGpsData = stateSummary.get(VehicleStatus.NoGps.code);
            countNogps = noGpsData.size();
        }
        adapter.addFragment( _noGpsFm, _base.getString("common_nogps_2") + " ("+countNogps+")");

        int countNotActivated = 0;
        if(stateSummary.containsKey(VehicleStatus.NotActivated.code)) {
            List<ProductState> noActivatedData = stateSummary.get(VehicleStatus.NotActivated.code);
            countNotActivated = noActivatedData.size();
        }
        adapter.addFragment( _notActivatedFm, _base.getString("common_not_activated_2") + " ("+countNotActivated+")");

        int countExpired = 0;
        if(stateSummary.containsKey(VehicleStatus.Expired.code)) {
            List<ProductState> expiredData = stateSummary.get(VehicleStatus.Expired.code);
            countExpired = expiredData.size();
        }
        adapter.addFragment( _expiredFm, _base.getString("common_expired") + " ("+countExpired+")");
        _viewPager.setAdapter(adapter);
    }

    /**
     * Keeps two parallel lists, fragments and titles, that addFragment appends to together so that
     * one position indexes both.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }


        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }



        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View thisView = inflater.inflate(R.layout.list_fragment, container, false);
        _userName = thisView.findViewById(R.id.user_name);

        _viewPager = thisView.findViewById(R.id.products_viewpager);
        // The pages come from onCreate, so it must have run first; the counts come from the static
        // AllFragment.stateSummary.
        setupViewPager(AllFragment.stateSummary);

        _tabLayout = thisView.findViewById(R.id.tabs);
        // A zero indicator height hides the underline under the selected tab.
        _tabLayout.setSelectedTabIndicatorHeight(0);
        // Give the TabLayout the ViewPager
        new setAdapterTask().execute();

        // Shows the signed-in user's id, or blank when no user is set.
        if(_app.CurrentUser != null)
            _userName.setText(_app.CurrentUser.gu_userid);
        else _userName.setText("");

        _btnGoToSwitchDevice = thisView.findViewById(R.id.iv_go_to_switch_account);
        _btnGoToSwitchDevice.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getActivity(), ActivitySwitchUser.class);
                startActivity(intent);
            }
        });

        _layoutSearchProduct = (LinearLayout)thisView.findViewById(R.id.layout_search_product);
        _lvSearchProduct  = (ListView)thisView.findViewById(R.id.lv_search_product);
        _tvDevicesCount =  (TextView)thisView.findViewById(R.id.tv_devices_count);

        _searchDeviceIv = thisView.findViewById(R.id.search_device_iv);
        _searchDeviceIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // _edtSearch is only assigned further down in this method, but before any click
                // can arrive. Clearing it on close re-runs the text watcher, which rebuilds _ps.
                isSearchDevicePaneOpen = !isSearchDevicePaneOpen;
                if(isSearchDevicePaneOpen){
                    _layoutSearchProduct.setVisibility(View.VISIBLE);

                }else{
                    _edtSearch.setText("");
                    _layoutSearchProduct.setVisibility(View.GONE);
                }
            }
        });
        //gọị ra và xóa các thiết bị hết hạn

        _ps =   new ArrayList<>();
        // A copy, so the removals below leave _app.Products (and the status tabs' rows) whole.
        _products = new ArrayList<>(_app.Products);
        // Drops products with no data item or with an expired tracker. Example: [A expired, B, C
        // without data] removes A at i=0, steps back so B is checked at index 0, then removes C,
        // leaving [B].
        for(int i=0;i<_products.size();i++){
            if((_app.DataItems.get(_products.get(i).gp_uin)!= null && _app.DataItems.get(_products.get(i).gp_uin).Tracker.Expired) || _app.DataItems.get(_products.get(i).gp_uin) == null ) {
                _products.remove(_products.get(i));
                // stay on the same index, the next product has shifted into it
                i--;
            }
        }

        _adapter = new MyArrayAdapterSearchProduct(getActivity(),R.layout.custom_item_product_layout,_products);
        _lvSearchProduct.setAdapter(_adapter);
        // Shows the count of searchable products, for example "(5)", not the size of
        // _app.Products.
        _tvDevicesCount.setText("("+_products.size()+")");
        _lvSearchProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the list the adapter currently shows: _ps after any search
                // text change, otherwise _products.
                ArrayList<Product>  pp;
                if(_ps.size()>0)
                    pp = _ps;
                else pp = _products;
                Product p = pp.get(i);


                // Only a product with a data item is opened. Clearing the search text here also
                // re-triggers the text watcher.
                if(_app.DataItems.get(p.gp_uin)!= null) {
                    isSearchDevicePaneOpen = false;
                    _layoutSearchProduct.setVisibility(View.GONE);
                    _edtSearch.setText("");
                    // Stores the chosen data item app-wide before switching the activity's own
                    // pager to page 0.
                    _app.CurrentItem = _app.DataItems.get(p.gp_uin);
                    //goto tracking tab
                    ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.viewpager);
                    viewPager.setCurrentItem(0, true);

                    List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();

                    for (int idx = 0; idx < fragments.size(); idx++) {
                        Fragment frag = fragments.get(idx);
                        if (frag instanceof TrackingFragment) {
                            break;
                        }
                    }
                }
            }
        });

        _edtSearch = (EditText)thisView.findViewById(R.id.edt_search);
        _edtSearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Rebuilt on every text change, with matching done as a case-insensitive substring
                // test on name or gp_uin. Example: the query "ab" matches a product named "Tab-1".
                // An empty query matches every product.
                _ps = new ArrayList<>();
                if(charSequence == ""){
                    _adapter = new MyArrayAdapterSearchProduct(getActivity(),R.layout.custom_item_product_layout,_products);
                    _lvSearchProduct.setAdapter(_adapter);
                }
                String query = charSequence.toString().toLowerCase();
                for(Product p :_products ){
                    if( p.gp_name.toLowerCase().contains(query) || p.gp_uin.toLowerCase().contains(query)){
                        _ps.add(p);
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // With no matches, a single placeholder product whose name and gp_uin both hold
                // the no-result text is shown, so _ps never stays empty after a text change.
                if(_ps.size()>0) {
                    _adapter = new MyArrayAdapterSearchProduct(getActivity(), R.layout.custom_item_product_layout, _ps);
                    _lvSearchProduct.setAdapter(_adapter);
                }
                else{
                    Product p = new Product();
                    p.gp_name = _base.getString("common_no_result_alert") ;
                    p.gp_uin =  _base.getString("common_no_result_alert") ;
                    _ps.add(p);
                    _adapter = new MyArrayAdapterSearchProduct(getActivity(),R.layout.custom_item_product_layout,_ps);

                    _lvSearchProduct.setAdapter(_adapter);
                }
            }
        });


        return thisView;
    }

    /**
     * doInBackground does nothing. The task only serves to run setupWithViewPager afterwards from
     * onPostExecute on the UI thread, after onCreateView has returned.
     */
    private class setAdapterTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... images) {
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            _tabLayout.setupWithViewPager(_viewPager);
        }

    }

    @Override
    public void update(Observable obj, Object arg) {
        // The cast requires every observed object to be a DataItemViewModel; anything else throws
        // ClassCastException.
        DataItemViewModel item = (DataItemViewModel)obj;
        DataItemViewModel current = _dataItems.get(item.Tracker.Uin);
    }

    @Override
    public void onResume () {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Walks the data items present in _app.DataItems at this moment, removing this observer
        // from each one.
        for (DataItemViewModel item : _app.DataItems.values())
            _app.deleteObserver(this, item);
    }
}

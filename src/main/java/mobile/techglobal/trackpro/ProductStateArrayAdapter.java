/*
 * Builds one list row per ProductState, joining each state with the application's Products list
 * and DataItems map by its uin. getView fills the row's name, IMEI, model, icon, coloured status,
 * address and temperature, then wires five tap areas that select the item on the first ViewPager
 * page, open the history, device or track-detail screens, or show a functions panel. Every tap
 * handler does nothing when there is no data item or its tracker is expired. State is shared
 * through TrackProApplication fields, the static address map and the CurrentItem set on tap.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.List;

import mobile.techglobal.trackpro.constant.VehicleStatus;
import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.Product;
import mobile.techglobal.trackpro.models.ProductState;

public class ProductStateArrayAdapter extends ArrayAdapter<ProductState> {
    private TrackProApplication _app;
    BaseActivity _base = null;

    Activity context;
    List<ProductState> states;
    int layoutId;

    /**
     * Public and static, so a single map is shared by every adapter instance and outlives them;
     * keyed by product gp_uin, and getView only reads it.
     */
    public static HashMap<String, String> address = new HashMap<String, String>();

    public ProductStateArrayAdapter(Activity context, int layoutId, List<ProductState> objects) {
        super(context, layoutId, objects);
        this.context = context;
        this.layoutId = layoutId;
        this.states = objects;

        // Both casts throw ClassCastException unless the activity is a BaseActivity running under
        // TrackProApplication.
        _base = (BaseActivity) context;

        _app = (TrackProApplication)context.getApplication();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call; it is returned unfilled when the guard below or the
        // product lookup fails.
        View rowView = inflater.inflate(layoutId, null);

        if (states.size() > 0 && position >= 0) {
            final ProductState state = states.get(position);

            // Linear search of the application's products for one whose gp_uin equals the state's
            // uin; no match gives null.
            final Product product = _app.Products.stream()
                    .filter(p -> p.gp_uin.equals(state.uin))
                    .findAny()
                    .orElse(null);

            if (product == null) return  rowView;

            // May be null when no live data exists for this uin; later branches rely on that to
            // show the no-data or expired text.
            final DataItemViewModel item = _app.DataItems.get(state.uin);

            VehicleStatus status = VehicleStatus.find(state.state);

            RelativeLayout itemInfo = (RelativeLayout) rowView.findViewById(R.id.item_info);
            // Stores the item as the application's current item and smoothly scrolls the
            // activity's ViewPager to page 0.
            itemInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item == null) return;
                    if(item.Tracker.Expired){
                        return;
                    }

                    _app.CurrentItem = item;
                    ViewPager viewPager = (ViewPager) context.findViewById(R.id.viewpager);
                    viewPager.setCurrentItem(0, true);
                    for (int i=0; i < ((FragmentActivity) context).getSupportFragmentManager().getFragments().size(); i++) {
                        Fragment fragment = ((FragmentActivity) context).getSupportFragmentManager().getFragments().get(i);
                        if (fragment instanceof TrackingFragment) {
                            break;
                        }
                    }
                }
            });

            TextView name = (TextView)rowView.findViewById(R.id.gp_name);
            name.setText(product.gp_name);

            TextView imei = (TextView)rowView.findViewById(R.id.gp_uin);
            imei.setText("IMEI: " + product.gp_uin);

            TextView modelName = (TextView)rowView.findViewById(R.id.gp_model);
            modelName.setText(product.gp_model);

            // Set icon
            ImageView icon = (ImageView)rowView.findViewById(R.id.gp_icon);

            // Only a positive resource id is applied; otherwise the layout's default image stays.
            int resId = status.getResourceId(context, product.gp_icon);

            if (resId > 0) {
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), resId));
            }

            // Set status
            TextView statusTextView = (TextView)rowView.findViewById(R.id.status);
            String statusText = status.getString(context);
            // Adds non-empty extra info in parentheses, so status text "S" with extra "E" shows "S
            // (E)".
            statusTextView.setText(state.extraStateInfo != null && !state.extraStateInfo.isEmpty() ? String.format("%s (%s)", statusText, state.extraStateInfo) : statusText);

            // Moving is green, Staying orange, any other status grey; the expiry checks below may
            // still override both text and colour.
            if (status == VehicleStatus.Moving) {
                statusTextView.setTextColor(Color.parseColor("#34a853"));
            } else if (status == VehicleStatus.Staying) {
                statusTextView.setTextColor(Color.parseColor("#e07b39"));
            } else {
                statusTextView.setTextColor(Color.GRAY);
            }

            TextView addressTextView = (TextView)rowView.findViewById(R.id.address_tv);
            // The static map wins over the application's address map, which is looked up by the
            // GPS report's Uin; with neither, the row keeps the layout's default text.
            if (address.get(product.gp_uin) != null) {
                addressTextView.setText(address.get(product.gp_uin));
                addressTextView.setTextColor(Color.parseColor("#4c4c4c"));
            } else if (item != null && item.GpsReport != null && _app.Addesses != null){
                String address_real = _app.Addesses.get(item.GpsReport.Uin);
                if(address_real != null){
                    addressTextView.setText(address_real);
                    addressTextView.setTextColor(Color.parseColor("#4c4c4c"));
                }
            }

            // An expired tracker replaces the status with the expiry alert in red; with no data
            // item, product.isExpire chooses between the grey no-data alert and the red expiry
            // alert.
            if(item != null && item.Tracker.Expired){
                statusTextView.setTextColor(Color.RED);
                statusTextView.setText(_base.getString("expire_time_alert"));
            } else if (item == null){
                if(!product.isExpire){
                    statusTextView.setText(_base.getString("common_no_data_found_alert"));
                    statusTextView.setTextColor(Color.GRAY);
                }else{
                    statusTextView.setText(_base.getString("expire_time_alert"));
                    statusTextView.setTextColor(Color.RED);
                }
            }

            // history
            RelativeLayout historyGoTo = (RelativeLayout) rowView.findViewById(R.id.go_to_history);
            historyGoTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item == null) return;
                    if(item.Tracker.Expired){
                        return;
                    }

                    Intent intent = new Intent(context, HistoryActivity.class);
                    intent.putExtra("uin", product.gp_uin);
                    context.startActivity(intent);
                }
            });

            //device
            RelativeLayout deviceGoTo = (RelativeLayout) rowView.findViewById(R.id.go_to_device_info);
            deviceGoTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item == null) return;
                    if(item.Tracker.Expired){
                        return;
                    }

                    Intent intent = new Intent(context, DeviceStatusAndInformationActivity.class);
                    intent.putExtra("uin", product.gp_uin);
                    context.startActivity(intent);
                }
            });

            // track detail
            RelativeLayout trackDetailGoTo = (RelativeLayout) rowView.findViewById(R.id.go_to_track_detail);
            trackDetailGoTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item == null) return;
                    if(item.Tracker.Expired){
                        return;
                    }

                    Intent intent = new Intent(context, TrackDetailActivity.class);
                    intent.putExtra("uin", product.gp_uin);
                    context.startActivity(intent);
                }
            });

            // Looked up in the hosting activity, not in the row, and made visible only after the
            // functions fragment is placed in it.
            LinearLayout linearLayout = (LinearLayout) context.findViewById(R.id.layout_fucntions);
            RelativeLayout moreGoTo = (RelativeLayout) rowView.findViewById(R.id.go_to_more);
            moreGoTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item == null) return;
                    if(item.Tracker.Expired){
                        return;
                    }

                    // The uin travels as a fragment argument; the fragment replaces anything
                    // already in layout_fucntions, and the back-stack entry lets Back remove it.
                    Fragment newFragment = new DeviceFucntionsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("uin", product.gp_uin);
                    newFragment.setArguments(bundle);
                    FragmentTransaction transaction = ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.layout_fucntions, newFragment);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    linearLayout.setVisibility(View.VISIBLE);
                }
            });

            LinearLayout temperatureLayout = (LinearLayout)rowView.findViewById(R.id.temperature_layout);
            TextView temperatureInfoTextView = (TextView)rowView.findViewById(R.id.temperature_tv);

            if (item != null && item.Tracker != null && item.Tracker.HasTemperatureSensor && item.GpsReport != null) {
                temperatureLayout.setVisibility(View.VISIBLE);
                // Shows FuelLevel rounded to two decimals: 23.456 times 100 is 2345.6, rounds to
                // 2346, and divided by 100 gives 23.46.
                temperatureInfoTextView.setText(Double.toString((double)Math.round(item.GpsReport.FuelLevel * 100d) / 100));
            } else {
                // Hidden whenever there is no data item, no tracker, no temperature sensor or no
                // GPS report.
                temperatureLayout.setVisibility(View.GONE);
            }
        }

        return  rowView;
    }
}

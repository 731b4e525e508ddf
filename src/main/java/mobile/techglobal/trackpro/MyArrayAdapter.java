/*
 * Renders one row per Product in the device list, combining the product's fields with the live
 * data held by the application in DataItems, keyed by gp_uin. TrackerStatusProcessor supplies the
 * status text and colour, which are then replaced for expired devices or devices without data.
 * Each row's buttons open history, device info, track detail or a functions panel, or jump to the
 * tracking page, and all of them do nothing unless live data exists and the tracker has not
 * expired.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import mobile.techglobal.trackpro.business.TrackerStatus;
import mobile.techglobal.trackpro.business.TrackerStatusProcessor;
import mobile.techglobal.trackpro.maputils.MapUtils;
import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.Product;

public class MyArrayAdapter extends ArrayAdapter<Product> {
    Activity context;
    int layoutId;
    ArrayList<Product> myArray;
    BaseActivity _base = null;
    private TrackProApplication _app;

    /**
     * The activity must be a BaseActivity and its application a TrackProApplication, because both
     * casts are made here.
     */
    public MyArrayAdapter(Activity context, int layoutId, ArrayList<Product> myArray) {
        super(context, layoutId, myArray);
        this.context = context;
        this.layoutId = layoutId;
        this.myArray = myArray;
        _base = (BaseActivity) context;
        this._app = (TrackProApplication)context.getApplication();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // Inflates a fresh row on every call, without reusing convertView.
        View rowView = inflater.inflate(layoutId, null);

        // Set data into items
        if(myArray.size() > 0 && position >= 0) {
            final Product p = myArray.get(position);
            // A null item means the application has no live data for this device, which the status
            // block below handles.
            final DataItemViewModel item = _app.DataItems.get(p.gp_uin);
            TrackerStatusProcessor processor = new TrackerStatusProcessor(item, this.context);

            RelativeLayout itemInfo = (RelativeLayout) rowView.findViewById(R.id.item_info);
            itemInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(item != null && !item.Tracker.Expired) {
                        // Makes this device the current item, then switches the pager to page 0,
                        // the tracking page, with a smooth scroll.
                        _app.CurrentItem = item;
                        ViewPager viewpager = (ViewPager) context.findViewById(R.id.viewpager);
                        viewpager.setCurrentItem(0, true);
                        List<Fragment> fragments = ((FragmentActivity)context).getSupportFragmentManager().getFragments();
                        for (int i = 0; i < fragments.size(); i++) {
                            if (fragments.get(i) instanceof TrackingFragment)
                                break;
                        }
                    }
                }
            });

            // Set gp_icon.
            ImageView gp_icon = (ImageView) rowView.findViewById(R.id.gp_icon);
            // The icon resource name is built from gp_icon plus "_avatar"; for example "car"
            // becomes "car_avatar". It is used only when there is no GPS report, and a
            // tracker-specific icon is used otherwise.
            String iconFileName = String.format("%1s_avatar", p.gp_icon);
            MapUtils mapUtils = new MapUtils(getContext());
            int resourceId = (item != null && item.GpsReport != null) ? mapUtils.getTrackerResourceId(item) : mapUtils.getResourceByName(iconFileName);
            gp_icon.setImageDrawable(ContextCompat.getDrawable(getContext(), resourceId));

            // Set gp_name.
            TextView gp_name = (TextView) rowView.findViewById(R.id.gp_name);
            gp_name.setText(p.gp_name);

            // Set gp_uin.
            TextView gp_uin = (TextView) rowView.findViewById(R.id.gp_uin);
            gp_uin.setText("IMEI: " + p.gp_uin);

            // Set gp_model.
            TextView gp_model = (TextView) rowView.findViewById(R.id.gp_model);
            gp_model.setText(p.gp_model);

            // Set status message.
            TextView gp_status = (TextView) rowView.findViewById(R.id.status);
            // Moving is green, static is orange, and any other status is gray; the expired and
            // no-data checks further down can still replace both text and colour.
            TrackerStatus trackerStatus = processor.getTrackerStatus();
            if (trackerStatus == TrackerStatus.MOVING)
                gp_status.setTextColor(Color.parseColor("#34a853"));
            else if (trackerStatus == TrackerStatus.STATIC)
                gp_status.setTextColor(Color.parseColor("#e07b39"));
            else
                gp_status.setTextColor(Color.GRAY);
            gp_status.setText(processor.getTrackerStatusString());

            //Set address of car
            TextView address = (TextView) rowView.findViewById(R.id.address_tv);
            if (item != null && item.GpsReport != null && this._app.Addesses != null) {
                // Addresses are keyed by the report's Uin; if none is found, the address view
                // keeps its layout default.
                String data = this._app.Addesses.get(item.GpsReport.Uin);
                if (data != null) {
                    address.setText(data);
                    address.setTextColor(Color.parseColor("#4c4c4c"));
                }
            }

            // Runs after the processor's status so that the expiry or no-data message replaces it;
            // when there is no item, the product's own isExpire flag picks the message.
            if (item != null && item.Tracker.Expired) {
                gp_status.setTextColor(Color.RED);
                gp_status.setText(_base.getString("expire_time_alert"));
            }
            else if (item == null) {
                // No data for this device.
                if (!p.isExpire) {
                    gp_status.setText(_base.getString("common_no_data_found_alert"));
                    gp_status.setTextColor(Color.GRAY);
                }
                else {
                    gp_status.setText(_base.getString("expire_time_alert"));
                    gp_status.setTextColor(Color.RED);
                }
            }

            // Goto History.
            RelativeLayout goToHistory = (RelativeLayout) rowView.findViewById(R.id.go_to_history);
            goToHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(item != null && !item.Tracker.Expired) {
                        Intent intent = new Intent(context, HistoryActivity.class);
                        intent.putExtra("uin", p.gp_uin);
                        context.startActivity(intent);
                    }
                }
            });

            // Goto Device Status and Information.
            RelativeLayout item_device_info = (RelativeLayout) rowView.findViewById(R.id.go_to_device_info);
            item_device_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(item != null && !item.Tracker.Expired) {
                        Intent intent = new Intent(context, DeviceStatusAndInformationActivity.class);
                        intent.putExtra("uin", p.gp_uin);
                        context.startActivity(intent);
                    }
                }
            });

            // Goto Track Detail.
            RelativeLayout gotoTrackDetail = (RelativeLayout) rowView.findViewById(R.id.go_to_track_detail);
            gotoTrackDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(item != null && !item.Tracker.Expired) {
                        Intent intent = new Intent(context, TrackDetailActivity.class);
                        intent.putExtra("uin", p.gp_uin);
                        context.startActivity(intent);
                    }
                }
            });

            // Goto Device Functions.
            final LinearLayout layoutFucntions = this.context.findViewById(R.id.layout_fucntions);
            RelativeLayout gotoMore = (RelativeLayout) rowView.findViewById(R.id.go_to_more);
            gotoMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(item != null && !item.Tracker.Expired) {
                        // The device's uin goes in as the fragment argument "uin", and the back
                        // stack lets Back remove the panel's content.
                        Fragment currentFragment = new DeviceFucntionsFragment();
                        Bundle args = new Bundle();
                        args.putString("uin", p.gp_uin);
                        currentFragment.setArguments(args);
                        FragmentTransaction transaction = ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.layout_fucntions, currentFragment);
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        transaction.addToBackStack(null);
                        transaction.commit();
                        layoutFucntions.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Set temperature.
            LinearLayout temperatureLayout = (LinearLayout) rowView.findViewById(R.id.temperature_layout);
            TextView temperatureTv = (TextView) rowView.findViewById(R.id.temperature_tv);
            // Shown only for trackers with a temperature sensor and a GPS report; otherwise the
            // whole block is hidden.
            if (item != null && item.Tracker != null && item.Tracker.HasTemperatureSensor && item.GpsReport != null) {
                temperatureLayout.setVisibility(View.VISIBLE);
                double sensorValue = item.GpsReport.FuelLevel;
                // Rounds to two decimals; for example 23.456 becomes 2345.6, rounds to 2346, and
                // is shown as "23.46".
                double roundSensorValue = Math.round(sensorValue * 100.0) / 100.0;
                String sensorDataToShow = Double.toString(roundSensorValue);
                temperatureTv.setText(sensorDataToShow);
            }
            else {
                temperatureLayout.setVisibility(View.GONE);
            }
        }
        return rowView;
    }
}

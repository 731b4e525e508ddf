/*
 * Lists the trips of one device (_uin), with two on-demand actions per row. The constructor looks
 * up the device name in _app.Products and finds the loading overlay in the host activity. getView
 * shows times, distance and addresses; a missing address shows a prompt that reverse-geocodes when
 * tapped and caches the result in the item. Tapping the trip area stores the trip's date and time
 * strings in shared fields, shows the overlay and starts GetBriefInfoTask with this adapter as
 * callback. onGetBriefTaskCompleted reads those same fields, fetches the first history page and
 * opens HistoryDetailActivity, or shows a no-history toast.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mobile.techglobal.trackpro.business.GetBriefInfoTask;
import mobile.techglobal.trackpro.business.GetBriefTaskComplete;
import mobile.techglobal.trackpro.business.GetHistoryTask;
import mobile.techglobal.trackpro.models.ActivityDetailReportItem;
import mobile.techglobal.trackpro.models.BriefInfo;
import mobile.techglobal.trackpro.models.HistoryPage;
import mobile.techglobal.trackpro.models.Product;

public class MyArrayAdapterActivityDetailReportItem extends ArrayAdapter<ActivityDetailReportItem> implements GetBriefTaskComplete{
    private ArrayList<ActivityDetailReportItem> myArray = null;
    private Activity context;
    private int layoutId;
    /**
     * Trip bounds of the last tapped row. The row click writes them and onGetBriefTaskCompleted
     * reads them, so a second tap before the task returns overwrites them and the callback uses
     * the later trip.
     */
    private String _uin = "";
    private String _fromDate = "", _fromTime = "", _toDate = "", _toTime = "";
    private TrackProApplication _app;
    /**
     * Display name for _uin, found once in the constructor. It stays empty when no product
     * matches.
     */
    private String _name = "";
    private FrameLayout _loadding;
    private BaseActivity _base;

    public MyArrayAdapterActivityDetailReportItem(Activity context,
                                                  int layoutId, ArrayList<ActivityDetailReportItem> array, String uin) {
        super(context, layoutId, array);
        this.context = context;
        this._base = (BaseActivity) context;
        this.layoutId = layoutId;
        this.myArray = array;
        _uin = uin;
        _app = (TrackProApplication)context.getApplication();

        // The loop never stops early, so when several products share the uin the last one's name
        // is kept.
        for (Product pro: _app.Products) {
            if (pro.gp_uin.equals(_uin))
                _name = pro.gp_name;
        }
        // Loading overlay taken from the host activity's layout. It is shown while the brief-info
        // request runs.
        _loadding = (FrameLayout)context.findViewById(R.id.loadding);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View row = inflater.inflate(layoutId, null);
        if (myArray.size() > 0 && position >= 0) {

            final ActivityDetailReportItem model = myArray.get(position);
            TextView startTimeTv = (TextView) row.findViewById(R.id.start_time);
            // Rows show the full date with seconds, while the strings sent on tap keep only
            // minutes.
            startTimeTv.setText(_base.getString("common_start") + ": " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(model.startDate));;
            TextView endTimeTv = (TextView) row.findViewById(R.id.end_time);
            endTimeTv.setText(_base.getString("common_end") + ": " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(model.endDate));;

            TextView startAddressTv = (TextView) row.findViewById(R.id.start_address);
            TextView endAddressTv = (TextView) row.findViewById(R.id.end_address);

            // An address counts as known only when it is neither null nor empty; otherwise the row
            // shows a prompt instead.
            if (!"".equals(model.startAddress) && model.startAddress != null) {
                startAddressTv.setText(model.startAddress);
                startAddressTv.setTextColor(Color.parseColor("#535353"));
            } else {
                startAddressTv.setText(_base.getString("realtime_view_address"));
                startAddressTv.setTextColor(Color.parseColor("#4CAF50"));
                // The listener is attached only in this branch and rows are inflated fresh each
                // time, so a row that shows a known address ignores taps.
                startAddressTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Geocoder geocoder;
                        List<Address> addresses = null;
                        geocoder = new Geocoder(view.getContext(), Locale.getDefault());
                        try {
                            // getFromLocation is synchronous and asks for at most one result at
                            // the start point. A null or empty list leaves the prompt unchanged,
                            // and an IOException is only printed.
                            addresses = geocoder.getFromLocation(model.startLat, model.startLng, 1);
                            if (addresses == null || addresses.size() <= 0)
                                return;

                            // "%1s" is a minimum width of 1, not an argument index, so the four
                            // parts appear in argument order, and a null part prints as "null".
                            String address = String.format("%1s, %2s, %3s, %4s", addresses.get(0).getAddressLine(0), addresses.get(0).getLocality(), addresses.get(0).getAdminArea(), addresses.get(0).getCountryName());
                            startAddressTv.setText(address);
                            startAddressTv.setTextColor(Color.parseColor("#535353"));
                            // Writing the text back into the item makes later getView calls take
                            // the known-address branch instead of geocoding again.
                            model.startAddress = address;
                            String postalCode = addresses.get(0).getPostalCode();
                            String knownName = addresses.get(0).getFeatureName();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            if (!"".equals(model.endAddress) && model.endAddress != null) {
                endAddressTv.setText(model.endAddress);
                endAddressTv.setTextColor(Color.parseColor("#535353"));
            } else {
                endAddressTv.setText(_base.getString("realtime_view_address"));
                endAddressTv.setTextColor(Color.parseColor("#4CAF50"));
                endAddressTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Geocoder geocoder;
                        List<Address> addresses = null;
                        geocoder = new Geocoder(view.getContext(), Locale.getDefault());
                        try {
                            // Same lookup as for the start address, but it uses the trip's end
                            // coordinates and writes back to endAddress.
                            addresses = geocoder.getFromLocation(model.endLat, model.endLng, 1);
                            if (addresses == null || addresses.size() <= 0)
                                return;

                            String address = String.format("%1s, %2s, %3s, %4s", addresses.get(0).getAddressLine(0), addresses.get(0).getLocality(), addresses.get(0).getAdminArea(), addresses.get(0).getCountryName());
                            endAddressTv.setText(address);
                            endAddressTv.setTextColor(Color.parseColor("#535353"));
                            model.endAddress = address;
                            String postalCode = addresses.get(0).getPostalCode();
                            String knownName = addresses.get(0).getFeatureName();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            TextView distanceTv = (TextView) row.findViewById(R.id.distance_tv);
            // Formats with the default locale, so 7.5 shows as "7.50km", and locales that use a
            // decimal comma show a comma.
            distanceTv.setText(String.format("%.2f", model.drivingDistance) + "km");

            RelativeLayout drivingLayout = (RelativeLayout)row.findViewById(R.id.layout_3);
            drivingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dates go as dd/MM/yyyy and times as HH:mm, so the requested range drops the
                    // seconds of the trip's bounds.
                    _fromDate = new SimpleDateFormat("dd/MM/yyyy").format(model.startDate);
                    _toDate = new SimpleDateFormat("dd/MM/yyyy").format(model.endDate);
                    _toTime = new SimpleDateFormat("HH:mm").format(model.endDate);
                    _fromTime = new SimpleDateFormat("HH:mm").format(model.startDate);
                    _loadding.setVisibility(View.VISIBLE);
                    // Passing this adapter as the callback routes the result to
                    // onGetBriefTaskCompleted, which reads the fields set just above.
                    new GetBriefInfoTask(
                            _app, _app.Settings.ServerAddress,
                            _uin, _app.Settings.Username,
                            _fromDate, _fromTime,
                            _toDate, _toTime,
                            _app.AccessToken,
                            MyArrayAdapterActivityDetailReportItem.this
                    ).execute();
                }
            });
        }
        return row;
    }

    @Override
    public void onGetBriefTaskCompleted(Object result) {
        _loadding.setVisibility(View.GONE);
        try {
            BriefInfo model = (BriefInfo) result;
            // Only a positive total distance leads to the detail screen; zero or a negative value
            // shows the toast instead.
            if (model.totalDistance > 0) {
                // The intent carries the same date and time strings the request used, plus the
                // brief totals as text, so the detail screen covers the same range.
                Intent intent = new Intent(context, HistoryDetailActivity.class);
                intent.putExtra("fromDate", _fromDate);
                intent.putExtra("fromTime", _fromTime);
                intent.putExtra("toDate", _toDate);
                intent.putExtra("toTime", _toTime);
                intent.putExtra("uin", _uin);
                intent.putExtra("page", 0);
                intent.putExtra("name", _name);
                intent.putExtra("distance", String.valueOf(model.totalDistance));
                intent.putExtra("distanceinmonth", String.valueOf(model.distanceInMonth));
                intent.putExtra("month", model.month);
                // The detail screen plays FirstHistoryPage, so the trip's first page is fetched before it opens.
                new GetHistoryTask(_app, _app.Settings.ServerAddress, _uin, _app.Settings.Username, _fromDate, _fromTime, _toDate, _toTime, _app.AccessToken, 0, page -> {
                    HistoryDetailActivity.FirstHistoryPage = (HistoryPage) page;
                    getContext().startActivity(intent);
                }).execute();
            } else {
                Toast alert = Toast.makeText(context, _base.getString("common_no_history_result_alert"), Toast.LENGTH_LONG);
                alert.show();
            }
        } catch (Exception ex) {
            Toast alert = Toast.makeText(context, _base.getString("common_no_history_result_alert"), Toast.LENGTH_LONG);
            alert.show();
        }
        _loadding.setVisibility(View.GONE);
    }
}

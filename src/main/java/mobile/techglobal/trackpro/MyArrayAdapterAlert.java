/*
 * Shows alert entries, one freshly inflated row per AlarmViewModel. Each row gets the alert name,
 * the device IMEI after an "IMEI: " prefix, the status and the time, copied straight from the
 * model's fields. No listeners are attached, so rows only display data. With an empty list or a
 * negative position the inflated row is returned unfilled.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import mobile.techglobal.trackpro.models.AlarmViewModel;

public class MyArrayAdapterAlert extends ArrayAdapter<AlarmViewModel> {
    Activity context;
    int layoutId;
    ArrayList<AlarmViewModel> myArray;

    public MyArrayAdapterAlert(Activity context, int layoutId,
                               ArrayList<AlarmViewModel> array) {
        super(context, layoutId, array);
        this.context = context;
        this.layoutId = layoutId;
        this.myArray = array;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View row = inflater.inflate(layoutId, null);
        if (myArray.size() > 0 && position >= 0) {
            AlarmViewModel model = myArray.get(position);
            TextView name = (TextView) row.findViewById(R.id.tv_alert_name);
            name.setText(model.AlertName);
            TextView imei = (TextView) row.findViewById(R.id.tv_device_imei);
            imei.setText("IMEI: " + model.DeviceImei);
            TextView status = (TextView) row.findViewById(R.id.tv_status);
            status.setText(model.Status);
            TextView time = (TextView) row.findViewById(R.id.tv_time);
            time.setText(model.Time);
        }
        return row;
    }
}

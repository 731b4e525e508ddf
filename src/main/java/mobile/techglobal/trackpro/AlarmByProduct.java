/*
 * Lists the alarms of one device. Every onResume starts a GetAlarmsTask for the uin from the
 * intent extra, or for the current item's device when there is none. The task reports back through
 * onTaskCompleted, which turns each Alarm into an AlarmViewModel using the application's DataItems
 * map and replaces the list adapter.
 */
package mobile.techglobal.trackpro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.business.GetAlarmsTask;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.models.Alarm;
import mobile.techglobal.trackpro.models.AlarmViewModel;
import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.Product;

public class AlarmByProduct extends BaseActivity implements AsyncTaskComplete {
    private MyArrayAdapterAlert _adapter = null;
    private ListView _lvAlert = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_by_product);
        _lvAlert = (ListView)findViewById(R.id.alert_listview);
        findViewById(R.id.iv_back_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        TrackProApplication application = (TrackProApplication) getApplication();

        Intent intent = getIntent();
        // A missing, null or empty "uin" extra all fall back to the current item's device.
        final String uin = intent.getExtras() != null ? (String)intent.getExtras().get("uin") : "";

        String requestUin;
        if(uin != null && !"".equals(uin)) {
            requestUin = uin;
        } else {
            requestUin = application.CurrentItem.Product.gp_uin;
        }

        // Runs asynchronously with this activity as its callback, and repeats each time the screen
        // resumes, so the list is refetched.
        new GetAlarmsTask(application, this, requestUin, application.Settings.ServerAddress, application.AccessToken).execute();

    }

    @Override
    public void onTaskCompleted(Object result) {
        try{
            TrackProApplication application = (TrackProApplication) getApplication();
            // The result is cast unchecked to a list of Alarm; a null or differently typed result
            // throws and is caught below.
            List<Alarm> data = (List<Alarm>) result;
            ArrayList<AlarmViewModel> items = new ArrayList<>();
            for (Alarm item : data) {
                // Device details come from DataItems, keyed by the alarm's uin. An alarm for a
                // device missing from that map throws, and the catch then drops the whole list,
                // not just that row.
                DataItemViewModel dataItem = application.DataItems.get(item.Uin);
                Product product = dataItem.Product;
                AlarmViewModel viewItem = new AlarmViewModel();
                viewItem.DeviceImei = product.gp_uin;
                viewItem.AlertName = item.Alarm;
                viewItem.DeviceName = product.gp_name;
                viewItem.Time = CommonHelper.formateDate(item.GpsTime);
                // Status holds the product name, the same value as DeviceName.
                viewItem.Status = product.gp_name;
                items.add(viewItem);
            }
            _adapter = new MyArrayAdapterAlert(this, R.layout.custom_item_alert_layout, items);
            _lvAlert.setAdapter(_adapter);
        }catch(Exception ex)
        {
            // Any failure leaves the previous adapter, if any, on screen.
            ex.printStackTrace();
        }
    }
}

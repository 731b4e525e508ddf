/*
 * Lists the alarms for a single device, identified by a "uin" intent extra or, failing that, by
 * the application's current item. Each onResume shows a spinning loader and starts
 * GetAlarmsByUinTask, which reports back through onTaskCompleted. That callback groups the
 * warnings by day into the list adapter and hides the loader.
 */
package mobile.techglobal.trackpro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.business.GetAlarmsByUinTask;
import mobile.techglobal.trackpro.models.Product;
import mobile.techglobal.trackpro.models.Warning;

public class AlarmsByUin extends BaseActivity implements AsyncTaskComplete {

    private MyArrayAdapterAlarm _adapter = null;
    private RelativeLayout _loadingLayout;
    private ListView _alarmsLv = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarms_by_uin);

        _alarmsLv = (ListView)findViewById(R.id.alarms_lv);

        View btBack = findViewById(R.id.iv_back_page);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        // The loader is shown on every resume, so returning to the screen reloads the list from
        // the server.
        showLoading();

        // Resolve the device UIN, falling back to the current item
        TrackProApplication app = (TrackProApplication)getApplication();
        Intent intent = getIntent();
        // getExtras returns null when the intent carries no extras; the uin then starts empty and
        // the fallback below applies.
        String uin = intent.getExtras() != null ? (String)intent.getExtras().get("uin") : "";
        if(uin == null || uin.isEmpty()){
            // Falls back to the product of the application's current item, so CurrentItem must be
            // set whenever no extra is given.
            uin = app.CurrentItem.Product.gp_uin;
        }

        // Get alarms from web service
        new GetAlarmsByUinTask((TrackProApplication)getApplication(), this, uin, app.Settings.ServerAddress, app.AccessToken).execute();
    }

    private void showLoading(){
        // The layout is looked up once and cached; hideLoading relies on this having run first.
        if(_loadingLayout == null) _loadingLayout = (RelativeLayout)findViewById(R.id.loading_layout);
        _loadingLayout.setVisibility(View.VISIBLE);
        ImageView image = (ImageView)findViewById(R.id.loadding_image);
        // Spins the image around its centre once per second at a steady speed, repeating
        // indefinitely.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        image.startAnimation(rotate);
    }

    private void hideLoading(){
        _loadingLayout.setVisibility(View.INVISIBLE);
    }
    @Override
    public void onTaskCompleted(Object result) {
        try {
            TrackProApplication appData = (TrackProApplication)getApplication();
            List<Warning> warnings = (List<Warning>) result;
            ArrayList<Integer> idx = new ArrayList<>();
            String previousDate = "";
            int i = 0;

            ArrayList<Warning> alarmViewModels = new ArrayList<>();
            for (Warning warning : warnings) {
                Product product = appData.DataItems.get(warning.Uin).Product;

                // The same day grouping as in the alarm-by-type list: idx holds the index of each
                // warning that starts a new dd/MM/yyyy date, for example [0, 2] for two warnings
                // on one day followed by one on the next.
                String currentDate = new SimpleDateFormat("dd/MM/yyyy").format(warning.Time);
                if(!currentDate.equalsIgnoreCase(previousDate)){
                    idx.add(i);
                    previousDate = currentDate;
                }

                alarmViewModels.add(warning);
                i++;
            }

            _adapter = new MyArrayAdapterAlarm(this, R.layout.custom_item_alarm_layout, alarmViewModels, idx);
            _alarmsLv.setAdapter(_adapter);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // Runs whether or not building the list succeeded.
        hideLoading();
    }
}

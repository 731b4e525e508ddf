/*
 * Lists alerts for the user once the fragment is visible. It shows a spinning loader and starts
 * GetAlarmsTask, which calls onTaskCompleted with a list of alarms. Each alarm is joined by Uin
 * with its product from the application's DataItems to build view models for MyArrayAdapterAlert,
 * and the loader is then hidden. Loading starts from onCreateView if the fragment is already
 * visible, or from setUserVisibleHint once it is resumed.
 */
package mobile.techglobal.trackpro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.business.GetAlarmsTask;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.models.Alarm;
import mobile.techglobal.trackpro.models.AlarmViewModel;
import mobile.techglobal.trackpro.models.Product;

public class AlertsFragment extends Fragment implements AsyncTaskComplete {

    private MyArrayAdapterAlert _adapter = null;
    private RelativeLayout _layoutLoadding;
    private ListView _lvAlert = null;
    private View _rootView;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        _rootView = inflater.inflate(R.layout.alerts_fragment, container, false);
        _lvAlert = (ListView)_rootView.findViewById(R.id.alert_listview);
        // Covers the case where the fragment is already visible when its view is first built;
        // setUserVisibleHint handles later page switches.
        if(this.getUserVisibleHint()){
            updateAlerts(_rootView);
        }

        return _rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isResumed keeps out hints that arrive before the view exists, since _rootView is set
        // only in onCreateView.
        if(isVisibleToUser && this.isResumed()){
            updateAlerts(_rootView);
        }
    }

    private void updateAlerts(View v){
        // The loader and its image are looked up in the passed view on each call; onTaskCompleted
        // later hides this same layout.
        _layoutLoadding = (RelativeLayout)v.findViewById(R.id.layout_loadding);
        _layoutLoadding.setVisibility(View.VISIBLE);
        ImageView image = (ImageView)v.findViewById(R.id.loadding_image);

        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        image.startAnimation(rotate);

        // Get alerts from web service
        TrackProApplication app = (TrackProApplication)getActivity().getApplication();
        // Without settings or a non-empty token, no task starts and the loader stays visible.
        if(app != null && app.Settings != null && app.AccessToken != null && !app.AccessToken.isEmpty()){
            new GetAlarmsTask((TrackProApplication)getActivity().getApplication(), this, "", app.Settings.ServerAddress, app.AccessToken).execute();
        }
    }

    @Override
    public void onTaskCompleted(Object result) {
        // Any failure in the cast or the mapping is caught and logged, including an alarm whose
        // Uin is absent from DataItems, which makes the product lookup throw; the loader is still
        // hidden afterwards.
        try {
            TrackProApplication appData = (TrackProApplication)getActivity().getApplication();
            List<Alarm> alarms = (List<Alarm>) result;
            ArrayList<AlarmViewModel> alarmViewModels = new ArrayList<>();
            for (Alarm alarm : alarms) {
                Product product = appData.DataItems.get(alarm.Uin).Product;
                AlarmViewModel alarmView = new AlarmViewModel();
                alarmView.DeviceImei = product.gp_uin;
                alarmView.AlertName = alarm.Alarm;
                alarmView.DeviceName = product.gp_name;
                alarmView.Time = CommonHelper.formateDate(alarm.GpsTime);
                alarmView.Status = product.gp_name;
                alarmViewModels.add(alarmView);
            }
            _adapter = new MyArrayAdapterAlert(getActivity(), R.layout.custom_item_alert_layout, alarmViewModels);
            _lvAlert.setAdapter(_adapter);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // Runs after success and after a caught failure alike.
        _layoutLoadding.setVisibility(View.GONE);
    }
}

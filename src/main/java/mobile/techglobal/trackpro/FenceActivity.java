/*
 * Lists the geofence areas of the user picked on the switch-user screen, or of the application's
 * current user when none is picked, and opens the add-area screen. updateFenceSettings shows a
 * spinning loading overlay and starts GetUserExtraInfoTask with this activity as the callback.
 * onTaskCompleted hides the overlay, joins each fence setting with the device it names in the
 * application's DataItems map, and binds the result to the list. The fetch runs from both onCreate
 * and onResume, so a fresh start sends it twice, and the list is rebuilt each time the screen
 * returns, for example after adding an area.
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

import java.util.ArrayList;
import java.util.Map;

import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.business.GetUserExtraInfoTask;
import mobile.techglobal.trackpro.models.Area;
import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.FenceSetting;
import mobile.techglobal.trackpro.models.Product;
import mobile.techglobal.trackpro.models.User;
import mobile.techglobal.trackpro.models.UserExtraInfo;

public class FenceActivity extends BaseActivity implements AsyncTaskComplete {

    private RelativeLayout _layoutLoadding;
    private RelativeLayout _goToAddDevice;
    /**
     * Replaced by a fresh adapter on every completed fetch rather than updated in place.
     */
    private AreaListAdapter _adapter = null;
    private ListView _lvArea = null;
    private TrackProApplication _app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fence);

        _app = (TrackProApplication) getApplication();

        this._lvArea = findViewById(R.id.area_listview);
        this._goToAddDevice = findViewById(R.id.btn_go_to_add_area);
        this._layoutLoadding = findViewById(R.id.layout_loadding);

        ImageView _btnBackPage = findViewById(R.id.iv_back_page);
        _btnBackPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Hides the overlay at start-up; updateFenceSettings, called at the end of onCreate, shows
        // it again while the request runs.
        RelativeLayout layout = findViewById(R.id.layout_loadding);
        layout.setVisibility(View.GONE);

        this._goToAddDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FenceActivity.this, AddAreaActivity.class);
                startActivity(intent);

            }
        });

        updateFenceSettings();
    }

    @Override
    public void onResume(){
        super.onResume();
        updateFenceSettings();
    }

    /**
     * Each call starts a new request, and the overlay stays up until onTaskCompleted hides it.
     */
    private void updateFenceSettings() {
        _layoutLoadding = findViewById(R.id.layout_loadding);
        _layoutLoadding.setVisibility(View.VISIBLE);

        ImageView _loaddingImage = findViewById(R.id.loadding_image);

        // Spins the loading image about its own centre (0.5 of its width and height), one full
        // turn per 1000 ms, repeated without end at constant speed.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());

        _loaddingImage.startAnimation(rotate);

        TrackProApplication app = (TrackProApplication) getApplication();

        // A user picked on the switch-user screen takes priority over the application's current
        // user.
        User user = (ActivitySwitchUser.SelectedUser != null)
                ? ActivitySwitchUser.SelectedUser
                : _app.CurrentUser;

        new GetUserExtraInfoTask(app, this, user.gu_userid).execute();
    }

    @Override
    public void onTaskCompleted(Object result) {
        // The overlay is hidden before the null check, so a null result still removes it but
        // leaves the previous list on screen.
        _layoutLoadding.setVisibility(View.GONE);
        TrackProApplication applicationTrack = (TrackProApplication) this.getApplication();

        UserExtraInfo info = (UserExtraInfo) result;
        if (info == null) {
            return;
        }

        final Map<String, FenceSetting> settings = info.FenceSettings;
        ArrayList<Area> areas = new ArrayList<Area>();
        for (String key : settings.keySet()) {
            FenceSetting fenceSetting = settings.get(key);
            // Fence settings for devices absent from DataItems are dropped, since the device name
            // and uin come from that entry's Product.
            if (!applicationTrack.DataItems.containsKey(fenceSetting.Uin)) {
                continue;
            }

            DataItemViewModel viewModel = applicationTrack.DataItems.get(fenceSetting.Uin);
            Product product = viewModel.Product;
            Area area = new Area();
            area.Name = fenceSetting.Name;
            // "%1s" only sets a minimum width of one character, so a radius of 500 becomes "500".
            area.Radius = String.format("%1s", fenceSetting.Radius);
            area.In = fenceSetting.In;
            area.Out = fenceSetting.Out;
            area.Lat = fenceSetting.Lat;
            area.Lng = fenceSetting.Lng;
            area.DeviceUin = product.gp_uin;
            area.DeviceName = product.gp_name;
            area.Address = fenceSetting.Address;
            area.Id = fenceSetting.Id;

            areas.add(area);
        }

        this._adapter = new AreaListAdapter(FenceActivity.this,
                R.layout.custom_item_area_layout,
                areas);

        _lvArea.setAdapter(_adapter);


    }
}

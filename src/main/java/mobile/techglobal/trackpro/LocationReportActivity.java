/*
 * Shows a single reported location on a map. The coordinates come from the intent extras "lat" and
 * "lng", and the title is the product name found under the "uin" extra in the application's
 * DataItems. The map is requested asynchronously and drawn with one centred marker, and each
 * lifecycle callback, including onLowMemory, is forwarded to the MapView.
 */
package mobile.techglobal.trackpro;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.jsoup.helper.StringUtil;

import mobile.techglobal.trackpro.models.DataItemViewModel;

public class LocationReportActivity extends BaseActivity {
    private TextView _titleTv;
    private MapView _mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_report);

        TrackProApplication app = (TrackProApplication) getApplication();
        _titleTv = (TextView) findViewById(R.id.title_tv);
        _mapView = (MapView) findViewById(R.id.mapView);

        String uin = this.getIntent().getStringExtra("uin");
        // A blank uin gives the fixed title text. A non-blank uin that is not in DataItems leaves
        // the layout's own title unchanged.
        if (!StringUtil.isBlank(uin)) {
            DataItemViewModel dataItemViewModel = app.DataItems.get(uin);
            if (dataItemViewModel != null) {
                _titleTv.setText(dataItemViewModel.Product.gp_name);
            }
        } else {
            _titleTv.setText("Vị trí xe");
        }

        // Missing extras default to 0.0, which puts the marker at latitude 0, longitude 0.
        Double lat = this.getIntent().getDoubleExtra("lat", 0.0);
        Double lng = this.getIntent().getDoubleExtra("lng", 0.0);

        final LatLng location = new LatLng(lat, lng);
        // Forwarded by hand because MapView does not follow the activity lifecycle; onResume and
        // onPause below continue this.
        _mapView.onCreate(savedInstanceState);
        _mapView.onResume();
        _mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Draws one marker centred on the point (anchor 0.5, 0.5) and animates the camera
                // there at zoom 14 with the default duration.
                googleMap.clear();
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(location)
                        .anchor(0.5f, 0.5f);
                googleMap.addMarker(markerOptions);

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(location)
                        .zoom(14f)
                        .build();

                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        });

        ImageView back_btn = findViewById(R.id.iv_back_page);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The on-screen back arrow behaves exactly like the system Back button.
                onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        _mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        _mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _mapView.onDestroy();
    }

    /**
     * Passes low-memory signals to the map so it can release what it holds.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        _mapView.onLowMemory();
    }
}

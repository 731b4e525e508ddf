/*
 * Map cluster item that bundles a device, its tracker, the latest GPS report and the driver, and
 * tells observers when a newer report arrives. updateGpsReport adds seven hours to the report
 * time, swaps the report in, and notifies observers with the gap in milliseconds from the previous
 * report. getPosition returns the report's coordinates, or null when there is no report or the
 * tracker has expired.
 */
package mobile.techglobal.trackpro.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Calendar;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

import mobile.techglobal.trackpro.helpers.CommonHelper;

public class DataItemViewModel extends Observable implements ClusterItem{

    public Product Product;
    public TrackerViewModel Tracker;
    public GpsReport GpsReport;
    public DriverViewModel Driver;

    public int MessageType;

    public Marker Marker;

    public void updateGpsReport(GpsReport value){
        //Update time
        Calendar cal = Calendar.getInstance();
        // value must be non-null, because its GpsTime is read here before any check.
        cal.setTime(value.GpsTime);
        cal.add(Calendar.HOUR_OF_DAY, 7);
        value.GpsTime = cal.getTime();

        GpsReport previous = GpsReport;
        GpsReport = value;
        // This default gap applies to the first report, so the first update always notifies.
        long diffInMil = 20000;
        if (previous != null && value != null){
            diffInMil = CommonHelper.getDateDiff(previous.GpsTime, value.GpsTime, TimeUnit.MILLISECONDS);
        }
        setChanged();
        // Gaps of one second or less are not sent: 800 ms stays silent, while 5000 ms is sent as
        // 5000.
        if (diffInMil > 1000)
            notifyObservers(diffInMil);
    }

    @Override
    public LatLng getPosition() {
        if (GpsReport == null || Tracker.Expired) return null;

        return new LatLng(GpsReport.Lat, GpsReport.Lng);
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return Tracker.Uin;
    }

    @Override
    public Float getZIndex() {
        return 0f;
    }
}

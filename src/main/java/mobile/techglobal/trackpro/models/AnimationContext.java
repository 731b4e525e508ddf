/*
 * Bundles what a marker movement needs: the item, the start and end positions, and the duration.
 */
package mobile.techglobal.trackpro.models;

import com.google.android.gms.maps.model.LatLng;

public class AnimationContext {

    public DataItemViewModel Item;
    public LatLng From;
    public LatLng To;
    public long Duration;
    /**
     * Stores the four arguments as given, without checks.
     */
    public AnimationContext(DataItemViewModel item, LatLng from, LatLng to, long duration){
        Item = item;
        From = from;
        To = to;
        Duration = duration;
    }
}

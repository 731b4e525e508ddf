/*
 * Builds one row per Area, showing the name with the device name, the address, the radius in
 * metres and the entry and exit alert icons. Tapping a row opens AddAreaActivity with that area
 * passed under the "area" key. The context must be a BaseActivity, since its name-based getString
 * supplies the radius label.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mobile.techglobal.trackpro.models.Area;

public class AreaListAdapter extends ArrayAdapter<Area> {
    Activity context;
    int layoutId;
    ArrayList<Area> myArray;
    BaseActivity _base;

    /**
     * The cast throws ClassCastException if the activity passed in is not a BaseActivity.
     */
    public AreaListAdapter(Activity context, int resource, ArrayList<Area> objects) {
        super(context, resource, objects);
        this.context = context;
        layoutId = resource;
        this.myArray = objects;
        _base = (BaseActivity)context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // Inflates a new view on every call instead of reusing convertView, with no parent
        // attached.
        View itemView = inflater.inflate(layoutId, null);
        if (myArray.size() > 0 && position >= 0) {
            // The title is "Name - DeviceName" when Name is non-empty, otherwise DeviceName alone;
            // the radius label is looked up by resource name.
            final Area area = myArray.get(position);
            ((TextView)itemView.findViewById(R.id.area_name)).setText(area.Name != null && !area.Name.isEmpty() ? area.Name + " - " + area.DeviceName : area.DeviceName);
            ((TextView)itemView.findViewById(R.id.area_address)).setText(area.Address);
            ((TextView)itemView.findViewById(R.id.area_radius)).setText(_base.getString("common_radius") + ": " + area.Radius + "m");
            ((ImageView)itemView.findViewById(R.id.alertOnIn)).setImageResource(area.In ? R.drawable.fill_selected : R.drawable.fill_normal);
            ((ImageView)itemView.findViewById(R.id.alertOnOut)).setImageResource(area.Out ? R.drawable.fill_selected : R.drawable.fill_normal);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // putSerializable requires Area to be Serializable; the editor reads it back
                    // under "area".
                    Intent intent = new Intent(context, AddAreaActivity.class);
                    Bundle b = new Bundle();
                    b.putSerializable("area", area);
                    intent.putExtras(b);
                    context.startActivity(intent);
                }
            });
        }

        return itemView;
    }
}

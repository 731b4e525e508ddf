/*
 * Builds one list row per tracked device, with an icon, a name, a status line and five action
 * buttons. getView looks up the device's live data in the application's DataItems map by gp_uin
 * and hands that same entry to every button listener. The live, playback, photo and location
 * buttons store it in the shared _app.CurrentItem before they open another screen or switch page.
 * The live and playback buttons also check a signal, a stream permission and a device model before
 * they act.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import mobile.techglobal.trackpro.business.TrackerStatusProcessor;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.maputils.MapUtils;
import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.Product;

/**
 * The adapter keeps its own reference to the list it was given and reads rows from that list by
 * position. The same list backs ArrayAdapter's count.
 */
public class MyArrayAdapterDeviceCamera extends ArrayAdapter<Product> {

	Activity mContext;
    int mLayoutId;
    ArrayList<Product> mArray;
    
    /**
     * Supplies DataItems, the live-data map keyed by gp_uin, and CurrentItem, the shared slot that
     * each action button writes before it navigates.
     */
    TrackProApplication _app;
    
    public MyArrayAdapterDeviceCamera(Activity context,TrackProApplication app,int layoutId, ArrayList<Product> array) {
        super(context, layoutId, array);
        
        mContext = context;
        mLayoutId = layoutId;
        mArray = array;	
        _app=app;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {	    	
    	// convertView is never reused, so every call inflates a fresh row with no parent and
    	// attaches new listeners bound to this position's item and dataItem.
    	View row = mContext.getLayoutInflater().inflate(mLayoutId, null);
    	Product item = mArray.get(position);
    	
    	// dataItem is null when the app holds no live data for this gp_uin. The live, playback and
    	// location buttons refuse to act in that case.
    	final DataItemViewModel dataItem = _app.DataItems.get(item.gp_uin);

    	int resId;
    	// The fallback icon name is gp_icon plus "_avatar", so gp_icon "car" gives "car_avatar".
    	// It is used when there is no live data or no GpsReport; otherwise MapUtils chooses the
    	// icon from dataItem.
    	String resName = String.format("%s_avatar", item.gp_icon);
    	MapUtils mapUtils=new MapUtils(this.getContext());
    	if( dataItem != null && dataItem.GpsReport != null)
    	{
    		resId = mapUtils.getTrackerResourceId(dataItem);
    	}
    	else
    	{
    		resId = mapUtils.getResourceByName(resName);
    	}
        ((ImageView) row.findViewById(R.id.device_ic)).setImageResource(resId);

        ((TextView) row.findViewById(R.id.plate_number_tv)).setText(item.gp_name);

        // show tracker status only
        TrackerStatusProcessor status = new TrackerStatusProcessor(_app.DataItems.get(item.gp_uin), this.getContext());
        // TrackerStatusProcessor gets the same, possibly null, DataItems entry. The status text
        // colour is fixed whatever the status.
        TextView tvStatus = ((TextView) row.findViewById(R.id.device_status_tv));

        tvStatus.setTextColor(Color.parseColor("#ffb64a"));
        tvStatus.setText(status.getTrackerStatusString());


        LinearLayout go_to_live_btn = row.findViewById(R.id.go_to_live_btn);

        LinearLayout go_to_play_back_btn = row.findViewById(R.id.go_to_play_back_btn);

        LinearLayout go_to_Photo_btn = row.findViewById(R.id.go_to_photo_btn);

        LinearLayout go_to_location_btn = row.findViewById(R.id.go_to_location_btn);

        LinearLayout more_functions_btn = row.findViewById(R.id.more_functions_btn);

        // The checks run in order, and the first one that fails shows a long toast and returns.
        // The order is no live data, then gp_allow_stream equal to 0, then a model not found in
        // any supported list. A null gp_allow_stream counts as allowed.
        go_to_live_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dataItem == null) {
                    Toast.makeText(mContext, "Thiết bị đang mất tín hiệu!", Toast.LENGTH_LONG).show();

                    return;
                }

                if (item.gp_allow_stream != null && item.gp_allow_stream == 0) {
                    Toast.makeText(mContext, "Gói dữ liệu của xe không cho phép xem video.", Toast.LENGTH_LONG).show();

                    return;
                }

                // Model resolution keeps gp_model if it exactly matches a Howen name. Otherwise it
                // takes the first Howen name, in list order, that gp_model contains. Failing that,
                // it takes the second dash-separated piece, or the whole string when there is no
                // dash. For example, "ABC-123-X" gives "123".
                String gpModel = dataItem.Product.gp_model;

                if (!Constants.HowenModels.contains(dataItem.Product.gp_model)) {
                    // a Howen model name may be embedded in a longer model string
                    boolean flg = false;
                    for (int i = 0; i < Constants.HowenModels.size(); i++) {
                        String howen = Constants.HowenModels.get(i);

                        if (dataItem.Product.gp_model.contains(howen)) {
                            gpModel = howen;
                            flg = true;
                            break;
                        }
                    }

                    if (!flg) {
                        //extract model number only
                        String[] arr = dataItem.Product.gp_model.split("-");
                        if (arr.length > 1) {
                            gpModel = arr[1];
                        } else {
                            gpModel = arr[0];
                        }
                    }
                }

                // The resolved model is accepted if it appears in any one of the Howen,
                // SupportLiveModels or Streamax lists.
                if (!Constants.HowenModels.contains(gpModel) && !Constants.SupportLiveModels.contains(gpModel) && !Constants.StreamaxModels.contains(gpModel)) {
                    Toast.makeText(mContext, "Thiết bị không hỗ trợ tính năng này!", Toast.LENGTH_LONG).show();

                    return;
                }

                // CurrentItem is assigned before startActivity because the Intent carries no
                // extras.
                _app.CurrentItem = dataItem;
                Intent i = new Intent(_app, LiveVideoV2Activity.class);
                mContext.startActivity(i);
            }
        });

        // The playback check is narrower than the live check. It tests Howen against the full
        // gp_model, with no substring search. It tests SupportLiveModels against the dash piece
        // only, and it does not accept Streamax models.
        go_to_play_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dataItem == null) {
                    Toast.makeText(mContext, "Thiết bị đang mất tín hiệu!", Toast.LENGTH_LONG).show();

                    return;
                }

                if (item.gp_allow_stream != null && item.gp_allow_stream == 0) {
                    Toast.makeText(mContext, "Gói dữ liệu của xe không cho phép xem video.", Toast.LENGTH_LONG).show();

                    return;
                }

                //extract model number only
                String[] arr = dataItem.Product.gp_model.split("-");
                String gpModel = arr.length > 1 ? arr[1] : arr[0];

                if (!Constants.HowenModels.contains(dataItem.Product.gp_model) && !Constants.SupportLiveModels.contains(gpModel)) {
                    Toast.makeText(mContext, "Thiết bị không hỗ trợ tính năng này!", Toast.LENGTH_LONG).show();

                    return;
                }

                _app.CurrentItem = dataItem;
                // The Intent is built from the clicked view's context but started through the
                // adapter's context.
                Intent myIntent = new Intent(v.getContext(), VideoPlaybackActivity.class);
                getContext().startActivity(myIntent);
            }
        });

        go_to_Photo_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No signal, stream or model check is made here. CurrentItem is assigned even when
                // dataItem is null.
                _app.CurrentItem = dataItem;
                Intent myIntent = new Intent(mContext, CameraActivity.class);
                mContext.startActivity(myIntent);
            }
        });

        go_to_location_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Besides missing data, this also refuses when the tracker is marked Expired. It
                // reads dataItem.Tracker without a null check.
                if (dataItem == null || dataItem.Tracker.Expired) {
                    Toast.makeText(mContext, "Thiết bị đang mất tín hiệu!", Toast.LENGTH_LONG).show();

                    return;
                }

                _app.CurrentItem = dataItem;
                // Switches the activity's ViewPager to page 0 with animation. It then calls
                // onResume directly on the first TrackingFragment in the fragment manager's list,
                // with CurrentItem already set.
                ViewPager viewPager = mContext.findViewById(R.id.viewpager);
                viewPager.setCurrentItem(0, true);

                // This cast requires the hosting Activity to be a FragmentActivity.
                List<Fragment> fragments = ((FragmentActivity) mContext).getSupportFragmentManager().getFragments();
                for (int i = 0; i < fragments.size(); i++) {
                    Fragment fragment = fragments.get(i);

                    if (fragment instanceof TrackingFragment) {
                        fragment.onResume();
                        break;
                    }
                }
            }
        });

        // The listener body is empty, so a tap on this button has no effect.
        more_functions_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

    	return row;
    }

}

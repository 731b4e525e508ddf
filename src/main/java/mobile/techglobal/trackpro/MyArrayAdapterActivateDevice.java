/*
 * Shows products awaiting activation, one freshly inflated row per item, and collects the device
 * identifiers the user taps. Each row shows the name, the IMEI, today's date as the start and an
 * end date one month ahead for models listed in Constants.ShortActivateModels, or twelve months
 * ahead otherwise. Tapping a row's activate label marks it and appends that product's gp_uin to
 * the public Uins field, which the caller reads afterwards.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Calendar;
import java.util.Date;

import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.models.Product;

public class MyArrayAdapterActivateDevice extends ArrayAdapter<Product> {

  private Activity _context;
  private int _layoutId;
  private BaseActivity _base;
  private List<Product> _array;
  /**
   * Comma-separated gp_uin values of tapped rows, in tap order. It starts empty and each tap
   * appends, so tapping the same row twice lists its value twice.
   */
  public String Uins = "";
  public MyArrayAdapterActivateDevice(Activity context, int layoutId,
      List<Product> array) {
    super(context, layoutId, array);
    _context = context;
    _layoutId = layoutId;
    _array = array;
    // Throws ClassCastException unless the activity is a BaseActivity, which supplies the keyed
    // label text used below.
    _base = (BaseActivity) context;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = _context.getLayoutInflater();
    View view = inflater.inflate(_layoutId, null);

    if (_array.size() > 0 && position >= 0) {
      final Product product = _array.get(position);
      final TextView activateTv = (TextView) view.findViewById(R.id.activate_device_tv);
      activateTv.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          activateTv.setText(_base.getString("common_activated"));
          activateTv.setTextColor(Color.RED);
          // The first tap adds no leading comma: "" becomes "111", and a later tap on "222" gives
          // "111,222". Rebuilt rows lose the red label, but Uins keeps every tap.
          Uins = Uins.equals("") ? product.gp_uin: Uins + "," + product.gp_uin;
        }
      });

      TextView name = (TextView) view.findViewById(R.id.activate_device_name);
      name.setText(product.gp_name);
      TextView uin = (TextView) view.findViewById(R.id.activate_uin_tv);
      uin.setText("Imei: " + product.gp_uin);

      SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
      Calendar cal = Calendar.getInstance();
      cal.setTime(new Date());
      int addMonth = Constants.ShortActivateModels.contains(product.gp_model) ? 1 : 12;
      // Calendar.add clamps to the length of the target month, so day 31 plus one month into a
      // 30-day month ends on day 30.
      cal.add(Calendar.MONTH, addMonth);
      Date endDate = cal.getTime();

      TextView activeDate = (TextView) view.findViewById(R.id.active_date_tv);
      activeDate.setText(_base.getString("common_active_date") + ": " + sdf.format(new Date()));
      TextView endDateTv = (TextView) view.findViewById(R.id.end_date_tv);
      endDateTv.setText(_base.getString("setting_end_date") + ": " + sdf.format(endDate));
    }

    return view;
  }
}

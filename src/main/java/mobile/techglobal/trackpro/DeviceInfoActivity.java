/*
 * Shows the subscription and SIM details of the product whose gp_uin matches the "uin" intent
 * extra. Every text view is first set to the "alert_4" text, so it keeps that text when no product
 * in the application's Products list matches. Matching products fill the views, with dates
 * reformatted by convertTime and the SIM type code turned into a label by getSimType.
 */
package mobile.techglobal.trackpro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import mobile.techglobal.trackpro.models.Product;

public class DeviceInfoActivity extends BaseActivity {
    private TrackProApplication _app;

    private SimpleDateFormat _sdfDate, _sdfDateDefault;
    private String _uin = "";

    private TextView _imei, _deviceName, _plateNumber, _beginDate, _endDate, _gprs, _simNumber, _simType;
    private RelativeLayout _btnBackPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);

        Intent intent = getIntent();

        if (intent.getExtras() != null) {
            _uin = (String) intent.getExtras().get("uin");
        }

        // Both formatters are kept as fields because convertTime relies on them, so they must be
        // set before the product loop calls it.
        _sdfDateDefault = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss");
        _sdfDate = new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss");

        _deviceName = findViewById(R.id.tv_device_name);
        _plateNumber = findViewById(R.id.tv_plate_number);
        _imei = findViewById(R.id.tv_device_imei);
        _beginDate = findViewById(R.id.tv_begin_date);
        _endDate = findViewById(R.id.tv_end_date);

        _gprs = findViewById(R.id.tv_device_gprs);
        _simNumber = findViewById(R.id.tv_sim_number);
        _simType = findViewById(R.id.tv_sim_type);
        _btnBackPage = findViewById(R.id.btn_back_page);

        _deviceName.setText(getString("alert_4"));
        _plateNumber.setText(getString("alert_4"));
        _imei.setText(getString("alert_4"));
        _beginDate.setText(getString("alert_4"));
        _endDate.setText(getString("alert_4"));
        _gprs.setText(getString("alert_4"));
        _simNumber.setText(getString("alert_4"));
        _simType.setText(getString("alert_4"));

        _app = (TrackProApplication) getApplication();
        List<Product> products = _app.Products;

        // The loop does not stop at the first match, so if the uin is duplicated the last matching
        // product's values remain on screen.
        for (Product product : products) {
            if (product.gp_uin.equals(_uin)) {
                _deviceName.setText(product.gp_model);
                _plateNumber.setText(product.gp_name);
                _imei.setText(product.gp_uin);
                _beginDate.setText(convertTime(product.gp_begindate));
                _endDate.setText(convertTime(product.gp_enddate));
                // Only gp_gprs equal to 1 shows the "common_yes" text; any other value shows
                // "common_no".
                _gprs.setText(getString(product.gp_gprs == 1 ? "common_yes" : "common_no"));
                _simNumber.setText(product.gp_phone);
                _simType.setText(getSimType(product.gp_sim_type));
            }
        }

        // back page handler.
        _btnBackPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Reformats "yyyy-MM-dd'T'HH:mm:ss" to "dd/MM/yyyy HH:mm:ss", keeping the time; a null or
     * unparsable date is caught and yields "".
     */
    public String convertTime(String date){

        Date data = new Date();
        try {
            data = _sdfDateDefault.parse(date);
            return _sdfDate.format(data);
        } catch (Exception ex){
            return "";
        }
    }

    /**
     * Maps SIM type codes 1 through 7 to fixed labels; any other code, including 0 or a negative
     * value, falls through to the last label.
     */
    public String getSimType(int simType){
        if (simType == 1){
            return "Sim trả sau db 15";
        }
        else if (simType == 2){
            return "Sim trả trước";
        }
        else if (simType == 3){
            return "Sim trả trước db 10";
        }
        else if (simType == 4){
            return "Sim trả sau m 10";
        }
        else if (simType == 5){
            return "Sim khách";
        }
        else if (simType == 6){
            return "Sim đại lý trả sau";
        }
        else if (simType == 7){
            return "Sim đại lý trả trước";
        }

        return "Sim đại lý db 10";
    }
}

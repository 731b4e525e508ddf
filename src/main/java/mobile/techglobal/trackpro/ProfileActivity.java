/*
 * Shows the signed-in user's account details and offers logout, back and change-password actions.
 * onCreate reads the user from TrackProApplication.CurrentUser, fills the text views, and converts
 * the begin date from the server's ISO-like format to day/month/year. Logout calls
 * defaultInitialize, persists the application's Settings values to the private "Settings"
 * preferences and opens SettingActivity.
 */
package mobile.techglobal.trackpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.models.User;

public class ProfileActivity extends BaseActivity {

    private TrackProApplication _app;
    private User _account;
    private TextView _accountName;
    private TextView _createdDate;
    private TextView _userName;
    private TextView _userPhone;
    private TextView _userEmail;
    private TextView _userCompany;
    private TextView _userAddress;
    private TextView _accountType;
    private RelativeLayout _btnLogout;
    private RelativeLayout _btnBackPage;
    private RelativeLayout _btnGoToChangePassword;

    private SimpleDateFormat _sdfDate;
    private SimpleDateFormat _sdfDateDefault;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        _app = (TrackProApplication)getApplication();
        _account = _app.CurrentUser;
        // With no signed-in user the layout stays empty and none of the buttons get listeners.
        if(_account == null) return;

        // Both formatters use the default locale and time zone and must be built before
        // convertTime runs in the refresh step below.
        _sdfDateDefault = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        _sdfDate = new SimpleDateFormat("dd/MM/yyyy");

        _accountName = (TextView) findViewById(R.id.account_name);
        _accountType = (TextView) findViewById(R.id.account_type);
        _createdDate = (TextView) findViewById(R.id.created_date);
        _userAddress = (TextView)findViewById(R.id.user_address);
        _userEmail = (TextView) findViewById(R.id.user_mail);
        _userCompany = (TextView) findViewById(R.id.company_name);
        _userName = (TextView) findViewById(R.id.user_name);
        _userPhone =(TextView) findViewById(R.id.user_phone);
        _btnLogout = (RelativeLayout) findViewById(R.id.btn_logout);
        _btnBackPage = (RelativeLayout) findViewById(R.id.btn_back_page);
        _btnGoToChangePassword = (RelativeLayout)findViewById(R.id.btn_go_to_change_password);
        //refresh ui
        _accountName.setText(_account.gu_userid);
        _accountType.setText(CommonHelper.getAccountType(_account.gu_admin));
        _createdDate.setText(convertTime(_account.gu_begin_date));
        _userAddress.setText(_account.gu_address);
        _userEmail.setText(_account.gu_mail_host);
        _userCompany.setText(_account.gu_company);
        _userName.setText(_account.gu_fullname);
        _userPhone.setText(_account.gu_phone);

        _btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order matters: SaveSettings writes whatever Settings hold after
                // defaultInitialize. Any exception is printed and swallowed, so a failure leaves
                // the user on this screen.
                try{
                    _app.defaultInitialize();
                    SaveSettings(_app);
                    startActivity(new Intent(ProfileActivity.this, SettingActivity.class));
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });

        _btnBackPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        _btnGoToChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ProfileActivity.this, ChangePasswordActivity.class));
            }
        });
    }

    /**
     * commit() writes synchronously and its boolean result is ignored.
     */
    public void SaveSettings(TrackProApplication app) {
        // Fails fast with NullPointerException before the preferences are opened.
        Objects.requireNonNull(app);
        // The keys username, password and server are stored in the private "Settings" preferences
        // file.
        SharedPreferences tracProSettings = getSharedPreferences("Settings", MODE_PRIVATE);
        SharedPreferences.Editor sEditor = tracProSettings.edit();
        sEditor.putString("username", app.Settings.Username);
        sEditor.putString("password", app.Settings.Password);
        sEditor.putString("server", app.Settings.ServerAddress);
        sEditor.commit();
    }

    /**
     * Turns yyyy-MM-dd'T'HH:mm:ss text into dd/MM/yyyy, dropping the time part.
     */
    public String convertTime(String inputDate){
        Date _today = new Date();
        try{
            Date d = _sdfDateDefault.parse(inputDate);
            return _sdfDate.format(d);
        }catch(Exception ex){}
        return "";
    }
}

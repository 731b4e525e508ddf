/*
 * Collects account details in a form and checks them before anything is sent: both password fields
 * must be non-blank and equal, and the account name must be non-blank. It then posts all six
 * fields as a URL-encoded form body to the server address that came with the launching intent. The
 * request and JSON parsing run on an RxJava io thread, and the resulting ActionResult is handled
 * on the main thread. On success the entered username and password are written to the
 * "LastAccountKey" preferences and SettingActivity is started; otherwise the server's message is
 * shown in a toast.
 */
package mobile.techglobal.trackpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.net.URLEncoder;

import mobile.techglobal.trackpro.configuration.Settings;
import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.ActionResult;

import org.jsoup.helper.StringUtil;

public class AccountCreationActivity extends BaseActivity {

    /**
     * Form inputs bound in onCreate; the background lambda reads their text when the request is
     * built, so it sends whatever was typed when the create button was pressed.
     */
    private EditText _accNameEdt;
    private EditText _pwEdt;
    private EditText _confirmPwEdt;
    private EditText _uinEdt;
    private EditText _plateNumberEdt;
    private EditText _phoneNumberEdt;
    private ImageView _appLogoImg;

    /**
     * Server base address from the "url" intent extra; each request's WebClient is built from it,
     * and it stays null if the extra is absent.
     */
    private String _url;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_creation);

        _appLogoImg = (ImageView)findViewById(R.id.app_logo_img);;
        _accNameEdt = (EditText) findViewById(R.id.account_name_edt);
        _pwEdt = (EditText) findViewById(R.id.password_edt);
        _confirmPwEdt = (EditText) findViewById(R.id.confirm_password_edt);
        _uinEdt = (EditText) findViewById(R.id.uin_edt);
        _plateNumberEdt = (EditText) findViewById(R.id.plate_number_edt);
        _phoneNumberEdt = (EditText) findViewById(R.id.phone_number_edt);

        Intent intent = getIntent();
        if(intent != null){
            // Prefills the UIN field from the launching intent, so the user normally only supplies
            // the name, passwords, phone and plate number.
            _uinEdt.setText(intent.getStringExtra("uin"));
            _url = intent.getStringExtra("url");
        }

        try {
            Resources res = getResources();
            // Settings.AppLogo is a drawable name resolved at run time. getIdentifier returns 0
            // when no such drawable exists, and getDrawable(0) throws, so the catch falls back to
            // the bundled icon.
            Drawable drawable = res.getDrawable(res.getIdentifier(Settings.AppLogo, "drawable", getPackageName()));
            _appLogoImg.setImageDrawable(drawable);
        }catch (Exception e){
            _appLogoImg.setImageResource(R.drawable.t_track_pro_icon_1);
        }

        findViewById(R.id.ac_cancel_btn).setOnClickListener(v -> onBackPressed());

        findViewById(R.id.ac_creation_btn).setOnClickListener( v -> {
            // The password check runs before the name check. Either field blank (whitespace only
            // counts as blank) or the two differing stops here; for example "abc" and "abc "
            // differ, so the toast is shown and nothing is sent.
            if(_pwEdt.getText() == null || StringUtil.isBlank(_pwEdt.getText().toString()) || _confirmPwEdt.getText() == null || StringUtil.isBlank(_confirmPwEdt.getText().toString()) || !_pwEdt.getText().toString().equals(_confirmPwEdt.getText().toString())){
                Toast.makeText(AccountCreationActivity.this,"Vui lòng kiểm tra lại thông tin mật khẩu !" , Toast.LENGTH_LONG).show();
            }else {
                if(_accNameEdt.getText() == null || StringUtil.isBlank(_accNameEdt.getText().toString())){
                    Toast.makeText(AccountCreationActivity.this,"Tên tài khoản không được để trống !" , Toast.LENGTH_LONG).show();
                }else{
                    // Observable.create defers this lambda until subscription;
                    // subscribeOn(Schedulers.io()) runs the network call and parsing off the main
                    // thread, and observeOn moves the result back so the toasts and startActivity
                    // run on the UI thread.
                    Observable.create( emitter -> {
                        ActionResult accountCreationResult = null;
                        try{
                            WebClient client = new WebClient(_url);
                            // Each value is URL-encoded as UTF-8 so characters such as & or =
                            // cannot split the form body; for example a password "a&b" is sent as
                            // "a%26b".
                            String jsonString = client.post("/ApiV1/Home/ScanToCreate",String.format("username=%s&password=%s&confirmPassword=%s&phone=%s&uin=%s&plateNumber=%s",
                                    URLEncoder.encode(_accNameEdt.getText().toString(), "UTF-8"),URLEncoder.encode(_pwEdt.getText().toString(), "UTF-8"),URLEncoder.encode(_confirmPwEdt.getText().toString(), "UTF-8"),
                                    URLEncoder.encode(_phoneNumberEdt.getText().toString(), "UTF-8"),URLEncoder.encode(_uinEdt.getText().toString(), "UTF-8"),URLEncoder.encode(_plateNumberEdt.getText().toString(), "UTF-8")),"");

                            Type type = new TypeToken<ActionResult>(){}.getType();
                            // Reply keys are mapped to ActionResult fields through the camel-case
                            // naming strategy, and any date values must match
                            // yyyy-MM-dd'T'HH:mm:ss with no zone.
                            accountCreationResult = (ActionResult) new GsonBuilder().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(jsonString,type);

                        } catch (Exception e){
                            e.printStackTrace();
                        }

                        // If the request or parsing threw, the result is still null here; RxJava 2
                        // turns a null onNext into an error signal, so the error callback's toast
                        // is shown instead of the success handler.
                        emitter.onNext(accountCreationResult);
                    }).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe( res -> {
                                ActionResult accountCreationResult = (ActionResult)res;

                                if(!accountCreationResult.IsSuccess){
                                    Toast.makeText(AccountCreationActivity.this,accountCreationResult.Message , Toast.LENGTH_LONG).show();
                                }else {
                                    Toast.makeText(AccountCreationActivity.this,"Tạo tài khoản thành công, bạn hay đăng nhập vào để theo dõi." , Toast.LENGTH_LONG).show();
                                    Intent i = new Intent(AccountCreationActivity.this, SettingActivity.class);
                                    SharedPreferences sharedPreferences = getSharedPreferences("LastAccountKey", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("username",_accNameEdt.getText().toString());
                                    editor.putString("password",_pwEdt.getText().toString());
                                    // commit writes synchronously, unlike apply, so the saved
                                    // credentials are on disk before SettingActivity is started.
                                    editor.commit();
                                    startActivity(i);
                                }

                            }, e -> Toast.makeText(AccountCreationActivity.this, getString("login_alert1"), Toast.LENGTH_LONG).show());
                }
            }
        });
    }
}

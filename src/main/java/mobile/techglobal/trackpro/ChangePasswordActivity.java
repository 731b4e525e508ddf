/*
 * Lets the current user change their password. All three fields must be filled, the current
 * password must equal the one held in the app settings, and the new and confirmation entries must
 * match; a failed check shows a toast and stops. When all pass, a ChangePasswordTask runs with the
 * user id and the new password. It reports back through onTaskCompleted, which hides the loading
 * layout and, on success, saves the new password in the settings and in SharedPreferences.
 */
package mobile.techglobal.trackpro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.business.ChangePasswordTask;
import mobile.techglobal.trackpro.configuration.Settings;

public class ChangePasswordActivity extends AppCompatActivity implements AsyncTaskComplete {
    private RelativeLayout _btnChangePassword;
    private RelativeLayout _btnBackPage;
    private EditText _currentPassword;
    private EditText _newPassword;
    private EditText _confirmPassword;
    private TrackProApplication _app;
    private FrameLayout _layoutLoadding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);

        _app = (TrackProApplication) getApplication();
        _currentPassword = findViewById(R.id.current_password);
        _newPassword = findViewById(R.id.new_password);
        _confirmPassword = findViewById(R.id.confirm_new_password);
        _layoutLoadding = findViewById(R.id.layout_loadding);
        _btnChangePassword = findViewById(R.id.btn_change_password);
        _btnBackPage = findViewById(R.id.btn_back_page);
        ImageView loaddingImg = findViewById(R.id.loadding_image);
        // Same endless one-second spin around the icon's centre, shown while the task runs.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        loaddingImg.startAnimation(rotate);

        _btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_currentPassword.getText().toString().equals("")
                        || _newPassword.getText().toString().equals("")
                        || _confirmPassword.getText().toString().equals("")){
                    Toast.makeText(ChangePasswordActivity.this,"Không được để chống trường nào cả.",Toast.LENGTH_LONG).show();
                    return;
                }
                // Checked against the locally saved password, not the server.
                if (!_currentPassword.getText().toString().equals(_app.Settings.Password)){
                    Toast.makeText(ChangePasswordActivity.this,"Mật khẩu không chính xác.",Toast.LENGTH_LONG).show();
                    return;
                }
                if (!_newPassword.getText().toString().equals(_confirmPassword.getText().toString())){
                    Toast.makeText(ChangePasswordActivity.this,"Mật khẩu mới và xác nhận không khớp nhau.",Toast.LENGTH_LONG).show();
                    return;
                }
                //change password
                _layoutLoadding.setVisibility(View.VISIBLE);
                Log.i("ChangepASWord",_app.CurrentUser.gu_id+"");
                // This activity is passed as the callback, so onTaskCompleted receives the task's
                // result.
                ChangePasswordTask task = new ChangePasswordTask(_app, _app.CurrentUser.gu_id, _newPassword.getText().toString(), ChangePasswordActivity.this);
                task.execute();
            }
        });

        _btnBackPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onTaskCompleted(Object result) {
        _layoutLoadding.setVisibility(View.GONE);
        if ((Boolean)result){
            Toast.makeText(this,"Đổi mật khẩu thành công.",Toast.LENGTH_LONG).show();
            // The local copy changes only after the server reports success, so the next
            // current-password check uses the new value.
            _app.Settings.Password=_newPassword.getText().toString();
            SaveSettings(_app,_app.Settings);
        }
        else Toast.makeText(this,"Đổi mật khẩu thất bại.",Toast.LENGTH_LONG).show();
    }

    /**
     * Stores username, password and server in the private "Settings" preferences from the given
     * settings object. commit writes synchronously on the calling thread and its result is
     * ignored, and requireNonNull throws if _app is null.
     */
    public void SaveSettings(TrackProApplication _app, Settings settings) {
        Objects.requireNonNull(_app);
        SharedPreferences preferences = getSharedPreferences("Settings",MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("username", settings.Username);
        editor.putString("password", settings.Password);
        editor.putString("server", settings.ServerAddress);

        editor.commit();
    }
}

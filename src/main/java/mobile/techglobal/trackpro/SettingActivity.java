/*
 * Login screen that prefills the username, server and password fields from the LastAccountKey
 * preferences and offers two paths. A barcode scan opens AccountCreationActivity with the scanned
 * text and a server address. Login checks the network and the fields, shows the loading overlay
 * and starts a GetAccessTokenTask with this activity as its AsyncTaskComplete callback.
 * onTaskCompleted parses the response into an AccessToken; with a non-empty token it writes the
 * credentials to both preference files, initializes the application and opens MainActivity. Its
 * results go through showLoginInformationMessage, which hides the overlay after 500 ms and may
 * show a toast.
 */
package mobile.techglobal.trackpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;

import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.business.GetAccessTokenTask;
import mobile.techglobal.trackpro.configuration.Settings;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.models.AccessToken;

import org.json.JSONException;

public class SettingActivity extends BaseActivity implements AsyncTaskComplete{
	private FrameLayout _loaddingScreen;
	private EditText _edtUsername;
	private EditText _edtPassword;
	private EditText _edtServer;
	private ImageView _appLogoImg;
	/**
	 * Default messages for an invalid server, a failed login and missing input. They are static,
	 * so all instances share them, and onCreate replaces them with values looked up under
	 * login_alert1 to login_alert3.
	 */
	private static String _validateServer = "Địa chỉ website bạn nhập không đúng. Yêu cầu nhập lại địa chỉ website khác.";
	private static String _loginFailed = "Không thể đăng nhập. Bạn vui lòng kiểm tra lại thông tin tài khoản.";
	private static String _needLoginInformation = "Bạn vui lòng nhập đầy đủ thông tin.";

	// Register  ActivityResultLauncher
	private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
			result -> {
				// A null content means no code was read. A null original intent is a plain cancel,
				// and the MISSING_CAMERA_PERMISSION extra adds a toast asking for camera
				// permission; any other case does nothing.
				if(result.getContents() == null) {
					Intent originalIntent = result.getOriginalIntent();
					if (originalIntent == null) {
						Log.d("MainActivity", "Cancelled scan");
					} else if(originalIntent.hasExtra("MISSING_CAMERA_PERMISSION")) {
						Log.d("MainActivity", "Cancelled scan due to missing camera permission");
						Toast.makeText(this, "Yêu cầu cấp phép quyền sử dụng Camera", Toast.LENGTH_LONG).show();
					}
				} else {
					Log.d("MainActivity", "Scanned");
					Intent intent = new Intent(this, AccountCreationActivity.class);
					intent.putExtra("uin", result.getContents());
					String server = _edtServer.getText().toString();
					// A blank server field falls back to gps-tracking.example. For example, a
					// field holding two spaces sends that default, while any other text is passed
					// as typed.
					intent.putExtra("url", server.isEmpty() || server.isBlank() ? "gps-tracking.example" : server);
					startActivity(intent);
				}
			});
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_setting);

		// These assignments overwrite the static defaults, so every later message comes from these
		// lookups.
		_validateServer = getString("login_alert1");
		_loginFailed = getString("login_alert2");
		_needLoginInformation = getString("login_alert3");

		// The background of loadding_image must be an AnimationDrawable, or this cast throws
		// before any field below is bound.
		AnimationDrawable loaddingAnimation = 
		     (AnimationDrawable)((ImageView)findViewById(R.id.loadding_image)).getBackground();
		loaddingAnimation.start();
		
		
		_loaddingScreen = (FrameLayout)findViewById(R.id.loadding);
		_edtUsername = (EditText)findViewById(R.id.username_input);
		_edtPassword = (EditText)findViewById(R.id.password_input);
		_edtServer = (EditText)findViewById(R.id.server_input);
		_appLogoImg = (ImageView)findViewById(R.id.app_logo_img);
		try
		{
			Resources res = getResources();
			// Resolves the logo by the drawable name in Settings.AppLogo. An unknown name yields
			// identifier 0, getDrawable then throws, and the catch falls back to
			// t_track_pro_icon_1.
			Drawable logo = res.getDrawable(res.getIdentifier(Settings.AppLogo, "drawable", getPackageName()));
			_appLogoImg.setImageDrawable(logo);
		}
		catch (Exception ex)
		{
			_appLogoImg.setImageResource(R.drawable.t_track_pro_icon_1);
		}
		
    	// Prefills from LastAccountKey, the file SaveLastAccount writes; absent keys give empty
    	// fields.
    	SharedPreferences settings = getSharedPreferences("LastAccountKey", MODE_PRIVATE);
    	String userName = settings.getString("username", "");
    	String server = settings.getString("server", "");
    	String password = settings.getString("password", "");
		_edtUsername.setText(userName);
		_edtServer.setText(server);
		_edtPassword.setText(password);

		findViewById(R.id.barcode_scan_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScanOptions options = new ScanOptions();
				// ONE_D_CODE_TYPES is copied into a new list so that QR_CODE can be added without
				// changing the shared constant.
				ArrayList<String> codeTypes = new ArrayList<String>(ScanOptions.ONE_D_CODE_TYPES);
				codeTypes.add(ScanOptions.QR_CODE);
				options.setDesiredBarcodeFormats(codeTypes);
				options.setPrompt("Quét mã vách thiết bị");
				options.setCameraId(0);// Use a specific camera of the device

				options.setBeepEnabled(false);
				options.setBarcodeImageEnabled(true);
				barcodeLauncher.launch(options);
			}
		});
	}

	/**
	 * Writes the credentials to the Settings file, which StartActivity.getSettingData reads for
	 * automatic login. Other keys there, such as subscribe, are left as they were, and commit
	 * writes synchronously.
	 */
	public void SaveSettings(TrackProApplication application, Settings settings)
	{
		SharedPreferences _settings = getSharedPreferences("Settings", MODE_PRIVATE);
	    SharedPreferences.Editor editor = _settings.edit();
	    editor.putString("username", settings.Username);
	    editor.putString("password", settings.Password);
	    editor.putString("server", settings.ServerAddress);
	    editor.commit();
	}

	/**
	 * Writes the same three values to LastAccountKey, which onCreate reads to prefill the form.
	 */
	public void SaveLastAccount(TrackProApplication application, Settings settings)
	{
		SharedPreferences _settings = getSharedPreferences("LastAccountKey", MODE_PRIVATE);
	    SharedPreferences.Editor editor = _settings.edit();
	    editor.putString("username", settings.Username);
	    editor.putString("server", settings.ServerAddress);
	    editor.putString("password", settings.Password);
	    editor.commit();
	}
	
    public void login(View view)  throws JSONException {
    	String username = _edtUsername.getText().toString();
    	String password = _edtPassword.getText().toString();
    	String server = _edtServer.getText().toString();

		// The network is checked before the fields, so with no connection the missing-input
		// message never appears.
		if (!CommonHelper.isNetworkAvailable(this)) {
			Toast.makeText(this, Constants.NoNetworkMessage, Toast.LENGTH_LONG).show();
			return;
		}

    	// All three fields must be non-empty, and whitespace counts as input here, unlike the
    	// blank check in the scan callback. The overlay is shown before the task starts and is
    	// hidden only through showLoginInformationMessage.
    	if (!username.isEmpty() && !password.isEmpty() && !server.isEmpty()) {
    		_loaddingScreen.setVisibility(View.VISIBLE);
        	GetAccessTokenTask task = new GetAccessTokenTask(server, username, password, this);
        	task.execute();
    	}
    	else {
    		Toast.makeText(this, _needLoginInformation, Toast.LENGTH_LONG).show();
    	}
    }
    
	@Override
	public void onTaskCompleted(Object result) {
		try {
			ObjectMapper mapper = new ObjectMapper();
	    	// The response text is parsed as JSON into AccessToken; a parse failure goes to the
	    	// catch below.
	    	final AccessToken token = mapper.readValue(result.toString(), AccessToken.class);
	    	TrackProApplication app = ((TrackProApplication)getApplication());
	    	
    		if (token.access_token != null && !token.access_token.isEmpty()) {
	    		// run() is called directly, so this work happens on the calling thread instead of
	    		// being posted. Settings are rebuilt from the current field text, not from the
	    		// values login sent. Both preference files are written before the application is
	    		// initialized and MainActivity starts, and showLoginInformationMessage(null) then
	    		// only hides the overlay.
	    		Runnable myRunnable = new Runnable(){
	    		   public void run(){
	    			   try {
	    				   Settings settings = new Settings(_edtServer.getText().toString(), _edtUsername.getText().toString(),
	    						   _edtPassword.getText().toString(), false);
	    				   SaveSettings(app, settings);
	    				   SaveLastAccount(app, settings);
	    				   app.Settings = settings;
	    				   app.AccessToken = token.access_token;
	    				   
	    				   app.initialize(settings, token.access_token);
	    				   Intent intent = new Intent(SettingActivity.this, MainActivity.class);
	    				   startActivity(intent);
	    				   showLoginInformationMessage(null);
	    			   } catch(Exception e) {
	    				   e.printStackTrace();
	    			   }
	    		   }
	    		};
	    		myRunnable.run();
	    	} else{
	    		// A response that parses but carries no access token counts as a failed login.
	    		showLoginInformationMessage(_loginFailed);
	    	}
    	}
    	
    	catch (Exception e) {
    		// An unparseable but non-empty response reports a failed login; an empty one reports
    		// an invalid server address.
    		if (result.toString() != null && !result.toString().isEmpty())
	    	{
    			showLoginInformationMessage(_loginFailed);
	    	}
	    	else{
	    		showLoginInformationMessage(_validateServer);
	    	}
	    }
    }
	
    /**
     * The Handler binds to the looper of the calling thread. After 500 ms it hides the overlay and
     * toasts the message unless the message is null or empty.
     */
    private void showLoginInformationMessage(final String message) {
		// Hide the loading screen after a short delay and show the message, if any
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
	         public void run() {
	        	 _loaddingScreen.setVisibility(View.GONE);
	        		if (message != null && !message.isEmpty()) {
	        			Toast.makeText(SettingActivity.this, message, Toast.LENGTH_LONG).show();
	        		}
	         }
	    }, 500);
    }
}

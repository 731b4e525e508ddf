/*
 * Loads a saved notification-alarm configuration from shared preferences and asks the server for
 * the user's stored configurations. It then fills switches, numeric labels and a list of phone
 * numbers from the entry whose phone id matches this device. Edits go through small input dialogs
 * into fields. Saving copies those fields back into the same Config object, serializes it with
 * Gson, sends it to the server, stores it locally and fetches again. Server replies arrive through
 * onTaskCompleted, which tells registration results (JSON text with an isSuccess key) apart from
 * configuration lists (a NotificationConfig object).
 */
package mobile.techglobal.trackpro;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.business.GetNotificationConfigsTask;
import mobile.techglobal.trackpro.business.RegisterConfigNotificationTask;
import mobile.techglobal.trackpro.business.RegisterNotificationTask;
import mobile.techglobal.trackpro.configuration.Settings;
import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.models.Config;
import mobile.techglobal.trackpro.models.NotificationConfig;

import org.json.JSONObject;

/**
 * Implements AsyncTaskComplete so the background tasks started here hand their results back
 * through onTaskCompleted.
 */
public class ConfigActivity extends BaseActivity implements AsyncTaskComplete {

	/**
	 * Request code matched in onRequestPermissionsResult to recognise the reply to the
	 * READ_PHONE_STATE request.
	 */
	private static final int REQUEST_PHONE_STATE = 1;
	/**
	 * Follows the notification checkbox; sent by ResgisterNotification and copied into
	 * Settings.Subscribe when the server reports success.
	 */
	private boolean _subscribe = false;
	private FrameLayout _loadding;
	private CheckBox _reciveNotification;
	private TrackProApplication _app;

	private boolean _switch1 = true, _switch2 = true, _switch3 = true;

	/**
	 * True means Vietnamese. It is flipped by the language switch and decides config.Language on
	 * save.
	 */
	private boolean _lang;

	private Switch _swichLangBtn,_switchTc400AutoPlay,_switchVibrate,_switchDeviceVibrate,_switchMoving,_switchOverSpeed,_switchClusterMarkers,_switchAccOn;
	private ImageView _switchBtn2,_switchBtn3,switchBtn1;
	private TextView _langTv;
	private TextView _downRadiusBtn, _upRadiusBtn;
	private int _radius;
	private Context _context;
	private RelativeLayout _layouRadius,_layoutAntiThiefTime,_layoutSpeedLimit;
	private RelativeLayout _btnBackPage;
	private TextView _antiThiefTimeTv;
	/**
	 * Stays at 12 until a server configuration replaces it in updateUIFromConfig or the hour
	 * dialog sets it.
	 */
	private int _antiThiefHour = 12;
	private Button _btnSaveConfig;
	private TextView _radiusTv;
	private int _limitSpeed;
	private TextView _speedLimitTv;
	/**
	 * Identifies this device's entry among the user's server configurations; taken from the local
	 * config and generated in updateConfigFromUI when empty.
	 */
	private String _phoneId;
	private Switch _switchWarnByCall;
	private Switch _switchTc500AutoPlay;
	/**
	 * Single number edited by showInputPhoneDialog, kept apart from the multi-number list below.
	 */
	private String _phoneToReceiveCall = "";
	private TextView _phoneNumber;
	private LinearLayout _phoneNumbersLayout;
	/**
	 * Kept in step with the rows inside _phoneNumbersLayout; addPhoneNumberToUI and the delete
	 * confirmation are the places that change both together.
	 */
	private ArrayList<String> _phoneListToReceiveCall = new ArrayList<>();
	private ImageView _addPhoneNumberBtn;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_activity);

		_app = (TrackProApplication) getApplication();
		_context=this;
		
		// Returning here leaves the layout inflated but no views bound and no listeners set.
		if (_app == null || _app.Settings == null) {
			return;
		}

		_loadding = (FrameLayout) findViewById(R.id.loadding);
		
		ImageView loadingImage = (ImageView) findViewById(R.id.loadding_image);

		// Turns the loading image about its own centre once per second, repeating forever; the
		// surrounding overlay is hidden in onTaskCompleted.
		RotateAnimation anim = new RotateAnimation(0.0f, 360.0f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(1000);
		anim.setRepeatCount(RotateAnimation.INFINITE);
		anim.setInterpolator(new LinearInterpolator());
		loadingImage.startAnimation(anim);

		_reciveNotification = (CheckBox) findViewById(R.id.chkReceiveWarnings);
		// Initial state only; updateUIFromConfig overwrites it once the server list arrives.
		_reciveNotification.setChecked(_app.Settings.Subscribe);

		_swichLangBtn				= (Switch) findViewById(R.id.btn_swich_lang);
		_langTv 					= (TextView) findViewById(R.id.tv_lang);
		_downRadiusBtn 				= (TextView) findViewById(R.id.btn_down_radius);
		_upRadiusBtn 				= (TextView) findViewById(R.id.btn_up_radius);
		_radiusTv					= (TextView) findViewById(R.id.radiusTv);
		_switchAccOn 				= (Switch) findViewById(R.id.acc_on);
		_switchVibrate 				= (Switch) findViewById(R.id.device_vibrate);
		_switchMoving 				= (Switch) findViewById(R.id.device_move);
		_switchOverSpeed 			= (Switch) findViewById(R.id.btn_swich_over_speed);
		_switchWarnByCall 			= (Switch) findViewById(R.id.warn_by_call_switch);
		_switchTc400AutoPlay 		= (Switch) findViewById(R.id.switch_tc400_auto_play);
		_switchTc500AutoPlay 		= (Switch) findViewById(R.id.switch_tc500_auto_play);
		_layouRadius 				= (RelativeLayout) findViewById(R.id.layouRadius);
		_layoutAntiThiefTime 		= (RelativeLayout) findViewById(R.id.layoutAntiThiefTime);
		_layoutSpeedLimit 			= (RelativeLayout) findViewById(R.id.layoutSpeedLimit);
		_speedLimitTv				= (TextView) findViewById(R.id.speedLimit);
		_antiThiefTimeTv 			= (TextView) findViewById(R.id.antiThiefTimeTv);
		_btnBackPage 				= (RelativeLayout) findViewById(R.id.btn_back_page);
		_phoneNumbersLayout 		= (LinearLayout) findViewById(R.id.phone_numbers_layout);
		_addPhoneNumberBtn 			= (ImageView) findViewById(R.id.add_phone_number_btn);
		_switchClusterMarkers 		= (Switch) findViewById(R.id.btn_swich_cluster);


		/*
		Bắt đầu lấy giá trị và setting từ config từ local
		 */

		SharedPreferences configPrefs = getSharedPreferences(Constants.configKey, MODE_PRIVATE);
		String configStr = configPrefs.getString(Constants.configKey, "");
		// serializeNulls writes null fields as explicit nulls. The naming strategy and date
		// pattern must match what the server and the stored JSON use, since the same Gson reads
		// and writes both.
		Gson gson = new GsonBuilder().serializeNulls().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
				.setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
		Type type = new TypeToken<Config>() {}.getType();

		// One Config instance is shared by the token listener and the save button, so the token
		// written asynchronously and the values copied from the UI land in the same object.
		final Config config = configStr == "" ? new Config() : gson.fromJson(configStr, type);
		_phoneId = config.PhoneId;
		final ConfigActivity self = this;
		// _phoneId is already set above, which the reply handler needs to pick this device's entry
		// from the returned list.
		new GetNotificationConfigsTask(_app, this, _app.CurrentUser.gu_userid).execute();
		// The token arrives asynchronously; a failed task leaves config.NotificationToken
		// unchanged.
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				if (!task.isSuccessful()) {
					return;
				}
				config.NotificationToken = task.getResult();
			}
		});
		
		_btnSaveConfig = (Button) findViewById(R.id.btnSaveConfig);
		_btnSaveConfig.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Order on save: copy the UI into config, check the token, then send, store
				// locally and fetch again. The token checked here is the value updateConfigFromUI
				// just read from the Settings preferences. When it is empty, nothing is sent or
				// stored.
				SharedPreferences.Editor editor = configPrefs.edit();
				updateConfigFromUI(config);
				if (config.NotificationToken == null || config.NotificationToken == "") {
					Toast.makeText(getBaseContext(), getString("config_invalid_token"),
							Toast.LENGTH_LONG).show();
					return;
				}
				String json = gson.toJson(config);
				String serverName = _app.Settings.ServerAddress;
				String username = _app.Settings.Username;
				// The local write below happens right after the request starts, without waiting
				// for the server's answer.
				new RegisterConfigNotificationTask(_app, serverName, username, json, self).execute();
				editor.putString(Constants.configKey, json);
				editor.commit();
				// Started right after the save request with no wait between them, so both replies
				// reach onTaskCompleted in whatever order they finish.
				new GetNotificationConfigsTask(_app, self, _app.CurrentUser.gu_userid).execute();
			}
		});

		// The radius can be edited only while the moving alarm is on. setVal stores the current
		// radius on the enum constant so the dialog opens prefilled.
		_layouRadius.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_switchMoving.isChecked()){
					showInputDialog(dialogType.RADIUS.setVal(_radius));
				}else {
					Toast.makeText(_context, getString("alert_7"), Toast.LENGTH_LONG).show();
				}	

			}
		});


		_layoutAntiThiefTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showInputDialog(dialogType.HOUR.setVal(_antiThiefHour));
			}
		});

		_layoutSpeedLimit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (_switchOverSpeed.isChecked()){
					showInputDialog(dialogType.SPEED.setVal(_limitSpeed));
				}else {
					Toast.makeText(_context, getString("alert_8"), Toast.LENGTH_LONG).show();
				}
			}
		});

		// Only _subscribe changes here; on save, config.ReceiveNotification is read from the
		// checkbox directly.
		_reciveNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton,
										 boolean b) {

					_subscribe = b;
			}
		});

		/*
		Bắt đầu lấy giá trị và setting lang từ local
		 */
		SharedPreferences languagePrefs = getSharedPreferences(Constants.languageKey, MODE_PRIVATE);
		String lang = languagePrefs.getString(Constants.languageKey, "");
		// An empty stored value falls back to Vietnamese, shown with the switch unchecked.
		lang = lang.equals("") ? Constants.vi : lang;
		_lang = lang.equals(Constants.vi);
		if (_lang){
			_langTv.setText("Việt Nam");
			_swichLangBtn.setChecked(false);
		}else {
			_langTv.setText("English");
			_swichLangBtn.setChecked(true);
		}

		// A click listener rather than a checked-change listener, so the setChecked calls above do
		// not write the preference. commit writes synchronously.
		_swichLangBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_lang = !_lang;
				SharedPreferences.Editor editor = languagePrefs.edit();
				if(_lang){
					_langTv.setText("Việt Nam");
					editor.putString(Constants.languageKey, Constants.vi); // Storing string

				}else {
					_langTv.setText("English");
					editor.putString(Constants.languageKey, Constants.en); // Storing string
				}
				editor.commit();
			}
		});

		// Toggling does nothing immediately; the switch state is read only when saving.
		_switchWarnByCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
			}
		});

		_btnBackPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		_addPhoneNumberBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAddPhoneNumberDialog();
			}
		});
	}

	/**
	 * Copies every screen value and field into config. PhoneId is generated once as a random UUID
	 * when empty, and _phoneId is updated too, so the next server list matches this device's new
	 * entry.
	 */
	private void updateConfigFromUI(Config config) {
		config.ReceiveNotification = _reciveNotification.isChecked();
		config.AccOnAlarm = _switchAccOn.isChecked();
		config.VibrateAlarm = _switchVibrate.isChecked();
		config.MovingAlarm = _switchMoving.isChecked();
		config.OverSpeedAlarm = _switchOverSpeed.isChecked();
		if (config.PhoneId == null || config.PhoneId == "") {
			config.PhoneId = UUID.randomUUID().toString();
			_phoneId = config.PhoneId;
		}
		// Replaces any token already in config with the one stored under Settings, or an empty
		// string when none is stored.
		config.NotificationToken = getSharedPreferences("Settings", MODE_PRIVATE)
				.getString("notificationToken", "");
		config.Language = _lang ? Constants.vi : Constants.en;
		config.MovingRadius = _radius;
		config.SpeedLimit = _limitSpeed;
		config.AppId = "mobile.example.trackpro";
		config.WarningByCalling = _switchWarnByCall.isChecked();
		config.PhoneToReceiveCall = _phoneToReceiveCall;
		config.Tc400AutoPlay = _switchTc400AutoPlay.isChecked();
		config.Tc500AutoPlay = _switchTc500AutoPlay.isChecked();
		// The list becomes a fresh array in its current order.
		config.PhoneListToReceiveCall = _phoneListToReceiveCall.toArray(new String[0]);
		config.AntiThiefActiveHours = _antiThiefHour;
		config.ClusterMarkers = _switchClusterMarkers.isChecked();
	}

	/**
	 * Besides the switches and labels, it loads _radius, _limitSpeed and _antiThiefHour so later
	 * dialogs open with the server's values.
	 */
	private void updateUIFromConfig(Config config) {
		// Set before the null check, so with no configuration the label still shows the current
		// hour, 12 by default.
		_antiThiefTimeTv.setText(String.format("%s giờ", _antiThiefHour));
		if (config == null) return;
		_reciveNotification.setChecked(config.ReceiveNotification);
		_switchAccOn.setChecked(config.AccOnAlarm);
		_switchVibrate.setChecked(config.VibrateAlarm);
		_switchMoving.setChecked(config.MovingAlarm);
		_switchOverSpeed.setChecked(config.OverSpeedAlarm);
		_radiusTv.setText(config.MovingRadius + " m");
		_switchWarnByCall.setChecked(config.WarningByCalling);
		_phoneToReceiveCall = config.PhoneToReceiveCall;
		_speedLimitTv.setText(config.SpeedLimit + " km/h");
		_switchTc400AutoPlay.setChecked(config.Tc400AutoPlay);
		_switchTc500AutoPlay.setChecked(config.Tc500AutoPlay);
		_radius = config.MovingRadius;
		_limitSpeed = config.SpeedLimit;
		_antiThiefTimeTv.setText(String.format("%s giờ", config.AntiThiefActiveHours));
		_antiThiefHour = config.AntiThiefActiveHours;
		_switchClusterMarkers.setChecked(config.ClusterMarkers);
		// The rows and the list shown so far are replaced: each number goes through
		// addPhoneNumberToUI, so the list and the rows on screen are filled together.
		_phoneNumbersLayout.removeAllViews();
		_phoneListToReceiveCall.clear();
		_addPhoneNumberBtn.setVisibility(View.VISIBLE);
		// With no numbers the add button stays visible. With, for example, four numbers from the
		// server, all four rows are added and the button is hidden from the third onward.
		if (config.PhoneListToReceiveCall == null || config.PhoneListToReceiveCall.length == 0) return;
		for (int i = 0; i < config.PhoneListToReceiveCall.length; i++) {
			addPhoneNumberToUI(config.PhoneListToReceiveCall[i]);
		}
	}

	/**
	 * Below Android M, or when the permission is already granted, registration runs at once. Both
	 * rationale branches request the same permission, and the answer comes back through
	 * onRequestPermissionsResult.
	 */
	private void checkForPhoneStatePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Marshmallow+
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.READ_PHONE_STATE)) {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
							REQUEST_PHONE_STATE);
				} else {
					// READ_PHONE_STATE permission has not been granted yet. Request it directly.
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
							REQUEST_PHONE_STATE);
				}
			}else {
				ResgisterNotification();
			}
		} else {
			ResgisterNotification();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_PHONE_STATE) {
			// An empty result array, as when the request is cancelled, is treated like a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				ResgisterNotification();
			} else {
				Toast.makeText(this, getString("alert_1"),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Used for radius, speed and hour; the enum constant carries the unit for the title, the
	 * prefilled value, and the label to update.
	 */
	private void showInputDialog(dialogType type) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString("config_input_param") + " (" + type.getUnit() + ")");

			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			input.setText(type.getVal() + "");
			alert.setView(input);

			alert.setPositiveButton(getString("common_save"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					String value = input.getText().toString();
					// Only plain digit strings pass, so empty input, signs and decimals get the
					// toast. A digit string beyond int range, such as 9999999999, passes this
					// check, but parseInt then throws NumberFormatException.
					boolean isNumeric = value.matches("\\d+");
					if (isNumeric) {
						int val = Integer.parseInt(value);
						// Any type other than RADIUS or SPEED is handled as HOUR.
						if (type==dialogType.RADIUS){
							_radius = val;
						}else if (type==dialogType.SPEED){
							_limitSpeed = val;
						}else {
							_antiThiefHour = val;
						}
						((TextView) findViewById(getResources().getIdentifier(type.getTextViewId(),"id",_context.getPackageName()))).setText(val + " " + type.getUnit());
					} else {
						Toast.makeText(getBaseContext(), getString("config_invalid_integer"), Toast.LENGTH_LONG).show();
					}
				}
			});

			alert.setNegativeButton(getString("common_cancel"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alert.show();
	}

	/**
	 * On save or cancel, an empty number turns the warn-by-call switch off, so the switch is never
	 * left on without a number.
	 */
	private void showInputPhoneDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString("config_phone_param"));

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		alert.setView(input);
		input.setText(this._phoneToReceiveCall);
		alert.setPositiveButton(getString("common_save"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				String value = input.getText().toString();
				_phoneToReceiveCall = value;
				if (_phoneToReceiveCall.equals("")) {
					_switchWarnByCall.setChecked(false);
				}
			}
		});

		alert.setNegativeButton(getString("common_cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				if (_phoneToReceiveCall.equals("")) {
					_switchWarnByCall.setChecked(false);
				}
			}
		});
		alert.show();
	}

	/**
	 * Empty input is ignored; the text is not checked against numbers already listed, so the same
	 * number can be added twice.
	 */
	private void showAddPhoneNumberDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString("config_phone_param"));

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		alert.setView(input);
		alert.setPositiveButton(getString("common_save"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				String value = input.getText().toString();
				if (!value.equals("")) {
					addPhoneNumberToUI(value);
				}
			}
		});

		alert.setNegativeButton(getString("common_cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}

	/**
	 * Builds one row: a 160dp-wide RelativeLayout with an 8dp top margin, the number on the left
	 * with a 12dp margin, and a 14dp delete icon on the right. At density 2.0, 8dp becomes 16
	 * pixels.
	 */
	private void addPhoneNumberToUI(String phoneNumber) {
		RelativeLayout phoneLayout = new RelativeLayout(getBaseContext());
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, getResources().getDisplayMetrics());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = (int) (8 * getResources().getDisplayMetrics().density);
		_phoneNumbersLayout.addView(phoneLayout, params);
		TextView textView = new TextView(getBaseContext());
		RelativeLayout.LayoutParams paramsPhoneNumberLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsPhoneNumberLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		paramsPhoneNumberLayout.setMargins((int) (12 * getResources().getDisplayMetrics().density), 0, 0, 0);
		textView.setText(phoneNumber);
		// The TextView is added first so the delete confirmation can find it as child 0.
		phoneLayout.addView(textView, paramsPhoneNumberLayout);
		ImageView imageView = new ImageView(getBaseContext());
		imageView.setImageResource(R.drawable.icon_delete_48);
		RelativeLayout.LayoutParams paramsDeleteBtn = new RelativeLayout.LayoutParams(
				(int) (14 * getResources().getDisplayMetrics().density),
				(int) (14 * getResources().getDisplayMetrics().density));
		paramsDeleteBtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		paramsDeleteBtn.addRule(RelativeLayout.CENTER_VERTICAL);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showConfirmDeletePhoneNumber(_phoneNumbersLayout, phoneLayout);
			}
		});
		phoneLayout.addView(imageView, paramsDeleteBtn);
		// The number is recorded after its row exists. At three entries the add button is hidden,
		// but this method itself still accepts more.
		_phoneListToReceiveCall.add(phoneNumber);
		if (_phoneListToReceiveCall.size() >= 3) {
			_addPhoneNumberBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes the row, then the first list entry equal to that row's text, so duplicate numbers
	 * are removed one per confirmation.
	 */
	private void showConfirmDeletePhoneNumber(ViewGroup parent, ViewGroup child) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString("config_remove_phone"));
		alert.setPositiveButton(getString("common_confirm"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				parent.removeView(child);
				TextView textView = (TextView)child.getChildAt(0);
				_phoneListToReceiveCall.remove(textView.getText());
				// Removing brings the list below three again, so adding becomes possible once
				// more.
				if (_phoneListToReceiveCall.size() < 3) {
					_addPhoneNumberBtn.setVisibility(View.VISIBLE);
				}
			}
		});

		alert.setNegativeButton(getString("common_cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}
	
	/**
	 * Shows the loading overlay, then sends the device id from TelephonyManager, the stored token
	 * and _subscribe; reading the device id needs READ_PHONE_STATE. The reply comes back through
	 * onTaskCompleted, which hides the overlay.
	 */
	private void ResgisterNotification()
	{
		String notificationToken = getSharedPreferences("Settings", MODE_PRIVATE)
				.getString("notificationToken", "");
		
		TelephonyManager tManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		
		_loadding.setVisibility(View.VISIBLE);
		
		String uuid = tManager.getDeviceId();
		String serverAddress = _app.Settings.ServerAddress;
	    new RegisterNotificationTask(_app, serverAddress, uuid, notificationToken, _subscribe, this).execute();
	}
	
	/**
	 * Writes the four login and subscription values into the Settings preferences synchronously
	 * with commit.
	 */
	public void SaveSettings(TrackProApplication app, Settings settings) {
		SharedPreferences settingsGPS = getSharedPreferences("Settings",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settingsGPS.edit();

		editor.putString("username", settings.Username);
		editor.putString("password", settings.Password);
		editor.putString("server", settings.ServerAddress);
		editor.putBoolean("subscribe", settings.Subscribe);

		editor.commit();
	}

	
	@Override
	public void onTaskCompleted(Object result) {
		// A null result returns before the overlay is hidden, so it stays visible.
		if(result == null) return;
		try {
			// Registration replies are JSON text containing isSuccess; any other result is handled
			// as a configuration list.
			if (result.toString().contains("isSuccess")) {
				JSONObject obj = new JSONObject(result.toString());
				if (obj.getBoolean("isSuccess")) {
					Toast.makeText(getBaseContext(), getString("alert_2"),
							Toast.LENGTH_LONG).show();
					finish();
				}

				// Also reached after finish() above. If the JSON has no success key, getBoolean
				// throws, the catch below prints the trace, and the overlay is still hidden
				// afterwards.
				if (obj.getBoolean("success")) {
					Toast.makeText(getBaseContext(), getString("alert_2"),
							Toast.LENGTH_LONG).show();
					_app.Settings.Subscribe = _subscribe;
					SaveSettings(_app, _app.Settings);
				} else {
					Toast.makeText(getBaseContext(), getString("alert_3"),
							Toast.LENGTH_LONG).show();
				}
			} else {
				// A result that is not a NotificationConfig throws ClassCastException here, which
				// the catch absorbs. When several entries share _phoneId, the loop keeps the last.
				NotificationConfig notificationConfig = (NotificationConfig) result;
				Config config = null;
				for (int i = 0; i < notificationConfig.NotificationConfig.length; i++) {
					if (notificationConfig.NotificationConfig[i] != null &&
							notificationConfig.NotificationConfig[i].PhoneId != null &&
							notificationConfig.NotificationConfig[i].PhoneId.equals(_phoneId)) {
						config = notificationConfig.NotificationConfig[i];
					}
				}
				// With no match, the first entry serves as a template with PhoneId cleared and
				// notifications off. The change is made on the array element itself, so the JSON
				// stored on the current user below carries it too. An empty list leaves config
				// null, and only the hour label is refreshed.
				if (config == null && notificationConfig.NotificationConfig.length > 0) {
					config = notificationConfig.NotificationConfig[0];
					config.PhoneId = null;
					config.ReceiveNotification = false;
				}
				updateUIFromConfig(config);
				_app.CurrentUser.gu_notification_config = CommonHelper.toJson(notificationConfig.NotificationConfig);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after both branches and after any caught exception.
		_loadding.setVisibility(View.GONE);
	}

	/**
	 * Each constant holds the resource name of the label it updates and its unit. val lives on the
	 * shared constant, so each setVal overwrites the value left by the previous dialog of that
	 * type.
	 */
	enum dialogType{
		RADIUS("radiusTv","m"),
		SPEED("speedLimit","km/h"),
		HOUR("antiThiefTimeTv","giờ");

		String textViewId;
		String unit;
		int val;

		dialogType(String textViewId, String unit) {
			this.textViewId = textViewId;
			this.unit = unit;
		}

		public String getTextViewId() {
			return textViewId;
		}

		public String getUnit() {
			return unit;
		}

		public dialogType setVal(int val) {
			this.val = val;
			return this;
		}

		public int getVal() {
			return this.val;
		}
	}
}

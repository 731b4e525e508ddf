/*
 * Runs a feedback form in which the user toggles error-category tiles and status tiles, types a
 * description, and submits them through SendFeedbackTask. Each tile's click listener flips a
 * matching boolean field and swaps the tile's background between the red-bordered and plain
 * drawables. The submit listener reads only those booleans, not the backgrounds, and turns them
 * into two comma-joined strings before the send. A successful send calls reset(), which puts every
 * flag, string and background back to its starting state. All view fields are bound in
 * onCreateView, so reset() and the listeners depend on that method having run first.
 */
package mobile.techglobal.trackpro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import mobile.techglobal.trackpro.business.SendFeedbackTask;

public class FeedbackFragment extends FragmentBase {

	/**
	 * Nine error tiles, six status tiles and the two buttons, all bound from the inflated layout
	 * in onCreateView; they stay null until then.
	 */
	private RelativeLayout _selectRealtimeError, _selectTrackError, _selectDevicedetailError, _selectHistoryError,
			_selectTurnoffaccError, _selectFindcarError, _selectAlerError, _selectGiamsatError, _selectMoreError,
			_selectWrongactiveStatus, _selectSlowactiveStatus, _selectHarduseStatus, _selectUierrorStatus,
			_selectOutappStatus, _selectMoreStatus, _btnSubmit, _btnBackPage;
	private EditText _feedbackDescription;

	/**
	 * Supplies the server address and access token for the send, and is also passed to the task
	 * itself.
	 */
	private TrackProApplication _app;

	/**
	 * One selection flag per tile, toggled by its click listener and cleared by reset(); submit
	 * reads only these flags to decide what to send.
	 */
	private boolean _clickingRealtimeError = false, _clickingTrackError = false, _clickingDevicedetailError = false,
			_clickingHistoryError = false, _clickingTurnoffaccError = false, _clickingFindcarError = false,
			_clickingAlerError = false, _clickingGiamsatError = false, _clickingMoreError = false,
			_clickingWrongactiveStatus = false, _clickingOutappStatus = false, _clickingUierrorStatus = false,
			_clickingHarduseStatus = false, _clickingSlowactiveStatus = false, _clickingMoreStatus = false;
	/**
	 * Rebuilt from scratch on every submit, so values from an earlier attempt never carry over.
	 */
	private String _error = "", _status = "", _description = "";

	/**
	 * Only delegates to the superclass; all setup happens in onCreateView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates without attaching (false), leaving the container to add the returned view.
		View rootView = inflater.inflate(R.layout.feedback_fragment, container, false);
		// The cast throws ClassCastException unless the activity's application object is a
		// TrackProApplication.
		_app = (TrackProApplication) getActivity().getApplication();

		_selectRealtimeError = (RelativeLayout) rootView.findViewById(R.id.select_realtime_error);
		_selectTrackError = (RelativeLayout) rootView.findViewById(R.id.select_track_error);
		_selectDevicedetailError = (RelativeLayout) rootView.findViewById(R.id.select_devicedetail_error);
		_selectHistoryError = (RelativeLayout) rootView.findViewById(R.id.select_history_error);
		_selectTurnoffaccError = (RelativeLayout) rootView.findViewById(R.id.select_turnoffacc_error);
		_selectFindcarError = (RelativeLayout) rootView.findViewById(R.id.select_findcar_error);
		_selectAlerError = (RelativeLayout) rootView.findViewById(R.id.select_alert_error);
		_selectGiamsatError = (RelativeLayout) rootView.findViewById(R.id.select_giamsat_error);
		_selectMoreError = (RelativeLayout) rootView.findViewById(R.id.select_more_error);
		_selectWrongactiveStatus = (RelativeLayout) rootView.findViewById(R.id.select_wrong_active_status);
		_selectOutappStatus = (RelativeLayout) rootView.findViewById(R.id.select_out_app_status);
		_selectUierrorStatus = (RelativeLayout) rootView.findViewById(R.id.select_ui_error_status);
		_selectHarduseStatus = (RelativeLayout) rootView.findViewById(R.id.select_hard_use_status);
		_selectSlowactiveStatus = (RelativeLayout) rootView.findViewById(R.id.select_slow_active_status);
		_selectMoreStatus = (RelativeLayout) rootView.findViewById(R.id.select_more_status);
		_feedbackDescription = (EditText) rootView.findViewById(R.id.feedback_description);
		_btnSubmit = (RelativeLayout) rootView.findViewById(R.id.btn_submit);
		_btnBackPage = (RelativeLayout) rootView.findViewById(R.id.btn_back_page);

		// Every tile listener follows the same pattern: flip the flag, then pick the red border
		// when it is now true and the plain border when false, so two taps return the tile to its
		// original look.
		_selectRealtimeError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_clickingRealtimeError = !_clickingRealtimeError;
				if (_clickingRealtimeError)
					_selectRealtimeError.setBackgroundResource(R.drawable.my_custom_red_border_radius_6dp_bg);
				else
					_selectRealtimeError.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
			}
		});

		_selectTrackError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_clickingTrackError = !_clickingTrackError;
				if (_clickingTrackError)
					_selectTrackError.setBackgroundResource(R.drawable.my_custom_red_border_radius_6dp_bg);
				else
					_selectTrackError.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
			}
		});

		_selectDevicedetailError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_clickingDevicedetailError = !_clickingDevicedetailError;
				if (_clickingDevicedetailError)
					_selectDevicedetailError.setBackgroundResource(R.drawable.my_custom_red_border_radius_6dp_bg);
				else
					_selectDevicedetailError.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
			}
		});

		_selectHistoryError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_clickingHistoryError = !_clickingHistoryError;
				if (_clickingHistoryError)
					_selectHistoryError.setBackgroundResource(R.drawable.my_custom_red_border_radius_6dp_bg);
				else
					_selectHistoryError.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
			}
		});

		_selectTurnoffaccError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_clickingTurnoffaccError = !_clickingTurnoffaccError;
				if (_clickingTurnoffaccError)
					_selectTurnoffaccError.setBackgroundResource(R.drawable.my_custom_red_border_radius_6dp_bg);
				else
					_selectTurnoffaccError.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
			}
		});

		_selectFindcarError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_clickingFindcarError = !_clickingFindcarError;
				if (_clickingFindcarError)
					_selectFindcarError.setBackgroundResource(R.drawable.my_custom_red_border_radius_6dp_bg);
				else
					_selectFindcarError.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
			}
		});

		_selectAlerError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_clickingAlerError = !_clickingAlerError;
				if (_clickingAlerError)
					_selectAlerError.setBackgroundResource(R.drawable.my_custom_red_border_radius_6dp_bg);
				else
					_selectAlerError.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
			}
		});

		_selectGiamsatError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_clickingGiamsatError = !_clickingGiamsatError;
				if (_clickingGiamsatError)
					_selectGiamsatError.setBackgroundResource(R.drawable.my_custom_red_border_radius_6dp_bg);
				else
					_selectGiamsatError.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
			}
		});

		_selectMoreError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_clickingMoreError = !_clickingMoreError;
				if (_clickingMoreError)
					_selectMoreError.setBackgroundResource(R.drawable.my_custom_red_border_radius_6dp_bg);
				else
					_selectMoreError.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
			}
		});

		// Status tiles use the same toggle pattern as the error tiles, and any number of them can
		// be on at once.
		_selectWrongactiveStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_clickingWrongactiveStatus = !_clickingWrongactiveStatus;
				if (_clickingWrongactiveStatus)
					_selectWrongactiveStatus.setBackgroundResource(R.drawable.my_custom_red_border_radius_6dp_bg);
				else
					_selectWrongactiveStatus.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
			}
		});

		_selectOutappStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_clickingOutappStatus = !_clickingOutappStatus;
				if (_clickingOutappStatus)
					_selectOutappStatus.setBackgroundResource(R.drawable.my_custom_red_border_radius_6dp_bg);
				else
					_selectOutappStatus.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
			}
		});

		_selectUierrorStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_clickingUierrorStatus = !_clickingUierrorStatus;
				if (_clickingUierrorStatus)
					_selectUierrorStatus.setBackgroundResource(R.drawable.my_custom_red_border_radius_6dp_bg);
				else
					_selectUierrorStatus.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
			}
		});

		_selectSlowactiveStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_clickingSlowactiveStatus = !_clickingSlowactiveStatus;
				if (_clickingSlowactiveStatus)
					_selectSlowactiveStatus.setBackgroundResource(R.drawable.my_custom_red_border_radius_6dp_bg);
				else
					_selectSlowactiveStatus.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
			}
		});

		_selectHarduseStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_clickingHarduseStatus = !_clickingHarduseStatus;
				if (_clickingHarduseStatus)
					_selectHarduseStatus.setBackgroundResource(R.drawable.my_custom_red_border_radius_6dp_bg);
				else
					_selectHarduseStatus.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
			}
		});

		_selectMoreStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_clickingMoreStatus = !_clickingMoreStatus;
				if (_clickingMoreStatus)
					_selectMoreStatus.setBackgroundResource(R.drawable.my_custom_red_border_radius_6dp_bg);
				else
					_selectMoreStatus.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
			}
		});

		// Collects the selections, validates them, sends synchronously, and reports the outcome
		// with a toast.
		_btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared here so that repeated submits do not append to the previous attempt's
				// text.
				_error = "";
				_status = "";
				_description = "";

				// Each selected tile appends a comma and its token in this fixed if-order, so the
				// string starts with a comma; for example, selecting the track and history tiles
				// gives ",TrackError,HistoryError".
				if (_clickingRealtimeError)
					_error += ",RealTimeError";
				if (_clickingTrackError)
					_error += ",TrackError";
				if (_clickingDevicedetailError)
					_error += ",DeviceDetailError";
				if (_clickingHistoryError)
					_error += ",HistoryError";
				if (_clickingTurnoffaccError)
					_error += ",TurnOffAccError";
				if (_clickingFindcarError)
					_error += ",FindCarError";
				if (_clickingAlerError)
					_error += ",AlertError";
				if (_clickingGiamsatError)
					_error += ",GiamsatError";
				if (_clickingMoreError)
					_error += ",MoreError";

				// The status order is set by this if-sequence, not by the order the fields are
				// declared; for example, slow-active plus out-app gives ",OutApp,SlowActive". The
				// last token is the same "MoreError" used in the error list.
				if (_clickingWrongactiveStatus)
					_status += ",WrongActive";
				if (_clickingOutappStatus)
					_status += ",OutApp";
				if (_clickingUierrorStatus)
					_status += ",UIError";
				if (_clickingSlowactiveStatus)
					_status += ",SlowActive";
				if (_clickingHarduseStatus)
					_status += ",HardToUse";
				if (_clickingMoreStatus)
					_status += ",MoreError";

				// The description is sent exactly as typed, without trimming, so text made only of
				// spaces passes the non-empty check below.
				_description = _feedbackDescription.getText().toString();
				// Starting at "" rather than null means the validation-failure and exception paths
				// leave a value that the checks after the try skip silently.
				String result = "";

				try {
					// Sending needs at least one error tile, at least one status tile and a
					// non-empty description; if any one is missing, the user sees the prompt toast
					// and nothing is sent.
					if (!_error.isEmpty() && !_status.isEmpty() && !_description.isEmpty()) {
						// Calling get() on the task blocks the calling thread, here the UI thread,
						// until the task finishes, so the result can be tested on the next lines.
						result = new SendFeedbackTask(_app, _app.Settings.ServerAddress, _error, _status, _description,
								_app.AccessToken).execute().get();
					} else {
						// result stays "", so neither branch after the try runs and this prompt is
						// the only feedback.
						Toast.makeText(getActivity(), "Vui lòng nhập góp ý của bạn!", Toast.LENGTH_LONG).show();
					}

				} catch (Exception e) {
					// Any exception from building, running or waiting on the task lands here;
					// result is still "", so the failure toast below is not shown a second time.
					e.printStackTrace();
					Toast.makeText(getActivity(), "Có lỗi xảy ra! Góp ý của bạn chưa được gửi!", Toast.LENGTH_LONG)
							.show();
				}

				// The task gives null when the send failed.
				if (result == null)
					Toast.makeText(getActivity(), "Có lỗi xảy ra! Góp ý của bạn chưa được gửi!", Toast.LENGTH_LONG).show();
				else if (!result.isEmpty()) {
					// Runs only on a non-empty result and before the success toast; an empty but
					// non-null result leaves the form untouched and shows no message.
					reset();
					Toast.makeText(getActivity(), "Đã gửi thành công góp ý của bạn! Xin cám ơn!", Toast.LENGTH_LONG)
							.show();
				}
			}
		});

		// Looked up in the activity's view tree rather than in rootView, because the panel to hide
		// lives outside this fragment's own layout; it is captured once here as final for the
		// listener.
		final LinearLayout layoutFeedbaack = (LinearLayout) getActivity().findViewById(R.id.layout_feedback);
		_btnBackPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hiding the panel does not call reset(), so tile selections and typed text are
				// still there when the panel is shown again.
				layoutFeedbaack.setVisibility(View.GONE);
			}
		});

		// The returned view is what the listeners above are attached to.
		return rootView;
	}

	/**
	 * Returns the form to its blank state. It dereferences the view fields, so it must only be
	 * called after onCreateView has bound them.
	 */
	public void reset() {
		// Backgrounds and flags are reset separately; clearing only the flags would leave red
		// tiles whose next tap would turn them plain while marking them selected.
		_selectRealtimeError.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
		_selectTrackError.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
		_selectDevicedetailError.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
		_selectHistoryError.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
		_selectTurnoffaccError.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
		_selectFindcarError.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
		_selectAlerError.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
		_selectGiamsatError.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
		_selectMoreError.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
		_selectWrongactiveStatus.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
		_selectOutappStatus.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
		_selectUierrorStatus.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
		_selectHarduseStatus.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
		_selectSlowactiveStatus.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
		_selectMoreStatus.setBackgroundResource(R.drawable.my_custom_border_radius_6dp_bg);
		
		_clickingRealtimeError = false;
		_clickingTrackError = false;
		_clickingDevicedetailError = false;
		_clickingHistoryError = false;
		_clickingTurnoffaccError = false;
		_clickingFindcarError = false;
		_clickingAlerError = false;
		_clickingGiamsatError = false;
		_clickingMoreError = false;
		_clickingWrongactiveStatus = false;
		_clickingOutappStatus = false;
		_clickingUierrorStatus = false;
		_clickingHarduseStatus = false;
		_clickingSlowactiveStatus = false;
		_clickingMoreStatus = false;
		// Clearing these fields has no effect on the next submit, which rebuilds them anyway, but
		// it keeps the fragment's state consistent with the blank form.
		_error = "";
		_status = "";
		_description = "";
		// Empties the text box so the next submit fails validation until the user types again.
		_feedbackDescription.setText("");
	}
}

/*
 * Presents the action menu for one tracker and sends relay on/off commands for it. Each navigation
 * button starts an activity and passes the current uin as the "uin" extra. The relay dialog lets
 * the user flip the static relayOn flag, then sends the command through the application's
 * RealTimeTrackingService, shows a loading overlay and starts a 15-second timeout thread. Because
 * the fragment registers itself as the application's Task, the application calls onTaskCompleted
 * on a reply. That call interrupts the timeout so its no-response message never appears, and it
 * hides the overlay. The timer thread, the overlay and relayOn are shared between the dialog
 * handlers and onTaskCompleted.
 */
package mobile.techglobal.trackpro;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.helpers.CommonHelper;

/**
 * Implements AsyncTaskComplete so that the application can report the server's reply back to this
 * screen.
 */
public class DeviceFucntionsFragment extends Fragment implements AsyncTaskComplete {

    private TrackProApplication _app;
    private BaseActivity _base;

    private RelativeLayout _btnGoToTrackDetail,
            _btnGoToHistory, _btnGoToFindCar, _btnGoToDeviceDetail,  _btnGoToDeviceInfo, _showRelayDialogBtn, _gotoAlert;
    private RelativeLayout _btnBackPage;
    /**
     * Holds the running timeout thread between the submit click and onTaskCompleted; it is null
     * when no command is pending.
     */
    private Thread _timerThread;

    private String _uin = "";
    private LinearLayout _layoutFucntions;
    private FrameLayout _loadding;

    public DeviceFucntionsFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    };

    /**
     * Being static, the flag is shared by every instance of this fragment; it is reset when the
     * view is created and each time the dialog opens.
     */
    public static boolean relayOn = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.device_functions_fragment, container, false);

        _base = (BaseActivity)getActivity();
        _app = (TrackProApplication) getActivity().getApplication();

        // reset.
        relayOn = true;

        // The fragment must be created with an arguments bundle that holds "uin", because
        // getArguments() is read without a null check.
        String uin = getArguments().getString("uin");

        // An empty uin falls back to the first product in the application's list, so at least one
        // product must be loaded.
        _uin = "".equals(uin) ? _app.Products.get(0).gp_uin : uin;
        // The application keeps only one Task, so the most recently created fragment view replaces
        // any earlier receiver of replies.
        _app.Task = this;

        ImageView loadding = view.findViewById(R.id.loadding_image);

        // Pivots at the centre of the image (0.5, 0.5); together with the lines below it makes one
        // full turn per second, endlessly and at a constant speed.
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);

        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        loadding.startAnimation(rotate);

        _btnGoToTrackDetail = view.findViewById(R.id.go_to_track_detail);
        _btnGoToHistory = view.findViewById(R.id.go_to_history);
        _btnGoToFindCar = view.findViewById(R.id.go_to_find_car);
        _btnGoToDeviceDetail = view.findViewById(R.id.go_to_device_detail);

        _btnGoToDeviceInfo = view.findViewById(R.id.go_to_device_info);

        _btnBackPage = view.findViewById(R.id.btn_back_page);
        // Looked up in the host activity rather than in this fragment's view, because the back
        // button hides the container that holds the fragment.
        _layoutFucntions = getActivity().findViewById(R.id.layout_fucntions);

        _showRelayDialogBtn = view.findViewById(R.id.show_replay_dialog);

        _loadding = view.findViewById(R.id.loadding);
        _gotoAlert = view.findViewById(R.id.go_to_alert);

        _btnGoToTrackDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), TrackDetailActivity.class);
                i.putExtra("uin", _uin);
                getActivity().startActivity(i);
            }
        });

        _btnGoToFindCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), FindCarActivity.class);
                i.putExtra("uin", _uin);
                getActivity().startActivity(i);
            }
        });

        // Both this button and the device-info button open DeviceStatusAndInformationActivity with
        // the same extra.
        _btnGoToDeviceDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), DeviceStatusAndInformationActivity.class);
                i.putExtra("uin", _uin);
                getActivity().startActivity(i);
            }
        });

        _btnGoToHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), HistoryActivity.class );
                i.putExtra("uin", _uin);
                getActivity().startActivity(i);
            }
        });

        _btnGoToDeviceInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), DeviceStatusAndInformationActivity.class);
                i.putExtra("uin", _uin);
                getActivity().startActivity(i);
            }
        });

        _gotoAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), AlarmsByUin.class);
                i.putExtra("uin", _uin);
                startActivity(i);
            }
        });

        view.findViewById(R.id.go_to_downloaded_video_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), VideoDownloadActivity.class);
                i.putExtra("uin", _uin);
                startActivity(i);
            }
        });

        _btnBackPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only hides the container; the fragment and its activity stay alive.
                _layoutFucntions.setVisibility(View.GONE);
            }
        });

        _showRelayDialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Each time the dialog opens it starts from "on", whatever was chosen the last
                // time.
                relayOn = true;

                AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
                View mView = getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_alert_acc, null);
                mBuilder.setView(mView);
                AlertDialog dialog = mBuilder.create();

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                // The transparent window background leaves only the inflated layout's own
                // background visible.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView relayTilte = mView.findViewById(R.id.tv_title_on_of_acc);
                RelativeLayout btnCancle = mView.findViewById(R.id.btn_cancle);
                btnCancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                RelativeLayout btnSubmit = mView.findViewById(R.id.btn_submit);
                btnSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The overlay stays visible until onTaskCompleted hides it.
                        _loadding.setVisibility(View.VISIBLE);

                        // Acts as the reply timeout: it sleeps fifteen one-second steps and then
                        // reports that there was no response. An interrupt from onTaskCompleted
                        // ends a sleep with InterruptedException, so the message is skipped.
                        _timerThread = new Thread() {
                            public void run() {
                                try {
                                    int sleepCount = 0;
                                    do {
                                        sleep(1000);
                                        sleepCount++;
                                    } while (sleepCount != 15);

                                    // Reached only if no reply interrupted the thread within about
                                    // 15 seconds; the message goes to the application, not to this
                                    // view.
                                    _app.onInfoMessage(_base.getString("relay_no_response_alert"));
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            };
                        };

                        _timerThread.start();

                        // The flag is read at submit time, so it reflects every toggle made while
                        // the dialog was open.
                        String relayCmd = relayOn ? "relayOn" : "relayOff";

                        // The command string carries the username, the password passed through
                        // CommonHelper.toMD5String, the uin and the relay command name.
                        String command = String.format(
                                "{ username: '%s', password: '%s', uin: '%s', command: '%s' }",
                                _app.Settings.Username,
                                CommonHelper.toMD5String(_app.Settings.Password),
                                _uin,
                                relayCmd);

                        Log.v("--------------", "--" + relayCmd);

                        // The loading overlay and the timeout are started before sending, so a
                        // reply cannot arrive before a timer exists to cancel.
                        _app.RealTimeTrackingService.sendMessageToServer(command);
                       dialog.dismiss();
                    }
                });

                View onoffBtn = mView.findViewById(R.id.btn_turn_of_on);

                // Each tap flips relayOn and updates both the checkbox image and the dialog title
                // to match the new state.
                onoffBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ImageView btnOnOff = (ImageView)view;
                        relayOn = !relayOn;
                        if(relayOn) {
                            btnOnOff.setBackgroundResource(R.drawable.common_checkbox_new_on);
                            relayTilte.setText(_base.getString("relay_open"));
                        } else {
                            btnOnOff.setBackgroundResource(R.drawable.common_checkbox_new_off);
                            relayTilte.setText(_base.getString("relay_close"));
                        }
                    }
                });

                dialog.show();
            }
        });

        return view;
    }

    @Override
    public void onTaskCompleted(Object obj) {
        // The null check covers replies that arrive when no command is pending.
        if (_timerThread != null) {
            _timerThread.interrupt();
            // Clearing the field lets the next submit start a new timer without keeping a
            // reference to the finished one.
            _timerThread = null;
        }

        // Posted through the view: the application may call this after the fragment has left its activity.
        _loadding.post(new Runnable() {
            @Override
            public void run() {
                _loadding.setVisibility(View.GONE);
            }
        });
    }
}

/*
 * Shows the camera playback video segments of the current item's device for a chosen day and hour.
 * Creating the view starts a spinning loading indicator, loads the segments for the current hour,
 * and sets up a year, month, day and hour picker whose selection reloads them. LoadThumbnails
 * fetches the segment list on an IO thread. Back on the main thread it groups the list by calendar
 * day with createVideoSegmentGroups and hands the groups to CameraVideoItemArrayAdapter, passing
 * this fragment so tiles can toggle showLoading. Nothing is loaded for device models outside
 * Constants.JimiModels.
 */
package mobile.techglobal.trackpro;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.bigkoo.pickerview.TimePickerView;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.VideoSegment;
import mobile.techglobal.trackpro.models.VideoSegmentGroup;

import org.json.JSONObject;

public class CameraVideoFragment extends FragmentBase {
    TrackProApplication _app;
    ListView _cameraFilesLv = null;
    /**
     * Overlay shown while a request runs; showLoading checks it for null, so calls made before
     * onCreateView do nothing.
     */
    FrameLayout _loading;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_camera_files, container, false);
        _app = (TrackProApplication) getActivity().getApplication();
        _cameraFilesLv = (ListView) v.findViewById(R.id.cameraFilesLv);

        _loading = (FrameLayout) v.findViewById(R.id.loadding);
        ImageView loaddingImg = v.findViewById(R.id.loadding_image);
        // Turns around the image's own centre once every 1000 ms, repeating without end at a
        // constant speed, so the spinner keeps moving for as long as the overlay is visible.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        loaddingImg.startAnimation(rotate);
        FrameLayout timpickerLayout = (FrameLayout) v.findViewById(R.id.time_selector);
        // The selector bar is made visible and raised above its siblings so taps reach it and open
        // the picker.
        timpickerLayout.setVisibility(View.VISIBLE);
        timpickerLayout.bringToFront();

        final Calendar calendar = Calendar.getInstance();
        Date dateSelected = new Date();
        calendar.setTime(dateSelected);
        // Calendar.MONTH is zero-based, so 1 is added here and LoadThumbnails subtracts it again;
        // for example March gives MONTH 2, which is passed as 3.
        LoadThumbnails(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY));
        // Built once per view; its listener writes into the same calendar the click handler
        // resets, then reloads with the picked day and hour.
        final TimePickerView timePickerView = new TimePickerView.Builder(getContext(), new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//Called when the selection is completed
                calendar.setTime(date);
                LoadThumbnails(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY));

            }
        }).setCancelText("Hủy")//Cancel button text
                .setSubmitText("Chọn")//Confirm button text
                .setContentSize(16)//Text size
                .setTitleSize(16)//Title text size
                .setTitleText("Chọn ngày và giờ")//Title
                .setSubmitColor(Color.BLUE)//Confirm button text color
                .setCancelColor(Color.RED)//Cancel button text color
                .isCenterLabel(true) //Whether to display the label
                .setLineSpacingMultiplier(10f)
                .setLabel(" ", " ", " ", " ", " ", " ")
                .setType(new boolean[]{true, true, true, true, false, false})// The corresponding display is Year, Month, Day, Hour, Minute, Second.
                .build();

        timpickerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // Each time the picker opens it starts at the current moment, not the last
                    // picked time, because the shared calendar is overwritten before setDate.
                    Date dateSelected = new Date();
                    calendar.setTime(dateSelected);
                    timePickerView.setDate(calendar);
                    timePickerView.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        return v;
    }

    /**
     * Expects month as 1 to 12 and hour as 0 to 23; the hour goes to the server unchanged. Each
     * successful load replaces the list's adapter.
     */
    protected void LoadThumbnails(int year, int month, int day, int hour) {
        // Handed to the adapter so thumbnail taps can show and hide this fragment's loading
        // overlay.
        final CameraVideoFragment _fragment = this;
        String modelCam = CommonHelper.getCamModel(_app.CurrentItem.Product.gp_model);
        if (!Constants.JimiModels.contains(modelCam)) {
            return;
        }

        showLoading(true);
        // Emits exactly one list. If the request or parsing fails, the exception is printed and
        // the empty list created first is emitted instead, so the screen shows no segments rather
        // than an error.
        Observable<ArrayList<VideoSegment>> task = Observable.create(emitter -> {
            ArrayList<VideoSegment> videoSegments = new ArrayList();
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                Calendar calendar = Calendar.getInstance();
                // Uses midnight of the chosen day with the month back in zero-based form; only the
                // day is formatted, as eight digits in yyyyMMdd order.
                calendar.set(year, month - 1, day, 0, 0);
                String date = simpleDateFormat.format(calendar.getTime());

                // The playback service runs on port 7000 of the configured server address.
                String apiUrl = _app.Settings.ServerAddress + ":7000";
                String getVideosService = String.format("Jimi/V1/GetPlaybackVideoSegmentsForMobileV2?uin=%s&date=%s&hour=%d", _app.CurrentItem.Product.gp_uin, date, hour);
                WebClient wc = new WebClient(apiUrl);
                String getVideosJsonString = wc.get(getVideosService, _app.AccessToken);
                JSONObject jsonObject = new JSONObject(getVideosJsonString);
                Type listType = new TypeToken<List<VideoSegment>>() {
                }.getType();

                // getString yields the JSON text of the response's videoSegments value, which Gson
                // parses into a VideoSegment list, reading dates in the yyyy-MM-dd'T'HH:mm:ss
                // form.
                videoSegments = new GsonBuilder().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(jsonObject.getString("videoSegments"), listType);

            } catch (Exception e) {
                e.printStackTrace();
            }
            emitter.onNext(videoSegments);
        });

        // The request runs on the IO scheduler and the adapter is built on the main thread; the
        // error handler only hides the overlay.
        task.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(videoSegments -> {
                    try {
                        ArrayList<VideoSegmentGroup> videoSegmentGroups = new ArrayList<VideoSegmentGroup>();
                        videoSegmentGroups = createVideoSegmentGroups(videoSegments);
                        // The finally block hides the overlay even if grouping or building the
                        // adapter throws, in which case the previous list stays.
                        CameraVideoItemArrayAdapter adapter = new CameraVideoItemArrayAdapter(_fragment, getActivity(), R.layout.custom_camera_files_item_layout, videoSegmentGroups);
                        _cameraFilesLv.setAdapter(adapter);
                    } catch (Exception ex) {
                        Log.e("Camera", ex.toString());
                    } finally {
                        showLoading(false);
                    }
                }, error -> showLoading(false));
    }

    /**
     * Raises the overlay before changing its visibility so that, when shown, it covers the list
     * and the selector bar.
     */
    public void showLoading(boolean value) {
        if (_loading == null)
            return;
        _loading.bringToFront();
        if (value) {
            _loading.setVisibility(View.VISIBLE);
        } else {
            _loading.setVisibility(View.GONE);
        }
    }
    /**
     * Groups segments by the dd/MM/yyyy day of their start. The LinkedHashMap keeps groups in the
     * order each day first appears, and each group's date is the start of its first segment. For
     * example, starts at 08:10 and 08:40 on one day and 00:05 on the next give two groups of 2 and
     * 1. An empty input gives an empty list.
     */
    protected ArrayList<VideoSegmentGroup> createVideoSegmentGroups(List<VideoSegment> videoSegments) throws ParseException {
        Map<String, VideoSegmentGroup> segmentGroups = new LinkedHashMap<>();
        for (int i = 0; i < videoSegments.size(); i++) {
            VideoSegment videoSegment = videoSegments.get(i);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            simpleDateFormat.parse(simpleDateFormat.format(videoSegment.start));
            if (!segmentGroups.containsKey(simpleDateFormat.format(videoSegment.start))) {
                VideoSegmentGroup videoSegmentGroup = new VideoSegmentGroup();
                videoSegmentGroup.videoSegments = new ArrayList();
                videoSegmentGroup.videoSegments.add(videoSegment);
                videoSegmentGroup.date = videoSegment.start;
                segmentGroups.put(simpleDateFormat.format(videoSegment.start), videoSegmentGroup);
            } else {
                VideoSegmentGroup videoSegmentGroup = segmentGroups.get(simpleDateFormat.format(videoSegment.start));
                videoSegmentGroup.videoSegments.add(videoSegment);
            }
        }
        return new ArrayList<>(segmentGroups.values());
    }
}

/*
 * Shows one day's camera images for the current product, starting with today and switching days
 * through a date picker. LoadThumbnails asks the server for that day's range on an IO thread. On
 * the main thread it then rebuilds _items and _groups from scratch and attaches a new
 * CameraImageItemArrayAdapter. BuildMediaInfoGroup splits a time-ordered list into per-day groups,
 * and showLoading toggles the spinning overlay around each request. openTimePicker starts a day
 * change and relies on onCreateView having set up calendar and pvTime first.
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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.GroupMediaInfo;
import mobile.techglobal.trackpro.models.MediaInfo;

public class CameraImageFragment2 extends FragmentBase {

    ListView _cameraFilesLv = null;
    CameraFileItemArrayAdapterBase _adapter = null;
    TrackProApplication _app;
    ArrayList<GroupMediaInfo> _groups = new ArrayList<>();
    ArrayList<MediaInfo> _items = new ArrayList<>();
    FrameLayout _loading;
    TimePickerView pvTime;
    /**
     * Shared by the initial load, the picker callback and openTimePicker; it holds the day last
     * requested or being chosen.
     */
    Calendar calendar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_files, container, false);

        _app = (TrackProApplication) getActivity().getApplication();
        _cameraFilesLv = (ListView) view.findViewById(R.id.cameraFilesLv);

        _loading = view.findViewById(R.id.loadding);
        ImageView imageView = view.findViewById(R.id.loadding_image);
        // Spins the loading image endlessly around its centre, one turn per second.
        RotateAnimation rotateAnimation = new RotateAnimation(0,
                360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        imageView.startAnimation(rotateAnimation);

        // The frame holding the time selector is hidden here, while time_selector_tv is made
        // visible further down.
        FrameLayout ts = view.findViewById(R.id.time_selector);
        ts.setVisibility(View.GONE);
        ts.bringToFront();

        calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Calendar.MONTH is zero-based, so one is added here and subtracted again inside
        // LoadThumbnails.
        LoadThumbnails(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));

        // The picker is configured with only the first three of its six wheel fields enabled, and
        // choosing a value reloads the grid for that day, replacing what was shown.
        pvTime = new TimePickerView.Builder(getContext(), new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                calendar.setTime(date);
                LoadThumbnails(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
            }
        })
                .setCancelText("Hủy")
                .setSubmitText("Chọn")
                .setContentSize(16)
                .setTitleSize(16)
                .setTitleText("Chọn ngày và giờ")
                .setSubmitColor(Color.BLUE)
                .setCancelColor(Color.RED)
                .isCenterLabel(true)
                .setLineSpacingMultiplier(10)

                .setLabel(" ", " ", " ", " ", " ", " ")
                .setType(new boolean[]{true, true, true, false, false, false})
                .build();
        view.findViewById(R.id.time_selector_tv).setVisibility(View.VISIBLE);

        return view;
    }
    protected void LoadThumbnails(final int year, final int month, final int day){
        showLoading(true);
        Observable<List<MediaInfo>> observable = Observable.create(new ObservableOnSubscribe<List<MediaInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<MediaInfo>> emitter) throws Exception {
                List<MediaInfo> infoMediaList = new ArrayList<>();
                try {

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    Calendar cale = Calendar.getInstance();
                    // Builds midnight of the requested day so that only its calendar date is
                    // formatted as yyyyMMdd.
                    cale.set(year, month - 1, day, 0, 0);
                    String dateSt = sdf.format(cale.getTime());
                    // Appending 000000 and 235959 gives a range from the first to the last second
                    // of that day in yyyyMMddHHmmss form for the ImagesInfoByDate query.
                    String fromTimeSt = dateSt + "000000";
                    String toTimeSt = dateSt + "235959";
                    String getCameraImageInfoUrl = String.format("ImagesInfoByDate/%s?fromTime=%s&toTime=%s", _app.CurrentItem.Product.gp_uin, fromTimeSt, toTimeSt);
                    String result = new WebClient(_app.Settings.ServerAddress + ":8000").get(getCameraImageInfoUrl, _app.AccessToken);

                    Type listType = new TypeToken<List<MediaInfo>>() {
                    }.getType();
                    Gson gson = new GsonBuilder().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                    infoMediaList = gson.fromJson(
                            result, listType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                emitter.onNext(infoMediaList);
                emitter.onComplete();
            }
        });

        DisposableObserver<List<MediaInfo>> observer = new DisposableObserver<List<MediaInfo>>() {
            @Override
            public void onNext(List<MediaInfo> result) {
                // A day with no images clears both the item list and the adapter, so the previous
                // day's grid disappears.
                if(result.size()==0){
                    _items.clear();
                    if(_adapter != null) _adapter.clear();
                    showLoading(false);
                    return;
                }
                // Fresh lists are needed because BuildMediaInfoGroup continues the last existing
                // group; reusing the old list would merge the previous day's images into this one.
                _groups = new ArrayList<>();
                _items = new ArrayList<>();
                _items.addAll(result);
                try {
                    BuildMediaInfoGroup(result, _groups);
                    // A new adapter starts with CurrentGroupIndex at -1, so every group and item
                    // is drawn again.
                    _adapter = new CameraImageItemArrayAdapter(getActivity(),
                            R.layout.custom_camera_files_item_layout, _groups);
                    _cameraFilesLv.setAdapter(_adapter);
                } catch (Exception e) {
                    Log.e("Camera", e.toString());
                } finally {
                    showLoading(false);
                }
            }
            @Override
            public void onError(Throwable e) {
                _items.clear();
                if(_adapter != null) _adapter.clear();
                showLoading(false);
            }
            @Override
            public void onComplete() {}
        };

        observable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(observer);
    }

    /**
     * Walks the list once and starts a new group whenever an item's calendar day differs from the
     * current group's Date, so same-day items share a group only if they are adjacent. If groups
     * already has entries, the last one is taken off and continued, which lets a following page
     * extend the same day. Example: items on days A, A, B give [A with 2 items, B with 1].
     */
    static void BuildMediaInfoGroup(List<MediaInfo> infoMediaList, ArrayList<GroupMediaInfo> groups) throws ParseException {
        int i = 0;
        GroupMediaInfo infoMediaGroup = null;
        if(groups.size()==0)
        {
            infoMediaGroup = new GroupMediaInfo();
            infoMediaGroup.MediaInfos = new ArrayList<>();
        }
        else {
            infoMediaGroup = groups.get(groups.size()-1);
            groups.remove(infoMediaGroup);
        }
        for (i = 0; i < infoMediaList.size(); i++) {
            MediaInfo infoMedia = infoMediaList.get(i);

            // Formatting to dd/MM/yyyy and parsing back drops the time of day, giving midnight of
            // the item's day.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            String dateInString = formatter.format(infoMedia.Time);
            Date date = formatter.parse(dateInString);

            // Comparing the toString values of two midnight dates tests for the same day; a null
            // Date means the group is still new and takes the item.
            if (infoMediaGroup.Date == null || infoMediaGroup.Date.toString().equals(date.toString())) {
                infoMediaGroup.MediaInfos.add(infoMedia);
            } else if(infoMediaGroup.MediaInfos != null && infoMediaGroup.MediaInfos.size() > 0){
                groups.add(infoMediaGroup);
                infoMediaGroup = new GroupMediaInfo();
                infoMediaGroup.MediaInfos = new ArrayList<MediaInfo>();
                infoMediaGroup.MediaInfos.add(infoMedia);
            }

            // Setting Date on every item fixes it at the first item and keeps it equal to the
            // item's day afterwards.
            infoMediaGroup.Date = date;


            // The final group is added only after the last item, so an empty input adds nothing to
            // an empty groups list.
            if (i == infoMediaList.size() - 1)
                groups.add(infoMediaGroup);
        }
    }

    void showLoading(boolean show){
        if(_loading == null)
            return;
        // Bringing the overlay to the front keeps it above the list.
        _loading.bringToFront();
        if(show)
            _loading.setVisibility(View.VISIBLE);
        else
            _loading.setVisibility(View.GONE);
    }

    public void openTimePicker(){
        try{
            // Each opening starts the picker on today's date, not on the day currently shown.
            calendar.setTime(new Date());
            pvTime.setDate(calendar);
            pvTime.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}

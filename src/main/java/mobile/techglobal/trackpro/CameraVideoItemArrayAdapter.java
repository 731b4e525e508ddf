/*
 * Turns video segment groups into a three-column grid of thumbnail tiles inside the list row. Each
 * group gets a header with its date and hour, then one tile per segment showing its start time and
 * channel. Tapping a tile shows the fragment's loading overlay, fetches a playback stream for that
 * segment on an IO thread, and opens PlayVideoActivity with the stream URL in landscape.
 * _currentGroupIndex and _currentItemIndex persist across getView calls and mark the last group
 * and item already added, so later calls only append groups and items added since.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.VideoSegment;
import mobile.techglobal.trackpro.models.VideoSegmentGroup;
import mobile.techglobal.trackpro.models.VideoStream;

public class CameraVideoItemArrayAdapter extends ArrayAdapter<VideoSegmentGroup> {
    Activity _context = null;
    int _layoutId;
    ArrayList<VideoSegmentGroup> _videoSegmentGroups = null;
    TrackProApplication _app;
    /**
     * Both start at -1, meaning nothing has been drawn yet; after each getView they hold the index
     * of the last group and of the last item in that group.
     */
    int _currentItemIndex = -1;
    int _currentGroupIndex = -1;
    CameraVideoFragment _fragment;

    public CameraVideoItemArrayAdapter(CameraVideoFragment fragment, Activity context, int layoutId, ArrayList<VideoSegmentGroup> fileItems) {
        super(context, layoutId, fileItems);
        this._app = (TrackProApplication) context.getApplication();
        this._context = context;
        this._layoutId = layoutId;
        this._videoSegmentGroups = fileItems;
        this._fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View layout = convertView;
        if (layout == null)
            layout = _context.getLayoutInflater().inflate(_layoutId, null);

        GridLayout mediaList = (GridLayout) layout.findViewById(R.id.media_list);
        if (mediaList != null)
            mediaList.setColumnCount(3);
        Context context = getContext();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int thumbnailWidth = (displayMetrics.widthPixels - 80) / 3;

        // Resumes at the last drawn group, or at 0 on the first call; for example, after three
        // groups are drawn _currentGroupIndex is 2 and the next call starts at i = 2.
        for (int i = _currentGroupIndex <= 0 ? 0 : _currentGroupIndex; i < _videoSegmentGroups.size(); i++) {
            VideoSegmentGroup videoSegmentGroup = this._videoSegmentGroups.get(i);
            List<VideoSegment> videoSegments = videoSegmentGroup.videoSegments;

            // Only groups not yet drawn get a header, because the resumed group already has one;
            // the header spans all three columns and the full screen width.
            if (_currentGroupIndex == -1 || i > _currentGroupIndex) {
                LinearLayout headerView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.media_group_header_2, null);
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.columnSpec = GridLayout.spec(0, 3);
                params.setMargins(0, 28, 0, 4);
                params.width = displayMetrics.widthPixels;
                ((TextView) headerView.findViewById(R.id.image_date_tv)).setText(new SimpleDateFormat("dd/MM/yyyy HH").format(videoSegmentGroup.date) + "h");
                mediaList.addView(headerView, params);
            }

            // A newly reached group is drawn from its first segment, while the resumed group
            // continues after its last drawn one.
            if(i > _currentGroupIndex)
                _currentItemIndex = -1;
            for (int j = _currentItemIndex + 1; j < videoSegments.size(); j++) {
                VideoSegment videoSegment = videoSegments.get(j);
                FrameLayout thumbNailView = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.camera_thumbnail_item_2, null);
                ImageView thumbNailImg = ((ImageView) thumbNailView.findViewById(R.id.thumbnail_image_view));
                TextView timeTv = (TextView) thumbNailView.findViewById(R.id.time_tv);
                try {
                    timeTv.setText(new SimpleDateFormat("HH:mm:ss").format(videoSegment.start));
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
                TextView channelTv = (TextView) thumbNailView.findViewById(R.id.channel_tv);
                // Prefixes a zero, so channel 2 shows as "02" and channel 12 as "012".
                channelTv.setText("0" + videoSegment.channel);
                thumbNailImg.setImageDrawable(context.getResources().getDrawable(R.drawable.black));
                ViewGroup.LayoutParams layoutParams = thumbNailImg.getLayoutParams();
                // Each tile is a third of the screen width minus 30 dp; at 1080 px and density 3
                // that is (1080 - 90) / 3 = 330 px.
                layoutParams.width = (int) (displayMetrics.widthPixels - context.getResources().getDisplayMetrics().density * 30) / 3;
                ImageView playImv = (ImageView) thumbNailView.findViewById(R.id.playImv);
                final VideoSegment item = videoSegment;
                thumbNailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        _fragment.showLoading(true);
                        Observable<VideoStream> task = Observable.create(emitter -> {
                            VideoStream vstream = new VideoStream();
                            try {
                                String apiUrl = _app.Settings.ServerAddress + ":7000";
                                // The server numbers channels from zero, so channel 1 is requested
                                // as 0.
                                String getVideosService = String.format("Jimi/V1/PlaybackV3?uin=%s&filename=%s&channel=%d", item.deviceID, item.path, (item.channel - 1));
                                WebClient wc = new WebClient(apiUrl);
                                String getVideosJsonString = wc.get(getVideosService, _app.AccessToken);
                                Type type = new TypeToken<VideoStream>() {
                                }.getType();
                                Gson gson = new GsonBuilder().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                                vstream = gson.fromJson(getVideosJsonString, type);

                            } catch (Exception e) {
                                e.printStackTrace();
                                // A failed stream request emits an error instead of a value, and
                                // its handler only hides the overlay, so no player opens.
                                emitter.onError(e);
                                return;
                            }
                            emitter.onNext(vstream);
                        });

                        task.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(vstream -> {
                                    Intent intent = new Intent(_context, PlayVideoActivity.class);
                                    intent.putExtra("videoUrl", vstream.mainStreamUrl);
                                    intent.putExtra("landscape", true);
                                    _context.startActivity(intent);
                                    _fragment.showLoading(false);
                                }, error -> _fragment.showLoading(false));
                    }
                });
                thumbNailView.setTag(videoSegment);
                mediaList.addView(thumbNailView);
            }
            // Marks every segment in this group as drawn, so a resumed loop starts after them.
            _currentItemIndex = videoSegments.size() - 1;
        }
        // All current groups now count as drawn.
        _currentGroupIndex = _videoSegmentGroups.size() - 1;
        // An empty grid is removed from the row; the cast requires the row layout's root to be a
        // LinearLayout.
        if (mediaList != null && mediaList.getChildCount() == 0) {
            ((LinearLayout) layout).removeViewInLayout(mediaList);
        }
        return (layout);
    }
}

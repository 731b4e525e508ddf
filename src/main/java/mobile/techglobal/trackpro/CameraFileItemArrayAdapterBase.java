/*
 * Renders a list of GroupMediaInfo entries as a grid of date headers, each followed by its
 * thumbnail tiles; subclasses supply the thumbnail address through getThumbnailUri and react to
 * taps through onItemClicked. getView fills the GridLayout incrementally: CurrentGroupIndex and
 * CurrentItemIndex record the last group and item already added, so a later call appends only new
 * groups and items instead of redrawing. MediaType chooses the layout: 0 gives four columns of
 * Picasso-loaded thumbnails, and any other value gives three columns of placeholder tiles with a
 * time label and a play icon.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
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

import com.bigkoo.pickerview.TimePickerView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mobile.techglobal.trackpro.models.GroupMediaInfo;
import mobile.techglobal.trackpro.models.MediaInfo;
import mobile.techglobal.trackpro.models.Product;

public abstract class CameraFileItemArrayAdapterBase extends ArrayAdapter<GroupMediaInfo> {
    protected Activity context;
    protected BaseActivity _base = null;
    protected TrackProApplication _app;
    int layoutId;
    public ArrayList<GroupMediaInfo> InfoMediaGroups;
    /**
     * Index of the last item already added within group CurrentGroupIndex; -1 means none, and it
     * is reset to -1 whenever a group past CurrentGroupIndex starts.
     */
    public int CurrentItemIndex = -1;
    /**
     * Index of the last group already rendered; -1 means nothing has been drawn yet, so every
     * group gets a header on the next getView.
     */
    public int CurrentGroupIndex = -1;
    public int MediaType = 0;

    public CameraFileItemArrayAdapterBase(Activity context, int layoutId, ArrayList<GroupMediaInfo> info_media_groups, int mediaType) {
        super(context, layoutId, info_media_groups);
        this.context = context;
        this.layoutId = layoutId;
        this.InfoMediaGroups = info_media_groups;
        // The Activity passed in must be a BaseActivity whose application is a
        // TrackProApplication, otherwise these casts throw ClassCastException.
        _base = (BaseActivity) context;
        this._app = (TrackProApplication) _base.getApplication();
        MediaType = mediaType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        if(itemView == null) {
            itemView = context.getLayoutInflater().inflate(layoutId, null);
        }

        GridLayout media_list=itemView.findViewById(R.id.media_list);
        // The column count matches the tiles per row, 4 for images and 3 otherwise, and the
        // headers below span that many columns.
        if(media_list!=null)  media_list.setColumnCount(MediaType == 0 ? 4 : 3);

        final LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        final Context context = getContext();

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Subtracts 80 pixels for margins before dividing; for example a 1080-pixel-wide display
        // with MediaType 0 gives (1080 - 80) / 4 = 250 wide and 250 * 3 / 4 = 187 high, the size
        // Picasso resizes thumbnails to.
        int colWidth = (metrics.widthPixels - 80) / (MediaType == 0 ? 4 : 3);
        int rowHeight = (colWidth * 3) / 4;

        int startIndex = 0;
        // Resuming at the last rendered group lets items appended to that group be added without
        // redrawing earlier groups.
        if (CurrentGroupIndex > 0) startIndex = CurrentGroupIndex;

        for (int j = startIndex; j < InfoMediaGroups.size(); j++) {
            GroupMediaInfo infoMediaGroup = InfoMediaGroups.get(j);
            java.util.List<MediaInfo> infoMedias = infoMediaGroup.MediaInfos;

            // Only groups not rendered yet get a date header
            if (CurrentGroupIndex == -1 || j > CurrentGroupIndex) {
                LinearLayout header = (LinearLayout) layoutInflater.inflate(R.layout.media_group_header, null);
                GridLayout.LayoutParams param = new GridLayout.LayoutParams();
                // Spanning every column puts the header on a row of its own above its tiles.
                param.columnSpec = GridLayout.spec(0, (MediaType == 0 ? 4 : 3));
                param.setMargins(0, 28, 0, 4);
                param.width = metrics.widthPixels;
                TextView tv = header.findViewById(R.id.image_date_tv);
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                tv.setText(sdf.format(infoMediaGroup.Date));
                TextView ts = header.findViewById(R.id.time_selector_tv);
                ts.setVisibility(MediaType == 0 ? View.GONE : View.VISIBLE);

                // The picker only writes the chosen value into this calendar and triggers no
                // reload here; setType enables the first four of its six wheel fields.
                final Calendar calendar = Calendar.getInstance();
                TimePickerView pvTime = new TimePickerView.Builder(context, new TimePickerView.OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {//选中事件回调
                        calendar.setTime(date);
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
                        .setType(new boolean[]{true, true, true, true, false, false})
                        .build();

                ts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try
                        {
                            // Each tap resets the picker to the current time before showing it.
                            calendar.setTime(new Date());
                            pvTime.setDate(calendar);
                            pvTime.show();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

                media_list.addView(header, param);
            }

            // Example: after groups of 3 and 5 items are rendered, CurrentGroupIndex is 1 and
            // CurrentItemIndex is 4; if group 1 grows to 7 and group 2 arrives with 2 items, the
            // next call adds items 5 and 6 to group 1 with no new header, then a header and items
            // 0 and 1 for group 2.
            if (j > CurrentGroupIndex)
                CurrentItemIndex = -1;
            for (int i = CurrentItemIndex + 1; i < infoMedias.size(); i++) {
                final MediaInfo item_info = infoMedias.get(i);
                FrameLayout item_container = (FrameLayout) layoutInflater.inflate(R.layout.camera_thumbnail_item, null);
                ImageView thumbnail_image_view = item_container.findViewById(R.id.thumbnail_image_view);
                TextView tv_time = (TextView) item_container.findViewById(R.id.time_tv);
                if (MediaType == 1) {
                    Resources res = context.getResources();
                    thumbnail_image_view.setImageDrawable(res.getDrawable(R.drawable.black));
                    // Non-image tiles take a third of the display width less 30
                    // density-independent pixels, converted to pixels with the screen density.
                    int pixels = (int) (metrics.widthPixels - (30 * res.getDisplayMetrics().density));
                    thumbnail_image_view.getLayoutParams().width = pixels / 3;
                    tv_time.setVisibility(View.VISIBLE);
                } else {
                    // The thumbnail address comes from the subclass, using the Product of the
                    // application's CurrentItem.
                    String uri = getThumbnailUri(_app, _app.CurrentItem.Product, item_info);
                    Picasso.get().load(uri).resize(colWidth, rowHeight).into(thumbnail_image_view);
                    tv_time.setVisibility(View.GONE);
                }
                ImageView play_icon_imv = (ImageView) item_container.findViewById(R.id.playImv);
                item_container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClicked(v);
                    }
                });
                Activity _activity = (Activity) context;
                FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams((_activity.getWindow().getDecorView().getWidth()-50)/4, (_activity.getWindow().getDecorView().getWidth()-50)/4);
                play_icon_imv.setVisibility(MediaType == 0 ? View.GONE : View.VISIBLE);
                // The MediaInfo stored as the tag is what onItemClicked implementations read back
                // from the clicked view.
                item_container.setTag(item_info);
                media_list.addView(item_container);
            }
            // Records that every item of this group is now on screen.
            CurrentItemIndex = infoMedias.size() - 1;
        }
        // Marks every current group as rendered, so the next call starts from the last one.
        CurrentGroupIndex = InfoMediaGroups.size() - 1;
        // An empty grid is detached from the item view, which must be a LinearLayout for this cast
        // to succeed.
        if (media_list != null && media_list.getChildCount() == 0) {
            ((LinearLayout) itemView).removeViewInLayout(media_list);
        }
        return itemView;
    }

    /**
     * Builds the address Picasso loads for a tile when MediaType is 0.
     */
    protected abstract String getThumbnailUri(TrackProApplication app, Product product, MediaInfo infoMedia);

    /**
     * Does nothing by default; subclasses override it to handle a tile tap, with the tile's
     * MediaInfo available as the view's tag.
     */
    protected void onItemClicked(View view) {
    }
}

/*
 * Renders one report entry per list row, building its contents in code rather than from fixed
 * views. getView adds a date label to the layout's contentLayout, then one horizontal line per
 * ReportDetailRow with a header label and a content label. Address rows flagged with useevent 1
 * become tappable. A tap parses the row's latlng and passes the coordinates, the tapped view and
 * the content label to a new GetAddressTask.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import mobile.techglobal.trackpro.business.GetAddressTask;
import mobile.techglobal.trackpro.models.ReportDetailItem;
import mobile.techglobal.trackpro.models.ReportDetailRow;

public class MyArrayAdapterReportDetail extends ArrayAdapter<ReportDetailItem> {

    /**
     * Passed through to GetAddressTask together with the activity.
     */
    TrackProApplication _app;
    Activity context;
    int layoutId;
    ArrayList<ReportDetailItem> items;

    public MyArrayAdapterReportDetail(TrackProApplication app, Activity context, int layoutId, ArrayList<ReportDetailItem> items) {
        super(context, layoutId, items);

        _app = app;
        this.context = context;
        this.layoutId = layoutId;
        this.items = items;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A new row is inflated without a parent on every call. Because convertView is never
        // reused, views added to contentLayout never pile up across calls.
        View row = context.getLayoutInflater().inflate(layoutId, null);
        LinearLayout contentLayout = row.findViewById(R.id.contentLayout);

        // When the list is empty or the position is negative, the returned row has an empty
        // contentLayout.
        if (items.size() > 0 && position >= 0){
            final ReportDetailItem item = items.get(position);

            // The date label comes first, at 16sp, above every detail line.
            TextView dateTv = new TextView(context);
            dateTv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dateTv.setTextSize(16);
            dateTv.setText(item.datetime);
            dateTv.setTextColor(Color.BLACK);
            contentLayout.addView(dateTv);

            // Each detail row becomes one horizontal line. The header wraps its content with a
            // 12px top margin, and the content fills the remaining width, with a 16px left margin
            // and end-aligned text.
            for (final ReportDetailRow detailRow: item.rows) {
                LinearLayout lineLayout = new LinearLayout(context);
                lineLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                lineLayout.setOrientation(LinearLayout.HORIZONTAL);

                TextView headerLbl = new TextView(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 12, 0, 0);
                headerLbl.setLayoutParams(layoutParams);
                headerLbl.setTextSize(14);
                headerLbl.setText(detailRow.header);
                headerLbl.setTextColor(Color.BLACK);
                lineLayout.addView(headerLbl);

                // Declared final so the click listener below can hand this same label to
                // GetAddressTask.
                final TextView contentLbl = new TextView(context);
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(16, 12, 0, 0);
                contentLbl.setLayoutParams(layoutParams);
                contentLbl.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                contentLbl.setTextSize(14);
                contentLbl.setText(detailRow.content);
                // address rows can be tapped to resolve the address from their coordinates
                if (detailRow.type.equals("address") && detailRow.useevent == 1){
                    contentLbl.setTextColor(Color.parseColor("#00aaff"));
                    contentLbl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // latlng is split on the comma into two doubles, so "10.5,106.7" gives
                            // 10.5 and then 106.7. A value without a comma or with a non-numeric
                            // part throws on the tap. The split is done twice, once for each
                            // coordinate.
                            new GetAddressTask(_app, context, v,
                                    Double.parseDouble(detailRow.latlng.split(",")[0]),
                                    Double.parseDouble(detailRow.latlng.split(",")[1]),
                                    contentLbl);
                        }
                    });
                }
                // The content label is added after the header, so the header sits at the left and
                // the content fills the rest of the line.
                lineLayout.addView(contentLbl);
                contentLayout.addView(lineLayout);
            }
        }

        return row;
    }
}

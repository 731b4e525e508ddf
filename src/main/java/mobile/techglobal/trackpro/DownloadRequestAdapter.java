/*
 * Binds video download tasks to list rows. The adapter shares its task list with ArrayAdapter, so
 * setTasks refills the very list the base class counts and indexes, keeping only tasks not in the
 * completed state. Each row shows the task name, plate number, request time, and the requested
 * video span with its day.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.models.DownloadVideoTask;

public class DownloadRequestAdapter extends ArrayAdapter<DownloadVideoTask> {
    int mLayoutId;
    /**
     * This is the same list object passed to super, so changes made here change what getCount and
     * getItem report.
     */
    ArrayList<DownloadVideoTask> _tasks;
    Activity mContext;

    public DownloadRequestAdapter(Activity c, int layoutId, ArrayList<DownloadVideoTask> tasks) {
        super(c, layoutId, tasks);
        mContext = c;
        mLayoutId = layoutId;
        _tasks = tasks;
    }

    public void setTasks(ArrayList<DownloadVideoTask> tasks) {
        // Clears first, then adds back the non-completed tasks in input order. No change
        // notification is sent from here.
        _tasks.clear();
        // state 3 tasks are left out of the request list
        for (DownloadVideoTask task : tasks)
            if (task.State != Constants.VideoDownloadCompletedState) {
                _tasks.add(task);
            }
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated for every position, and convertView is not reused.
        View row = mContext.getLayoutInflater().inflate(mLayoutId, null);
        DownloadVideoTask task = _tasks.get(position);
        TextView taskNameTv = (TextView) row.findViewById(R.id.task_name_tv);
        taskNameTv.setText(task.Name);
        TextView plateNumberTv = (TextView) row.findViewById(R.id.plate_number_tv);
        plateNumberTv.setText(task.PlateNumber);
        TextView requestDateTv = (TextView) row.findViewById(R.id.request_date_tv);
        // Request time is printed as hour:minute:second followed by day/month/year.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
        requestDateTv.setText(sdf.format(task.CreatedTime));

        TextView downloadVideoTimeTv = (TextView) row.findViewById(R.id.download_video_time_tv);
        String dateStr;
        sdf.applyPattern("HH:mm:ss");
        String firstTime = sdf.format(task.FromTime);
        String lastTime = sdf.format(task.ToTime);
        // The day comes from FromTime only. A span from 23:50:00 to 00:10:00 therefore shows as
        // 23:50:00- 00:10:00 with the start day in brackets.
        sdf.applyPattern("dd/MM/yyyy");
        dateStr = sdf.format(task.FromTime);
        downloadVideoTimeTv.setText(String.format("%s- %s (%s)", firstTime, lastTime, dateStr));

        row.setOnClickListener(new View.OnClickListener() {
                                           public void onClick(View v) {
                                           }
                                       }
        );

        return row;
    }
}

/*
 * Renders each download task as a list row showing its name, plate number, request time and video
 * time range, and makes the row clickable. A click asks the server, on an IO thread, for the
 * task's file URL and parses the JSON reply into an ActionResult. Back on the main thread, it
 * either shows the reply message as a toast or opens that message as a URI with a view intent. The
 * adapter reads rows from the same task list it hands to ArrayAdapter.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.ActionResult;
import mobile.techglobal.trackpro.models.DownloadVideoTask;

public class DownloadedVideoAdapter extends ArrayAdapter<DownloadVideoTask>{

    /**
     * Kept as an Activity rather than a plain Context because getView needs its layout inflater,
     * and the toast is shown with it.
     */
    Activity mContext;
    /**
     * Supplies the server address and access token for the URL request.
     */
    TrackProApplication _app;
    ArrayList<DownloadVideoTask> _tasks;
    int mLayoutId;

    public DownloadedVideoAdapter(Activity context, int layoutResId, ArrayList<DownloadVideoTask> tasks){
        super(context, layoutResId, tasks);

        mContext = context;
        mLayoutId = layoutResId;
        _tasks = tasks;
        _app = (TrackProApplication)context.getApplication();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        LayoutInflater inflater = mContext.getLayoutInflater();

        // A new row is inflated on every call and the passed-in view is not reused, so no listener
        // or text from an earlier position carries over.
        convertView = inflater.inflate(mLayoutId, null);

        final DownloadVideoTask task = _tasks.get(position);

        TextView txt;

        txt = convertView.findViewById(R.id.task_name_tv);
        txt.setText(task.Name);

        txt = convertView.findViewById(R.id.plate_number_tv);
        txt.setText(task.PlateNumber);

        txt = convertView.findViewById(R.id.request_date_tv);
        // One formatter is reused by switching its pattern, so each format call must follow the
        // applyPattern it belongs to.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
        txt.setText(df.format(task.CreatedTime));

        txt = convertView.findViewById(R.id.download_video_time_tv);
        df.applyPattern("HH:mm:ss");
        String from = df.format(task.FromTime);
        String to = df.format(task.ToTime);
        // The date comes from FromTime only: for FromTime 23:58:00 and ToTime 00:02:00 on the next
        // day, the text is "23:58:00- 00:02:00 (d)", where d is FromTime's day.
        df.applyPattern("dd/MM/yyyy");
        String date = df.format(task.FromTime);
        txt.setText(String.format("%s- %s (%s)", from, to, date));

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ask the server for the download URL and open it in a viewer
                Observable.create(emitter->{
                    String json;
                    ActionResult result = null;
                    try {
                        json = new WebClient(_app.Settings.ServerAddress).get(String.format(
                                "/ApiV1/Home/GetDownloadFileUrl?uin=%s&taskId=%d", task.Uin, task.Id
                        ), _app.AccessToken);
                        Type type = new TypeToken<ActionResult>(){}.getType();
                        result = new GsonBuilder()
                                .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                                .setDateFormat( "yyyy-MM-dd'T'HH:mm:ss" )
                                .create()
                                .fromJson(json, type);
                    }
                    catch (Exception ex){}
                    // One value is emitted per click; result is null when the request or the parse
                    // threw.
                    emitter.onNext(result);
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((result)->{
                                ActionResult r = (ActionResult)result;
                                // Message carries the error text on failure and the file URL on
                                // success, so the same field feeds either the toast or the intent.
                                if(!r.IsSuccess){
                                    Toast.makeText(mContext, r.Message, Toast.LENGTH_LONG).show();
                                    return;
                                }

                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(r.Message));
                                getContext().startActivity(i);
                        }, error -> {
                                // The emitter turns the null result of a failed request into an error.
                        });
            }
        });

        return convertView;
    }
}

/*
 * Fetches the GetLastTrackersPosition reply for the given token and parses it into a list of
 * DataItemViewModel, using camel-case field naming and the yyyy-MM-dd'T'HH:mm:ss date layout.
 * There is no listener and no onPostExecute override, so callers read the list through get() or a
 * subclass. Any failure returns null.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.DataItemViewModel;

public class GetLastTrackersPositionTask extends AsyncTask<String, Integer, List<DataItemViewModel>> {

    private TrackProApplication _app;

    private String _url;
    private String _token;

    public GetLastTrackersPositionTask(TrackProApplication application,
                                       String url, String token) {
        this._app = application;
        this._url = url;
        this._token = token;
    }

    @Override
    protected List<DataItemViewModel> doInBackground(String... args) {

        List<DataItemViewModel> dataItems = null;
        try {
            WebClient client = new WebClient(_url);

            String result = client.get(String.format(
                    "/%1s/home/GetLastTrackersPosition", _app.Settings.ApiArea),
                    _token);


            // An anonymous TypeToken subclass keeps the generic element type at run time. Gson
            // needs it to build DataItemViewModel elements instead of untyped maps.
            Type listType = new TypeToken<List<DataItemViewModel>>() {
            }.getType();
            dataItems = new GsonBuilder()
                    .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create()
                    .fromJson(result.toString(), listType);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataItems;
    }
}

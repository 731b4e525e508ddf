/*
 * Fetches the products of the current token holder from GetProductsByCurrentUser, using the server
 * address and access token captured at construction. It marks as expired each product whose
 * gp_enddate is earlier than the current time, then gives the list to an AsyncTaskComplete
 * listener. onPostExecute is typed to List<Product> and runs on the UI thread with the list, or
 * with null when the request or JSON parsing threw.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.Product;

/**
 * Get all Products for currently user
 *
 * @see AsyncTask
 */
public class GetProductsByCurrentUserTask extends AsyncTask<String, Integer, List<Product>> {

    private TrackProApplication _app;
    private AsyncTaskComplete _listener;
    private String _url;
    private String _token;

    public GetProductsByCurrentUserTask(TrackProApplication application, AsyncTaskComplete listener) {

        this._app = application;
        this._listener = listener;
        this._url = application.Settings.ServerAddress;
        this._token = _app.AccessToken;
    }

    @Override
    protected List<Product> doInBackground(String... args) {
        List<Product> products = null;
        try {
            WebClient client = new WebClient(_url);
            String json = client.get(String.format("/%1s/home/GetProductsByCurrentUser", _app.Settings.ApiArea), _token);
            Type listType = new TypeToken<List<Product>>() {
            }.getType();

            products = new Gson().fromJson(json.toString(), listType);

            // If Gson returns null for an empty reply, this loop throws; the outer catch logs it
            // and null is returned. A date that fails to parse is caught per product, so the loop
            // goes on with the rest.
            for (Product p : products) {
                try {
                    Date endDate = CommonHelper.parseDate(p.gp_enddate);
                    Date currentDate = new Date();
                    if (endDate.before(currentDate)) {
                        p.isExpire = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return products;
    }

    @Override
    protected void onPostExecute(List<Product> result) {
        if (_listener != null) {
            _listener.onTaskCompleted(result);
        }
    }
}

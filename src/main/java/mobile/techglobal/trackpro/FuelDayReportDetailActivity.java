/*
 * Fetches a one-day fuel report for a device and time range and binds it to the inherited list
 * view. getReport wraps the HTTP call and Gson parsing in an Observable whose work runs on an io
 * thread, while the observer runs on the main thread and either installs a new adapter or shows a
 * toast. The uin, date and time fields, settings and access token come from the base class and
 * must be set before getReport runs. The loading indicator goes on first and is turned off on
 * every outcome.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;

import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.FuelDayReport;

public class FuelDayReportDetailActivity extends ReportDetailActivityBase {

    MyArrayAdapterFuelDayReportDetail mAdapter;

    @Override
    protected void init() {

    }

    @Override
    protected void getReport() {
        showLoading(true);
        Observable<FuelDayReport> fuelDayReportObservable = Observable.create(new ObservableOnSubscribe<FuelDayReport>() {
            @Override
            public void subscribe(ObservableEmitter<FuelDayReport> e) throws Exception {
                // Stays null when the request or parsing fails, so the failure reaches onError
                // instead of showing as an empty report.
                FuelDayReport result = null;
                try {
                    // The six placeholders are filled in this order by the format call: user, uin,
                    // from date, from time, to date, to time.
                    String urlService = "apiv1/ReportV2/GetFuelDayReport?user=%s&uin=%s&fromDate=%s&fromTime=%s&toDate=%s&toTime=%s";


                    urlService = String.format(urlService, mApp.Settings.Username, mUin, mFromDate, mFromTime, mToDate, mToTime);

                    WebClient webClient = new WebClient(mApp.Settings.ServerAddress);
                    String jsonString = webClient.get(urlService, mApp.AccessToken);

                    Type listType = new TypeToken<FuelDayReport>() {}.getType();
                    // Parses one FuelDayReport object, not a list, mapping JSON names through the
                    // naming strategy and reading dates to the second with no zone part.
                    result = new GsonBuilder().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(jsonString, listType);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // A null result (a failure above, or an empty body) makes onNext raise onError.
                e.onNext(result);
                e.onComplete();
            }
        });

        DisposableObserver<FuelDayReport> disposable = new DisposableObserver<FuelDayReport>() {
            @Override
            public void onNext(FuelDayReport value) {
                if(value == null){
                    showLoading(false);
                    return;
                }
                try{
                    mAdapter = new MyArrayAdapterFuelDayReportDetail((Activity)mSelf, R.layout.custom_item_fuel_day_report_detail_layout, value);
                    mSummaryReportDetailLv.setAdapter(mAdapter);

                }catch(Exception ex){
                    ex.printStackTrace();
                }finally {
                    // Runs whether building the adapter succeeded or threw, so the spinner cannot
                    // stay on.
                    showLoading(false);
                }

            }

            @Override
            public void onError(Throwable e) {
                showLoading(false);
                Toast.makeText(getApplicationContext(), "Không có dữ liệu dầu. Bạn vui lòng thử lại sau!", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onComplete() {

            }
        };
        // subscribeOn moves the network call off the main thread; observeOn brings the adapter and
        // toast work back onto it, where Android view updates have to happen.
        fuelDayReportObservable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(disposable);
    }
}

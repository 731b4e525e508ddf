/*
 * Loads the driving time report for the selected unit and date-time range and shows it in the
 * summary list. getReport turns on the loading indicator, then fetches and parses the JSON on an
 * IO thread. On the main thread it wraps the model in MyArrayAdapterDrivingTimeReportDetail and
 * binds it to mSummaryReportDetailLv. Each way the request can end (success, a binding exception
 * or an error) turns the indicator off again.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;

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
import mobile.techglobal.trackpro.models.report.DrivingTimeReportModel;

public class DrivingTimeReportDetailActivity extends ReportDetailActivityBase {
    /**
     * Replaced by each successful getReport with the adapter built from the latest report.
     */
    MyArrayAdapterDrivingTimeReportDetail mAdapter;
    @Override
    protected void init() {

    }

    @Override
    protected void getReport() {
        showLoading(true);
        Observable<DrivingTimeReportModel> observable = Observable.create(new ObservableOnSubscribe<DrivingTimeReportModel>() {
            @Override
            public void subscribe(ObservableEmitter<DrivingTimeReportModel> e) throws Exception {
                String json;
                // Stays null when the request or parse fails. Emitting null ends in onError, which
                // hides the loading indicator, so a failure is not bound as an empty list.
                DrivingTimeReportModel result = null;
                try{
                    // The query is built from fields read at subscription time on the IO thread,
                    // so their values at that moment decide the report range.
                    String apiPath = String.format("apiv1/ReportV2/GetDrivingTimeReport?user=%s&uin=%s&fromDate=%s&fromTime=%s&toDate=%s&toTime=%s",
                            mApp.Settings.Username, mUin, mFromDate, mFromTime, mToDate, mToTime);
                    json = new WebClient(mApp.Settings.ServerAddress).get(apiPath, mApp.AccessToken);

                    Type type = new TypeToken<DrivingTimeReportModel>(){}.getType();
                    result = new GsonBuilder()
                            .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                            .setDateFormat( "yyyy-MM-dd'T'HH:mm:ss" )
                            .create()
                            .fromJson(json, type);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }

                e.onNext(result);
                // Once a null result has turned into onError, this onComplete has no effect on the
                // observer.
                e.onComplete();
            }
        });

        DisposableObserver<DrivingTimeReportModel> observer = new DisposableObserver<DrivingTimeReportModel>() {
            @Override
            public void onNext(DrivingTimeReportModel result) {
                if(result == null){
                    showLoading(false);
                    return;
                }

                try {
                    mAdapter = new MyArrayAdapterDrivingTimeReportDetail(
                            (Activity)mSelf, R.layout.custom_item_driving_time_report_detail_layout, result
                    );

                    mSummaryReportDetailLv.setAdapter(mAdapter);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
                finally {
                    showLoading(false);
                }
            }

            @Override
            public void onError(Throwable e) {
                showLoading(false);
            }

            @Override
            public void onComplete() {

            }
        };

        // subscribeOn moves the create block to an IO thread wherever it sits in the chain, while
        // observeOn delivers onNext and onError on the main thread, where the list and the
        // indicator can be touched.
        observable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(observer);
    }
}

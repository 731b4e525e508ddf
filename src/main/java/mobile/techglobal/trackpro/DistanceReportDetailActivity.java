/*
 * Shows a distance report for one vehicle over a chosen time span. init looks up the kilometre
 * total view and makes the totals and line layouts visible. getReport requests GetDistanceReport
 * on an IO thread with the inherited user name, vehicle id and from/to date and time, and parses
 * the answer with Gson. The main-thread callback prints the total distance rounded to two
 * decimals, passes the DistanceReportModel to the row adapter, and hides the loading overlay.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import mobile.techglobal.trackpro.models.report.DistanceReportModel;

public class DistanceReportDetailActivity extends ReportDetailActivityBase {
    MyArrayAdapterDistanceReportDetail mAdapter;
    TextView mKmTotalTv;
    FrameLayout mLineLayout;
    LinearLayout mTotalLayout;
    /**
     * Binds the single total view used here and makes the totals and line layouts visible before
     * any report arrives.
     */
    @Override
    protected void init() {
        mTotalLayout = (LinearLayout) findViewById(R.id.activity_detail_total_layout);
        mLineLayout = (FrameLayout) findViewById(R.id.line_layout);
        mKmTotalTv = (TextView) findViewById(R.id.km_total_tv);
        mTotalLayout.setVisibility(View.VISIBLE);
        mLineLayout.setVisibility(View.VISIBLE);
    }
    @Override
    protected void getReport() {
        showLoading(true);
        Observable o = Observable.create(new ObservableOnSubscribe<DistanceReportModel>() {
            @Override
            public void subscribe(ObservableEmitter<DistanceReportModel> downstream) throws Exception {
                // Stays null when the fetch or parse throws. Emitting null ends in onError, which
                // clears the spinner, so a failure is not shown as an empty report.
                DistanceReportModel model = null;
                try {
                    // The query carries the user, vehicle and both ends of the span as separate
                    // date and time values, inserted as text through %s.
                    String apiUrl = String.format("apiv1/ReportV2/GetDistanceReport?user=%s&uin=%s&fromDate=%s&fromTime=%s&toDate=%s&toTime=%s", mApp.Settings.Username, mUin, mFromDate, mFromTime, mToDate, mToTime);
                    String result = new WebClient(mApp.Settings.ServerAddress).get(apiUrl, mApp.AccessToken);
                    Type listType = new TypeToken<DistanceReportModel>() {
                    }.getType();
                    // Answer timestamps use the yyyy-MM-dd'T'HH:mm:ss pattern, and a failed
                    // request or parse is only printed.
                    model = new GsonBuilder().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(result, listType);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                downstream.onNext(model);
                downstream.onComplete();
            }
        });
        DisposableObserver<DistanceReportModel> obr = new DisposableObserver<DistanceReportModel>() {
            @Override
            public void onNext(DistanceReportModel response) {
                if(response==null){
                    showLoading(false);
                    return;
                }
                try {
                    // Two-decimal rounding. For example, 3.14159 becomes 314.159, rounds to 314,
                    // and prints as 3.14. An exact 5 prints as 5.0.
                    mKmTotalTv.setText(Math.round(response.totalDrivingDistance*100.0)/100.0+"");
                    // Builds a new adapter over the full report object on every successful answer,
                    // replacing the previous one on the list.
                    mAdapter = new MyArrayAdapterDistanceReportDetail((Activity) mSelf, R.layout.custom_item_activity_detail_report_detail_layout, response);
                    mSummaryReportDetailLv.setAdapter(mAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs after both success and a thrown exception, so the overlay never stays
                    // up after an answer arrives.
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
        // The HTTP call runs on the IO scheduler, and the callbacks run on the main thread so the
        // views can be changed.
        o.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(obr);
    }
}

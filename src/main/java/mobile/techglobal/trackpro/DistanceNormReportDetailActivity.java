/*
 * Shows a distance norm report for one vehicle over a chosen time span. init binds the totals
 * views and makes the totals and line layouts visible. getReport shows the overlay and requests
 * GetDistanceNormReport on an IO thread, using the user name, vehicle id and from/to date and time
 * inherited from ReportDetailActivityBase. On the main thread it writes the rounded distance total
 * and the fuel total, hands the whole NormReportModel to the list adapter, and hides the overlay.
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
import mobile.techglobal.trackpro.models.report.NormReportModel;

public class DistanceNormReportDetailActivity extends ReportDetailActivityBase {
    MyArrayAdapterDistanceNormReportDetail mAdapter;
    TextView mDrivingDistanceTotalTv;
    TextView mDrivingFuelTotalTv;
    FrameLayout mLineLayout;
    LinearLayout mTotalLayout;
    /**
     * Looks up the views that getReport's callback writes to later, and switches the totals and
     * line layouts to visible for this report.
     */
    @Override
    protected void init() {
        mTotalLayout = (LinearLayout) findViewById(R.id.norm_total_layout);
        mLineLayout = (FrameLayout) findViewById(R.id.line_layout);
        mDrivingDistanceTotalTv = (TextView) findViewById(R.id.driving_distance_total_tv);
        mDrivingFuelTotalTv = (TextView) findViewById(R.id.driving_fuel_total_tv);
        mTotalLayout.setVisibility(View.VISIBLE);
        mLineLayout.setVisibility(View.VISIBLE);
    }
    @Override
    protected void getReport() {
        showLoading(true);
        Observable o = Observable.create(new ObservableOnSubscribe<NormReportModel>() {
            @Override
            public void subscribe(ObservableEmitter<NormReportModel> downstream) throws Exception {
                // Stays null when the request or parse throws. Emitting null ends in onError, which
                // clears the spinner, so a failure is not shown as an empty report.
                NormReportModel model = null;
                try {
                    // Each value goes in through %s, so the dates and times reach the server in
                    // whatever text form the base class holds them.
                    String apiUrl = String.format("apiv1/ReportV2/GetDistanceNormReport?user=%s&uin=%s&fromDate=%s&fromTime=%s&toDate=%s&toTime=%s", mApp.Settings.Username, mUin, mFromDate, mFromTime, mToDate, mToTime);
                    String result = new WebClient(mApp.Settings.ServerAddress).get(apiUrl, mApp.AccessToken);
                    Type listType = new TypeToken<NormReportModel>() {
                    }.getType();
                    // Dates inside the answer are parsed with the yyyy-MM-dd'T'HH:mm:ss pattern,
                    // and any exception from the request or the parse is only printed.
                    model = new GsonBuilder().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(result, listType);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                downstream.onNext(model);
                downstream.onComplete();
            }
        });
        DisposableObserver<NormReportModel> obr = new DisposableObserver<NormReportModel>() {
            @Override
            public void onNext(NormReportModel response) {
                if(response==null){
                    showLoading(false);
                    return;
                }
                try {
                    // Rounds to two decimals. For example, 12.3456 times 100 is 1234.56,
                    // Math.round gives 1235, and dividing by 100 gives 12.35. A whole value such
                    // as 12 prints as 12.0.
                    mDrivingDistanceTotalTv.setText(Math.round(response.totalDrivingDistance * 100.0) / 100.0 + "");
                    mDrivingFuelTotalTv.setText(response.totalFuel +"");
                    // The adapter receives the whole report object rather than a list, and
                    // replaces any adapter set by an earlier call.
                    mAdapter = new MyArrayAdapterDistanceNormReportDetail((Activity) mSelf, R.layout.custom_item_distance_norm_report_detail_layout, response);
                    mSummaryReportDetailLv.setAdapter(mAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Placed in finally so the overlay closes even when a view update or the
                    // adapter constructor throws.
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
        // The blocking request runs on the IO scheduler, and both callbacks run on the main
        // thread, where the totals and list are updated.
        o.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(obr);
    }
}

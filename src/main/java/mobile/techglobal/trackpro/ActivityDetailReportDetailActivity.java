/*
 * Fetches one activity detail report and shows it. init reveals the total and line sections.
 * getReport then requests the report on an I/O thread, parses the JSON with Gson, and on the main
 * thread writes the distance total and gives the model to a list adapter. The query values, server
 * address, access token, loading indicator and list view come from the base class and the
 * application settings. The loader is shown before the request and cleared after success, after a
 * display failure, and after an error.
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
import mobile.techglobal.trackpro.models.report.ActivityDetailReportModel;

public class ActivityDetailReportDetailActivity extends ReportDetailActivityBase {
    FrameLayout mLineLayout;
    LinearLayout mTotalLayout;
    TextView mKmTotalTv;
    MyArrayAdapterActivityDetailReportDetail mAdapter;
    /**
     * Binds the total and line views and makes both visible; mKmTotalTv must be bound here before
     * getReport's callback writes to it.
     */
    @Override
    protected void init() {
        mTotalLayout = (LinearLayout)findViewById(R.id.activity_detail_total_layout);
        mLineLayout = (FrameLayout)findViewById(R.id.line_layout);
        mKmTotalTv = (TextView) findViewById(R.id.km_total_tv);
        mTotalLayout.setVisibility(View.VISIBLE);
        mLineLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void getReport() {
        showLoading(true);

        // The request, the parse and the emit all happen inside subscribe, so each subscription
        // issues one new request on the scheduler chosen by subscribeOn below.
        Observable<ActivityDetailReportModel> getReport = Observable.create(new ObservableOnSubscribe<ActivityDetailReportModel>() {
            @Override
            public void subscribe(ObservableEmitter<ActivityDetailReportModel> emitter) throws Exception {
                // Stays null when the request or parse fails. Emitting null ends in onError, which
                // clears the loader, so a failure is not shown as an empty report.
                ActivityDetailReportModel result = null;
                try{
                    // The six values are inserted with %s as they are, in the order user, mUin,
                    // from date, from time, to date, to time.
                    String api = String.format("apiv1/ReportV2/GetActivityDetailReport?user=%s&uin=%s&fromDate=%s&fromTime=%s&toDate=%s&toTime=%s",
                            mApp.Settings.Username,mUin,mFromDate,mFromTime,mToDate,mToTime);
                    String output = new WebClient(mApp.Settings.ServerAddress).get(api,mApp.AccessToken);
                    Type listType = new TypeToken<ActivityDetailReportModel>() {}.getType();
                    // Field names go through the camel-case naming strategy, and dates are read as
                    // year-month-day, a literal T, then hours:minutes:seconds, with no zone or
                    // fractional part.
                    result = new GsonBuilder().
                            setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                            .create().fromJson(output, listType);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                emitter.onNext(result);
                emitter.onComplete();
            }
        });
        DisposableObserver subscriberGetReport = new DisposableObserver<ActivityDetailReportModel>() {
            @Override
            public void onNext(ActivityDetailReportModel report) {
                if(report == null) {
                    showLoading(false);
                    return;
                }
                try {

                    // Rounds to two decimals: 12.3456 times 100 is 1234.56, which rounds to 1235
                    // and divides back to 12.35; the double is concatenated as is, so 12 shows as
                    // 12.0.
                    mKmTotalTv.setText("" + (Math.round(report.totalDrivingDistance * 100.0)/100.0));
                    mAdapter = new  MyArrayAdapterActivityDetailReportDetail((Activity) mSelf, R.layout.custom_item_activity_detail_report_detail_layout,report);

                    mSummaryReportDetailLv.setAdapter(mAdapter);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                finally {
                    // Runs even when setText or the adapter throws, so the loader never stays on
                    // after a report has arrived.
                    showLoading(false);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Only the loader is cleared, so the list keeps whatever it showed before.
                showLoading(false);
            }

            @Override
            public void onComplete() {

            }
        };

        // subscribeOn puts the network work on the io scheduler wherever it sits in the chain,
        // while observeOn delivers onNext and onError on the main thread so views can be touched.
        getReport
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(subscriberGetReport);
    }
}

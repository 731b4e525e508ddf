/*
 * Loads the stop report for one device and shows it in the inherited list view. getReport builds
 * the request from inherited fields (mApp, mUin and the from and to date and time). It fetches and
 * decodes the report on an IO thread and hands the model to an observer on the main thread. The
 * loading indicator is shown at the start and hidden in every onNext path.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;

import com.google.gson.Gson;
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
import mobile.techglobal.trackpro.models.report.StopTimeReportModel;

public class StopReportDetailActivity extends ReportDetailActivityBase {
	MyArrayAdapterStopReportDetail mAdapter;
	@Override
	protected void init() {
		
	}

	@Override
	protected void getReport() {
		showLoading(true);
		Observable<StopTimeReportModel> observableStopReport = Observable.create(new ObservableOnSubscribe<StopTimeReportModel>() {
			@Override
			public void subscribe(ObservableEmitter<StopTimeReportModel> observer) throws Exception {
				StopTimeReportModel model = new StopTimeReportModel();
				try {
					// Values are inserted as they are, with no URL encoding. The path is relative,
					// and WebClient is built with the saved server address.
					String apiUrl = String.format("apiv1/ReportV2/GetStopReport?user=%s&uin=%s&fromDate=%s&fromTime=%s&toDate=%s&toTime=%s",
						mApp.Settings.Username, mUin, mFromDate, mFromTime, mToDate, mToTime);
					WebClient webClient =  new WebClient(mApp.Settings.ServerAddress);
					String stringResult = webClient.get(apiUrl, mApp.AccessToken);
					final Type listType = new TypeToken<StopTimeReportModel>(){}.getType();
					// Dates are read with the pattern yyyy-MM-dd'T'HH:mm:ss, which has no zone or
					// fractional seconds.
					Gson gson = new GsonBuilder().setFieldNamingStrategy(
			                new CammelCaseFieldNamingStrategy()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
			            .create();
					model = gson.fromJson(stringResult, listType);
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				
				// A failed request or parse leaves the empty model created above, and that model
				// is still emitted.
				observer.onNext(model);
				observer.onComplete();
			}
		});

		DisposableObserver<StopTimeReportModel> observerStopReport = new DisposableObserver<StopTimeReportModel>() {
			@Override
			public void onNext(StopTimeReportModel model) {
				if (model == null) {
					showLoading(false);
					return;
				}

				try {
					// The whole model, not a list inside it, goes to the adapter. Any exception is
					// printed, and finally still hides the loading indicator.
					mAdapter = new MyArrayAdapterStopReportDetail((Activity) mSelf, R.layout.custom_item_stop_report_detail_layout, model);
	        		mSummaryReportDetailLv.setAdapter(mAdapter);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					showLoading(false);
				}
			}

			@Override
			public void onError(Throwable e) {
			}

			@Override
			public void onComplete() {
			}
		};

		// subscribeOn runs the create block on the IO scheduler, and observeOn delivers onNext on
		// the main thread, where views may be changed.
		observableStopReport
				.observeOn(AndroidSchedulers.mainThread())  // UI Thread
				.subscribeOn(Schedulers.io())               // Worker Thread
				.subscribe(observerStopReport);
	}
}

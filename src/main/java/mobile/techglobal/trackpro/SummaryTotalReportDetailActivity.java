/*
 * Loads one summary total report for every product in mApp.Products and shows it in the inherited
 * list view. The IO-thread block joins the product identifiers into the uin parameter, then
 * fetches and decodes the model with Gson. On the main thread each item gets the same start and
 * end dates, parsed from the selected range, before the adapter is built. The loading indicator is
 * hidden in each onNext path.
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.Product;
import mobile.techglobal.trackpro.models.report.SummaryTotalReportItem;
import mobile.techglobal.trackpro.models.report.SummaryTotalReportModel;

import org.jsoup.helper.StringUtil;

public class SummaryTotalReportDetailActivity extends ReportDetailActivityBase {
	MyArrayAdapterSummaryTotalReportDetail mAdapter;
	@Override
	protected void init() {
		
	}

	@Override
	protected void getReport() {
		showLoading(true);
		Observable<SummaryTotalReportModel> observableSummaryTotalReport = Observable.create(new ObservableOnSubscribe<SummaryTotalReportModel>() {
			@Override
			public void subscribe(ObservableEmitter<SummaryTotalReportModel> observer) throws Exception {
				SummaryTotalReportModel model = new SummaryTotalReportModel();
				try {
					// Joins gp_uin values with commas, so products A, B and C give A,B,C. A blank
					// value at the start is replaced by the next one, and an empty product list
					// leaves uin empty.
					String uins = "";
					for (Product p : mApp.Products) {
						if(StringUtil.isBlank(uins)) {
							uins = p.gp_uin;
						}
						else {
							 uins += "," + p.gp_uin;
						}
					}
					String apiUrl = String.format("apiv1/ReportV2/GetSummaryTotalReport?user=%s&uin=%s&fromDate=%s&fromTime=%s&toDate=%s&toTime=%s",
						mApp.Settings.Username, uins, mFromDate, mFromTime, mToDate, mToTime);
					WebClient webClient =  new WebClient(mApp.Settings.ServerAddress);
					String stringResult = webClient.get(apiUrl, mApp.AccessToken);
					final Type listType = new TypeToken<SummaryTotalReportModel>(){}.getType();
					Gson gson = new GsonBuilder().setFieldNamingStrategy(
			                new CammelCaseFieldNamingStrategy()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
			            .create();
					// A failed request or parse keeps the empty model created above, which is
					// still emitted.
					model = gson.fromJson(stringResult, listType);
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				
				observer.onNext(model);
				observer.onComplete();
			}
		});

		DisposableObserver<SummaryTotalReportModel> observerSummaryTotalReport = new DisposableObserver<SummaryTotalReportModel>() {
			@Override
			public void onNext(SummaryTotalReportModel model) {
				if (model == null) {
					showLoading(false);
					return;
				}

				try {
					// Time and date are joined with a space and parsed as HH:mm dd/MM/yyyy, so
					// mFromTime must look like 08:30 and mFromDate must use dd/MM/yyyy. A mismatch
					// throws ParseException, which is caught below, and then no adapter is set.
					DateFormat dateFormat = new SimpleDateFormat("HH:mm dd/MM/yyyy");
					Date startDate = dateFormat.parse(mFromTime + " " + mFromDate);
					Date endDate = dateFormat.parse(mToTime+ " " + mToDate);
					// Every item receives the same two Date objects. A null items list throws here
					// and is caught like a parse error.
					for(SummaryTotalReportItem item : model.items) {
						item.startDate = startDate;
						item.endDate = endDate;
					}
					mAdapter = new MyArrayAdapterSummaryTotalReportDetail((Activity) mSelf, R.layout.custom_item_summary_total_report_detail_layout, model.items);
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

		// subscribeOn puts the request on the IO scheduler, and observeOn brings onNext back to
		// the main thread for the list update.
		observableSummaryTotalReport
				.observeOn(AndroidSchedulers.mainThread())  // UI Thread
				.subscribeOn(Schedulers.io())               // Worker Thread
				.subscribe(observerSummaryTotalReport);
	}
}

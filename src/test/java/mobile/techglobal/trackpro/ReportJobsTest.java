/*
 * Robolectric tests open each report screen from the map card's report menu and submit a period,
 * usually yesterday from 00:00 to 23:59. They then check every list row and total against the JSON
 * that StubServer returns when the same query is sent directly over HTTP. Several tests also check
 * that reports agree with each other, for example trips against the summary distance, stops
 * against trip ends, and fuel against distance times the norm. The helpers at the bottom form one
 * chain: menu() logs in and opens the report menu, open() launches a detail screen, choose() picks
 * a vehicle, submit() waits for the adapter, and server() and get() build the matching request.
 * Some tests change shared application state (Settings.ServerAddress, DataItems) and assert on it
 * afterwards.
 */
package mobile.techglobal.trackpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mobile.techglobal.trackpro.models.Product;
import stubserver.StubServer;

/**
 * Issue 9: the report screens, from the map card's report button, against the stand-in server. Reports run over
 * yesterday (a whole day of the vehicles' schedules); expected figures are the server's answer for the same query.
 */
public class ReportJobsTest extends AppTestBase {
    /**
     * The summary report is expected to open with FIRST already selected, TRUCK is always picked
     * through the device picker, and SILENT is expected to produce empty reports.
     */
    private static final String FIRST = "860000000000001", TRUCK = "860000000000002", SILENT = "860000000000003";

    @Test
    public void summaryReportShowsTheDayOfTheFirstVehicle() throws Exception {
        // No vehicle is chosen here, so the device label and the first row check that the screen
        // preselects FIRST.
        ReportDetailActivityBase a = open(R.id.summary_report_btn, SummaryReportDetailActivity.class);
        assertEquals("Báo cáo tổng hợp", text(a, R.id.reportTitleTv));
        assertEquals(StubServer.start().plateOf(FIRST), text(a, R.id.textview_device));
        ListView lv = submitYesterday(a);
        // Only the first item is compared, because this report for one vehicle and one day is read
        // as a single row.
        JsonObject it = items(server("GetSummaryReport", FIRST)).get(0).getAsJsonObject();
        View row = row(lv, 0);
        assertEquals(StubServer.start().plateOf(FIRST), text(row, R.id.plate_number_tv));
        // The default "yesterday" period appears on the row as both clock ends followed by one
        // day, formatted dd/MM/yyyy by day().
        assertEquals("00:00 đến 23:59 Ngày " + day(-1), text(row, R.id.date_time_tv));
        // Figures are compared as strings, so the row must show the server's text exactly as sent,
        // without reformatting or rounding.
        assertEquals(it.get("drivingDistance").getAsString(), text(row, R.id.driving_distance_tv));
        assertEquals(it.get("drivingDuration").getAsString(), text(row, R.id.driving_duration_tv));
        assertEquals(it.get("averageSpeed").getAsString(), text(row, R.id.average_speed_tv));
        assertEquals(it.get("fuel").getAsString(), text(row, R.id.fuel_tv));
    }

    @Test
    public void summaryTotalReportHasOneRowPerVehicleAndNoDevicePicker() throws Exception {
        // The total report covers all vehicles, so its label reads "Tất cả" and clicking the
        // selecter must leave the search layout hidden.
        ReportDetailActivityBase a = open(R.id.summary_total_report_btn, SummaryTotalReportDetailActivity.class);
        assertEquals("Tất cả", text(a, R.id.textview_device));
        a.findViewById(R.id.productSelecter).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.searchProductLayout).getVisibility());
        ListView lv = submitYesterday(a);
        List<String> uins = new ArrayList<>();
        // The query lists every uin in the application's Products, joined with commas, for example
        // "A,B,C".
        for (Product p : ((TrackProApplication) a.getApplication()).Products) uins.add(p.gp_uin);
        JsonArray items = items(server("GetSummaryTotalReport", String.join(",", uins)));
        // At least two items are required, so that the per-row loop really checks more than one
        // vehicle.
        assertTrue(items.size() > 1);
        assertEquals(items.size(), lv.getAdapter().getCount());
        for (int i = 0; i < items.size(); i++) {
            JsonObject it = items.get(i).getAsJsonObject();
            View row = row(lv, i);
            assertEquals(it.get("plateNumber").getAsString(), text(row, R.id.plate_number_tv));
            assertEquals(it.get("totalDrivingDistance").getAsString(), text(row, R.id.driving_distance_tv));
            // Unlike the single-vehicle summary, this row repeats the day on both ends of the
            // period.
            assertEquals("00:00 Ngày " + day(-1) + " - 23:59 Ngày " + day(-1), text(row, R.id.date_time_tv));
        }
    }

    @Test
    public void tripsReportListsTheTripsAndTheirTotal() throws Exception {
        ReportDetailActivityBase a = open(R.id.activity_detail_report_btn, ActivityDetailReportDetailActivity.class);
        choose(a, TRUCK);
        ListView lv = submitYesterday(a);
        JsonObject r = server("GetActivityDetailReport", TRUCK);
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_detail_total_layout).getVisibility());
        // The header total must match the server's totalDrivingDistance string exactly, not just
        // numerically.
        assertEquals(r.get("totalDrivingDistance").getAsString(), text(a, R.id.km_total_tv));
        // the trips add up to the day's driving distance of the summary report
        assertEquals(items(server("GetSummaryReport", TRUCK)).get(0).getAsJsonObject().get("drivingDistance").getAsDouble(),
                Double.parseDouble(text(a, R.id.km_total_tv)), 0.05);
        // One row is expected per trip item, in the server's order, because row i is compared with
        // item i.
        assertEquals(items(r).size(), lv.getAdapter().getCount());
        double sum = 0;
        for (int i = 0; i < items(r).size(); i++) {
            JsonObject it = items(r).get(i).getAsJsonObject();
            View row = row(lv, i);
            assertEquals(it.get("startAddress").getAsString(), text(row, R.id.start_address_tv));
            // hm() cuts HH:mm out of each trip's timestamps, so a trip from 06:10 to 07:25 must
            // read "06:10 đến 07:25 Ngày " followed by yesterday's date.
            assertEquals(hm(it, "startDate") + " đến " + hm(it, "endDate") + " Ngày " + day(-1), text(row, R.id.date_time_tv));
            sum += Double.parseDouble(text(row, R.id.driving_distance_tv));
        }
        // Each row may be rounded on its own, so the allowed drift grows with the count: four
        // trips may differ from the total by up to 0.2.
        assertEquals(Double.parseDouble(text(a, R.id.km_total_tv)), sum, 0.05 * items(r).size());
    }

    @Test
    public void stopReportListsStopsBetweenTrips() throws Exception {
        ReportDetailActivityBase a = open(R.id.stop_report_btn, StopReportDetailActivity.class);
        choose(a, TRUCK);
        ListView lv = submitYesterday(a);
        JsonArray items = items(server("GetStopReport", TRUCK));
        // More than two stops are required, so that the span check runs across several gaps
        // between trips.
        assertTrue(items.size() > 2);
        assertEquals(items.size(), lv.getAdapter().getCount());
        for (int i = 0; i < items.size(); i++) {
            View row = row(lv, i);
            assertEquals(items.get(i).getAsJsonObject().get("areaName").getAsString(), text(row, R.id.area_name_tv));
            // The stop duration must equal the difference between the row's own two clock times;
            // "07:30 đến 09:05" must show "01:35".
            assertEquals(span(text(row, R.id.date_time_tv)), text(row, R.id.stop_time_tv));
        }
        // a stop runs from the end of one trip to the start of the next (the server's day can begin with a trip)
        JsonArray trips = items(server("GetActivityDetailReport", TRUCK));
        List<String> starts = new ArrayList<>();
        // The first five characters of each row's date label are its start clock, HH:mm.
        for (int i = 0; i < items.size(); i++) starts.add(text(row(lv, i), R.id.date_time_tv).substring(0, 5));
        // Only the first trip is checked: some stop must begin at the minute that trip ended.
        assertTrue(starts.contains(hm(trips.get(0).getAsJsonObject(), "endDate")));
    }

    @Test
    public void distanceReportShowsTheTotalAndTheLegs() throws Exception {
        ReportDetailActivityBase a = open(R.id.distance_report_btn, DistanceReportDetailActivity.class);
        choose(a, TRUCK);
        ListView lv = submitYesterday(a);
        JsonObject r = server("GetDistanceReport", TRUCK);
        assertEquals(r.get("totalDrivingDistance").getAsString(), text(a, R.id.km_total_tv));
        assertEquals(items(r).size(), lv.getAdapter().getCount());
        // drivingTotalDistance of the last leg is the running total, so it has to agree with the
        // header total to within 0.05.
        JsonObject last = items(r).get(items(r).size() - 1).getAsJsonObject();
        assertEquals(last.get("drivingTotalDistance").getAsDouble(), Double.parseDouble(text(a, R.id.km_total_tv)), 0.05);
        // The last row is built explicitly, which checks that the adapter keeps the server's order
        // through to its final item.
        assertEquals(last.get("drivingDistance").getAsString(), text(row(lv, items(r).size() - 1), R.id.driving_distance_tv));
    }

    @Test
    public void drivingTimeReportShowsEachTripsDuration() throws Exception {
        ReportDetailActivityBase a = open(R.id.driving_time_detail_report_btn, DrivingTimeReportDetailActivity.class);
        choose(a, TRUCK);
        ListView lv = submitYesterday(a);
        JsonArray items = items(server("GetDrivingTimeReport", TRUCK));
        assertEquals(items.size(), lv.getAdapter().getCount());
        for (int i = 0; i < items.size(); i++) {
            View row = row(lv, i);
            // The driving time is derived from the row's clock span the same way as stop time,
            // using span().
            assertEquals(span(text(row, R.id.date_time_tv)), text(row, R.id.driving_time_tv));
            assertEquals(items.get(i).getAsJsonObject().get("stoppingDuration").getAsString(), text(row, R.id.stop_time_tv));
        }
    }

    @Test
    public void distanceNormReportShowsDistanceAndFuelTotals() throws Exception {
        ReportDetailActivityBase a = open(R.id.distance_norm_report_btn, DistanceNormReportDetailActivity.class);
        choose(a, TRUCK);
        ListView lv = submitYesterday(a);
        JsonObject r = server("GetDistanceNormReport", TRUCK);
        assertEquals(View.VISIBLE, a.findViewById(R.id.norm_total_layout).getVisibility());
        assertEquals(r.get("totalDrivingDistance").getAsString(), text(a, R.id.driving_distance_total_tv));
        assertEquals(r.get("totalFuel").getAsString(), text(a, R.id.driving_fuel_total_tv));
        // Only the first row's moving fuel is compared; the relation between the totals is checked
        // below.
        assertEquals(items(r).get(0).getAsJsonObject().get("movingFuel").getAsString(), text(row(lv, 0), R.id.driving_fuel_tv));
        // fuel by norm follows the distance: the fuel-per-day report's norm per 100 km gives the same litres
        JsonObject fuel = items(server("GetFuelDayReport", TRUCK)).get(0).getAsJsonObject();
        // Litres are expected to be distance × norm / 100; 120 km at 25 L per 100 km gives 30 L,
        // with 0.05 allowed for rounding.
        assertEquals(Double.parseDouble(text(a, R.id.driving_distance_total_tv)) * fuel.get("normFuelPer100Km").getAsDouble() / 100,
                Double.parseDouble(text(a, R.id.driving_fuel_total_tv)), 0.05);
    }

    @Test
    public void fuelDayReportBalancesTheTank() throws Exception {
        ReportDetailActivityBase a = open(R.id.fuel_day_report_btn, FuelDayReportDetailActivity.class);
        choose(a, TRUCK);
        ListView lv = submitYesterday(a);
        JsonObject it = items(server("GetFuelDayReport", TRUCK)).get(0).getAsJsonObject();
        View row = row(lv, 0);
        // The fuel-per-day row shows only the day, with no clock range.
        assertEquals("Ngày " + day(-1), text(row, R.id.date_time_tv));
        assertEquals(it.get("startFuelLevel").getAsString(), text(row, R.id.start_fuel_level_tv));
        assertEquals(it.get("usedFuel").getAsString(), text(row, R.id.used_fuel_level_tv));
        double start = num(row, R.id.start_fuel_level_tv), added = num(row, R.id.added_fuel_level_tv), remain = num(row, R.id.remain_fuel_level_tv);
        // The tank must balance: start + added − remain = used, for example 50 + 20 − 40 = 30,
        // with 0.15 allowed because four rounded figures are involved.
        assertEquals(start + added - remain, num(row, R.id.used_fuel_level_tv), 0.15);
    }

    @Test
    public void fuelChartDrawsTheDaysLevelsUnderTheTankLine() throws Exception {
        NewReportActivity menu = menu();
        menu.findViewById(R.id.fuel_report_btn).performClick();
        FuelReportActivity a = next(menu, FuelReportActivity.class);
        a.findViewById(R.id.select_product_layout).performClick();
        ListView products = a.findViewById(R.id.lv_search_product);
        // Typing the first three characters of TRUCK's plate must leave exactly one vehicle in the
        // filtered list.
        type(a, R.id.edt_search, StubServer.start().plateOf(TRUCK).substring(0, 3));
        assertEquals(1, products.getAdapter().getCount());
        tap(products, 0);
        assertEquals(StubServer.start().plateOf(TRUCK), text(a, R.id.plate_number_tv));
        // One step back from the screen's starting day must land on yesterday, shown in the "yyyy
        // - MM - dd" format.
        a.findViewById(R.id.back_day_btn).performClick();
        assertEquals(new SimpleDateFormat("yyyy - MM - dd").format(date(-1)), text(a, R.id.report_day_tv));
        a.findViewById(R.id.search_btn).performClick();
        LineChart chart = a.findViewById(R.id.chart1);
        // The wait covers both the chart data and the start-fuel label, because the test reads
        // both and the label only ends in "(lít)" once it is filled.
        waitFor(() -> chart.getData() != null && text(a, R.id.start_fuel_tv).endsWith("(lít)"));
        // The chart points come from a separate endpoint that returns a bare JSON array, so get()
        // is called directly with the whole-day period.
        JsonArray points = JsonParser.parseString(get("GetFuelChartData", TRUCK, day(-1), "00:00", day(-1), "23:59")).getAsJsonArray();
        JsonObject total = server("GetFuelDayReport", TRUCK);
        assertEquals(points.size(), chart.getData().getDataSetByIndex(0).getEntryCount());
        // The first limit line of the left axis must sit exactly at the first point's fuelCharge;
        // the delta of 0 allows no drift.
        assertEquals(points.get(0).getAsJsonObject().get("fuelCharge").getAsFloat(), chart.getAxisLeft().getLimitLines().get(0).getLimit(), 0);
        // The label of x index 0 must be the first point's gpsTime, reformatted from
        // "yyyy-MM-ddTHH:mm:ss" to HH:mm:ss.
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .parse(points.get(0).getAsJsonObject().get("gpsTime").getAsString())), chart.getXAxis().getFormattedLabel(0));
        assertEquals(total.get("totalStartFuelLevel").getAsString() + " (lít)", text(a, R.id.start_fuel_tv));
        assertEquals(total.get("totalRemainFuel").getAsString() + " (lít)", text(a, R.id.remain_fuel_tv));
        // The norm fuel figure is shown with a leading "- ", unlike the start and remaining
        // figures.
        assertEquals("- " + total.get("totalNormFuel").getAsString() + " (lít)", text(a, R.id.norm_fuel_tv));

        // tomorrow has no readings: yesterday's series goes
        a.findViewById(R.id.next_day_btn).performClick();
        // Two steps forward from yesterday reach tomorrow.
        a.findViewById(R.id.next_day_btn).performClick();
        a.findViewById(R.id.search_btn).performClick();
        waitFor(() -> a.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        // A search with no readings must also clear the series that was drawn before, not just
        // leave it in place.
        assertNull(chart.getData());
    }

    @Test
    public void serverReportListOpensTheMatchingScreensAndTheGenericReport() throws Exception {
        // This list is built directly from an Intent instead of through the map card, so it needs
        // only a logged-in session.
        MainActivity main = login("demo", "123456");
        ReportActivity list = Robolectric.buildActivity(ReportActivity.class, new Intent(main, ReportActivity.class)).setup().get();
        ListView lv = list.findViewById(R.id.reportTypesLv);
        waitFor(() -> lv.getAdapter() != null);
        JsonArray types = JsonParser.parseString(get("/ApiV1/Report/GetReportList")).getAsJsonArray();
        // The screen adds two entries of its own to the server's report types; the one at index
        // types.size() is the fuel chart.
        assertEquals(types.size() + 2, lv.getAdapter().getCount());
        assertEquals("Biểu đồ nhiên liệu", text(row(lv, types.size()), R.id.reportTypeTv));
        // Both indexes stay -1 unless the server's list contains both names; the rest of the test
        // relies on both being present.
        int stop = -1, generic = -1;
        for (int i = 0; i < types.size(); i++) {
            String name = types.get(i).getAsJsonObject().get("name").getAsString();
            if (name.equals("GetStopReport")) stop = i;
            if (name.equals("GetEventReport")) generic = i;
        }
        row(lv, stop).performClick();
        // A type with its own screen, here GetStopReport, must open that screen with the server's
        // title.
        StopReportDetailActivity stops = next(list, StopReportDetailActivity.class);
        assertEquals(types.get(stop).getAsJsonObject().get("title").getAsString(), text(stops, R.id.reportTitleTv));

        row(lv, generic).performClick();
        // A type without its own screen, here GetEventReport, falls back to the generic
        // ReportDetailActivity.
        ReportDetailActivity detail = next(list, ReportDetailActivity.class);
        JsonObject type = types.get(generic).getAsJsonObject();
        assertEquals(type.get("title").getAsString(), text(detail, R.id.reportTitleTv));
        choose(detail, TRUCK);
        detail.findViewById(R.id.yesterday).performClick();
        ListView rows = submit(detail);
        // The type's url is passed to get(), which uses it unchanged when it starts with "/".
        JsonArray items = JsonParser.parseString(get(type.get("url").getAsString(), TRUCK, day(-1), "00:00", day(-1), "23:59"))
                .getAsJsonObject().getAsJsonArray("items");
        assertEquals(items.size(), rows.getAdapter().getCount());
        // A generic row holds its datetime TextView as child 0 and a header/content pair of
        // TextViews as child 1, taken from the item's first "rows" entry.
        ViewGroup first = (ViewGroup) row(rows, 0);
        JsonObject line = items.get(0).getAsJsonObject().getAsJsonArray("rows").get(0).getAsJsonObject();
        assertEquals(items.get(0).getAsJsonObject().get("datetime").getAsString(), ((TextView) first.getChildAt(0)).getText().toString());
        ViewGroup pair = (ViewGroup) first.getChildAt(1);
        assertEquals(line.get("header").getAsString(), ((TextView) pair.getChildAt(0)).getText().toString());
        assertEquals(line.get("content").getAsString(), ((TextView) pair.getChildAt(1)).getText().toString());
    }

    // ---- rules the jobs rest on ----

    @Test
    public void devicePickerLeavesOutExpiredVehiclesAndSearchesByNameOrImei() {
        ReportDetailActivityBase a = open(R.id.stop_report_btn, StopReportDetailActivity.class);
        a.findViewById(R.id.productSelecter).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.searchProductLayout).getVisibility());
        ListView lv = a.findViewById(R.id.lv_search_product);
        // The count label shows the picker's current list size in parentheses.
        assertEquals("(" + lv.getAdapter().getCount() + ")", text(a, R.id.tv_devices_count));
        // StubServer reports state 8 for this uin, and the picker must leave that vehicle out.
        assertEquals(-1, position(lv, "860000000000006"));
        assertEquals(8, StubServer.start().stateOf("860000000000006"));
        // A search with no match still shows one row: a placeholder Product whose gp_name is the
        // no-result text.
        type(a, R.id.edt_search, "no such car");
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(a.getString("common_no_result_alert"), ((Product) lv.getAdapter().getItem(0)).gp_name);
        // TRUCK.substring(10) is its last five digits, so this checks searching by part of the
        // IMEI, not by name.
        type(a, R.id.edt_search, TRUCK.substring(10));
        assertEquals(1, lv.getAdapter().getCount());
        tap(lv, 0);
        assertEquals(StubServer.start().plateOf(TRUCK), text(a, R.id.textview_device));
        // Picking a row returns to the period selecter, and the selected plate must then reach the
        // submitted report.
        assertEquals(View.VISIBLE, a.findViewById(R.id.selecterLayout).getVisibility());
        assertEquals(StubServer.start().plateOf(TRUCK), text(row(submitYesterday(a), 0), R.id.plate_number_tv));
    }

    @Test
    public void presetsAndTimePickersSetTheReportedPeriod() throws Exception {
        ReportDetailActivityBase a = open(R.id.activity_detail_report_btn, ActivityDetailReportDetailActivity.class);
        a.findViewById(R.id.pre_week).performClick();
        Calendar c = Calendar.getInstance();
        // Expected preset: go to the first day of this week, then back 7 days to start last week,
        // then forward 6 to its last day. If this week starts on the 15th, the preset runs from
        // the 8th at 00:00 to the 14th at 23:59.
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        c.add(Calendar.DATE, -7);
        String weekStart = new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
        c.add(Calendar.DATE, 6);
        assertEquals(weekStart + " 00:00", text(a, R.id.timeStartLbl));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(c.getTime()) + " 23:59", text(a, R.id.timeEndLbl));
        // Cancel hides the options panel, and openOptionsLayout must bring it back before the
        // vehicle can be chosen.
        a.findViewById(R.id.cancelBtn).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.optionsLayout).getVisibility());
        a.findViewById(R.id.openOptionsLayout).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.optionsLayout).getVisibility());

        choose(a, TRUCK);
        Calendar y = Calendar.getInstance();
        y.add(Calendar.DATE, -1);
        // the period of the day's second trip, as the server's schedule follows the clock
        JsonObject trip = items(server("GetActivityDetailReport", TRUCK)).get(1).getAsJsonObject();
        String from = hm(trip, "startDate"), to = hm(trip, "endDate");
        // "HH:mm" is split into its hour and minute, for example "07:45" becomes 7 and 45, to fill
        // the time dialog.
        pick(a, R.id.timeStartSelecter, y, Integer.parseInt(from.substring(0, 2)), Integer.parseInt(from.substring(3)));
        pick(a, R.id.timeEndSelecter, y, Integer.parseInt(to.substring(0, 2)), Integer.parseInt(to.substring(3)));
        assertEquals(day(-1) + " " + from, text(a, R.id.timeStartLbl));
        assertEquals(day(-1) + " " + to, text(a, R.id.timeEndLbl));
        ListView lv = submit(a);
        // The server is asked for exactly the period set through the dialogs, as expected data for
        // that narrowed window.
        JsonObject r = JsonParser.parseString(get("GetActivityDetailReport", TRUCK, day(-1), from, day(-1), to)).getAsJsonObject();
        assertTrue(items(r).size() > 0);
        // The narrowed window must return at least one trip but fewer than the whole day, which
        // shows the chosen times reached the query.
        assertTrue(items(r).size() < items(server("GetActivityDetailReport", TRUCK)).size());
        assertEquals(items(r).size(), lv.getAdapter().getCount());
        assertEquals(r.get("totalDrivingDistance").getAsString(), text(a, R.id.km_total_tv));
    }

    @Test
    public void vehicleSilentForTwoDaysHasAnEmptyReport() {
        ReportDetailActivityBase a = open(R.id.summary_report_btn, SummaryReportDetailActivity.class);
        choose(a, SILENT);
        // submit() waits for a non-null adapter, so even an empty report must set an adapter with
        // no rows.
        assertEquals(0, submitYesterday(a).getAdapter().getCount());
        assertEquals(View.GONE, a.findViewById(R.id.loadingLayout).getVisibility());
    }

    @Test
    public void fuelChartForADayWithoutDataSaysSo() {
        NewReportActivity menu = menu();
        menu.findViewById(R.id.fuel_report_btn).performClick();
        FuelReportActivity a = next(menu, FuelReportActivity.class);
        // One step forward from the starting day asks for a day with no fuel data; "Không có dữ
        // liệu dầu..." is the toast that reports this.
        a.findViewById(R.id.next_day_btn).performClick();
        a.findViewById(R.id.search_btn).performClick();
        waitFor(() -> a.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        assertEquals("Không có dữ liệu dầu. Bạn vui lòng thử lại sau!", lastToast());
        assertEquals(null, ((LineChart) a.findViewById(R.id.chart1)).getData());
    }

    @Test
    public void reportsWithoutAnAnswerEndTheirSpinnerAndShowNoEmptyReport() throws Exception {
        // The address returned by answering("") is used as the server address whose body is empty.
        String empty = answering("");
        NewReportActivity menu = menu();
        TrackProApplication app = (TrackProApplication) menu.getApplication();
        int[] buttons = {R.id.activity_detail_report_btn, R.id.distance_report_btn, R.id.driving_time_detail_report_btn, R.id.distance_norm_report_btn, R.id.fuel_day_report_btn};
        Class<?>[] types = {ActivityDetailReportDetailActivity.class, DistanceReportDetailActivity.class, DrivingTimeReportDetailActivity.class, DistanceNormReportDetailActivity.class, FuelDayReportDetailActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            Activity a = next(menu, types[i].asSubclass(ReportDetailActivityBase.class));
            // an empty body, then no server at all
            for (String address : new String[]{empty, SERVER + ":1"}) {
                // The server address is shared application settings, so it is set back to SERVER
                // after each screen before the next one opens.
                app.Settings.ServerAddress = address;
                a.findViewById(R.id.submitBtn).performClick();
                waitFor(() -> a.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
            }
            app.Settings.ServerAddress = SERVER;
            // After both failures, the list must still have no adapter, meaning no empty report
            // was put on screen.
            assertNull(((ListView) a.findViewById(R.id.reportDetailLv)).getAdapter());
        }
        // Only the toast from the last attempt is checked, which is the fuel-per-day screen with
        // no server.
        assertEquals("Không có dữ liệu dầu. Bạn vui lòng thử lại sau!", lastToast());
    }

    @Test
    public void reportScreensOpenWhenNoVehicleHasDataAndKeepTheVehicleList() {
        NewReportActivity menu = menu();
        TrackProApplication app = (TrackProApplication) menu.getApplication();
        int vehicles = app.Products.size();
        // Clearing DataItems empties every picker's count while Products, which is checked at the
        // end, must keep its size.
        app.DataItems.clear();
        menu.findViewById(R.id.stop_report_btn).performClick();
        assertEquals("(0)", text(next(menu, StopReportDetailActivity.class), R.id.tv_devices_count));
        // The generic report screen is built straight from an Intent, because it has no button on
        // the menu.
        assertEquals("(0)", text(Robolectric.buildActivity(ReportDetailActivity.class, new Intent(menu, ReportDetailActivity.class)).setup().get(), R.id.tv_devices_count));
        menu.findViewById(R.id.fuel_report_btn).performClick();
        assertEquals("(0)", text(next(menu, FuelReportActivity.class), R.id.tv_devices_count));
        assertEquals(vehicles, app.Products.size());
    }

    @Test
    public void dailyTripsOfOneVehicleDontShowUnderAnother() {
        MainActivity main = login("demo", "123456");
        ActivityDetailReportActivity truck = Robolectric.buildActivity(ActivityDetailReportActivity.class,
                new Intent(main, ActivityDetailReportActivity.class).putExtra("uin", TRUCK)).setup().get();
        Calendar y = Calendar.getInstance();
        // Yesterday is used unless today is the first day of the year, in which case today's cell
        // is used.
        if (y.get(Calendar.DAY_OF_YEAR) > 1) y.add(Calendar.DATE, -1);
        // The month strip's children are indexed by Calendar.MONTH, which counts from 0, so a
        // change of month clicks child 0 for January.
        if (y.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH))
            ((ViewGroup) truck.findViewById(R.id.month_layout)).getChildAt(y.get(Calendar.MONTH)).performClick();
        ((ViewGroup) truck.findViewById(R.id.days_layout)).getChildAt(y.get(Calendar.DAY_OF_MONTH) - 1).performClick();
        ListView trips = truck.findViewById(R.id.list_view);
        waitFor(() -> truck.findViewById(R.id.loadding).getVisibility() == View.GONE && trips.getAdapter().getCount() > 0);

        ActivityController<ActivityDetailReportActivity> silent = Robolectric.buildActivity(ActivityDetailReportActivity.class,
                new Intent(main, ActivityDetailReportActivity.class).putExtra("uin", SILENT)).setup();
        waitFor(() -> silent.get().findViewById(R.id.loadding).getVisibility() == View.GONE);
        // Pausing and resuming the silent vehicle's screen must not bring in trips from the
        // truck's screen; the list stays empty and the total reads 0 km.
        silent.pause().resume();
        assertEquals(0, ((ListView) silent.get().findViewById(R.id.list_view)).getAdapter().getCount());
        assertTrue(text(silent.get(), R.id.total_distance).endsWith(": 0km."));
    }

    // ---- helpers ----

    /** Logs in as demo, steps the map card to a vehicle and opens the report menu with the card's report button. */
    private static NewReportActivity menu() {
        MainActivity main = login("demo", "123456");
        // Stepping the card once selects a vehicle before the report button is used.
        main.findViewById(R.id.btn_next_device).performClick();
        main.findViewById(R.id.camera_layout).performClick();
        return next(main, NewReportActivity.class);
    }

    /**
     * The returned screen is the activity that the given menu button launched, typed as the
     * caller's class.
     */
    private static <T extends ReportDetailActivityBase> T open(int button, Class<T> type) {
        NewReportActivity menu = menu();
        menu.findViewById(button).performClick();
        return next(menu, type);
    }

    /** Opens the device picker and taps the vehicle's row. */
    private static void choose(Activity a, String uin) {
        a.findViewById(R.id.productSelecter).performClick();
        ListView lv = a.findViewById(R.id.lv_search_product);
        tap(lv, position(lv, uin));
    }

    private static void tap(ListView lv, int i) {
        // A freshly built row view is passed, with position and id both set to i.
        lv.performItemClick(row(lv, i), i, i);
    }

    private static int position(ListView lv, String uin) {
        // This is a linear search by gp_uin through the adapter's items; it returns -1 when no row
        // matches.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((Product) lv.getAdapter().getItem(i)).gp_uin.equals(uin)) return i;
        return -1;
    }

    /** Goes through the date then the time dialog of a period selecter. */
    private static void pick(Activity a, int selecter, Calendar day, int hour, int minute) {
        a.findViewById(selecter).performClick();
        // The selecter first shows a date dialog; confirming it and idling the main looper lets
        // the time dialog appear, which is why the steps run in this order.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The second idle lets the screen update its period label before the caller reads it.
        t.updateTime(hour, minute);
        t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView submitYesterday(Activity a) {
        // The yesterday preset sets the period from 00:00 to 23:59 of the previous day.
        a.findViewById(R.id.yesterday).performClick();
        return submit(a);
    }

    private static ListView submit(Activity a) {
        ListView lv = a.findViewById(R.id.reportDetailLv);
        a.findViewById(R.id.submitBtn).performClick();
        // Waiting for a non-null adapter as well as the hidden spinner makes sure the list is
        // filled before rows are read.
        waitFor(() -> a.findViewById(R.id.loadingLayout).getVisibility() == View.GONE && lv.getAdapter() != null);
        return lv;
    }

    private static View row(ListView lv, int i) {
        // Passing a null convertView builds a new row for any index, whether or not it is on
        // screen.
        return lv.getAdapter().getView(i, null, lv);
    }

    private static double num(View v, int id) {
        return Double.parseDouble(text(v, id));
    }

    /** "HH:mm đến HH:mm ..." of a row as an HH:mm duration. */
    private static String span(String dateTime) {
        // In "HH:mm đến HH:mm", the second clock starts at index 10 because " đến " is five
        // characters. "07:30 đến 09:05" gives 450 and 545 minutes, a 95-minute span, which formats
        // as "01:35".
        int from = minutes(dateTime.substring(0, 5)), to = minutes(dateTime.substring(10, 15));
        return String.format("%02d:%02d", (to - from) / 60, (to - from) % 60);
    }

    private static int minutes(String hm) {
        // "09:05" becomes 9 × 60 + 5 = 545.
        return Integer.parseInt(hm.substring(0, 2)) * 60 + Integer.parseInt(hm.substring(3));
    }

    private static String hm(JsonObject item, String key) {
        // Characters 11 to 15 of a "yyyy-MM-ddTHH:mm:ss" timestamp are HH:mm; "…T08:15:00" gives
        // "08:15".
        return item.get(key).getAsString().substring(11, 16);
    }

    private static Date date(int days) {
        // The current time of day is kept, and only the date is shifted by the given number of
        // days.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    private static String day(int days) {
        // This is the dd/MM/yyyy form that the report screens use in their labels and that the
        // server takes as fromDate and toDate.
        return new SimpleDateFormat("dd/MM/yyyy").format(date(days));
    }

    private static JsonArray items(JsonObject report) {
        return report.getAsJsonArray("items");
    }

    /** The server's own answer to a ReportV2 report for yesterday 00:00-23:59. */
    private static JsonObject server(String report, String uins) throws Exception {
        return JsonParser.parseString(get(report, uins, day(-1), "00:00", day(-1), "23:59")).getAsJsonObject();
    }

    private static String get(String report, String uins, String fromDate, String fromTime, String toDate, String toTime) throws Exception {
        // Paths starting with "/" are used unchanged; bare report names are placed under
        // /apiv1/ReportV2/. Every query is made as user demo.
        return get((report.startsWith("/") ? report : "/apiv1/ReportV2/" + report) + "?user=demo&uin=" + uins + "&fromDate=" + fromDate
                + "&fromTime=" + fromTime + "&toDate=" + toDate + "&toTime=" + toTime);
    }

    /** A GET to the stand-in server as demo. */
    private static String get(String path) throws Exception {
        return call("demo", path);
    }
}

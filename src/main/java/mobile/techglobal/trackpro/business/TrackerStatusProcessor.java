/*
 * Classifies one tracker data item as moving, static or without signal from the age and speed of
 * its latest GPS report, and builds a localized label for that state. getTrackerStatus returns the
 * enum, while getTrackerStatusString repeats the same decisions and appends detail. The optional
 * context supplies string resources, and the optional application supplies shared per-tracker
 * state that the static branch updates.
 */
package mobile.techglobal.trackpro.business;

import android.content.Context;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.GpsReport;
import mobile.techglobal.trackpro.models.VehicleStates;
import mobile.techglobal.trackpro.models.VehicleStatus;

public class TrackerStatusProcessor {
	private DataItemViewModel _item;
	private Context _context;
	private TrackProApplication _app;
	
	public TrackerStatusProcessor(DataItemViewModel item){
		_item = item;
	}
	public TrackerStatusProcessor(DataItemViewModel item, Context context){
		_item = item;
		_context = context;
	}
	public TrackerStatusProcessor(DataItemViewModel item, Context context, TrackProApplication app) {
		_item = item;
		_context = context;
		_app = app;
	}
	
	/**
	 * Looks the key up as a string resource by name. Without a context the key itself is returned.
	 * A name with no resource gives id 0, which getString rejects with an exception.
	 */
	protected String getString(String stringKey){
		if(_context == null)
			return stringKey;
		int id;
		String packageName = _context.getPackageName();
		id = _context.getResources().getIdentifier(stringKey, "string", packageName);
		return _context.getString(id);
	}
	
	public TrackerStatus getTrackerStatus(){
		if(_item == null || _item.GpsReport == null || _item.Product==null)
			return TrackerStatus.NOSIGNAL;
		
		GpsReport report = _item.GpsReport;
		Date now = new Date();
		// A report under 30 minutes old counts as current: 29 minutes is current, 30 is not.
		Boolean isAtOnlineTime = CommonHelper.getDateDiff(report.GpsTime, now, TimeUnit.MINUTES) < 30;
		
		// Order matters: a stale report from a model in SupportModels is no signal, a current
		// report above the minimum speed is moving, and all else is static. A stale report from
		// another model, even at 50 km/h, is therefore static.
		if (_item.Product == null)
			return TrackerStatus.NOSIGNAL;
		else if (Constants.SupportModels.contains(_item.Product.gp_model) && !isAtOnlineTime)
			return TrackerStatus.NOSIGNAL;
		else if (report.Speed > Constants.MinimumSpeed && isAtOnlineTime) // Moving only when speed is above 3 km/h
			return TrackerStatus.MOVING;
		
		return TrackerStatus.STATIC;
	}
	
	public String getTrackerStatusString(){
		if(_item == null || _item.GpsReport == null || _item.Product==null)
			return getString(CommonHelper.getStatusStringKey(TrackerStatus.NOSIGNAL));
		
		GpsReport report = _item.GpsReport;
		Date now = new Date();
		long duringMinutes = CommonHelper.getDateDiff(report.GpsTime, now, TimeUnit.MINUTES);
		long dateDiffSeconds = CommonHelper.getDateDiff(report.GpsTime, now, TimeUnit.SECONDS);
		Boolean isAtOnlineTime = duringMinutes < 30;
		
		// Same branches as getTrackerStatus; for example, a current report at 42.5 km/h ends the
		// label with " (42.5 km/h)".
		if (_item.Product == null)
			return getString(CommonHelper.getStatusStringKey(TrackerStatus.NOSIGNAL));
		else if (Constants.SupportModels.contains(_item.Product.gp_model) && !isAtOnlineTime)
			return (getString(CommonHelper.getStatusStringKey(TrackerStatus.NOSIGNAL)) + " (" + CommonHelper.convertSecondToHourMinuteSecond(dateDiffSeconds) + ")");
		else if (report.Speed > Constants.MinimumSpeed && isAtOnlineTime) // Moving only when speed is above 3 km/h
			return (getString(CommonHelper.getStatusStringKey(TrackerStatus.MOVING)) + " (" + Float.toString(_item.GpsReport.Speed) + " km/h" + ")");
		else 
		{
			// Without application state for this tracker, only the plain static label is returned.
			if(_app == null || _app.TrackerState == null || _app.TrackerState.get(_item.GpsReport.Uin) == null)
				return getString(CommonHelper.getStatusStringKey(TrackerStatus.STATIC));
			
			// Updates the shared entry for this Uin as a side effect, so each call refreshes its
			// state, its speed and the time elapsed since LastMovingSignal.
			VehicleStatus vs = _app.TrackerState.get(_item.GpsReport.Uin);
			vs.State = VehicleStates.Staying;
			vs.Speed = _item.GpsReport.Speed;
			vs.Duration = CommonHelper.convertSecondToHourMinuteSecond(CommonHelper.getDateDiff(vs.LastMovingSignal, new Date(), TimeUnit.SECONDS));
			return getString(CommonHelper.getStatusStringKey(TrackerStatus.STATIC)) + " " + vs.Duration;
		}
	}
	
}

/*
 * Callback through which GetBriefInfoTask delivers its BriefInfo result, or null, on the UI
 * thread.
 */
package mobile.techglobal.trackpro.business;

public interface GetBriefTaskComplete {
	public void onGetBriefTaskCompleted(Object result);
}

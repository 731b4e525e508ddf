/*
 * Callback that background tasks call with their finished result.
 */
package mobile.techglobal.trackpro.business;

public interface AsyncTaskComplete {
    public void onTaskCompleted(Object result);
}

/*
 * Live video reply that defaults to failure with an empty message and URL.
 */
package mobile.techglobal.trackpro.models;

public class LiveVideoResponse {
    public boolean isSuccess = false;
    public String message = "";
    public String url = "";
}

/*
 * Pairs a camera identifier, held in CamearId, with a stream URI.
 */
package mobile.techglobal.trackpro.models;

public class LiveStream {
    public String CamearId;
    public String Uri;
}

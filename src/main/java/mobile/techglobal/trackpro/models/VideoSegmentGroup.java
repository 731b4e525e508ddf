/*
 * Video segments grouped under one date.
 */
package mobile.techglobal.trackpro.models;

import java.util.Date;
import java.util.List;

public class VideoSegmentGroup {
    public Date date;
    public List<VideoSegment> videoSegments;
}

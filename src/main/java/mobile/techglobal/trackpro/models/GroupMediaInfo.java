/*
 * Media entries grouped under one date.
 */
package mobile.techglobal.trackpro.models;

import java.util.Date;
import java.util.List;

public class GroupMediaInfo {
    public Date Date;
    public List<MediaInfo> MediaInfos;
}

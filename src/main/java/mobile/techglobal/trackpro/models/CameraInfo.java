/*
 * Identifies a camera capture by camera id, file name and time.
 */
package mobile.techglobal.trackpro.models;

import java.util.Date;

public class CameraInfo {
    public String cameraId;
    public String fileName;
    public Date time;
}

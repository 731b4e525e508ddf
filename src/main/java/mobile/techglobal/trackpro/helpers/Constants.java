/*
 * App-wide constants. These are mostly lists of device model names that other code checks
 * membership against to decide which features apply, plus a few thresholds, preference key names
 * and a user-facing message.
 */
package mobile.techglobal.trackpro.helpers;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Constants {
    public static final int MinimumSpeed = 3;
    public static final int VideoDownloadCompletedState = 3;
    /**
     * A model can belong to several lists. For example, "TC500" is in `SupportLiveModels` and
     * `StreamaxModels`, so each feature check must use its own list.
     */
    public static List<String> JimiModels = Arrays.asList("JC400", "JC400P", "TG400", "TC400", "JC500", "TG500");
    public static List<String> CamearaModels = Arrays.asList("JC400", "JC400P", "TG400", "JC500", "TG500", "ME41-02", "TG41-02");
    /**
     * `Arrays.asList` lists are fixed size: `add` or `remove` throws
     * `UnsupportedOperationException`. The fields themselves are not final, so they can be
     * reassigned.
     */
    public static List<String> SupportLiveModels = Arrays.asList("ME41-02", "TG41-02",
            "JC400", "JC400P", "TG400", "TC400", "JC500", "TG500", "ME41-04", "TG41-04", "SM400P", "TC500", "C43");

    public static List<String> SupportModels = Arrays.asList("TG102",
            "TG102N", "TG007", "TG302", "TG302T");
    /**
     * Matching against these lists is exact and case-sensitive, so "TG02Plus" and "TG02plus" would
     * be different models.
     */
    public static List<String> CommandServerSupportModels = Arrays.asList("TG103", "VL103", "WeTrackLite",
            "TP08", "MT200", "PT06",
            "PT08", "Wetrack2", "TP68",
            "AT02", "AT2", "AT4", "IK720",
            "TR08M", "PT09", "TR05",
            "PT05", "EV40", "VL03",
            "TG01", "EV41", "TG03", "TG03SX",
            "LCV07", "TG02", "LCV07New",
            "TG02Plus", "TG06", "EV04",
            "TG01SE", "TG01S", "TG02SXPlus",
            "TG06SX", "GT02", "TG09", "TG12",
            "TG18", "TG85");
    public static List<String> StreamaxModels = Arrays.asList("TC500", "C43");
    public static List<String> HowenModels = Arrays.asList("ME41-02", "TG41-02", "ME41-04", "TG41-04", "ME40-02", "TG40-02");

    public static int VlcCameraInputLimit = 100;
    public static Date NotActivateDate = new Date(2000, 1, 1, 0, 0, 0);
    public static String NoNetworkMessage = "Hãy kiểm tra lại kết nối wifi hoặc 4G của bạn!";
    /**
     * `languageKey` and `configKey` are storage key names. `vi` and `en` are the two language code
     * values.
     */
    public static String languageKey = "CURRENT_LANGUAGE";
    public static String vi = "vi";
    public static String en = "en";
    public static String configKey = "APP_CONFIG";
    /**
     * A single-model list, kept as a list so callers can test membership with `contains` like the
     * others.
     */
    public static List<String> ShortActivateModels = Arrays.asList("A2");
}

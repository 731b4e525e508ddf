/*
 * Stateless static utilities used across the app. JSON passes through a Gson built for each call
 * with CammelCaseFieldNamingStrategy and the yyyy-MM-dd'T'HH:mm:ss date form, which parseDate also
 * reads. Failures in parsing, hashing, JSON reading and location lookup become null, an empty
 * string or a default object instead of exceptions. The remaining methods map device status,
 * account level, alarm type and model text to labels, resource keys and icons.
 */
package mobile.techglobal.trackpro.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import mobile.techglobal.trackpro.R;
import mobile.techglobal.trackpro.business.TrackerStatus;
import mobile.techglobal.trackpro.models.AlarmTypes;
import mobile.techglobal.trackpro.models.AntiThiefConfig;
import mobile.techglobal.trackpro.models.Warning;
import mobile.techglobal.trackpro.network.ServiceManager;

/**
 * Static helpers shared by the screens and tasks: dates, JSON, hashing, language, location and
 * the labels and icons picked by code.
 */
public class CommonHelper {

    /**
     * A new Gson is built on every call, so no instance is shared between threads. Its date
     * pattern matches the one parseDate reads.
     */
    private static Gson gson() {
        return new GsonBuilder().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
    }

    public static boolean isNetworkAvailable(Context context) {
        return new ServiceManager(context).isNetworkAvailable();
    }

    /**
     * Applies the language saved by ConfigActivity; Vietnamese when nothing is saved.
     */
    public static void setCultureBySetting(Activity activity) {
        if (activity == null)
            return;
        // The preference file and the key inside it share the same name.
        SharedPreferences prefs = activity.getSharedPreferences(Constants.languageKey, Context.MODE_PRIVATE);
        String lang = prefs.getString(Constants.languageKey, "");
        Locale locale = new Locale(lang.equals("") ? Constants.vi : lang);
        Locale.setDefault(locale);
        // Both the activity's resources and the application's are updated, so strings loaded
        // through either context use the new locale.
        for (Resources res : new Resources[]{activity.getResources(), activity.getApplicationContext().getResources()}) {
            Configuration config = res.getConfiguration();
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        // The result is positive when date2 is after date1. The conversion truncates, so 90
        // seconds asked in TimeUnit.MINUTES gives 1.
        return timeUnit.convert(date2.getTime() - date1.getTime(), TimeUnit.MILLISECONDS);
    }

    public static Date addHoursToJavaUtilDate(Date date, int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add carries into the day, month and year, so 22:00 plus 5 hours is 03:00 the
        // next day. Negative hours go back in time.
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        return calendar.getTime();
    }

    /**
     * For example 3725 gives "01:02:05".
     */
    public static String convertSecondToHourMinuteSecond(long seconds) {
        // Hours do not wrap at 24: 90000 seconds gives "25:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    public static String formateDate(Date date) {
        if (date == null)
            return "";
        // The formatter uses the device's default locale.
        return new SimpleDateFormat("HH:mm:ss dd/MM/yyyy").format(date);
    }

    public static Date parseDate(String date) {
        try {
            // Text that does not match the pattern, and null, both return null instead of
            // throwing.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(date);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, 32 characters.
     */
    public static String toMD5String(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // A BigInteger with signum 1 reads the digest as a positive number. %032x restores the
            // leading zeros that a plain hex conversion would drop.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception ex) {
            return "";
        }
    }

    public static String toJson(Object value) {
        return gson().toJson(value);
    }

    public static Object toOject(String json, TypeToken<?> type) {
        // Null input, empty input and malformed JSON all give null. Callers cast the result to the
        // type they asked for.
        if (json == null || json.isEmpty())
            return null;
        try {
            return gson().fromJson(json, type.getType());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Never null: an empty or unreadable config gives an inactive one.
     */
    public static AntiThiefConfig parseAntiThiefConfig(String json) {
        AntiThiefConfig config = (AntiThiefConfig) toOject(json, new TypeToken<AntiThiefConfig>() { });
        return config == null ? new AntiThiefConfig() : config;
    }

    /**
     * The newer of the GPS and network fixes, or null when there is none or no permission.
     */
    public static Location getLastBestLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // GPS is asked first, but the later reading by timestamp wins, whichever provider gave it.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            } catch (SecurityException ex) {
                // A SecurityException from either provider returns null, even when the other
                // provider had already given a location.
                return null;
            }
        }
        return best;
    }

    /**
     * The string resource key of the status word.
     */
    public static String getStatusStringKey(TrackerStatus status) {
        // Every status other than MOVING and NOSIGNAL maps to the stop key.
        switch (status) {
            case MOVING:
                return "common_moving";
            case NOSIGNAL:
                return "common_nosignal";
            default:
                return "common_stop";
        }
    }

    public static String getStatusString(TrackerStatus status) {
        switch (status) {
            case MOVING:
                return "Đang chạy";
            case NOSIGNAL:
                return "Mất tín hiệu";
            default:
                return "Đang dừng";
        }
    }

    /**
     * Users from level 4 up are dealers, who activate devices and own sub-accounts.
     */
    public static String getAccountType(int admin) {
        // For example, levels 4 and 5 give the dealer label and levels 0 to 3 give the customer
        // label.
        return admin >= 4 ? "Đại lý" : "Khách hàng";
    }

    /**
     * An exact Howen name is kept, then a Howen name inside the model, else the part after the
     * first hyphen ("ABC-123-X" gives "123"), else the whole model.
     */
    public static String getCamModel(String model) {
        // Names are tried in the order of Constants.HowenModels, so when the model contains
        // several of them, the first one listed wins.
        if (Constants.HowenModels.contains(model))
            return model;
        for (String howen : Constants.HowenModels) {
            if (model.contains(howen))
                return howen;
        }
        String[] arr = model.split("-");
        // With no hyphen, split returns the whole model as its only element, so arr[0] is the
        // model itself.
        return arr.length > 1 ? arr[1] : arr[0];
    }

    public static int getIconIdByAlarm(Warning warning) {
        // Each On/Off pair shares one icon, and any type not listed gets the generic alarm icon.
        switch (warning.Type) {
            case AlarmTypes.SOS:
                return R.drawable.alarm_sos;
            case AlarmTypes.AntiThiefOn:
            case AlarmTypes.AntiThiefOff:
                return R.drawable.alarm_anti_thief;
            case AlarmTypes.PowerSupplyOn:
            case AlarmTypes.PowerSupplyOff:
                return R.drawable.alarm_power;
            case AlarmTypes.AccOn:
            case AlarmTypes.AccOff:
                return R.drawable.alarm_acc;
            case AlarmTypes.InArea:
            case AlarmTypes.OutArea:
                return R.drawable.alarm_area;
            case AlarmTypes.Vibrate:
                return R.drawable.alarm_vibrate;
            case AlarmTypes.Moving:
                return R.drawable.alarm_moving;
            case AlarmTypes.OverSpeed:
                return R.drawable.alarm_over_speed;
            default:
                return R.drawable.alarm;
        }
    }
}

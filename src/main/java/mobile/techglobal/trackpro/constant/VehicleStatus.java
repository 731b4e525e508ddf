/*
 * Maps integer vehicle status codes to enum values and turns each status into a display label or a
 * drawable id. Both are looked up by resource name at runtime through `getIdentifier`, so the
 * string and drawable names built here must exist in the app package. A missing name yields id 0.
 */
package mobile.techglobal.trackpro.constant;

import android.content.Context;

public enum VehicleStatus {
    /**
     * Codes 1 and 2 have no entry, so `find(1)`, `find(2)` and any other unknown code all return
     * Any.
     */
    Any(0),
    Moving(3),
    Staying(4),
    NoSignal(5),
    NoGps(6),
    NotActivated(7),
    Expired(8);

    public int code;
    VehicleStatus(int code) {
        this.code = code;
    }

    public static VehicleStatus find(int code) {
        for (VehicleStatus item : values()) {
            if (item.code == code)
                return item;
        }
        return Any;
    }

    /**
     * Picks a string resource name per status and resolves it by name. Any has no label and
     * returns the empty string. If a named string were absent, `getIdentifier` gives 0 and
     * `getString(0)` throws `Resources.NotFoundException`.
     */
    public String getString(Context context)
    {
        String packageName = context.getPackageName();
        if (this == NoSignal)
            return context.getString(context.getResources().getIdentifier("common_nosignal", "string", packageName));
        else if (this == NoGps)
            return context.getString(context.getResources().getIdentifier("common_nogps", "string", packageName));
        else if (this == Moving)
            return context.getString(context.getResources().getIdentifier("common_moving", "string", packageName));
        else if (this == Staying)
            return context.getString(context.getResources().getIdentifier("common_stop", "string", packageName));
        else if (this == NotActivated)
            return context.getString(context.getResources().getIdentifier("common_not_activated", "string", packageName));
        else if (this == Expired)
            return context.getString(context.getResources().getIdentifier("common_expired", "string", packageName));
        else
            return "";
    }

    /**
     * Builds a drawable name from the caller's prefix plus a status suffix, then resolves it. For
     * example, prefix "car" with Moving gives "car_moving". NoSignal and NoGps share one image,
     * and Any falls through to the "_avatar" suffix. `%1s` only pads to width one, so any
     * non-empty prefix is inserted unchanged. The method returns 0 when no drawable has that name.
     */
    public int getResourceId(Context context, String prefix)
    {
        String packageName = context.getPackageName();
        if (this == NoSignal || this == NoGps)
        {
            return context.getResources().getIdentifier(String.format("%1s_nosignal", prefix), "drawable", packageName);
        }
        else if (this == Moving)
        {
            return context.getResources().getIdentifier(String.format("%1s_moving", prefix), "drawable", packageName);
        }
        else if (this == Staying)
        {
            return context.getResources().getIdentifier(String.format("%1s_static", prefix), "drawable", packageName);
        }
        else if (this == NotActivated)
        {
            return context.getResources().getIdentifier(String.format("%1s_notactivated", prefix), "drawable", packageName);
        }
        else if (this == Expired)
        {
            return context.getResources().getIdentifier(String.format("%1s_exprired", prefix), "drawable", packageName);
        }
        else
        {
            return context.getResources().getIdentifier(String.format("%1s_avatar", prefix), "drawable", packageName);
        }
    }
}

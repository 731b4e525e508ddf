/*
 * Maps the integer alarm category codes, 0 to 3, to enum values.
 */
package mobile.techglobal.trackpro.constant;

public enum AlarmCategory {
    System(0),
    Device(1),
    Transaction(2),
    Importance(3);

    public int code;
    AlarmCategory(int c) {
        this.code = c;
    }

    public static AlarmCategory find(int code) {
        for (AlarmCategory category : values()) {
            if (category.code == code)
                return category;
        }
        // Any code outside 0 to 3 falls back to System rather than returning null.
        return System;
    }
}

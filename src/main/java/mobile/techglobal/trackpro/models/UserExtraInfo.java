/*
 * Fence settings keyed by string.
 */
package mobile.techglobal.trackpro.models;

import java.util.Map;

public class UserExtraInfo {
    public Map<String, FenceSetting> FenceSettings;
}

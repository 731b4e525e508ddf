/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package mobile.techglobal.trackpro;

public final class SettingActivity$$ExternalSyntheticBackport0 {
}

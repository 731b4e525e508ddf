/*
 * Names two grid sizes: four or eight video windows.
 */
package mobile.techglobal.trackpro;

public enum VideoContainerDisplayMode {
    FOUR_WINDOWS,
    EIGHT_WINDOWS
}

package mobile.techglobal.trackpro.models;

/**
 * A span of whole minutes on the playback ruler; end is one past the last covered minute.
 */
public class Range {
    public int start;
    public int end;

    public Range(int start, int end) {
        this.start = start;
        this.end = end;
    }
}

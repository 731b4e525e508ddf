/*
 * Vehicle states grouped into lists: all, no signal, not activated, expired, no GPS, moving and
 * staying.
 */
package mobile.techglobal.trackpro.models;

import java.util.List;

public class ProductStateSummary {
    public List<ProductState> noSignal;
    public List<ProductState> all;
    // Fake states
    public List<ProductState> notActivated;
    public List<ProductState> expired;
    // Real states
    public List<ProductState> noGps;
    public List<ProductState> moving;
    public List<ProductState> staying;
}

// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by the registries here): the horizontal axis.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}

// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by the registries here): a vertical axis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}

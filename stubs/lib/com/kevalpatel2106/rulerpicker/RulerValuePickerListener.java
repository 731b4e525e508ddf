// Stand-in for kevalpatel2106's Ruler Picker (com.kevalpatel2106.rulerpicker, not served by the registries
// here): told about the value while the ruler is dragged and when it is let go.
package com.kevalpatel2106.rulerpicker;

public interface RulerValuePickerListener {
    void onValueChange(int selectedValue);

    void onIntermediateValueChange(int selectedValue);
}

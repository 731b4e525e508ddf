// Stand-in for kevalpatel2106's Ruler Picker (com.kevalpatel2106.rulerpicker, not served by the registries
// here): a horizontal ruler of indicators, one per value, drawn around the selected value, which sits under
// the notch in the middle. Dragging moves the ruler by one value per indicator interval; highlighted ranges
// are drawn as a band under their indicators.
package com.kevalpatel2106.rulerpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class RulerValuePicker extends FrameLayout {
    private static final int LONG_INDICATOR_STEP = 10;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<int[]> mHighlights = new ArrayList<>();
    private int mMinValue = 0;
    private int mMaxValue = 100;
    private int mValue;
    private int mIntervalDistance;
    private int mIndicatorWidth;
    private int mIndicatorColor = Color.WHITE;
    private int mNotchColor = Color.WHITE;
    private int mTextSizeSp = 14;
    private RulerValuePickerListener mListener;
    private float mDownX;
    private int mDownValue;

    public RulerValuePicker(Context context) {
        this(context, null);
    }

    public RulerValuePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RulerValuePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        // Only the size defaults come from the display density. No custom attributes are read from
        // attrs here, unlike the real picker, which takes its indicator and notch colours and
        // sizes from layout attributes, so in this stub they are set only through the setters.
        float density = getResources().getDisplayMetrics().density;
        mIntervalDistance = (int) (16 * density);
        mIndicatorWidth = Math.max(1, (int) (2 * density));
    }

    public void setMinMaxValue(int minValue, int maxValue) {
        mMinValue = minValue;
        mMaxValue = Math.max(minValue, maxValue);
        mValue = clamp(mValue);
        invalidate();
    }

    public void selectValue(int value) {
        mValue = clamp(value);
        invalidate();
        if (mListener != null) {
            mListener.onValueChange(mValue);
        }
    }

    public int getCurrentValue() {
        return mValue;
    }

    public void setIndicatorIntervalDistance(int distancePx) {
        mIntervalDistance = Math.max(1, distancePx);
        invalidate();
    }

    public void setIndicatorWidth(int widthPx) {
        mIndicatorWidth = Math.max(1, widthPx);
        invalidate();
    }

    public void setIndicatorColor(int color) {
        mIndicatorColor = color;
        invalidate();
    }

    public void setNotchColor(int color) {
        mNotchColor = color;
        invalidate();
    }

    public void setTextSize(int sizeSp) {
        mTextSizeSp = sizeSp;
        invalidate();
    }

    /** Marks the values from start to end (inclusive); an end below start marks nothing. */
    public void addHighLightRoad(int start, int end) {
        mHighlights.add(new int[]{start, end});
        invalidate();
    }

    public void setValuePickerListener(RulerValuePickerListener listener) {
        mListener = listener;
    }

    private int clamp(int value) {
        return Math.max(mMinValue, Math.min(mMaxValue, value));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownValue = mValue;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE: {
                int value = clamp(mDownValue + Math.round((mDownX - event.getX()) / mIntervalDistance));
                if (value != mValue) {
                    mValue = value;
                    invalidate();
                    if (mListener != null) {
                        mListener.onIntermediateValueChange(mValue);
                    }
                }
                return true;
            }
            // Letting go sets the value at once from the drag distance, with no fling. The real
            // picker keeps scrolling after a fling and reports the value where the ruler stops.
            case MotionEvent.ACTION_UP:
                mValue = clamp(mDownValue + Math.round((mDownX - event.getX()) / mIntervalDistance));
                invalidate();
                if (mListener != null) {
                    mListener.onValueChange(mValue);
                }
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float center = getWidth() / 2f;
        float height = getHeight();
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mTextSizeSp, getResources().getDisplayMetrics());
        float longHeight = (height - textSize) * 0.6f;
        // the values that fit in the view on either side of the selected one
        int half = (int) (center / mIntervalDistance) + 1;
        int first = Math.max(mMinValue, mValue - half);
        int last = Math.min(mMaxValue, mValue + half);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mNotchColor);
        mPaint.setAlpha(90);
        for (int[] road : mHighlights) {
            int start = Math.max(road[0], first);
            int end = Math.min(road[1], last);
            if (start <= end) {
                canvas.drawRect(center + (start - mValue) * mIntervalDistance, 0,
                        center + (end - mValue) * mIntervalDistance + mIndicatorWidth, longHeight, mPaint);
            }
        }

        mPaint.setColor(mIndicatorColor);
        mPaint.setStrokeWidth(mIndicatorWidth);
        mPaint.setTextSize(textSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int v = first; v <= last; v++) {
            float x = center + (v - mValue) * mIntervalDistance;
            boolean isLong = v % LONG_INDICATOR_STEP == 0 || v == mMinValue || v == mMaxValue;
            canvas.drawLine(x, 0, x, isLong ? longHeight : longHeight / 2f, mPaint);
            if (v % LONG_INDICATOR_STEP == 0) {
                canvas.drawText(String.valueOf(v), x, height - textSize / 3f, mPaint);
            }
        }

        Path notch = new Path();
        float size = textSize / 2f;
        notch.moveTo(center - size, 0);
        notch.lineTo(center + size, 0);
        notch.lineTo(center, size * 1.5f);
        notch.close();
        mPaint.setColor(mNotchColor);
        canvas.drawPath(notch, mPaint);
        canvas.drawLine(center, 0, center, longHeight, mPaint);
    }
}

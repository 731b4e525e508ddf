// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by the registries here): a line
// chart drawn plainly. Each data set is a polyline (with its fill) scaled into the view, the axes get grid
// lines and labels made by their formatters, limit lines cross the chart, and a tap selects the nearest
// entry, which is highlighted, shown with the marker and passed to the listener. No zoom or drag: the
// visible x range is the data's. The gesture and grid-background flags are kept only.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class LineChart extends Chart implements LineDataProvider {
    /**
     * Every axis gets exactly five evenly spaced labels and grid lines from its minimum to its
     * maximum, whereas the library chooses a label count and rounds the spacing to readable steps.
     */
    private static final int LABEL_COUNT = 5;

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    /**
     * The right axis is scaled with the data but never drawn here, though the library draws it
     * when it is enabled.
     */
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    /**
     * The description is kept but never drawn, unlike the library, which draws its text in a
     * corner of the chart when enabled.
     */
    private final Description mDescription = new Description();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mContent = new RectF();
    private LineData mData;
    private MarkerView mMarker;
    private OnChartValueSelectedListener mListener;
    private String mNoDataText = "No chart data available.";
    private Highlight mHighlight;
    private Entry mHighlightEntry;
    private float mPhaseX = 1f;
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom;
    private boolean mDrawGridBackground;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(LineData data) {
        mData = data;
        mHighlight = null;
        mHighlightEntry = null;
        notifyDataSetChanged();
    }

    public LineData getData() {
        return mData;
    }

    @Override
    public LineData getLineData() {
        return mData;
    }

    /** Recomputes the axis ranges from the data and redraws. */
    public void notifyDataSetChanged() {
        if (mData != null && mData.getEntryCount() > 0) {
            mXAxis.calculate(mData.getXMin(), mData.getXMax());
            mAxisLeft.calculate(mData.getYMin(), mData.getYMax());
            mAxisRight.calculate(mData.getYMin(), mData.getYMax());
        }
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mListener = listener;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public float getXChartMin() {
        return mXAxis.getAxisMinimum();
    }

    public float getXChartMax() {
        return mXAxis.getAxisMaximum();
    }

    public float getYChartMin() {
        return Math.min(mAxisLeft.getAxisMinimum(), mAxisRight.getAxisMinimum());
    }

    public float getYChartMax() {
        return Math.max(mAxisLeft.getAxisMaximum(), mAxisRight.getAxisMaximum());
    }

    public float getLowestVisibleX() {
        return getXChartMin();
    }

    public float getHighestVisibleX() {
        return getXChartMax();
    }

    /** Draws the lines from left to right over the given time. */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float toX(float x) {
        float min = mXAxis.getAxisMinimum();
        return mContent.left + (x - min) / (mXAxis.getAxisMaximum() - min) * mContent.width();
    }

    /**
     * Every data set is scaled against the left axis here, while the library scales each set
     * against the axis it depends on.
     */
    private float toY(float y) {
        float min = mAxisLeft.getAxisMinimum();
        return mContent.bottom - (y - min) / (mAxisLeft.getAxisMaximum() - min) * mContent.height();
    }

    /**
     * Axis labels are always dark gray here, whatever text colour the axis was given, whereas the
     * library uses the axis's own colour.
     */
    private void useText(AxisBase axis) {
        mTextPaint.setTextSize(dp(axis.getTextSize()));
        mTextPaint.setTypeface(axis.getTypeface());
        mTextPaint.setColor(Color.DKGRAY);
    }

    private float yValue(int i) {
        float min = mAxisLeft.getAxisMinimum();
        return min + i * (mAxisLeft.getAxisMaximum() - min) / (LABEL_COUNT - 1);
    }

    private void computeContent() {
        float pad = dp(8);
        useText(mAxisLeft);
        float labelWidth = 0;
        if (mAxisLeft.isEnabled()) {
            for (int i = 0; i < LABEL_COUNT; i++) {
                labelWidth = Math.max(labelWidth, mTextPaint.measureText(mAxisLeft.getFormattedLabel(yValue(i))));
            }
            labelWidth += pad;
        }
        float bottom = getHeight() - pad - (mXAxis.isEnabled() ? dp(mXAxis.getTextSize()) + pad : 0)
                - (mLegend.isEnabled() ? dp(mLegend.getTextSize()) + pad : 0);
        mContent.set(getPaddingLeft() + pad + labelWidth, getPaddingTop() + pad,
                getWidth() - getPaddingRight() - pad, bottom - getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getEntryCount() == 0) {
            if (mNoDataText != null && !mNoDataText.isEmpty()) {
                mTextPaint.setTextSize(dp(12));
                mTextPaint.setColor(Color.rgb(247, 189, 51));
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mTextPaint);
            }
            return;
        }
        computeContent();
        if (mContent.width() <= 0 || mContent.height() <= 0) {
            return;
        }
        drawAxes(canvas);
        if (mAxisLeft.isDrawLimitLinesBehindDataEnabled()) {
            drawLimitLines(canvas);
        }
        for (ILineDataSet set : mData.getDataSets()) {
            drawDataSet(canvas, set);
        }
        if (!mAxisLeft.isDrawLimitLinesBehindDataEnabled()) {
            drawLimitLines(canvas);
        }
        drawHighlight(canvas);
        drawLegend(canvas);
    }

    private void drawGridLine(Canvas canvas, AxisBase axis, float x0, float y0, float x1, float y1) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(1));
        // Grid lines are always gray and one dp wide, ignoring the grid colour and width set on
        // the axis, which the library applies.
        mPaint.setColor(Color.GRAY);
        mPaint.setPathEffect(axis.getGridDashPathEffect());
        Path path = new Path();
        path.moveTo(x0, y0);
        path.lineTo(x1, y1);
        canvas.drawPath(path, mPaint);
    }

    private void drawAxes(Canvas canvas) {
        if (mAxisLeft.isEnabled()) {
            useText(mAxisLeft);
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            for (int i = 0; i < LABEL_COUNT; i++) {
                float y = toY(yValue(i));
                drawGridLine(canvas, mAxisLeft, mContent.left, y, mContent.right, y);
                canvas.drawText(mAxisLeft.getFormattedLabel(yValue(i)), mContent.left - dp(8),
                        y + mTextPaint.getTextSize() / 3f, mTextPaint);
            }
        }
        // The x labels are always drawn below the chart, while the library's x axis sits at the
        // top by default.
        if (mXAxis.isEnabled()) {
            useText(mXAxis);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            float min = mXAxis.getAxisMinimum();
            float step = (mXAxis.getAxisMaximum() - min) / (LABEL_COUNT - 1);
            for (int i = 0; i < LABEL_COUNT; i++) {
                float x = toX(min + i * step);
                drawGridLine(canvas, mXAxis, x, mContent.top, x, mContent.bottom);
                String label = mXAxis.getFormattedLabel(min + i * step);
                // kept inside the view at both ends
                float half = mTextPaint.measureText(label) / 2f;
                canvas.drawText(label, Math.max(half, Math.min(getWidth() - half, x)),
                        mContent.bottom + dp(4) + mTextPaint.getTextSize(), mTextPaint);
            }
        }
    }

    /** The left axis's limit lines (the app puts none on the others). */
    private void drawLimitLines(Canvas canvas) {
        // Limit lines on the x axis and the right axis are never drawn here, unlike the library,
        // which draws them for every axis.
        for (LimitLine line : mAxisLeft.getLimitLines()) {
            if (!line.isEnabled()) {
                continue;
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(line.getLineColor());
            mPaint.setStrokeWidth(dp(line.getLineWidth()));
            mPaint.setPathEffect(line.getDashPathEffect());
            Path path = new Path();
            float y = toY(line.getLimit());
            path.moveTo(mContent.left, y);
            path.lineTo(mContent.right, y);
            canvas.drawPath(path, mPaint);
            if (line.getLabel() == null || line.getLabel().isEmpty()) {
                continue;
            }
            mTextPaint.setTextSize(dp(line.getTextSize()));
            mTextPaint.setTypeface(line.getTypeface());
            mTextPaint.setColor(line.getLineColor());
            LimitLine.LimitLabelPosition position = line.getLabelPosition();
            boolean right = position == LimitLine.LimitLabelPosition.RIGHT_TOP
                    || position == LimitLine.LimitLabelPosition.RIGHT_BOTTOM;
            boolean top = position == LimitLine.LimitLabelPosition.LEFT_TOP
                    || position == LimitLine.LimitLabelPosition.RIGHT_TOP;
            float gap = dp(4);
            mTextPaint.setTextAlign(right ? Paint.Align.RIGHT : Paint.Align.LEFT);
            canvas.drawText(line.getLabel(), right ? mContent.right - gap : mContent.left + gap,
                    top ? y - gap : y + gap + mTextPaint.getTextSize(), mTextPaint);
        }
    }

    /**
     * Only straight segments are drawn, with no circles at the entries and no value labels, both
     * of which the library draws by default.
     */
    private void drawDataSet(Canvas canvas, ILineDataSet set) {
        int count = (int) Math.ceil(set.getEntryCount() * mPhaseX);
        if (count == 0) {
            return;
        }
        Path line = new Path();
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            if (i == 0) {
                line.moveTo(toX(e.getX()), toY(e.getY()));
            } else {
                line.lineTo(toX(e.getX()), toY(e.getY()));
            }
        }
        if (set.isDrawFilledEnabled()) {
            float fillY = toY(set.getFillFormatter() != null
                    ? set.getFillFormatter().getFillLinePosition(set, this) : mAxisLeft.getAxisMinimum());
            Path fill = new Path(line);
            fill.lineTo(toX(set.getEntryForIndex(count - 1).getX()), fillY);
            fill.lineTo(toX(set.getEntryForIndex(0).getX()), fillY);
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                int saved = canvas.save();
                canvas.clipPath(fill);
                drawable.setBounds((int) mContent.left, (int) mContent.top, (int) mContent.right, (int) mContent.bottom);
                drawable.draw(canvas);
                canvas.restoreToCount(saved);
            } else {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setPathEffect(null);
                mPaint.setColor(set.getFillColor());
                // The fill alpha is fixed at 85, the library's default, rather than taken from the
                // set as the library does.
                mPaint.setAlpha(85);
                canvas.drawPath(fill, mPaint);
            }
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(set.getColor());
        mPaint.setStrokeWidth(dp(set.getLineWidth()));
        mPaint.setPathEffect(set.getDashPathEffect());
        canvas.drawPath(line, mPaint);
    }

    private void drawHighlight(Canvas canvas) {
        if (mHighlightEntry == null) {
            return;
        }
        ILineDataSet set = mData.getDataSetByIndex(mHighlight.getDataSetIndex());
        float x = toX(mHighlightEntry.getX());
        float y = toY(mHighlightEntry.getY());
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.rgb(255, 187, 115));
        mPaint.setStrokeWidth(dp(0.5f));
        mPaint.setPathEffect(set != null ? set.getDashPathEffectHighlight() : null);
        Path path = new Path();
        path.moveTo(x, mContent.top);
        path.lineTo(x, mContent.bottom);
        path.moveTo(mContent.left, y);
        path.lineTo(mContent.right, y);
        canvas.drawPath(path, mPaint);
        if (mMarker != null) {
            mMarker.draw(canvas, x, y);
        }
    }

    private void drawLegend(Canvas canvas) {
        if (!mLegend.isEnabled()) {
            return;
        }
        float size = dp(mLegend.getTextSize());
        float x = mContent.left;
        float y = getHeight() - getPaddingBottom() - dp(8);
        mTextPaint.setTextSize(size);
        mTextPaint.setTypeface(mLegend.getTypeface());
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        for (ILineDataSet set : mData.getDataSets()) {
            mPaint.setColor(set.getColor());
            mPaint.setPathEffect(null);
            if (mLegend.getForm() == Legend.LegendForm.LINE) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(dp(2));
                canvas.drawLine(x, y - size / 3f, x + size, y - size / 3f, mPaint);
            } else {
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(x, y - size * 0.8f, x + size * 0.8f, y, mPaint);
            }
            x += size + dp(4);
            String label = set.getLabel() != null ? set.getLabel() : "";
            canvas.drawText(label, x, y, mTextPaint);
            x += mTextPaint.measureText(label) + dp(12);
        }
    }

    /** A tap selects the entry nearest to it (tapping the selected one again clears the selection). */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null || mData.getEntryCount() == 0) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            computeContent();
            select(event.getX(), event.getY());
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void select(float px, float py) {
        Entry nearest = null;
        int nearestSet = -1;
        float best = Float.MAX_VALUE;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            ILineDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                // Mostly the x distance counts, as the library picks by x first.
                float dx = toX(e.getX()) - px;
                float dy = toY(e.getY()) - py;
                float distance = dx * dx + dy * dy / 100f;
                if (distance < best) {
                    best = distance;
                    nearest = e;
                    nearestSet = s;
                }
            }
        }
        if (nearest == null || nearest == mHighlightEntry) {
            mHighlight = null;
            mHighlightEntry = null;
            if (mListener != null) {
                mListener.onNothingSelected();
            }
        } else {
            mHighlight = new Highlight(nearest.getX(), nearest.getY(), nearestSet);
            mHighlightEntry = nearest;
            if (mMarker != null) {
                mMarker.refreshContent(nearest, mHighlight);
            }
            if (mListener != null) {
                mListener.onValueSelected(nearest, mHighlight);
            }
        }
        invalidate();
    }
}

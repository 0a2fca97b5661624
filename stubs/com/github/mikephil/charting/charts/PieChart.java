// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.PieChart (v2 API): a View that
// draws a pie (or ring) of a PieData's values in their colours, with the value on each slice, a
// hole with centre text, a translucent ring around the hole, a legend and a description. Dragging
// rotates it (when rotation is enabled); a tap selects the slice under it, which then reaches out
// by the data set's selection shift (a second tap on it clears the selection).
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

public class PieChart extends View {
    private PieData data;
    private final Legend legend = new Legend();
    /**
     * Empty by default, so no description is drawn until one is set, whereas MPAndroidChart v2
     * starts with the text Description in the bottom right corner.
     */
    private String description = "";
    private String centerText = "";
    private boolean drawCenterText = true;
    private boolean drawHole = true;
    private boolean holeTransparent = false;
    private float holeRadiusPercent = 50f;
    private float transparentCircleRadiusPercent = 55f;
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;
    private boolean usePercentValues = false;
    private float phaseX = 1f;
    private float phaseY = 1f;
    private Highlight highlight;

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint legendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint descriptionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Geometry of the last drawing, for touch handling. */
    private float centerX, centerY, radius, innerRadius;

    private final int touchSlop;
    private float downX, downY, downAngle, downRotation;
    private boolean rotating;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        holePaint.setColor(Color.WHITE);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setAlpha(105);
        valuePaint.setColor(Color.WHITE);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextSize(sp(13));
        centerPaint.setColor(Color.BLACK);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.setTextSize(sp(12));
        legendPaint.setColor(Color.BLACK);
        legendPaint.setTextSize(sp(10));
        descriptionPaint.setColor(Color.DKGRAY);
        descriptionPaint.setTextAlign(Paint.Align.RIGHT);
        descriptionPaint.setTextSize(sp(9));
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private float sp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, getResources().getDisplayMetrics());
    }

    public void setData(PieData data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
        invalidate();
    }

    public void setCenterText(String text) {
        centerText = text == null ? "" : text;
        invalidate();
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
        invalidate();
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
        invalidate();
    }

    /** A transparent hole shows what is behind the chart; otherwise the hole is white. */
    public void setHoleColorTransparent(boolean enabled) {
        holeTransparent = enabled;
        invalidate();
    }

    /** Hole radius in percent of the pie radius. */
    public void setHoleRadius(float percent) {
        holeRadiusPercent = percent;
        invalidate();
    }

    /** Radius (percent of the pie radius) of the translucent ring drawn around the hole. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadiusPercent = percent;
        invalidate();
    }

    /** Angle (degrees, clockwise from 3 o'clock) where the first slice starts. */
    public void setRotationAngle(float angle) {
        rotationAngle = normalize(angle);
        invalidate();
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    /** Show each slice's share in percent instead of its value. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
        invalidate();
    }

    /** Sweeps the slices in over durationX ms and grows them over durationY ms. */
    public void animateXY(int durationX, int durationY) {
        ValueAnimator ax = ValueAnimator.ofFloat(0f, 1f);
        ax.setDuration(durationX);
        ax.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                phaseX = (Float) a.getAnimatedValue();
                invalidate();
            }
        });
        ValueAnimator ay = ValueAnimator.ofFloat(0f, 1f);
        ay.setDuration(durationY);
        ay.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                phaseY = (Float) a.getAnimatedValue();
                invalidate();
            }
        });
        phaseX = 0f;
        phaseY = 0f;
        ax.start();
        ay.start();
    }

    private static float normalize(float angle) {
        float a = angle % 360f;
        return a < 0 ? a + 360f : a;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSet() == null) {
            // Without data nothing at all is drawn, whereas MPAndroidChart draws its no-data text
            // in the middle of the view.
            return;
        }
        PieDataSet set = data.getDataSet();
        float pad = dp(8);
        float left = getPaddingLeft() + pad;
        float top = getPaddingTop() + pad;
        float right = getWidth() - getPaddingRight() - pad;
        float bottom = getHeight() - getPaddingBottom() - pad;

        if (description.length() > 0) {
            canvas.drawText(description, right, bottom, descriptionPaint);
            bottom -= descriptionPaint.getTextSize() + dp(4);
        }

        // Legend: one coloured square and label per x value.
        List<String> labels = data.getXVals();
        float form = dp(8);
        float formGap = dp(5);
        Paint.FontMetrics fm = legendPaint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        if (!labels.isEmpty()) {
            if (legend.getPosition() == Legend.LegendPosition.LEFT_OF_CHART) {
                float maxLabel = 0;
                for (String label : labels) {
                    maxLabel = Math.max(maxLabel, legendPaint.measureText(label));
                }
                float y = top;
                for (int i = 0; i < labels.size(); i++) {
                    drawLegendEntry(canvas, left, y, form, formGap, lineHeight, fm, set.getColor(i), labels.get(i));
                    y += lineHeight + dp(legend.getYEntrySpace());
                }
                left += form + formGap + maxLabel + dp(legend.getXEntrySpace());
            } else {
                float x = left;
                float y = bottom - lineHeight;
                for (int i = 0; i < labels.size(); i++) {
                    drawLegendEntry(canvas, x, y, form, formGap, lineHeight, fm, set.getColor(i), labels.get(i));
                    x += form + formGap + legendPaint.measureText(labels.get(i)) + dp(legend.getXEntrySpace());
                }
                bottom -= lineHeight + dp(4);
            }
        }

        float shift = set.getSelectionShift();
        centerX = (left + right) / 2f;
        centerY = (top + bottom) / 2f;
        radius = Math.max(0f, Math.min(right - left, bottom - top) / 2f - shift);
        innerRadius = drawHole ? radius * holeRadiusPercent / 100f : 0f;
        if (radius <= 0f) {
            return;
        }

        List<Entry> entries = set.getYVals();
        float sum = set.getYValueSum();
        float space = set.getSliceSpace();
        float angle = rotationAngle;
        for (int i = 0; sum > 0f && i < entries.size(); i++) {
            Entry e = entries.get(i);
            float full = Math.abs(e.getVal()) / sum * 360f;
            float sweep = full * phaseY;
            if (sweep > space && Math.abs(e.getVal()) > 0f) {
                boolean selected = highlight != null && highlight.getXIndex() == e.getXIndex();
                float outer = selected ? radius + shift : radius;
                slicePaint.setColor(set.getColor(i));
                canvas.drawPath(sector(outer, innerRadius, angle + space / 2f, sweep - space), slicePaint);
                drawValue(canvas, e, sum, angle + sweep / 2f, outer);
            }
            angle += full * phaseX;
        }

        if (drawHole) {
            if (transparentCircleRadiusPercent > holeRadiusPercent) {
                float ringOuter = radius * transparentCircleRadiusPercent / 100f;
                canvas.drawPath(sector(ringOuter, innerRadius, 0f, 360f), ringPaint);
            }
            if (!holeTransparent) {
                canvas.drawCircle(centerX, centerY, innerRadius, holePaint);
            }
            if (drawCenterText && centerText.length() > 0) {
                String[] lines = centerText.split("\n");
                Paint.FontMetrics cfm = centerPaint.getFontMetrics();
                float ch = cfm.descent - cfm.ascent;
                float y = centerY - ch * lines.length / 2f - cfm.ascent;
                for (String line : lines) {
                    canvas.drawText(line, centerX, y, centerPaint);
                    y += ch;
                }
            }
        }
    }

    private void drawLegendEntry(Canvas canvas, float x, float y, float form, float formGap, float lineHeight,
            Paint.FontMetrics fm, int color, String label) {
        slicePaint.setColor(color);
        float formTop = y + (lineHeight - form) / 2f;
        canvas.drawRect(x, formTop, x + form, formTop + form, slicePaint);
        canvas.drawText(label, x + form + formGap, y - fm.ascent, legendPaint);
    }

    private void drawValue(Canvas canvas, Entry e, float sum, float midAngle, float outer) {
        if (phaseY <= 0f) {
            return;
        }
        float r = drawHole ? (innerRadius + outer) / 2f : outer * 0.65f;
        double rad = Math.toRadians(midAngle);
        float x = centerX + (float) (r * Math.cos(rad));
        float y = centerY + (float) (r * Math.sin(rad));
        String text = usePercentValues ? format(Math.abs(e.getVal()) / sum * 100f) + " %" : format(e.getVal());
        valuePaint.setAlpha((int) (255 * phaseY));
        Paint.FontMetrics fm = valuePaint.getFontMetrics();
        canvas.drawText(text, x, y - (fm.ascent + fm.descent) / 2f, valuePaint);
    }

    private static String format(float v) {
        if (v == Math.rint(v)) {
            return String.valueOf((long) v);
        }
        return String.format(java.util.Locale.US, "%.1f", v);
    }

    /** A ring sector between the two radii (a pie wedge when inner is 0). */
    private Path sector(float outer, float inner, float start, float sweep) {
        Path path = new Path();
        RectF outerBox = new RectF(centerX - outer, centerY - outer, centerX + outer, centerY + outer);
        if (sweep >= 360f) {
            path.addCircle(centerX, centerY, outer, Path.Direction.CW);
            if (inner > 0f) {
                path.addCircle(centerX, centerY, inner, Path.Direction.CCW);
            }
            return path;
        }
        if (inner > 0f) {
            RectF innerBox = new RectF(centerX - inner, centerY - inner, centerX + inner, centerY + inner);
            path.arcTo(outerBox, start, sweep);
            path.arcTo(innerBox, start + sweep, -sweep);
        } else {
            path.moveTo(centerX, centerY);
            path.arcTo(outerBox, start, sweep);
        }
        path.close();
        return path;
    }

    private float angleOf(float x, float y) {
        return normalize((float) Math.toDegrees(Math.atan2(y - centerY, x - centerX)));
    }

    /** Index of the entry under the point, or -1. */
    private int entryAt(float x, float y) {
        if (data == null || data.getDataSet() == null || radius <= 0f) {
            return -1;
        }
        PieDataSet set = data.getDataSet();
        float dist = (float) Math.hypot(x - centerX, y - centerY);
        if (dist < innerRadius || dist > radius + set.getSelectionShift()) {
            return -1;
        }
        float sum = set.getYValueSum();
        float a = normalize(angleOf(x, y) - rotationAngle);
        float acc = 0f;
        List<Entry> entries = set.getYVals();
        for (int i = 0; sum > 0f && i < entries.size(); i++) {
            acc += Math.abs(entries.get(i).getVal()) / sum * 360f;
            if (a < acc) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                downAngle = angleOf(x, y);
                downRotation = rotationAngle;
                rotating = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (rotationEnabled && !rotating && Math.hypot(x - downX, y - downY) > touchSlop) {
                    rotating = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (rotating) {
                    rotationAngle = normalize(downRotation + angleOf(x, y) - downAngle);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!rotating) {
                    int index = entryAt(x, y);
                    if (index < 0) {
                        highlight = null;
                    } else {
                        int xIndex = data.getDataSet().getYVals().get(index).getXIndex();
                        // The selection is only kept and drawn here, with no
                        // OnChartValueSelectedListener to tell, whereas MPAndroidChart reports
                        // each selection and each clearing to the listener set on the chart.
                        highlight = highlight != null && highlight.getXIndex() == xIndex ? null : new Highlight(xIndex, 0);
                    }
                    invalidate();
                    performClick();
                }
                rotating = false;
                return true;
            default:
                rotating = false;
                return true;
        }
    }
}

// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Legend (v2 API): where a
// chart draws its legend (one coloured square and label per x value) and how far apart.
package com.github.mikephil.charting.components;

public class Legend {
    public enum LegendPosition {
        /** A column at the top left, beside the chart. */
        LEFT_OF_CHART,
        /** A row at the bottom left, under the chart. */
        BELOW_CHART_LEFT
    }

    private LegendPosition position = LegendPosition.BELOW_CHART_LEFT;
    private float xEntrySpace = 6f;
    private float yEntrySpace = 0f;

    public LegendPosition getPosition() {
        return position;
    }

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    /** Horizontal space (dp) between entries in a row, or between a column and the chart. */
    public void setXEntrySpace(float space) {
        xEntrySpace = space;
    }

    public float getXEntrySpace() {
        return xEntrySpace;
    }

    /** Vertical space (dp) between entries in a column. */
    public void setYEntrySpace(float space) {
        yEntrySpace = space;
    }

    public float getYEntrySpace() {
        return yEntrySpace;
    }
}

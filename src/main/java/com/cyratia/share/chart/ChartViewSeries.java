package com.cyratia.share.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * One curve: its points, its colour, and a line width of 1 unless changed.
 */
public class ChartViewSeries {

    public final List<ChartViewData> values = new ArrayList<>();
    public int color;
    public float line_width = 1f;

    public ChartViewSeries(int color) {
        this.color = color;
    }

}

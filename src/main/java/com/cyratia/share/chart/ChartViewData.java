package com.cyratia.share.chart;

/**
 * One point. The constructor leaves color at 0, so the series colour applies.
 */
public class ChartViewData {

    public double valueX;
    public double valueY;
    // 0 = the series' colour
    public int color;

    public ChartViewData(double valueX, double valueY) {
        this.valueX = valueX;
        this.valueY = valueY;
    }

}

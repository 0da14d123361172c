package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for charts: onDraw sizes the area inside the margins, then calls drawChart once per series,
 * in the order the series were added.
 */
public abstract class ChartView extends View {

    protected boolean isBarView;
    // the margins are kept on both sides: left/right and top/bottom
    protected int marginLeft = 10;
    protected int marginTop = 10;
    protected int chartWidth;
    protected int chartHeight;
    protected double xMin, xMax, yMin, yMax;
    protected final List<ChartViewSeries> chartList = new ArrayList<>();
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChartView(Context context) {
        super(context);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRange(double xMin, double xMax, double yMin, double yMax) {
        this.xMin = xMin;
        this.xMax = xMax;
        this.yMin = yMin;
        this.yMax = yMax;
        invalidate();
    }

    public void addSeries(ChartViewSeries series) {
        chartList.add(series);
        invalidate();
    }

    public abstract void drawChart(Canvas canvas, int curveIndex);

    @Override
    protected void onDraw(Canvas canvas) {
        // The margins are taken from both sides. A 200 px wide view with marginLeft 10 gives
        // chartWidth 180. This is recomputed on every draw, so a resize takes effect.
        chartWidth = getWidth() - 2*marginLeft;
        chartHeight = getHeight() - 2*marginTop;
        // With no series added, nothing is drawn. Later series are drawn over earlier ones.
        for(int i = 0; i < chartList.size(); i++) drawChart(canvas, i);
    }

}

/*
 * Draws one series as a scatter of filled dots, then a black diagonal across the plot from the
 * lower-left corner of the data range to the upper-right, and a translucent oval with a red
 * outline centred on the mean of the points. The oval is rotated to lie along that diagonal, and
 * its half-axes come from r1 and r2 in x-axis data units. The axis ranges, margins, paint and
 * series list come from ChartView.
 */
package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class PointChartView extends ChartView {

    /**
     * Half-axis along the diagonal, in data units, drawn at twice its pixel size: with chartWidth
     * 500 and an x range of 10, r1 = 1 gives rx = 2 × 50 = 100 px.
     */
    public float r1;
    public float r2;

    public PointChartView(Context context) {
        super(context);
        isBarView = false;
    }

    public PointChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        isBarView = false;
    }

    public PointChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        isBarView = false;
    }

    private float xpix(double x) { return (float)(marginLeft+chartWidth*(x-xMin)/(xMax-xMin)); }
    /**
     * Screen y grows downward, so yMin maps to the bottom edge at marginTop+chartHeight and yMax
     * maps to marginTop.
     */
    private float ypix(double y) { return (float)(marginTop+chartHeight-chartHeight*(y-yMin)/(yMax-yMin)); }
    private float float2pix(double dx) { return (float)(dx*chartWidth/(xMax-xMin)); }

    @Override
    public void drawChart(Canvas canvas, int curveIndex) {
        ChartViewSeries series = chartList.get(curveIndex);

        final int n = series.values.size();
        if(n == 0) return;

        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(series.line_width);
        paint.setColor(series.color);
        paint.setStyle(Paint.Style.FILL);
        float avgX = 0, avgY = 0;
        int count = 0;
        for(int i = 0; i < n; i++) {
            ChartViewData value = series.values.get(i);
            if(value == null) continue;
            count++;
            avgX += value.valueX;
            avgY += value.valueY;
            // A per-point colour of 0 falls back to the series colour, which also resets any
            // colour left by the previous point.
            if(value.color != 0) paint.setColor(value.color);
            else paint.setColor(series.color);
            canvas.drawCircle(xpix(value.valueX), ypix(value.valueY), 10f, paint);
        }
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1f);
        paint.setStyle(Paint.Style.STROKE);
        float x1 = xpix(xMin); float y1 = ypix(yMin);
        float x2 = xpix(xMax); float y2 = ypix(yMax);
        canvas.drawLine(x1, y1, x2, y2, paint);
        // angle of the diagonal line
        float angle = (float)Math.toDegrees(Math.atan2(y2-y1,x2-x1));
        // Null points were skipped above, so the mean covers only the points that were counted and
        // drawn.
        avgX /= count; avgY /= count;
        float cx = xpix(avgX); float cy = ypix(avgY);
        canvas.save();
        canvas.translate(cx, cy);
        canvas.rotate(angle);
        float rx = 2f*float2pix(r1);
        float ry = 2f*float2pix(r2);
        RectF rect = new RectF(-rx, -ry, rx, ry);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x0c000000);
        canvas.drawOval(rect, paint);
        paint.setStrokeWidth(3f);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawOval(rect, paint);
        canvas.restore();
    }

}

package com.cyratia.share.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PointChartViewTest {

    // 200x200 view, margins 10: x pixel = 10 + 18*x, y pixel = 190 - 18*y
    private Bitmap draw(ChartViewSeries series) {
        PointChartView view = new PointChartView(RuntimeEnvironment.getApplication());
        view.setRange(0, 10, 0, 10);
        view.addSeries(series);
        view.r1 = 1f;
        view.r2 = 0.5f;
        view.layout(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void drawsPointsAndEllipse() {
        ChartViewSeries series = new ChartViewSeries(Color.GREEN);
        ChartViewData own = new ChartViewData(2, 6);
        own.color = Color.BLUE;
        series.values.add(own);
        series.values.add(new ChartViewData(6, 2));
        Bitmap bitmap = draw(series);

        // Point (2,6) maps to x = 10 + 36 = 46 and y = 190 - 108 = 82.
        assertEquals(Color.BLUE, bitmap.getPixel(46, 82));
        // Point (6,2) maps to x = 10 + 108 = 118 and y = 190 - 36 = 154.
        assertEquals(Color.GREEN, bitmap.getPixel(118, 154));
        // mean (4,4) = pixel (82,118); minor radius 2*r2 = 18 px across the diagonal
        assertEquals(Color.RED, bitmap.getPixel(94, 130));

        int[] pixels = new int[200 * 200];
        draw(new ChartViewSeries(Color.GREEN)).getPixels(pixels, 0, 200, 0, 0, 200, 200);
        // A series with no values draws nothing at all. Every pixel stays 0, with no point and no
        // ellipse.
        for (int pixel : pixels) assertTrue(pixel == 0);
    }

}

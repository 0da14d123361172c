package com.cyratia.clock_widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Draws the time as text into a reusable bitmap, placing every part by hand from the size of a "0"
 * glyph.
 */
public class ClockImage {

	// Fields
	Context context;
	Typeface mainTypeface= Typeface.MONOSPACE;
	Typeface secondaryTypeface= Typeface.DEFAULT;
	int textColor = Color.WHITE;
	float textScale;
	Bitmap  bitmap = null;
	Canvas  canvas = null;
	Paint	paint = new Paint();
	boolean showSeconds = true;
	boolean showLeadingZero = false;
	
	public ClockImage( Context context ) 
	{
		this.context = context;
		textScale = 1.125f;
	}

	public void setTextScaling( float scale ) {
		textScale = scale;
	}
	
	/**
	 * "Comic" also lowers textScale to 0.95; any other name besides Default and Monospace loads
	 * fonts/<name>.ttf from assets. Colons always use Roboto-Regular after this call.
	 */
	public void setFont( String filename ) {
		
		if (filename.equals("Comic"))
			textScale = 0.95f;  
			
		if ( filename.equals("Default"))
			mainTypeface = Typeface.DEFAULT;
		else if ( filename.equals("Monospace"))
			mainTypeface = Typeface.MONOSPACE;
		else
			mainTypeface = Typeface.createFromAsset( context.getAssets(), "fonts/" + filename + ".ttf" );

		secondaryTypeface = Typeface.createFromAsset( context.getAssets(), "fonts/Roboto-Regular.ttf" );
	}

	public void setColor( int color ) {
		textColor  = color;
	}
	
	public void setShowSeconds( boolean showSeconds ) {
		this.showSeconds = showSeconds;
	}

	public void setShowLeadingZero( boolean showLeadingZero ) {
		this.showLeadingZero = showLeadingZero;
	}
	
	public int getColor() {
		return textColor;
	}
	
	public boolean getShowSeconds() {
		return showSeconds;
	}
	
	
	// Getter
	public Bitmap getBitmap() { return bitmap; }
	
	// Build the clock image, return true if a new bitmap was created, false otherwise
	public boolean build( Date date, int width, int height ) {

		// A null date draws zeros; the fixed HH pattern keeps hours, minutes and seconds at
		// offsets 0, 3 and 6 for the substrings below.
		String timeStr = showSeconds ? "00:00:00" : "00:00";
		if ( date != null ) {
			String dateFmt = showSeconds  ? "HH:mm:ss" : "HH:mm";
			SimpleDateFormat dateFormat = new SimpleDateFormat( dateFmt );
			timeStr = dateFormat.format( date );
		}
		
    	String hrStr = timeStr.substring( 0, 2 );
    	String minStr = timeStr.substring( 3, 5 );
    	String secStr = "";
    	if ( timeStr.length() > 5 )
    		secStr = timeStr.substring( 6, 8 );
    	
    	// Remove leading zero in hour string
    	if ( !showLeadingZero && (hrStr.charAt(0) == '0')) {
    		// E.g. "09" becomes "9".
    		hrStr = hrStr.substring( 1, 2 );
    	}
    	// Digit height is capped by width and by textScale * height, e.g. width 400 with seconds
    	// gives 100, height 100 at 1.125 gives 112, so 100 is used.
    	int main_text_height = width / 3;
    	if ( showSeconds )
    		main_text_height = width / 4;
    	int text_height = (int) (textScale * height);
    	
    	if ( text_height <= main_text_height )
    		main_text_height = text_height;
    	
    	// For a 100 px digit height, colons are drawn at 60 px and spaced 47 px apart.
    	int second_text_height = (int) (main_text_height * 0.6);
    	int colon_height = (int) (main_text_height * 0.47);
    	
    	boolean sizeChanged = false;
    	
    	// Check need for new bitmap
    	if ( bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height ) {
    		// The bitmap is recreated only when the size changes; the true return value tells the
    		// caller a new bitmap exists.
    		bitmap = Bitmap.createBitmap( width,  height, Bitmap.Config.ARGB_4444 );
    		canvas = new Canvas(bitmap);
    		sizeChanged = true;
    	}
    	// The canvas is reused, so the previous time must be cleared first.
    	bitmap.eraseColor( Color.TRANSPARENT );
    	
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor( textColor );
		paint.setTypeface( mainTypeface );
		paint.setTextSize( main_text_height );

		Rect bounds = new Rect();
		paint.getTextBounds ( "0", 0, 1, bounds );
		int bounds_h = bounds.height();
		int bounds_w = bounds.width();

		// Each digit is counted as one "0" width and each colon as colon_height, then centred
		// horizontally.
		float text_w = ( hrStr.length() + minStr.length() + secStr.length() ) * bounds_w;
		float space = colon_height;
		text_w += space;
		if ( secStr.length() > 0 )
			text_w += space;
		float start_x = (width - (text_w + bounds_w * ((hrStr.length() == 2) ? 0.38f : 0.15f)))/2;  
		
		// Shift left when the hour starts with '1'
		if ( hrStr.startsWith( "1" ))
			start_x -= bounds_w * 0.04f;
		
		// Puts the baseline so the digit height sits centred vertically.
		float start_y = (height + bounds_h)/2;
		float colon_y = start_y - 0.46f * (main_text_height - second_text_height);
		float x = start_x;
		
		// Draw hour digits
		paint.setTypeface( mainTypeface );
		paint.setTextSize( main_text_height );
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText( hrStr, x, start_y, paint );	
		
		// A single hour digit advances 0.75 glyph widths instead of 2.
		if ( hrStr.length() == 1) 	x += bounds_w * (2 - 1.25f);	// One hour digit
		else 						x += bounds_w * 2;				// Two hour digits

		// Draw colon
		float colon_x = x + colon_height * 0.7f;
		paint.setTypeface( secondaryTypeface );
		paint.setTextSize( second_text_height );
		paint.setTextAlign(Paint.Align.CENTER);
		
		// Shift colon depending on the neighbouring digits
		if ( minStr.startsWith("1"))
			colon_x += bounds_w * 0.15;
		if ( minStr.startsWith("2"))
			colon_x += bounds_w * 0.08;
		if ( minStr.startsWith("3"))
			colon_x += bounds_w * 0.07;
		if ( minStr.startsWith("5"))
			colon_x += bounds_w * 0.05;
		if ( hrStr.endsWith("1"))
			colon_x -= bounds_w * 0.15;
		if ( hrStr.endsWith("7"))
			colon_x -= bounds_w * 0.08;

		canvas.drawText( ":", colon_x, colon_y, paint );	
		// Advances by the same colon space that text_w counted.
		x += colon_height;
		
		
		// Draw minute digits
		paint.setTypeface( mainTypeface );
		paint.setTextSize( main_text_height );
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText( minStr, x, start_y, paint );	
		x += bounds_w * 2;
		
		
		if ( secStr.length() > 0 ) {
			// Draw second colon
			paint.setTypeface( secondaryTypeface );
			paint.setTextSize( second_text_height );
			paint.setTextAlign(Paint.Align.CENTER);

			colon_x = x + colon_height * 0.7f;
			if ( secStr.startsWith("1"))
				colon_x += bounds_w * 0.15;
			if ( secStr.startsWith("2"))
				colon_x += bounds_w * 0.08;
			if ( secStr.startsWith("3"))
				colon_x += bounds_w * 0.07;
			if ( secStr.startsWith("5"))
				colon_x += bounds_w * 0.05;
			if ( minStr.endsWith("1"))
				colon_x -= bounds_w * 0.15;
			if ( minStr.endsWith("7"))
				colon_x -= bounds_w * 0.08;
			
			canvas.drawText( ":", colon_x, colon_y, paint );	
			
			// Draw second digits
			paint.setTypeface( mainTypeface );
			paint.setTextSize( main_text_height );
			paint.setTextAlign(Paint.Align.LEFT);

			x += colon_height;
			canvas.drawText( secStr, x, start_y, paint );	
		}
		
		return sizeChanged;
	}
	
	
}

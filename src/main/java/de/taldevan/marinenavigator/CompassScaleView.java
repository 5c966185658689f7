/*
 * Draws a horizontal compass tape that scrolls so the current heading sits at the view's centre,
 * with a fixed pointer there. When declination is known, it also draws a second pointer and a
 * north marker offset by the declination. In MAGNETIC mode the tape is placed by heading alone, in
 * TRUE mode by heading plus declination. The mode is read from the "HeadingMode" preference at
 * construction and written back by setHeadingMode. setHeading stores the values and invalidates,
 * and onDraw renders from them.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import de.taldevan.marinenavigator2serial.R;

public class CompassScaleView extends View
{
	/**
	 * Static, so all instances share these paints. loadResources reconfigures them at each
	 * construction, and onDraw changes textPaint's colour and stroke while drawing.
	 */
	private final static Paint linePaint = new Paint();
	private final static Paint textPaint = new Paint();
	private Bitmap eastBitmap;
	private Bitmap westBitmap;
	private Bitmap northBitmap;
	private float heading = 0.0f;
	/**
	 * NaN means unknown. onDraw then omits the north marker and the second pointer, and places the
	 * tape by heading alone even in TRUE mode.
	 */
	private float declination = Float.NaN;
	private DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	/**
	 * One tape bitmap spans 180 degrees, so this is its width divided by 180.
	 */
	private float pixelsPerDegree;
	private HeadingMode headingMode = HeadingMode.MAGNETIC;
	private SharedPreferences preferences;
	
	public static enum HeadingMode { TRUE, MAGNETIC };
	
	public CompassScaleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		loadResources(context);
	}
	
	private void loadResources(Context context)
	{
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Bitmaps are treated as 300 dpi artwork and scaled to the screen: on a 450 dpi screen
		// each is enlarged 1.5 times.
		opts.inDensity = 300;
		opts.inTargetDensity = displayMetrics.densityDpi;
		opts.inScaled = true;
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = context.getTheme();
		// With resolveRefs false, data holds the resource id of the themed drawable, which
		// decodeResource then loads.
		theme.resolveAttribute(R.attr.compass_scale_east_drawable, typedValue, false);
		eastBitmap = BitmapFactory.decodeResource(getResources(), typedValue.data, opts);
		theme.resolveAttribute(R.attr.compass_scale_west_drawable, typedValue, false);
		westBitmap = BitmapFactory.decodeResource(getResources(), typedValue.data, opts);
		northBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tn, opts);
		// For example, a 900 px wide bitmap gives 5 px per degree.
		pixelsPerDegree = eastBitmap.getWidth() / 180.0f;
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// The mode letter is half the tape height.
		textPaint.setTextSize(eastBitmap.getHeight() / 2);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		linePaint.setAntiAlias(true);
		linePaint.setFilterBitmap(true);
		// valueOf throws IllegalArgumentException if the stored string is not a constant name.
		headingMode = HeadingMode.valueOf(preferences.getString("HeadingMode", HeadingMode.MAGNETIC.name()));
	}

	public void setHeading(float heading, float declination)
	{
		this.heading = heading;
		this.declination = declination;
		invalidate();
	}
	
	public HeadingMode getHeadingMode()
	{
		return headingMode;
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		canvas.save();
		// DENSITY_NONE stops the canvas from rescaling bitmaps that were already scaled at decode
		// time.
		canvas.setDensity(Bitmap.DENSITY_NONE);
		
		// At 5 px per degree with heading 90, the tape shifts 450 px left. In TRUE mode with
		// declination 3 it shifts by 93 degrees, or 465 px.
		if (headingMode != HeadingMode.MAGNETIC && !Float.isNaN(declination))
			canvas.translate(-pixelsPerDegree * (heading + declination), 0);
		else
			canvas.translate(-pixelsPerDegree * heading, 0);
		
		if (!Float.isNaN(declination))
		{
			if (headingMode == HeadingMode.MAGNETIC)
			{
				// In magnetic tape coordinates true north lies at minus the declination, so the
				// marker is shifted left by declination times pixelsPerDegree.
				canvas.drawBitmap(northBitmap, getWidth() / 2 - northBitmap.getWidth() / 2 - pixelsPerDegree * declination, 0, linePaint);
			}
			else
			{
				canvas.drawBitmap(northBitmap, getWidth() / 2 - northBitmap.getWidth() / 2, 0, linePaint);
			}
		}
		
		int width = eastBitmap.getWidth();
		// Four tiles, from two widths left of centre to two right, cover -360 to +360 degrees
		// around the zero mark at the view centre.
		canvas.drawBitmap(eastBitmap, getWidth() / 2 - width * 2, 0, linePaint);
		canvas.drawBitmap(westBitmap, getWidth() / 2 - width, 0, linePaint);
		canvas.drawBitmap(eastBitmap, getWidth() / 2, 0, linePaint);
		canvas.drawBitmap(westBitmap, getWidth() / 2 + width, 0, linePaint);
		// Undoes the translation, so the pointers below are drawn in fixed view coordinates.
		canvas.restore();
		textPaint.setStrokeWidth(2 * displayMetrics.density);
		float lineX;
		
		// Red always marks magnetic and green true. In TRUE mode the green centre pointer is true
		// heading and a red line marks magnetic; in MAGNETIC mode the roles swap.
		if (headingMode != HeadingMode.MAGNETIC && !Float.isNaN(declination))
		{
			lineX = getWidth() / 2 - pixelsPerDegree * declination;
			textPaint.setColor(0xFFC00000);
			canvas.drawLine(lineX, 0, lineX, getHeight() - 10, textPaint);
			lineX = getWidth() / 2;
			textPaint.setColor(0xFF00C000);
		}
		else
		{
			if (!Float.isNaN(declination))
			{
				lineX = getWidth() / 2 + pixelsPerDegree * declination;
				textPaint.setColor(0xFF00C000);
				canvas.drawLine(lineX, 0, lineX, getHeight() - 10, textPaint);
			}
			
			lineX = getWidth() / 2;
			textPaint.setColor(0xFFC00000);
		}
		
		// The centre pointer is a vertical line ending 6 dp above the bottom, with an upward
		// triangle 10 dp wide underneath.
		canvas.drawLine(lineX, 0, lineX, getHeight() - 6 * displayMetrics.density, textPaint);
		canvas.drawLine(lineX - 5 * displayMetrics.density, getHeight() - displayMetrics.density, lineX, getHeight() - 6 * displayMetrics.density, textPaint);
		canvas.drawLine(lineX + 5 * displayMetrics.density, getHeight() - displayMetrics.density, lineX, getHeight() - 6 * displayMetrics.density, textPaint);
		canvas.drawLine(lineX + 5 * displayMetrics.density, getHeight() - displayMetrics.density, lineX - 5 * displayMetrics.density,  getHeight() - displayMetrics.density, textPaint);
		int textColor;
		String headingModeText;
		
		if (headingMode == HeadingMode.MAGNETIC)
		{
			textColor = Color.RED;
			headingModeText = "M";
		}
		else
		{
			textColor = Color.GREEN;
			headingModeText = "T";
		}
		
		// The letter is drawn twice: first in black with a stroke as an outline, then in the mode
		// colour with zero stroke on top.
		textPaint.setColor(Color.BLACK);
		textPaint.setStrokeWidth(displayMetrics.density);
		canvas.drawText(headingModeText, getWidth() - 2 * displayMetrics.density, textPaint.getTextSize(), textPaint);
		textPaint.setColor(textColor);
		textPaint.setStrokeWidth(0);
		canvas.drawText(headingModeText, getWidth() - 2 * displayMetrics.density, textPaint.getTextSize(), textPaint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Height is the tape bitmap plus padding, replaced by an EXACTLY spec and capped by an
		// AT_MOST spec; width always takes the spec size.
		int desiredHeight = eastBitmap.getHeight() + getPaddingTop() + getPaddingBottom();
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		if (heightMode == MeasureSpec.EXACTLY)
		{
			desiredHeight = heightSize;
		}
		else if (heightMode == MeasureSpec.AT_MOST)
		{
			desiredHeight = Math.min(desiredHeight, heightSize);
		}
		
		int width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, desiredHeight);
	}
	
	public void setHeadingMode(HeadingMode headingMode)
	{
		this.headingMode = headingMode;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("HeadingMode", headingMode.name());
		// commit writes synchronously, so the next view constructed reads the new mode.
		editor.commit();
		invalidate();
	}
}

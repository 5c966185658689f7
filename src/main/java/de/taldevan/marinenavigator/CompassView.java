/*
 * Draws its image rotated about the view centre by the chart view's current angle, then writes a
 * two-letter code for the chart orientation in the top-right corner. The context must be a
 * MarineNavigator that contains chart_view, since both are looked up and cast on every draw.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import de.taldevan.marinenavigator2serial.R;

public class CompassView extends androidx.appcompat.widget.AppCompatImageView
{
	private Context context;
	private int textColor;
	
	public CompassView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		loadTextColor();
	}
	
	private void loadTextColor()
	{
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.translucent_text_color, typedValue, false);
		textColor = typedValue.data;
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		// The chart view is looked up on each draw rather than stored, and is read for both the
		// angle and the orientation.
		ChartView chartView = (ChartView) ((MarineNavigator)  context).findViewById(R.id.chart_view);
		Paint paint = new Paint();
		canvas.save();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		BitmapDrawable bitmapDrawable = (BitmapDrawable) getDrawable();
		Bitmap bitmap = bitmapDrawable.getBitmap();
		// Rotation applies only to the bitmap; restore leaves the label upright.
		canvas.rotate(chartView.getAngle(), getWidth() / 2, getHeight() / 2);
		canvas.drawBitmap(bitmap, (getWidth() - bitmap.getWidth()) / 2, (getHeight() - bitmap.getHeight()) / 2, paint);
		canvas.restore();
		String orientStr;
		
		switch (chartView.getChartOrientation())
		{
			case TRUE_COURSE:
				orientStr = "TC";
				break;
			case CHART_UP:
				orientStr = "CU";
				break;
			case TRUE_NORTH:
				orientStr = "TN";
				break;
			case COMPASS_HEADING:
				orientStr = "CH";
				break;
			default:
				orientStr = "";
				break;
		}
		
		final int MIN_FACTOR = 7;
		// Integer arithmetic truncates: a 100 px square view gives 200 / 7 = 28 px text.
		float textSize = 2 * Math.min(getWidth(), getHeight()) / MIN_FACTOR;
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(4);
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		// Right-aligned 2 px from the right edge, with the baseline one text height down so the
		// letters sit at the top.
		canvas.drawText(orientStr, getWidth() - 2, textSize, paint);
	}
}

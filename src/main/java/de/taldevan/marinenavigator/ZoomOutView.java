/*
 * Image view that draws its bitmap centred, with a bold, right-aligned chart count in the
 * top-right corner, coloured from the theme's translucent_text_color. setNumberOfCharts and
 * clearNumber both call invalidate, so a changed number is redrawn at once.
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

public class ZoomOutView
	extends androidx.appcompat.widget.AppCompatImageView
{

	private int color;

	private String number;

	public ZoomOutView(final Context context, final AttributeSet attrs)
	{

		super(context, attrs);
		this.number = "";
		loadColor(context);
	}

	private void loadColor(final Context context)
	{

		final TypedValue typedValue = new TypedValue();
		context.getTheme()
				.resolveAttribute(R.attr.translucent_text_color, typedValue, false);
		// With resolveRefs false, data is taken as the colour itself, so the attribute must hold a
		// colour value rather than a reference.
		color = typedValue.data;
	}

	public void clearNumber()
	{

		number = "";
		invalidate();
	}

	@Override
	public void onDraw(final Canvas canvas)
	{

		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		// The drawable must be a BitmapDrawable, or this cast fails.
		final Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
		canvas.drawBitmap(bitmap, (getWidth() - bitmap.getWidth()) / 2, (getHeight() - bitmap.getHeight()) / 2, paint);
		// Integer arithmetic: a 70 px side gives a text size of 20, and a 100 px side gives 28.
		final float textSize = Math.min(getWidth(), getHeight()) * 2 / 7;
		paint.setTextSize(textSize);
		paint.setColor(this.color);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(4);
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		// The baseline at textSize keeps the digits in the top band, right-aligned 5 px in from
		// the edge.
		canvas.drawText(number, getWidth() - 5, textSize, paint);
	}

	public void setNumberOfCharts(final int number)
	{

		this.number = String.valueOf(number);
		invalidate();
	}
}

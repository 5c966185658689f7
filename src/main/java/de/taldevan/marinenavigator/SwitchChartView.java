/*
 * Draws the chart-switch image button with a translucent red bar filled from the bottom to the
 * current progress, and an A or M letter for automatic or manual chart switching. setProgress
 * clamps the value and redraws, and onDraw looks up the ChartView in the host activity on every
 * draw to read its switch mode.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;

import de.taldevan.marinenavigator2serial.R;

public class SwitchChartView extends androidx.appcompat.widget.AppCompatImageView
{
	private SharedPreferences preferences;
	private Context context;
	private int textColor;
	/**
	 * -1 means no progress: the bar's top then lies at 1.01 times the height, below the bottom
	 * edge.
	 */
	private float progress = -1.f;
	
	public SwitchChartView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		loadSettings();
	}

	private void loadSettings()
	{
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		TypedValue outValue = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.translucent_text_color, outValue, false);
        textColor = outValue.data;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		ChartView chartView = (ChartView)((MarineNavigator)context).findViewById(R.id.chart_view);
		Paint paint = new Paint();
		paint.setColor(0x60ff0000);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(4);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		Bitmap b = ((BitmapDrawable)getDrawable()).getBitmap();
		// With progress 50 on a 200 px tall view the bar's top is at 100, so the lower half is
		// filled.
		canvas.drawRoundRect(new RectF(0, getHeight() * (1.f - progress / 100), getWidth(), getHeight()), getWidth() / 20, getHeight() / 20, paint);
		paint.setColor(Color.BLACK);
		canvas.drawBitmap(b, (getWidth() - b.getWidth()) / 2, (getHeight() - b.getHeight()) / 2, paint);
		// The letter is 2/7 of the smaller side, e.g. 20 px on a 70 px button, and sits
		// right-aligned in the top-right corner.
		int letterSize = Math.min(getWidth(), getHeight()) * 2 / 7;
		paint.setColor(textColor);
		paint.setTextSize(letterSize);
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		// The letter appears only while automatic chart switching is enabled in preferences, which
		// it is by default.
		if (preferences.getBoolean("auto_chart_switching", true))
			canvas.drawText(chartView.getSwitchMode() == ChartView.SwitchMode.AUTOMATIC ? "A" : "M", getWidth() - 2, letterSize, paint);
	}

	public void setProgress(float value)
	{
		// Values above 100 become 100 and any negative value becomes -1, the no-progress state.
		if (value > 100.f)
			progress = 100.f;
		else if (value < 0)
			progress = -1.f;
		else
			progress = value;
		invalidate();
	}
}

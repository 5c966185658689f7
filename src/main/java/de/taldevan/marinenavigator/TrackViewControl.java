/*
 * A vertical slider that selects a window of the track on a 0 to 10000 scale, held as offset and
 * length; TrackView reads both in onDraw to pick which points to draw. One finger drags the window
 * and two fingers pinch its length. Every change redraws this control and the track view, and
 * opMode tells TrackView when to show its time labels.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.taldevan.marinenavigator2serial.R;

public class TrackViewControl extends View {
	public enum OpMode { IDLE, MOVE, ZOOM };
	private float offset = 0;
	/**
	 * Starts at 1000; pinch zoom keeps it at 1000 or more and, where it can, within 10000 minus
	 * offset.
	 */
	private float length = 1000;
    private OpMode opMode = OpMode.IDLE;
	private 			Context 	context = null;

	public void setViewport(float offset, float length) {
		this.offset  = offset;
		this.length = length;
	}
	
    public TrackViewControl(Context context, AttributeSet attr)
    {
        super(context, attr);
        this.context = context;
    }

    public float getLength() {
		return length;
	}
    
    public float getOffset() {
		return offset;
	}
    
	public OpMode getOpMode()
	{
		return opMode;
	}
	
    public void onDraw(Canvas c)
    {
        super.onDraw(c);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);
        paint.setShadowLayer(2, 0, 0, 0xFF808080);
        paint.setColor(0xFF3465A4);
        RectF bgBound = new RectF(3, 3, getWidth() - 3, getHeight() - 3);
        // The window maps onto the view height: offset 2000 and length 1000 on a 500 px view give
        // a box from 100 to 150 px, inset by 8 px to 108 to 142.
        float top = offset / 10000 * getHeight();
        float bottom = top + length / 10000 * getHeight();
        RectF fgBound = new RectF(8, top + 8, getWidth() - 8, bottom - 8);
        c.drawRoundRect(bgBound, 5, 5, paint);
        
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x803465A4);
        paint.setShadowLayer(0, 0, 0, 0xFF808080);
        c.drawRoundRect(fgBound, 5, 5, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF3465A4);
        paint.setShadowLayer(2, 0, 0, 0xFF808080);
        c.drawRoundRect(fgBound, 5, 5, paint);
    }
    
    private float dragStartY;
    private float zoomSpread;
    
    public boolean onTouchEvent(MotionEvent event)
    {
        // Masking strips the pointer index, so second-finger down and up events match
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        switch (event.getAction() & 0xf) {
	        case MotionEvent.ACTION_DOWN:
	        	dragStartY = event.getY();
	        	opMode = OpMode.MOVE;
	        	invalidate();
	            ((MarineNavigator) context).findViewById(R.id.track_view).invalidate();
	            break;
	        case MotionEvent.ACTION_POINTER_UP:
	            opMode = OpMode.MOVE;
	            // With -1 the next move only records a new start point, so lifting one finger does
	            // not make the window jump.
	            dragStartY = -1;
	            break;
	        case MotionEvent.ACTION_POINTER_DOWN:
	            dragStartY = event.getY();
	            zoomSpread = Math.abs(event.getY(1) - event.getY(0));
	            // Zoom starts only when the fingers are more than 10 px apart vertically;
	            // otherwise the gesture stays a move.
	            if (zoomSpread > 10)
	            	opMode = OpMode.ZOOM;
	            break;
	        case MotionEvent.ACTION_UP:
	        	opMode = OpMode.IDLE;
	            invalidate();
	            ((MarineNavigator) context).findViewById(R.id.track_view).invalidate();
	            break;
            case MotionEvent.ACTION_MOVE:
                if (opMode == OpMode.ZOOM) {
                	float spread = Math.abs(event.getY(1) - event.getY(0));
                	// Finger spread becomes scale units: on a 1000 px view, spreading 50 px
                	// further adds 500 to length.
                	length  += 10000 * (spread - zoomSpread) / getHeight();
                	length = offset + length > 10000 ? 10000 - offset : length;
                	// The lower bound is applied last, so length stays at least 1000 even if
                	// offset plus length then passes 10000.
                	length = length < 1000 ? 1000 : length;
                	zoomSpread = spread;
                } else if (opMode == OpMode.MOVE) {
	                if (dragStartY > 0) {
	                	float y = event.getY();
	                	// Dragging down 25 px on a 500 px view adds 500 to offset, which is then
	                	// kept between 0 and 10000 minus length.
	                	offset += 10000 * (y - dragStartY) / getHeight();
	                	offset = offset > 10000 - length ? 10000 - length : offset;
	                	offset = offset < 0 ? 0 : offset;
	                }
                	dragStartY = event.getY();
                }
                invalidate();
                ((MarineNavigator) context).findViewById(R.id.track_view).invalidate();
                break;
        }
        return true;
    }
}

package ec.europa.eu.smartmonitor.glib;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Draws a Drawable starting from its bounding rectangle side.
 */

public class SemiEllipseDrawable extends Drawable
{
	public enum Direction
	{
		LEFT,
		RIGHT,
		TOP,
		BOTTOM
	}
	
	private Paint fillPaint;
	private Paint strokePaint;
	private RectF rectF;
	private Direction direction;
	private int halfMarginThickness;
	
	// ---------------------------------------------------------------
	public SemiEllipseDrawable(int fillColor, Direction direction, int marginThicknessPx, int marginColor)
	{
		this.direction = direction;
		this.fillPaint = new Paint();
		this.fillPaint.setColor(fillColor);
		this.fillPaint.setStyle(Paint.Style.FILL);
		this.strokePaint = new Paint();
		this.strokePaint.setColor(marginColor);
		this.strokePaint.setStyle(Paint.Style.STROKE);
		this.strokePaint.setAntiAlias(true);
		// The stroke width also sets the inset: a 5 px stroke gives 3 px, so the outer half of the
		// stroke stays inside the bounds.
		this.strokePaint.setStrokeWidth(marginThicknessPx);
		this.rectF = new RectF();
		// half the stroke width plus one pixel
		this.halfMarginThickness = (marginThicknessPx / 2) + 1;
	}
	
	// ---------------------------------------------------------------
	public void setColors(int fillColor, int marginColor)
	{
		this.fillPaint.setColor(fillColor);
		this.strokePaint.setColor(marginColor);
	}
	
	// ---------------------------------------------------------------
	@Override
	public void draw(Canvas canvas) 
	{
		canvas.save();
		final Rect bounds = getBounds();
		rectF.set(bounds);
		compactRectagleBeforDrawingInOrderToContainAlsoTheStroke(rectF);
		
		// the bounding rect is extended beyond the bounds on one side so that
		// "drawArc" draws only the half of the ellipse that falls inside
		if (direction == Direction.LEFT)
		{
			// After the inset, widening by the full bounds width puts the ellipse centre exactly
			// on the right edge, so the flat side sits on it.
			rectF.right += bounds.width();
			// drawArc angles run clockwise from three o'clock; 90 to 270 is the left half. Filling
			// without the centre closes it with the chord.
			drawArcWithFillAndStroke(canvas, rectF, 90.0f, 180.0f);
		}
		else if (direction == Direction.TOP)
		{
			rectF.bottom += bounds.height();
			drawArcWithFillAndStroke(canvas, rectF, -180.0f, 180.0f);
		}
		else if (direction == Direction.RIGHT)
		{
			rectF.left -= bounds.width();
			drawArcWithFillAndStroke(canvas, rectF, 270.0f, 180.0f);
		}
		else if (direction == Direction.BOTTOM)
		{
			rectF.top -= bounds.height();
			drawArcWithFillAndStroke(canvas, rectF, 0.0f, 180.0f);
		}
		
		canvas.restore();
	}
	
	// ---------------------------------------------------------------
	private void drawArcWithFillAndStroke(Canvas canvas, RectF area, float angle, float length)
	{
		canvas.drawArc(area, angle, length, false, fillPaint);
		canvas.drawArc(area, angle, length, false, strokePaint);
	}
	
	// ---------------------------------------------------------------
	/**
	 * Because we are using "stroke" we need to draw the drawable reduced in
	 * size to include also the stroke area
	 */
	// ---------------------------------------------------------------
	private void compactRectagleBeforDrawingInOrderToContainAlsoTheStroke(RectF rect)
	{
		// Changes the rectF field; draw passes that same object as rect.
		rectF.top += halfMarginThickness;
		rectF.bottom -= halfMarginThickness;
		rectF.left += halfMarginThickness;
		rectF.right -= halfMarginThickness;
	}

	@Override
	public void setAlpha(int alpha) 
	{
	}

	@Override
	public void setColorFilter(ColorFilter cf) 
	{
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.UNKNOWN;
	}

	// ---------------------------------------------------------------
	public boolean contains(float x, float y)
	{
		// Tests against the full ellipse of the last draw, including the half outside the bounds:
		// inside when normx² + normy² < 0.5².
		float ellw = rectF.width();
		float normx = ((x - rectF.left) / ellw) - 0.5f; // 0.5 goes to the ellipse center
		float ellh = rectF.height();
		float normy = ((y - rectF.top) / ellh) - 0.5f; // 0.5 goes to the ellipse center
		return (normx * normx + normy * normy) < 0.25;
	}
	
}

package ec.europa.eu.smartmonitor.glib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

/**
 * Speedometer gauge with moving arrow indicator.
 */
public class SpeedGauge extends ImageView {
	
	/**
	 * Value by which the zero/start/stop angle of the gauge
	 * will be larger/lesser than the one where the arrow pivot
	 * touches its axis.
	 */
	private final static int ADDITIONAL_DEGREES_TO_OFFSET_ANGLE = 4;
	
	/**
	 * The gauge image (image assigned as src)
	 */
	private Bitmap gauge;
	/**
	 * The arrow image for the speed reading
	 */
	private Bitmap arrow;
	/**
	 * Whole-view box for the lit gauge, and the scaled arrow box placed so its pivot lands on
	 * arrowPivotY. Both are set in onSizeChanged.
	 */
	private Rect gaugeDestRect;
	private Rect arrowDestRect;
	private int maxAcceptedSpeed = 1; // never allow 0 because it results in divide by zero later 
	
	/**
	 * The arrow's distance in (relative) pixels from the top of the view.
	 * For accuracy reasons it should be set at the height of the axis
	 * of rotation even though it doesn't appear on the image.
	 */
	private int arrowPivotY;
	/**
	 * A square of side 2 * arrowPivotY centred on the pivot. It bounds the arc of the clip sector.
	 */
	private RectF clipPathContainingRectangle;
	
	/**
	 * The absolute number of degrees that the maximum speed corresponds to starting from 180 degrees
	 * (horizontal, starting from the left).
	 */
	private int maxGaugeAngle;	
	/**
	 * Angles relative the horizontal axis (180/0)
	 */
	private int targetAngle = 0;
	/**
	 * The angle currently drawn, which the animator moves towards targetAngle. lastAnimationAngle
	 * is where the running animation began.
	 */
	private int animationAngle = 0;
	private int lastAnimationAngle;
	
	/**
	 * Starts as a no-op so setSpeed can query and cancel it before any animation has run.
	 */
	private ValueAnimator angleAnimator = ValueAnimator.ofInt(0, 0);
	/**
	 * Angle at which the gauge arrow is relative to the horizontal axis
	 */
	private int angleStartStopOffsetHorizontalAxis;
	
	private Path clipPath;
	
	public SpeedGauge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
		// onDraw must run, since it paints both the lit sector and the arrow.
		this.setWillNotDraw(false);
	}
	
	public SpeedGauge(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	
	public SpeedGauge(Context context) {
		this(context, null, 0);
	}
	
	private void init(AttributeSet attrs) {
		this.setAdjustViewBounds(true);
		// The background is the unlit gauge. Since super.onDraw is never called, the src bitmap is
		// painted only by onDraw, inside the clip sector.
		this.setBackgroundResource(R.drawable.gauge_off);
		this.setImageResource(R.drawable.gauge_on);
		
		// Both drawables must be bitmaps, or these casts throw.
		gauge = ((BitmapDrawable) this.getDrawable()).getBitmap();
		arrow = ((BitmapDrawable) getResources().getDrawable(R.drawable.gauge_arrow)).getBitmap();
		
		clipPath = new Path();
		
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null); //Enable drawPath()  
	}
	
	public synchronized void setSpeed(int speedUnits) {
		if (angleAnimator.isStarted()) {
			angleAnimator.cancel();
		}
		
		// Linear map: with maxGaugeAngle 248 and max speed 100, speed 50 becomes 124. Before the
		// first onSizeChanged, maxGaugeAngle is 0, so every speed maps to 0.
		final int equivalentAngle = (int) ((float) speedUnits * maxGaugeAngle / maxAcceptedSpeed);
		
		// Animate from wherever the arrow is now. Mid-animation, that is the cancelled animator's
		// last value.
		lastAnimationAngle = animationAngle;
		if (equivalentAngle > maxGaugeAngle) {
			targetAngle = maxGaugeAngle;
		} else {
			targetAngle = equivalentAngle;
		}
		Log.i("SG", "S : " + speedUnits + ", T: " + targetAngle);
		
		startLevelChangedAnimation();
	}
	
	public synchronized void setMaxSpeed(int newMaxSpeedUnits) {
		if (newMaxSpeedUnits > maxAcceptedSpeed) {
			if (angleAnimator.isStarted()) {
				angleAnimator.cancel();
			}
			// Rescale the target angle so the arrow ends at the same speed: angle 124 at max 100
			// becomes 62 at max 200. It moves there from where it is drawn now. Smaller or equal
			// maxima are ignored, so maxAcceptedSpeed never drops below 1.
			targetAngle = (int) ((float) maxAcceptedSpeed * targetAngle / newMaxSpeedUnits);
			lastAnimationAngle = animationAngle;
			startLevelChangedAnimation();
			maxAcceptedSpeed = newMaxSpeedUnits;
		}
	}
	
	private void startLevelChangedAnimation() {
		// No animator is built when nothing moves.
		if (lastAnimationAngle != targetAngle) {
			angleAnimator = ValueAnimator.ofInt(lastAnimationAngle, targetAngle);
			angleAnimator.setStartDelay(0);
			angleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					animationAngle = (Integer) animation.getAnimatedValue();
					if (animationAngle > maxGaugeAngle) {
						animationAngle = maxGaugeAngle;
					} 
					invalidate();
				}
			});
			// 30 ms per degree of sweep
			int angleSweep = Math.abs(targetAngle - lastAnimationAngle);
			// A 90 degree sweep takes 2.7 s.
			angleAnimator.setDuration(angleSweep * 30);
			angleAnimator.start();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Angle 0 points the arrow offset degrees below the left horizontal, and maxGaugeAngle the
		// same amount below the right. Canvas rotation is clockwise from the arrow's upright
		// image.
		int arrowAngle = animationAngle - this.angleStartStopOffsetHorizontalAxis - 90; // substract 90 from angle 
		
		//clip the lit gauge to the sector swept by the arrow
		clipPath.reset();
		clipPath.moveTo(this.getWidth()/2, arrowPivotY);
		// The arc starts straight down (90) and sweeps clockwise to the arrow; moveTo and close
		// make it a wedge from the pivot. At angle 0 with offset 34, the sweep is 56 degrees.
		clipPath.arcTo(clipPathContainingRectangle, 90, arrowAngle + 180);
		clipPath.close();
		
		canvas.save();
		canvas.clipPath(clipPath);
		canvas.drawBitmap(gauge, null, gaugeDestRect, null);
		
		canvas.restore();
		canvas.rotate(arrowAngle, this.getWidth()/2, arrowPivotY);
		canvas.drawBitmap(arrow, null, arrowDestRect, null);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Both specs become upper bounds, so with adjustViewBounds the view can shrink to the
		// image's aspect ratio rather than fill an exact size.
		super.onMeasure(MeasureSpec.makeMeasureSpec(wSize, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(hSize, MeasureSpec.AT_MOST));
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// computer scale factor of image compared to source
		float imgScaleFactor = (float) w / gauge.getWidth();
		gaugeDestRect = new Rect(0, 0, w, h);
		
		// scale arrow to match the gauge scale factor
		int arrowScaledWidth = (int) (arrow.getWidth() * imgScaleFactor);
		int arrowScaledHeight = (int) (arrow.getHeight() * imgScaleFactor);
		int arrowLeftPos = (w - arrowScaledWidth) / 2;
		
		TypedValue typedValue = new TypedValue();
		getResources().getValue(R.dimen.speed_gauge_arrow_pivot_y_offset_relative_to_gauge, typedValue, true);
		// Pivot height as a fraction of the gauge bitmap, later scaled by the same width-based
		// factor as the image.
		int arrowPivotYRelativeToGaugeBitmap = (int)(gauge.getHeight() * typedValue.getFloat());
		
		getResources().getValue(R.dimen.speed_gauge_arrow_pivot_y_offset_relative_to_self, typedValue, true);
		float arrowPivotYRelativeToSelf = (int)(arrow.getHeight() * typedValue.getFloat());

		arrowPivotY = (int) (arrowPivotYRelativeToGaugeBitmap * imgScaleFactor);
		
		// Raise the arrow by its own scaled pivot offset so that point sits on the pivot. For
		// example, 180 source pixels at scale 0.5 with pivot 300 gives top 210.
		int arrowTopPos =  arrowPivotY - (int)(imgScaleFactor * arrowPivotYRelativeToSelf);
		
		arrowDestRect = new Rect(arrowLeftPos, arrowTopPos, arrowLeftPos + arrowScaledWidth, arrowTopPos + arrowScaledHeight);
		
		//square centered on the arrow pivot with the pivot height as radius
		clipPathContainingRectangle = new RectF(w/2 - arrowPivotY, 0, w/2 + arrowPivotY, arrowPivotY*2);
		
		//calculate angle of gauge relative the horizontal axis (not 180/0) when arrow reaches the horizontal axis
		angleStartStopOffsetHorizontalAxis = (int) (Math.asin((double)(h - arrowPivotY)/arrowPivotY) * 180 / Math.PI) + ADDITIONAL_DEGREES_TO_OFFSET_ANGLE;
		//max gauge angle is the angle at which the max speed corresponds to relative the horizontal axis (180/0)
		maxGaugeAngle = 2 * angleStartStopOffsetHorizontalAxis + 180;
	}
}

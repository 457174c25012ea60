package ec.europa.eu.smartmonitor.glib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws level out of maxLevel as a row of bars, animating between levels; maxLevel must be
 * non-zero before any draw or level change.
 */
public class PowerLevelBar extends View
{
	
	private int level;
	private int maxLevel;
	private Paint fullBarPaint;
	private Paint emptyBarPaint;
	private int barNumber;
	private int barWidth;
	// this is used to center everything horizontally inside the view
	private int pixelsOffsetHorizontal;

	private int animationLevel;
	
	private int lastLevel;
	
	private Configuration config;
	
	/**
	 * Starts as a dummy animator so setLevel can call isStarted() before any animation has run.
	 */
	private ValueAnimator levelAnimator = ValueAnimator.ofInt(0, 0);
	
	
	// ---------------------------------------------------------------
	public PowerLevelBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize(context, attrs, defStyle);
	}

	// ---------------------------------------------------------------	
	public PowerLevelBar(Context context) 
	{
		this(context, null, 0);
	}

	// ---------------------------------------------------------------
	public PowerLevelBar(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	// ---------------------------------------------------------------
	private void initialize(Context context, AttributeSet attrs, int progressBarStyle)
	{
		// Building Configuration calls setMaxLevel while config is still null; that works only
		// because level and lastLevel are both 0 then, so no animation starts.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.PowerLevelBar, progressBarStyle, 0);
		config = new Configuration(context, attributes);
		attributes.recycle();

		// Makes sure onDraw runs for this view.
		setWillNotDraw(false);
		
		fullBarPaint = new Paint();
		fullBarPaint.setStyle(Paint.Style.FILL);
		fullBarPaint.setColor(config.fullColor);
		
		emptyBarPaint = new Paint();
		emptyBarPaint.setStyle(Paint.Style.FILL);
		emptyBarPaint.setColor(config.emptyColor);
	}
	
	// ---------------------------------------------------------------
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (config.drawMode == Configuration.DRAW_MODE_FIXED_BARS_WIDTH)  {
		    // Example: width 200, bar 20, spacing 5: (200+5)/(20+5) = 8 bars using 195 px, so the
		    // offset is 2.
		    barWidth = config.drawModeFixedBarsWidthPixels;
		    // the bar number is computed by the max width given
		    barNumber = (getMeasuredWidth() + config.spacingBetweenBars) / (barWidth + config.spacingBetweenBars);
		    pixelsOffsetHorizontal = getMeasuredWidth() - (barNumber * config.drawModeFixedBarsWidthPixels + (barNumber - 1) * config.spacingBetweenBars);
		    pixelsOffsetHorizontal /= 2;
		} else if (config.drawMode == Configuration.DRAW_MODE_FIXED_BARS_NUMBER) {
		    barNumber = config.drawModeFixedBarsNumber;
		    // Example: width 200, 30 bars, spacing 5: (200-145)/30 = 1 px per bar, using 175 px,
		    // offset 12. Large spacing can make the width zero or negative.
		    barWidth = (getMeasuredWidth() - ((barNumber - 1) * config.spacingBetweenBars)) / barNumber;		  
		    // we compute the offset
		    pixelsOffsetHorizontal = getMeasuredWidth() - (barNumber * barWidth + (barNumber - 1) * config.spacingBetweenBars);
		    pixelsOffsetHorizontal /= 2;
		}
	}
	
	// ---------------------------------------------------------------
	public synchronized int getLevel()
	{
		return level;
	}
	
	// ---------------------------------------------------------------
	public synchronized void setLevel(int newLevel)
	{
		if (levelAnimator.isStarted())
			levelAnimator.cancel();
		// The new animation starts from the level being drawn now, not from the previous target.
		lastLevel = animationLevel;
		// Only the top is clamped; negative levels pass through.
		if (newLevel > maxLevel)
			level = maxLevel;
		else
			level = newLevel;
		startLevelChangedAnimation();
	}
	
	// ---------------------------------------------------------------
	/**
	 * Use this *after* having completely configured the progress bar with colors,
	 * width etc.
	 */
	public synchronized void setMaxLevel(int newMaxLevel)
	{
		if (levelAnimator.isStarted())
			levelAnimator.cancel();
		// Rescales the drawn level to the new scale, e.g. 50 of 100 becomes 100 of 200, so the bar
		// does not jump.
		if (maxLevel > 0)
			lastLevel = (animationLevel * newMaxLevel) / maxLevel;
		else
			lastLevel = 0;
		animationLevel = lastLevel;
		if (level > newMaxLevel)
			level = newMaxLevel;
		maxLevel = newMaxLevel;
		// repaint (if needed)
		startLevelChangedAnimation();
	}
	
	// ---------------------------------------------------------------
	public int getMaxLevel()
	{
		return maxLevel;
	}
	
	// ---------------------------------------------------------------
	private void startLevelChangedAnimation()
	{
		// Nothing changes: no animation and no redraw.
		if (lastLevel == level)
			return;
		
		levelAnimator = ValueAnimator.ofInt(lastLevel, level);
		levelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() 
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animator)
			{
				// this is the value to be used to draw the bars
				animationLevel = (Integer)animator.getAnimatedValue();
				// because of roundings, animationLevel may exceed maxLevel,
				// so it is clamped to maxLevel.
				if (animationLevel > maxLevel)
					animationLevel = maxLevel;
				// repaint
				invalidate();
			}
		});
		// we have to compute how many bars change in order to
		// compute the duration
		int barsChanged = (Math.abs(level - lastLevel) * barNumber) / maxLevel;
		// Example: 20 to 80 with 30 bars and max 100: 60*30/100 = 18 bars, 18*50 = 900 ms. Under
		// one bar of change gives 0 ms, an immediate jump.
		levelAnimator.setDuration(barsChanged * config.levelAnimDurationPerBarMs);
		levelAnimator.start();
	}
	
	// ---------------------------------------------------------------
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int currentHorizOffset = pixelsOffsetHorizontal;
		// The bar number we have to paint with fullBarPaint (pay attention
		// to use animationLevel and not level)
		int lastFilledBar = (animationLevel * barNumber) / maxLevel;
		// Example: animationLevel 45, 30 bars, max 100: 45*30/100 = 13 full bars, the rest empty.
		for (int b = 0; b < barNumber; b++)
		{
			Paint paint;
			if (b >= lastFilledBar)
				paint = emptyBarPaint;
			else
				paint = fullBarPaint;
			canvas.drawRect(currentHorizOffset, 0, currentHorizOffset + barWidth, getHeight(), paint);
			currentHorizOffset += barWidth + config.spacingBetweenBars;
		}
	}
	
	
	// ---------------------------------------------------------------
	private class Configuration
	{
		private static final int ATTR_DEF_DRAW_MODE_FIXED_BARS_WIDTH = 20;  // pixels
		private static final int ATTR_DEF_DRAW_MODE_FIXED_BARS_NUMBER = 30;
		private static final int ATTR_DEF_SPACING_BETWEEN_BARS = 5;
		private static final int ATTR_DEF_FULL_COLOR = 0xFF0000FF;
		private static final int ATTR_DEF_EMPTY_COLOR = Color.GRAY;
		private static final int ATTR_DEF_LEVEL_ANIMATION_DURATION_PER_BAR_MS = 50; // multiplied by the number of changed bars
		/**
		 * Default draw mode 1 is DRAW_MODE_FIXED_BARS_NUMBER.
		 */
		private static final int ATTR_DEF_DRAW_MODE = Configuration.DRAW_MODE_FIXED_BARS_NUMBER;
		private static final int ATTR_DEF_MAX_LEVEL = 100;
		private static final int DRAW_MODE_FIXED_BARS_WIDTH = 2;
		private static final int DRAW_MODE_FIXED_BARS_NUMBER = 1;		
		/*
		 * Acceptable values for drawing mode:
		 * DRAW_MODE_FIXED_BARS_WIDTH - the view will draw bars with the fixed width set in configuration
		 * 								and will increase the number of bars only depending on the available area
		 * DRAW_MODE_FIXED_BARS_NUMBER - the view will draw bars with a width computed so that the number of bars
		 * 								is fixed and set by configuration
		 */
		private int drawMode = ATTR_DEF_DRAW_MODE;
		private int drawModeFixedBarsNumber = ATTR_DEF_DRAW_MODE_FIXED_BARS_NUMBER;
		private int drawModeFixedBarsWidthPixels = ATTR_DEF_DRAW_MODE_FIXED_BARS_WIDTH;		
		private int spacingBetweenBars = ATTR_DEF_SPACING_BETWEEN_BARS;
		private int fullColor = ATTR_DEF_FULL_COLOR;
		private int emptyColor = ATTR_DEF_EMPTY_COLOR;
		private int levelAnimDurationPerBarMs = ATTR_DEF_LEVEL_ANIMATION_DURATION_PER_BAR_MS;


		// ---------------------------------------------------------------
		public Configuration(Context context, TypedArray attributes) throws IllegalArgumentException
		{
			super();
			if (attributes == null)
				return;

			this.drawMode = attributes.getInt(R.styleable.PowerLevelBar_drawMode, ATTR_DEF_DRAW_MODE);
			this.drawModeFixedBarsWidthPixels = attributes.getDimensionPixelSize(R.styleable.PowerLevelBar_drawModeMustFitBarsWidth, ATTR_DEF_DRAW_MODE_FIXED_BARS_WIDTH);
			this.drawModeFixedBarsNumber = attributes.getInteger(R.styleable.PowerLevelBar_drawModeFixedBarsNumber, ATTR_DEF_DRAW_MODE_FIXED_BARS_NUMBER);
			// Read as a plain integer, not a dimension, so the spacing is raw pixels with no
			// density scaling.
			this.spacingBetweenBars = attributes.getInteger(R.styleable.PowerLevelBar_spacingBetweenBars, ATTR_DEF_SPACING_BETWEEN_BARS);
			this.fullColor = attributes.getInteger(R.styleable.PowerLevelBar_barfullColor, ATTR_DEF_FULL_COLOR);
			this.emptyColor = attributes.getInteger(R.styleable.PowerLevelBar_baremptyColor, ATTR_DEF_EMPTY_COLOR);
			this.levelAnimDurationPerBarMs = attributes.getInteger(R.styleable.PowerLevelBar_progressAnimDurationPerBar, ATTR_DEF_LEVEL_ANIMATION_DURATION_PER_BAR_MS);

			// once the other configuration values are read, we can set
			// the max level
			int maxLevel = attributes.getInteger(R.styleable.PowerLevelBar_maxProgress, ATTR_DEF_MAX_LEVEL);
			// Runs before config is assigned in initialize; see the note there.
			PowerLevelBar.this.setMaxLevel(maxLevel);

			validate();
		}
		
		// ---------------------------------------------------------------
		private void validate() throws IllegalArgumentException
		{
			// An unknown mode throws from the constructor, so inflating the view fails.
			if (drawMode != DRAW_MODE_FIXED_BARS_WIDTH && drawMode != DRAW_MODE_FIXED_BARS_NUMBER)
				throw new IllegalArgumentException("unknown drawMode " + drawMode);
		}
	}

}

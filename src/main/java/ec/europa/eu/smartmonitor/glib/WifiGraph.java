package ec.europa.eu.smartmonitor.glib;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Custom GUI component for displaying a series of concentric ellipserectangles
 * over an axis-graph. 
 */
public class WifiGraph extends ViewGroup {

	/**
	 * Color configuration key for free WiFi entries.
	 */
	public final static String CC_FREE_WIFI = "cc_free";
	/**
	 * Color configuration key for secured WiFi entries.
	 */
	public final static String CC_SECURED_WIFI = "cc_sec";

	public interface OnClickedEntryListener {
		/**
		 * Called when the entry was clicked. If null is passed, then the click
		 * occurred on the entire view.
		 * 
		 * @param ssids
		 */
		public void onEntryClicked(List<String> ssids);
	}

	/**
	 * The local configuration object.
	 */
	private Configuration config;

	/**
	 * The paint used for the axis numbers.
	 */
	private Paint graphTextPaint;

	/**
	 * The global paint for setting the border/margin/lines color.
	 */
	private Paint marginLinesPaint;

	private Paint verticalLinesPaint;

	private Paint channelMarkingPaint;

	/**
	 * The number of pixels needed for numbers of the horizontal axis
	 */
	private int pixelsOffsetBecauseOfTextForHorizontalAxis;

	/**
	 * The number of pixels needed for numbers of the vertical axis.
	 */
	private int pixelsOffsetBecauseOfTextForVerticalAxis;

	/**
	 * Number of pixels to use for cell units for channel.
	 */
	private float pixelsPerChannelsStep;

	/**
	 * Number of pixels per cell for power.
	 */
	private int pixelsPerPowerStep;

	/**
	 * Pre-created paths for drawing the vertical lines of the net.
	 */
	private Path verticalLines = new Path();

	/**
	 * Runtime information about the displayed channels.
	 */
	private ArrayList<TextDrawUnit> textUnitsChannels;

	/**
	 * Runtime information about the displayed powers.
	 */
	private ArrayList<TextDrawUnit> textUnitsPower = new ArrayList<TextDrawUnit>(
			16);

	/**
	 * Global storage of the entries, keyed by bssid.
	 */
	private final Map<String, WifiEntry> wifiEntries = new HashMap<String, WifiEntry>();

	private HashMap<String, Map<String, Integer>> colorConfiguration = new HashMap<String, Map<String, Integer>>();

	private ImageView smallerBackground;

	private float lastCickedPositionX;
	private float lastClickedPositionY;

	private OnClickedEntryListener clickEntryListener;

	public int getMaxPower() {
		return config.powerMax;
	}

	public int getMinPower() {
		return config.powerMin;
	}

	/**
	 * Class constructor. Reads the XML attributes configuration.
	 * 
	 * @param context
	 *            the current Context
	 * @param attrs
	 *            attribute list
	 * @param defStyle
	 *            the default style
	 */
	public WifiGraph(Context context, AttributeSet attrs, int defStyle)
			throws IllegalArgumentException {
		super(context, attrs, defStyle);
		this.initialize(context, attrs, defStyle);
		this.textUnitsChannels = new ArrayList<WifiGraph.TextDrawUnit>(16);
	}

	public WifiGraph(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Initializes the global paints used and defines all configuration. This is
	 * done just once per object, at the constructor.
	 * 
	 * @param context
	 *            the current View context
	 * @param attrs
	 *            the set of attributes
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initialize(Context context, AttributeSet attrs, int defStyle) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.WifiGraph, defStyle, 0);

		this.config = new Configuration(context, typedArray);
		typedArray.recycle();

		// A ViewGroup skips its own drawing by default; this flag turns drawing back on.
		this.setWillNotDraw(false);

		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// onClick receives no coordinates, so the touch position is stored here for
				// clickOccuredAt to read when the click fires.
				WifiGraph.this.lastCickedPositionX = event.getX();
				WifiGraph.this.lastClickedPositionY = event.getY();
				
				return false; //make sure we do not consume and alter the onTouch behavior of the views inside us
			}
		});
		
		this.setFullMode(this.config.fullMode);

		this.initPaints();
		
	}

	@Override
	public void setBackgroundResource(int resid) {
		// Instead of setting the view background, this adds the image as a centred child view and
		// replaces any previous one. Children added afterwards draw above it.
		if(smallerBackground != null) {
			this.removeView(smallerBackground);
		}
		
		smallerBackground = new ImageView(this.getContext());
		Drawable drw = this.getResources().getDrawable(resid);
		smallerBackground.setImageDrawable(drw);
		smallerBackground.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		this.addView(smallerBackground, new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Helper method for creating the global drawing paints.
	 */
	private void initPaints() {

		this.graphTextPaint = new Paint();
		this.graphTextPaint.setColor(this.config.graphTextColor);
		this.graphTextPaint.setTextSize(this.config.graphTextSizePixels);

		this.marginLinesPaint = new Paint();
		this.marginLinesPaint.setColor(this.config.graphLinesColor);
		this.marginLinesPaint.setStyle(Paint.Style.STROKE);
		this.marginLinesPaint.setStrokeWidth(this.config.graphLinesWidthPixels);

		this.verticalLinesPaint = new Paint();
		this.verticalLinesPaint.setColor(this.config.graphLinesColor);
		this.verticalLinesPaint.setStyle(Paint.Style.STROKE);
		this.verticalLinesPaint
				.setPathEffect(new DashPathEffect(
						new float[] {
								this.config.graphVerticalDashedLineStrokeLengthPixels,
								this.config.graphVerticalDashedLineGapLengthPixels },
						0));
		this.verticalLinesPaint
				.setStrokeWidth(this.config.graphLinesWidthPixels);

		this.channelMarkingPaint = new Paint();
		this.channelMarkingPaint.setColor(this.config.graphLinesColor);
		this.channelMarkingPaint.setStyle(Paint.Style.STROKE);
		this.channelMarkingPaint
				.setStrokeWidth(this.config.channelMarkingsThicknessPx);
	}

	public void setOnEntryClickedListener(OnClickedEntryListener oncl) {
		this.clickEntryListener = oncl;
	}

	private OnClickListener clickOnEntities = new OnClickListener() {
		@Override
		public void onClick(View v) {
			clickOccuredAt(lastCickedPositionX, lastClickedPositionY);
		}
	};

	private OnClickListener clickOnEntireView = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (WifiGraph.this.clickEntryListener != null) {
				WifiGraph.this.clickEntryListener.onEntryClicked(null);
			}
		}
	};

	/**
	 * Hit-tests every child against the last recorded touch point. A child's index is its z-order:
	 * children added later draw on top. Results are sorted so the topmost entry comes first in the
	 * list passed to the listener.
	 */
	synchronized private void clickOccuredAt(float x, float y) {
		ArrayList<WifiEntry> clickedEntries = new ArrayList<WifiEntry>();
		Rect currentViewBounds = new Rect();

		{
			int totalEntries = this.getChildCount();
			for (int indexEntities = 0; indexEntities < totalEntries; ++indexEntities) {
				View v = this.getChildAt(indexEntities);
				v.getHitRect(currentViewBounds);
				if (currentViewBounds.contains((int) x, (int) y)) {
					if (this.config.hasToAproximateEllipsesWithRectanglesWhenComputingTouch) {
						// classical Android computation (not using views x,y
						// offset)
						Object tag = v.getTag();
						if (tag != null)
						{
							if (tag instanceof WifiEntry) {
								WifiEntry currentWifiEntry = (WifiEntry) tag;
								currentWifiEntry.zOrder = indexEntities;
								clickedEntries.add(currentWifiEntry);
							}
						}
					} else {
						// take into account the ellipse is rotated and that the
						// zOrder is from max radius to lowest radius.
						Drawable d = v.getBackground();
						if (d != null) {
							if (d instanceof SemiEllipseDrawable) {
								SemiEllipseDrawable dr = (SemiEllipseDrawable) d;
								// TODO: check if relative x,y is OK

								if (dr.contains(x - (float) v.getLeft(), y
										- (float) v.getTop())) {
									WifiEntry currentWifiEntry = (WifiEntry) v
											.getTag();
									currentWifiEntry.zOrder = indexEntities;
									clickedEntries.add(currentWifiEntry);
								}
							} else {
								// title case
								Object tag = v.getTag();
								if (tag != null)
								{
									if (tag instanceof WifiEntry) {
										WifiEntry currentWifiEntry = (WifiEntry) tag;
										// The ellipse and its title share one WifiEntry tag. The
										// ellipse is added first and is visited first, so this
										// overwrites zOrder with the title's higher index. The
										// contains check keeps the entry from being listed twice.
										currentWifiEntry.zOrder = indexEntities;

										WifiEntry en = (WifiEntry) v.getTag();
										if (!clickedEntries.contains(en)) {
											clickedEntries.add(en);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		if (clickedEntries.size() > 0) {
			Collections.sort(clickedEntries, new Comparator<WifiEntry>() {

				@Override
				public int compare(WifiEntry lhs, WifiEntry rhs) {
					// Sorts by descending zOrder, so an entry at index 5 comes before one at index
					// 2. The subtraction cannot overflow because indices are small and
					// non-negative.
					return -(lhs.zOrder - rhs.zOrder);
				}
			});

			ArrayList<String> ssidForClickedEntries = new ArrayList<String>(
					clickedEntries.size());
			for (WifiEntry we : clickedEntries) {
				ssidForClickedEntries.add(we.ssid);
			}

			if (this.clickEntryListener != null) {
				this.clickEntryListener.onEntryClicked(ssidForClickedEntries);
			}

		}
	}

	public void selectEntryWithBSSID(String bssid) {
		WifiEntry entryWithSearchedSsid = this.wifiEntries.get(bssid);
		if (entryWithSearchedSsid != null) {
			Map<String, Integer> colorConfig = this.colorConfiguration
					.get(entryWithSearchedSsid.colorConfigurationKey);

			((SemiEllipseDrawable) entryWithSearchedSsid.ellipseEntity
					.getBackground()).setColors(
					colorConfig.get(COLOR_ENTITY_SELECT_FILL),
					colorConfig.get(COLOR_ENTITY_SELECT_MARGIN));
			entryWithSearchedSsid.ellipseEntity.invalidate();
			this.textifyAndPositionTitle(entryWithSearchedSsid,
					entryWithSearchedSsid.titleEntity,
					entryWithSearchedSsid.ellipseEntity, false);
		}
	}

	public void clearSelectionForEntryWithBSSID(String bssid) {
		WifiEntry entryWithSearchedSsid = this.wifiEntries.get(bssid);
		if (entryWithSearchedSsid != null) {
			Map<String, Integer> colorConfig = this.colorConfiguration
					.get(entryWithSearchedSsid.colorConfigurationKey);

			((SemiEllipseDrawable) entryWithSearchedSsid.ellipseEntity
					.getBackground()).setColors(
					colorConfig.get(COLOR_ENTITY_FILL),
					colorConfig.get(COLOR_ENTITY_MARGIN));
			entryWithSearchedSsid.ellipseEntity.invalidate();
			this.textifyAndPositionTitle(entryWithSearchedSsid,
					entryWithSearchedSsid.titleEntity,
					entryWithSearchedSsid.ellipseEntity);
		}
	}

	/**
	 * Clears <b>all</b> entries' selection.
	 */
	public void clearAllSelections() {

		// The map keys are bssids, which clearSelectionForEntryWithBSSID uses as its lookup key.
		for (Map.Entry<String, WifiEntry> entry : this.wifiEntries.entrySet()) {
			this.clearSelectionForEntryWithBSSID(entry.getKey());
		}
	}

	/**
	 * Measure the heights, widths, and off-view positions of the cells.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// initialize off-drawn view cell positions, margins, etc
		// take into account the text in/out arrangement
		int textHeight = (int) this.graphTextPaint.getTextSize();

		// Reserves room for two-digit labels. The top band holds one text line and the left band
		// holds the width of "88", each plus extra spacing.
		if (this.config.fullMode) {
			this.pixelsOffsetBecauseOfTextForHorizontalAxis = this.config.graphTextExtraSpacingPixels
					+ textHeight;
			// the digits have equal width, use '8' to take the dimension
			int maxTextWidth = (int) this.graphTextPaint.measureText("88");
			this.pixelsOffsetBecauseOfTextForVerticalAxis = this.config.graphTextExtraSpacingPixels
					+ maxTextWidth;
		} else {
			this.pixelsOffsetBecauseOfTextForHorizontalAxis = 0;
			this.pixelsOffsetBecauseOfTextForVerticalAxis = 0;
		}


		 // N channels span N - 1 gaps, so the divisor is the channel range itself. For channels
		 // 0..10, a height of 500 and a 30 px offset, that gives 470 / 10 = 47 px. validate()
		 // guarantees min < max, so the divisor is at least 1.
		 int totalChannelSteps = this.config.channelMaxNumber -
		 this.config.channelMinNumber +1;
		 this.pixelsPerChannelsStep = (float) (this.getHeight() -
		 this.pixelsOffsetBecauseOfTextForHorizontalAxis) /
		 (totalChannelSteps-1);

		// Integer math. Defaults 20..100 step 10 give 9 labels and 8 gaps. A width of 400 with a
		// 40 px offset gives 360 / 8 = 45 px; any remainder is left unused at the right.
		int totalPowerSteps = (this.config.powerMax - this.config.powerMin)
				/ this.config.powerStep + 1;
		this.pixelsPerPowerStep = (this.getWidth() - this.pixelsOffsetBecauseOfTextForVerticalAxis)
				/ (totalPowerSteps-1);

		this.textUnitsPower.clear();
		int currentPowerValue = this.config.powerMin;
		int posx = this.pixelsOffsetBecauseOfTextForVerticalAxis;
		// Power labels are centred vertically within the top text band.
		int posy = this.pixelsOffsetBecauseOfTextForHorizontalAxis / 2;
		for (int i = 0; i < totalPowerSteps; i++) {
			this.textUnitsPower.add(new TextDrawUnit(posx, posy, ""
					+ currentPowerValue, this.graphTextPaint, this.getWidth(),
					this.getHeight()));
			posx += this.pixelsPerPowerStep;
			currentPowerValue += this.config.powerStep;
		}

		this.measureAndPositionSmallBackground();
	}

	private void measureAndPositionSmallBackground() {
		// When no background image was set, smallerBackground is null and the resulting exception
		// is swallowed, leaving nothing to lay out.
		try {
			// this is only for the ImageView

			int smallestDimensionOfWifiGraph = 0;
			if (this.getHeight() > this.getWidth()) {
				smallestDimensionOfWifiGraph = this.getWidth();
			} else {
				smallestDimensionOfWifiGraph = this.getHeight();
			}

			// compute new size for imageview
			int smallBkgComputedHeight = 0, smallBkgComputedWidth = 0;

			Drawable bkg = smallerBackground.getDrawable();

			// compute width and height
			if (bkg.getIntrinsicHeight() > bkg.getIntrinsicWidth()) {
				// The image's longer side is scaled to a percentage of the view's shorter side,
				// and the aspect ratio is kept. At 50% with a shorter side of 400 and a 100x200
				// image, the result is 100 px wide by 200 px high, then centred.
				smallBkgComputedHeight = (this.config.percentSmallBackground
						* smallestDimensionOfWifiGraph / 100);
				smallBkgComputedWidth = bkg.getIntrinsicWidth()
						* smallBkgComputedHeight / bkg.getIntrinsicHeight();
			} else {
				smallBkgComputedWidth = (this.config.percentSmallBackground
						* smallestDimensionOfWifiGraph / 100);
				smallBkgComputedHeight = bkg.getIntrinsicHeight()
						* smallBkgComputedWidth / bkg.getIntrinsicWidth();
			}

			int smallBkgComputedLeft = (this.getWidth() - smallBkgComputedWidth) / 2;
			int smallBkgComputedTop = (this.getHeight() - smallBkgComputedHeight) / 2;
			smallerBackground.layout(smallBkgComputedLeft,
					smallBkgComputedTop, smallBkgComputedLeft
							+ smallBkgComputedWidth, smallBkgComputedTop
							+ smallBkgComputedHeight);
		} catch (Exception ex) {
			// no small background set
		}
	}

	/**
	 * Dispatches all drawing, aside from the background.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Grid and axis numbers are drawn before the clip so they can occupy the text bands.
		// Children are clipped to the plot area. The margin is drawn after the children so the
		// border stays on top of them.
		canvas.save(); // 1st save
		if (this.config.fullMode) {
			this.drawVerticalPowerLines(canvas); // this is 2D nets drawing
			this.drawNumbers(canvas);
		} else {
			this.drawChannelMarkings(canvas);
		}

		// clip canvas
		canvas.clipRect(pixelsOffsetBecauseOfTextForVerticalAxis,
				pixelsOffsetBecauseOfTextForHorizontalAxis, getWidth(),
				getHeight());

		super.dispatchDraw(canvas);
		if (this.config.fullMode) {
			this.drawMargin(canvas);
		}
		canvas.restore(); // 1st restore
	}

	/**
	 * Renders the channel markings on the left margin of the view.
	 * 
	 * @param canvas
	 */
	private void drawChannelMarkings(Canvas canvas) {
		// pixelsPerChannelsStep stays 0 until the first onSizeChanged, so nothing is drawn before
		// then.
		if (pixelsPerChannelsStep != 0) {
			int totalChannelSteps = this.config.channelMaxNumber
					- this.config.channelMinNumber + 1;

			float verticalPosition = 0;

			for (int i = 0; i < totalChannelSteps; i++) {
				canvas.drawLine(this.pixelsOffsetBecauseOfTextForVerticalAxis,
						verticalPosition, this.config.channelMarkingsLengthPx,
						verticalPosition, this.channelMarkingPaint);
				float spacing = this.pixelsPerChannelsStep;
				float minNeededSpacing = this.config.channelMarkingsThicknessPx * 2;
				// Merges channel steps until marks are at least twice their thickness apart,
				// advancing i for each skipped channel. With a 3 px step and 2 px thickness, the
				// spacing becomes 6 and every second channel gets a mark.
				while (spacing < minNeededSpacing) {
					spacing += this.pixelsPerChannelsStep;
					i++; // also inc for loop
				}
				verticalPosition += spacing;
			}
		}
	}

	/**
	 * Draw the numbers of the axis. If the unit text wishes to be drawn out of
	 * the view, it will be displaced inside the view.
	 * 
	 * @param canvas
	 */

	private void drawNumbers(Canvas canvas) {
		for (WifiGraph.TextDrawUnit tdu : this.textUnitsPower) {
			tdu.draw(canvas);
		}

		for (WifiGraph.TextDrawUnit tdu : this.textUnitsChannels) {
			tdu.draw(canvas);
		}
	}

	/**
	 * Draw the margin of the net.
	 */
	private void drawMargin(Canvas canvas) {
		// Subtracting 1 keeps the right and bottom strokes inside the view bounds.
		canvas.drawRect(this.pixelsOffsetBecauseOfTextForVerticalAxis,
				this.pixelsOffsetBecauseOfTextForHorizontalAxis,
				this.getWidth() - 1, this.getHeight() - 1, this.marginLinesPaint);
	}

	/**
	 * This method is called by {@link #dispatchDraw(Canvas)} for displaying the
	 * net on top of the background.
	 * 
	 * @param canvas
	 */
	private void drawVerticalPowerLines(Canvas canvas) {
		int totalPowerSteps = (this.config.powerMax - this.config.powerMin)
				/ this.config.powerStep + 1;

		// Starts at 1 because the line for i = 0 would sit on the left edge of the margin
		// rectangle.
		for (int i = 1; i < totalPowerSteps; ++i) {

			int horizontalPosition = this.pixelsOffsetBecauseOfTextForVerticalAxis
					+ this.pixelsPerPowerStep * i;

			this.verticalLines.reset();
			this.verticalLines.moveTo(horizontalPosition,
					this.pixelsOffsetBecauseOfTextForHorizontalAxis);
			this.verticalLines.lineTo(horizontalPosition, this.getHeight());
			canvas.drawPath(this.verticalLines, this.verticalLinesPaint);
		}
	}

	/**
	 * Creates a new ellipse entity view for the entry, positioned and styled
	 * with the entry's color configuration.
	 * 
	 * @param entry
	 *            the entry used to retrieve the power associated, also
	 *            assigned as a tag to the view
	 * @return the view which was just set to be an ellipse-entity.
	 */
	private View createNewWifiEntityView(WifiEntry entry) {

		TextView v = new TextView(this.getContext());
		this.positionEntry(v, entry);
		this.styleEntry(v, entry);
		v.setTag(entry);

		this.applyTransparencyLevelProportionalWithPower(v, entry);

		return v;
	}

	private TextView createNewWifiTitleView(WifiEntry entry, View ellipseEntity) {

		TextView v = new TextView(this.getContext());
		this.styleTitle(v, entry);

		v.setTag(entry);

		this.textifyAndPositionTitle(entry, v, ellipseEntity);
		this.applyTransparencyLevelProportionalWithPower(v, entry);

		return v;
	}

	@TargetApi(16)
	private void styleEntry(View v, WifiEntry entry) {
		v.setWillNotDraw(false);
		v.setDrawingCacheEnabled(false);

		// A color configuration for entry.colorConfigurationKey must have been registered with
		// setColorConfiguration first. Otherwise the lookups below operate on null.
		Map<String, Integer> colorConfig = this.colorConfiguration
				.get(entry.colorConfigurationKey);

		// setBackground exists only from API 16 onwards. Older devices use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			v.setBackgroundDrawable(new SemiEllipseDrawable(colorConfig
					.get(COLOR_ENTITY_FILL), SemiEllipseDrawable.Direction.RIGHT,
					this.config.ellipseThickness,
					colorConfig.get(COLOR_ENTITY_MARGIN)));
		} else {
			v.setBackground(new SemiEllipseDrawable(colorConfig
					.get(COLOR_ENTITY_FILL), SemiEllipseDrawable.Direction.RIGHT,
					this.config.ellipseThickness,
					colorConfig.get(COLOR_ENTITY_MARGIN)));
		}
	}

	@TargetApi(16)
	private void styleTitle(TextView v, WifiEntry entry) {
		Map<String, Integer> colorConfig = this.colorConfiguration
				.get(entry.colorConfigurationKey);

		v.setWillNotDraw(false);
		v.setTextColor(colorConfig.get(COLOR_TITLE_TEXT));
		v.setTextSize(this.config.titleFontSize);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			v.setBackgroundDrawable(v
					.getContext()
					.getResources()
					.getDrawable(
							colorConfig
									.get(DRAWABLE_TITLE_BACKGROUND)));
		} else {
			v.setBackground(v
					.getContext()
					.getResources()
					.getDrawable(
							colorConfig
									.get(DRAWABLE_TITLE_BACKGROUND)));
		}

		int pv = this.config.titlePaddingVertical;
		int ph = this.config.titlePaddingHorizontal;
		v.setPadding(ph, pv, ph, pv);
	}

	private void textifyAndPositionTitle(WifiEntry entry, TextView titleView,
			View ellipseEntity) {
		this.textifyAndPositionTitle(entry, titleView, ellipseEntity, false);
	}

	private void textifyAndPositionTitle(WifiEntry entry, TextView titleView,
			View ellipseEntity, boolean hasToBeShort) {

		if (hasToBeShort) {
			// Shortens only when the ssid is longer than the kept letters plus the ellipsis. With
			// 3 letters and a one-character ellipsis, "HomeNet" becomes "Hom…" while "Home" stays
			// as it is.
			if (entry.ssid.length() > this.config.titleShortModeLettersNumber
					+ Configuration.TITLE_SHORT_MODE_ELLIPSIZE_SYMBOLS.length()) {
				titleView
						.setText(entry.ssid
								.substring(
										0,
										this.config.titleShortModeLettersNumber)
								+ Configuration.TITLE_SHORT_MODE_ELLIPSIZE_SYMBOLS);
			} else {
				titleView.setText(entry.ssid);
			}
		} else {
			titleView.setText(entry.ssid);
		}

		// The title must be measured before positionTitle reads its measured width and height.
		titleView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		this.positionTitle(titleView, ellipseEntity);
	}

	/**
	 * Gives the specific view a transparency level proportional with the power
	 * of the received SSID.
	 * 
	 * @param v
	 * @param entry
	 */
	private void applyTransparencyLevelProportionalWithPower(View v,
			WifiEntry entry) {
		int powerLevel = entry.power;
		// Maps power linearly onto alpha, from powerMin to minimumTransparency and from powerMax
		// to maximumTransparency. With the defaults, c1 = 0.9 / 80 = 0.01125 and c2 = 0.1 - 20 *
		// 0.01125 = -0.125, so power 60 gives alpha 0.55. Powers outside the range extrapolate
		// beyond these bounds.
		float c1 = (this.config.maximumTransparency - this.config.minimumTransparency)
				/ (this.config.powerMax - this.config.powerMin);
		float c2 = this.config.minimumTransparency
				- this.config.powerMin
				* ((this.config.maximumTransparency - this.config.minimumTransparency) / (this.config.powerMax - this.config.powerMin));

		float alpha = c1 * powerLevel + c2;
		v.setAlpha(alpha);
	}

	/**
	 * Compute the specific on-canvas rect in which an ellipse is to be placed,
	 * according to (channel, power) info.
	 * 
	 * @param entry
	 *            the entry whose data is used
	 * @return the frame-assigned rectangle, in CANVAS coordinates.
	 */
	private Rect computePositionForEntry(WifiEntry entry) {
		// The channel axis is inverted: channelMaxNumber sits at y = 0 and lower channels lie
		// further down. With a step of 47 px, max channel 10, centre 6 and width 4, the centre is
		// 188, the top 94 and the bottom 282. With 45 px per power step, powerMin 20, step 10 and
		// power 60, the right edge is 45 * 40 / 10 = 180.
		float centralVerticalPosition = this.pixelsPerChannelsStep
				* (this.config.channelMaxNumber - entry.channelCenterNumber);
		float topPosition = centralVerticalPosition
				- ((this.pixelsPerChannelsStep * (float) entry.channelWidth) / 2.0f);
		float bottomPosition = centralVerticalPosition
				+ ((this.pixelsPerChannelsStep * (float) entry.channelWidth) / 2.0f);
		float rightPosition = this.pixelsPerPowerStep
				* (entry.power - this.config.powerMin) / this.config.powerStep;

		return new Rect(this.pixelsOffsetBecauseOfTextForVerticalAxis,
				(int) topPosition, (int) rightPosition, (int) bottomPosition);
	}

	private void positionEntry(View v, WifiEntry entry) {
		Rect r = this.computePositionForEntry(entry);
		v.layout(r.left, r.top, r.right, r.bottom);
	}

	/**
	 * Centres the title vertically on the ellipse and horizontally on its right edge, then clamps
	 * it into the plot area. The left and top clamps run last, so they win when the title is
	 * larger than the available space.
	 */
	private void positionTitle(View titleView, View entityView) {

		int titleTop = (entityView.getTop() + entityView.getBottom()) / 2
				- titleView.getMeasuredHeight() / 2;
		int titleLeft = entityView.getRight() - titleView.getMeasuredWidth()
				/ 2;
		int titleWidth = titleView.getMeasuredWidth();
		int titleHeight = titleView.getMeasuredHeight();

		// boundary testing title
		if (titleLeft + titleWidth > this.getWidth()) {
			titleLeft = this.getWidth() - titleWidth;
		}
		if (titleLeft < this.pixelsOffsetBecauseOfTextForVerticalAxis) {
			titleLeft = this.pixelsOffsetBecauseOfTextForVerticalAxis;
		}

		if (titleTop + titleHeight > this.getHeight()) {
			titleTop = this.getHeight() - titleHeight;
		}
		if (titleTop < this.pixelsOffsetBecauseOfTextForHorizontalAxis) {
			titleTop = this.pixelsOffsetBecauseOfTextForHorizontalAxis;
		}

		titleView.layout(titleLeft, titleTop, titleLeft
				+ titleView.getMeasuredWidth(), titleTop
				+ titleView.getMeasuredHeight());
	}

	/**
	 * The label's y matches the entry's centre line from computePositionForEntry. Its x is centred
	 * in the vertical-axis text band. A new label is added for every new entry, even when another
	 * entry already uses the same channel.
	 */
	private void addChannelTextUnitForThisEntity(WifiEntry entry) {
		int entrychannel = entry.channelCenterNumber;

		int posx = this.pixelsOffsetBecauseOfTextForVerticalAxis / 2;
		int posy = (int) (this.pixelsPerChannelsStep * (this.config.channelMaxNumber - entrychannel));
		TextDrawUnit tdu = new TextDrawUnit(posx, posy, "" + entrychannel,
				this.graphTextPaint, this.getWidth(), this.getHeight());
		this.textUnitsChannels.add(tdu);
		entry.channelDrawUnit = tdu;
	}

	private void removeChannelTextUnitForThisEntity(WifiEntry entry) {
		// Removes the label by reference, so only the label created for this entry is affected.
		this.textUnitsChannels.remove(entry.channelDrawUnit);
		this.invalidate();
	}

	private void addNewWifiSSID(WifiEntry entry) {
		View entity = this.createNewWifiEntityView(entry);
		this.addView(entity);

		TextView title = this.createNewWifiTitleView(entry, entity);
		this.addView(title);

		entry.assignEntities(entity, title);

		this.addChannelTextUnitForThisEntity(entry);
	}

	/**
	 * The view adjusting the new attributes of an existent element.
	 * 
	 * @param newEntry
	 * @param oldEntry
	 */
	private void updateWifiSSID(WifiEntry newEntry, WifiEntry oldEntry) {
		// compute old position, new position

		Rect actualPosition = this.computePositionForEntry(oldEntry);
		Rect finalPosition = this.computePositionForEntry(newEntry);

		final View targetedEntity = oldEntry.ellipseEntity;
		final TextView targetedEntityTitle = oldEntry.titleEntity;

		ValueAnimator rightMarginAnimator = ValueAnimator.ofInt(
				actualPosition.right, finalPosition.right);
		rightMarginAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						int currentRightValue = (Integer) animation
								.getAnimatedValue();
						targetedEntity.layout(targetedEntity.getLeft(),
								targetedEntity.getTop(), currentRightValue,
								targetedEntity.getBottom());
						positionTitle(targetedEntityTitle, targetedEntity);
					}
				});
		rightMarginAnimator.setDuration(this.config.animDurationPowerChanged);
		rightMarginAnimator
				.setInterpolator(this.config.animInterpolatorPowerChanged);
		rightMarginAnimator.start();

		// The map now holds newEntry, so it takes over the existing views and channel label.
		// Later selection and removal then reach them.
		newEntry.assignEntities(targetedEntity, targetedEntityTitle); // old
																		// entry
																		// case
		newEntry.channelDrawUnit = oldEntry.channelDrawUnit;
		this.applyTransparencyLevelProportionalWithPower(targetedEntity,
				newEntry);
		this.applyTransparencyLevelProportionalWithPower(targetedEntityTitle,
				newEntry);
	}

	synchronized public void removeWifi(String bssid) {

		// Entries are keyed by the bssid given to addWifi, so that is the value to pass here.
		WifiEntry existententry = this.wifiEntries.remove(bssid);
		if (existententry != null) {

			Animation disapearingAnimation = new AlphaAnimation(
					existententry.ellipseEntity.getAlpha(), 0);
			disapearingAnimation
					.setDuration(this.config.animDurationRemoveEntity);
			disapearingAnimation
					.setInterpolator(this.config.animInterpolatorEntityRemoved);

			existententry.titleEntity.startAnimation(disapearingAnimation);
			existententry.ellipseEntity.startAnimation(disapearingAnimation);

			this.removeView(existententry.titleEntity);
			this.removeView(existententry.ellipseEntity);

			//counting
			int overlappingOnThisChannel = 0;
			WifiEntry firstFoundOverlapping = null;
			for (WifiEntry otherEntry : this.wifiEntries.values()) {
				if (otherEntry != null
						&& otherEntry.channelCenterNumber == existententry.channelCenterNumber) {
					overlappingOnThisChannel++;
					firstFoundOverlapping = otherEntry;
				}
			}

			// When exactly one other entry remains on the removed entry's channel, its title is
			// rebuilt with the full, unshortened ssid.
			if(overlappingOnThisChannel == 1) {
				this.textifyAndPositionTitle(firstFoundOverlapping,
						firstFoundOverlapping.titleEntity,
						firstFoundOverlapping.ellipseEntity, false);
			}
			
			removeChannelTextUnitForThisEntity(existententry);
		}
	}

	synchronized public void addWifi(String bssid, String ssid, int power,
			int centerChannel, int channelWidth, String colorConfigKey) {
		final WifiEntry entry = new WifiEntry(bssid, ssid, power,
				centerChannel, channelWidth, colorConfigKey);
		// put() returns the entry previously stored under the same bssid, which decides whether
		// this is an update or a new entry.
		final WifiEntry oldEntry = this.wifiEntries.put(bssid, entry);

		if (oldEntry == null) // new entry case
		{
			this.addNewWifiSSID(entry);
		} else {
			this.updateWifiSSID(entry, oldEntry);
		}
	}

	public int[] getRangeOfChannelValues() {
		return new int[] { this.config.channelMinNumber,
				this.config.channelMaxNumber };
	}
	
	/**
	 * No min < max check runs here, unlike validate(). The pixel step is recomputed only on the
	 * next onSizeChanged.
	 */
	public void setRangeOfChannelValues(int chMin, int chMax) {
		this.config.channelMinNumber = chMin;
		this.config.channelMaxNumber = chMax;
	}

	/**
	 * Swaps the click behaviour: full mode reports the entries under the touch, while other modes
	 * report null for the whole view. Text offsets change only on the next onSizeChanged.
	 */
	public void setFullMode(boolean isFullMode) {
		this.config.fullMode = isFullMode;
		if(isFullMode) {
			this.setOnClickListener(this.clickOnEntities);
		} else {
			this.setOnClickListener(this.clickOnEntireView);
		}
	}

	public int[] getRangeOfPowerValues() {
		return new int[] { this.config.powerMin, this.config.powerMax };
	}

	/**
	 * Children are placed directly with layout() in positionEntry, positionTitle and
	 * measureAndPositionSmallBackground, so a layout pass never moves them.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// intentionally empty, children are laid out manually
	}

	private static class TextDrawUnit {
		/** x of the left side of the text */
		private int x;
		/** y of the text baseline */
		private int y;

		/** pre-allocated string */
		private String text;
		private Paint textPaint;

		/**
		 * @param x
		 *            the x of the center point
		 * @param y
		 *            the y of the center point
		 * @param text
		 *            the text to draw.
		 * @param textPaint
		 *            the paint object associated with the drawing. It must have
		 *            Paint.Align to LEFT. The constructor automatically
		 *            validates this.
		 * @param parentWidth
		 *            the parent's width.
		 * @param parentHeight
		 *            the parent's height
		 * @throws IllegalStateException
		 *             if textPaint does not have the text align to left.
		 */
		public TextDrawUnit(int x, int y, String text, Paint textPaint,
				int parentWidth, int parentHeight)
				throws IllegalStateException {

			// new Paint() aligns text to the left by default, so graphTextPaint passes this check.
			if (textPaint.getTextAlign() != Paint.Align.LEFT) {
				throw new IllegalStateException(
						"Paint object must be configured with text align to left.");
			}

			// Converts the given centre point into the left x and baseline y that drawText
			// expects. For text 16 px wide at size 14, x moves left by 8 and y moves down by 7.
			// The result is then clamped into the parent bounds.
			int textWidth = (int) Math.ceil(textPaint.measureText(text));
			int textHeight = (int) Math.ceil(textPaint.getTextSize());

			int halfWidth = textWidth / 2;
			int halfHeight = textHeight / 2;

			this.x = x - halfWidth;
			this.y = y + halfHeight;

			// right boundary testing
			if (this.x + textWidth > parentWidth) {
				this.x = parentWidth - textWidth;
			}

			// left boundary testing
			if (this.x < 0) {
				this.x = 0;
			}

			// lower boundary testing
			if (this.y + halfHeight > parentHeight) {
				this.y = parentHeight - textHeight;
			}

			// top boundary testing
			if (this.y < 0) {
				this.y = 0;
			}

			this.text = text;
			this.textPaint = textPaint;
		}

		public void draw(Canvas canvas) {
			canvas.drawText(this.text, this.x, this.y, this.textPaint);
		}
	};

	/**
	 * Wraps up a WiFi entity.
	 */
	private static class WifiEntry {

		/**
		 * the bssid identifying the entry
		 */
		private String bssid;

		/**
		 * the max power level of the handled entry.
		 */
		private int power;

		/**
		 * Bindings with parent view.
		 */
		private View ellipseEntity;
		private TextView titleEntity;

		/**
		 * Reference to text draw unit in order to remove it in case of remove
		 * entity.
		 */
		private TextDrawUnit channelDrawUnit;

		/**
		 * the center channel and the width in channels of the entry
		 */
		private int channelCenterNumber;
		private int channelWidth;
		private String ssid;

		/** used for onclick events */
		private int zOrder;

		private String colorConfigurationKey;

		public WifiEntry(String bssid, String ssid, int power, int centerChannel, int channelWidth, String colorConfigKey) {

			this.channelCenterNumber = centerChannel;
			this.channelWidth = channelWidth;
			this.ssid = ssid;
			this.bssid = bssid;
			this.power = power;
			this.colorConfigurationKey = colorConfigKey;
		}

		private void assignEntities(View ellipseEntity, TextView titleEntity) {
			this.ellipseEntity = ellipseEntity;
			this.titleEntity = titleEntity;
		}
	}
	
	private static final String DRAWABLE_TITLE_BACKGROUND = "d_t_b";
	private static final String COLOR_TITLE_TEXT = "c_t_t";
	private static final String COLOR_ENTITY_MARGIN = "c_e_m";
	private static final String COLOR_ENTITY_FILL ="c_e_f";
	private static final String COLOR_ENTITY_SELECT_MARGIN ="c_e_s_m";
	private static final String COLOR_ENTITY_SELECT_FILL ="c_e_s_f";

	/**
	 * (re)Sets the color configuration for a specific key. Each entry to the graph has
	 * to be bound to a specific key.
	 * 
	 * @param colorConfigKey
	 * @param colorEntityFill
	 * @param colorEntityMargin
	 * @param colorEntitySelectFill
	 * @param colorEntitySelectMargin
	 * @param drawableResIdForTitleBackground
	 * @param colorTitleText
	 */
	public void setColorConfiguration(String colorConfigKey, int colorEntityFill, int colorEntityMargin, int colorEntitySelectFill, int colorEntitySelectMargin, int drawableResIdForTitleBackground, int colorTitleText) {
		HashMap<String, Integer> config = new HashMap<String, Integer>();
		config.put(WifiGraph.COLOR_ENTITY_FILL,colorEntityFill);
		config.put(WifiGraph.COLOR_ENTITY_MARGIN,colorEntityMargin);
		config.put(WifiGraph.COLOR_ENTITY_SELECT_FILL,colorEntitySelectFill);
		config.put(WifiGraph.COLOR_ENTITY_SELECT_MARGIN,colorEntitySelectMargin);
		config.put(WifiGraph.DRAWABLE_TITLE_BACKGROUND,drawableResIdForTitleBackground);
		config.put(WifiGraph.COLOR_TITLE_TEXT,colorTitleText);
		
		// Replaces the whole map for this key. Views that already exist keep the colors they were
		// given when created.
		this.colorConfiguration.put(colorConfigKey, config);
	}

	/*
	 * Configuration read from the XML attributes.
	 */
	private class Configuration {

		/**
		 * The graph text color, in ARGB format
		 * 
		 */
		private static final int ATTR_DEF_GRAPH_TEXT_COLOR = 0xFF000000;

		/**
		 * The graph lines color,in ARGB format
		 */
		private static final int ATTR_DEF_GRAPH_LINES_COLOR = 0xAACCCCCC;

		/**
		 * @see WifiGraph#graphTextPaint
		 */
		private int graphTextColor = ATTR_DEF_GRAPH_TEXT_COLOR;

		/**
		 * @see WifiGraph#marginLinesPaint
		 */
		private int graphLinesColor = ATTR_DEF_GRAPH_LINES_COLOR;

		private static final int ATTR_DEF_CHANNEL_MIN_NR = 0;
		private static final int ATTR_DEF_CHANNEL_MAX_NR = 10;
		private static final int ATTR_DEF_POWER_MIN = 20;
		private static final int ATTR_DEF_POWER_MAX = 100;
		private static final int ATTR_DEF_POWER_STEP = 10;
		private static final boolean ATTR_DEF_HAS_TO_APROXIMATE_ELLIPSES_WITH_RECTANGLES_FOR_TOUCH = false;
		private static final int ATTR_DEF_ELLIPSE_THICKNESS = 5;
		private static final float ATTR_DEF_MIN_TRANSPARENCY = 0.1f;
		private static final float ATTR_DEF_MAX_TRANSPARENCY = 1f;
		private static final int ATTR_DEF_DURATION_REMOVE_ENTITY = 800;
		private static final int ATTR_DEF_ANIM_ENTITY_REMOVE_INTERPOLATOR = android.R.anim.accelerate_interpolator;
		private static final int ATTR_DEF_DURATION_POWER_CHANGED = 500;
		private static final int ATTR_DEF_ANIM_ENTITY_POWER_CHANGED_INTERPOLATOR = android.R.anim.decelerate_interpolator;
		private static final int ATTR_DEF_TITLE_PADDING_VERTICAL = 10;
		private static final int ATTR_DEF_TITLE_PADDING_HORIZONTAL = 20;
		private static final int ATTR_DEF_TITLE_FONT_SIZE = 20;
		private static final int ATTR_DEF_TITLE_SHORT_MODE_LETTERS_NUMBER = 3;
		private static final String TITLE_SHORT_MODE_ELLIPSIZE_SYMBOLS = "\u2026";
		private static final int ATTR_DEF_GRAPH_TEXT_SPACING_PIXELS = 10;
		private static final int ATTR_DEF_GRAPH_VERTICAL_DASHED_LINE_STROKE_LENGTH = 10;
		private static final int ATTR_DEF_GRAPH_VERTICAL_DASHED_LINE_GAP_LENGTH = 6;
		private static final int ATTR_DEF_GRAPH_TEXT_SIZE = 14;
		private static final int ATTR_DEF_GRAPH_LINES_WIDTH = 1;
		private static final boolean ATTR_DEF_IS_FULL_MODE = true;
		private static final int ATTR_DEF_CHANNEL_MARKING_LENGTH = 20;
		private static final int ATTR_DEF_CHANNEL_MARKING_THICKNESS = 2;
		private static final int ATTR_DEF_PERCENT_FOR_SMALL_BACKGROUND = 50;

		private int channelMarkingsLengthPx = ATTR_DEF_CHANNEL_MARKING_LENGTH;
		private int channelMarkingsThicknessPx = ATTR_DEF_CHANNEL_MARKING_THICKNESS;

		/**
		 * Reads the enclosing view's resources. As a field initializer it runs before the
		 * constructor body, so it is already set when titleFontSize is computed.
		 */
		private float scaleRatio = getResources().getDisplayMetrics().density;

		/**
		 * The valid range of channel units is [channelMinNumber,
		 * channelMaxNumber].
		 */
		private int channelMinNumber;
		private int channelMaxNumber;
		/**
		 * The valid range of power units is [powerMin, powerMax]
		 */
		private int powerMin;
		private int powerMax;
		/**
		 * Difference in value between two X numbers
		 */
		private int powerStep;

		private int ellipseThickness;

		private float minimumTransparency;
		private float maximumTransparency;

		private boolean hasToAproximateEllipsesWithRectanglesWhenComputingTouch;

		private int animDurationRemoveEntity;
		private int animDurationPowerChanged;
		private Interpolator animInterpolatorEntityRemoved;
		private Interpolator animInterpolatorPowerChanged;

		private int titlePaddingHorizontal;
		private int titlePaddingVertical;
		private int titleShortModeLettersNumber;
		private float titleFontSize;

		private int graphTextExtraSpacingPixels;
		private int graphVerticalDashedLineStrokeLengthPixels;
		private int graphVerticalDashedLineGapLengthPixels;
		private int graphTextSizePixels;
		private int graphLinesWidthPixels;

		private boolean fullMode = ATTR_DEF_IS_FULL_MODE;

		private int percentSmallBackground;

		/**
		 * Loads the interpolator referenced by the given attribute, falling
		 * back to the default one if it cannot be loaded.
		 */
		private Interpolator loadInterpolatorOrFallBackToDefault(
				Context context, TypedArray typedArray, int resIndex,
				int defaultInterpolatorIndex) {
			// getResourceId returns the default when the attribute is absent, and the catch covers
			// a reference that cannot be loaded.
			int index = typedArray.getResourceId(resIndex, defaultInterpolatorIndex);
			Interpolator interpolator;
			try {
				interpolator = AnimationUtils.loadInterpolator(context,
						index);
			} catch (Resources.NotFoundException e) {
				// fall back to the default interpolator
				interpolator = AnimationUtils.loadInterpolator(context,
						defaultInterpolatorIndex);
			}
			return interpolator;
		}

		/**
		 * Class constructor. Reads the given attributes, placing unspecified
		 * values to their default constants.
		 * 
		 * @param typedArray
		 * @param context
		 * @throws IllegalArgumentException
		 */
		public Configuration(Context context, TypedArray typedArray)
				throws IllegalArgumentException {

			// read properties

			this.channelMinNumber = typedArray.getInteger(
					R.styleable.WifiGraph_channelMinNumber,
					ATTR_DEF_CHANNEL_MIN_NR);
			this.channelMaxNumber = typedArray.getInteger(
					R.styleable.WifiGraph_channelMaxNumber,
					ATTR_DEF_CHANNEL_MAX_NR);

			this.powerMin = typedArray
					.getInteger(R.styleable.WifiGraph_powerMin,
							ATTR_DEF_POWER_MIN);
			this.powerMax = typedArray
					.getInteger(R.styleable.WifiGraph_powerMax,
							ATTR_DEF_POWER_MAX);
			this.powerStep = typedArray.getInteger(R.styleable.WifiGraph_powerStep,
					ATTR_DEF_POWER_STEP);

			this.ellipseThickness = typedArray.getDimensionPixelSize(
					R.styleable.WifiGraph_ellipseMarginThickness,
					ATTR_DEF_ELLIPSE_THICKNESS);
			this.minimumTransparency = typedArray.getFloat(
					R.styleable.WifiGraph_minimumTransparency,
					ATTR_DEF_MIN_TRANSPARENCY);
			this.maximumTransparency = typedArray.getFloat(
					R.styleable.WifiGraph_maximumTransparency,
					ATTR_DEF_MAX_TRANSPARENCY);

			this.hasToAproximateEllipsesWithRectanglesWhenComputingTouch = typedArray
					.getBoolean(
							R.styleable.WifiGraph_hasToAproximateTouch,
							ATTR_DEF_HAS_TO_APROXIMATE_ELLIPSES_WITH_RECTANGLES_FOR_TOUCH);
			
			this.animDurationRemoveEntity = typedArray.getInteger(
					R.styleable.WifiGraph_animDurationEntityRemoved,
					ATTR_DEF_DURATION_REMOVE_ENTITY);
			this.animDurationPowerChanged = typedArray.getInteger(
					R.styleable.WifiGraph_animDurationPowerChanged,
					ATTR_DEF_DURATION_POWER_CHANGED);

			this.animInterpolatorEntityRemoved = this
					.loadInterpolatorOrFallBackToDefault(
							context,
							typedArray,
							R.styleable.WifiGraph_animInterpolatorEntityRemoved,
							ATTR_DEF_ANIM_ENTITY_REMOVE_INTERPOLATOR);
			this.animInterpolatorPowerChanged = this
					.loadInterpolatorOrFallBackToDefault(
							context,
							typedArray,
							R.styleable.WifiGraph_animInterpolatorPowerChanged,
							ATTR_DEF_ANIM_ENTITY_POWER_CHANGED_INTERPOLATOR);

			this.titlePaddingHorizontal = typedArray.getDimensionPixelSize(
					R.styleable.WifiGraph_titlePaddingHorizontal,
					ATTR_DEF_TITLE_PADDING_HORIZONTAL);
			this.titlePaddingVertical = typedArray.getDimensionPixelSize(
					R.styleable.WifiGraph_titlePaddingVertical,
					ATTR_DEF_TITLE_PADDING_VERTICAL);

			this.titleShortModeLettersNumber = typedArray.getInteger(
					R.styleable.WifiGraph_titleShortModeLettersNumber,
					ATTR_DEF_TITLE_SHORT_MODE_LETTERS_NUMBER);

			float tmpSize = typedArray.getDimension(
					R.styleable.WifiGraph_titleFontSize,
					ATTR_DEF_TITLE_FONT_SIZE);
			// The dimension is read in pixels. setTextSize(float) interprets its argument in
			// scaled pixels, so the value is divided by density first.
			this.titleFontSize = tmpSize / this.scaleRatio;

			this.graphTextExtraSpacingPixels = typedArray
					.getDimensionPixelSize(
							R.styleable.WifiGraph_graphTextExtraSpacing,
							ATTR_DEF_GRAPH_TEXT_SPACING_PIXELS);
			this.graphVerticalDashedLineStrokeLengthPixels = typedArray
					.getDimensionPixelSize(
							R.styleable.WifiGraph_graphVerticalDashedLineStrokeLength,
							ATTR_DEF_GRAPH_VERTICAL_DASHED_LINE_STROKE_LENGTH);
			this.graphVerticalDashedLineGapLengthPixels = typedArray
					.getDimensionPixelSize(
							R.styleable.WifiGraph_graphVerticalDashedLineGapLength,
							ATTR_DEF_GRAPH_VERTICAL_DASHED_LINE_GAP_LENGTH);
			this.graphTextSizePixels = typedArray.getDimensionPixelSize(
					R.styleable.WifiGraph_graphTextSize,
					ATTR_DEF_GRAPH_TEXT_SIZE);
			this.graphLinesWidthPixels = typedArray.getDimensionPixelSize(
					R.styleable.WifiGraph_graphLinesWidth,
					ATTR_DEF_GRAPH_LINES_WIDTH);

			this.fullMode = typedArray.getBoolean(
					R.styleable.WifiGraph_fullMode, ATTR_DEF_IS_FULL_MODE);

			this.channelMarkingsLengthPx = typedArray.getDimensionPixelSize(
					R.styleable.WifiGraph_channelMarkingLength,
					ATTR_DEF_CHANNEL_MARKING_LENGTH);

			this.channelMarkingsThicknessPx = typedArray.getDimensionPixelSize(
					R.styleable.WifiGraph_channelMarkingThickness,
					ATTR_DEF_CHANNEL_MARKING_THICKNESS);
			
			this.percentSmallBackground = typedArray.getInteger(R.styleable.WifiGraph_percentSmallBackground, ATTR_DEF_PERCENT_FOR_SMALL_BACKGROUND);
			// validations
			this.validate();

		}

		/**
		 * Validates the current configuration object. It contains checkups
		 * between values and validation between comparing attributes with
		 * themselves.
		 * 
		 * @throws IllegalArgumentException
		 *             if the channel, power or transparency attributes are
		 *             inconsistent
		 */
		private void validate() throws IllegalArgumentException {
			if (this.channelMinNumber >= this.channelMaxNumber) {
				throw new IllegalArgumentException(
						"reversed channel values, TODO: detail");
			}

			if (this.powerMin >= this.powerMax) {
				throw new IllegalArgumentException(
						"reversed power values, TODO: detail");
			}

			// A powerStep of 0 passes this check but then throws ArithmeticException at the modulo
			// below.
			if (powerStep > this.powerMax - this.powerMin) {
				throw new IllegalArgumentException(
						"range too small, TODO: detail");
			}

			// Requiring powerMin and powerMax to be multiples of powerStep makes every axis label
			// a whole step. For example, 20 and 100 with step 10 pass.
			if (powerMin % powerStep != 0 || powerMax % powerStep != 0) {
				throw new IllegalArgumentException(
						"power values not a multiple of power step, TODO: detail");
			}

			if (this.minimumTransparency < 0 || this.maximumTransparency > 1
					|| this.maximumTransparency <= this.minimumTransparency) {
				throw new IllegalArgumentException(
						"transparency values must be floats in [0,1] interval, with min < max");
			}

		}

	}

}

/*
 * A scroll view that shows a vertical stack of rows, each keyed by a property string, as a
 * lightweight list. setItem inflates a row the first time it sees a key, tags the row with that
 * key and puts a grey separator above every row but the first. Later calls with the same key find
 * the row by its tag and only restyle and refill it. A row shows either text or an ok/not-ok icon,
 * uses the highlight or idle colors set by configureColorsWithColorsIds, and has a progress
 * spinner that animateItem switches on or off.
 */
package ec.europa.eu.smartmonitor.glib;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

public class ItemsPseudoList extends ScrollView
{
  /**
   * The single vertical container inside the ScrollView; every row and separator is added here.
   */
  private LinearLayout		base;
  /**
   * Keys already seen by setItem, each with the value from its first insertion; only containsKey
   * is ever read, so values are not kept up to date.
   */
  private HashMap<String, Object> 	keptItems;
  /**
   * The four colors stay 0, which Android treats as transparent, until
   * configureColorsWithColorsIds runs.
   */
  private int					highlightFontColor;
  private int					highlightBackgroundColor;
  private int					idleFontColor;
  private int					idleBackgroundColor;
  
  // ---------------------------------------------------------------
  public ItemsPseudoList(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    // All three constructors end in init, so base exists before any other call.
    init();
  }
  
  // ---------------------------------------------------------------
  public ItemsPseudoList(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }
  
  // ---------------------------------------------------------------
  public ItemsPseudoList(Context context)
  {
    super(context);
    init();
  }
  
  // ---------------------------------------------------------------
  private void init() 
  {
    base = new LinearLayout(getContext());
    base.setOrientation(LinearLayout.VERTICAL);
    // A ScrollView holds one direct child, so rows go into base rather than into this view.
    addView(base, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    keptItems = new HashMap<String, Object>();
  }

  // ---------------------------------------------------------------
  @Override
  public void setOnClickListener(OnClickListener listener)
  {
    // The listener goes on base, so clicks are handled by the inner layout and not by the scroll
    // view.
    base.setOnClickListener(listener);
  }

  // ---------------------------------------------------------------
  // Important synchronized!
  // ---------------------------------------------------------------
  public void setItem(String property,
                      Object value,
                      boolean hasToBeHighlighted,
                      boolean showLabel,
                      boolean hasIcon)
  {
	// Locks on this so that two callers cannot both miss the key and add duplicate rows for it;
	// animateItem does not take this lock.
	synchronized (this) {
	  View item;
	  if (keptItems.containsKey(property)) {
        // findViewWithTag compares tags with equals, so the key must match the string given when
        // the row was created.
        item = findViewWithTag(property);
	  } else {
		// A separator is added only when base already has a child: the first row gets none and
		// each later row gets one above it.
		if (base.getChildCount() > 0) {
		  // insert a separator
          View delimiter = new View(getContext());
          delimiter.setBackgroundColor(getResources().getColor(R.color.layout_grey_separator));
          FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.itemspseudolist_separator_thickness));
          base.addView(delimiter, lp);
        }
        // and ... a new item!
	    LayoutInflater creator = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // hasIcon chooses the layout only when the row is first created; later calls reuse that
        // row as inflated.
        if (!hasIcon) {
          item = creator.inflate(R.layout.itemspseudolist_item, base, false);
        } else {
          item = creator.inflate(R.layout.itempseudolist_item_icons, base, false);
        }
        // The tag is the key that later setItem and animateItem calls use to find this row.
        item.setTag(property);
        item.setEnabled(false);
        // by default the animation is not visible
        setProgress(item, View.INVISIBLE);
        base.addView(item);
        keptItems.put(property, value);
      }
	  // set background and font color
	  int textColor;
      // Colors are set on every call, so passing false turns a highlighted row back to the idle
      // colors.
      if (hasToBeHighlighted) {
        item.setBackgroundColor(highlightBackgroundColor);
        textColor = highlightFontColor;
      } else {
        item.setBackgroundColor(idleBackgroundColor);
        textColor = idleFontColor;
      }
      // With showLabel false the label keeps its inflated text or whatever was set last.
      if (showLabel) {
        TextView propertyTxt = (TextView)item.findViewById(R.id.itemspseudolist_property);
        propertyTxt.setText(property);
        propertyTxt.setTextColor(textColor);
      }
      if (!hasIcon) {
        TextView valueTxt = (TextView)item.findViewById(R.id.itemspseudolist_value);
        // value must be non-null on this path, because toString is called on it directly.
        valueTxt.setText(value.toString());
        valueTxt.setTextColor(textColor);
      } else {
        ImageView valueImg = (ImageView)item.findViewById(R.id.itempseudolist_icon);
        try {
          // null clears the icon, true shows the ok drawable and false the not-ok one; a value
          // that is not a Boolean fails the cast, and the caught exception leaves the previous
          // image in place.
          if (value == null) {
              valueImg.setImageDrawable(null);
          }
          else if ((Boolean) value) {
              valueImg.setImageResource(R.drawable.ic_ok);
          }
          else {
              valueImg.setImageResource(R.drawable.ic_nok);
          }
        }
        catch (Exception castException) {
        }
      }
	}
  }

  // ---------------------------------------------------------------
  private void setProgress(View item, int animationVisibility)
  {
    // A layout may lack the spinner, in which case nothing changes.
    ProgressBar progress = (ProgressBar)item.findViewById(R.id.itempseudolist_progress);
    if (progress != null) {
      progress.setVisibility(animationVisibility);
    }
  }
  
  // ---------------------------------------------------------------
  public void animateItem(String property, boolean animate)
  {
	// Unknown keys are ignored, so a row must exist through setItem before it can animate.
	if (keptItems.containsKey(property)) {
	  View item = findViewWithTag(property);
      setProgress(item, (animate ? View.VISIBLE : View.INVISIBLE));
	}
  }
  
  // ---------------------------------------------------------------
  public void configureColorsWithColorsIds(int highlightBackgroundId, int highlightFontId, int idleBackgroundId, int idleFontId)
  {
	// Colors are resolved once here; rows already styled keep their old colors until setItem runs
	// for them again.
	Resources res = getResources();
    highlightBackgroundColor = res.getColor(highlightBackgroundId);
    highlightFontColor = res.getColor(highlightFontId);
    idleBackgroundColor = res.getColor(idleBackgroundId);
    idleFontColor = res.getColor(idleFontId);
  }

}

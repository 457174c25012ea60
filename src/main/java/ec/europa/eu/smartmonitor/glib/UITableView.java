/*
 * Keeps rows as BasicItem entries in a list and shows nothing until commit, which discards all
 * child views and inflates one row view per entry. The items list is never cleared, so each commit
 * rebuilds every row added so far, and rows added after a commit appear only at the next one. The
 * click listener is read when a row is tapped, not when it is built, so setting it after commit
 * still takes effect.
 */
package ec.europa.eu.smartmonitor.glib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ec.europa.eu.smartmonitor.glib.model.ITableViewListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A grouped table of rows with a title and a subtitle. Rows are added with addBasicItem and
 * built by commit; a tap on a clickable row reports its index, in the order the rows were added.
 */
public class UITableView extends LinearLayout
{
  public interface ClickListener
  {
    void onClick(int index);
  }

  private final List<BasicItem> items = new ArrayList<>();
  private ClickListener clickListener;

  public UITableView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setOrientation(VERTICAL);
  }

  public void setClickListener(ClickListener listener)
  {
    this.clickListener = listener;
  }

  public void addBasicItem(String title, String subtitle)
  {
    // Rows added without a flag are clickable.
    addBasicItem(title, subtitle, true);
  }

  public void addBasicItem(String title, String subtitle, boolean clickable)
  {
    BasicItem item = new BasicItem(title, subtitle);
    item.setClickable(clickable);
    items.add(item);
  }

  public void commit()
  {
    // Without this, a second commit would append a duplicate of every row.
    removeAllViews();
    LayoutInflater inflater = LayoutInflater.from(getContext());
    for (int i = 0; i < items.size(); i++)
    {
      BasicItem item = items.get(i);
      // Passing this as parent with attachToRoot false gives the row this layout's params, while
      // addView below does the attaching.
      View row = inflater.inflate(R.layout.uitableview_row, this, false);
      ((TextView) row.findViewById(R.id.uitableview_title)).setText(item.title);
      ((TextView) row.findViewById(R.id.uitableview_subtitle)).setText(item.subtitle);
      // Only clickable rows show the chevron, and only they get a click handler.
      row.findViewById(R.id.uitableview_chevron).setVisibility(item.isClickable() ? VISIBLE : GONE);
      if (item.isClickable())
      {
        // A final copy of i lets each handler report its own row's position in items.
        final int index = i;
        row.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v)
          {
            // Taps before any listener is set are ignored.
            if (clickListener != null)
              clickListener.onClick(index);
          }
        });
      }
      addView(row);
    }
  }

  /**
   * Holds one row's text; clickable stays false until setClickable, which addBasicItem always
   * calls.
   */
  private static class BasicItem implements ITableViewListItem
  {
    final String title;
    final String subtitle;
    private boolean clickable;

    BasicItem(String title, String subtitle)
    {
      this.title = title;
      this.subtitle = subtitle;
    }

    @Override
    public boolean isClickable() { return clickable; }

    @Override
    public void setClickable(boolean value) { clickable = value; }
  }
}

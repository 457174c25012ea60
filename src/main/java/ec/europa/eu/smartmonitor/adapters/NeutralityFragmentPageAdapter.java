/*
 * Supplies a three-page pager in which each page is a NeutralityPageFragment numbered from one and
 * titled from a fixed array.
 */
package ec.europa.eu.smartmonitor.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ec.europa.eu.smartmonitor.UI.fragments.NeutralityPageFragment;

public class NeutralityFragmentPageAdapter extends FragmentPagerAdapter
{
  /**
   * Must not exceed the length of tabTitles, or getPageTitle would index past the array.
   */
  final int PAGE_COUNT = 3;
  /** Context of the app */
  private Context context;
  
  private String tabTitles[] = new String[] { "Tab1", "Tab2", "Tab3" };

  public NeutralityFragmentPageAdapter(FragmentManager fm, Context context)
  {
    super(fm);
    this.context = context;
  }
  
  @Override
  public int getCount()
  {
    return PAGE_COUNT;
  }

  @Override
  public Fragment getItem(int position)
  {
    // Pages are numbered from one: position 0 gives page 1, position 2 gives page 3.
    return NeutralityPageFragment.newInstance(position + 1);
  }
  
  @Override
  public CharSequence getPageTitle(int position) {
    // Generate title based on item position
    return tabTitles[position];
  }
}

/*
 * Fills a navigation drawer list from a menu resource. The constructor inflates that resource once
 * into a MenuBuilder, and each row then shows one menu item's title and icon. getCount is 0 when
 * there is no menu, and getItemId reports the menu item's own id.
 */
package ec.europa.eu.smartmonitor.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ec.europa.eu.smartmonitor.R;

import java.util.ArrayList;

public class MenuDrawerAdapter extends BaseAdapter {
	private Activity activity;
	private Menu menu;
	private ArrayList<String> list;
	public MenuDrawerAdapter(Activity context, int menuId) {
        super();
		this.activity = context;
		// MenuBuilder supplies a standalone Menu that the resource can be inflated into outside
		// any action bar.
		menu= new MenuBuilder(activity);
		MenuInflater inflater = context.getMenuInflater();
		inflater.inflate(menuId, menu);           
    }
	
    private class ViewHolder 
    {
        ImageView icon;
        TextView menuName;
    }
    @Override
    public int getCount() {
        return menu!=null?menu.size():0;
    }

    @Override
    public Object getItem(int position) {
        return position<=menu.size()?menu.getItem(position):null;
    }

    @Override
    public long getItemId(int position) {
    	long l=0;
    	// Position 0 returns 0 rather than the first item's menu id.
    	if(position>0){
    		MenuItem it =menu.getItem(position);
    		if(it!=null){
    			l=it.getItemId();
    		}
    	}
    	return l;
    }

    @SuppressLint("ViewHolder")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater mInflater = activity.getLayoutInflater();
            // convertView is never reused: every call inflates a new row, and the lint warning
            // about that is suppressed above. Passing parent with false takes layout params from
            // the list without attaching the row, since the list attaches it.
            convertView = mInflater.inflate(R.layout.drawer_list_item, parent, false);
            ViewHolder holder= new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.img_icon);
            holder.menuName = (TextView) convertView.findViewById(R.id.menu_text);
            
            MenuItem it= (MenuItem)getItem(position);
            if(it!=null){
            	holder.menuName.setText(it.getTitle());
                holder.icon.setImageDrawable(it.getIcon());
            }
            
        return convertView;
    }    
}

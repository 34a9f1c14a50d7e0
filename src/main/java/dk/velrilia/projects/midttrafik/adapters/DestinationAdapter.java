/*
 * Shows travel-planner locations as a grouped list of DestinationItem rows, one per
 * RejseplanenLocation, reusing a recycled row only when it is of that class. A null list counts as
 * empty, and getItem and isEnabled treat positions at or past the end as missing and disabled.
 */
package dk.velrilia.projects.midttrafik.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenLocation;

import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.adapteritems.DestinationItem;

import java.util.ArrayList;

public class DestinationAdapter extends BaseAdapter {

	private ArrayList<RejseplanenLocation> items;
	private Context context;
	
	public DestinationAdapter(Context context, ArrayList<RejseplanenLocation> _items) {
		this.items = _items;
		this.context = context;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public ArrayList<RejseplanenLocation> getItems() {
		return items;
	}

	@Override
	public Object getItem(int position) {
		return items != null && items.size() > 0 && position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return items != null && items.size() > 0 && position < items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DestinationItem tli;
		
		if(convertView != null && convertView instanceof DestinationItem) {
			tli = (DestinationItem) convertView;
		} else {
			tli = (DestinationItem) View.inflate(context, R.layout.destination_item, null);
		}

		// A lone row gets SINGLE; otherwise the first is TOP, the last BOTTOM and the rows between
		// MIDDLE, so four rows give TOP, MIDDLE, MIDDLE, BOTTOM.
		if(getCount() == 1)
			tli.setBackground(DestinationItem.BACKGROUND.SINGLE);
		else if (position == 0)
			tli.setBackground(DestinationItem.BACKGROUND.TOP);
		else if(position == getCount() - 1)
			tli.setBackground(DestinationItem.BACKGROUND.BOTTOM);
		else
			tli.setBackground(DestinationItem.BACKGROUND.MIDDLE);

		tli.setItem(items.get(position));
		
		return tli;
	}
	
	/**
	 * Call after changing the list passed to the constructor; the adapter holds that same list
	 * object, not a copy.
	 */
	public void forceReload() {
		this.notifyDataSetChanged();
	}
}

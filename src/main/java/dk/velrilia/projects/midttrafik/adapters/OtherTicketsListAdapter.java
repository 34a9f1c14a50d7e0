/*
 * Shows purchasable products in a grouped list of OtherTicketsListItem rows, one per
 * mTicketProduct. A null list counts as empty, positions past the end read as missing and
 * disabled, and setItems swaps in a new list and refreshes at once.
 */
package dk.velrilia.projects.midttrafik.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velrilia.ticketappframework.services.model.mTicketProduct;

import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.adapteritems.OtherTicketsListItem;
import dk.velrilia.projects.midttrafik.adapteritems.TicketHistoryItem;

import java.util.ArrayList;

public class OtherTicketsListAdapter extends BaseAdapter {

	private ArrayList<mTicketProduct> items;
	private Context context;
	
	public OtherTicketsListAdapter(Context context, ArrayList<mTicketProduct> items) {
		this.items = items;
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

	public ArrayList<mTicketProduct> getItems() {
		return items;
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end give null instead of throwing.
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
		OtherTicketsListItem tli;
		
		if(convertView != null && convertView instanceof TicketHistoryItem) {
			tli = (OtherTicketsListItem) convertView;
		} else {
			tli = (OtherTicketsListItem) View.inflate(context, R.layout.other_ticket_list_item, null);
		}

		// Frame by position: SINGLE for one row, otherwise TOP for the first, BOTTOM for the last
		// and MIDDLE for those between.
		if(getCount() == 1)
			tli.setBackground(OtherTicketsListItem.BACKGROUND.SINGLE);
		else if (position == 0)
			tli.setBackground(OtherTicketsListItem.BACKGROUND.TOP);
		else if(position == getCount() - 1)
			tli.setBackground(OtherTicketsListItem.BACKGROUND.BOTTOM);
		else
			tli.setBackground(OtherTicketsListItem.BACKGROUND.MIDDLE);

		tli.setItem(items.get(position));
		
		return tli;
	}
	
	public void forceReload() {
		this.notifyDataSetChanged();
	}
	
	/**
	 * Replaces the list reference, so the old list is no longer read, then rebinds the visible
	 * rows.
	 */
	public void setItems(ArrayList<mTicketProduct> newItems) {
		this.items = newItems;
		forceReload();
	}
}

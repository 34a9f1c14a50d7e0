/*
 * Shows stored favourites as grouped rows and lets the caller delete and reorder them in the list
 * it passed in. Every row gets the same delete listener and the adapter-wide editing flag at bind
 * time, so a change to editing shows only after the rows are rebound. deleteItem and
 * rearrangeItemInList change that list in place and then refresh the view.
 */
package dk.velrilia.projects.midttrafik.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velrilia.ticketappframework.services.localappdb.Favorite;

import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.adapteritems.FavoritesListItem;

import java.util.ArrayList;

public class FavoritesListAdapter extends BaseAdapter {

	/**
	 * Read in getView for each row; set it, then call forceReload to apply it to the visible rows.
	 */
	public boolean editing = false;
	private ArrayList<Favorite> items;
	private Context context;
	private View.OnClickListener onDelete;
	
	public FavoritesListAdapter(Context context, ArrayList<Favorite> items, View.OnClickListener onDelete) {
		this.items = items;
		this.context = context;
		this.onDelete = onDelete;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public ArrayList<Favorite> getItems() {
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
		
		FavoritesListItem tli;
		
		if(convertView != null && convertView instanceof FavoritesListItem) {
			tli = (FavoritesListItem) convertView;
		} else {
			tli = (FavoritesListItem) View.inflate(context, R.layout.favorites_list_item, null);
		}
		
		tli.setOnDeleteListener(onDelete);
		
		tli.setEditing(editing);

		if(getCount() == 1)
			tli.setBackground(FavoritesListItem.BACKGROUND.SINGLE);
		else if (position == 0)
			tli.setBackground(FavoritesListItem.BACKGROUND.TOP);
		else if(position == getCount() - 1)
			tli.setBackground(FavoritesListItem.BACKGROUND.BOTTOM);
		else
			tli.setBackground(FavoritesListItem.BACKGROUND.MIDDLE);

		tli.setItem(items.get(position));
		
		return tli;
	}
	
	public void forceReload() {
		this.notifyDataSetChanged();
	}
	
	/**
	 * Removes the first favourite equal to deleteFav; nothing happens if none matches. The break
	 * ends the loop right after removal, before the for-each iterator advances over the changed
	 * ArrayList, which would throw ConcurrentModificationException.
	 */
	public void deleteItem(final Favorite deleteFav) {
		for (Favorite f : items) {
			if(f.equals(deleteFav)) {
				items.remove(deleteFav);
				forceReload();
				break;
			}
		}
	}
	
	/**
	 * Moves one favourite from mFrom to mTo, both given one higher than their list index;
	 * out-of-range positions are ignored. Example with A,B,C,D: from 2 to 4 becomes indexes 1 and
	 * 3, C and D shift up and B lands last, giving A,C,D,B; from 4 to 2 gives A,D,B,C.
	 */
	public void rearrangeItemInList(int mFrom, int mTo) {
		Log.d(getClass().getSimpleName(), "from: " + mFrom + " to: " + mTo);
		--mTo;
		--mFrom;
		
		if(mTo < 0 || mTo > items.size() -1 || mFrom < 0 || mFrom > items.size() -1)
			return; 
		
		Favorite tmp = items.get(mFrom);
		
		// Each set returns the value it replaced, which is carried to the next slot, so the moved
		// item ripples along without a second list.
		if(mFrom < mTo) {
			for (int i = mTo; i > mFrom;--i)
				tmp = items.set(i, tmp);
			
			tmp = items.set(mFrom, tmp);
		} else {
			for (int i = mTo; i < mFrom; ++i) 
				tmp = items.set(i, tmp);
			
			tmp = items.set(mFrom, tmp);
		}
		
		notifyDataSetChanged();
	}
}

/*
 * Backs the stored-cards list and edits it in place. The adapter keeps the caller's own list, and
 * deleteItem and rearrangeItemInList change that list directly before the ListView is told to
 * redraw. getItems returns the same list object, so the caller sees a new order or a deletion
 * without copying. getView pushes the editing flag and the delete listener onto every row it
 * binds.
 */
package dk.velrilia.projects.midttrafik.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velrilia.ticketappframework.services.model.mTicketPayment;

import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.adapteritems.StoredCardsListItem;

import java.util.ArrayList;

/**
 * Adapter over the stored payment cards, with edit mode, deletion and reordering.
 */
public class StoredCardsListAdapter extends BaseAdapter
{
    /**
     * Read on every getView. After changing it, call forceReload so visible rows pick it up.
     */
    public boolean editing = false;
    private ArrayList<mTicketPayment> items;
    private Context context;
    private View.OnClickListener onDelete;

    public StoredCardsListAdapter(Context context, ArrayList<mTicketPayment> items, View.OnClickListener onDelete)
    {
        this.items = items;
        this.context = context;
        this.onDelete = onDelete;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public int getCount()
    {
        return items == null ? 0 : items.size();
    }

    public ArrayList<mTicketPayment> getItems()
    {
        return items;
    }

    @Override
    public Object getItem(int position)
    {
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return items != null && position >= 0 && position < items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        StoredCardsListItem item;
        if (convertView instanceof StoredCardsListItem)
        {
            item = (StoredCardsListItem) convertView;
        }
        else
        {
            item = (StoredCardsListItem) View.inflate(context, R.layout.stored_cards_list_item, null);
        }

        // Recycled rows carry the values of their previous position, so both are set on every bind.
        item.setOnDeleteListener(onDelete);
        item.setEditing(editing);

        // Backgrounds depend only on the position in this adapter; with three cards, positions 0,
        // 1 and 2 get TOP, MIDDLE and BOTTOM, and one card alone gets SINGLE because that test
        // runs first.
        if (getCount() == 1)
            item.setBackground(StoredCardsListItem.BACKGROUND.SINGLE);
        else if (position == 0)
            item.setBackground(StoredCardsListItem.BACKGROUND.TOP);
        else if (position == getCount() - 1)
            item.setBackground(StoredCardsListItem.BACKGROUND.BOTTOM);
        else
            item.setBackground(StoredCardsListItem.BACKGROUND.MIDDLE);

        item.setItem(items.get(position));
        return item;
    }

    public void forceReload()
    {
        notifyDataSetChanged();
    }

    /**
     * Removes the first card equal to payment.
     */
    public void deleteItem(mTicketPayment payment)
    {
        // remove(Object) matches by equals and reports whether anything was removed, so a redraw
        // happens only when a card actually went.
        if (items.remove(payment))
        {
            forceReload();
        }
    }

    /**
     * Moves the card at list position from to list position to. Both positions are 1-based
     * because the list's header row counts; out-of-range moves are ignored.
     * Example: from 1 to 3 on [A,B,C] gives [B,C,A].
     */
    public void rearrangeItemInList(int from, int to)
    {
        Log.d(getClass().getSimpleName(), "from: " + from + " to: " + to);
        // The decrements turn list positions into item indexes. Example: from 3 to 1 on [A,B,C]
        // gives indexes 2 and 0; removing C leaves [A,B], and adding it at 0 gives [C,A,B].
        --from;
        --to;
        if (from < 0 || from >= items.size() || to < 0 || to >= items.size())
            return;

        // Removing first and then inserting at to lands the card at index to of the final list. to
        // is at most size - 1, which is still a valid add index after the removal.
        items.add(to, items.remove(from));
        notifyDataSetChanged();
    }
}

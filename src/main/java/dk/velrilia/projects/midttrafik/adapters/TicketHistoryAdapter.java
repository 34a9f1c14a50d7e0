/*
 * Shows the given tickets one per row, reusing a row when ListView offers one of the right class.
 * Each row gets a background from its place in the list and is then bound to its ticket through
 * setItem. getItem and isEnabled answer null and false outside the list.
 */
package dk.velrilia.projects.midttrafik.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velrilia.ticketappframework.services.model.Ticket;

import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.adapteritems.TicketHistoryItem;

import java.util.ArrayList;

/**
 * Adapter over the ticket history. Each row is the TicketHistoryItem itself, which the activity's click handler reads.
 */
public class TicketHistoryAdapter extends BaseAdapter
{
    private ArrayList<Ticket> items;
    private Context context;

    public TicketHistoryAdapter(Context context, ArrayList<Ticket> items)
    {
        this.items = items;
        this.context = context;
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
        TicketHistoryItem item;
        // instanceof is also false for a null convertView, so the first rows drawn go to the
        // inflate branch.
        if (convertView instanceof TicketHistoryItem)
        {
            item = (TicketHistoryItem) convertView;
        }
        else
        {
            item = (TicketHistoryItem) View.inflate(context, R.layout.ticket_history_item, null);
        }

        // getCount() == 1 is tested first, so a lone ticket gets SINGLE rather than TOP. With two
        // tickets, position 0 is TOP and position 1 BOTTOM.
        if (getCount() == 1)
            item.setBackground(TicketHistoryItem.BACKGROUND.SINGLE);
        else if (position == 0)
            item.setBackground(TicketHistoryItem.BACKGROUND.TOP);
        else if (position == getCount() - 1)
            item.setBackground(TicketHistoryItem.BACKGROUND.BOTTOM);
        else
            item.setBackground(TicketHistoryItem.BACKGROUND.MIDDLE);

        // Every bind sets both the background and the ticket, because a recycled row still holds
        // those of its former position.
        item.setItem(items.get(position));
        return item;
    }
}

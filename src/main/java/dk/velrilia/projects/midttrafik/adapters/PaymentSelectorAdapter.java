/*
 * Feeds a ListView with payment choices, and one test, isSpace, decides everything a row can be.
 * Enabling, view type, getItem and the row backgrounds all go through it, so a spacer can never be
 * clicked or handed out as an item. getView works out a payment row's place in its group only from
 * the rows directly before and after it.
 */
package dk.velrilia.projects.midttrafik.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velrilia.ticketappframework.services.model.mTicketPayment;

import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.adapteritems.PaymentSelectorItem;

import java.util.ArrayList;

/**
 * Adapter over the payment methods to choose from. A dummy payment named "space" is drawn as an
 * empty, unclickable spacer row; the spacer splits the list into groups whose rows get their
 * top, middle and bottom backgrounds within the group.
 */
public class PaymentSelectorAdapter extends BaseAdapter
{
    /** View type ids; they must stay within 0..getViewTypeCount()-1. */
    private static final int PAYMENT_CELL = 0;
    private static final int SPACE_CELL = 1;

    private ArrayList<mTicketPayment> items;
    private Context context;

    public PaymentSelectorAdapter(Context context, ArrayList<mTicketPayment> items)
    {
        this.items = items;
        this.context = context;
    }

    private boolean isSpace(int position)
    {
        // The constant is compared first, so a payment whose name is null counts as a payment, not
        // a spacer.
        return "space".equals(items.get(position).getName());
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // Returning false makes ListView ask isEnabled row by row, which is what keeps spacers
        // unclickable.
        return false;
    }

    @Override
    public int getCount()
    {
        return items == null ? 0 : items.size();
    }

    /**
     * The payment at position, or null for spacer rows and positions out of range.
     */
    @Override
    public Object getItem(int position)
    {
        return isEnabled(position) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return items != null && position >= 0 && position < items.size() && !isSpace(position);
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        return isSpace(position) ? SPACE_CELL : PAYMENT_CELL;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // ListView only hands back a recycled view of the same view type.
        if (isSpace(position))
        {
            // Spacer rows carry no data, so a recycled spacer is returned unchanged.
            return convertView != null ? convertView : View.inflate(context, R.layout.payment_selector_space_item, null);
        }
        PaymentSelectorItem item = convertView != null ? (PaymentSelectorItem) convertView
                : (PaymentSelectorItem) View.inflate(context, R.layout.payment_selector_item, null);

        // The end-of-list tests come first, so the neighbour lookups never read outside the list.
        // Example: with [P, space, Q, R], P is first and last (SINGLE), Q follows a spacer (TOP)
        // and R ends the list (BOTTOM).
        boolean first = position == 0 || isSpace(position - 1);
        boolean last = position == getCount() - 1 || isSpace(position + 1);
        if (first && last)
            item.setBackground(PaymentSelectorItem.BACKGROUND.SINGLE);
        else if (first)
            item.setBackground(PaymentSelectorItem.BACKGROUND.TOP);
        else if (last)
            item.setBackground(PaymentSelectorItem.BACKGROUND.BOTTOM);
        else
            item.setBackground(PaymentSelectorItem.BACKGROUND.MIDDLE);

        item.setItem(items.get(position));
        return item;
    }
}

/*
 * Lists the user's vouchers, one row each. A recycled row is reused when it is a VoucherListItem,
 * and a new one is inflated otherwise. Every bind sets the background from the voucher's place in
 * the list and then the voucher through setItem, since a recycled row still shows its previous
 * position.
 */
package dk.velrilia.projects.midttrafik.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velrilia.ticketappframework.services.model.mTicketVoucher;

import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.adapteritems.VoucherListItem;

import java.util.ArrayList;

/**
 * Adapter over the user's vouchers (klippekort).
 */
public class VoucherListAdapter extends BaseAdapter
{
    private ArrayList<mTicketVoucher> items;
    private Context context;

    public VoucherListAdapter(Context context, ArrayList<mTicketVoucher> items)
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
        // getItem and isEnabled share the same range test, so a row is clickable exactly when it
        // has a voucher.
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
        VoucherListItem item;
        // instanceof is false for a null convertView, so the first rows drawn are inflated.
        if (convertView instanceof VoucherListItem)
        {
            item = (VoucherListItem) convertView;
        }
        else
        {
            item = (VoucherListItem) View.inflate(context, R.layout.voucher_list_item, null);
        }

        // Example: two vouchers give TOP and BOTTOM; only a list of one reaches SINGLE.
        if (getCount() == 1)
            item.setBackground(VoucherListItem.BACKGROUND.SINGLE);
        else if (position == 0)
            item.setBackground(VoucherListItem.BACKGROUND.TOP);
        else if (position == getCount() - 1)
            item.setBackground(VoucherListItem.BACKGROUND.BOTTOM);
        else
            item.setBackground(VoucherListItem.BACKGROUND.MIDDLE);

        item.setItem(items.get(position));
        return item;
    }
}

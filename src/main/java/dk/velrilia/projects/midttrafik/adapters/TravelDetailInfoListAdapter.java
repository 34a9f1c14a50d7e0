/*
 * Shows the subtrips of one trip, one freshly inflated row per subtrip. Each row's background
 * marks its place in the list (first, middle, last or only), and setItem then fills the row from
 * its subtrip. Positions outside the list give null from getItem and false from isEnabled.
 */
package dk.velrilia.projects.midttrafik.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenSubtrip;

import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.adapteritems.TravelDetailInfoListItem;

import java.util.ArrayList;

/**
 * Adapter over the legs (subtrips) of one trip.
 */
public class TravelDetailInfoListAdapter extends BaseAdapter
{
    private ArrayList<RejseplanenSubtrip> items;
    private Context context;

    public TravelDetailInfoListAdapter(Context context, ArrayList<RejseplanenSubtrip> items)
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
        // A null list yields zero rows, so getView is never asked for a position in it.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /**
     * The id is the position itself, so a row's id changes whenever the list changes.
     */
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
        // setItem appends subtrip views without clearing old ones, so rows are never recycled.
        TravelDetailInfoListItem item = (TravelDetailInfoListItem) View.inflate(context, R.layout.travel_detail_info_list_item, null);

        // Example: three subtrips get TOP, MIDDLE and BOTTOM. A single subtrip gets SINGLE because
        // that test runs first.
        if (getCount() == 1)
            item.setBackground(TravelDetailInfoListItem.BACKGROUND.SINGLE);
        else if (position == 0)
            item.setBackground(TravelDetailInfoListItem.BACKGROUND.TOP);
        else if (position == getCount() - 1)
            item.setBackground(TravelDetailInfoListItem.BACKGROUND.BOTTOM);
        else
            item.setBackground(TravelDetailInfoListItem.BACKGROUND.MIDDLE);

        item.setItem(items.get(position));
        return item;
    }
}

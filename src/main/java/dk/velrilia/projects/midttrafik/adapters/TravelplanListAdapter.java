/*
 * Lists the journey planner's trips, one newly inflated row per trip. Each row's background
 * follows the trip's place in the list, and setItem then fills the row from its trip. getItem and
 * isEnabled give null and false for positions outside the list.
 */
package dk.velrilia.projects.midttrafik.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenTrip;

import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.adapteritems.TravelplanListItem;

import java.util.ArrayList;

/**
 * Adapter over the trips found by the journey planner. It must be given the TravelplanListActivity
 * as context, because the rows report their clicks to it.
 */
public class TravelplanListAdapter extends BaseAdapter
{
    private ArrayList<RejseplanenTrip> items;
    private Context context;

    public TravelplanListAdapter(Context context, ArrayList<RejseplanenTrip> items)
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
        // Since areAllItemsEnabled is false, ListView checks this for every row; every in-range
        // trip row is clickable.
        return items != null && position >= 0 && position < items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // setItem appends subtrip views without clearing old ones, so rows are never recycled.
        TravelplanListItem item = (TravelplanListItem) View.inflate(context, R.layout.travel_plan_list_item, null);

        // Example with four trips: TOP, MIDDLE, MIDDLE, BOTTOM.
        if (getCount() == 1)
            item.setBackground(TravelplanListItem.BACKGROUND.SINGLE);
        else if (position == 0)
            item.setBackground(TravelplanListItem.BACKGROUND.TOP);
        else if (position == getCount() - 1)
            item.setBackground(TravelplanListItem.BACKGROUND.BOTTOM);
        else
            item.setBackground(TravelplanListItem.BACKGROUND.MIDDLE);

        item.setItem(items.get(position));
        return item;
    }
}

/*
 * Lists saved payment cards, each row showing a display name and a logo. The three lists are
 * parallel: getCount, getItem and isEnabled use the first, while getView reads the display name
 * and logo at the same index, so the other two must be at least as long as the first.
 */
package dk.velrilia.projects.midttrafik.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.adapteritems.SaveCreditCardItem;

import java.util.ArrayList;

public class CreditCardAdapter extends BaseAdapter {

	private ArrayList<String> items;
    private ArrayList<String> displays;
    private ArrayList<Integer> logos;
	private Context context;
	
	public CreditCardAdapter(Context context, ArrayList<String> creditCardList, ArrayList<String> creditCardDispList, ArrayList<Integer> creditCardLogoList) {
		this.items = creditCardList;
        this.logos = creditCardLogoList;
        this.displays = creditCardDispList;
		this.context = context;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		// A null list gives an empty adapter rather than an exception.
		return items == null ? 0 : items.size();
	}

	public ArrayList<String> getItems() {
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
        Log.d(getClass().getSimpleName(), "getView: " + position);
        final Integer logoRes = logos.get(position);
        final String name = displays.get(position);

        SaveCreditCardItem tli;
        if(convertView != null && convertView instanceof SaveCreditCardItem) {
            tli = (SaveCreditCardItem) convertView;
        } else {
            tli = (SaveCreditCardItem) View.inflate(context, R.layout.save_credit_card_item, null);
        }

        // Picks the grouped-list frame: a single card gets SINGLE; with three cards, positions 0,
        // 1 and 2 get TOP, MIDDLE and BOTTOM.
        if(getCount() == 1)
            tli.setBackground(SaveCreditCardItem.BACKGROUND.SINGLE);
        else if (position == 0)
            tli.setBackground(SaveCreditCardItem.BACKGROUND.TOP);
        else if(position == getCount() - 1)
            tli.setBackground(SaveCreditCardItem.BACKGROUND.BOTTOM);
        else
            tli.setBackground(SaveCreditCardItem.BACKGROUND.MIDDLE);

        tli.setItem(name, logoRes);

        return tli;
    }
	
	/**
	 * Rebinds the visible rows after the lists were changed in place.
	 */
	public void forceReload() {
		this.notifyDataSetChanged();
	}
}

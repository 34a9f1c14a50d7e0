/*
 * Feeds a read-only confirm-order list from string maps, one map per row, where each map's "type"
 * value picks one of three layouts: "uint" rows show a product name and amount, "payment" rows
 * show the chosen payment method, and any other value gives a plain description row. The adapter
 * keeps the payment row it bound last so setSelectedPayment can update that row's text in place,
 * so a payment row must have been drawn before that method is called.
 */
package dk.velrilia.projects.midttrafik.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.mTicketPayment;

import dk.velrilia.projects.midttrafik.AppFonts;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.adapteritems.ConfirmOrderPaymentItem;
import dk.velrilia.projects.midttrafik.adapteritems.ConfirmOrderPropertiesItem;
import dk.velrilia.projects.midttrafik.ui.Localizer;

import java.util.ArrayList;
import java.util.HashMap;

public class ConfirmOrderAdapter extends BaseAdapter {

	/**
	 * View type ids returned by getItemViewType; they must stay within 0 to getViewTypeCount()-1.
	 */
	private static final int ConfirmOrderPropertiesCell = 0;
	private static final int ConfirmOrderPaymentCell = 1;
	private static final int TableViewCell = 2;
	
	private ArrayList<HashMap<String, String>> propertyList;
	private mTicketPayment selectedPayment;
	private Context context;
	private ConfirmOrderPaymentItem payItem;
	
	private int numProperyCells = 0; 
	
	public ConfirmOrderAdapter(Context context, ArrayList<HashMap<String,String>> items, mTicketPayment selectedPayment) {
		this.propertyList = items;
		this.selectedPayment = selectedPayment;
		this.context = context;
		this.numProperyCells = 0;
		Log.d(getClass().getSimpleName(), "propertyList: " + items.toString());
	}
	
	/**
	 * Together with isEnabled, makes no row selectable or clickable as a whole.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		return propertyList.size();
	}

	public ArrayList<HashMap<String, String>> getItems() {
		return propertyList;
	}

	@Override
	public Object getItem(int position) {
		return propertyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

    /**
     * Stores the payment and rewrites the text of the payment row bound last in getView; payItem
     * is null until such a row has been bound, so this must not run earlier.
     */
    public void setSelectedPayment(mTicketPayment payment) {
        this.selectedPayment = payment;
        this.payItem.setPaymentText(Localizer.createLocalizedPaymentMethod(context, selectedPayment));
        this.payItem.invalidate();
    }

	/**
	 * Three types let the list hand back a convertView only from a row of the same type, which is
	 * what makes the casts of convertView in getView hold.
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Every row map needs a "type" entry, or equalsIgnoreCase is called on null. Matching
		// ignores case, so "UINT" also selects the properties cell.
		String typeString = propertyList.get(position).get("type");
		return typeString.equalsIgnoreCase("uint") ? ConfirmOrderPropertiesCell : (typeString.equalsIgnoreCase("payment") ? ConfirmOrderPaymentCell : TableViewCell);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String,String> item = propertyList.get(position);
		int type = getItemViewType(position);
		
		RelativeLayout layout;
		switch (type) {
			case ConfirmOrderPaymentCell:
				ConfirmOrderPaymentItem orderPayItem;
				if(convertView == null) {
					orderPayItem = (ConfirmOrderPaymentItem) View.inflate(context, R.layout.confirm_order_payment_item, null);
					layout = orderPayItem;
				} else {
					orderPayItem = (ConfirmOrderPaymentItem) convertView;
					layout = orderPayItem;
				}

				Log.d(getClass().getSimpleName(), "getView: " + position + " type: ConfirmOrderPaymentCell");

				orderPayItem.setPaymentText(Localizer.createLocalizedPaymentMethod(context, selectedPayment));
				orderPayItem.setItem(item);

                // Kept for setSelectedPayment; with several payment rows only the one bound last
                // is updated.
                payItem = orderPayItem;
				break;
			case ConfirmOrderPropertiesCell:
				ConfirmOrderPropertiesItem orderPropItem;
				if(convertView == null) {
					orderPropItem = (ConfirmOrderPropertiesItem) View.inflate(context, R.layout.confirm_order_properties_item, null);
					layout = orderPropItem;
				} else {
					orderPropItem = (ConfirmOrderPropertiesItem) convertView;
					layout = orderPropItem;
				}
				
				orderPropItem.setProductText(item.get("name"));
				orderPropItem.setAmountText(item.get("defaultValue"));
				
				// Properties rows need an "img" entry; a value other than these three names leaves
				// the background unchanged, which on a recycled view is the previous row's
				// background.
				if(item.get("img").equalsIgnoreCase("OrderOptionTableTop"))
					orderPropItem.setBackground(ConfirmOrderPropertiesItem.BACKGROUND.TOP);
				else if(item.get("img").equalsIgnoreCase("OrderOptionTableMid"))
					orderPropItem.setBackground(ConfirmOrderPropertiesItem.BACKGROUND.MIDDLE);
				else if(item.get("img").equalsIgnoreCase("OrderOptionTableLow"))
					orderPropItem.setBackground(ConfirmOrderPropertiesItem.BACKGROUND.BOTTOM);
				
				// Each stepper button carries its row as tag, so a click handler can reach the row
				// from the clicked view.
				orderPropItem.findViewById(R.id.plus).setTag(layout);
				orderPropItem.findViewById(R.id.minus).setTag(layout);
				
				orderPropItem.setItem(item);
				
				break;
			default:
				if(convertView == null) {		
					// The bold font is set only on a freshly inflated description row; recycled
					// rows already carry it.
					layout = (RelativeLayout) View.inflate(context, R.layout.confirm_order_desc_item, null);
					((TextView) layout.findViewById(R.id.spaceText)).setTypeface(AppFonts.fonts.get("ConduitITCStdBold"));
				} else {
					layout = (RelativeLayout) convertView;
				}
				break;
		}
		
		
		return layout;
	}
	
	/**
	 * Resets numProperyCells and makes the list rebind its visible rows from propertyList.
	 */
	public void forceReload() {
		this.numProperyCells = 0;
		this.notifyDataSetChanged();
	}
}

package dk.velrilia.projects.midttrafik.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velrilia.ticketappframework.services.model.mTicketPayment;

import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.adapters.PaymentSelectorAdapter;
import dk.velrilia.projects.midttrafik.ui.HeaderController;

import java.util.ArrayList;

/**
 * Activity letting the user choose a payment method.
 * @see {@link PaymentSelectorAdapter}
 *
 */
public class PaymentSelectorActivity extends ListActivity {
	private PaymentSelectorAdapter adapter;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_selector);
		
		//Set up header-view
		HeaderController header = (HeaderController) findViewById(R.id.payment_selector_header);
		header.setTitle("Betaling");
		
		// The list arrives through the application's transferObj. It is cleared right away so it
		// is read only once; a recreated screen finds it gone and closes, choosing nothing.
		ArrayList<mTicketPayment> paymentMethods = (ArrayList<mTicketPayment>)((MobilbilletterApplication)getApplication()).transferObj;

		((MobilbilletterApplication)getApplication()).transferObj = null;
		if (paymentMethods == null) {
			finish();
			return;
		}
		
		//add a spacer row before the last entry of the list 
		ArrayList<mTicketPayment> displayList = new ArrayList<mTicketPayment>();
		// With three methods A, B, C the list becomes A, B, space, C. A single method gets no
		// spacer.
		int count = 0;
		for (mTicketPayment payment : paymentMethods) {
			displayList.add(payment);
			
			count++;
			
			if (paymentMethods.size()>=2) { //hvis der er mindst 2 betalingsmetoder tilføjer vi et blankt element før det sidste element i adapteren
				if (paymentMethods.size()-1 == count) {
					mTicketPayment pay = new mTicketPayment();
					pay.setName("space");
					displayList.add(pay);
				}
			}
		}
				
		ListView lv = getListView();
		LayoutInflater inflater = getLayoutInflater();
		ViewGroup header2 = (ViewGroup)inflater.inflate(R.layout.space_header, lv, false);
		lv.addHeaderView(header2, null, false);
		
		ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.space_header, lv, false);
		lv.addFooterView(footer, null, false);
		
		adapter = new PaymentSelectorAdapter(this, displayList);
		setListAdapter(adapter);
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// Position 0 is the header view, so position-1 is the adapter index.
		mTicketPayment payment = (mTicketPayment)adapter.getItem(position-1);
		
		if (payment!=null) {
			
			Log.d(getClass().getSimpleName(), "payment: " + payment.getName());
			
			//Gem den valgte betalingsmetode og returner til den kaldende aktivitet
			((MobilbilletterApplication)getApplication()).transferObj = payment;
			// Result code 1 tells the caller that a choice was stored in transferObj.
			setResult(1);
			finish();
		}
	}
}

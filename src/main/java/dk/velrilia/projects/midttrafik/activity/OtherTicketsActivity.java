/*
 * Shows a list of ticket products fetched from the ticket service and sends the chosen product's
 * id back to the main screen. onCreate adds spacer rows and an empty adapter. Each onResume
 * requests the catalog again, and the Handler fills the adapter when the response arrives. Row
 * tags carry product ids, which both the row click and the info button read. The info button pulls
 * a title and body out of tagged description text with regular expressions.
 */
package dk.velrilia.projects.midttrafik.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velrilia.ticketappframework.services.model.mTicketProduct;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.mticket.mTicketProductCatalogResponse;

import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.adapters.OtherTicketsListAdapter;
import dk.velrilia.projects.midttrafik.errorhandler.ErrorHandler;
import dk.velrilia.projects.midttrafik.ui.HeaderController;
import dk.velrilia.projects.midttrafik.utils.GetProductCatalogSorter;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OtherTicketsActivity extends BaseListActivity {
	
	/**
	 * Set in onCreate; the catalog request in onResume and the info button both depend on it being
	 * assigned first.
	 */
	private mTicketInterface mTicket;

	private OtherTicketsListAdapter adapter;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_tickets);
		
		// Store the mticket interface in an easier to use reference variable
		mTicket = ((MobilbilletterApplication)getApplication()).mTicket;
		
		//Set up header-view
		HeaderController header = (HeaderController) findViewById(R.id.other_tickets_header);
		header.setTitle("Andre billetter");
		
		ListView lv = getListView();
		LayoutInflater inflater = getLayoutInflater();
		ViewGroup header2 = (ViewGroup)inflater.inflate(R.layout.space_header, lv, false);
		// The header and footer spacers are not selectable. Because the header takes position 0,
		// list positions are shifted by one, so clicks read the row's tag instead of using the
		// position.
		lv.addHeaderView(header2, null, false);
		ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.space_header, lv, false);
		lv.addFooterView(footer, null, false);
		
		// Starts empty so the list can draw before the catalog arrives; the Handler replaces the
		// items later.
		adapter = new OtherTicketsListAdapter(this, new ArrayList<mTicketProduct>());
		setListAdapter(adapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//Make a server-request to get the productcatalog
		mTicket.getProductCatalog(false, true, false, false, new GetProductCatalogSorter(this, GetProductCatalogSorter.M_TICKET_IGNORE_ZONE_TICKETS_BUT_NOT_ONE_ZONE_TICKET, false), productCatalogResponse);
	}
	
	/**
	 * Handles ProductCatalog-request from server
	 */
	Handler productCatalogResponse = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mTicketProductCatalogResponse response = (mTicketProductCatalogResponse)msg.obj;
			
			// When the error handler reports that it dealt with the response, the list is left
			// unchanged.
			if (ErrorHandler.handleMTicketResponse(response, OtherTicketsActivity.this, ErrorHandler.HANDLE_ALL)) {
				return;
			}
			
			// A return code other than -1 shows an alert, but processing continues, so any
			// products in the response are still listed.
			if (response.getReturnCode()!=-1) { 
				ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), "Fejl", response.getErrorMsg(), OtherTicketsActivity.this);
			}
			
			for (mTicketProduct prod : response.getProducts()) {
				Log.d(this.getClass().getSimpleName(), "prod.productId = " + prod.getId() + " prod.name = " + prod.getName());
				
				// 1-zone tickets get a localized display name
				if (prod.getId()==GetProductCatalogSorter.TICKETID_ZONE1 || prod.getId()==GetProductCatalogSorter.TICKETID_ZONE1_CHILD) {
					// Only the adult and child 1-zone ids are renamed. The name is changed on the
					// product objects themselves before they are handed to the adapter.
					prod.setName(getString(R.string.other_tickets_1zone_name));
				}			}
			
			adapter.setItems(response.getProducts());
		}
	};
	
	/**
	 * Called when the "i" (productinfo) button is clicked
	 * @param v the clicked view
	 */
	public void onProductInfoClicked(View v) {
		
		Object tag = v.getTag();
		
		if (tag!=null) {
			// A tag that is not an Integer would throw ClassCastException here.
			int id = (Integer)tag;
			
			String info = mTicket.getProductDescriptionForProduct(id);
			
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    // If a tag is missing from the description, the title or body is empty instead of
		    // causing an error.
		    builder.setTitle(getTitleFromInfo(info))
		           .setMessage(getBodyFromInfo(info))
		           .setCancelable(false)
		           .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
		               }
		           });
		    AlertDialog alert = builder.create();
		    alert.show();
		}		
	}
	
	/**
	 * Line breaks are removed first because '.' does not match newlines. The greedy group runs
	 * from the first opening tag to the last closing tag, so
	 * "<Paragraph>a</Paragraph><Paragraph>b</Paragraph>" yields "a</Paragraph><Paragraph>b". Null
	 * input returns "".
	 */
	private String getBodyFromInfo(String info) {
		if (info!=null) {
			//Fjern linjeskift fra stringen
			String s = info.replaceAll("\\n|\\r|\\r\\n", "");
			//Definer patternet
			Pattern p = Pattern.compile("<Paragraph>(.*)</Paragraph>");
			//match patternet i strengen
		    Matcher m = p.matcher(s);
		    //find patternet i strengen
		    boolean f = m.find();
		    
		    if (f) {
		    	Log.w(getClass().getSimpleName(), "Match: {" + f + "}");
		    	return m.group(1); //den streng, som pmatches indkapslet med rund parentes
		    }
		}
		return "";
	}
	
	/**
	 * Same steps as getBodyFromInfo, applied to the LargeHeader tag.
	 */
	private String getTitleFromInfo(String info) {
		if (info!=null) {
			//Fjern linjeskift fra stringen
			String s = info.replaceAll("\\n|\\r|\\r\\n", "");
			//Definer patternet
			Pattern p = Pattern.compile("<LargeHeader>(.*)</LargeHeader>");
			//match patternet i strengen
		    Matcher m = p.matcher(s);
		    //find patternet i strengen
		    boolean f = m.find();
		    
		    if (f) {
		    	Log.w(getClass().getSimpleName(), "Match: {" + f + "}");
		    	return m.group(1); //den streng, som pmatches indkapslet med rund parentes
		    }
		}
		return "";
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		Object tag = v.getTag();
		
		if (tag!=null) {
			// Clicks on views without a tag are ignored.
			int idTag = (Integer)tag;
			
			Log.d("TAG", "Product id: " + idTag);
			Intent intent = new Intent(OtherTicketsActivity.this, MainActivity.class);
			intent.putExtra("productId", (Integer)v.getTag());
			// CLEAR_TOP with SINGLE_TOP closes the activities above an existing MainActivity and
			// hands it this intent instead of creating a new instance.
			intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); //Fjern aktiviter op til mainactivity
			startActivity(intent);
		}
	}
}

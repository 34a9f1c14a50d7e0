/*
 * Shows the user's stored payment cards in a draggable list and lets them rename, reorder, delete
 * or add cards, or remove all cards at once. When the window gains focus with shouldRefresh set, a
 * worker thread asks the shared ticket service for stored payment methods. The onPaymentMethods
 * handler then fills a new adapter, switches between the list and the empty text, and after the
 * first layout picks which copy of the reset and new buttons to show. Leaving edit mode renumbers
 * the cards and sends each one to the service. Deletion goes from a confirm dialog through
 * onDelete to the service, whose reply handler sets shouldRefresh again when the removal fails.
 * The Handler fields are built with the activity on the main thread, so their messages are handled
 * on that thread's looper.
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
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.mTicketPayment;
import com.velrilia.ticketappframework.services.mticket.mTicketBaseResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.mticket.mTicketPaymentMethodsResponse;

import dk.velrilia.projects.midttrafik.AppFonts;
import dk.velrilia.projects.midttrafik.MidttrafikConstants;
import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.adapters.StoredCardsListAdapter;
import dk.velrilia.projects.midttrafik.errorhandler.ErrorHandler;
import dk.velrilia.projects.midttrafik.ui.DragListener;
import dk.velrilia.projects.midttrafik.ui.DropListener;
import dk.velrilia.projects.midttrafik.ui.HeaderController;
import dk.velrilia.projects.midttrafik.ui.TabController;
import dk.velrilia.projects.midttrafik.views.DraggableListView;

import java.util.Iterator;

public class StoredCardsListActivity extends BaseListActivity {
	
	/**
	 * Ticket service taken from the application object in onCreate; every server request on this
	 * screen goes through it.
	 */
	private mTicketInterface mTicket;
	/**
	 * Created only when a load returns at least one card, so it stays null after an empty or
	 * failed load; the drop, delete and reset-done paths check for that.
	 */
	private StoredCardsListAdapter adapter;
	private View activityWheel;
	private TabController naviTabBar;
	private HeaderController headerCon;
	/**
	 * resetBtn/newBtn and footerResetBtn/footerNewBtn are two placements of the same two actions;
	 * after a load, the layout listener shows one button of each pair and hides the other.
	 */
	private Button resetBtn;
	private Button newBtn;
	private Button footerResetBtn;
	private Button footerNewBtn;
	private boolean shouldRefresh = true;
	/**
	 * True after the load handler has shown an error alert; onPause and the one focus gain it
	 * suppresses both clear it.
	 */
	private boolean launchedError = false;
	
	private View noItemsText; 
	
	private ViewGroup header;
	private ViewGroup footer;
	
	/**
	 * Holds the most recently started background thread, either the payment-method load or the
	 * remove-all request; losing window focus interrupts that thread.
	 */
	private Thread workerThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stored_cards_list_view);
		
        activityWheel = findViewById(R.id.progressBar);
		
        noItemsText = findViewById(R.id.noItemsText);
        TextView tv = (TextView) noItemsText.findViewById(R.id.descText);
        tv.setTypeface(AppFonts.fonts.get("ConduitITCStdBold"));
        
		headerCon = (HeaderController) findViewById(R.id.stored_cards_header);
		headerCon.setTitle("Betalingskort");
		headerCon.setRightButton("Rediger", onRightNavBtnPressed);
		// The edit button stays hidden until a load returns at least one card.
		headerCon.setRightButtonVisibility(View.INVISIBLE);

		DraggableListView lv = (DraggableListView) getListView();
        
        LayoutInflater inflater = getLayoutInflater();
        // Header and footer are inflated with the list as parent for their layout params but not
        // attached, then added as non-selectable rows here, before the load handler sets any
        // adapter.
        header = (ViewGroup) inflater.inflate(R.layout.stored_cards_list_header, lv, false);
        lv.addHeaderView(header, null, false);

        footer = (ViewGroup) inflater.inflate(R.layout.stored_cards_list_footer, lv, false);
        lv.addFooterView(footer, null, false);
        lv.setAllowDragOnBottomView(false);

        TextView date = (TextView)header.findViewById(R.id.dateText);
        date.setTypeface(AppFonts.fonts.get("ConduitITCStdBold"));
		
		mTicket = ((MobilbilletterApplication) getApplication()).mTicket;
		
		footerResetBtn = (Button) findViewById(R.id.button_reset_1);
		resetBtn = (Button) findViewById(R.id.button_reset_2);
		footerNewBtn = (Button) findViewById(R.id.button_new_1);
		newBtn = (Button) findViewById(R.id.button_new_2);
		footerResetBtn.setTypeface(AppFonts.fonts.get("ConduitITCStdMedium"));
		footerResetBtn.setTextSize(getResources().getDimension(R.dimen.global_button_text_size));
		resetBtn.setTypeface(AppFonts.fonts.get("ConduitITCStdMedium"));
		resetBtn.setTextSize(getResources().getDimension(R.dimen.global_button_text_size));
		footerNewBtn.setTypeface(AppFonts.fonts.get("ConduitITCStdMedium"));
		footerNewBtn.setTextSize(getResources().getDimension(R.dimen.global_button_text_size));
		newBtn.setTypeface(AppFonts.fonts.get("ConduitITCStdMedium"));
		newBtn.setTextSize(getResources().getDimension(R.dimen.global_button_text_size));

        lv.setDropListener(mDropListener);
        lv.setDragListener(mDragListener);
        
        // Dragging stays off until the edit button turns editing on.
        lv.setEditable(false);
	    
        shouldRefresh = true;
        
        naviTabBar = (TabController) findViewById(R.id.navi_tab_view);
    	
    	Button iBtn = (Button) findViewById(R.id.ibutton);
		Button iBtn2 = (Button) findViewById(R.id.ibutton2);
		iBtn.setVisibility(View.GONE);
		iBtn2.setVisibility(View.GONE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 7 with a positive result forwards, and the result code itself becomes
		// the "zones" extra; for example, result 3 opens MainActivity with zones=3.
		if(requestCode == 7 && resultCode > 0){
			/*
	    	 * Return to MainActivity
	    	 */
	    	Intent i = new Intent(StoredCardsListActivity.this, MainActivity.class);
	    	i.putExtra("zones", resultCode);
	    	// CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the back stack and drops
	    	// the screens above it, instead of stacking a new copy.
	    	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

	    	// start MainActivity
	    	startActivity(i);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		launchedError = false;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// The payment list is reloaded at most once each time shouldRefresh is set, which happens
		// in onCreate, after opening the new-card screen and after a failed card removal. If an
		// error dialog was just shown, that reload is skipped once and the flag is cleared.
		if(hasFocus && shouldRefresh) {
			shouldRefresh = false;
			if(!launchedError) {
				activityWheel.setVisibility(View.VISIBLE);
				// The service call runs off the UI thread, and its reply is handed to the
				// onPaymentMethods handler.
				workerThread = new Thread(new Runnable() {
					public void run() {
						mTicket.getPaymentMethods(MidttrafikConstants.M_TICKET_PAYMENTMETHODS_STOREDCARDS, null, onPaymentMethods, StoredCardsListActivity.this);
						
					}
				});
				workerThread.start();
			} else {
				Log.d(getClass().getSimpleName(), "launchedError");
				launchedError = false;
			}
		} else if(!hasFocus) {
			// Losing focus, for example to a dialog or another screen, interrupts the last worker
			// and hides the spinner; the interrupt only stops work that reacts to interruption.
			workerThread.interrupt();
			activityWheel.setVisibility(View.GONE);
		}
	}
	
	
	Handler onPaymentMethods = new Handler() {
		public void handleMessage(Message m) {
			activityWheel.setVisibility(View.GONE);
			
			mTicketPaymentMethodsResponse response = (mTicketPaymentMethodsResponse) m.obj;
			
			// When ErrorHandler reports that it handled the response, this handler does nothing
			// more.
			if(!ErrorHandler.handleMTicketResponse(response, StoredCardsListActivity.this, ErrorHandler.HANDLE_ALL)) {
				// A return code of -1 leads to the list being shown; any other code shows an alert
				// and sets launchedError.
				if(response.getReturnCode() != -1) {
					ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), "Fejl", 
							response.getErrorMsg(), StoredCardsListActivity.this);
					launchedError = true;
				} else {
					
					header.setVisibility(View.VISIBLE);
					
					// With no cards, the empty text replaces the list and no adapter is set, so
					// whatever adapter an earlier load set stays attached.
					if(response.getPayments().size() <= 0) {
						
						noItemsText.setVisibility(View.VISIBLE);
						getListView().setVisibility(View.INVISIBLE);
						
						headerCon.setRightButtonVisibility(View.INVISIBLE);
						
					} else {
						
						noItemsText.setVisibility(View.GONE);
						getListView().setVisibility(View.VISIBLE);
						
						headerCon.setRightButtonVisibility(View.VISIBLE);
						
				        // A fresh adapter is built on every load, and the row delete buttons are
				        // wired to onDeleteClicked.
				        adapter = new StoredCardsListAdapter(
				        		StoredCardsListActivity.this, response.getPayments(), onDeleteClicked);
				        setListAdapter(adapter);
				        // The listener runs after the rows are laid out. It sums the heights of
				        // the visible child views, header and footer rows included. For example,
				        // children totalling 400 px in a 600 px list leave spare room, so the _2
				        // buttons show and the footer copies hide; at 600 px or more the footer
				        // copies show instead. The listener then removes itself, so later layouts
				        // keep this choice.
				        getListView().getViewTreeObserver().addOnGlobalLayoutListener(
				        		new ViewTreeObserver.OnGlobalLayoutListener() {
				        	public void onGlobalLayout() {
				    			float childHeights = 0;
				    			for(int i = 0; i<getListView().getChildCount(); i++) {
				    				childHeights+= getListView().getChildAt(i).getHeight();
				    			}
				    			Log.d(getClass().getSimpleName(), 
				    					"childHeights: "+childHeights+" < getListView().getHeight(): "+getListView().getHeight());
				    			if(childHeights < getListView().getHeight()) {
				    				resetBtn.setVisibility(View.VISIBLE);
				    				footerResetBtn.setVisibility(View.GONE);
				    				newBtn.setVisibility(View.VISIBLE);
				    				footerNewBtn.setVisibility(View.GONE);
				    			} else {
				    				resetBtn.setVisibility(View.GONE);
				    				footerResetBtn.setVisibility(View.VISIBLE);
				    				newBtn.setVisibility(View.GONE);
				    				footerNewBtn.setVisibility(View.VISIBLE);
				    			}
				        		getListView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
				        	}
				        });
					}
				}
			}
		}
	};
	
	/**
	 * Opens InfoActivity, passing the raw resource to display and the title as extras.
	 */
	View.OnClickListener onInfoBtnPressed = new View.OnClickListener() {

		public void onClick(View v) {
			Log.d(getClass().getSimpleName(), "onInfoBtnPressed");
			Intent intent = new Intent(StoredCardsListActivity.this, InfoActivity.class);
			intent.putExtra("raw", R.raw.my_credit_card_list_info);
			intent.putExtra("title", "Information");
			startActivity(intent);
		}
	};
	
	View.OnClickListener onRightNavBtnPressed = new View.OnClickListener() {
		
		public void onClick(View v) {
			Log.d(getClass().getSimpleName(), "onRightNavBtnPressed");
			
			// Flipping editing and reloading the adapter redraws the rows in the other mode, and
			// drag is enabled on the list only while editing.
			adapter.editing = !adapter.editing;
			adapter.forceReload();
			DraggableListView lv = ((DraggableListView) getListView());
        	lv.setEditable(adapter.editing);
        	
        	if(adapter.editing) {
        		headerCon.setRightButton(getString(R.string.ok), onRightNavBtnPressed);
        	} else {
        		headerCon.setRightButton("Rediger", onRightNavBtnPressed);
        		// When editing ends, the cards are renumbered upward from the smallest existing
        		// ordering, in the order getItems returns them. For example, orderings 5, 2, 9
        		// become 2, 3, 4. The 99999 start value is kept only if every ordering is 99999 or
        		// more, and an empty list sends nothing.
        		int lowestOrdering = 99999;
        		
        		Iterator<mTicketPayment> iterator = adapter.getItems().iterator();
    			while(iterator.hasNext()) {
    				mTicketPayment pay = iterator.next();
    				if(pay.getOrdering() < lowestOrdering){
    					lowestOrdering = pay.getOrdering();
    				}
    			}
        		
        		Log.d(getClass().getSimpleName(), "saved creditCards");
        		
        		int index = 0;
        		iterator = adapter.getItems().iterator();
				while(iterator.hasNext()) {
					mTicketPayment pay = iterator.next();
					pay.setOrdering(lowestOrdering+(index++));
					Log.d(getClass().getSimpleName(), "payment # "+pay.getName()+" has ordering "+pay.getOrdering());
					// Each card is sent to the service in a separate call, whether or not its
					// ordering changed.
					mTicket.updateStoredPaymentMethod(pay);
				}
        		
        	}
		}
	};
	
	private DropListener mDropListener = new DropListener() {
        public void onDrop(int from, int to) {
        	Log.d(getClass().getSimpleName(), "onDrop!");
            if(adapter != null) {
                // Moves the dragged card in the adapter, then makes every visible row visible
                // again, including the one hidden by onStartDrag.
                adapter.rearrangeItemInList(from, to);
                ListView lv = getListView();
                for(int i = 0; i < lv.getChildCount(); i++) {
                	lv.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
        }
    };
    
    private DragListener mDragListener = new DragListener() {

        public void onDrag(int x, int y, ListView listView) {// no action
        }

        public void onStartDrag(View itemView) {
            // Hides the picked-up row while it is dragged; onStopDrag and onDrop show it again.
            itemView.setVisibility(View.INVISIBLE);

        }

        public void onStopDrag(View itemView) {
            itemView.setVisibility(View.VISIBLE);
        }

    };
    
    /*
     * Ask for confirmation before deleting a stored credit card
     */
    View.OnClickListener onDeleteClicked = new View.OnClickListener() {

		public void onClick(View v) {
			Log.d(getClass().getSimpleName(), "onDeleteClicked");
			// The delete button's tag must hold the mTicketPayment of its row.
			final mTicketPayment deletePayment = (mTicketPayment) v.getTag();
			AlertDialog dialog = new AlertDialog.Builder(StoredCardsListActivity.this)
			.setTitle("Slet betalingskort?")
			.setMessage(getString(R.string.credit_delete_message))
			.setNegativeButton("Nej", new DialogInterface.OnClickListener() {
			
				public void onClick(DialogInterface dialog,
						int whichButton) {
					// do nothing
					return;
				}
			
				
			})
			.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					if(onDelete != null) {
                    	Message msg = onDelete.obtainMessage();
                   		msg.obj = deletePayment;
                    	// dispatchMessage runs onDelete's handleMessage right away on this thread
                    	// instead of queuing the message.
                    	onDelete.dispatchMessage(msg);
                    }
				}
			})
			.create();
			dialog.setOwnerActivity(StoredCardsListActivity.this);
			dialog.show();
		}
    	
    };
    
   
    final Handler onDelete  = new Handler() {
    	public void handleMessage(Message m) {
    		final mTicketPayment deletePayment = (mTicketPayment) m.obj;
    		
    		if(adapter != null) {
    			// The card leaves the local list before the server call. A failed removal shows the
    			// error, and the list is reloaded when focus returns.
    			adapter.deleteItem(deletePayment);
    		}
            
            // The removal request is sent from the UI thread, and onRemovedCreditCard receives the
            // reply.
            mTicket.removeCreditCard(deletePayment.getId(), onRemovedCreditCard);
            
    	}
    };
	
    Handler onRemovedCreditCard = new Handler() {
		public void handleMessage(Message m) {
			Log.d(getClass().getSimpleName(), "remove card called back");
			mTicketBaseResponse response = (mTicketBaseResponse) m.obj;
			// On any code other than -1, the error is shown and shouldRefresh is set, so the next
			// focus gain reloads the list and brings back the card that was removed locally.
			if(response.getReturnCode() != -1) {
				if(!ErrorHandler.handleMTicketResponse(response, StoredCardsListActivity.this, ErrorHandler.HANDLE_ALL))
					ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), "Fejl", response.getErrorMsg(), StoredCardsListActivity.this);
				shouldRefresh = true;
			}
		}
	};   
	
	/*
	 * Edit creditcards and save name
	 */
	public void onEditClicked(View v) {
		Log.d(getClass().getSimpleName(), "onEditClicked");
		
		// get particular creditcard for particular listview item
		final mTicketPayment payment = (mTicketPayment) v.getTag();
		
		// A view without a payment tag opens no dialog.
		if(payment != null) {
			// Alert to edit the card name
	        AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        alert.setTitle("Rediger");
	        alert.setMessage("Indtast navn");
	
	        // Set an EditText view to get user input 
	        final EditText input = new EditText(this);
	        // The field starts with the current name so the user can edit it rather than retype
	        // it.
	        input.setText(payment.getName());
	        alert.setView(input);
	
	        // Set ok and cancel buttons
	        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	        	// The new name changes only the payment object in memory and the redrawn rows.
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        		
	        		// get user input
	        		String value = input.getText().toString();
	        		// save value
	        		payment.setName(value);
	        		//reload data source
	        		adapter.forceReload();
	        	}
	        });
	
	        alert.setNegativeButton(getString(R.string.stored_cards_list_cancel), new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog,
								  int whichButton) {
							// do nothing
							return;
						}
						});
	
	        // start Alert
	        alert.show();
		}
	}
	
	/*
	 * Open the screen for storing a new credit card
	 */
	public void onNewButtonClicked(View v) {
		
		Intent intent = new Intent(this, StoreCreditCardActivity.class);
		startActivity(intent);
		// Set after starting the new-card screen, so returning here and regaining focus reloads
		// the list with any newly stored card.
		shouldRefresh = true;
	}
	
	public void onResetButtonClicked(View v) {
		AlertDialog dialog = new AlertDialog.Builder(StoredCardsListActivity.this)
		.setTitle("")
		.setMessage(getString(R.string.remove_card_message))
		.setNegativeButton("Nej", new DialogInterface.OnClickListener() {
		
			public void onClick(DialogInterface dialog,
					int whichButton) {
				// do nothing
				return;
			}
		
			
		})
		.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {
				
				// The remove-all request runs on a new worker stored in workerThread, so losing
				// focus can interrupt it.
				workerThread = new Thread(new Runnable() {
					public void run() {
						mTicket.removeAllCreditCardsAndResetPassword(onRemoveCreditcardsAndResetPasswordDone);
					}
				});
				workerThread.start();

			}
		})
		.create();
		dialog.setOwnerActivity(StoredCardsListActivity.this);
		dialog.show();
	}
	
	Handler onRemoveCreditcardsAndResetPasswordDone  = new Handler() {
    	public void handleMessage(Message m) {
    		mTicketBaseResponse response = (mTicketBaseResponse) m.obj;
    		// On failure the error is shown and the method returns, leaving the list unchanged.
    		if(response.getReturnCode() != -1) {
    			if(!ErrorHandler.handleMTicketResponse(response, StoredCardsListActivity.this, ErrorHandler.HANDLE_ALL))
    				ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), "Fejl", response.getErrorMsg(), StoredCardsListActivity.this);
    			return;
    		}
    		// On success the local list is cleared only when the user confirms the completion
    		// dialog.
    		AlertDialog dialog = new AlertDialog.Builder(StoredCardsListActivity.this)
    		.setTitle("")
    		.setMessage(getString(R.string.remove_card_rest_complete))
    		.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
    		
    			public void onClick(DialogInterface dialog,
    					int whichButton) {
    				
    				// With no adapter there are no loaded rows to clear, so the view changes below
    				// are skipped.
    				if(adapter != null) {
    					adapter.getItems().clear();
    					adapter.forceReload();
    					getListView().setVisibility(View.INVISIBLE);
						noItemsText.setVisibility(View.VISIBLE);
						((DraggableListView) getListView()).setEditable(false);
						headerCon.setRightButtonVisibility(View.GONE);
						newBtn.setVisibility(View.VISIBLE);
						resetBtn.setVisibility(View.VISIBLE);
    	    		}
    				
    			}
    		})
    		.create();
    		dialog.setOwnerActivity(StoredCardsListActivity.this);
    		dialog.show();
    	}
    };
    
}

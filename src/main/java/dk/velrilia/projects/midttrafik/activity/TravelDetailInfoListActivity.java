/*
 * Lists the legs of one journey, taken from the application-wide transferTrip field that
 * TravelplanListActivity.onIButtonClicked sets just before it starts this screen. It reads and
 * clears that field, closes itself when no trip is there, adds spacer header and footer views and
 * hands the trip's subtrips to a TravelDetailInfoListAdapter.
 */
package dk.velrilia.projects.midttrafik.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenTrip;

import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.adapters.TravelDetailInfoListAdapter;
import dk.velrilia.projects.midttrafik.ui.TabController;

public class TravelDetailInfoListActivity extends BaseListActivity
{
	private mTicketInterface mTicket;
	private RejseplanenTrip trip;
	private TabController naviTabBar;
	private TravelDetailInfoListAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.travel_detail_info_list_view);
        
        // The hand-off is single use, because the field is read and then cleared. It must be set
        // again before every start of this screen, or the screen closes.
        trip = ((MobilbilletterApplication) getApplication()).transferTrip;
        ((MobilbilletterApplication) getApplication()).transferTrip = null;
        if (trip == null) {
        	finish();
        	return;
        }
        
        ListView lv = getListView();
        LayoutInflater inflater = getLayoutInflater();
        
        // non-selectable header
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.space_header, lv, false);
        // The same space_header layout is inflated separately for header and footer, since one
        // view can have only one parent; both are non-selectable, so taps on them are ignored.
        lv.addHeaderView(header, null, false);
        
        // non-selectable footer
        ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.space_header, lv, false);
        lv.addFooterView(footer, null, false);
        
        // navi
        naviTabBar = (TabController) findViewById(R.id.navi_tab_view);
        
        // get mticket object
        mTicket = ((MobilbilletterApplication) getApplication()).mTicket;
        
        // Built once in onCreate from the trip's subtrips; this screen makes no service request of
        // its own.
        adapter = new TravelDetailInfoListAdapter(this, trip.getSubtrips());
        setListAdapter(adapter);
	}
}

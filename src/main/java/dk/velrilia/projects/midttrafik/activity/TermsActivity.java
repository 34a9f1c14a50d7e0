/*
 * Shows a terms-of-sale screen built from an XML document fetched from a fixed address. onCreate
 * asks PortalInterface for the document and passes termsHandler as the reply target. The handler
 * walks every element below the root in document order and adds a styled TextView for each
 * LargeHeader, Header or Paragraph element that has a child node. Other element names are skipped,
 * and only the value of each element's first child is used as text.
 */
package dk.velrilia.projects.midttrafik.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.onlinedata.PortalInterface;

import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.ui.HeaderController;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TermsActivity extends Activity {
	
	private static final String TERMS_URL = "http://portal.example/_editor_content/root/app/ntxml/draft/terms.xml";
	
	private mTicketInterface mTicket;
	
	private LinearLayout termsContainer;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.terms_view);
    	
    	HeaderController header = (HeaderController) findViewById(R.id.terms_header);
    	header.setTitle("Handelsbetingelser");
    	
    	termsContainer = (LinearLayout) findViewById(R.id.terms_container);
    	
    	PortalInterface portalInterface = new PortalInterface();
    	// getTerms receives the handler that turns the returned Document into views.
    	portalInterface.getTerms(TERMS_URL, termsHandler);
    	
    	mTicket = ((MobilbilletterApplication) getApplication()).mTicket;
    	
    	
	}
	
	Handler termsHandler = new Handler() {
		public void handleMessage(Message m){
			
			Document doc = (Document) m.obj;
			
			// getElementsByTagName("*") returns all descendant elements in document order, nested
			// ones included, so a Paragraph inside a Header is also rendered.
			NodeList allTags = doc.getDocumentElement().getElementsByTagName("*");

			for(int i = 0; i<allTags.getLength(); i++) {
				Element e = (Element) allTags.item(i);
				// An element without children, such as an empty paragraph, has no text to show.
				if(e.getFirstChild() == null) {
					continue;
				}
				// Names are compared ignoring case, so "header" matches as well as "Header".
				if("LargeHeader".equalsIgnoreCase(e.getNodeName())) {
					termsContainer.addView(createLargeHeader(e.getFirstChild().getNodeValue()));
					
				} else if("Header".equalsIgnoreCase(e.getNodeName())) {
					termsContainer.addView(createHeader(e.getFirstChild().getNodeValue()));
				} else if("Paragraph".equalsIgnoreCase(e.getNodeName())) {
					// Only the first child's value is used, so text after a nested tag inside the
					// element is not shown.
					termsContainer.addView(createpParagraph(e.getFirstChild().getNodeValue()));
				}
				Log.d("TERMS", "NodeName: "+e.getNodeName());
				Log.d("TERMS", "NodeValue: "+e.getFirstChild().getNodeValue());
				Log.d("TERMS", "NodeType: "+e.getNodeType());
			}
		};
	};
	
	private View createLargeHeader(String text) {
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// A 5-pixel bottom margin keeps the title just apart from the first section.
		params.setMargins(0, 0, 0, 5);
		
		TextView header = new TextView(getBaseContext());
		header.setLayoutParams(params);
		header.setText(text);
		header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		header.setTextColor(getResources().getColor(R.color.textblue));
		header.setTypeface(null, Typeface.BOLD);
		
		return header;
	}
	
	private View createHeader(String text) {
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// A 20-pixel top margin separates each section header from the text above it.
		params.setMargins(0, 20, 0, 5);
		
		TextView header = new TextView(getBaseContext());
		header.setLayoutParams(params);
		header.setText(text);
		header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		header.setTextColor(getResources().getColor(R.color.textblue));
		header.setTypeface(null, Typeface.BOLD);
		
		return header;
	}
	
	private View createpParagraph(String text) {
		
			// The regex matches a literal backslash followed by n written in the text, not a
			// newline character; for example, "a\nb" spelled with a backslash becomes "a<br>b" and
			// shows as two lines.
			String html = text.replaceAll("\\\\n", "<br>");
		
		TextView header = new TextView(getBaseContext());
		header.setTextColor(getResources().getColor(R.color.black));
		// Unlike the headers, paragraph text is parsed as HTML, so markup in the source and the
		// inserted <br> tags take effect.
		header.setText(Html.fromHtml(html));
		header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		
		
		return header;
	}

}

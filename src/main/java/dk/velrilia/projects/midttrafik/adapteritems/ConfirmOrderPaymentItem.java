/*
 * Row view inflated from XML that shows a payment line when an order is confirmed. onFinishInflate
 * binds its two text views, gives both the light font and styles the row as a single cell. The
 * item map is only stored for callers to read back.
 */
package dk.velrilia.projects.midttrafik.adapteritems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.velrilia.projects.midttrafik.AppFonts;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.utils.Tools;

import java.util.HashMap;

public class ConfirmOrderPaymentItem extends RelativeLayout {
	
	private HashMap<String, String> item;
	private TextView paymentText;
	private TextView payText;
	private View container;
	private View fill;
	private Context context;

	public ConfirmOrderPaymentItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		paymentText = (TextView) findViewById(R.id.paymentText);
		paymentText.setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
		payText = (TextView) findViewById(R.id.payText);
		payText.setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
		
		container = findViewById(R.id.item_container);
		fill = findViewById(R.id.item_fill);
		
		// Vertical padding is 1 dp on each side, rounded to whole pixels. This matches the SINGLE
		// style of the quantity row.
		container.setPadding(container.getPaddingLeft(), Math.round(Tools.dipToPx(context, 1)), container.getPaddingRight(), Math.round(Tools.dipToPx(context, 1)));
		container.setBackgroundResource(R.drawable.cell_container_single);
		fill.setBackgroundResource(R.drawable.cell_fill_single);
	}
	
	/**
	 * Needs onFinishInflate to have run first, or paymentText is still null.
	 */
	public void setPaymentText(String text) {
		this.paymentText.setText(text);		
	}
	
	public HashMap<String, String> getItem() {
		return item;
	}
	public void setItem(HashMap<String, String> item) {
		this.item = item;
	}
}

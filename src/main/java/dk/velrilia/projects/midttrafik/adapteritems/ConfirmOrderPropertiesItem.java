/*
 * Quantity row for an order line, showing a product and an amount with plus and minus buttons.
 * setItem reads "maxValue" and "defaultValue" from the item map, clamps the starting amount and
 * disables whichever button would leave the range. setBackground restyles the row for its place in
 * a group of cells. Child views are found in onFinishInflate, so every setter needs inflation to
 * have finished first.
 */
package dk.velrilia.projects.midttrafik.adapteritems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.velrilia.projects.midttrafik.AppFonts;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.utils.Tools;

import java.util.HashMap;

public class ConfirmOrderPropertiesItem extends RelativeLayout {
	
	/**
	 * Place of the row within a group of cells; it picks the padding and drawables in
	 * setBackground.
	 */
	public enum BACKGROUND 
	{
		SINGLE, TOP, MIDDLE, BOTTOM
	}
	
	private HashMap<String, String> item;
	private TextView amountText;
	private TextView productText;
	private Button minus;
	private Button plus;
	private View container;
	private View fill;
	private Context context;

	public ConfirmOrderPropertiesItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		amountText = (TextView) findViewById(R.id.amountText);
		amountText.setTypeface(AppFonts.fonts.get("ConduitITCStdExtraLight"));
		productText = (TextView) findViewById(R.id.productText);
		productText.setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
		container = findViewById(R.id.item_container);
		fill = findViewById(R.id.item_fill);
		
		plus = (Button) findViewById(R.id.plus);
		minus = (Button) findViewById(R.id.minus);
		
		// The row starts in the SINGLE style until setBackground replaces it.
		container.setPadding(container.getPaddingLeft(), Math.round(Tools.dipToPx(context, 1)), container.getPaddingRight(), Math.round(Tools.dipToPx(context, 1)));
		container.setBackgroundResource(R.drawable.cell_container_single);
		fill.setBackgroundResource(R.drawable.cell_fill_single);
	}
	
	public void setPlusEnabled(boolean enabled) {
		plus.setEnabled(enabled);
	}

	public void setMinusEnabled(boolean enabled) {
		minus.setEnabled(enabled);
	}
	
	public void setProductText(String text) {
		this.productText.setText(text);		
	}

	public void setAmountText(String amount) {
		this.amountText.setText(amount);		
	}
	
	/**
	 * Reads the amount back from the text view, so that text must be a decimal integer, as setItem
	 * writes it; any other text makes parseInt throw.
	 */
	public int getAmount() {
		return Integer.parseInt((String) amountText.getText());	
	}

	/**
	 * Needs setItem to have run; with no item, or no "maxValue" key, this call fails.
	 */
	public int getMaxValue() {
		return Integer.parseInt(item.get("maxValue"));
	}
	
	public void setBackground(BACKGROUND background) {
		switch(background)
		{
		// SINGLE and TOP pad top and bottom equally (1 dp and 2 dp), while MIDDLE and BOTTOM have
		// no top padding and 2 dp at the bottom.
		case SINGLE:
			container.setPadding(container.getPaddingLeft(), Math.round(Tools.dipToPx(context, 1)), container.getPaddingRight(), Math.round(Tools.dipToPx(context, 1)));
			container.setBackgroundResource(R.drawable.cell_container_single);
			fill.setBackgroundResource(R.drawable.cell_fill_single);
			break;
		case TOP:
			container.setPadding(container.getPaddingLeft(), Math.round(Tools.dipToPx(context, 2)), container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2)));
			container.setBackgroundResource(R.drawable.cell_container_top);
			fill.setBackgroundResource(R.drawable.cell_fill_top);
			break;
		case MIDDLE:
			container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2)));
			container.setBackgroundResource(R.drawable.cell_container_middle);
			fill.setBackgroundResource(R.drawable.cell_fill_middle);
			break;
		case BOTTOM:
			container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2)));
			container.setBackgroundResource(R.drawable.cell_container_bottom);
			fill.setBackgroundResource(R.drawable.cell_fill_bottom);
			break;
		}
	}
	
	public HashMap<String, String> getItem() {
		return item;
	}
	public void setItem(HashMap<String, String> item) {
		this.item = item;
		
		// Both values must parse as integers, or NumberFormatException is thrown before anything
		// is shown.
		int maxAmount = Integer.parseInt(item.get("maxValue"));
		int amount = Integer.parseInt(item.get("defaultValue"));
		
		// The amount is clamped to 0..maxAmount. For example, maxValue 5 with defaultValue 7 gives
		// 5 with plus disabled, and defaultValue -2 gives 0 with minus disabled.
		if(amount > maxAmount)
			amount = maxAmount;

		if(amount <= 0) {
			amount = 0;
		}
		
		setAmountText(""+amount);
		
		// Buttons are only ever disabled here; re-enabling goes through setPlusEnabled and
		// setMinusEnabled.
		if(amount >= maxAmount)
			plus.setEnabled(false);
		if(amount <= 0)
			minus.setEnabled(false);
	}
}

/*
 * Row view for a location suggestion. setItem keeps the RejseplanenLocation and shows its name,
 * and setBackground styles the row as a single cell or as the top, middle or bottom of a group.
 * Child views are looked up in onFinishInflate, which must run before either method.
 */
package dk.velrilia.projects.midttrafik.adapteritems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenLocation;

import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.utils.Tools;

public class DestinationItem extends RelativeLayout {
	
	public enum BACKGROUND 
	{
		SINGLE, TOP, MIDDLE, BOTTOM
	}
	
	private RejseplanenLocation item;
	private TextView suggestionText;
	private View container;
	private View fill;
	private Context context;

	public DestinationItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
	}
	
	/**
	 * Unlike the order confirmation rows, no background or padding is set here, so the row keeps
	 * its layout's look until setBackground is called.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		suggestionText = (TextView) findViewById(R.id.suggestionText);
		container = findViewById(R.id.item_container);
		fill = findViewById(R.id.item_fill);
	}
	
	/**
	 * The location object itself is kept so callers can read it back through getItem. It must not
	 * be null, as its name is read at once.
	 */
	public void setItem(RejseplanenLocation item) {
		this.item = item;
		suggestionText.setText(item.getName());
	}

	public RejseplanenLocation getItem() {
		return item;
	}
	
	/**
	 * Uses the same padding and drawables as the quantity row: equal top and bottom padding for
	 * SINGLE (1 dp) and TOP (2 dp), and no top padding with 2 dp at the bottom for MIDDLE and
	 * BOTTOM.
	 */
	public void setBackground(BACKGROUND background) {
		switch(background)
		{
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
}

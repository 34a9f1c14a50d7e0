/*
 * Shows one ticket product as a list row. onFinishInflate caches the name label, the product-info
 * button and the two background views. setItem writes the product name and tags both that button
 * and the row itself with the product id, and setBackground styles the row by its position in a
 * group. The view fields are null until inflation finishes, so setItem and setBackground must come
 * after it. getItem returns whatever the last setItem stored, or null before the first call.
 */
package dk.velrilia.projects.midttrafik.adapteritems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.mTicketProduct;

import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.utils.Tools;

public class OtherTicketsListItem extends RelativeLayout {
    private static final int TURN_ORANGE_SECONDS_LEFT = 1*24*60*60;

    private mTicketProduct item;
    private View container, fill;
    private RelativeLayout button;
    private TextView name;
    private Context context;

    /**
     * Row positions in a grouped list. The two _BLUE values reuse the MIDDLE and BOTTOM container
     * drawables and padding and swap only the fill drawable.
     */
    public enum BACKGROUND {
        SINGLE,
        TOP,
        MIDDLE,
        BOTTOM,
        MIDDLE_BLUE,
        BOTTOM_BLUE
    }

    /**
     * Inflation constructor. The context is stored because setBackground converts dp values with
     * it and setItem reaches the application object through it.
     */
    public OtherTicketsListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Child lookups happen here because the children do not exist yet while the constructor runs.
     * Calling any setter before this point dereferences null fields.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        name          = (TextView) findViewById(R.id.otherticket_name);
        button        = (RelativeLayout) findViewById(R.id.product_info_button);
        container     = findViewById(R.id.item_container);
        fill          = findViewById(R.id.item_fill);
    }

    /**
     * Throws NullPointerException if item is null, since its name and id are read straight away.
     */
    public void setItem(mTicketProduct item) {
        this.item = item;

        // Current time in seconds, adjusted by the server time offset
        long now = System.currentTimeMillis() / 1000 + ((MobilbilletterApplication) context.getApplicationContext()).mTicket.getServerTimeOffset();

        name.setText(item.getName());

        // The same id is set on the inner button and on the row. A click handler attached to
        // either view can therefore identify the product from getTag() without holding the
        // mTicketProduct itself.
        button.setTag(item.getId());
        this.setTag(item.getId());
    }

    public mTicketProduct getItem() { return this.item; }

    /**
     * Only vertical padding changes, and the left and right padding are read back from the view.
     * SINGLE uses 1 dp top and bottom, TOP uses 2 dp top and bottom, and the remaining four
     * positions use 0 on top and 2 dp below. Math.round turns the float from Tools.dipToPx into
     * whole pixels, so 1.5 becomes 2 and 2.4 becomes 2. A null bg throws NullPointerException at
     * the switch.
     */
    public void setBackground(BACKGROUND bg) {
        switch (bg) {
            case SINGLE: {
                container.setPadding(container.getPaddingLeft(), Math.round(Tools.dipToPx(context, 1.0F)), container.getPaddingRight(), Math.round(Tools.dipToPx(context, 1.0F)));
                container.setBackgroundResource(R.drawable.cell_container_single);
                fill.setBackgroundResource(R.drawable.cell_fill_single);
                break;
            }
            case TOP: {
                container.setPadding(container.getPaddingLeft(), Math.round(Tools.dipToPx(context, 2.0F)), container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2.0F)));
                container.setBackgroundResource(R.drawable.cell_container_top);
                fill.setBackgroundResource(R.drawable.cell_fill_top);
                break;
            }
            case MIDDLE: {
                container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2.0F)));
                container.setBackgroundResource(R.drawable.cell_container_middle);
                fill.setBackgroundResource(R.drawable.cell_fill_middle);
                break;
            }
            case BOTTOM: {
                container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2.0F)));
                container.setBackgroundResource(R.drawable.cell_container_bottom);
                fill.setBackgroundResource(R.drawable.cell_fill_bottom);
                break;
            }
            case MIDDLE_BLUE: {
                container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2.0F)));
                container.setBackgroundResource(R.drawable.cell_container_middle);
                fill.setBackgroundResource(R.drawable.cell_blue_fill_middle);
                break;
            }
            case BOTTOM_BLUE: {
                container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), Math.round(Tools.dipToPx(context, 2.0F)));
                container.setBackgroundResource(R.drawable.cell_container_bottom);
                fill.setBackgroundResource(R.drawable.cell_blue_fill_bottom);
                break;
            }
        }
    }
}

/*
 * Renders one payment method as a selectable list row. onFinishInflate caches the label and
 * background views and gives the label a typeface from the shared AppFonts table. setItem writes a
 * text built by Localizer from the context and the mTicketPayment, then tags the row with the
 * payment id. setBackground styles the row by its position in a group. Everything after the
 * constructor relies on the views found in onFinishInflate, so inflation must finish first.
 */
package dk.velrilia.projects.midttrafik.adapteritems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.mTicketPayment;

import dk.velrilia.projects.midttrafik.AppFonts;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.ui.Localizer;
import dk.velrilia.projects.midttrafik.utils.Tools;

public class PaymentSelectorItem extends RelativeLayout {
    private mTicketPayment item;
    private View container, fill;
    private TextView name;
    private Context context;

    /**
     * Row positions in a grouped list. The _BLUE values keep the MIDDLE and BOTTOM containers and
     * padding and change only the fill drawable.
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
     * Inflation constructor. The stored context feeds both the Localizer call in setItem and the
     * dp conversions in setBackground.
     */
    public PaymentSelectorItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * The typeface is applied once here, so every later setItem reuses it and only replaces the
     * text.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        name = (TextView) findViewById(R.id.otherticket_name);
        container = findViewById(R.id.item_container);
        fill = findViewById(R.id.item_fill);

        name.setTypeface(AppFonts.fonts.get("ConduitITCStdMedium"));
    }

    /**
     * The label is not the payment's raw data. Localizer.createLocalizedPaymentMethod builds it
     * from the context and the whole payment object.
     */
    public void setItem(mTicketPayment item) {
        this.item = item;

        name.setText(Localizer.createLocalizedPaymentMethod(context, item));

        // Only the id is kept in the row's tag, so a click handler on the row gets the id; the
        // full mTicketPayment is available through getItem.
        this.setTag(item.getId());
    }

    public mTicketPayment getItem() { return this.item; }

    /**
     * Left and right padding stay unchanged. SINGLE gets 1 dp top and bottom, TOP gets 2 dp on
     * both edges, and the other four positions get 0 on top and 2 dp below. Each float from
     * Tools.dipToPx is rounded to an int pixel count for setPadding. A null bg throws
     * NullPointerException at the switch.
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

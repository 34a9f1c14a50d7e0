/*
 * Shows one stored payment card as a list row that can enter an editing mode. onFinishInflate
 * caches the name label, background views and the delete, edit and arrange controls, and sets the
 * label typeface. setItem writes the card name and tags the delete and edit buttons with the
 * mTicketPayment. setEditing toggles those controls, and setBackground styles the row by its
 * position in a group. Every setter needs the views cached in onFinishInflate, so it must run
 * first.
 */
package dk.velrilia.projects.midttrafik.adapteritems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.mTicketPayment;

import dk.velrilia.projects.midttrafik.AppFonts;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.utils.Tools;

public class StoredCardsListItem extends RelativeLayout {
    private mTicketPayment item;
    private View container, fill;
    private TextView nameText;
    private Button deleteBtn, editBtn;
    private ImageView arrangeBtn;
    private Context context;
    /**
     * Mirrors the last setEditing call and starts false. Only setEditing updates it, so it can
     * disagree with the buttons if their visibility is changed elsewhere.
     */
    private boolean editing;

    /**
     * Row positions in a grouped list. The _BLUE values share container drawable and padding with
     * MIDDLE and BOTTOM and swap only the fill drawable.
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
     * Inflation constructor. The context is kept for the dp conversions in setBackground.
     */
    public StoredCardsListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * The typeface is applied once at inflation, so later setItem calls only change the text.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        nameText = (TextView) findViewById(R.id.nameText);
        container = findViewById(R.id.item_container);
        fill = findViewById(R.id.item_fill);

        nameText.setTypeface(AppFonts.fonts.get("ConduitITCStdMedium"));

        deleteBtn = (Button) findViewById(R.id.deletebtn);
        editBtn = (Button) findViewById(R.id.editbtn);

        arrangeBtn = (ImageView) findViewById(R.id.arrangebtn);
    }

    /**
     * The delete and edit buttons carry the whole payment object as their tag, so a shared
     * listener can tell which card the clicked button belongs to. Passing null throws
     * NullPointerException at getName.
     */
    public void setItem(mTicketPayment item) {
        this.item = item;

        nameText.setText(item.getName());

        deleteBtn.setTag(item);
        editBtn.setTag(item);
    }

    public mTicketPayment getItem() { return this.item; }

    public boolean isEditing() { return editing; }

    /**
     * Showing and hiding use VISIBLE and GONE, so outside editing the three controls take no
     * layout space. The flag is stored first so isEditing matches the new state.
     */
    public void setEditing (boolean editing) {
        this.editing = editing;

        if (editing) {
            deleteBtn.setVisibility(VISIBLE);
            editBtn.setVisibility(VISIBLE);
            arrangeBtn.setVisibility(VISIBLE);
        } else {
            deleteBtn.setVisibility(GONE);
            editBtn.setVisibility(GONE);
            arrangeBtn.setVisibility(GONE);
        }
    }

    /**
     * Only top and bottom padding change, and left and right are read back from the view. SINGLE
     * gives 1 dp on both edges, TOP gives 2 dp on both, and the remaining positions give 0 on top
     * and 2 dp below. Math.round converts each float to pixels, so 2.6 becomes 3. A null bg throws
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

    /**
     * Only the delete button receives this listener. The clicked View it is handed carries the
     * mTicketPayment that setItem set as its tag, and the edit button is not wired by this class.
     */
    public void setOnDeleteListener(View.OnClickListener l) {
        deleteBtn.setOnClickListener(l);
    }

}

/*
 * Binds a saved Favorite into one list row. After the XML layout is inflated, onFinishInflate
 * caches the child views. setItem then fills the name and destination text and tags the buy,
 * delete and edit buttons with the favorite. setEditing shows or hides the editing controls, and
 * setBackground picks drawables and vertical padding from the row's place in a group. The cached
 * view fields stay null until onFinishInflate has run, so every other setter must be called after
 * inflation.
 */
package dk.velrilia.projects.midttrafik.adapteritems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.localappdb.Favorite;

import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.utils.Tools;

public class FavoritesListItem extends RelativeLayout {
    private Favorite item;
    private View container, fill;
    private TextView nameText, locationText;
    private Button buyBtn, deleteBtn, editBtn;
    private ImageView arrangeBtn;
    private Context context;
    /**
     * Holds the last value passed to setEditing. It starts false and only setEditing changes it,
     * so isEditing reports this flag rather than reading the buttons' visibility.
     */
    private boolean editing;

    /**
     * Position of the row in a grouped list. MIDDLE_BLUE and BOTTOM_BLUE share their container
     * drawable and padding with MIDDLE and BOTTOM and differ only in the fill drawable.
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
     * Two-argument constructor used when the row is inflated from XML. The context is kept for the
     * dp conversions in setBackground.
     */
    public FavoritesListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Runs once the layout's children have been added, which has not happened yet inside the
     * constructor, so the findViewById lookups must live here.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        nameText     = (TextView) findViewById(R.id.nameText);
        locationText = (TextView) findViewById(R.id.locationText);
        buyBtn       = (Button) findViewById(R.id.buybtn);
        container    = findViewById(R.id.item_container);
        fill         = findViewById(R.id.item_fill);
        deleteBtn    = (Button) findViewById(R.id.deletebtn);
        editBtn      = (Button) findViewById(R.id.editbtn);
        arrangeBtn   = (ImageView) findViewById(R.id.arrangebtn);
    }

    public void setItem(Favorite item) {
        this.item = item;

        nameText.setText(item.getName());
        locationText.setText(item.getDestinationName());
        // Each button gets the same Favorite as its tag. A click listener shared across rows can
        // then recover the pressed row's favorite from the clicked view with getTag(), and the
        // tags are replaced whenever the row is bound to another favorite.
        buyBtn.setTag(item);
        deleteBtn.setTag(item);
        editBtn.setTag(item);
    }

    public Favorite getItem() { return this.item; }

    public boolean isEditing() { return editing; }

    public void setEditing(boolean editing) {
        this.editing = editing;

        // GONE rather than INVISIBLE takes the three controls out of layout, so they use no space
        // outside editing mode.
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
     * Left and right padding are kept as they are, and only top and bottom change. SINGLE gets 1
     * dp on both edges and TOP gets 2 dp on both. MIDDLE, BOTTOM and the blue variants get 0 on
     * top and 2 dp below. The float from Tools.dipToPx is rounded to whole pixels, so a result of
     * 1.5 becomes 2 px. A null bg makes the switch throw NullPointerException.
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
     * Only the delete button is wired here. The View handed to the listener carries the Favorite
     * that setItem set as its tag, while the buy and edit buttons get no listener from this class.
     */
    public void setOnDeleteListener(View.OnClickListener l) {
        deleteBtn.setOnClickListener(l);
    }

}

/*
 * Draws a row with an icon and a text label and keeps no model object. setItem takes the label
 * text and a drawable resource id directly. setBackground picks the row's container and fill
 * drawables and vertical padding from its position in a group. The child views and the label's
 * light typeface are set up in onFinishInflate, which must have run before either setter.
 */
package dk.velrilia.projects.midttrafik.adapteritems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.velrilia.projects.midttrafik.AppFonts;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.utils.Tools;

public class SaveCreditCardItem extends RelativeLayout {
    private ImageView cardView;
    private TextView nameView;
    private View container, fill;
    private Context context;

    /**
     * This row has no blue variants, so only the plain fill drawables are ever used.
     */
    public enum BACKGROUND {
        SINGLE,
        TOP,
        MIDDLE,
        BOTTOM
    }

    public SaveCreditCardItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Lookups and the typeface are done here, after the XML children have been added. Before this
     * point the view fields are null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        cardView = (ImageView) findViewById(R.id.lamp);
        nameView = (TextView) findViewById(R.id.cardText);
        container = findViewById(R.id.item_container);
        fill = findViewById(R.id.item_fill);

        nameView.setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
    }

    /**
     * No state is kept. The name and image go straight into the views, which is why there is no
     * getter, and each call overwrites both.
     */
    public void setItem(String name, int resource) {
        cardView.setImageResource(resource);
        nameView.setText(name);

    }

    /**
     * Left and right padding are preserved. SINGLE uses 1 dp top and bottom, TOP uses 2 dp on both
     * edges, and MIDDLE and BOTTOM use 0 on top and 2 dp below, each rounded to whole pixels with
     * Math.round. A null bg makes the switch throw NullPointerException.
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
        }
    }

}

/*
 * Turns each down, move and up over the map into a picked destination. The touch is made absolute
 * on screen and clamped to the display. It goes to the overlay as the marker position and,
 * relative to the map's top-left corner, to the map projection for the point.
 */
package dk.velrilia.projects.midttrafik.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.google.android.maps.MapView;

/**
 * Transparent touch layer over the map. A tap or drag puts the marker under the finger, picks
 * the map point there as the destination and enables the continue button.
 */
public class NonBlockingView extends View
{
    private MapView mapView;
    private MapLocationOverlay overlay;
    private int displayWidth;
    private int displayHeight;
    private Button continueBtn;

    public NonBlockingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Connects the layer to the map, the overlay holding the pick, the display size (touches are
     * kept within it) and the button to enable. Touches before setup are not handled.
     */
    public void setup(MapView mapView, MapLocationOverlay overlay, int displayWidth, int displayHeight, Button continueBtn)
    {
        this.mapView = mapView;
        this.overlay = overlay;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.continueBtn = continueBtn;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Without setup the view declines the gesture, so it passes on to the views beneath.
        if (mapView == null)
            return false;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)
        {
            int[] here = new int[2];
            int[] map = new int[2];
            getLocationOnScreen(here);
            mapView.getLocationOnScreen(map);
            // Example: this view at screen (0, 200), a touch at (50, 30) and the map at (0, 150)
            // give x 50, y 230 and map pixel (50, 80).
            int x = Math.max(0, Math.min(displayWidth, here[0] + (int) event.getX()));
            int y = Math.max(0, Math.min(displayHeight, here[1] + (int) event.getY()));
            overlay.select(mapView.getProjection().fromPixels(x - map[0], y - map[1]), x, y);
            continueBtn.setEnabled(true);
        }
        return true;
    }
}

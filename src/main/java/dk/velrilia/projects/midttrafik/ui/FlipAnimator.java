/*
 * Rotates a view about a vertical axis for 600 ms with easing, and at 90 degrees swaps which of
 * two views is visible. Each frame turns the eased time into an angle and rebuilds the frame's
 * matrix from a Camera. The swap runs at most once per instance, guarded by swapped. reversed is
 * read on every frame and at the swap, so reverse belongs before the start.
 */
package dk.velrilia.projects.midttrafik.ui;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 3-D flip of the view it runs on around the vertical axis through (centerX, centerY), turning
 * 180 degrees. At the halfway point, when the view is edge-on, the front is hidden and the back
 * shown (or the other way round after reverse()). A back that has no parent yet is added next to
 * the front, in the front's parent.
 */
public class FlipAnimator extends Animation
{
    private final View front;
    private final View back;
    private final int centerX;
    private final int centerY;
    private final Camera camera = new Camera();
    private boolean reversed;
    private boolean swapped;

    public FlipAnimator(View front, View back, int centerX, int centerY)
    {
        this.front = front;
        this.back = back;
        this.centerX = centerX;
        this.centerY = centerY;
        setDuration(600);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Flips from the back to the front instead, turning the other way.
     */
    public void reverse()
    {
        reversed = true;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        // Example: at eased time 0.75 degrees is 135, so the swap has run and the angle becomes
        // -45, leaving the new side a quarter turn from flat.
        float degrees = 180 * interpolatedTime;
        if (degrees >= 90)
        {
            if (!swapped)
            {
                swapped = true;
                swapSides();
            }
            // The second half turns the newly shown side from edge-on to flat, so it is not
            // drawn mirrored.
            degrees -= 180;
        }
        Matrix matrix = t.getMatrix();
        // save and restore keep rotations from adding up over frames, so each frame starts from an
        // unrotated camera.
        camera.save();
        camera.rotateY(reversed ? -degrees : degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Moving the centre to the origin before the rotation and back after it makes the turn
        // happen about (centerX, centerY), not the view's top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    private void swapSides()
    {
        if (back.getParent() == null && front.getParent() instanceof ViewGroup)
        {
            ViewGroup parent = (ViewGroup) front.getParent();
            // Inserting right after front with a copy of front's layout params gives back the same
            // size rules and place in the parent.
            parent.addView(back, parent.indexOfChild(front) + 1, new ViewGroup.LayoutParams(front.getLayoutParams()));
        }
        front.setVisibility(reversed ? View.VISIBLE : View.GONE);
        back.setVisibility(reversed ? View.GONE : View.VISIBLE);
    }
}

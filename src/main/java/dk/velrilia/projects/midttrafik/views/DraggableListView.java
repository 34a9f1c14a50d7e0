/*
 * Reorders rows by dragging their handle while the list is editable. onInterceptTouchEvent claims
 * a gesture that begins on a handle. onTouchEvent then forwards moves to the DragListener, tracks
 * the target row in dragTo, and on lift passes dragFrom and dragTo to the DropListener. While
 * dragView is null, every touch goes through normal ListView handling.
 */
package dk.velrilia.projects.midttrafik.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.ui.DragListener;
import dk.velrilia.projects.midttrafik.ui.DropListener;

/**
 * ListView whose rows can be moved while it is editable: a touch on a row's drag handle
 * (R.id.arrangebtn) starts a drag, moving tracks the row under the finger and lifting drops the
 * row there. Positions given to the DropListener are list positions, header rows included.
 */
public class DraggableListView extends ListView
{
    private boolean editable;
    private boolean allowDragOnBottomView = true;
    private DragListener dragListener;
    private DropListener dropListener;
    /** The dragged row, or null when no drag is under way. */
    private View dragView;
    /**
     * List positions where the drag began and where it would end now; both are equal until the
     * finger reaches another row.
     */
    private int dragFrom;
    private int dragTo;

    public DraggableListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    /**
     * Whether a row may be dropped on the footer rows. When allowed, a drop there moves the row to
     * the end of the list; when not, the footer is ignored and the row stays at the last row it
     * passed.
     */
    public void setAllowDragOnBottomView(boolean allow)
    {
        this.allowDragOnBottomView = allow;
    }

    public void setDragListener(DragListener l)
    {
        this.dragListener = l;
    }

    public void setDropListener(DropListener l)
    {
        this.dropListener = l;
    }

    /** List position of the first adapter row. */
    private int firstRow()
    {
        return getHeaderViewsCount();
    }

    /** List position of the last adapter row. */
    private int lastRow()
    {
        // Example: one header, three cards and one footer make getCount 5, so firstRow is 1 and
        // lastRow is 3.
        return getCount() - getFooterViewsCount() - 1;
    }

    /**
     * List position of the row at height y, or INVALID_POSITION. Unlike pointToPosition it also
     * finds rows that are not visible, as the DragListeners hide the dragged row.
     */
    private int rowAt(int y)
    {
        // Only attached children are searched, so a y outside every child's bounds, such as a
        // divider gap, gives INVALID_POSITION.
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (y >= child.getTop() && y < child.getBottom())
                return getFirstVisiblePosition() + i;
        }
        return INVALID_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY()))
        {
            // Intercepted: this and the following events of the gesture go to onTouchEvent.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Starts a drag when the list is editable and (x, y) is on a visible drag handle of a row.
     */
    private boolean startDrag(int x, int y)
    {
        int position = rowAt(y);
        // INVALID_POSITION is -1 and so falls below firstRow, which also rejects touches outside
        // every row.
        if (!editable || position < firstRow() || position > lastRow())
            return false;
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(R.id.arrangebtn);
        if (handle == null || !handle.isShown())
            return false;
        Rect r = new Rect();
        // The handle's drawing rect is moved into this list's coordinates so it can be compared
        // with the touch point.
        handle.getDrawingRect(r);
        offsetDescendantRectToMyCoords(handle, r);
        if (!r.contains(x, y))
            return false;

        dragView = row;
        // dragTo starts equal to dragFrom, so a tap on the handle without moving drops nothing.
        dragFrom = dragTo = position;
        if (dragListener != null)
            dragListener.onStartDrag(row);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (dragView == null)
            return super.onTouchEvent(ev);

        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_MOVE:
                if (dragListener != null)
                    dragListener.onDrag(x, y, this);
                int position = rowAt(y);
                // Moves over header rows or gaps leave dragTo unchanged. Past the last row, dragTo
                // snaps to lastRow only when footer drops are allowed.
                if (position >= firstRow() && position <= lastRow())
                    dragTo = position;
                else if (position > lastRow() && allowDragOnBottomView)
                    dragTo = lastRow();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                View row = dragView;
                // dragView is cleared before the listener runs, so every later touch goes back to
                // normal ListView handling.
                dragView = null;
                if (dragListener != null)
                    dragListener.onStopDrag(row);
                // A cancelled gesture ends the drag without a drop, and so does a lift on the
                // starting row.
                if (ev.getAction() == MotionEvent.ACTION_UP && dragTo != dragFrom && dropListener != null)
                    dropListener.onDrop(dragFrom, dragTo);
                break;
        }
        return true;
    }
}

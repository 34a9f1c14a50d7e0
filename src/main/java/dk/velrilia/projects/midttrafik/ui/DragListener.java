/*
 * Callbacks for a list item drag: start, each move over the ListView, and stop.
 */
package dk.velrilia.projects.midttrafik.ui;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
  void onDrag(int x, int y, ListView listView);
  void onStartDrag(View itemView);
  void onStopDrag(View itemView);
}

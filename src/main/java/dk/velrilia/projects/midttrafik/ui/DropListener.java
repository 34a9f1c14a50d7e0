/*
 * Single callback that reports a drop with its from and to indices.
 */
package dk.velrilia.projects.midttrafik.ui;

public interface DropListener {
  void onDrop(int from, int to);
}

/*
 * Drawing, update and lifecycle calls a game layer must provide.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Layer {
  void tick(Graphics g);

  boolean isRunning();

  void update();

  void release();

  void paintBand(Graphics g, int index);
}

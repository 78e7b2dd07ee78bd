/*
 * A Layer that counts frames in tick, advances the shared GameState in update, and in paintBand
 * fills the whole screen with one colour from the state's colour table.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class FillScreen implements Layer {
  /**
   * Starts true, so isRunning reports false until something clears it.
   */
  public boolean finished = true;
  public GameState state;
  public int frameCount = 0;

  public FillScreen(GameState state) {
    this.state = state;
  }

  public void tick(Graphics g) {
    ++this.frameCount;
  }

  public boolean isRunning() {
    return !this.finished;
  }

  public void update() {
    this.state.advance();
  }

  public void release() {
    this.state.host.disposeTitle();
    this.state = null;
  }

  public void paintBand(Graphics g, int index) {
    g.setColor(this.state.colors[index]);
    g.fillRect(0, 0, this.state.screen.getWidth(), this.state.screen.getHeight());
  }
}

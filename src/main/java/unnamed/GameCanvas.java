/*
 * Drives a game on a thread of its own: run clears the layer's finished flag, then, while the
 * layer reports running, calls update and repaint every 500 ms unless paused. paint draws the
 * state's current band through the layer and then calls tick. stopGame sets finished and release
 * is passed to the layer.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
  public GameState state;
  public FillScreen layer;
  private boolean paused = false;

  public GameCanvas(GameHost host) {
    this.state = new GameState(host, this);
    this.layer = new FillScreen(this.state);
  }

  public void run() {
    this.layer.finished = false;

    while (this.layer.isRunning()) {
      if (!this.paused) {
        this.layer.update();
        this.repaint();
      }

      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
        // An interrupt ends the loop at once instead of waiting for the layer to stop.
        return;
      }
    }
  }

  protected void paint(Graphics g) {
    // After release() the layer has dropped its state and has nothing to paint.
    if (this.layer.state != null) {
      this.layer.paintBand(g, this.state.band);
      this.layer.tick(g);
    }
  }

  public void pauseGame() {
    this.paused = true;
  }

  public void resumeGame() {
    this.paused = false;
  }

  public void stopGame() {
    this.layer.finished = true;
  }

  public void release() {
    this.layer.release();
  }
}

package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TitleCanvas extends Canvas {
  public GameHost host;

  public TitleCanvas(GameHost host) {
    this.host = host;
  }

  protected void paint(Graphics g) {
    // A blank background stands in for the title art, which is missing.
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, this.getWidth(), this.getHeight());
  }

  protected void keyPressed(int keyCode) {
    this.host.startGame();
  }

  public void dispose() {
    this.host = null;
  }
}

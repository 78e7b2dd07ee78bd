/*
 * Holds two band colours, copied from the MIDlet's static fields when built, and an index that
 * advance cycles: 0, 1, 0, and so on.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import mgb.emulator.j2me.free.qd.v0.MGBMIDlet;

public class GameState {
  public GameHost host;
  public Canvas screen;
  public int[] colors = {MGBMIDlet.firstBandColor, MGBMIDlet.secondBandColor};
  public int band = 0;

  public GameState(GameHost host, Canvas screen) {
    this.host = host;
    this.screen = screen;
  }

  public void advance() {
    this.band = (this.band + 1) % this.colors.length;
  }
}

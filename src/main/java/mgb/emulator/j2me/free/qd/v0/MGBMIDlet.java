/*
 * Checks the bundled manifest, loads two band colours from a resource into static fields, and
 * shows the title screen, in that order, when constructed. Through the GameHost callbacks the
 * title screen can start the game once: startGame builds a GameCanvas, shows it and runs it on its
 * own thread. The MIDlet lifecycle methods then forward pause, resume and destroy to that canvas
 * while it exists, and disposeTitle forwards to the title canvas.
 */
package mgb.emulator.j2me.free.qd.v0;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;
import unnamed.GameHost;
import unnamed.TitleCanvas;

public class MGBMIDlet extends MIDlet implements GameHost {
  private boolean gameStarted = false;
  public GameCanvas gameCanvas;
  public TitleCanvas titleCanvas;

  public static int firstBandColor;
  public static int secondBandColor;

  public MGBMIDlet() {
    // Runs before the config is read or any screen is built, so the app can request destruction
    // first.
    this.checkManifest();
    this.loadConfig();
    this.titleCanvas = new TitleCanvas(this);
    Display.getDisplay(this).setCurrent(this.titleCanvas);
  }

  @Override
  public void loadConfig() {
    // Resource "/r" holds the two band colours as 32-bit little-endian ints, first then second.
    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/r"));
    firstBandColor = this.readLittleEndianInt(stream);
    secondBandColor = this.readLittleEndianInt(stream);
    try {
      stream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void startGame() {
    // The flag is never reset, so later calls do nothing and at most one GameCanvas is created per
    // MIDlet instance.
    if (!this.gameStarted) {
      this.gameStarted = true;
      GameCanvas canvas = new GameCanvas(this);
      this.gameCanvas = canvas;
      Display.getDisplay(this).setCurrent(canvas);
      Thread gameThread = new Thread(canvas);
      // One above Thread.NORM_PRIORITY (5).
      gameThread.setPriority(6);
      gameThread.start();
    }
  }

  @Override
  public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    // The lifecycle can call this before the game starts; nulling the field makes later pause,
    // resume or destroy calls skip the canvas.
    if (this.gameCanvas != null) {
      this.gameCanvas.stopGame();
      this.gameCanvas.release();
      this.gameCanvas = null;
    }
  }

  @Override
  public void startApp() throws MIDletStateChangeException {
    if (this.gameCanvas != null) {
      this.gameCanvas.resumeGame();
    }
  }

  @Override
  public void pauseApp() {
    if (this.gameCanvas != null) {
      this.gameCanvas.pauseGame();
    }
  }

  public int readLittleEndianInt(DataInputStream stream) {
    try {
      // Example: bytes 01 02 00 00 give 1 + 2*256 = 513; with a top byte of 128 or more the int
      // sum wraps negative, so FF FF FF FF gives -1.
      return stream.readUnsignedByte()
          + stream.readUnsignedByte() * 256
          + stream.readUnsignedByte() * 65536
          + stream.readUnsignedByte() * 16777216;
    } catch (IOException e) {
      // Any read failure, including end of stream partway through, yields 0 and discards the bytes
      // already read.
      return 0;
    }
  }

  // Reads up to ten manifest lines and quits unless vendor and MIDlet entry are the expected ones.
  public void checkManifest() {
    String[] lines = new String[10];
    DataInputStream stream =
        new DataInputStream(
            this.getClass().getResourceAsStream("/META-INF/MANIFEST.MF")
        );

    try {
      int lineIndex = 0;
      lines[0] = "";

      while (true) {
        // Reaching end of stream throws EOFException, which the catch below turns into
        // destruction.
        byte b = stream.readByte();
        if (b == 0) {
          break;
        }

        // Only carriage returns split lines; the line feed after each one is consumed separately
        // below.
        if (b != 13) {
          lines[lineIndex] = lines[lineIndex] + (char)b;
          continue;
        }

        if (++lineIndex < lines.length) {
          lines[lineIndex] = "";
        } else {
          this.notifyDestroyed();
        }

        // skip the line feed after the carriage return
        stream.readByte();
        // A blank line ends the main manifest section.
        if (lines[lineIndex - 1] == "") {
          break;
        }
      }

      // Gives every unused slot an empty string, so the lookups can call indexOf on each element.
      for (int i = lineIndex; i < lines.length; ++i) {
        lines[i] = "";
      }

      if (!this.findManifestValue("MIDlet-Vendor", lines).equals("EXAMPLEVENDOR")) {
        this.notifyDestroyed();
      }

      if (!this.findManifestValue("MIDlet-1", lines)
          .endsWith(",mgb.emulator.j2me.free.qd.v0.MGBMIDlet")) {
        this.notifyDestroyed();
      }

      // Each line holding "MIDlet-" followed by a digit counts, so more than one such line means
      // the suite declares several MIDlets.
      if (this.countMidletEntries(lines) > 1) {
        this.notifyDestroyed();
      }

      for (int i = 0; i < lines.length; ++i) {
        lines[i] = null;
      }

      lines = null;
    } catch (IOException e) {
      this.notifyDestroyed();
    }

    System.gc();
  }

  private int countMidletEntries(String[] lines) {
    int count = 0;

    for (int i = 0; i < lines.length; ++i) {
      int index = lines[i].indexOf("MIDlet-");
      if (index >= 0) {
        // Example: "MIDlet-1: ..." yields '1' and is counted; "MIDlet-Vendor" yields 'V' and is
        // not.
        char digit = lines[i].charAt(index + 7);
        if (digit >= '0' && digit <= '9') {
          ++count;
        }
      }
    }

    return count;
  }

  private String findManifestValue(String key, String[] lines) {
    String value = "";
    String prefix = key + ":";

    for (int i = 0; i < lines.length; ++i) {
      int index = lines[i].indexOf(prefix);
      if (index >= 0) {
        // Example: "MIDlet-Vendor: X " yields "X"; the first match wins, and an absent key leaves
        // "".
        value = lines[i].substring(index + prefix.length()).trim();
        break;
      }
    }

    return value;
  }

  @Override
  public void disposeTitle() {
    this.titleCanvas.dispose();
  }
}

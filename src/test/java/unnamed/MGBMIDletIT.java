/*
 * Launches the MIDlet headless in MicroEmulator and checks it job by job in name order. Each job
 * depends on what the earlier ones left in the static midlet and host fields and in the running
 * game. The jobs cover the title screen, manifest refusals, little-endian config reading, game
 * start, band painting, pause and resume, and shutdown.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import mgb.emulator.j2me.free.qd.v0.MGBMIDlet;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator from the built jar, then takes its jobs in order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MGBMIDletIT {
  static final String NAME = "mgb.emulator.j2me.free.qd.v0.MGBMIDlet";
  static MGBMIDlet midlet;
  static MIDletAccess host;

  /**
   * Polls up to 100 times at 50 ms, about five seconds, then asserts once more, so a condition
   * that never holds fails the test.
   */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); ++i) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  /**
   * Finds the game loop by looking for GameCanvas.run in every live thread's stack, and returns
   * null once that loop has returned.
   */
  static Thread gameThread() {
    return Thread.getAllStackTraces().entrySet().stream()
        .filter(e -> Arrays.toString(e.getValue()).contains("GameCanvas.run("))
        .map(Map.Entry::getKey).findFirst().orElse(null);
  }

  @Test
  public void job1StartShowsTitle() throws Exception {
    // Using the system class loader lets the cast below match the MGBMIDlet class that the test
    // itself loaded.
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", NAME});
    midlet = (MGBMIDlet) MIDletBridge.getCurrentMIDlet();
    host = MIDletBridge.getMIDletAccess(midlet);
    waitFor(() -> Display.getDisplay(midlet).getCurrent() == midlet.titleCanvas);
  }

  // Constructs the MIDlet with a loader that serves this manifest; if it quits, the launcher shows.
  static boolean quits(String manifest) throws Exception {
    URL jar = MGBMIDlet.class.getProtectionDomain().getCodeSource().getLocation();
    // Only the MIDlet class is defined anew from the jar, so it is built against the faked
    // manifest while every other class still comes from the parent.
    ClassLoader loader = new URLClassLoader(new URL[] {jar}) {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        return name.equals(NAME) ? this.findClass(name) : super.loadClass(name, resolve);
      }

      // The manifest format expects CRLF line ends.
      public InputStream getResourceAsStream(String name) {
        return name.equals("META-INF/MANIFEST.MF")
            ? new ByteArrayInputStream(manifest.replace("\n", "\r\n").getBytes())
            : super.getResourceAsStream(name);
      }
    };
    Thread construct = new Thread(() -> {
      try {
        loader.loadClass(NAME).newInstance();
      } catch (Throwable e) {
        // Once it has quit, the host has no display left for the constructor.
      }
    });
    construct.start();
    construct.join();
    // A quitting MIDlet changes the bridge's current MIDlet; restoring the saved one afterwards
    // keeps later jobs working on the same midlet.
    boolean quit = MIDletBridge.getCurrentMIDlet() != midlet;
    MIDletBridge.setCurrentMIDlet(midlet);
    return quit;
  }

  @Test
  public void job2ManifestCheckRefusesEachCause() throws Exception {
    String vendor = "MIDlet-Vendor: EXAMPLEVENDOR\n";
    String entry = "MIDlet-1: a,," + NAME + "\n";
    // Expected to pass: lines after the blank line are not counted, so that MIDlet-2 is ignored.
    assertFalse(quits("Manifest-Version: 1.0\n" + vendor + entry + "\nMIDlet-2: after blank\n"));
    // The remaining cases fail, in turn, on a missing vendor, a wrong vendor, an entry naming
    // another class and a second MIDlet entry.
    assertTrue(quits(entry + "\n"));
    assertTrue(quits("MIDlet-Vendor: OTHER\n" + entry + "\n"));
    assertTrue(quits(vendor + "MIDlet-1: a,,unnamed.Other\n\n"));
    assertTrue(quits(vendor + entry + "MIDlet-2: b,,x.Y\n\n"));
  }

  @Test
  public void job3ConfigReadsLittleEndianIntsAndShortStreamAsZero() {
    assertEquals(0xFF0000, MGBMIDlet.firstBandColor);
    assertEquals(0x0000FF, MGBMIDlet.secondBandColor);
    // Read low byte first, 1, 2, 0, 0 gives 1 + 2 * 256 = 513; only 7 is left for the second read,
    // which is expected to give 0 rather than throw.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(new byte[] {1, 2, 0, 0, 7}));
    assertEquals(513, midlet.readLittleEndianInt(in));
    assertEquals(0, midlet.readLittleEndianInt(in));
  }

  @Test
  public void job4KeyOnTitleStartsGameOnce() throws Exception {
    // A key press on the title canvas reaches keyPressed, which calls startGame.
    host.getDisplayAccess().keyPressed(-5);
    waitFor(() -> midlet.gameCanvas != null && gameThread() != null);
    GameCanvas canvas = midlet.gameCanvas;
    // One above Thread.NORM_PRIORITY, which is 5.
    assertEquals(6, gameThread().getPriority());
    waitFor(() -> Display.getDisplay(midlet).getCurrent() == canvas);
    // A repeated start must keep the existing canvas.
    midlet.startGame();
    assertSame(canvas, midlet.gameCanvas);
  }

  @Test
  public void job5GameLoopPaintsBandsInTurn() throws Exception {
    GameCanvas canvas = midlet.gameCanvas;
    int band = canvas.state.band;
    // Seeing the band change proves the loop is live before it is paused.
    waitFor(() -> canvas.state.band != band);
    host.pauseApp();
    Thread.sleep(100); // lets a frame already under way finish
    Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
    int[] corner = new int[1];
    // Each pass paints by hand, checks the bottom-right pixel without its alpha byte, then calls
    // update so the second pass checks the other colour.
    for (int i = 0; i < 2; ++i) {
      int frames = canvas.layer.frameCount;
      canvas.paint(image.getGraphics());
      image.getRGB(corner, 0, 1, canvas.getWidth() - 1, canvas.getHeight() - 1, 1, 1);
      assertEquals(canvas.state.colors[canvas.state.band], corner[0] & 0xFFFFFF);
      // Each paint is expected to count exactly one frame.
      assertEquals(frames + 1, canvas.layer.frameCount);
      canvas.layer.update();
    }
    host.startApp();
  }

  @Test
  public void job6PauseHoldsStateAndResumeCarriesOn() throws Exception {
    GameCanvas canvas = midlet.gameCanvas;
    host.pauseApp();
    Thread.sleep(100); // lets a frame already under way finish
    int band = canvas.state.band;
    // Twelve checks at 100 ms span 1.2 s, more than two 500 ms loop periods.
    for (int i = 0; i < 12; ++i) {
      Thread.sleep(100);
      assertEquals(band, canvas.state.band);
    }
    host.startApp();
    waitFor(() -> canvas.state.band != band);
  }

  @Test
  public void job7ExitStopsLoopAndReleases() throws Exception {
    GameCanvas canvas = midlet.gameCanvas;
    // Exit is expected to end the loop, drop the game canvas, clear the layer's state and detach
    // the title canvas from its host.
    host.destroyApp(true);
    waitFor(() -> gameThread() == null);
    assertFalse(canvas.layer.isRunning());
    assertNull(midlet.gameCanvas);
    assertNull(canvas.layer.state);
    assertNull(midlet.titleCanvas.host);
  }
}

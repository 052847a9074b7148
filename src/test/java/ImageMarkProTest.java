/*
 * Tests the ImageMarkPro sketch end to end: one main sketch is started once and shared, and each
 * test opens images through its file callback, then drives the resulting image window with posted
 * mouse and key events. Every posted event is followed by waiting a few frames, because the
 * sketches handle events and draw on their own threads. The ordered tests run in sequence against
 * the same app and its current WorkArea, so each one opens a fresh image rather than relying on
 * the previous window. The last, unnumbered test checks MarkableImage rules directly at scale 1.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PImage;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// Runs under a display (xvfb-run): the main sketch and every image window are real windows.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ImageMarkProTest {
  /**
   * Static, so one temporary folder holds every test's images and saved outputs.
   */
  @TempDir static File dir;
  static ImageMarkPro app;

  @BeforeAll
  static void start() {
    app = new ImageMarkPro();
    // runSketch starts the sketch on its own thread, so waiting past frame 2 ensures setup has
    // finished before any test reads its fields.
    PApplet.runSketch(new String[]{"ImageMarkPro"}, app);
    waitFor(() -> app.frameCount > 2);
  }

  /**
   * Polls every 20 ms and fails with an assertion after 10 seconds instead of hanging forever on a
   * window that never draws.
   */
  static void waitFor(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
  }

  static void frames(PApplet p) {
    // The count is taken at call time, so this waits for three frames that begin after any event
    // posted just before it.
    int n = p.frameCount;
    waitFor(() -> p.frameCount > n + 2);
  }

  // A white image of the given size, saved under dir.
  static File image(String name, int w, int h) {
    PImage im = app.createImage(w, h, PConstants.RGB);
    im.loadPixels();
    // Opaque white in ARGB; updatePixels must follow so that save writes the filled pixels.
    java.util.Arrays.fill(im.pixels, 0xFFFFFFFF);
    im.updatePixels();
    File f = new File(dir, name);
    // PImage.save picks the file format from the extension, which lets the open test cover jpg,
    // png, gif and tga.
    im.save(f.getAbsolutePath());
    return f;
  }

  static ImageMarkPro.WorkArea open(File f) {
    app.fileSelected(f);
    // Held in a local so the lambda can use it; MI being set means the image has loaded into the
    // new window.
    ImageMarkPro.WorkArea w = app.W;
    waitFor(() -> w.MI != null && w.frameCount > 1);
    return w;
  }

  static void click(PApplet p, int x, int y, int button) {
    // Only a press is posted, so the sketch's handling must act on press rather than on click or
    // release.
    p.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, x, y, button, 1));
    frames(p);
  }

  static void key(PApplet p, char k) {
    p.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, k, 0, false));
    frames(p);
  }

  // Counts the main window's pixels of one colour inside a rectangle.
  static int count(int x, int y, int w, int h, int rgb) {
    // Copies that region of the main window's current drawing; masking off alpha lets the colour
    // compare as plain 24-bit RGB.
    PImage part = app.get(x, y, w, h);
    part.loadPixels();
    int n = 0;
    for (int c : part.pixels) { if ((c & 0xFFFFFF) == rgb) n++; }
    return n;
  }

  static int fittedHeight(PApplet p) {
    // Truncated like an int cast in the sketch: a 1080-pixel display gives 972.
    return (int) (p.displayHeight * 0.9f);
  }

  @Test @Order(1)
  void startShowsButtonsHelpAndGreyedSave() {
    assertEquals(600, app.width);
    assertEquals(300, app.height);
    assertFalse(app.save.enabled);
    // Read until one whole frame is seen, as the sketch may be drawing meanwhile.
    waitFor(() -> count(200, 50, 150, 100, 0xDCDCDC) > 1000       // greyed Save Image button
        && count(400, 60, 200, 180, 0x000000) > 50                // key help
        && count(25, 50, 150, 100, 0xB4B4B4) > 1000);             // Open Image button
  }

  @Test @Order(2)
  void openFitsEachFormatClosesThePreviousAndIgnoresCancel() {
    // Remembers the previous window so the next open can be checked to have hidden it.
    ImageMarkPro.WorkArea last = null;
    for (String ext : new String[]{"jpg", "jpeg", "png", "gif", "tga"}) {
      ImageMarkPro.WorkArea w = open(image("open." + ext, 120, 90));
      assertEquals(fittedHeight(w), w.height, ext);
      // Width keeps the 4:3 aspect, so a 1080-pixel display gives about 1296 wide.
      assertEquals((int) (w.displayHeight * 0.9f * (120f / 90)), w.width, ext);
      if (last != null) {
        assertFalse(((Component) last.getSurface().getNative()).isShowing(), ext);
      }
      last = w;
    }
    frames(app);
    assertTrue(app.save.enabled);
    // A null file stands for a cancelled dialog and must leave the current window and the enabled
    // Save as they were.
    app.fileSelected(null);
    frames(app);
    assertSame(last, app.W);
    assertTrue(((Component) last.getSurface().getNative()).isShowing());
    assertTrue(app.save.enabled);
  }

  @Test @Order(3)
  void unrecognisedFormatShowsErrorUntilTheNextGoodOpen() {
    ImageMarkPro.WorkArea before = app.W;
    // The bmp file is never created; the extension alone is enough to be refused.
    app.fileSelected(new File(dir, "notes.bmp"));
    frames(app);
    assertSame(before, app.W);
    waitFor(() -> count(25, 160, 300, 30, 0xFF0000) > 20);   // red error text
    open(image("good.png", 100, 100));
    frames(app);
    assertEquals(0, count(25, 160, 300, 30, 0xFF0000));
  }

  @Test @Order(4)
  void markersAreAddedRemovedInsideTheirDotAndReused() {
    ImageMarkPro.WorkArea w = open(image("marks.png", 480, 400));
    // Window-to-image scale, for example 972 / 400 = 2.43; asserting it is not 1 ensures clicks
    // really go through coordinate conversion.
    float s = w.height / 400f;
    assertNotEquals(1f, s);
    click(w, 450, 450, PConstants.LEFT);
    click(w, 600, 300, PConstants.LEFT);
    ImageMarkPro.Marker m0 = w.MI.markers.get(0), m1 = w.MI.markers.get(1);
    assertEquals(450 / s, m0.x, 1e-3);
    assertEquals(300 / s, m1.y, 1e-3);
    assertEquals("0", m0.label);
    assertEquals("1", m1.label);
    // 4 window pixels off the centre, inside the drawn dot of radius size/2 image pixels.
    assertTrue(4 / s < w.MI.size / 2);
    // Removal sets a flag on the slot rather than shrinking the list, so marker 1 keeps its index
    // and label.
    click(w, 454, 450, PConstants.RIGHT);
    assertTrue(w.MI.removed.get(0));
    assertFalse(w.MI.removed.get(1));
    // The freed slot 0 is reused with its old label, so the list stays at two markers.
    click(w, 100, 100, PConstants.LEFT);
    assertFalse(w.MI.removed.get(0));
    assertEquals("0", w.MI.markers.get(0).label);
    assertEquals(100 / s, w.MI.markers.get(0).x, 1e-3);
    assertEquals(2, w.MI.markers.size());
  }

  @Test @Order(5)
  void viewKeysResizeFromBothWindowsAndMarkersKeepTheirPixels() {
    ImageMarkPro.WorkArea w = open(image("view.png", 480, 400));
    click(w, 300, 200, PConstants.LEFT);
    float x = w.MI.markers.get(0).x;
    // 'w' shows the image at its own size, making the scale 1, so window clicks map one-to-one to
    // image pixels.
    key(w, 'w');
    assertEquals(480, w.width);
    assertEquals(400, w.height);
    click(w, 20, 30, PConstants.LEFT);
    assertEquals(20, w.MI.markers.get(1).x, 1e-3);
    assertEquals(30, w.MI.markers.get(1).y, 1e-3);
    // Keys typed in the main window also resize the current image window, so the test waits on
    // that window's frames.
    key(app, 'Q');
    frames(w);
    assertEquals(fittedHeight(w), w.height);
    key(app, 'W');
    frames(w);
    assertEquals(400, w.height);
    key(w, 'q');
    assertEquals(fittedHeight(w), w.height);
    // Markers are stored in image pixels, so resizing the window leaves their coordinates
    // untouched.
    assertEquals(x, w.MI.markers.get(0).x);
  }

  @Test @Order(6)
  void markerKeysChangeSizeAndColourOfEveryMarker() {
    ImageMarkPro.WorkArea w = open(image("look.png", 900, 450));
    click(w, 100, 100, PConstants.LEFT);
    click(w, 200, 200, PConstants.LEFT);
    float size = w.MI.size;
    key(w, '+');
    key(w, '+');
    // Net change is plus one, applied to every marker and not only the newest.
    key(w, '-');
    for (ImageMarkPro.Marker m : w.MI.markers) { assertEquals(size + 1, m.size, 1e-4); }
    key(w, 'c');
    for (ImageMarkPro.Marker m : w.MI.markers) { assertEquals(w.COL[1], m.c); }
    // The cycle wraps after six colours.
    for (int i = 0; i < 5; i++) { w.changeMarkerColor(); }
    // Six calls in all from index 0 bring the cycle back to 0.
    assertEquals(0, w.col);
    assertEquals(w.COL[0], w.MI.c);
  }

  @Test @Order(7)
  void saveWritesTheMarkedImageAndTheMarkerFileBesideIt() throws Exception {
    ImageMarkPro.WorkArea w = open(image("save.png", 480, 400));
    float s = w.height / 400f;
    click(w, 450, 450, PConstants.LEFT);
    click(w, 600, 300, PConstants.LEFT);
    File out = new File(dir, "out");
    out.mkdir();
    // With no extension the image is written as png, and the marker file shares the base name with
    // a txt extension.
    app.fileOutput(new File(out, "marked"));
    java.awt.image.BufferedImage saved = ImageIO.read(new File(out, "marked.png"));
    assertEquals(480, saved.getWidth());
    assertEquals(400, saved.getHeight());
    int c = saved.getRGB(Math.round(450 / s), Math.round(450 / s));
    assertTrue((c >> 16 & 0xFF) > 200 && (c >> 8 & 0xFF) < 100, "marker drawn in red");
    // Each line is label, x, y in image pixels, with floats printed the way Java string
    // concatenation prints them.
    assertEquals(List.of("0," + 450 / s + "," + 450 / s, "1," + 600 / s + "," + 300 / s),
        Files.readAllLines(new File(out, "marked.txt").toPath()));

    // Only the last extension is swapped, so a.b.jpg pairs with a.b.txt.
    app.fileOutput(new File(out, "a.b.jpg"));
    assertEquals(480, ImageIO.read(new File(out, "a.b.jpg")).getWidth());
    assertEquals(2, Files.readAllLines(new File(out, "a.b.txt").toPath()).size());
  }

  @Test @Order(8)
  void closingTheImageWindowGreysSave() {
    ImageMarkPro.WorkArea w = open(image("close.png", 100, 100));
    frames(app);
    assertTrue(app.save.enabled);
    Window frame = SwingUtilities.getWindowAncestor((Component) w.getSurface().getNative());
    // Sends the close-button event to the image frame, which should leave no image to save.
    frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
    frames(app);
    assertFalse(app.save.enabled);
  }

  // The rules the jobs rest on, on a MarkableImage at scale 1.
  @Test
  void markerSlotsExportAndLimits() throws Exception {
    // Size 10 at scale 1 gives a dot radius of 5 image pixels.
    ImageMarkPro.MarkableImage mi = app.new MarkableImage(app.createImage(100, 100, PConstants.RGB), 10);
    File txt = new File(dir, "rules.txt");
    mi.exportMarkers(txt.getAbsolutePath());
    assertEquals(List.of("No markers"), Files.readAllLines(txt.toPath()));

    // Markers at x = 10, 30, 50, 70 and 90, all with y = 10.
    for (int i = 0; i < 5; i++) { mi.addMarker(10 + 20 * i, 10); }
    // The point is 10 pixels from both neighbours, beyond radius 5, so nothing goes and the next
    // free slot is 5.
    mi.removeMarker(20, 10);   // between markers 0 and 1, outside both dots
    assertEquals(5, mi.findNext());
    // About 2.8 pixels from marker 2, so that marker is removed.
    mi.removeMarker(52, 12);
    mi.removeMarker(10, 10);
    mi.removeMarker(90, 10);
    mi.exportMarkers(txt.getAbsolutePath());
    // Removed slots before the last kept one are written as -1,-1; removed slot 4 produces no
    // line.
    assertEquals(List.of("0,-1,-1", "1,30.0,10.0", "2,-1,-1", "3,70.0,10.0"),
        Files.readAllLines(txt.toPath()));
    // New markers take the lowest free slot in turn (0, 2, 4), then append as label 5.
    mi.addMarker(0, 50);
    assertEquals("0", mi.markers.get(0).label);
    mi.addMarker(0, 60);
    assertEquals("2", mi.markers.get(2).label);
    mi.addMarker(0, 70);
    assertEquals("4", mi.markers.get(4).label);
    mi.addMarker(0, 80);
    assertEquals("5", mi.markers.get(5).label);

    // Sizes clamp to 1 and are applied to every marker, including untouched marker 3.
    mi.setSize(-3);
    assertEquals(1, mi.getSize());
    assertEquals(1, mi.markers.get(3).size);
  }
}

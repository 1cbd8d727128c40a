import static org.junit.Assert.*;
import static processing.core.PConstants.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import processing.core.PApplet;
import processing.core.PImage;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * One test a job of shared/JOBS.md, through the real sketch under a display (xvfb-run), driven by
 * Processing's own event queue.
 */
public class NYC_Data_ExplorerTest {
  static NYC_Data_Explorer sketch = new NYC_Data_Explorer();
  static ByteArrayOutputStream printed = new ByteArrayOutputStream();
  static volatile PImage shot; // the last frame drawn
  static volatile boolean loadingShown;

  public static class Recorder {
    public void draw() {
      shot = sketch.get();
      if (sketch.img[4][4][0] == null && reddest(880, 935, 130, 20) < 60) {
        loadingShown = true;
      }
    }
  }

  @BeforeClass
  public static void start() {
    System.setOut(new PrintStream(printed, true));
    sketch.registerMethod("draw", new Recorder());
    PApplet.runSketch(new String[] {"NYC_Data_Explorer"}, sketch);
    frames(3);
    // while the images load: a chart, then a map, whose map or chart is not loaded yet
    keys(ENTER, DOWN, DOWN, RIGHT);
    keys(' ', RIGHT);
    assertSelection(4, 2, 1);
    keys(ENTER);
    while (sketch.img[0][4][0] == null) {
      frames(1);
    }
    click(cell(4) + 50, cell(4) + 50); // a chart not drawn yet in the row that is loading
    assertSelection(4, 4, 0);
    while (sketch.img[4][4][0] == null) {
      frames(1);
    }
    frames(2);
  }

  @Before
  public void closeAndLeaveGrid() {
    if (sketch.st != -1) {
      keys(ENTER);
    }
    move(1050, 1050);
  }

  static void frames(int n) {
    int end = sketch.frameCount + n;
    long limit = System.currentTimeMillis() + 10000;
    while (sketch.frameCount < end) {
      assertTrue("the sketch stopped drawing", System.currentTimeMillis() < limit);
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  static void move(int x, int y) {
    sketch.postEvent(new MouseEvent(null, 0, MouseEvent.MOVE, 0, x, y, LEFT, 0));
    frames(3);
  }

  static void click(int x, int y) {
    move(x, y);
    sketch.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, x, y, LEFT, 1));
    frames(3);
  }

  static void keys(int... codes) {
    for (int code : codes) {
      sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, (char) code, code));
    }
    frames(3);
  }

  /** Smallest green value among the pixels of an area that are as red as the background or more. */
  static int reddest(int x, int y, int w, int h) {
    int min = 255;
    for (int p : shot.get(x, y, w, h).pixels) {
      if ((p >> 16 & 255) > 150) {
        min = Math.min(min, p >> 8 & 255);
      }
    }
    return min;
  }

  /** Smallest colour channel in an area: 0 where black or red lies in it, 127 where only grey. */
  static int darkest(int x, int y, int w, int h) {
    int min = 255;
    for (int p : shot.get(x, y, w, h).pixels) {
      min = Math.min(min, Math.min(p >> 16 & 255, Math.min(p >> 8 & 255, p & 255)));
    }
    return min;
  }

  static boolean redAt(int x, int y) {
    return reddest(x - 1, y, 3, 10) < 60;
  }

  static boolean redTime(int t) {
    return reddest(cell(t), 12, 190, 16) < 60;
  }

  static boolean redQuantity(int q) {
    return reddest(12, cell(q), 16, 190) < 60;
  }

  static int cell(int i) {
    return (int) sketch.getPos(i, 5, 1000);
  }

  static int inset(int i) {
    return cell(i) + 158;
  }

  static void assertSelection(int t, int q, int type) {
    assertArrayEquals(new int[] {t, q, type}, new int[] {sketch.st, sketch.sq, sketch.sT});
  }

  @Test
  public void startLoadsEveryImageAndDrawsTheGrid() {
    assertEquals(1055, sketch.width);
    assertEquals(1055, sketch.height);
    assertTrue(loadingShown);
    String out = printed.toString();
    int loads = 0;
    for (int t = 0; t < 5; t++) {
      for (int q = 0; q < 5; q++) {
        assertTrue(out.contains(sketch.tod[t] + "_" + sketch.quantity[q] + ".png"));
        assertEquals(1000, sketch.img[t][q][0].width);
        assertEquals(sketch.boundary[t][q] != null, sketch.img[t][q][1] != null);
        if (sketch.boundary[t][q] != null) {
          assertTrue(out.contains(sketch.boundary[t][q] + "__boundaries.png"));
          loads++;
        }
      }
    }
    assertEquals(25 + loads, out.split(".png").length - 1);
    assertEquals(7, loads);
    assertTrue(darkest(604, 1040, 9, 11) < 170); // the bottom of the arc between the transit insets
  }

  @Test
  public void hoverFramesTheCellOrInsetAndReddensItsLabels() {
    move(cell(2) + 50, cell(3) + 50);
    assertTrue(redAt(cell(2), cell(3) + 90));
    assertFalse(redAt(cell(1), cell(3) + 90));
    assertTrue(redTime(2) && redQuantity(3));
    assertFalse(redTime(1) || redQuantity(2));

    move(inset(1), inset(4));
    assertTrue(redAt(cell(1) + 129, inset(4)));
    assertFalse(redAt(cell(1), cell(4) + 90));
    assertTrue(redTime(1) && redQuantity(4));
  }

  @Test
  public void clickEnlargesAndClickAwayCloses() {
    click(cell(2) + 50, cell(3) + 50);
    assertSelection(2, 3, 0);
    assertTrue(redAt(40, 500));
    click(500, 500);
    assertSelection(-1, -1, -1);

    click(inset(1), inset(4));
    assertSelection(1, 4, 1);
    click(500, 500);
    assertSelection(-1, -1, -1);

    // where the chart has no map there is no inset: its corner closes too
    click(cell(2) + 50, cell(3) + 50);
    click(850, 850);
    assertSelection(-1, -1, -1);
  }

  @Test
  public void insetOpensTheMapAndThumbnailOrSpaceGoesBack() {
    click(cell(1) + 50, cell(4) + 50);
    click(850, 850);
    assertSelection(1, 4, 1);
    click(80, 80);
    assertSelection(1, 4, 0);
    keys(' ');
    assertSelection(1, 4, 1);
    keys(' ');
    assertSelection(1, 4, 0);

    click(500, 500);
    click(cell(2) + 50, cell(3) + 50);
    keys(' ');
    assertSelection(2, 3, 0);
  }

  @Test
  public void breadcrumbsMoveAndInMapViewJumpToAMapOrStay() {
    click(cell(2) + 50, cell(3) + 50);
    click(cell(0) + 95, 20);
    assertSelection(0, 3, 0);
    click(20, cell(1) + 95);
    assertSelection(0, 1, 0);

    click(500, 500);
    click(inset(1), inset(4));
    click(20, cell(0) + 95); // no map of quantity 0 in the Morning Rush: its first map
    assertSelection(0, 0, 1);
    click(cell(2) + 95, 20); // no map at Mid-day
    assertSelection(0, 0, 1);
    click(20, cell(1) + 95); // no map at all
    assertSelection(0, 0, 1);
    assertEquals(127, darkest(cell(2), 12, 190, 16)); // labels without a map are grey
    assertEquals(127, darkest(12, cell(1), 16, 190));
    assertTrue(darkest(12, cell(2), 16, 190) < 60);
  }

  @Test
  public void keysEnlargeStepAndStopAtTheEnds() {
    keys(ENTER);
    assertSelection(0, 0, 0);
    keys(RIGHT, DOWN);
    assertSelection(1, 1, 0);
    keys(LEFT, LEFT, UP, UP);
    assertSelection(0, 0, 0);
    keys(ENTER);
    assertSelection(-1, -1, -1);

    move(cell(3) + 50, cell(2) + 50);
    keys(ENTER);
    assertSelection(3, 2, 0);
    keys(ENTER);

    move(inset(1), inset(4)); // an inset hovered before leaving the grid is not hovered now
    move(1050, 1050);
    keys(ENTER);
    assertSelection(0, 0, 0);

    keys(' ', RIGHT); // quantity 0 has its only map at time 0
    assertSelection(0, 0, 1);
    keys(DOWN); // quantity 1 has none; quantity 2 its first at time 1
    assertSelection(1, 2, 1);
    keys(RIGHT, RIGHT);
    assertSelection(4, 2, 1);
    keys(DOWN, DOWN, DOWN);
    assertSelection(1, 4, 1);
  }
}

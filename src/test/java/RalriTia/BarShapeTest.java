/*
 * Checks the look of 3D bars, custom polygon and circle shapes, and lighting effects by sampling
 * pixel colours. The twoBars helper gives a fixed geometry. The cylinder helper tells a shaded bar
 * from a plain one by a pixel 3 to the right of its left edge. The shapeLookup test checks which
 * shape setting wins when group, item and layer settings overlap. The last tests use DrawArea
 * directly to check gradient colours and the numbers produced by the effect code helpers.
 */
package RalriTia;

import static RalriTia.Charts.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;

public class BarShapeTest {
  // Bars of 2 and 4 side by side, 10 deep. Vertical: x 50-185 and 214-349, the first 60 to 110
  // high. Horizontal: the first in rows 23-56, x 0-200.
  private static BarLayer twoBars(boolean horizontal, int depth) {
    BarLayer l = layer(Chart.SIDE, new double[] { 2 }, new double[] { 4 });
    if (horizontal)
      l.chart.swapXY();
    l.set3D(depth);
    return l;
  }

  private static boolean shaded(int pixel, int color) {
    // A face drawn in a shade of the colour differs from both the plain colour and the background.
    return pixel != color && pixel != WHITE;
  }

  @Test
  public void threeDBarsShowATopAndASideFace() throws Exception {
    BufferedImage img = draw(twoBars(false, 10));
    assertEquals(RED, at(img, 100, 80));
    // x = 190 lies just right of the front face edge at 185, on the side face.
    assertTrue(shaded(at(img, 190, 80), RED));
    // y = 55 lies just above the top at 60, on the top face; y = 45 is beyond the depth of 10.
    assertTrue(shaded(at(img, 100, 55), RED));
    assertEquals(WHITE, at(img, 100, 45));
    img = draw(twoBars(true, 10));
    assertEquals(RED, at(img, 100, 40));
    // Horizontally the side face lies past the end of the bar at x = 200, and the top face lies
    // above row 23.
    assertTrue(shaded(at(img, 205, 40), RED));
    assertTrue(shaded(at(img, 100, 18), RED));
    assertEquals(WHITE, at(img, 215, 40));
  }

  @Test
  public void polygonShapesAreDrawnAsPrismsIn3D() throws Exception {
    // A triangle: the front face is its base, the roof peaks in the middle, and no side face
    BarLayer l = twoBars(false, 10);
    // Three x, y pairs give a triangle. Pointcount gives 3 for six ints.
    l.setBarShape(new int[] { -500, 0, 500, 0, 0, 1000 });
    BufferedImage img = draw(l);
    assertEquals(RED, at(img, 100, 80));
    // A triangle has no vertical side edge, so x = 190 stays white.
    assertEquals(WHITE, at(img, 190, 80));
    assertTrue(shaded(at(img, 120, 53), RED));
    // The roof rises towards the middle, so (55, 52) near the left end lies outside it.
    assertEquals(WHITE, at(img, 55, 52));
    l = twoBars(true, 10);
    l.setBarShape2(new int[] { -500, 0, 500, 0, 0, 1000 });
    img = draw(l);
    assertEquals(WHITE, at(img, 100, 14));
    assertTrue(shaded(at(img, 205, 45), RED));
  }

  @Test
  public void circleShapeIsAShadedCylinder() throws Exception {
    for (int depth = 0; depth <= 10; depth += 10) {
      BarLayer l = twoBars(false, depth);
      l.setBarShape(Chart.CIRCLE_SHAPE);
      BufferedImage img = draw(l);
      // Dark at the edge, lit a third of the way across
      assertTrue(shaded(at(img, 60, 100), RED));
      assertTrue((at(img, 100, 100) & 0xff00) > 0);
      // In 3D an elliptic cylinder: its side is round, so the corners stay white
      assertEquals(depth == 0, at(img, 51, 108) != WHITE);
      l = twoBars(true, depth);
      l.setBarShape(Chart.CIRCLE_SHAPE);
      img = draw(l);
      assertTrue(shaded(at(img, 100, 24), RED));
      assertEquals(depth == 0, at(img, 2, 55) != WHITE);
    }
  }

  // A flat bar that is shaded as a cylinder has a dark left edge; a plain one is red inside
  private static boolean cylinder(BufferedImage img, int left) {
    // Blue is also excluded so the check works for the blue set in shapesPerGroup.
    return at(img, left + 3, 60) != RED && at(img, left + 3, 60) != BLUE;
  }

  @Test
  public void shapeLookupRunsFromGroupAndItemToItemToGroupToAll() throws Exception {
    double[] v = { 1, 1, 1, 1 };
    BarLayer l = layer(Chart.STACK, v);
    l.setBarShape(Chart.CIRCLE_SHAPE);
    l.setBarShape(Chart.SQUARE_SHAPE, 0);
    l.setBarShape(Chart.CIRCLE_SHAPE, -1, 1);
    l.setBarShape(Chart.CIRCLE_SHAPE, -1, 2);
    l.setBarShape(Chart.SQUARE_SHAPE, 0, 2);
    BufferedImage img = draw(l);
    // Item 0 takes square from the group-and-item setting. Item 1 takes circle from the item
    // setting. Item 2 takes square from group 0 and item 2. Item 3 falls back to group 0's square,
    // which wins over the layer circle.
    assertFalse(cylinder(img, 13));
    assertTrue(cylinder(img, 113));
    assertFalse(cylinder(img, 213));
    assertFalse(cylinder(img, 313));
  }

  @Test
  public void shapesPerGroupAndNullRemovingThem() throws Exception {
    double[] v = { 1, 1, 1, 1 };
    BarLayer l = layer(Chart.STACK, v);
    l.addDataGroup();
    l.addDataSet(v, BLUE, "S1");
    l.setBarShape(Chart.CIRCLE_SHAPE, 1);
    BufferedImage img = draw(l);
    assertFalse(cylinder(img, 13));
    // Group 1 is the blue bar starting near x = 50, so its pixel at 57 is checked.
    assertTrue(cylinder(img, 54));
    l = layer(Chart.STACK, v);
    l.setBarShape(Chart.CIRCLE_SHAPE);
    // The cast picks the int[] overload, so null clears the shape set for the whole layer.
    l.setBarShape((int[]) null);
    assertFalse(cylinder(draw(l), 13));
  }

  @Test
  public void cylinderAndGlassEffectsShadeTheBars() throws Exception {
    BarLayer l = layer(Chart.STACK, new double[] { 1, 1, 1, 1 });
    l.setBorderColor(-1, Chart.cylinderEffect());
    assertTrue(cylinder(draw(l), 13));
    // Glass is bright at the end of the bar: the top, or the right when horizontal
    for (int h = 0; h < 2; ++h) {
      l = twoBars(h == 1, 0);
      l.setBorderColor(-1, Chart.glassEffect());
      BufferedImage img = draw(l);
      // The bright end is sampled just inside the bar end at y = 62 (top 60) or x = 198 (end 200).
      // A green channel above 0x4000 shows strong lightening.
      assertTrue((at(img, h == 1 ? 198 : 100, h == 1 ? 40 : 62) & 0xff00) > 0x4000);
      // Far from the end, the pixel keeps no green, so the gloss does not reach it.
      assertEquals(0, at(img, h == 1 ? 40 : 100, h == 1 ? 40 : 90) & 0xff00);
    }
  }

  @Test
  public void glassStyleTwoBrightensTheTopFace() throws Exception {
    BarLayer l = twoBars(false, 10);
    l.setBorderColor(-1, 2 << 18);
    assertTrue((at(draw(l), 100, 55) & 0xff00) > 0);
    // Without the effect the top face at (100, 55) carries no green.
    assertEquals(0, at(draw(twoBars(false, 10)), 100, 55) & 0xff00);
  }

  @Test
  public void effectCodeBits() {
    assertTrue(Chart.hasLightingStyle(-Chart.cylinderEffect()));
    assertFalse(Chart.hasLightingStyle(Chart.glassEffect()));
    assertTrue(Chart.hasGlassEffect(-Chart.glassEffect()));
    assertFalse(Chart.hasGlassEffect(Chart.cylinderEffect()));
    // A negative brightness runs the pattern backwards, scaled by its size
    int[] p = Chart.patternOf(Chart.glassEffect(), 1, 1), r = Chart.lightingOf(Chart.glassEffect(), -0.5);
    // The assertions check that the result starts at 0, that its second value is half the
    // pattern's last value, and that its second-to-last value is 1000 minus the pattern's first.
    assertEquals(0, r[0]);
    assertEquals(p[p.length - 1] / 2, r[1]);
    assertEquals(1000 - p[0], r[r.length - 2]);
  }

  @Test
  public void gradientColoursShadeAlongTheirLine() throws Exception {
    DrawArea a = new DrawArea(100, 10, WHITE);
    int[] pattern = { 0, 1000, 1000, 500 };
    // The pattern brightens by 1000 at the start of the line from (0, 0) to (99, 0) and by 500 at
    // its end. Red therefore reads 0xff at x = 0 and about 0x80 at x = 99.
    int g = a.linearLightingColor(pattern, null, RED, 0, 0, 99, 0);
    a.rect(0, 0, 99, 4, g, g);
    // Halving the gradient's brightness gives about 0x80 and 0x40 at the two ends.
    int darker = a.adjustBrightness(g, 0.5);
    a.rect(0, 5, 99, 9, darker, darker);
    // A line of a single point yields the plain colour, not a gradient.
    assertEquals(RED, a.linearLightingColor(pattern, null, RED, 5, 5, 5, 5));
    File f = File.createTempFile("gradient", ".png");
    f.deleteOnExit();
    a.outPNG(f.getPath());
    BufferedImage img = ImageIO.read(f);
    assertEquals(0xff, at(img, 0, 2) >> 16);
    // The delta of 2 allows for rounding in the blend.
    assertEquals(0x80, at(img, 99, 2) >> 16, 2);
    assertEquals(0x80, at(img, 0, 7) >> 16, 2);
    assertEquals(0x40, at(img, 99, 7) >> 16, 2);
  }
}

/*
 * Checks where bars of each layout land by sampling single pixel colours of the rendered chart.
 * Each test builds a layer through the Charts helpers, sometimes changes widths, gaps, overlap,
 * borders or axis orientation, and then draws it. Expected pixels are derived from the 400 by 100
 * plot area: four categories 100 pixels apart, and a value axis scaled to the data. Red, green and
 * blue mark data sets 0, 1 and 2, and white marks empty background.
 */
package RalriTia;

import static RalriTia.Charts.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.Test;

// Categories sit at x = 50, 150, 250, 350; a group is 75 pixels wide (gap 0.25), from x = 13.
public class BarLayoutTest {
  @Test
  public void sideBySideBarsWithNegativesBelowTheBase() throws Exception {
    // Values 5 to -5: the base is at y = 60, 10 pixels a unit. Three bars of 22 pixels, 4 apart.
    BufferedImage img = draw(layer(Chart.SIDE, new double[] { 5, 1, 1, 1 }, new double[] { -5, 1, 1, 1 },
        new double[] { 2, NV, 1, 1 }));
    // Red covers x 13-34, green x 39-60 and blue x 65-86. Red 5 runs from y = 60 up to 10, so (20,
    // 15) is red and (20, 65) below the base is white.
    assertEquals(RED, at(img, 20, 15));
    assertEquals(WHITE, at(img, 20, 65));
    // Green -5 runs from y = 60 down to 110.
    assertEquals(GREEN, at(img, 45, 105));
    assertEquals(WHITE, at(img, 45, 55));
    // Blue 2 spans y = 60 to 40.
    assertEquals(BLUE, at(img, 75, 45));
    // x = 36 falls in the 4 pixel gap between the red and the green bar.
    assertEquals(WHITE, at(img, 36, 58));
    // No value, no bar
    assertEquals(WHITE, at(img, 175, 58));
  }

  @Test
  public void stackedGroupsSumTheirValues() throws Exception {
    // Group 0 stacks 5 and 3 on one side, group 1 holds -2; the axis spans -2 to 8.
    BarLayer l = layer(Chart.STACK, new double[] { 5, 1, 1, 1 }, new double[] { 3, 1, 1, 1 });
    l.addDataGroup();
    l.addDataSet(new double[] { -2, 1, 1, 1 }, BLUE, "S2");
    BufferedImage img = draw(l);
    // At 10 pixels a unit the zero is at y = 90. Red 5 fills y 90 to 40 and green 3 fills y 40 to
    // 10, so y = 5 above the plot is white.
    assertEquals(RED, at(img, 30, 60));
    assertEquals(GREEN, at(img, 30, 15));
    assertEquals(WHITE, at(img, 30, 5));
    // Group 1 sits right of group 0 within the 75 pixel slot, and -2 fills y 90 to 110.
    assertEquals(BLUE, at(img, 70, 105));
    assertEquals(WHITE, at(img, 70, 60));
    // x = 50 lies between the two group bars.
    assertEquals(WHITE, at(img, 50, 60));
  }

  @Test
  public void oneStackedGroupIsOneBar() throws Exception {
    BufferedImage img = draw(layer(Chart.STACK, new double[] { 5, 1, 1, 1 }, new double[] { 3, 1, 1, 1 },
        new double[] { -2, 1, 1, 1 }));
    // With a single group all three sets stack at the category centre: red above the zero, green
    // on top of it, blue below.
    assertEquals(RED, at(img, 50, 60));
    assertEquals(GREEN, at(img, 50, 20));
    assertEquals(BLUE, at(img, 50, 100));
  }

  @Test
  public void percentageBarsFillTheAxisAndSkipMissingValues() throws Exception {
    // The axis is 0 to 100 at one pixel a percent: 1 of 4 is 25 percent.
    BufferedImage img = draw(layer(Chart.PERCENTAGE, new double[] { 1, 3, NV, 1 }, new double[] { 3, 1, 5, 1 }));
    // Item 0: red 25 percent fills y 110 to 85 and green 75 percent fills y 85 to 10.
    assertEquals(RED, at(img, 50, 95));
    assertEquals(GREEN, at(img, 50, 80));
    assertEquals(GREEN, at(img, 50, 12));
    // Item 1 reverses the split: red fills y 110 to 35 and green fills y 35 to 10.
    assertEquals(RED, at(img, 150, 40));
    assertEquals(GREEN, at(img, 150, 30));
    // Item 2: red is NV, so green 5 alone takes 100 percent.
    assertEquals(GREEN, at(img, 250, 100));
    assertEquals(GREEN, at(img, 250, 12));
  }

  @Test
  public void overlayDrawsTheSmallerValueInFront() throws Exception {
    BufferedImage img = draw(layer(Chart.OVERLAY, new double[] { 2, 1, 1, 1 }, new double[] { 6, 1, 1, 10 }));
    // Red 2 stays visible at the bottom in front of the taller green 6, and the pixel at y = 45
    // lies above the green bar.
    assertEquals(RED, at(img, 50, 100));
    assertEquals(GREEN, at(img, 50, 70));
    assertEquals(WHITE, at(img, 50, 45));
  }

  @Test
  public void barWidthFixesTheGroupAndSecondWidthTheBars() throws Exception {
    double[] v = { 1, 1, 1, 1 };
    // A group of 30 from x = 35: bars of 8, 3 apart
    BufferedImage img = draw(withWidth(layer(Chart.SIDE, v, v, v), 30, -1));
    // 3 bars of 8 plus 2 gaps of 3 fill the 30 pixel group: red x 35-42, green 46-53, blue 57-64.
    assertEquals(WHITE, at(img, 33, 100));
    assertEquals(RED, at(img, 38, 100));
    assertEquals(WHITE, at(img, 44, 100));
    assertEquals(BLUE, at(img, 60, 100));
    assertEquals(WHITE, at(img, 66, 100));
    // Bars of 12 overlap by 3: 35-46, 44-55, 53-64
    img = draw(withWidth(layer(Chart.SIDE, v, v, v), 30, 12));
    // x = 45 lies in the overlap of red and green and shows green, so the later bar is drawn over
    // the earlier one.
    assertEquals(RED, at(img, 36, 100));
    assertEquals(GREEN, at(img, 45, 100));
    assertEquals(BLUE, at(img, 64, 100));
  }

  /**
   * setBarWidth returns nothing, so this wrapper lets the call sit inside a draw expression.
   */
  private static BarLayer withWidth(BarLayer l, int w, int w2) {
    l.setBarWidth(w, w2);
    return l;
  }

  @Test
  public void barGapAndSpacing() throws Exception {
    double[] v = { 1, 1, 1, 1 };
    // Gap 0.5: a group of 50 from x = 25, bars of 14, 4 apart
    BarLayer l = layer(Chart.SIDE, v, v, v);
    l.setBarGap(0.5);
    BufferedImage img = draw(l);
    // Red covers x 25-38 and blue covers x 61-74; 3 times 14 plus 2 times 4 gives the 50 pixel
    // group.
    assertEquals(WHITE, at(img, 24, 100));
    assertEquals(RED, at(img, 26, 100));
    assertEquals(WHITE, at(img, 40, 100));
    assertEquals(BLUE, at(img, 73, 100));
    assertEquals(WHITE, at(img, 76, 100));
    // Spacing 0: bars of 16 side by side from x = 26
    l = layer(Chart.SIDE, v, v, v);
    l.setBarGap(0.5, 0);
    img = draw(l);
    // Red ends at x = 41 and green starts at x = 42, with no gap between them.
    assertEquals(RED, at(img, 41, 100));
    assertEquals(GREEN, at(img, 42, 100));
    assertEquals(BLUE, at(img, 58, 100));
  }

  @Test
  public void touchingBarsFillTheWholeAxis() throws Exception {
    BarLayer l = layer(Chart.STACK, new double[] { 1, 2, 1, 2 });
    // With a gap just below zero, every column from 0 to 399 must be red, leaving no seam between
    // categories.
    l.setBarGap(-1.7E-100);
    BufferedImage img = draw(l);
    for (int x = 0; x < 400; ++x)
      assertEquals("x = " + x, RED, at(img, x, 100));
  }

  @Test
  public void overlapPutsTheFirstOrTheLastBarOnTop() throws Exception {
    double[] v = { 1, 1, 1, 1 };
    // Bars of 37 overlapping by 18: 13-49, 32-68, 51-87
    BarLayer l = layer(Chart.SIDE, v, v, v);
    l.setOverlapRatio(0.5);
    BufferedImage img = draw(l);
    // At x = 45 red and green overlap and red shows, so the first bar is on top by default.
    assertEquals(RED, at(img, 45, 100));
    assertEquals(GREEN, at(img, 60, 100));
    assertEquals(BLUE, at(img, 80, 100));
    l = layer(Chart.SIDE, v, v, v);
    // With false the later bars are drawn on top: green at 45 and blue at 60.
    l.setOverlapRatio(0.5, false);
    img = draw(l);
    assertEquals(GREEN, at(img, 45, 100));
    assertEquals(BLUE, at(img, 60, 100));
  }

  @Test
  public void swappedAxesDrawHorizontalBarsFromTheBottom() throws Exception {
    // Categories run up from y = 110, 25 pixels each; values run right, 40 pixels a unit.
    BarLayer l = layer(Chart.STACK, new double[] { 10, 5, 1, 1 });
    l.chart.swapXY();
    BufferedImage img = draw(l);
    // Category 0 covers rows 85-110, centred near row 98. Its value 10 reaches x = 400.
    assertEquals(RED, at(img, 395, 98));
    // Value 5 of category 1 (rows 60-85) ends at x = 200.
    assertEquals(RED, at(img, 190, 73));
    assertEquals(WHITE, at(img, 210, 73));
  }

  @Test
  public void reversedCategoriesRunFromTheRight() throws Exception {
    BarLayer l = layer(Chart.STACK, new double[] { 10, 1, 1, 1 });
    l.chart.xAxis().setReverse(true);
    BufferedImage img = draw(l);
    // Reversed, category 0 is at x = 350 and its value 10 reaches y = 20. Category 3 at x = 50
    // holds only 1.
    assertEquals(RED, at(img, 350, 20));
    assertEquals(WHITE, at(img, 50, 20));
  }

  @Test
  public void borderEdgesAndTransparentColours() throws Exception {
    // A raised edge is light at the left and dark at the right; a sunken one the other way round.
    for (int effect = -3; effect <= 3; effect += 6) {
      BarLayer l = layer(Chart.STACK, new double[] { 1, 1, 1, 1 });
      l.setBorderColor(-1, effect);
      BufferedImage img = draw(l);
      // Masking the green channel is enough here: pure red has none, so any green means the edge
      // was lightened. The bar spans x 13-87, so x = 14 and x = 86 are its left and right edges.
      int left = at(img, 14, 60) & 0xff00, right = at(img, 86, 60) & 0xff00;
      assertEquals(RED, at(img, 50, 60));
      assertTrue(effect > 0 ? left > 0 && right == 0 : left == 0 && right > 0);
    }
    BarLayer l = layer(Chart.STACK, new double[] { 1, 1, 1, 1 });
    l.setBorderColor(0x000000, 0);
    l.addDataSet(new double[] { 1, 1, 1, 1 }, 0x800000ff, "half");
    BufferedImage img = draw(l);
    // Effect 0 with black draws a plain border at the bar edge x = 13.
    assertEquals(0x000000, at(img, 13, 100));
    // The half transparent set stacks on top of red, so the lower pixel stays red.
    assertEquals(RED, at(img, 50, 100));
    // Half transparent blue over white
    int half = at(img, 50, 40);
    // The red and green channels near 128 and blue at 255 show an even blend of blue and white,
    // within 1 for rounding.
    assertTrue(Math.abs((half >> 16) - 128) <= 1 && Math.abs((half >> 8 & 0xff) - 128) <= 1 && (half & 0xff) == 255);
  }
}

/*
 * Checks the legend drawn for a bar layer by scanning the columns right of the plot for a colour's
 * pixels. withLegend moves the bars into the left half so the scan from x = 290 sees only the
 * legend. bounds returns the box of the matching pixels, and assertSize compares its inclusive
 * width and height with what icon size, 3D depth and bar shape should give.
 */
package RalriTia;

import static RalriTia.Charts.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.IOException;
import org.junit.Test;

public class LegendTest {
  private static final double[] V = { 1, 1 };

  // The chart of the layer with its bars in the left half and a legend at (300, 20)
  private static BufferedImage withLegend(BarLayer l) throws IOException {
    l.chart.setPlotArea(0, 10, 200, 100);
    l.chart.addLegend(300, 20);
    return draw(l);
  }

  // Bounds {x1, y1, x2, y2} of the legend's pixels of a colour, or for -1 of any colour but white
  // and the black of the names; null when there are none
  private static int[] bounds(BufferedImage img, int color) {
    int[] b = null;
    // The scan starts at x = 290, right of the 200 pixel plot and 10 before the legend.
    for (int x = 290; x < 400; ++x)
      for (int y = 0; y < 120; ++y) {
        int p = at(img, x, y);
        if ((color == -1) ? (p != WHITE && p != 0) : (p == color))
          b = (b == null) ? new int[] { x, y, x, y }
              : new int[] { Math.min(b[0], x), Math.min(b[1], y), Math.max(b[2], x), Math.max(b[3], y) };
      }
    return b;
  }

  private static void assertSize(int w, int h, int[] b) {
    assertEquals(w, b[2] - b[0] + 1);
    assertEquals(h, b[3] - b[1] + 1);
  }

  @Test
  public void legendListsTheNamedDataSetsInOrder() throws Exception {
    BarLayer l = layer(Chart.STACK, V, V);
    // A data set with a null name gets no legend entry, so no blue appears.
    l.addDataSet(V, BLUE, null);
    BufferedImage img = withLegend(l);
    int[] red = bounds(img, RED), green = bounds(img, GREEN);
    assertSize(10, 10, red);
    assertEquals(300, red[0]);
    assertTrue(green[1] > red[3]);
    assertNull(bounds(img, BLUE));
    // The names follow the boxes
    int names = 0;
    // The red box spans x 300-309, so names are looked for from 312 on, along the box's middle
    // row.
    for (int x = 312; x < 400; ++x)
      names += (at(img, x, red[1] + 5) == 0) ? 1 : 0;
    assertTrue(names > 0);
  }

  @Test
  public void iconSizeAppliesTo3DBarsButNotToFlatOnes() throws Exception {
    BarLayer l = layer(Chart.STACK, V);
    l.set3D(5);
    l.setIconSize(20, 10);
    // With 3D on, the icon takes the set size 20 by 10.
    assertSize(20, 10, bounds(withLegend(l), -1));
    l = layer(Chart.STACK, V);
    l.setIconSize(20, 10);
    // A flat bar ignores setIconSize and keeps the 10 by 10 box.
    assertSize(10, 10, bounds(withLegend(l), -1));
  }

  @Test
  public void shapedBarsGetAnIconOfTheirShape() throws Exception {
    // A diamond in a square one pixel larger than the symbol: white corners, red middle
    BarLayer l = layer(Chart.STACK, V);
    l.set3D(5);
    l.setBarShape(Chart.DIAMOND_SHAPE);
    BufferedImage img = withLegend(l);
    int[] b = bounds(img, -1);
    assertSize(11, 11, b);
    assertEquals(WHITE, at(img, b[0], b[1]));
    assertEquals(RED, at(img, b[0] + 5, b[1] + 5));
  }

  @Test
  public void cylinderIconIsShadedAndIconSizeZeroTurnsItOff() throws Exception {
    BarLayer l = layer(Chart.STACK, V);
    l.setBarShape(Chart.CIRCLE_SHAPE);
    l.setIconSize(20, 10);
    BufferedImage img = withLegend(l);
    int[] b = bounds(img, -1);
    assertSize(20, 10, b);
    // The left edge and a point 7 pixels in differ, showing the icon is shaded across its width.
    assertNotEquals(at(img, b[0] + 1, b[1] + 5), at(img, b[0] + 7, b[1] + 5));
    l = layer(Chart.STACK, V);
    l.setBarShape(Chart.CIRCLE_SHAPE);
    l.setIconSize(0);
    img = withLegend(l);
    assertSize(10, 10, bounds(img, -1));
    // Size 0 gives a plain 10 by 10 red box with no shaded pixels, so both bounds agree.
    assertArrayEquals(bounds(img, -1), bounds(img, RED));
  }
}

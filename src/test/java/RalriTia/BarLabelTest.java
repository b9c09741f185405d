/*
 * Checks where bar value labels and total labels are drawn by counting black pixels in fixed
 * rectangles of the rendered image. Each case builds a layer with the shared Charts helpers, sets
 * a label style and renders it through makeChart. It then asserts that black appears in the
 * expected band and nowhere in the band beside it. The same checks run with vertical bars and,
 * after swapXY, with horizontal ones.
 */
package RalriTia;

import static RalriTia.Charts.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.Test;

public class BarLabelTest {
  // The number of pixels of a colour in a rectangle
  private static int count(BufferedImage img, int color, int x1, int y1, int x2, int y2) {
    int n = 0;
    for (int x = x1; x <= x2; ++x)
      for (int y = y1; y <= y2; ++y)
        n += (at(img, x, y) == color) ? 1 : 0;
    return n;
  }

  private static int black(BufferedImage img) {
    return count(img, 0, 0, 0, img.getWidth() - 1, img.getHeight() - 1);
  }

  @Test
  public void dataLabelsSitAtTheEndOfTheirSegmentsFlippedForNegatives() throws Exception {
    // 5 and -5 around a base at y = 60 (x = 200 when horizontal)
    BarLayer l = layer(Chart.SIDE, new double[] { 5 }, new double[] { -5 });
    l.setDataLabelStyle(0, -1);
    BufferedImage img = draw(l);
    // Set 0 (value 5) rises from y = 60 to 10 over x 50-185, so its label lies in rows 10-25 at
    // the top end of the bar and nothing lies below that.
    assertTrue(count(img, 0, 50, 10, 185, 25) > 0);
    assertEquals(0, count(img, 0, 50, 26, 185, 60));
    // Set 1 (value -5) hangs from y = 60 down to 110 over x 214-349, so its label is drawn at the
    // bottom end, in rows 95-110.
    assertTrue(count(img, 0, 214, 95, 349, 110) > 0);
    assertEquals(0, count(img, 0, 214, 60, 349, 94));
    l = layer(Chart.SIDE, new double[] { 5 }, new double[] { -5 });
    l.chart.swapXY();
    l.setDataLabelStyle(0, -1);
    img = draw(l);
    // Horizontal bars lie in rows 23-56 and 64-97 from x = 200. The label of 5 sits at the right
    // end near x = 400 and the label of -5 at the left end near x = 0.
    assertTrue(count(img, 0, 350, 23, 399, 56) > 0);
    assertEquals(0, count(img, 0, 200, 23, 349, 56));
    assertTrue(count(img, 0, 0, 64, 49, 97) > 0);
    assertEquals(0, count(img, 0, 50, 64, 199, 97));
    // Alignment 2 puts the label at the bottom; a transparent colour turns the labels off
    l = layer(Chart.SIDE, new double[] { 5 }, new double[] { -5 });
    l.setDataLabelStyle(0, 2);
    img = draw(l);
    // With alignment 2 the label of 5 moves to rows 45-60, next to the base at y = 60.
    assertTrue(count(img, 0, 50, 45, 185, 60) > 0);
    assertEquals(0, count(img, 0, 50, 10, 185, 44));
    l.setDataLabelStyle(0xff000000, 2);
    assertEquals(0, black(draw(l)));
  }

  @Test
  public void totalLabelsMarkTheEndsOfEachBar() throws Exception {
    // Stacked totals 8 and -2, the highest and lowest of overlaid bars, the sum of a percentage bar
    double[][][] data = { { { 5, 1, 1, 1 }, { 3, 1, 1, 1 }, { -2, 1, 1, 1 } },
        { { 5, 1, 1, 1 }, { -2, 1, 1, 1 } }, { { 1, 1, 1, 1 }, { 3, 1, 1, 1 } } };
    int[] layouts = { Chart.STACK, Chart.OVERLAY, Chart.PERCENTAGE };
    for (int i = 0; i < 3; ++i) {
      BarLayer l = layer(layouts[i], data[i]);
      l.chart.setPlotArea(0, 30, 400, 60);
      l.setTotalLabelStyle(0);
      BufferedImage img = draw(l);
      // The plot area now spans y = 30 to 90. Totals above it land in rows 15-29 and totals below
      // it in rows 91-105, around category 0 at x = 50.
      assertTrue(count(img, 0, 40, 15, 60, 29) > 0);
      // Only the stack and the overlay reach -2 below the base; the percentage bar has no negative
      // end, so it gets no lower label.
      assertEquals(i < 2, count(img, 0, 40, 91, 60, 105) > 0);
    }
    // Colour -65529 stands for the data set colour
    BarLayer l = layer(Chart.STACK, new double[] { 5, 1, 1, 1 });
    l.chart.setPlotArea(0, 30, 400, 60);
    l.setTotalLabelStyle(-65529);
    assertTrue(count(draw(l), RED, 40, 15, 60, 29) > 0);
  }

  @Test
  public void labelsOfShortSegmentsAreHidden() throws Exception {
    for (int h = 0; h < 2; ++h) {
      int[] counts = new int[3];
      int[] minSizes = { -1, 0, 1000 };
      for (int i = 0; i < 3; ++i) {
        BarLayer l = layer(Chart.STACK, new double[] { 5 }, new double[] { 0.1 });
        if (h == 1)
          l.chart.swapXY();
        l.setDataLabelStyle(0, -1);
        l.setMinLabelSize(minSizes[i]);
        counts[i] = black(draw(l));
      }
      // By default the label of 0.1 does not fit; any size from 0 shows it; 1000 hides both
      assertTrue(counts[0] > 0);
      // A size of 0 also shows the label of 0.1, which adds black pixels to those of the label of
      // 5.
      assertTrue(counts[1] > counts[0]);
      assertEquals(0, counts[2]);
    }
  }
}

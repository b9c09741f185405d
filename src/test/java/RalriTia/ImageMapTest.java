/*
 * Checks the HTML image map that the chart builds after makeChart has run. draw is always called
 * before getHTMLImageMap. The coords helper finds an area by its href, which is built from the u
 * prefix, the data set and the item. It parses the numbers of that area's coords attribute, and
 * tests compare them with bar geometry.
 */
package RalriTia;

import static RalriTia.Charts.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ImageMapTest {
  // The coordinates of the area of item i of data set k
  private static int[] coords(String map, int k, int i) {
    String link = "href=\"u?dataSet=" + k + "&x=" + i + "\"";
    for (String area : map.split("\n"))
      if (area.endsWith(link + ">")) {
        // The regex keeps only the text inside coords="…", which is then split on commas.
        String[] c = area.replaceAll(".*coords=\"([^\"]*)\".*", "$1").split(",");
        int[] result = new int[c.length];
        for (int j = 0; j < c.length; ++j)
          result[j] = Integer.parseInt(c[j]);
        return result;
      }
    // Null means the item has no area, for example when its value is NV.
    return null;
  }

  @Test
  public void flatBarsMapToTheirRectangles() throws Exception {
    // 5 and -5 around a base at y = 60; the bars of item 0 are x 13-46 and 54-87
    BarLayer l = layer(Chart.SIDE, new double[] { 5, NV, 1, 1 }, new double[] { -5, 1, 1, 1 });
    draw(l);
    String map = l.chart.getHTMLImageMap("u");
    assertTrue(map.contains("<area shape=\"rect\" coords=\"13,10,46,60\" href=\"u?dataSet=0&x=0\">\n"));
    assertArrayEquals(new int[] { 54, 60, 87, 110 }, coords(map, 1, 0));
    assertNull(coords(map, 0, 1));
    // Set 0 has NV at item 1, so 3 areas plus 4 of set 1 give 7 lines.
    assertEquals(7, map.split("\n").length);
  }

  @Test
  public void topSegmentGrowsToTheMinimumImageMapSize() throws Exception {
    // 99 and 1 stacked on an axis of 0 to 100: the top segment is 1 pixel, y 10 to 11
    BarLayer l = layer(Chart.STACK, new double[] { 99 }, new double[] { 1 });
    draw(l);
    // Even by default the 1 pixel segment maps to rows 7 to 11. A minimum of 10 extends it upward
    // to row 2, keeping its base at 11.
    assertArrayEquals(new int[] { 50, 7, 349, 11 }, coords(l.chart.getHTMLImageMap("u"), 1, 0));
    l.setMinImageMapSize(10);
    draw(l);
    assertArrayEquals(new int[] { 50, 2, 349, 11 }, coords(l.chart.getHTMLImageMap("u"), 1, 0));
    // Horizontal: the segment is x 396 to 400 and grows to the right
    l = layer(Chart.STACK, new double[] { 99 }, new double[] { 1 });
    l.chart.swapXY();
    l.setMinImageMapSize(10);
    draw(l);
    int[] c = coords(l.chart.getHTMLImageMap("u"), 1, 0);
    // The grown area keeps its left end at 396 and widens to at least 10 pixels.
    assertEquals(396, c[0]);
    assertTrue(c[2] - c[0] + 1 >= 10);
  }

  @Test
  public void threeDBarsMapToPolygons() throws Exception {
    BarLayer l = layer(Chart.STACK, new double[] { 5, 1, 1, 1 });
    l.set3D(10);
    draw(l);
    String[] areas = l.chart.getHTMLImageMap("u").split("\n");
    assertEquals(4, areas.length);
    for (String area : areas)
      assertTrue(area, area.startsWith("<area shape=\"poly\""));
    // The front, the side and the top: 6 corners
    assertEquals(12, coords(areas[0] + "\n", 0, 0).length);
  }
}

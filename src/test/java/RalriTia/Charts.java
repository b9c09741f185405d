/*
 * Builds bar layers on a fixed chart and reads back the rendered PNG, so tests can check pixels.
 * Each test calls layer, then setters, then draw.
 */
package RalriTia;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

// Test helpers: a 400 by 120 chart with the plot area (0, 10, 400, 100), drawn through makeChart
class Charts {
  static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, WHITE = 0xffffff;
  /**
   * Tests place NV where an item has no value.
   */
  static final double NV = 1.7E308;

  // A layer with one data set of each array, coloured red, green and blue, named S0, S1, S2
  static BarLayer layer(int layout, double[]... data) {
    Chart c = new Chart(400, 120);
    c.setPlotArea(0, 10, 400, 100);
    BarLayer l = c.addBarLayer(layout);
    int[] colors = { RED, GREEN, BLUE };
    for (int k = 0; k < data.length; ++k)
      l.addDataSet(data[k], colors[k], "S" + k);
    return l;
  }

  // The chart of the layer as makeChart writes it
  static BufferedImage draw(BarLayer l) throws IOException {
    File f = File.createTempFile("chart", ".png");
    f.deleteOnExit();
    l.chart.makeChart(f.getPath());
    // Each call renders anew, so draw must follow every setter change.
    return ImageIO.read(f);
  }

  static int at(BufferedImage img, int x, int y) {
    // Dropping alpha lets tests compare against plain RGB constants.
    return img.getRGB(x, y) & 0xffffff;
  }
}

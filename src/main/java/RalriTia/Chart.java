/*
 * Collects bar layers and draws them in one makeChart pass, whose order matters. Each layer first
 * gets the draw area, the orientation and the category span, and counts its items. The category
 * axis is then sized from the longest layer, and every layer widens the shared value axis, which
 * starts at zero. Only then do the layers draw, named data sets add legend entries, and the legend
 * is drawn over the bars before the PNG is written. getHTMLImageMap turns the layers' area bounds
 * into HTML area tags, and the static helpers decode effect codes and supply lighting patterns and
 * shapes.
 */
package RalriTia;

import java.io.IOException;
import java.util.Vector;

/**
 * A chart: layers of bars drawn into a plot area, with an optional legend,
 * written as a PNG image.
 */
public class Chart {
  /** Layout: the data sets of a group overlap in one bar. */
  public static final int OVERLAY = 0;
  /** Layout: the data sets of a group are stacked in one bar. */
  public static final int STACK = 1;
  /** Layout: each data set has a bar of its own, side by side. */
  public static final int SIDE = 3;
  /** Layout: the data sets of a group are stacked as percentages of their total. */
  public static final int PERCENTAGE = 4;

  /** Built-in bar shapes for BarLayer.setBarShape. */
  public static final int SQUARE_SHAPE = 1, DIAMOND_SHAPE = 2, TRIANGLE_SHAPE = 3, CIRCLE_SHAPE = 4;

  // Lighting patterns: pairs of a position along the gradient (0 to 1000) and a brightness in
  // per mille. A cylinder is lit a little left of its middle; glass is bright at its start.
  private static final int[] CYLINDER = { 0, 600, 300, 1350, 650, 950, 1000, 550 };
  private static final int[] GLASS = { 0, 1500, 450, 1150, 550, 900, 1000, 1000 };

  // Size of the image
  private int width, height;

  // The plot area
  private int plotX, plotY, plotWidth, plotHeight;

  // The layers, as Layer objects
  Vector layers = new Vector();

  // The category axis and the value axis
  private Axis xAxis = new Axis();
  /**
   * Package-private so that Layer.getAxis can return it; every layer shares this one value axis.
   */
  Axis yAxis = new Axis();

  // Whether the layers are horizontal
  private boolean swapXY;

  // The legend, or null
  private LegendBox legend;

  // Icons that can be referred to by number
  IconRegistry iconRegistry = new IconRegistry();

  // Rect effect code of the legend symbol boxes
  int symbolStyle;

  /**
   * Creates a chart with a white background.
   * @param width The width in pixels.
   * @param height The height in pixels.
   */
  public Chart(int width, int height) {
    this.width = width;
    this.height = height;
    // Until setPlotArea is called, the bars may use the whole image.
    setPlotArea(0, 0, width, height);
  }

  /**
   * Sets where the bars go.
   */
  public void setPlotArea(int x, int y, int width, int height) {
    plotX = x;
    plotY = y;
    plotWidth = width;
    plotHeight = height;
  }

  /**
   * Adds a bar layer.
   * @param layout OVERLAY, STACK, SIDE or PERCENTAGE.
   */
  public BarLayer addBarLayer(int layout) {
    BarLayer layer = new BarLayer();
    layer.layoutType = layout;
    layer.chart = this;
    layers.add(layer);
    return layer;
  }

  /**
   * Makes all layers horizontal: the categories run up the left side of the
   * plot area and the values to the right.
   */
  public void swapXY() {
    swapXY = true;
  }

  /**
   * The category axis.
   */
  public Axis xAxis() {
    return xAxis;
  }

  /**
   * Adds a legend with its top left corner at (x, y).
   */
  public LegendBox addLegend(int x, int y) {
    // A second call replaces the legend; entries are only added to it inside makeChart.
    return legend = new LegendBox(x, y);
  }

  /**
   * The legend, or null when there is none.
   */
  public LegendBox getLegend() {
    return legend;
  }

  /**
   * Lays out and draws the layers and the legend, and writes the chart as a
   * PNG file.
   * @param path The path of the file.
   */
  public void makeChart(String path) throws IOException {
    DrawArea drawArea = new DrawArea(width, height, 0xffffff);
    int count = 0;
    for (int i = 0; i < layers.size(); ++i) {
      Layer layer = (Layer) layers.get(i);
      layer.drawArea = drawArea;
      layer.horizontal = swapXY;
      layer.plotLeft = swapXY ? plotY : plotX;
      layer.plotWidth = swapXY ? plotHeight : plotWidth;
      // Must run before the axes are set, since the category axis is sized from the dataCount this
      // computes.
      layer.prepareDataSets();
      count = Math.max(count, layer.dataCount);
    }

    // The categories: index 0 at the left, or at the bottom when horizontal
    xAxis.minValue = -0.5;
    // Each category gets a slot centred on its index: with 4 categories, plotX 40 and width 260,
    // index 0 sits at 40 + 0.5 * 260 / 4 = 72.5.
    xAxis.maxValue = count - 0.5;
    // Horizontal layers start their categories at the bottom of the plot area, because pixel rows
    // grow downward.
    xAxis.startPixel = swapXY ? plotY + plotHeight : plotX;
    xAxis.endPixel = swapXY ? plotY : plotX + plotWidth;

    // The values: upward, or to the right when horizontal
    yAxis.minValue = yAxis.maxValue = 0;
    for (int i = 0; i < layers.size(); ++i)
      ((Layer) layers.get(i)).scaleAxis(yAxis);
    // If all values are zero or missing the range is empty, which would make Axis.toPixel divide
    // by zero.
    if (yAxis.maxValue == yAxis.minValue)
      yAxis.maxValue = 1;
    // On vertical layers minValue lies on the bottom edge and maxValue on the top edge.
    yAxis.startPixel = swapXY ? plotX : plotY + plotHeight;
    yAxis.endPixel = swapXY ? plotX + plotWidth : plotY;

    // Runs only after both axes are complete, since the layers map their values through them.
    for (int i = 0; i < layers.size(); ++i)
      ((Layer) layers.get(i)).buildAreaMaps();

    if (legend != null) {
      for (int i = 0; i < layers.size(); ++i) {
        Layer layer = (Layer) layers.get(i);
        // Only data sets with a non-empty name get a legend entry.
        for (int k = 0; k < layer.dataSets.size(); ++k)
          if (layer.getDataSet(k).name != null && layer.getDataSet(k).name.length() > 0)
            layer.addLegendEntry(k);
      }
      // Drawn after the layers so that the legend lies over any bars it overlaps.
      legend.draw(drawArea, symbolStyle);
    }
    drawArea.outPNG(path);
  }

  /**
   * The HTML image map of the chart drawn by makeChart: one area for each bar
   * segment.
   * @param url The URL of the areas; "?dataSet=K&x=I" is added to it.
   */
  public String getHTMLImageMap(String url) {
    StringBuilder map = new StringBuilder();
    for (int l = 0; l < layers.size(); ++l) {
      Layer layer = (Layer) layers.get(l);
      for (int k = 0; k < layer.dataSets.size(); ++k) {
        for (int i = 0; i < layer.dataCount; ++i) {
          int[] b = layer.getAreaBounds(k, i);
          // Segments for which Util.pointCount gives 0 get no area tag.
          if (Util.pointCount(b) == 0)
            continue;
          StringBuilder coords = new StringBuilder();
          for (int j = 0; j < b.length; ++j)
            coords.append((j > 0) ? "," : "").append(b[j]);
          // The length of the bounds picks the area shape: 4 numbers make a rectangle, 3 a circle,
          // and any other count a polygon.
          String shape = (b.length == 4) ? "rect" : ((b.length == 3) ? "circle" : "poly");
          map.append("<area shape=\"" + shape + "\" coords=\"" + coords + "\" href=\"" + url
              + "?dataSet=" + k + "&x=" + i + "\">\n");
        }
      }
    }
    return map.toString();
  }

  /**
   * The effect code that shades bars as cylinders.
   */
  public static int cylinderEffect() {
    return 0x1000;
  }

  /**
   * The effect code that shades bars as glass.
   */
  public static int glassEffect() {
    return 0x2000;
  }

  // The polygon of a built-in shape, {0} for the circle (a solid shape), null for an unknown one
  static int[] shapeOf(int shape) {
    switch (shape) {
    case SQUARE_SHAPE:
      return new int[] { -500, 0, 500, 0, 500, 1000, -500, 1000 };
    case DIAMOND_SHAPE:
      return new int[] { 0, 0, 500, 500, 0, 1000, -500, 500 };
    case TRIANGLE_SHAPE:
      return new int[] { -500, 0, 500, 0, 0, 1000 };
    case CIRCLE_SHAPE:
      return new int[] { 0 };
    default:
      return null;
    }
  }

  // Whether the effect code is a lighting effect
  static boolean hasLightingStyle(int flags) {
    // Tests bit 0x1000 of |flags|, so a negated code counts too.
    return (Math.abs(flags) & 0x1000) != 0;
  }

  // Whether the effect code is a glass effect
  static boolean hasGlassEffect(int flags) {
    return (Math.abs(flags) & 0x2000) != 0;
  }

  // The lighting pattern of an effect code, for an area w by h pixels; the positions are relative,
  // so one pattern serves every size
  static int[] patternOf(int flags, int w, int h) {
    return hasGlassEffect(flags) ? GLASS : CYLINDER;
  }

  // The lighting pattern of an effect code with its brightness scaled by |b|, run backwards for
  // b < 0
  static int[] lightingOf(int flags, double b) {
    int[] p = patternOf(flags, 0, 0);
    int[] light = new int[p.length];
    for (int i = 0; i < p.length; i += 2) {
      // For negative b the pairs are read backwards and their positions mirrored, which keeps them
      // ascending: CYLINDER with b = -1 gives 0/550, 350/950, 700/1350, 1000/600. Brightness is
      // scaled by |b|, so b = 2 turns 600 into 1200.
      int j = (b < 0) ? p.length - 2 - i : i;
      light[i] = (b < 0) ? 1000 - p[j] : p[j];
      light[i + 1] = (int) Math.round(p[j + 1] * Math.abs(b));
    }
    return light;
  }

  // Icons numbered in the order they are added
  static class IconRegistry {
    private Vector icons = new Vector();

    // Adds an icon and returns its number
    int add(LegendIcon icon) {
      icons.add(icon);
      // Numbers start at 0 and follow the order of adding.
      return icons.size() - 1;
    }
  }
}

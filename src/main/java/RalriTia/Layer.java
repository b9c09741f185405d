/*
 * Holds a layer's data sets in groups. Each group is stored only as the index of its first data
 * set, and groupStart and groupEnd derive its range from that. Chart.makeChart calls
 * prepareDataSets, then scaleAxis to widen the shared value axis, then buildAreaMaps to draw, then
 * addLegendEntry for each named data set, in that order. Subclasses supply the drawing, the
 * image-map bounds and the legend entries. Missing values are 1.7E308 throughout, and coordinates
 * come from the chart's two axes.
 */
package RalriTia;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Vector;

/**
 * The base of the chart layers: the data sets and their groups, the styles of
 * the layer, and the mapping of the data onto the chart's axes.
 */
public abstract class Layer {
  // The chart of the layer
  Chart chart;

  // Where the layer draws, set by the chart before drawing
  DrawArea drawArea;

  // Whether the categories run up the plot area and the values to the right
  boolean horizontal;

  // Start and length in pixels of the category axis
  int plotLeft, plotWidth;

  // The data sets, as DataSet objects
  Vector dataSets = new Vector();

  // The index of the first data set of each data set group, one element per group
  Vector layerDataSets = new Vector();

  // Length of the longest data set, set by prepareDataSets
  int dataCount;

  // Edge colour of the bars, given to the data sets when the layer is prepared
  int defaultColorKey = -1;

  // Effect code of the bars
  int flags;

  // Layout: Chart.OVERLAY, STACK, SIDE or PERCENTAGE
  int layoutType;

  // 3D depth in pixels
  int offsetX, offsetY;

  // Styles of the data labels and of the total labels
  private BarDataPoint dataLabelStyle = new BarDataPoint(), totalLabelStyle = new BarDataPoint();

  /**
   * Adds a data set to the current data set group.
   * @param data The values; 1.7E308 is no value.
   * @param color The colour of the data set.
   * @param name The name shown in the legend.
   */
  public DataSet addDataSet(double[] data, int color, String name) {
    // A data set added before any group exists opens group 0 for itself.
    if (layerDataSets.isEmpty())
      addDataGroup();
    // The data set joins the last group opened.
    DataSet d = new DataSet(data, color, name, layerDataSets.size() - 1);
    dataSets.add(d);
    return d;
  }

  /**
   * Starts a new data set group: the data sets added after it form the group.
   */
  public void addDataGroup() {
    // Two calls in a row leave an empty group, because both groups start at the same index.
    layerDataSets.add(Integer.valueOf(dataSets.size()));
  }

  /**
   * Gives the layer a 3D depth.
   * @param depth The depth in pixels.
   */
  public void set3D(int depth) {
    // The same depth is used on both axes.
    offsetX = offsetY = depth;
  }

  /**
   * Sets the edge colour and the effect of the bars.
   * @param color The edge colour, -1 for none.
   * @param effect The effect code: a raised (positive) or sunken (negative)
   * edge width, Chart.cylinderEffect() or Chart.glassEffect().
   */
  public void setBorderColor(int color, int effect) {
    defaultColorKey = color;
    flags = effect;
  }

  /**
   * Shows the value of each bar segment as a label.
   * @param color The colour of the labels.
   * @param alignment The alignment of the labels, -1 for the default.
   */
  public void setDataLabelStyle(int color, int alignment) {
    dataLabelStyle.labelColor = color;
    dataLabelStyle.labelPosition = alignment;
  }

  /**
   * Shows a label at the end of each bar: the totals of stacked bars, the sum
   * of percentage bars, the highest and lowest value of the others.
   * @param color The colour of the labels.
   */
  public void setTotalLabelStyle(int color) {
    totalLabelStyle.labelColor = color;
  }

  DataSet getDataSet(int i) {
    return (DataSet) dataSets.get(i);
  }

  // Index of the first data set of group j
  int groupStart(int j) {
    return ((Integer) layerDataSets.get(j)).intValue();
  }

  // Index after the last data set of group j
  int groupEnd(int j) {
    // The last group runs to the end of the data set list.
    return (j + 1 < layerDataSets.size()) ? groupStart(j + 1) : dataSets.size();
  }

  // Readies the data sets for drawing
  void prepareDataSets() {
    dataCount = 0;
    // dataCount is the largest count that Util.countValues reports for any data set; shorter data
    // sets read as missing beyond their end.
    for (int i = 0; i < dataSets.size(); ++i)
      dataCount = Math.max(dataCount, Util.countValues(getDataSet(i).values));
  }

  // Draws the layer
  abstract void buildAreaMaps();

  // The area of item i of data set k in the image map
  abstract int[] getAreaBounds(int k, int i);

  // Adds the legend entry of data set k
  abstract void addLegendEntry(int k);

  // Value of item i of data set k, 1.7E308 when it has none
  double getItemValue(int k, int i) {
    double[] values = getDataSet(k).values;
    // An index past the end of the array, or a null array, reads as no value.
    return (values != null && i < values.length) ? values[i] : 1.7E308;
  }

  // Sum of the absolute values of item i in data sets k to k2 - 1
  double getTotal(int k, int k2, int i) {
    double total = 0;
    for (int k3 = k; k3 < k2; ++k3) {
      double v = getItemValue(k3, i);
      if (v != 1.7E308)
        total += Math.abs(v);
    }
    return total;
  }

  // Number of values of item i in data sets k to k2 - 1
  int getValueCount(int k, int k2, int i) {
    int count = 0;
    for (int k3 = k; k3 < k2; ++k3)
      if (getItemValue(k3, i) != 1.7E308)
        ++count;
    return count;
  }

  // Widens the value axis to what the layer draws: the stacked sums of each group and item for
  // STACK, 0 to 100 for PERCENTAGE, and the values for the other layouts
  void scaleAxis(Axis axis) {
    if (layoutType == Chart.PERCENTAGE) {
      // The scale only grows; a lower minimum set by another layer is kept.
      axis.maxValue = Math.max(axis.maxValue, 100);
      return;
    }
    for (int j = 0; j < layerDataSets.size(); ++j) {
      for (int i = 0; i < dataCount; ++i) {
        double p = 0, n = 0;
        for (int k = groupStart(j); k < groupEnd(j); ++k) {
          double v = getItemValue(k, i);
          if (v == 1.7E308)
            continue;
          // Layouts other than STACK span the largest and the smallest single value; because n and
          // p start at 0, the value 0 stays in range.
          if (layoutType != Chart.STACK) {
            p = Math.max(p, v);
            n = Math.min(n, v);
          } else if (v < 0)
            n += v;
          else
            p += v;
        }
        // STACK sums positive and negative values apart; in the example the second item, 8 + 2 +
        // 5, sets the maximum to 15.
        axis.minValue = Math.min(axis.minValue, n);
        axis.maxValue = Math.max(axis.maxValue, p);
      }
    }
  }

  // Position of item i on the category axis
  double xValue(int i) {
    return i;
  }

  int minXIndex() {
    return 0;
  }

  int maxXIndex() {
    return dataCount - 1;
  }

  // Pixel of category x
  int getXCoor(double x) {
    // Rounded to whole pixels.
    return (int) Math.round(chart.xAxis().toPixel(x));
  }

  // Pixel of value v on the value axis
  double toYCoor(double v, int axisIndex) {
    return getAxis(axisIndex).toPixel(v);
  }

  // The value axis; the chart has one
  Axis getAxis(int axisIndex) {
    // axisIndex is ignored; every data set maps through chart.yAxis.
    return chart.yAxis;
  }

  // Pixel of the value 0
  double getBaseValue() {
    return getAxisBaseValue(getAxis(0));
  }

  double getAxisBaseValue(Axis axis) {
    return axis.toPixel(0);
  }

  // Whether larger values lie at larger pixels
  boolean isBaseValueAbove() {
    return isAxisBaseValueAbove(getAxis(0));
  }

  boolean isAxisBaseValueAbove(Axis axis) {
    // True for horizontal layers on an unreversed axis; vertical layers grow upward, toward
    // smaller pixel rows, so they give false.
    return axis.toPixel(1) > axis.toPixel(0);
  }

  BarDataPoint getDataLabelStyle(int k, int i) {
    return dataLabelStyle;
  }

  BarDataPoint getTotalLabelStyle(int k, int i) {
    return totalLabelStyle;
  }

  // Draws the value as a label when it fits: not taller than height when height >= 0, and not
  // wider than width when width >= 0
  void drawDataLabel(int k, int i, double value, BarDataPoint style, int x, int y, int alignment, int height, int width) {
    int[] size = drawArea.textSize(labelOf(value));
    // A negative height or width turns that check off.
    if ((height >= 0 && size[1] > height) || (width >= 0 && size[0] > width))
      return;
    drawTotalLabel(k, i, value, style, x, y, alignment);
  }

  // Draws the value as a label in the colour of the style
  void drawTotalLabel(int k, int i, double value, BarDataPoint style, int x, int y, int alignment) {
    // The style colour goes through the key table; the default, 0xff000000, is transparent and
    // draws nothing.
    drawArea.text(labelOf(value), x, y, alignment, drawArea.getARGBColor(style.labelColor));
  }

  // The text of a value: at most two decimals
  private static String labelOf(double value) {
    // Locale.US keeps the decimal separator a dot; 1.256 prints as 1.26 and 4.0 as 4.
    return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
  }

  // Sort key of the legend entry of data set k: the layers in the chart's order, then the data
  // sets in the layer's order
  int getLegendOrder(int k) {
    // Layer 1, data set 2 gives 65538, after every entry of layer 0; this ordering holds while a
    // layer has fewer than 65536 data sets.
    return (chart.layers.indexOf(this) << 16) + k;
  }

  // A legend icon that stands for a data set of a layer
  abstract static class LayerIcon extends LegendIcon {
    // The data set
    private DataSet dataSet;

    LayerIcon(DataSet dataSet) {
      this.dataSet = dataSet;
    }

    DataSet dataSet() {
      return dataSet;
    }

    int getWidth() {
      // Fixed at the legend's symbol size, whatever the data set.
      return LegendBox.SYMBOL_SIZE;
    }

    int getHeight() {
      return LegendBox.SYMBOL_SIZE;
    }
  }
}

/*
 * Holds one data set's values, colour and group. drawLegendSymbol chooses what stands for the data
 * set in a legend: the given icon, otherwise the shape turned into a ShapeIcon, otherwise a plain
 * box drawn by LegendBox.drawSymbol.
 */
package RalriTia;

/**
 * A data set of a layer: its values, colour and name.
 */
public class DataSet {
  // The values; 1.7E308 is no value
  double[] values;

  // Colour of the bars
  int color;

  // Edge colour of the bars: -1 none, -2 a darker shade of the colour
  int colorKey;

  // The data set group that the data set belongs to
  int groupIndex;

  // The value axis of the data set
  int axisIndex;

  // Name shown in the legend
  String name;

  DataSet(double[] values, int color, String name, int groupIndex) {
    this.values = values;
    this.color = color;
    this.name = name;
    this.groupIndex = groupIndex;
  }

  // Draws the legend symbol of the data set at (x, y): the icon, or else the shape, or a box of
  // the data set colour, size pixels square (the legend's symbol size for 0), drawn with the
  // edge colour and the rect effect code
  void drawLegendSymbol(DrawArea a, int x, int y, int effect, int size, LegendIcon icon, int[] shape, int edgeColor) {
    // A size of 0 or less means SYMBOL_SIZE, which is 10 pixels.
    if (size <= 0)
      size = LegendBox.SYMBOL_SIZE;
    // An icon wins over a shape; a shape is fitted into a square of the given size.
    if (icon == null && shape != null)
      icon = new ShapeIcon(shape, size, size, color, edgeColor);
    LegendBox.drawSymbol(a, x, y, effect, size, icon, color, edgeColor);
  }
}

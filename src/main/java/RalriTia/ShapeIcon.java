/*
 * Scales a bar-shape polygon into its box and draws it. Shapes that BarLayer.isSolidShape reports
 * as solid are replaced by the square.
 */
package RalriTia;

//
// A legend icon that draws a bar shape (x from -500 to 500, y from 0 at the base to 1000) filling
// a box; a solid shape (a cylinder) is seen from the front as the full box
//
class ShapeIcon extends LegendIcon {
  // The polygon of the shape
  private int[] shape;

  // Size of the icon
  private int height, width;

  // Fill and edge colours
  private int color, edgeColor;

  ShapeIcon(int[] shape, int height, int width, int color, int edgeColor) {
    this.shape = BarLayer.isSolidShape(shape) ? Chart.shapeOf(Chart.SQUARE_SHAPE) : shape;
    this.height = height;
    this.width = width;
    this.color = color;
    this.edgeColor = edgeColor;
  }

  int getWidth() {
    return width;
  }

  int getHeight() {
    return height;
  }

  void drawIcon(DrawArea a, int x, int y) {
    int[] xs = new int[shape.length / 2];
    int[] ys = new int[xs.length];
    for (int i = 0; i < xs.length; ++i) {
      // x from -500 to 500 maps onto the box from its first to its last column: a width of 10
      // gives x to x + 9.
      xs[i] = x + (shape[i * 2] + 500) * (width - 1) / 1000;
      // y is flipped, so 0 falls on the bottom row, y + height - 1, and 1000 falls on the top row.
      ys[i] = y + height - 1 - shape[i * 2 + 1] * (height - 1) / 1000;
    }
    a.polygon(xs, ys, edgeColor, color);
  }
}

package RalriTia;

//
// A symbol that a legend entry draws in place of its colour box
//
abstract class LegendIcon {
  // Width of the icon in pixels
  abstract int getWidth();

  // Height of the icon in pixels
  abstract int getHeight();

  // Draws the icon with its top left corner at (x, y)
  abstract void drawIcon(DrawArea a, int x, int y);
}

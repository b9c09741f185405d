/*
 * Collects entries during makeChart and draws them as rows below its top left corner. The entries
 * are sorted by their order key, and each row is as tall as its symbol or its text, whichever is
 * taller. The symbol is centred in the row and the name follows to its right.
 */
package RalriTia;

import java.util.Collections;
import java.util.Vector;

/**
 * A legend: for each entry, top down, its symbol and then its name.
 */
public class LegendBox {
  // Width and height of a symbol box
  static final int SYMBOL_SIZE = 10;

  // Top left corner of the legend
  private int x, y;

  // The entries
  private Vector entries = new Vector();

  LegendBox(int x, int y) {
    this.x = x;
    this.y = y;
  }

  int getSymbolWidth() {
    return SYMBOL_SIZE;
  }

  int getSymbolHeight() {
    return SYMBOL_SIZE;
  }

  // Adds an entry, placed by its order among the others: the text, the colour of its box and the
  // box size (0 for the symbol size), or an icon that takes the place of the box
  void addEntry(int order, LayerLegend text, int color, int size, LegendIcon icon) {
    // A size of 0 or less falls back to SYMBOL_SIZE.
    entries.add(new Entry(order, text, color, (size > 0) ? size : SYMBOL_SIZE, icon));
  }

  // Draws the icon at (x, y), or without one a box of the colour with the rect effect code
  static void drawSymbol(DrawArea a, int x, int y, int effect, int size, LegendIcon icon, int color, int edgeColor) {
    if (icon != null)
      icon.drawIcon(a, x, y);
    else
      a.rect(x, y, x + size - 1, y + size - 1, edgeColor, color, effect);
  }

  // Draws the entries in their order, each symbol box with the rect effect code
  void draw(DrawArea a, int effect) {
    // Collections.sort is stable, so entries with equal order keep the order they were added in.
    Collections.sort(entries);
    int top = y;
    for (int i = 0; i < entries.size(); ++i) {
      Entry e = (Entry) entries.get(i);
      int w = (e.icon != null) ? e.icon.getWidth() : e.size;
      int h = (e.icon != null) ? e.icon.getHeight() : e.size;
      String name = (e.text == null) ? "" : e.text.getText();
      int rowHeight = Math.max(h, a.textSize(name)[1]);
      // With a text 13 high and a symbol 10 high, the row is 13 and the symbol starts 1 pixel
      // down. The transparent edge makes the outline take the fill colour.
      drawSymbol(a, x, top + (rowHeight - h) / 2, effect, e.size, e.icon, e.color, 0xff000000);
      // Alignment 4 is middle left, so the name starts 5 pixels after the symbol and is centred on
      // the row.
      a.text(name, x + w + 5, top + rowHeight / 2, 4, 0x000000);
      // Rows are 3 pixels apart, so in the example above the next row starts 16 pixels lower.
      top += rowHeight + 3;
    }
  }

  // An entry of the legend
  private static class Entry implements Comparable {
    int order, color, size;
    LayerLegend text;
    LegendIcon icon;

    Entry(int order, LayerLegend text, int color, int size, LegendIcon icon) {
      this.order = order;
      this.text = text;
      this.color = color;
      this.size = size;
      this.icon = icon;
    }

    public int compareTo(Object o) {
      return Integer.compare(order, ((Entry) o).order);
    }
  }
}

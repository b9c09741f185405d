/*
 * Wraps an opaque RGB image and its Graphics2D, and turns the library's colour codes into Java
 * paints. A code is first resolved through the key table, then looked up as a gradient, and
 * otherwise read as a colour whose top byte is its transparency; fully transparent means nothing
 * is drawn. linearLightingColor makes gradients from lighting patterns and keeps them in a list,
 * their codes counting up from GRADIENTS. Shapes are filled and then outlined so they cover their
 * right and bottom edge pixels, and rect adds lighting or bevel effects. Text is placed by keypad
 * alignment codes.
 */
package RalriTia;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.imageio.ImageIO;

/**
 * A drawing surface on an image, without anti-aliasing. Colours are ints
 * 0xAARRGGBB, where AA is the transparency: 0x00 opaque, 0xFF fully
 * transparent. The keys bound by setLayerColor and the gradients made by
 * linearLightingColor are colour codes too.
 */
public class DrawArea {
  // The code of the first gradient; gradient n has the code GRADIENTS + n
  private static final int GRADIENTS = 0xFF100000;

  // The image drawn on
  private BufferedImage image;

  // Graphics of the image
  private Graphics2D g;

  // Colours that the keys stand for, by key
  private Hashtable layerColors = new Hashtable();

  // The gradients, as LinearGradientPaint objects, by code - GRADIENTS
  private Vector gradients = new Vector();

  DrawArea(int width, int height, int bgColor) {
    // TYPE_INT_RGB has no alpha channel, so transparency only blends a colour with what is already
    // drawn.
    image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    g = image.createGraphics();
    g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
    // Fills the background, using the background colour for both the edge and the fill.
    rect(0, 0, width - 1, height - 1, bgColor, bgColor);
  }

  int getWidth() {
    return image.getWidth();
  }

  int getHeight() {
    return image.getHeight();
  }

  // Lets the key stand for the colour c until the key is bound again
  void setLayerColor(int c, int key) {
    layerColors.put(Integer.valueOf(key), Integer.valueOf(c));
  }

  // The colour that a key stands for; any other colour as it is
  int getARGBColor(int c) {
    // Resolves one level only: a key bound to another key yields that key, not that key's colour.
    Integer bound = (Integer) layerColors.get(Integer.valueOf(c));
    return (bound == null) ? c : bound.intValue();
  }

  // The gradient of a colour code, or null when it is not one
  private LinearGradientPaint gradientOf(int c) {
    int n = c - GRADIENTS;
    // The range check lets codes with the same top byte but no gradient behind them fall through
    // as colours.
    return (n >= 0 && n < gradients.size()) ? (LinearGradientPaint) gradients.get(n) : null;
  }

  // Adds a gradient and returns its colour code
  private int addGradient(LinearGradientPaint p) {
    gradients.add(p);
    return GRADIENTS + gradients.size() - 1;
  }

  private static Color toColor(int c) {
    // Java alpha is 255 minus the transparency byte, so 0x80112233 becomes alpha 0x7F over RGB
    // 0x112233.
    return new Color((c & 0xFFFFFF) | ((0xFF - (c >>> 24)) << 24), true);
  }

  private static int codeOf(Color c) {
    // The inverse of toColor: turns a Java alpha back into a transparency byte.
    return (c.getRGB() & 0xFFFFFF) | ((0xFF - c.getAlpha()) << 24);
  }

  // The paint of a colour code, or null when nothing is to be drawn with it
  private Paint paintOf(int c) {
    c = getARGBColor(c);
    Paint p = gradientOf(c);
    // A top byte of 0xFF is fully transparent, so no paint is returned and the callers skip the
    // drawing.
    if (p == null && (c >>> 24) != 0xFF)
      p = toColor(c);
    return p;
  }

  // Fills a shape and draws its outline, so that the shape covers its edge pixels; the outline
  // takes the edge colour, or the fill when the edge is transparent
  private void paint(Shape s, int edgeColor, int fillColor) {
    Paint fill = paintOf(fillColor);
    Paint edge = paintOf(edgeColor);
    if (fill != null) {
      g.setPaint(fill);
      g.fill(s);
    }
    // Java fills a w by h rectangle over w by h pixels but strokes its outline one pixel further
    // right and down. Outlining in the fill colour when the edge is transparent therefore makes
    // rect cover both corners it was given.
    if (edge != null || fill != null) {
      g.setPaint((edge != null) ? edge : fill);
      g.draw(s);
    }
  }

  // A brighter (b > 1, toward white) or darker (b < 1) colour; a gradient gets all its colours
  // changed
  int adjustBrightness(int c, double b) {
    // The key is resolved first, so a key bound to a gradient yields a new, shaded gradient; every
    // such call adds another gradient to the list.
    c = getARGBColor(c);
    LinearGradientPaint p = gradientOf(c);
    if (p != null) {
      Color[] colors = p.getColors();
      for (int i = 0; i < colors.length; ++i)
        colors[i] = toColor(adjustBrightness(codeOf(colors[i]), b));
      return addGradient(new LinearGradientPaint(p.getStartPoint(), p.getEndPoint(), p.getFractions(), colors));
    }
    // A fully transparent colour has nothing to change and is returned as it is.
    if ((c >>> 24) == 0xFF)
      return c;
    int result = c & 0xFF000000;
    for (int shift = 0; shift < 24; shift += 8) {
      int v = (c >> shift) & 0xFF;
      // Each channel is changed separately and the transparency byte is kept. Below 1, b scales
      // the channel toward 0; above 1, it moves the channel toward 255 by b - 1 of the gap, capped
      // at 2. A channel of 0x80 with b = 1.5 gives 128 + 127 * 0.5 = 191; with b = 0.5 it gives
      // 64.
      v = (b < 1) ? (int) (v * Math.max(0, b)) : (int) (v + (255 - v) * Math.min(1, b - 1));
      result |= v << shift;
    }
    return result;
  }

  // A gradient colour code from (x1, y1) to (x2, y2) that shades c along a lighting pattern:
  // pairs of a position from 0 to 1000 and a brightness in per mille. Given colours take the
  // place of the shades of c. A single point gives the plain colour at the start.
  int linearLightingColor(int[] pattern, int[] colors, int c, int x1, int y1, int x2, int y2) {
    // A code that is already a gradient is returned unchanged rather than shaded again.
    if (gradientOf(getARGBColor(c)) != null)
      return c;
    // Each pattern pair becomes one stop; LinearGradientPaint needs the stop positions to rise
    // strictly, as the patterns in Chart do.
    float[] at = new float[pattern.length / 2];
    Color[] stops = new Color[at.length];
    for (int i = 0; i < at.length; ++i) {
      at[i] = pattern[i * 2] / 1000f;
      // Given colours are indexed by stop, so colors needs one entry per pattern pair.
      stops[i] = toColor((colors != null) ? colors[i] : adjustBrightness(c, pattern[i * 2 + 1] / 1000.0));
    }
    // LinearGradientPaint rejects equal start and end points, so the colour of the first stop is
    // used instead.
    if (x1 == x2 && y1 == y2)
      return codeOf(stops[0]);
    return addGradient(new LinearGradientPaint(x1, y1, x2, y2, at, stops));
  }

  // A rectangle with corners in any order, both included
  void rect(int x1, int y1, int x2, int y2, int edgeColor, int fillColor) {
    rect(x1, y1, x2, y2, edgeColor, fillColor, 0);
  }

  // A rectangle with an effect: a lighting effect shades it across its shorter side; a code
  // below 0x1000 draws a raised (effect > 0) or sunken (effect < 0) edge of |effect| pixels
  void rect(int x1, int y1, int x2, int y2, int edgeColor, int fillColor, int effect) {
    int l = Math.min(x1, x2), t = Math.min(y1, y2), r = Math.max(x1, x2), b = Math.max(y1, y2);
    if (Chart.hasLightingStyle(effect)) {
      // The gradient runs across the shorter side. A bar 20 wide and 100 high is shaded from l to
      // r with both points at y 0, so the shading changes only along x.
      int[] pattern = Chart.patternOf(effect, r - l + 1, b - t + 1);
      fillColor = (r - l <= b - t) ? linearLightingColor(pattern, null, fillColor, l, 0, r, 0)
          : linearLightingColor(pattern, null, fillColor, 0, t, 0, b);
    }
    paint(new Rectangle(l, t, r - l, b - t), edgeColor, fillColor);
    int e = Math.abs(effect);
    // An effect of 0, or a lighting code of 0x1000 and up, gets no bevel.
    if (e == 0 || e >= 0x1000)
      return;
    // A raised edge is lighter at the top and left and darker at the bottom and right; a sunken
    // edge swaps them. An effect of 2 draws two nested rings of these lines.
    int light = adjustBrightness(fillColor, (effect > 0) ? 1.5 : 0.5);
    int dark = adjustBrightness(fillColor, (effect > 0) ? 0.5 : 1.5);
    for (int i = 0; i < e; ++i) {
      line(l + i, t + i, r - i, t + i, light);
      line(l + i, t + i, l + i, b - i, light);
      line(l + i, b - i, r - i, b - i, dark);
      line(r - i, t + i, r - i, b - i, dark);
    }
  }

  void polygon(int[] xs, int[] ys, int edgeColor, int fillColor) {
    paint(new Polygon(xs, ys, xs.length), edgeColor, fillColor);
  }

  void polygon(double[] xs, double[] ys, int edgeColor, int fillColor) {
    Path2D.Double path = new Path2D.Double();
    path.moveTo(xs[0], ys[0]);
    for (int i = 1; i < xs.length; ++i)
      path.lineTo(xs[i], ys[i]);
    path.closePath();
    paint(path, edgeColor, fillColor);
  }

  // The parallelogram (x1, y1) (x2, y2) (x2 + dx, y2 - dy) (x1 + dx, y1 - dy); without drawEdge
  // its outline takes the fill colour
  void drawSlope(int x1, int y1, int x2, int y2, int dx, int dy, int edgeColor, int fillColor, boolean drawEdge) {
    // 0xff000000 is transparent, so without drawEdge the outline is painted in the fill colour.
    polygon(new int[] { x1, x2, x2 + dx, x1 + dx }, new int[] { y1, y2, y2 - dy, y1 - dy },
        drawEdge ? edgeColor : 0xff000000, fillColor);
  }

  void line(int x1, int y1, int x2, int y2, int color) {
    drawLine(x1, y1, x2, y2, color, 1);
  }

  void drawLine(double x1, double y1, double x2, double y2, int color, int width) {
    Paint p = paintOf(color);
    if (p == null)
      return;
    g.setPaint(p);
    g.setStroke(new BasicStroke(width));
    g.draw(new Line2D.Double(x1, y1, x2, y2));
    // Restores the one-pixel stroke that the outlines drawn by paint rely on.
    g.setStroke(new BasicStroke(1));
  }

  // Offset of the alignment point from the left of a box w wide: 0, half or all of w
  static int alignX(int w, int alignment) {
    // 7 % 3 = 1 is left, 8 % 3 = 2 is centre and 9 % 3 = 0 is right, and the same holds in every
    // row.
    int column = alignment % 3;
    return (column == 1) ? 0 : ((column == 2) ? w / 2 : w);
  }

  // Offset of the alignment point from the top of a box h high: 0, half or all of h
  static int alignY(int h, int alignment) {
    return (alignment >= 7) ? 0 : ((alignment >= 4) ? h / 2 : h);
  }

  // Width and height of a text
  int[] textSize(String s) {
    FontMetrics m = g.getFontMetrics();
    return new int[] { m.stringWidth(s), m.getAscent() + m.getDescent() };
  }

  // Draws a text so that its point named by the alignment sits at (x, y)
  void text(String s, int x, int y, int alignment, int color) {
    Paint p = paintOf(color);
    if (p == null)
      return;
    int[] size = textSize(s);
    g.setPaint(p);
    // drawString takes the baseline, so the ascent is added to the top of the box. Alignment 4
    // with a text 13 high at y 50 puts the top at 44.
    g.drawString(s, x - alignX(size[0], alignment), y - alignY(size[1], alignment) + g.getFontMetrics().getAscent());
  }

  // Writes the image as a PNG file
  void outPNG(String path) throws IOException {
    ImageIO.write(image, "png", new File(path));
  }
}

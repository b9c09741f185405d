/*
 * Small static helpers for counting values and area points, limiting and testing integer ranges,
 * and rounding. They keep no state, so they can be called in any order.
 */
package RalriTia;

//
// Small numeric helpers shared by the layers
//
class Util {
  // The number of values in an array, 0 for null
  static int countValues(double[] values) {
    return (values == null) ? 0 : values.length;
  }

  // The number of points of an area: 4 for a rectangle (x1, y1, x2, y2) and for a circle (x, y,
  // radius), else one for each x, y pair; 0 for null
  static int pointCount(int[] points) {
    if (points == null)
      return 0;
    // Any array longer than 4 counts one point per x, y pair, so 6 ints give 3 points. An odd
    // leftover int is dropped by the integer division.
    return (points.length == 3 || points.length == 4) ? 4 : points.length / 2;
  }

  // v limited to the range lo to hi
  static int clamp(int lo, int v, int hi) {
    return Math.max(lo, Math.min(v, hi));
  }

  // Whether v lies in the range lo to hi, both included
  static boolean inRange(int lo, int v, int hi) {
    return (lo <= v) && (v <= hi);
  }

  // d rounded to the nearest whole number, halves up
  static long round(double d) {
    // Adding 0.5 before flooring sends halves up, even for negatives: 2.5 gives 3 and -2.5 gives
    // -2.
    return (long) Math.floor(d + 0.5);
  }
}

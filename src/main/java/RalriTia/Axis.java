/*
 * Maps values linearly onto pixels. Chart.makeChart sets the scale and the end pixels before the
 * layers call toPixel, and reversing only swaps which end pixel gets minValue.
 */
package RalriTia;

/**
 * An axis of a chart: the category axis or the value axis. It maps values
 * from its scale onto pixels.
 */
public class Axis {
  // The scale: the values at the two ends of the axis
  double minValue, maxValue;

  // The pixels of minValue and maxValue when the axis is not reversed
  int startPixel, endPixel;

  // Whether the axis runs from maxValue to minValue
  private boolean reversed;

  /**
   * Sets the axis to run in the reverse direction.
   * @param reverse Whether the axis is reversed.
   */
  public void setReverse(boolean reverse) {
    reversed = reverse;
  }

  /**
   * Whether the axis runs in the reverse direction.
   */
  public boolean isReversed() {
    return reversed;
  }

  // The pixel of a value
  double toPixel(double v) {
    int from = reversed ? endPixel : startPixel;
    int to = reversed ? startPixel : endPixel;
    // With min 0, max 10, from 260 and to 20, the value 5 gives 260 + 5 * -240 / 10 = 140.
    return from + (v - minValue) * (to - from) / (maxValue - minValue);
  }
}

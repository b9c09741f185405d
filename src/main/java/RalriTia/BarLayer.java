package RalriTia;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A layer that draws bar charts. The bars of the data sets can be drawn side by
 * side, stacked, stacked in percentage or overlapping, with optional 3D depth
 * and custom bar shapes.
 */
public class BarLayer extends Layer {

  /**
   * Adds a data set to the layer. The color key of the new data set is resolved
   * when the layer is prepared.
   */
  public DataSet addDataSet(double[] data, int color, String name) {
    DataSet set = super.addDataSet(data, color, name);
    // Color key -2 is resolved to the layer default in prepareDataSets.
    set.colorKey = -2;
    return set;
  }

  /**
   * Sets a fixed bar width in pixels. A positive second width is used as the
   * width of each bar within a group instead of the width derived from the bar
   * spacing.
   * @param width The bar width in pixels.
   * @param width2 The width of each bar within a group, or -1 to derive it.
   */
  public void setBarWidth(int width, int width2) {
    barWidth = width;
    // A gap of 1.7E308 makes the layout use barWidth instead of a width derived from the gap.
    barGap = 1.7E308;
    // A positive second width also sets the spacing to 1.7E308, so each bar in a group is exactly
    // width2 wide.
    if ((secondBarWidth = width2) > 0)
        barSpacing = 1.7E308;
  }

  /**
   * Sets a fixed bar width in pixels.
   * @param width The bar width in pixels.
   */
  public void setBarWidth(int width) { setBarWidth(width, -1); }

  /**
   * Sets the bars within a group to overlap each other.
   * @param ratio The overlap as a ratio of the bar width.
   * @param biasTop Whether the first bars are drawn on top.
   */
  public void setOverlapRatio(double ratio, boolean biasTop) {
    // A negative spacing makes the sub-bars wider than their share. A ratio of 0.5 with 3 bars in
    // 30 pixels gives 15-pixel bars overlapping by 7.
    barSpacing = -ratio;
    overlapOnTop = biasTop;
  }

  /**
   * Sets the bars within a group to overlap each other, with the first bars
   * drawn on top.
   * @param ratio The overlap as a ratio of the bar width.
   */
  public void setOverlapRatio(double ratio) {
    setOverlapRatio(ratio, true);
  }

  /**
   * Sets the gap between bars and the spacing between the bars within a group.
   * A gap of -1.7E-100 makes the bars touch each other.
   * @param barGap The gap between bars as a ratio of the space per data point.
   * @param spacing The spacing between the bars within a group as a ratio of
   * the bar width. A value of 1.7E308 leaves the spacing unchanged.
   */
  public void setBarGap(double barGap, double spacing) {
    this.barGap = barGap;
    // 1.7E308 is the marker for keeping the current spacing.
    if (spacing != 1.7E308)
        this.barSpacing = spacing;
  }

  /**
   * Sets the gap between bars.
   * @param barGap The gap between bars as a ratio of the space per data point.
   */
  public void setBarGap(double barGap) { setBarGap(barGap, 1.7E308); }

  /**
   * Sets the minimum size in pixels a bar segment must have for its data label
   * to be shown.
   * @param minLabelSize The minimum size in pixels.
   */
  public void setMinLabelSize(int minLabelSize) {
    this.minLabelSize = minLabelSize;
  }

  /**
   * Sets the minimum size of the image map region of the topmost bar segment.
   * The default is 5 pixels.
   */
  public void setMinImageMapSize(int minImageMapSize) {
    this.minImageMapSize = minImageMapSize;
  }

  /**
   * Sets the shape of the bars using a built-in shape.
   * @param shape The built-in shape.
   * @param dataGroup The data set group, or -1 for all groups.
   * @param dataItem The data item, or -1 for all items.
   */
  public void setBarShape(int shape, int dataGroup, int dataItem) {
    setBarShape2(Chart.shapeOf(shape), dataGroup, dataItem);
  }

  public void setBarShape(int shape, int dataGroup) {
    setBarShape(shape, dataGroup, -1);
  }

  public void setBarShape(int shape) {
    setBarShape(shape, -1, -1);
  }

  /**
   * Sets the shape of the bars using a polygon given as a flat array of x and y
   * coordinates. A null shape removes the shape set for the data set group and
   * data item.
   * @param shape The polygon.
   * @param dataGroup The data set group, or -1 for all groups.
   * @param dataItem The data item, or -1 for all items.
   */
  public void setBarShape(int[] shape, int dataGroup, int dataItem) {
    // The key packs the group into the bits from bit 20 up and the item into the low 20 bits.
    // Group 2 with item 5 gives 0x200005, and item -1 becomes 0xFFFFF. Items are taken modulo
    // 2^20.
    Integer key = shapeKey(dataGroup, dataItem);
    if (shape == null) {
      if (shapeMap != null)
        shapeMap.remove(key);
    } else {
      if (shapeMap == null)
        shapeMap = new Hashtable();
      // The array is stored by reference, so later changes to it affect drawing.
      shapeMap.put(key, shape);
    }
  }

  public void setBarShape(int[] shape, int dataGroup) {
    setBarShape(shape, dataGroup, -1);
  }

  public void setBarShape(int[] shape) {
    setBarShape(shape, -1, -1);
  }

  public void setBarShape2(int[] shape, int dataGroup, int dataItem) {
    setBarShape(shape, dataGroup, dataItem);
  }

  public void setBarShape2(int[] shape, int dataGroup) {
    setBarShape(shape, dataGroup, -1);
  }

  public void setBarShape2(int[] shape) {
    setBarShape(shape, -1, -1);
  }

  //
  // Internal layer paint
  //

  // Color key -2 means the data set color adjusted in brightness, -1 means no
  // separate fill.
  void prepareDataSets() {
    DataSet d = null;
    for(int i = 0; i < dataSets.size(); ++i) {
      d = getDataSet(i);
      // Data sets still at -2 take the layer default first. Only after that is the default itself
      // replaced, so the order of the two steps matters.
      if (d.colorKey == -2)
        d.colorKey = defaultColorKey;
      // Without custom shapes, a key still at -2 becomes -1.
      if (d.colorKey == -2 && (shapeMap == null || shapeMap.size() == 0))
        d.colorKey = -1;
    }
    if (defaultColorKey == -2)
      defaultColorKey = -65535;
    // The color keys must be resolved before the base class prepares the data sets.
    super.prepareDataSets();
  }

  //
  // Adds a legend entry for the layer
  //
  void addLegendEntry(int dataSet) { chart.getLegend().addEntry(
    getLegendOrder(dataSet), new LayerLegend(this, dataSet), getDataSet(dataSet).color, 0,
    createIcon(dataSet)); }

  //
  // Adds a blank new legend entry for the layer
  //
  void addBlankLegendEntry(int dataSet) {
    chart.getLegend().addEntry(Integer.MAX_VALUE, null, getDataSet(dataSet).color,
        0, createIcon(dataSet));
  }

  int addLegendIcon(int index) { return chart.iconRegistry.add(new
      BarLayerIcon(this, index)); }

  //
  // Create a legend icon for this layer
  //
  LegendIcon createIcon(int index) {
    DataSet d = getDataSet(index);
    drawArea.setLayerColor(d.color, -65529);

    // Use the shape of the first data item that has a value
    int repShapeIndex = 0;

    // The loop stops at the last item even if that item has no value, so the index never leaves
    // the array.
    if (d.values != null) {
      while (repShapeIndex + 1 < d.values.length) {
        if (d.values[repShapeIndex] != 1.7E308)
          break;
        ++repShapeIndex;
      }
    }

    int[] repShape = getBarShape(index, repShapeIndex);
    // Only flat bars can be cylinders; any 3D depth rules them out.
    boolean isCylinder = (offsetX == 0) && (offsetY == 0) && isSolidShape(repShape);
    // No icon is made when either size is 0, or for flat bars whose shape is not a cylinder.
    if ((iconWidth == 0) || (iconHeight == 0) || (!isCylinder && (offsetX == 0) && (offsetY == 0))) {
        // No need to create an icon
        return null;
    }

    LegendBox lgd = chart.getLegend();
    int w = (iconWidth > 0) ? iconWidth : iconHeight;
    int h = (iconHeight > 0) ? iconHeight : iconWidth;
    // A negative size takes the other size. If both are negative, the legend symbol size is used,
    // with 10 when that is not positive.
    if (w <= 0) {
        w = lgd.getSymbolWidth();
        if (w <= 0)
            w = 10;
        h = lgd.getSymbolHeight();
        if (h <= 0)
            h = 10;

        // Custom non-cylinder shapes get a square icon one pixel larger than the smaller side. For
        // example, 10 by 8 becomes 9 by 9.
        if ((shapeMap != null) && (shapeMap.size() > 0) && !isCylinder) {
            h = w = Math.min(w, h) + 1;
        }
    }

    if (isCylinder)
        return new BarIcon2DCircle(this, w, h, d.color, d.colorKey);

    int fillColor = getBarFillColor(d.colorKey, d.color, 0.75);
    // getBarFillColor returns 0xff000000, which is -16777216 as an int, for style -1. With flag
    // bit 0x1000 and the default shape, the brightness-adjusted fill is used instead.
    if (fillColor == -16777216 && (Math.abs(flags) & 0x1000) != 0 && repShape == defaultShape)
        fillColor = getBarFillColor(-2, d.color, 0.75);

    return new ShapeIcon(repShape, h, w, d.color, fillColor);
  }

  //
  // The lighting pattern for cylinder shading, created on first use
  //
  private int[] getFillPattern(int w, int h) {
      // The pattern is built on the first call only. Later calls return it unchanged whatever w
      // and h are.
      if (fillPattern == null) {
          if (Chart.hasLightingStyle(flags)) {
              fillPattern = Chart.patternOf(flags, w, h);
          } else {
              fillPattern = Chart.patternOf(Chart.cylinderEffect(), w, h);
          }
      }
      return fillPattern;
  }

  //
  // Offset of a bar within its group from the center of the data point
  //
  int getBarOffset(int index) {
    int noOfBars = (layoutType == Chart.SIDE) ? dataSets.size() : layerDataSets.size();
    if (dataCount != 0 && noOfBars >= 2) {
        // Position of bar index among noOfBars, centered on zero. With 3 bars the indexes map to
        // -1, 0, 1. With 4 bars they map to -1.5, -0.5, 0.5, 1.5.
        double position = (2 * index - noOfBars + 1) / 2.0;
        // Pixel space per data point. An axis span of 400 pixels over 10 points gives 40.
        double slotWidth = (double) Math.abs(getXCoor(maxXIndex() + 0.5) - getXCoor(minXIndex() - 0.5)) / dataCount;
        // A gap of exactly -1.7e-100 means touching bars: the slot is split evenly among the bars.
        if (-1.7e-100 == barGap)
            return (int) Math.round(position * slotWidth / noOfBars);

        int groupWidth = Math.max(1, barWidth);
        // A gap of 1.7E308 (set by setBarWidth) keeps the fixed barWidth. Otherwise the group
        // width comes from the gap: slot 40 with gap 0.25 gives 30.
        if (1.7E308 != barGap)
            groupWidth = Math.max(1, (int) (slotWidth * (1.0 - barGap)));
        if (-1.7e-100 == barSpacing)
            return (int) Math.round(position * groupWidth / noOfBars);

        int step = secondBarWidth;
        // Sub-bar width from the spacing ratio. Group 60 with 3 bars and spacing 0.2 gives 60 /
        // 3.4 = 17. A spacing of 1.7E308 keeps secondBarWidth.
        if (1.7E308 != barSpacing)
            step = Math.max(1, (int) (groupWidth / (noOfBars + barSpacing * (noOfBars - 1))));
        // Share the leftover width as gaps: 17 grows by (60 - 51) / 2 = 4 to a step of 21, so the
        // offsets are -21, 0 and 21. A negative spacing makes the leftover negative, so the bars
        // overlap.
        if (noOfBars > 1 && 0.0 != barSpacing)
            step += (int) (((double) groupWidth - step * noOfBars) / (noOfBars - 1));
        // Only layers with at least two bars and at least one data point get an offset; all others
        // use 0.
        return (int) Math.round(position * step);
    }
    return 0;
  }

  //
  // Build Area maps for the bars
  //
  void buildAreaMaps() {
    if (dataCount <= 0)
        return;

    // Initialize area maps
    areaMaps = new BarAreaMap[dataSets.size()][];
    for(int k = 0; k < dataSets.size(); ++k)
      areaMaps[k] = new BarAreaMap[Util.countValues(getDataSet(k).values)];

    // Width of a bar
    int barWidth2 = barWidth;

    // When a bar gap is set, the bar width is derived from the space per data
    // point
    boolean adjustGap = false;
    if (1.7E308 != barGap) {
        int axisSpan = Math.abs(getXCoor(maxXIndex() + 0.5) - getXCoor(minXIndex() - 0.5));
        // Bar width from the gap ratio. A span of 400 over 10 points with a gap of 0.25 gives 400
        // * 0.75 / 10 = 30.
        barWidth2 = Math.max(1, (int) (axisSpan * (1 - barGap) / dataCount));
        // A tiny negative gap such as -1.7e-100 leaves the width equal to the full space per
        // point. That switches on touching mode, where each bar area is stretched to the midpoints
        // between neighbours.
        adjustGap = (barGap < 0 && barWidth2 == axisSpan / dataCount);
        if (adjustGap) {
           // Touching mode: the bars fill the whole space of each data point
           barWidth2 = Math.max(1, Math.round(axisSpan / dataCount));
        }
    }

    // When no barWidth, default to 1
    if (barWidth2 <= 0)
        barWidth2 = 1;

    // Get number of bars for stacked, percent or parallel
    int noOfBars = (layoutType == Chart.SIDE) ? dataSets.size() :
        layerDataSets.size();
    boolean overlapWidth = adjustGap;

    // Width of a sub-bar
    int subBarWidth = secondBarWidth;

    // Calculate actual sub-bar width for overlapped bars
    if (1.7E308 != barSpacing) {
        // Example: width 30, 3 bars, spacing 0.2 gives 30 / 3.4 = 8. With an overlap spacing of
        // -0.5 the result is 30 / 2 = 15.
        subBarWidth = Math.max(1, (int) (barWidth2 / (noOfBars + barSpacing *
            (noOfBars - 1))));
        // A negative spacing so small that the bars split the width evenly is treated as exact
        // overlap. The bars then share currentBarWidth instead of using subBarWidth and subBarGap.
        if (barSpacing < 0 && subBarWidth == barWidth2 / noOfBars)
            overlapWidth = true;
    }

    // Calculate actual gap between bars
    int subBarGap = 0;
    // Gap between sub-bars. 30 - 3 * 8 = 6 over 2 gaps gives 3. With 15-pixel bars the gap is (30
    // - 45) / 2 = -7, so neighbours overlap by 7 pixels.
    if (noOfBars > 1 && 0 != barSpacing) {
        subBarGap = (int) (((double)barWidth2 - subBarWidth * noOfBars)
            / (noOfBars - 1));
    }

    // On a reversed x axis the data point index runs from last to first, so the layout and area
    // maps follow the screen order.
    for (int screenIndex = 0; screenIndex < dataCount; ++screenIndex) {
        // i is the actual data point index
        int i = chart.xAxis().isReversed() ? dataCount - 1 - screenIndex : screenIndex;

        // x is the x position of i
        double xi = xValue(i);
        if (xi == 1.7E308)
            continue;
        int rawXi = getXCoor(xi);

        // u1 is the left coord of i
        int u1 = rawXi - barWidth2 / 2;

        // u2 is the right coord of i
        int u2 = u1 + barWidth2 - 1;

        // Final left and right coord that can be adjusted to avoid edge bars
        // overlap.
        int fl_ = u1, fr_ = u2;

        // In touching mode the edges of each bar move to the midpoints with the neighbouring data
        // points. Uneven x values thus still leave no gaps. Example: x pixel 100 with a neighbour
        // at 60 puts that edge at 80.
        if (adjustGap) {
            // For horizontal layers the two ends are swapped first. This way fl_ always faces the
            // previous data point j. The re-swap below puts them back in order.
            if (horizontal) {
                int tmpPos = fl_;
                fl_ = fr_;
                fr_ = tmpPos;
            }

            // Boundary with the previous data point j
            int j = chart.xAxis().isReversed() ? i + 1 : i - 1;
            if (Util.inRange(0, j, dataCount - 1)) {
                double xj = xValue(j);
                // A neighbour without an x value leaves the edge as it is.
                if (xj != 1.7E308)
                    fl_ = (rawXi + getXCoor(xj)) / 2;
            } else {
                // Near the end points, a bar area of less than 1/5 of the bar
                // width is extended to the plot area edge.
                if (horizontal) {
                    if ((plotLeft + plotWidth - fl_) < (barWidth2 / 5))
                        fl_ = plotLeft + plotWidth;
                } else {
                    if ((fl_ - plotLeft) < (barWidth2 / 5))
                        fl_ = plotLeft;
                }
            }

            // Boundary with the next data point
            j = i * 2 - j;
            // j now names the other neighbour. If j was i - 1 it becomes i + 1, and the other way
            // round.
            if (Util.inRange(0, j, dataCount - 1)) {
                double xj2 = xValue(j);
                if (xj2 != 1.7E308)
                    fr_ = (rawXi + getXCoor(xj2)) / 2;
            } else {
                // Same extension at the end points as above
                if (horizontal) {
                    if ((fr_ - plotLeft) < (barWidth2 / 5))
                        fr_ = plotLeft;
                } else {
                    if ((plotLeft + plotWidth - fr_) < (barWidth2 / 5))
                        fr_ = plotLeft + plotWidth;
                }
            }

            // Re-swap
            if (fl_ > fr_) {
                int tmpPos = fl_;
                fl_ = fr_;
                fr_ = tmpPos;
            }
        }

        // Width after the touching-mode adjustment. Otherwise it equals barWidth2.
        int currentBarWidth = fr_ - fl_ + 1;

        // Center the group inside the bar area. With 30 pixels and 3 bars of 8 plus 2 gaps of 3,
        // the shift is 0.
        if (noOfBars > 0 && !overlapWidth)
            // Center the bars
            fl_ += (currentBarWidth - (noOfBars * subBarWidth + (noOfBars - 1) * subBarGap)) / 2;

        for (int j = 0; j < noOfBars; ++j) {
            // The bars of a group are laid out in reverse order when the layer is horizontal, or
            // when overlapping bars (negative spacing) are set to put the first bars on top. Both
            // together cancel out. Without exact overlap (overlapWidth false), slot j2 then gets
            // data set group j2 counted from the other end.
            int j2 = (horizontal ^ (overlapOnTop && barSpacing < 0 && !overlapWidth))
                ? (noOfBars - 1 - j)
                : j;

            // Layer j2 is in dataset k2
            int k2 = (layoutType == Chart.SIDE) ? j2 : groupStart(j2);

            // Skip if dataset k2 does not exist
            if (k2 >= dataSets.size())
                continue;

            // The end of the data set range of the group
            int k3 = (layoutType == Chart.SIDE) ? j2 + 1: groupEnd(j2);

            // bar start (l) and width (r).
            int l = j2 * (subBarWidth + subBarGap);
            // Bar starts step by subBarWidth + subBarGap, for example 0, 11 and 22.
            int r = subBarWidth;

            if (overlapWidth) {
                // Exact overlap splits currentBarWidth evenly: 30 pixels over 3 bars start at 0,
                // 10 and 20 with widths 11, 11 and 10. Adjacent bars share one pixel, except the
                // last, which ends at the area edge.
                l = j2 * currentBarWidth / noOfBars;
                if (j2 + 1 < noOfBars)
                    r = (j2 + 1) * currentBarWidth / noOfBars - l + 1;
                else
                    r = currentBarWidth - l;
            }

            // STACK and SIDE stack the values, PERCENTAGE draws them as percentages, and every
            // other type draws the values of a group in one bar.
            switch (layoutType) {
            case Chart.STACK:
            case Chart.SIDE:
                drawStackedBars(k2, k3, i, fl_ + l, r);
                break;
            case Chart.PERCENTAGE:
                drawPercentBars(k2, k3, i, fl_ + l, r);
                break;
            default:
                drawHighLowBars(k2, k3, i, fl_ + l, r);
                break;
            }
        }
    }
  }

  int[] getAreaBounds(int dataSet, int item) {
    if (dataSet < 0) {
      // Get bounds of all dataSets for this item
      int minX = Integer.MAX_VALUE;
      int minY = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE + 1;
      int maxY = Integer.MIN_VALUE + 1;
      int i = 0, j = 0;

      // Merge the bounds of all data sets with the given item index
      for(i = 0; i < ((areaMaps == null) ? 0 : areaMaps.length); ++i) {
        int[] b = getAreaBounds(i, item);
        int noOfPoints = Util.pointCount(b);
        // Results with fewer than 3 points, as counted by Util.pointCount, are skipped.
        if (noOfPoints < 3)
            continue;
        // A three-element result is treated as a center x, a center y and a radius.
        if (b.length != 3) {
            for(j = 0; j < b.length; j += 2) {
              minX = Math.min(minX, b[j]);
              maxX = Math.max(maxX, b[j]);
              minY = Math.min(minY, b[j + 1]);
              maxY = Math.max(maxY, b[j + 1]);
            }
        } else {
            minX = Math.min(minX, b[0] - b[2]);
            maxX = Math.max(maxX, b[0] + b[2]);
            minY = Math.min(minY, b[1] - b[2]);
            maxY = Math.max(maxY, b[1] + b[2]);
        }
      }

      // When nothing was merged, minX is still above maxX and the result is null.
      return (minX > maxX) ? null : new int[] { minX, minY, maxX, maxY };
    } else if (dataSet >= 0 && areaMaps != null && dataSet < areaMaps.length) {
      // Get bounds for a particular dataSet
      BarAreaMap[] a = areaMaps[dataSet];
      if ((item < 0) || (a == null) || (item >= a.length))
        return null;

      return (a[item] == null) ? null : a[item].getPoints();
    }

    return null;
  }

  // Get a color with the lighting of the given brightness over the given
  // gradient line
  private int barColor(int c, double b, int x1, int y1, int x2, int y2) {
      int[] light = Chart.lightingOf(flags, b);
      return drawArea.linearLightingColor(light, null, c, x1, y1, x2, y2);
  }

  //
  // Create a proxy bar to draw a bar
  //
  private Bar createBar(int l, int r, int k, int i) {
    // Clip the bar so that it will not occupy too much space even when partly outside the
    // plot area.

    if (((l < plotLeft) && (r < plotLeft)) || ((l > plotLeft + plotWidth) && (r > plotLeft + plotWidth)))
        return null;

    // Once the bar is known to overlap the plot area, both ends are clamped to it.
    l = Util.clamp(plotLeft, l, plotLeft + plotWidth);
    r = Util.clamp(plotLeft, r, plotLeft + plotWidth);

    int[] shape = getBarShape(k, i);

    double baseValue;
    boolean baseValueAbove;
    // Stacked layouts with several groups take the base value from the axis of the group's first
    // data set.
    if ((layoutType == Chart.SIDE) || ((layoutType == Chart.STACK) && (layerDataSets.size() > 1))) {
        Axis axis = getAxis(getDataSet((layoutType == Chart.SIDE) ? k :
            groupStart(getDataSet(k).groupIndex)).axisIndex);
        baseValue = getAxisBaseValue(axis);
        baseValueAbove = isAxisBaseValueAbove(axis);
    } else {
        baseValue = getBaseValue();
        baseValueAbove = isBaseValueAbove();
    }

    return horizontal ? new HBar(this, shape, l, r, baseValue, baseValueAbove) :
                        new VBar(this, shape, l, r, baseValue, baseValueAbove);
  }

  //
  // Draw a text label at a position in the bar
  //
  private void drawBarLabel(int k, int k2, int i, double v, TextPos p) {
      drawTotalLabel(k, i, v, getTotalLabelStyle(k2, i), p.x, p.y, p.alignment);
   }

  // Draw a bar label at a bar point
  private void drawBarLabelAt(int k, int i, double v, TextPos p) {
      drawBarLabel(k, k, i, v, p);
  }

  private static class TextPos {
    int x, y, alignment;
    TextPos(int x, int y, int alignment) {
        this.x = x;
        this.y = y;
        this.alignment = alignment;
    }
  }

  // Draw bar segments and labels
  private Bar layoutBars(int k, int i, int l, int r, Vector bars) {
    // createBar takes the right edge inclusively, hence l + r - 1.
    Bar bar = createBar(l, l + r - 1, k, i);
    if (bar == null)
        return null;

    BarPosition barPos;
    DataSet d;
    // Each data set gets its segment and area map before finish draws anything. finish draws only
    // the segments collected here.
    for(int i2 = 0; i2 < bars.size(); ++i2) {
        barPos = (BarPosition)bars.elementAt(i2);
        d = getDataSet(barPos.index);
        drawArea.setLayerColor(d.color, -65529);
        areaMaps[barPos.index][i] = bar.createAreaMap(barPos.offset,
            d.color, d.colorKey);
    }

    // Draw using the data set at the parallel layer
    d = getDataSet(k);
    drawArea.setLayerColor(d.color, -65529);
    // Touching bars, and the SIDE layout with touching spacing, get the inner gradient setting.
    bar.finish(barGap == -1.7e-100 || (layoutType == Chart.SIDE &&
        barSpacing == -1.7e-100));

    // The lowest and highest offsets so far
    double highestOffset = getBaseValue(), lowestOffset = highestOffset;
    for(int i3 = 0; i3 < bars.size(); ++i3) {
        barPos = (BarPosition)bars.elementAt(i3);

        // Get the data set
        d = getDataSet(barPos.index);
        drawArea.setLayerColor(d.color, -65529);

        // The segment starts at the lowest offset seen so far if this one is at or below it, and
        // otherwise at the highest. These extremes are updated before the label check, so a data
        // set without a label still moves the start of the next segment.
        double segmentStart = highestOffset;
        if (barPos.offset <= lowestOffset)
            segmentStart = lowestOffset;
        lowestOffset = Math.min(lowestOffset, barPos.offset);
        highestOffset = Math.max(highestOffset, barPos.offset);
        BarDataPoint bdp = getDataLabelStyle(barPos.index, i);
        // A label color of -16777216 suppresses the data label for this segment.
        if (bdp.labelColor == -16777216)
            continue;

        // Size of the bar segment
        int labelHeight = Math.abs((int) barPos.offset - (int) segmentStart);
        int labelWidth = -1;
        // The label is drawn only when the segment spans at least minLabelSize pixels. The default
        // of -1 passes every segment.
        if (labelHeight >= minLabelSize) {
            // The segment size is passed to drawDataLabel only when minLabelSize is negative.
            // Otherwise -1 is passed.
            if (minLabelSize >= 0)
                labelHeight = -1;
            // For horizontal bars the size goes into the width argument instead of the height
            // argument.
            if (horizontal) {
                int tempPos = labelHeight;
                labelHeight = labelWidth;
                labelWidth = tempPos;
            }
            TextPos pos = bar.getLabelPositionAt(bdp.labelPosition,
                segmentStart, barPos.offset);
            drawDataLabel(barPos.index, i, barPos.value, bdp, pos.x, pos.y,
                pos.alignment, labelHeight, labelWidth);
        }
    }

    return bar;
  }

  //
  // Draw the stacked bars at a particular position
  //
  private void drawStackedBars(int k, int k2, int i, int l, int r) {
    Vector v0 = new Vector();

    DataSet d0 = getDataSet(k);

    // Running totals of the positive and negative values
    double p = 0;
    double n = 0;
    double v;

    // Positive and negative values stack separately from zero. Example: 5, -2, 3 give positive
    // totals 5 and 8 and a negative total of -2. Items of 1.7E308 are skipped.
    for (int k3 = k; k3 < k2; ++k3) {
        // Get value
        v = getItemValue(k3, i);
        if (v == 1.7E308)
            continue;

        // positive or negative ?
        double total;
        if (v < 0)
          total = (n += v);
        else
          total = (p += v);

        // Each position stores the pixel of the running total, so every segment ends where the
        // stack has reached.
        v0.add(new BarPosition(v, toYCoor(total, d0.axisIndex), k3));
    }

    if (v0.size() <= 0)
        return;

    Bar bar = layoutBars(k, i, l, r, v0);
    if (bar == null)
        return;

    // Group index used for the total label style
    int minK = getDataSet(k).groupIndex;

    // With a single group in the SIDE layout, use the data set index instead.
    if ((Chart.SIDE == layoutType) && (layerDataSets.size() == 1))
        minK = k;

    drawArea.setLayerColor(d0.color, -65529);

    // The group index is turned into -groupIndex - 2, which is -2 or lower for any group of 0 or
    // more, so it cannot equal a data set index. The positive total is also labelled when there
    // are no negatives, so a stack of zeros still gets a label.
    if (p > 0 || n == 0)
        drawBarLabel(-getDataSet(k).groupIndex - 2, -minK - 2, i, p, bar.getLabelPosition(
            toYCoor(p, d0.axisIndex)));

    if (n < 0)
        drawBarLabel(-getDataSet(k).groupIndex - 2, -minK - 2, i, n,
            bar.getLabelPosition(toYCoor(n, d0.axisIndex)));
  }

  // Draw percentage bars
  private void drawPercentBars(int k, int k2, int i, int l, int r) {
    Vector v0 = new Vector();

    DataSet d0 = getDataSet(k);

    // Without a positive total, the values are spread evenly by count
    double t = getTotal(k, k2, i);
    // When the total is not positive, t becomes minus the value count, and the bar is split evenly
    // by count.
    if (0 >= t) t = -getValueCount(k, k2, i);
    double s = 0;
    double v;
    int b = 0;

    // percentage reached at the top of the segment
    double percent;
    for (int k3 = k; k3 < k2; ++k3) {
        // Get value
        v = getItemValue(k3, i);
        if (v == 1.7E308)
            continue;

        // Count mode: 4 values reach 25, 50, 75 and 100 percent. Otherwise the absolute values
        // accumulate: 2, 3 and 5 over a total of 10 reach 20, 50 and 100 percent.
        if (t < 0) {
          b = b + 1;
          percent = 100.0 * b / (-t);
        } else if (t == 0)
          percent = 100.0;
        else
          percent = (s = s + Math.abs(v)) / t * 100.0;

        v0.add(new BarPosition(v, toYCoor(percent, d0.axisIndex), k3));
    }

    if (v0.size() <= 0)
        return;

    Bar bar = layoutBars(k, i, l, r, v0);
    if (bar == null)
        return;

    drawArea.setLayerColor(d0.color, -65529);
    drawBarLabelAt(-getDataSet(k).groupIndex - 2, i, s, bar.getLabelPosition(
      toYCoor(100.0, d0.axisIndex)));
  }

  // Draw the high/low bars at a particular position
  private void drawHighLowBars(int k, int k2, int i, int l, int r) {
    Vector v0 = new Vector();

    // ph and nh start at zero. So p names the last data set with the highest value at or above
    // zero, and n the data set with the lowest value below zero. Either stays -1 when there is no
    // such value.
    double ph = 0;
    double nh = 0;
    int p = -1, n = -1;
    double v;
    for (int k3 = k; k3 < k2; ++k3) {
        // Get value
        v = getItemValue(k3, i);
        if (v == 1.7E308)
            continue;

        // Track the highest and lowest values. The labels are anchored at
        // these bars.
        if (v >= ph) {
          p = k3;
          ph = v;
        }

        if (v < nh) {
          n = k3;
          nh = v;
        }

        v0.add(new BarPosition(v, toYCoor(v, getDataSet(k3).axisIndex), k3));
    }

    if (v0.size() <= 0)
        return;

    // Sorted by absolute value, so each segment extends the bar further from the base. The values
    // 3, 8 and 5 are added as 3, 5 and 8, giving the segments 0-3, 3-5 and 5-8.
    Collections.sort(v0);

    Bar bar = layoutBars(k, i, l, r, v0);
    if (bar == null)
        return;

    if (p >= 0) {
        drawArea.setLayerColor(getDataSet(p).color, -65529);
        drawBarLabelAt(-getDataSet(k).groupIndex - 2, i, ph, bar.getLabelPosition(
          toYCoor(ph, getDataSet(p).axisIndex)));
    }

    if (n >= 0) {
        drawArea.setLayerColor(getDataSet(n).color, -65529);
        drawBarLabelAt(-getDataSet(k).groupIndex - 2, i, nh, bar.getLabelPosition(
            toYCoor(nh, getDataSet(n).axisIndex)));
    }
  }

  BarLayer() { defaultColorKey = -2; }

  //
  // Fill pattern for a cylinder effect.
  //
  private int[] fillPattern;

  //
  // Bar gap (outer spacing)
  //
  private double barGap = 0.25;

  //
  // Bar spacing (inner spacing)
  //
  private double barSpacing = 0.2;

  //
  // Rendering style for overlapped bars
  //
  private boolean overlapOnTop = false;

  //
  // Custom bar width
  //
  private int barWidth = 0;

  //
  // Width of each bar within a group
  //
  private int secondBarWidth = 0;

  //
  // Minimum bar segment size to show a data label.
  //
  private int minLabelSize = -1;

  //
  // Minimum height for an image map box.
  //
  private int minImageMapSize = 5;

  //
  // Area maps for data points
  //
  private BarAreaMap[][] areaMaps = null;

  //
  // Default shape
  //
  private static final int[] defaultShape = new int[] {
      -500, 0, 500, 0, 500, 1000, -500, 1000
  };

  //
  // Legend icon for cylinder bars
  //
  class BarIcon2DCircle extends LegendIcon {
      // The layer being represented
      private BarLayer layer;

      // X-dimension of the icon
      private int xScale;

      // Y-dimension of the icon
      private int yScale;

      // Base color
      private int color;

      // Bar style
      private int style;

      // Constructor
      BarIcon2DCircle(BarLayer layer, int xScale, int yScale, int color, int style) {
          this.layer = layer;
          this.xScale = xScale;
          this.yScale = yScale;
          this.color = color;
          this.style = style;
      }

      //Returns the Width of the legend icon
      int getWidth() {
          return xScale;
      }

      //Returns the Height of the legend icon
      int getHeight() {
          return yScale;
      }

      // Draws the icon at the given position
      void drawIcon(DrawArea a2, int x, int y) {
          int color2 = layer.horizontal ? a2.linearLightingColor(layer.getFillPattern(yScale, 0), null,
              color, 0, y, 0, y + yScale - 1) : a2.linearLightingColor(layer.getFillPattern(xScale, 0), null,
              color, x, 0, x + xScale - 1, 0);

          int fillColor = layer.getBarFillColor(style, color2, 1.0);
          if (fillColor == -16777216)
              fillColor = color2;

          a2.rect(x, y, x + xScale - 1, y + yScale - 1, fillColor, color2);
      }
  }

  /**
   * True when exactly one of these holds: overlapping bars do not put the first on top, or the
   * layer is horizontal.
   */
  boolean isOverlapReversed() { return !overlapOnTop ^ horizontal; }

  //
  // Get the color for a bar with the given color and fill style
  //
  int getBarFillColor(int style, int c, double b) {
    // With the glass effect on 3D bars, the default style uses the bar color
    if ((Chart.hasGlassEffect(flags)) && style == -1 &&
        (offsetX != 0 || offsetY != 0))
        style = -2;

    // Style -1 gives 0xff000000. Style -2 gives color c with its brightness adjusted by b. Any
    // other style is taken as a color.
    return (style == -1) ? 0xff000000 : ((style == -2) ?
        drawArea.adjustBrightness(c, b) : drawArea.getARGBColor(style));
  }

  //
  // Get the bar shape for a particular dataset and data item, looked up in
  // order of decreasing specificity.
  //
  private int[] getBarShape(int k, int i) {
    // Get the dataset group for finding bar shapes
    int group = (layoutType == Chart.SIDE) ? k :
        getDataSet(k).groupIndex;

    // Take care of the defaults case
    if (shapeMap == null)
        return defaultShape;

    // The lookup runs from most to least specific: group and item, item only, group only, then the
    // layer-wide shape.
    int[] shape = null;

    // method 1 - by both dataset group and data item
    shape = (int[]) shapeMap.get(shapeKey(group, i));

    // method 2 - by data item only
    if (shape == null)
      shape = (int[]) shapeMap.get(shapeKey(-1, i));

    // method 3 - by dataset group only
    if (shape == null)
      shape = (int[]) shapeMap.get(shapeKey(group, -1));

    // method 4 - default for all dataset and data items
    if (shape == null)
      shape = (int[]) shapeMap.get(shapeKey(-1, -1));

    // Default shape if no shape is set
    if (shape == null)
        shape = defaultShape;

    return shape;
  }

  //
  // Checks if a shape denotes a cylinder: no points, or a short array starting
  // with 0
  //
  static boolean isSolidShape(int[] shapePoints) {
    // A shape counts as solid when it is null, empty, or shorter than 6 entries with 0 as its
    // first entry. Arrays of 6 or more are polygons.
    return (shapePoints == null) || (shapePoints.length <= 0) || ((shapePoints.length < 6) && (shapePoints[0] == 0));
  }

  // Compute a Key for the shapeMap
  private int shapeKey(int k, int i) { return (k << 20) | (i & 0xFFFFF); }

  //
  // Custom bar shapes keyed by data set group and data item
  //
  Hashtable shapeMap = null;

  //
  // Legend icon width
  //
  private int iconWidth = -1;

  //
  // Legend icon height
  //
  private int iconHeight = -1;

  /**
   * Sets the size of the icon drawn in the legend box for this layer. A size
   * of 0 disables the icon; a negative size uses the other size, or the
   * symbol size of the legend box if both are negative.
   * @param width The width of the icon.
   * @param height The height of the icon.
   */
  public void setIconSize(int width, int height) {
    iconHeight = height;
    iconWidth = width;
  }

  /**
   * Sets the size of the icon drawn in the legend box for this layer.
   * @param width The width of the icon.
   */
  public void setIconSize(int width) { setIconSize(width, -1); }

  //
  // Create BarLayerIcon
  //
  class BarLayerIcon extends Layer.LayerIcon {
    // The layer being represented
    private BarLayer layer;

    //The dataSet used by the BarLayer
    private int index;

    //Constructor : stores the dataSet and the BarLayer it represent
    BarLayerIcon(BarLayer layer, int i) {
        super(layer.getDataSet(i));
        this.layer = layer;
        this.index = i;
    }

    // Draws the legend icon at the specified position
    void drawIcon(DrawArea drawArea2, int x, int y) {
        // A new icon is built from the layer on every draw.
        dataSet().drawLegendSymbol(drawArea2, x, y, chart.symbolStyle, 0,
            layer.createIcon(index), null, -16777216);
    }
  }

  //
  // An abstract base for a single bar.
  //
  private static abstract class Bar {
      // Adds a segment ending at the specified offset and creates its area map.
      abstract BarAreaMap createAreaMap(double offset, int dataSetColor, int style);

      // Draws the segments of the bar.
      abstract void finish(boolean setInnerGradient);

      // Gets the label coordinates when the value is the specified offset from
      // the base.
      abstract TextPos getLabelPosition(double offset);

      // Gets the label coordinates at the position specified by the specified
      // alignment and start and end offsets.
      abstract TextPos getLabelPositionAt(int alignment, double offset1, double offset2);

      // Gets the points of the bar shape
      abstract int[] getShapePoints(int start, int end, int a);

      // Caps the number of segments within a shape
      static int capSegments(int x, int y) {
          x = Math.max(x, y);
          // Example: a largest scale of 100 gives 25 segments, 20 gives 10, 6 gives 6, and 2 gives
          // 4.
          return (x >= 44) ? (x / 4) : ((x >= 10) ? 10 : Math.max(4, x));
      }

      static void drawEllipse(DrawArea a, int x, int y, int xScale,
          int yScale, boolean isVertical, int c, int bColor) {
          // Arbitrary capping of number of edges
          int edgeCount = capSegments(xScale, yScale) * 2;

          // The x and y coordinates of the ellipse
          double[] byX = new double[edgeCount];
          double[] byY = new double[edgeCount];

          for (int i1 = 0; i1 < edgeCount; ++i1) {
              double radians = 2 * Math.PI * i1 / edgeCount;
              double oX = xScale * Math.cos(radians);
              double oY = yScale * Math.sin(radians);

              // Skew the ellipse along the depth direction
              byY[i1] = y - oY - (isVertical ? 0 : oX);
              byX[i1] = x + oX + (isVertical ? oY : 0);
          }

          a.polygon(byX, byY, (c == -16777216) ? bColor : c, bColor);
      }
  }

  //
  // A Vertical bar is for drawing a single vertical bar.
  //
  private static class VBar extends Bar {
      // BarLayer
      private BarLayer layer;

      // The shape of the bar
      private int[] shapePoints;

      // Left end position of the bar
      private int left;

      // Right end position of the bar
      private int right;

      // Base value of the bar
      private double baseValue;

      // Whether baseValue is to be considered inverted
      private boolean inverted;

      // Topmost value of the bar
      private double topValue;

      // Bottommost value of the bar
      private double bottomValue;

      // Color of the topmost segment
      private int topColor;

      // Fill style of the topmost segment
      private int topStyle;

      // Counter value of the topmost segment
      private int primaryIndex;

      // Segments of the bar, as BarSegment objects
      private Vector segments = new Vector();

      // Shape building variables
      private long[] sortedKeys;
      private boolean sortDescending;
      private double lightFactor;

      // Counter to keep track of the number of elements added
      private int counter;

      // Constructor.
      VBar(BarLayer layer, int[] shapePoints, int left, int right, double baseValue, boolean inverted) {
          this.layer = layer;
          this.shapePoints = shapePoints;
          this.left = left;
          this.right = right;
          this.baseValue = baseValue;
          this.inverted = inverted;
          topValue = baseValue;
          bottomValue = baseValue;
          topColor = -1;
          topStyle = -1;
          primaryIndex = -1;
          counter = 0;
      }

      BarAreaMap createAreaMap(double offset, int dataSetColor, int style) {
          // Pixel y grows downward. An offset at or above the current top extends the top, and
          // anything else extends the bottom. Zero-length segments are not stored, but they still
          // get an area map.
          ++counter;

          // Starts at the existing top if above the existing top, or at existing bottom
          double startVOffset = offset <= topValue ? topValue : bottomValue;

          // The new start and end offsets.
          int newStart = clampTop(startVOffset);
          int newEnd = clampTop(offset);

          // Add the segment to the segment array
          if (newEnd != newStart) {
              segments.add(new BarSegment(newStart, newEnd, dataSetColor, style));
          }

          // Update top and bottom parameters
          if ((topColor == -1) || (offset < topValue) || ((offset == topValue) && !inverted)) {
              // The topmost segment owns the top face and the enlarged image map. On a tie, the
              // later segment wins unless the bar is inverted.
              topColor = dataSetColor;
              topStyle = style;
              primaryIndex = counter;
          }

          if (offset <= topValue) {
              topValue = offset;
          } else {
              bottomValue = offset;
          }

          return new BarAreaMap(this, newStart, newEnd, counter);
      }

      void finish(boolean setInnerBarGradient) {
          // Descending by start + end, so lower segments are drawn first and higher ones are
          // painted over them.
          Collections.sort(segments);
          Collections.reverse(segments);

          for(int i = 0; i < segments.size(); ++i) {
              BarSegment currentSegment = (BarSegment)segments.elementAt(i);
              drawBar(currentSegment.start, currentSegment.end, currentSegment.segmentColor,
                  currentSegment.segmentStyle, setInnerBarGradient);

              // Draw the side face of the segment when the next segment is
              // transparent
              if (i != segments.size() - 1 && ((BarSegment)segments.get(i + 1)).segmentColor == -16777216)
                  drawSideFace(Math.min(currentSegment.start, currentSegment.end),
                      currentSegment.segmentColor, currentSegment.segmentStyle);
          }

          int topVOffset = clampTop(topValue);
          clampTop(bottomValue);

          // The top face is drawn with the color and style of the topmost segment.
          drawSideFace(topVOffset, topColor, topStyle);
      }

      TextPos getLabelPosition(double offset) {
          // Alignment 8 puts the label at bottomValue for offsets beyond the base. Otherwise
          // alignment 2 puts it at the top, shifted by the 3D depth.
          return isAboveBase(offset) ? new TextPos((left + right + 1) / 2, (int)Util.round(bottomValue), 8) :
              new TextPos((left + right + 1) / 2 + layer.offsetX, (int)Util.round(topValue -
              layer.offsetY), 2);
      }

      TextPos getLabelPositionAt(int alignment, double offset1, double offset2) {
          if (alignment < 0)
              alignment = 8;

          // Segments lying on the side of the base with larger pixel y, or at the base of an
          // inverted bar, get their alignment flipped.
          if ((offset1 > baseValue) || (offset2 > baseValue) || ((offset1 == baseValue) && (offset2 == baseValue) && inverted)) {
              alignment = Align.flipVertical(alignment);
          }

          int xCoor = left + DrawArea.alignX(right - left + 1, alignment);
          int min = (int)Math.round(Math.min(offset1, offset2));
          int yCoor = min + DrawArea.alignY((int)Math.round(Math.max(offset1, offset2)) - min + 1, alignment);

          return new TextPos(xCoor, yCoor, alignment);
      }

      int[] getShapePoints(int start, int end, int a) {
          int yBase = layer.offsetY / 2;
          boolean isTopBar = (a == primaryIndex);

          if ((layer.offsetX == 0) && (layer.offsetY == 0)) {
              // Enlarge a small topmost segment to the minimum image map size
              if (isTopBar && (end - start < layer.minImageMapSize)) {
                  // A small topmost segment grows to minImageMapSize. With start 100, end 102 and
                  // size 5, start becomes 98.
                  if (inverted)
                      end = start + layer.minImageMapSize + 1;
                  else
                      start = end - layer.minImageMapSize + 1;
              }

              return new int[] {
                  left, start, right, end
              };
          }

          if ((shapePoints != null) && (shapePoints.length >= 6)) {
              // Calculate the cross product of all edges to determine if the
              // shape is clockwise or counter clockwise.
              int crossProduct = 0;

              int pCount = shapePoints.length / 2;

              int previousX = shapePoints[shapePoints.length - 2];
              int previousY = shapePoints[shapePoints.length - 1];

              int minDiff = Integer.MAX_VALUE;
              int maxDiff = Integer.MIN_VALUE + 1;

              int leftPointIndex = -1;
              int rightPointIndex = -1;

              for(int u = 0; u < pCount; ++u) {
                  int currentX = shapePoints[u * 2];
                  int currentY = shapePoints[u * 2 + 1];

                  // The sum of cross products (shoelace rule) gives the winding: a negative sum
                  // makes the shape clockwise in these coordinates.
                  crossProduct += previousX * currentY - previousY * currentX;

                  previousX = currentX;
                  previousY = currentY;

                  // Find the left and right most points
                  int diff = scaleX(currentX, currentY);
                  if (diff < minDiff) {
                      minDiff = diff;
                      leftPointIndex = u;
                  }

                  if (diff > maxDiff) {
                      maxDiff = diff;
                      rightPointIndex = u;
                  }
              }

              boolean isReversed = (crossProduct < 0);

              // Number of edges from the start point to the other extreme point
              int edgesToOtherExtreme = ((rightPointIndex - leftPointIndex) + pCount) % pCount;
              // The edges are counted along the walking direction.
              if (isReversed)
                  edgesToOtherExtreme = pCount - edgesToOtherExtreme;

              int startPoint = isReversed ? rightPointIndex : leftPointIndex;

              // Populate the output array with the side points and the top and bottom.
              int[] myPoints;
              if (isTopBar) {
                  myPoints = new int[pCount * 2 + 4];

                  for(int u = 0; u <= (pCount + 1); ++u) {
                      // Points up to edgesToOtherExtreme sit at the end offset and the rest at
                      // the start offset. The top bar thus gets a closed outline of pCount + 2
                      // points, including the cap.
                      int index = ((startPoint + u - ((u > edgesToOtherExtreme) ? 1 : 0)) % pCount) * 2;

                      int currentX = shapePoints[index];
                      int currentY = shapePoints[index + 1];

                      int myX = scaleX(currentX, currentY);
                      int myY = scaleY(currentX, currentY);

                      myPoints[u * 2] = myX;
                      myPoints[u * 2 + 1] = ((u > edgesToOtherExtreme) ? start : end) - myY;
                  }
              } else {
                  // Other segments get only the visible side band: the front points at start,
                  // mirrored back at end.
                  myPoints = new int[(edgesToOtherExtreme + 1) * 4];

                  for(int u = 0; u <= edgesToOtherExtreme; ++u) {
                      int index = ((startPoint + u) % pCount) * 2;

                      int currentX = shapePoints[index];
                      int currentY = shapePoints[index + 1];

                      int myX = scaleX(currentX, currentY);
                      int myY = scaleY(currentX, currentY);
                      myPoints[u * 2] = myX;
                      myPoints[u * 2 + 1] = start - myY;

                      myPoints[myPoints.length - u * 2 - 2] = myX;
                      myPoints[myPoints.length - u * 2 - 1] = end - myY;
                  }
              }

              return myPoints;
          }

          int width = (right - left) / 2;
          int ellipseX = left + width + yBase;
          int ellipseY = start - yBase;
          int totalHeight = end - start;

          // Between 1 and 12 edges, about one for every two pixels of the larger radius.
          int edgeCount = Util.clamp(1, Math.max(width, yBase) / 2, 12);
          int[] array = new int[(edgeCount + 1) * 4];

          double initialAngle = Math.atan2(yBase, width);

          for(int u = 0; u <= edgeCount; ++u) {
              double radians = initialAngle - Math.PI * u / edgeCount;
              int myX = (int)Math.round(width * Math.cos(radians));
              int myY = (int)Math.round(yBase * Math.sin(radians));

              array[u * 2] = ellipseX + myX + myY;

              if (isTopBar)
                  array[edgeCount * 2 - u * 2 + 1] = ellipseY + myY;
              else
                  array[u * 2 + 1] = ellipseY - myY;

              array[array.length - u * 2 - 2] = array[u * 2];
              array[array.length - u * 2 - 1] =  ellipseY - myY + totalHeight;
          }

          return array;
      }

      // The x coordinate based on the 3D depth and clipping rectangle
      private int scaleX(int x, int y) {
        // Shape x from -500 to 500 maps onto left to right, and shape y from 0 to 1000 adds up to
        // offsetX of depth. With left 100 and right 130, x = 500 gives 130 and x = -500 gives 100.
        return left + ((right - left) * (x + 500) + layer.offsetX * y + 500) / 1000;
      }

      // The y coordinate based on the 3D depth and clipping rectangle
      private int scaleY(int x, int y) {
        // Depth rise, rounded. With offsetY 8, y = 1000 gives 8.
        return (layer.offsetY * y + 500) / 1000;
      }

      private void drawEllipseSegment(int x, int y, int xScale, int yScale, int h, int c0, int bColor) {
          DrawArea a = layer.drawArea;

          // Arbitrary capping of number of edges
          int edgeCount = Bar.capSegments(xScale, yScale);

          // The x and y coordinates of the ellipse
          double[] bX = new double[(edgeCount + 1) * 2];
          double[] bY = new double[(edgeCount + 1) * 2];

          double initialAngle = Math.atan2(yScale, xScale);

          for(int u = 0; u <= edgeCount; ++u) {
              double radians = initialAngle - Math.PI * u / edgeCount;
              double oX = xScale * Math.cos(radians);
              double oY = yScale * Math.sin(radians);

              bY[u] = y - oY;
              bX[u] = x + oX + oY;
              bX[bX.length - u - 1] = bX[u];
              bY[bY.length - u - 1] = bY[u] + h;
          }

          // Solid shapes get the cylinder lighting across the ellipse width, and other shapes a
          // flat fill.
          if (isSolidShape(shapePoints)) {
              // Cylinder shading
              int x0 = (int)Math.ceil(Math.min(bX[0], bX[edgeCount]));
              int x1 = (int)Math.floor(Math.max(bX[0], bX[edgeCount]));

              int cylinderColor = a.linearLightingColor(layer.getFillPattern(xScale, yScale), null, bColor, x0, 0, x1, 0);
              a.polygon(bX, bY, cylinderColor, cylinderColor);
          } else {
              // Plain fill
              a.polygon(bX, bY, bColor, bColor);
          }

          if ((c0 == -16777216) || (c0 == bColor))
              return;

          // Outline the visible edge
          int u2 = (h > 0) ? edgeCount : (bX.length - 1);
          // The outline starts at the arc on the side given by the sign of h.
          for (int u1 = 0; u1 <= edgeCount + 1; ++u1) {
              int prev = u2;
              u2 = (u2 + 1) % bX.length;
              a.drawLine(bX[prev], bY[prev], bX[u2], bY[u2], c0, 1);
          }
      }

      // Fills a segment of the bar
      private void drawBar(int start, int end, int c, int style, boolean setInnerBarGradient) {
          DrawArea a = layer.drawArea;
          int offsetX = layer.offsetX;
          int offsetY = layer.offsetY;
          int myFlags = layer.flags;

          // There are three configurations - rectangular bars (offsetX = 0 and offsetY = 0),
          // "ellipse" bars or polygon style bars.
          a.setLayerColor(c, -65529);

          int originalColor = c;

          // Flat bars are drawn as rectangles, 3D bars without a polygon as ellipse segments, and
          // everything else as one face per polygon edge.
          if ((offsetX == 0) && (offsetY == 0)) {
              // Regular bars
              if (isSolidShape(shapePoints)) {
                  int cylinderColor = a.linearLightingColor(layer.getFillPattern((right - left) / 2, 0), null, c, left, 0, right, 0);
                  int c2 = layer.getBarFillColor(style, cylinderColor, 1.0);
                  a.rect(left, end, right, start, (c2 == -16777216) ? cylinderColor : c2, cylinderColor);
              } else {
                  // Glass color if the glass effect is enabled
                  if (Chart.hasGlassEffect(myFlags)) {
                      int glassColor = colorAt(originalColor, 1, start, end);
                      int c2 = layer.getBarFillColor(style, glassColor, 0.75);

                      a.rect(left, end, right, start, (c2 == -16777216) ? glassColor : c2, glassColor);
                  } else {
                      // Use gradient style
                      int c2 = layer.getBarFillColor(style, originalColor, 0.75);
                      if ((c2 != -16777216) || ((Math.abs(myFlags) & 0x1000) == 0))
                          a.rect(left, end, right, start, (c2 == -16777216) ? originalColor : c2, originalColor, myFlags);
                      else {
                          // Unit steps that widen the rectangle by one pixel. With the inner
                          // gradient set, the left and right sides are not widened.
                          int w = ((right - left) >= 0) ? 1 : -1;
                          int h = ((end - start) >= 0) ? 1 : -1;

                          a.rect(setInnerBarGradient && (w >= 0) ? left : left - w, end + h, setInnerBarGradient && (w <= 0) ?
                              right : right + w, start - h, c2, originalColor, myFlags);
                      }
                  }
              }
          } else if ((shapePoints == null) || (shapePoints.length < 6)) {
              // Ellipses
              int width = (right - left) / 2;
              int yBase = offsetY / 2;
              drawEllipseSegment(left + width + yBase, end - yBase, width, yBase, start - end,
                  layer.getBarFillColor(style, c, isSolidShape(shapePoints) ? 1 : 0.75), c);
          } else {
              // Polygon custom shapes. Calculate the sort keys if not already done, and use the sort key to
              // sort and output the polygon.
              //
              if (sortedKeys == null) {
                  // We encode y, x and sequence number into a single 64-bit sort key for fast sorting

                  // Calculate the cross product of all edges to determine if the shape is clockwise or
                  // counter clockwise.
                  int crossProduct = 0;

                  sortedKeys = new long[shapePoints.length / 2];

                  // The lower the y coordinate, the larger the key.
                  for(int u = 0; u < shapePoints.length; u += 2) {
                      int previousX = shapePoints[(u + shapePoints.length - 2) % shapePoints.length];
                      int previousY = shapePoints[(u + shapePoints.length - 1) % shapePoints.length];
                      int currentX = shapePoints[u];
                      int currentY = shapePoints[u + 1];

                      // The sort key packs three fields. The upper bits hold 65536 minus the
                      // edge's mid y, so edges with a lower y get larger keys. Next comes the mid
                      // x, negated when offsetX is negative. The low 16 bits hold the array index
                      // u of the edge's end point. Example: an edge from (500, 0) to (500, 1000)
                      // at u = 4 gives ((65536 - 500) << 16) + 500, shifted 16 bits, plus 4. The
                      // index only survives the mask below while u is under 65536.
                      sortedKeys[u / 2] = ((65536L - (currentY + previousY) / 2) << 16) + (currentX + previousX) / 2 * ((offsetX >= 0) ? 1 : -1);
                      sortedKeys[u / 2] = (sortedKeys[u / 2] << 16) + u;
                      crossProduct += previousX * currentY - previousY * currentX;
                  }

                  Arrays.sort(sortedKeys);

                  // Drop the y and x fields, keeping only the array index, so sortedKeys becomes
                  // the drawing order of the edges. It is computed once per bar and reused for
                  // every segment.
                  for(int u = 0; u < sortedKeys.length; ++u)
                      sortedKeys[u] &= 0xFFFF;

                  sortDescending = (crossProduct < 0);
                  // The factor makes an edge running in +x with no y change get an intensity of
                  // exactly 1 when the shape is counter-clockwise. Its term is offsetY / sqrt(8 *
                  // (offsetX^2 + offsetY^2)), which the factor cancels.
                  lightFactor = 1.0 / (0.75 + offsetY / Math.sqrt(8.0 * (offsetX * offsetX + offsetY * offsetY)));
              }

              // Draw each elements in order. If the rectangle for the element is not empty, draw it.
              for(int u = 0; u < sortedKeys.length; ++u) {
                  int index = (int)sortedKeys[u];

                  int previousX = shapePoints[(index + shapePoints.length - 2) % shapePoints.length];
                  int previousY = shapePoints[(index + shapePoints.length - 1) % shapePoints.length];
                  int currentX = shapePoints[index];
                  int currentY = shapePoints[index + 1];

                  int previousMyX = scaleX(previousX, previousY);
                  int currentMyX = scaleX(currentX, currentY);
                  // An edge with no horizontal extent after scaling covers no area, so there is
                  // nothing to fill.
                  if (previousMyX == currentMyX)
                      continue;

                  // Skip edges that face away from the viewer. Going left to right is front-facing
                  // for one winding and back-facing for the other, hence the XOR with
                  // sortDescending.
                  if ((currentMyX <= previousMyX) ^ sortDescending)
                      continue;

                  double dx = (currentX - previousX) / 1000.0;
                  double dy = (currentY - previousY) / 1000.0;
                  // Edges facing along the depth direction are brighter.
                  double lightIntensity = lightFactor * (0.75 + (dx * offsetY - dy * offsetX) * (sortDescending ? -1 : 1) /
                      Math.sqrt(8.0 * (dx * dx + dy * dy) * (offsetX * offsetX + offsetY * offsetY)));

                  // The vertical offsets of the two corners of the edge
                  int previousMyY = scaleY(previousX, previousY);
                  int currentMyY = scaleY(currentX, currentY);

                  int top = Math.min(end, start);
                  int bottom = Math.max(end, start);
                  int newColor;
                  if (Chart.hasGlassEffect(myFlags))
                      newColor = colorAt(originalColor, lightIntensity, top - previousMyY, bottom - previousMyY);
                  else
                      newColor = a.adjustBrightness(originalColor, lightIntensity);

                  int c1 = layer.getBarFillColor(style, newColor, 0.75);
                  // Edges with no change in y are front faces drawn as rectangles. All others are
                  // sloped faces with their borders drawn.
                  if (previousY == currentY)
                      a.rect(previousMyX, top - previousMyY - ((c1 == -16777216) ? 1 : 0), currentMyX, bottom - previousMyY, c1, newColor,
                          Chart.hasGlassEffect(myFlags) ? 0 : myFlags);
                  else {
                      a.drawSlope(previousMyX, top - previousMyY, previousMyX, bottom - previousMyY - 1, currentMyX - previousMyX,
                          currentMyY - previousMyY, newColor, newColor, true);

                      // Draw the border lines
                      a.line(previousMyX, start - previousMyY, previousMyX, end - previousMyY, c1);
                      a.line(currentMyX, start - currentMyY, currentMyX, end - currentMyY, c1);
                      a.line(previousMyX, bottom - previousMyY, currentMyX, bottom - currentMyY, c1);
                  }
              }
          }
      }

      // The side face is the top or bottom surface of a 3D bar.
      private void drawSideFace(int pos, int color, int style) {
          DrawArea a = layer.drawArea;
          int offsetX = layer.offsetX;
          int offsetY = layer.offsetY;
          int flags1 = layer.flags;

          // The side face is only displayed for 3D bars
          if ((offsetX == 0) && (offsetY == 0))
              return;

          if ((shapePoints != null) && (shapePoints.length >= 6)) {
              // Custom shapes
              int[] bX = new int[shapePoints.length / 2];
              int[] bY = new int[bX.length];
              for(int u = 0; u < bX.length; ++u) {
                  int pX = shapePoints[u * 2];
                  int pY = shapePoints[u * 2 + 1];
                  bX[u] = scaleX(pX, pY);
                  bY[u] = pos - scaleY(pX, pY);
              }

              int newColor;

              if (Chart.hasGlassEffect(flags1))
                  newColor = colorAt(color, -0.85, pos - offsetY, pos);
              else
                  newColor = a.adjustBrightness(color, (Math.abs(flags1) >> 16 >> 2 & 3) == 2 ? 1.6 : 0.85);

              a.polygon(bX, bY, layer.getBarFillColor(style, newColor, 0.75), newColor);
              return;
          }

          // Calculate the effective depths
          int xScale = (right - left) / 2;
          int yScale = offsetY / 2;

          int t = a.adjustBrightness(color, 0.85);
          int t1 = layer.getBarFillColor(style, t, isSolidShape(shapePoints) ? 1 : 0.75);

          drawEllipse(a, left + xScale + yScale, pos - yScale, xScale, yScale, true, t1, t);
      }

      private int colorAt(int originalColor, double lightIntensity, int top, int bottom) {
          return layer.barColor(originalColor, lightIntensity, 0, Math.min(top, bottom), 0, Math.max(top, bottom));
      }

      private boolean isAboveBase(double offset) {
          return (offset > baseValue) || ((offset == baseValue) && inverted);
      }

      private int clampTop(double offset) {
          // Offsets are clamped to just outside the drawing height plus the depth, so the later
          // int arithmetic stays small.
          return Util.clamp(-1, (int)Util.round(offset), layer.drawArea.getHeight() + layer.offsetY + 1);
      }
  }

  //
  // An horizontal bar is for drawing a single horizontal bar.
  //
  private static class HBar extends Bar {
      // BarLayer
      private BarLayer layer;

      // The shape of the bar
      private int[] shapePoints;

      // The top y coordinate of the bar
      private int top;

      // The bottom y coordinate of the bar
      private int bottom;

      // The base value of the bar
      private double baseValue;

      // Whether baseValue is to be considered inverted
      private boolean inverted;

      // Rightmost value of the bar
      private double rightValue;

      // Leftmost value of the bar
      private double leftValue;

      // Color of the rightmost segment
      private int rightColor;

      // Fill style of the rightmost segment
      private int rightStyle;

      // Counter value of the rightmost segment
      private int primaryIndex;

      // Segments of the bar, as BarSegment objects
      private Vector segments = new Vector();

      // Shape building variables
      private long[] sortedKeys;
      private boolean sortDescending;
      private double lightFactor;

      // Counter to keep track of the number of elements added
      private int counter;

      // Constructor.
      HBar(BarLayer layer, int[] shapePoints, int top, int bottom, double baseValue, boolean inverted) {
          this.layer = layer;
          this.shapePoints = shapePoints;
          this.top = top;
          this.bottom = bottom;
          this.baseValue = baseValue;
          this.inverted = inverted;
          leftValue = baseValue;
          rightValue = baseValue;
          rightColor = -1;
          rightStyle = -1;
          primaryIndex = -1;
          counter = 0;
      }

      BarAreaMap createAreaMap(double offset, int dataSetColor, int style) {
          ++counter;

          // Starts at the existing right if above the existing right, or at existing left
          double startHOffset = (offset >= rightValue) ? rightValue : leftValue;

          // The new start and end offsets.
          int newStart = clampX(startHOffset);
          int newEnd = clampX(offset);

          // Add the segment to the segment array
          if (newEnd != newStart) {
              segments.add(new BarSegment(newStart, newEnd, dataSetColor, style));
          }

          // Update right and left parameters
          if ((rightColor == -1) || (offset > rightValue) || ((offset == rightValue) && inverted)) {
              // Unlike the vertical bar, a tie goes to the later segment only when the bar is
              // inverted.
              rightColor = dataSetColor;
              rightStyle = style;
              primaryIndex = counter;
          }

          // Larger x is further right. An offset at or beyond the right end extends it, and
          // anything else extends the left end.
          if (offset >= rightValue) {
              rightValue = offset;
          } else {
              leftValue = offset;
          }

          // The start and end order does not matter here, because BarAreaMap stores the smaller
          // one as its start.
          return new BarAreaMap(this, newEnd, newStart, counter);

      }

      void finish(boolean setInnerBarGradient) {
          // Ascending by start + end, so segments further right are drawn later and cover those on
          // the left.
          Collections.sort(segments);
          for(int i = 0; i < segments.size(); ++i) {
              BarSegment currentSegment = (BarSegment)segments.elementAt(i);
              drawBar(currentSegment.start, currentSegment.end, currentSegment.segmentColor,
                  currentSegment.segmentStyle, setInnerBarGradient);

              // Draw the side face of the segment when the next segment is
              // transparent
              if (i != segments.size() - 1 && ((BarSegment)segments.get(i + 1)).segmentColor == -16777216)
                  drawSideFace(Math.max(currentSegment.start, currentSegment.end),
                      currentSegment.segmentColor, currentSegment.segmentStyle);
          }

          clampX(leftValue);
          int rightHOffset = clampX(rightValue);

          drawSideFace(rightHOffset, rightColor, rightStyle);
      }

      // The side face is the right or left surface of a 3D bar.
      private void drawSideFace(int pos, int color, int style) {
          DrawArea a = layer.drawArea;
          int offsetX = layer.offsetX;
          int offsetY = layer.offsetY;
          int flags1 = layer.flags;

          // The side face is only displayed for 3D bars
          if ((offsetX == 0) && (offsetY == 0))
              return;

          if ((shapePoints != null) && (shapePoints.length >= 6)) {
              // Custom shapes
              int[] bX = new int[shapePoints.length / 2];
              int[] bY = new int[bX.length];
              for(int u = 0; u < bX.length; ++u) {
                  int pX = shapePoints[u * 2];
                  int pY = shapePoints[u * 2 + 1];
                  bX[u] = pos + scaleX(pX, pY);
                  bY[u] = scaleY(pX, pY);
              }

              int newColor;

              if (Chart.hasGlassEffect(flags1))
                  newColor = colorAt(color, -0.75, pos + offsetX, pos);
              else
                  newColor = a.adjustBrightness(color, 0.75);

              a.polygon(bX, bY, layer.getBarFillColor(style, newColor, 0.75), newColor);
              return;
          }

          // Calculate the effective depths
          int xScale = offsetX / 2;
          int yScale = (bottom - top) / 2;

          int t = a.adjustBrightness(color, 0.75);
          int t1 = layer.getBarFillColor(style, t, isSolidShape(shapePoints) ? 1 : 0.75);

          drawEllipse(a, pos + xScale, bottom - yScale - xScale, xScale, yScale, false, t1, t);
      }

      private int colorAt(int originalColor, double lightIntensity, int left, int right) {
          return layer.barColor(originalColor, lightIntensity, Math.max(left, right), 0, Math.min(left, right), 0);
      }

      TextPos getLabelPosition(double offset) {
          return isAboveBase(offset) ? new TextPos((int)Util.round(rightValue + layer.offsetX), (top + bottom) / 2 -
              layer.offsetY, 4) : new TextPos((int)Util.round(leftValue), (top + bottom) / 2, 6);
      }

      TextPos getLabelPositionAt(int alignment, double offset1, double offset2) {
          if (alignment < 0)
              alignment = 6;

          // Segments left of the base, or at the base when not inverted, get their alignment
          // flipped.
          if ((offset1 < baseValue) || (offset2 < baseValue) || ((offset1 == baseValue) && (offset2 == baseValue) && !inverted)) {
              alignment = Align.flipHorizontal(alignment);
          }

          int yCoor = top + DrawArea.alignY(bottom - top + 1, alignment);
          int min = (int)Math.round(Math.min(offset1, offset2));
          int xCoor = min + DrawArea.alignX((int)Math.round(Math.max(offset1, offset2)) - min + 1, alignment);

          return new TextPos(xCoor, yCoor, alignment);
      }

      int[] getShapePoints(int start, int end, int a) {
          boolean isTopBar = (a == primaryIndex);

          if ((layer.offsetX == 0) && (layer.offsetY == 0)) {
              // Enlarge a small rightmost segment to the minimum image map size
              if (isTopBar && (end - start < layer.minImageMapSize)) {
                  if (inverted)
                      end = start + layer.minImageMapSize + 1;
                  else
                      start = end - layer.minImageMapSize + 1;
              }

              return new int[] {
                  start, top, end, bottom
              };
          }

          if ((shapePoints != null) && (shapePoints.length >= 6)) {
              // Calculate the cross product of all edges to determine if the
              // shape is clockwise or counter clockwise.
              int crossProduct = 0;

              int pCount = shapePoints.length / 2;

              int previousX = shapePoints[shapePoints.length - 2];
              int previousY = shapePoints[shapePoints.length - 1];

              int minDiff = Integer.MAX_VALUE;
              int maxDiff = Integer.MIN_VALUE + 1;

              int topPointIndex = -1;
              int bottomPointIndex = -1;

              for(int u = 0; u < pCount; ++u) {
                  int currentX = shapePoints[u * 2];
                  int currentY = shapePoints[u * 2 + 1];

                  crossProduct += previousX * currentY - previousY * currentX;

                  previousX = currentX;
                  previousY = currentY;

                  // Find the top and bottom most points
                  int diff = scaleY(currentX, currentY);
                  if (diff < minDiff) {
                      minDiff = diff;
                      topPointIndex = u;
                  }

                  if (diff > maxDiff) {
                      maxDiff = diff;
                      bottomPointIndex = u;
                  }
              }

              boolean isReversed = (crossProduct < 0);

              // Number of edges from the start point to the other extreme point
              int edgesToOtherExtreme = ((bottomPointIndex - topPointIndex) + pCount) % pCount;
              if (isReversed)
                  edgesToOtherExtreme = pCount - edgesToOtherExtreme;

              int startPoint = isReversed ? bottomPointIndex : topPointIndex;

              // Populate the output array with the side points and the top and bottom.
              int[] myPoints;
              if (isTopBar) {
                  myPoints = new int[pCount * 2 + 4];

                  for(int u = 0; u <= (pCount + 1); ++u) {
                      int index = ((startPoint + u - ((u > edgesToOtherExtreme) ? 1 : 0)) % pCount) * 2;

                      int currentX = shapePoints[index];
                      int currentY = shapePoints[index + 1];

                      int myX = scaleX(currentX, currentY);
                      int myY = scaleY(currentX, currentY);

                      myPoints[u * 2 + 1] = myY;
                      myPoints[u * 2] = ((u > edgesToOtherExtreme) ? end : start) + myX;
                  }
              } else {
                  myPoints = new int[(edgesToOtherExtreme + 1) * 4];

                  for(int u = 0; u <= edgesToOtherExtreme; ++u) {
                      int index = ((startPoint + u) % pCount) * 2;

                      int currentX = shapePoints[index];
                      int currentY = shapePoints[index + 1];

                      int myX = scaleX(currentX, currentY);
                      int myY = scaleY(currentX, currentY);
                      myPoints[u * 2 + 1] = myY;
                      myPoints[u * 2] = start + myX;

                      myPoints[myPoints.length - u * 2 - 1] = myY;
                      myPoints[myPoints.length - u * 2 - 2] = end + myX;
                  }
              }

              return myPoints;
          }

          int xBase = layer.offsetX / 2;
          int height = (bottom - top) / 2;
          int ellipseX = start + xBase;
          int ellipseY = bottom - xBase - height;
          int totalWidth = end - start;

          int edgeCount = Util.clamp(1, Math.max(xBase, height) / 2, 12);
          int[] array = new int[(edgeCount + 1) * 4];

          double initialAngle = Math.atan2(height, xBase);

          for(int u = 0; u <= edgeCount; ++u) {
              double radians = initialAngle + Math.PI * u / edgeCount;
              int myX = (int)Math.round(xBase * Math.cos(radians));
              int myY = (int)Math.round(height * Math.sin(radians));

              array[u * 2 + 1] = ellipseY - myY - myX;

              if (isTopBar)
                  array[edgeCount * 2 - u * 2] = ellipseX - myX + totalWidth;
              else
                  array[u * 2] = ellipseX + myX + totalWidth;

              array[array.length - u * 2 - 2] = ellipseX + myX;
              array[array.length - u * 2 - 1] = array[u * 2 + 1];
          }

          return array;
      }

      // The x coordinate based on the 3D depth and clipping rectangle
      private int scaleX(int x, int y) {
        // Depth only. With offsetX 10, x = 500 gives 10 and x = -500 gives 0.
        return (layer.offsetX * (x + 500) + 500) / 1000;
      }

      // The y coordinate based on the 3D depth and clipping rectangle
      private int scaleY(int x, int y) {
        // Shape y from 0 to 1000 maps from bottom to top, and x adds the depth rise. With top 50,
        // bottom 80, offsetY 0 and y = 1000, the result is 50.
        return bottom - ((bottom - top) * y + layer.offsetY * (x + 500) + 500) / 1000;
      }

      private void drawEllipseSegment(int x, int y, int xScale, int yScale, int w, int c0, int bColor) {
          DrawArea a = layer.drawArea;

          // Arbitrary capping of number of edges
          int edgeCount = Bar.capSegments(xScale, yScale);

          // The x and y coordinates of the ellipse
          double[] bX = new double[(edgeCount + 1) * 2];
          double[] bY = new double[(edgeCount + 1) * 2];

          double initialAngle = Math.atan2(yScale, xScale);

          for(int u = 0; u <= edgeCount; ++u) {
              double radians = initialAngle + Math.PI * u / edgeCount;
              double oX = xScale * Math.cos(radians);
              double oY = yScale * Math.sin(radians);

              bY[u] = y - oY - oX;
              bX[u] = x + oX;
              bX[bX.length - u - 1] = bX[u] + w;
              bY[bY.length - u - 1] = bY[u];
          }

          if (isSolidShape(shapePoints)) {
              // Cylinder shading
              int y0 = (int)Math.floor(Math.min(bY[0], bY[edgeCount]));
              int y1 = (int)Math.ceil(Math.max(bY[0], bY[edgeCount]));

              int cylinderColor = a.linearLightingColor(layer.getFillPattern(yScale, xScale), null, bColor, 0, y1, 0, y0);
              a.polygon(bX, bY, cylinderColor, cylinderColor);
          } else {
              // Plain fill
              a.polygon(bX, bY, bColor, bColor);
          }

          if ((c0 == -16777216) || (c0 == bColor))
              return;

          // Outline the visible edge
          int u2 = (w > 0) ? (bX.length - 1) : edgeCount;
          for (int u1 = 0; u1 <= edgeCount + 1; ++u1) {
              int prev = u2;
              u2 = (u2 + 1) % bX.length;
              a.drawLine(bX[prev], bY[prev], bX[u2], bY[u2], c0, 1);
          }
      }

      // Fills a segment of the bar
      private void drawBar(int start, int end, int c, int style, boolean setInnerBarGradient) {
          DrawArea a = layer.drawArea;
          int offsetX = layer.offsetX;
          int offsetY = layer.offsetY;
          int myFlags = layer.flags;

          // There are three configurations - rectangular bars (offsetX = 0 and offsetY = 0),
          // "ellipse" bars or polygon style bars.
          a.setLayerColor(c, -65529);

          int originalColor = c;

          if ((offsetX == 0) && (offsetY == 0)) {
              // Regular bars
              if (isSolidShape(shapePoints)) {
                  int cylinderColor = a.linearLightingColor(layer.getFillPattern((bottom - top) / 2, 0), null, c, 0, top, 0, bottom);
                  int c2 = layer.getBarFillColor(style, cylinderColor, 1.0);
                  a.rect(end, top, start, bottom, (c2 == -16777216) ? cylinderColor : c2, cylinderColor);
              } else {
                  // Glass color if the glass effect is enabled
                  if (Chart.hasGlassEffect(myFlags)) {
                      int glassColor = colorAt(originalColor, 1, start, end);
                      int c2 = layer.getBarFillColor(style, glassColor, 0.75);
                      a.rect(end, top, start, bottom, (c2 == -16777216) ? glassColor : c2, glassColor);
                  } else {
                      // Use gradient style
                      int c2 = layer.getBarFillColor(style, originalColor, 0.75);
                      if ((c2 != -16777216) || ((Math.abs(myFlags) & 0x1000) == 0))
                          a.rect(start, top, end, bottom, (c2 == -16777216) ? originalColor : c2, originalColor,
                              myFlags);
                      else {
                          int w = ((end - start) >= 0) ? 1 : -1;
                          int h = ((bottom - top) >= 0) ? 1 : -1;

                          a.rect(start - w, setInnerBarGradient && (h <= 0) ? top : top - h, end + w,
                              setInnerBarGradient && (h >= 0) ? bottom : bottom + h, c2, originalColor, myFlags);
                      }
                  }
              }
          } else if ((shapePoints == null) || (shapePoints.length < 6)) {
              // Ellipses
              int width = offsetX / 2;
              int height = (bottom - top) / 2;
              drawEllipseSegment(end + width, bottom - width - height, width, height, start - end,
                  layer.getBarFillColor(style, c, isSolidShape(shapePoints) ? 1 : 0.75), c);
          } else {
              // Custom shapes. Calculate the sort keys if not already done, and use the sort key to
              // sort and output the polygon.
              //
              if (sortedKeys == null) {
                  // We encode x, y and sequence number into a single 64-bit sort key for fast sorting

                  // Calculate the cross product of all edges to determine if the shape is clockwise or
                  // counter clockwise.
                  int crossProduct = 0;

                  sortedKeys = new long[shapePoints.length / 2];

                  // The lower the x coordinate, the larger the key.
                  for(int u = 0; u < shapePoints.length; u += 2) {
                      int previousX = shapePoints[(u + shapePoints.length - 2) % shapePoints.length];
                      int previousY = shapePoints[(u + shapePoints.length - 1) % shapePoints.length];
                      int currentX = shapePoints[u];
                      int currentY = shapePoints[u + 1];

                      // Same key layout as the vertical bar, but the fields are swapped. The upper
                      // bits hold 65536 minus the mid x, so edges further left sort later. The
                      // middle field holds the mid y, negated when offsetY is zero or more. The
                      // low 16 bits hold the array index.
                      sortedKeys[u / 2] = ((65536L - (currentX + previousX) / 2) << 16) + (currentY + previousY) / 2 * ((offsetY >= 0) ? -1 : 1);
                      sortedKeys[u / 2] = (sortedKeys[u / 2] << 16) + u;
                      crossProduct += previousX * currentY - previousY * currentX;
                  }

                  Arrays.sort(sortedKeys);

                  for(int u = 0; u < sortedKeys.length; ++u)
                      sortedKeys[u] &= 0xFFFF;

                  sortDescending = (crossProduct < 0);
                  lightFactor = 1.0 / (0.75 + offsetX / Math.sqrt(8.0 * (offsetX * offsetX + offsetY * offsetY)));
              }

              // Draw each elements in order. If the rectangle for the element is not empty, draw it.
              for(int u = 0; u < sortedKeys.length; ++u) {
                  int index = (int)sortedKeys[u];

                  int previousX = shapePoints[(index + shapePoints.length - 2) % shapePoints.length];
                  int previousY = shapePoints[(index + shapePoints.length - 1) % shapePoints.length];
                  int currentX = shapePoints[index];
                  int currentY = shapePoints[index + 1];

                  int previousMyY = scaleY(previousX, previousY);
                  int currentMyY = scaleY(currentX, currentY);
                  if (previousMyY == currentMyY)
                      continue;

                  if ((currentMyY <= previousMyY) ^ sortDescending)
                      continue;

                  double dx = (currentX - previousX) / 1000.0;
                  double dy = (currentY - previousY) / 1000.0;
                  // The intensity is at least 0.5 for edges facing away from the (dy + 0.7 dx)
                  // direction. It rises to about 1.11 for edges facing it, since that direction
                  // has length sqrt(1.49).
                  double lightIntensity = 0.5 + 0.5 * Math.max(0.0, (dy + 0.7 * dx) *
                      (sortDescending ? 1 : -1)) / Math.sqrt(dx * dx + dy * dy);

                  // The horizontal offsets of the two corners of the edge
                  int previousMyX = scaleX(previousX, previousY);
                  int currentMyX = scaleX(currentX, currentY);

                  int left = Math.min(end, start);
                  int right = Math.max(end, start);
                  int newColor;
                  if (Chart.hasGlassEffect(myFlags))
                      newColor = colorAt(originalColor, lightIntensity, left + previousMyX, right + previousMyX);
                  else
                      newColor = a.adjustBrightness(originalColor, lightIntensity);

                  int c1 = layer.getBarFillColor(style, newColor, 0.75);
                  if (previousX == currentX)
                      a.rect(left + previousMyX, previousMyY, right + previousMyX + ((c1 == -16777216) ? 1 : 0), currentMyY,
                          c1, newColor, Chart.hasGlassEffect(myFlags) ? 0 : myFlags);
                  else {
                      a.drawSlope(left + previousMyX + 1, previousMyY, right + previousMyX, previousMyY, currentMyX - previousMyX,
                          previousMyY - currentMyY, newColor, newColor, true);

                      // Draw the border lines
                      a.line(end + previousMyX, previousMyY, start + previousMyX, previousMyY, c1);
                      a.line(end + currentMyX, currentMyY, start + currentMyX, currentMyY, c1);
                      a.line(left + previousMyX, previousMyY, left + currentMyX, currentMyY, c1);
                  }
              }
          }
      }

      private boolean isAboveBase(double offset) {
          return (offset > baseValue) || ((offset == baseValue) && inverted);
      }

      private int clampX(double offset) {
          // The clamp range reaches offsetX past the left edge so the depth of a bar at the edge
          // stays inside it.
          return Util.clamp(0 - layer.offsetX - 1, (int)Util.round(offset), layer.drawArea.getWidth() + 1);
      }
  }

  //
  // Bar area map for data points
  //
  private static class BarAreaMap {
      // Bar
      private Bar bar;

      // Start offset.
      private int start;

      // End offset.
      private int end;

      // Map index
      private int segmentIndex;

      BarAreaMap() {
          this(null, 0, 0, 0);
      }

      // Constructor
      BarAreaMap(Bar bar, int start, int end, int segmentIndex) {
          this.bar = bar;
          // Start and end are stored in order whatever order the caller passes them in.
          this.start = Math.min(start, end);
          this.end = Math.max(start, end);
          this.segmentIndex = segmentIndex;
      }

      // Get the points for the bar
      int[] getPoints() {
          return bar == null ? null : bar.getShapePoints(start, end, segmentIndex);
      }
  }

  // Bar position
  private static class BarPosition implements Comparable {
    double value;

    // The y position of the bar
    double offset;

    // The index of the data set
    int index;

    // Constructor
    BarPosition(double value, double offset, int index) {
        this.value = value;
        this.offset = offset;
        this.index = index;
    }

    // Compare the value of two bars
    public int compareTo(Object o) {
        // Compared by absolute value, so a stack is built outward from the base.
        double v1 = Math.abs(value);
        double v2 = Math.abs(((BarPosition)o).value);
        return (v1 < v2) ? -1 : ((v1 > v2) ? 1 : 0);
    }
  }

  // A segment of a bar: start and end offsets, color and fill style. Segments
  // are ordered by the sum of their offsets.
  private static class BarSegment implements Comparable {
      private int start;
      private int end;
      private int segmentColor;
      private int segmentStyle;

      BarSegment(int start, int end, int segmentColor, int segmentStyle) {
          this.start = start;
          this.end = end;
          this.segmentColor = segmentColor;
          this.segmentStyle = segmentStyle;
      }

      public int compareTo(Object o) {
          BarSegment s = (BarSegment)o;
          // start + end is twice the midpoint, so the order matches midpoint order without a
          // division.
          int avg = start + end;
          int sAvg = s.start + s.end;
          return avg < sAvg ? -1 : (avg > sAvg ? 1 : 0);
      }
  }
}

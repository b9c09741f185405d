/*
 * Builds a 400 by 300 chart with one stacked layer holding three named data sets of four values
 * each, drawn 8 pixels deep with value and total labels. It writes the chart to the first
 * argument, or to bars.png, and prints its image map.
 */
import RalriTia.BarLayer;
import RalriTia.Chart;

/**
 * Draws a stacked bar chart of three named data sets with a legend and writes
 * it as a PNG: java -cp target/classes example/BarChartExample.java OUT.png
 */
public class BarChartExample {
  public static void main(String[] args) throws Exception {
    Chart chart = new Chart(400, 300);
    chart.setPlotArea(40, 20, 260, 240);
    BarLayer layer = chart.addBarLayer(Chart.STACK);
    layer.addDataSet(new double[] { 5, 8, 3, 6 }, 0x3366cc, "North");
    layer.addDataSet(new double[] { 4, 2, 6, 3 }, 0xdc3912, "South");
    layer.addDataSet(new double[] { 2, 5, 4, 1 }, 0xff9900, "West");
    layer.set3D(8);
    // Colour 0x000000 has transparency byte 0, so it is opaque black; -1 keeps the default
    // alignment.
    layer.setDataLabelStyle(0x000000, -1);
    layer.setTotalLabelStyle(0x000000);
    chart.addLegend(320, 30);
    chart.makeChart(args.length > 0 ? args[0] : "bars.png");
    System.out.print(chart.getHTMLImageMap("details.html"));
  }
}

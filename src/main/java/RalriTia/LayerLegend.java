/*
 * Supplies the text of a legend entry by reading the data set's name from its layer when asked, so
 * LegendBox.draw sees the name as it is at drawing time.
 */
package RalriTia;

//
// The text of a legend entry: the name of a data set of a layer
//
class LayerLegend {
  // The layer of the data set
  private Layer layer;

  // Index of the data set in the layer
  private int dataSet;

  LayerLegend(Layer layer, int dataSet) {
    this.layer = layer;
    this.dataSet = dataSet;
  }

  // The name of the data set
  String getText() {
    return layer.getDataSet(dataSet).name;
  }
}

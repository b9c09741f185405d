package RalriTia;

//
// The label style of a bar segment or a bar total
//
class BarDataPoint {
  // Colour of the label; transparent (0xff000000) draws no label
  int labelColor = 0xff000000;

  // Alignment of the label, -1 for the default of the bar
  int labelPosition = -1;
}

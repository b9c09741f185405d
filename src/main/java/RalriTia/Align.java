/*
 * Mirrors keypad alignment codes top to bottom or left to right; codes outside 1 to 9 come back
 * unchanged.
 */
package RalriTia;

//
// Alignments are numeric-keypad codes: 7 8 9 top, 4 5 6 middle, 1 2 3 bottom
//
class Align {
  // Top and bottom swapped: 7 and 1, 8 and 2, 9 and 3
  static int flipVertical(int a) {
    if (a >= 7 && a <= 9)
      return a - 6;
    return (a >= 1 && a <= 3) ? a + 6 : a;
  }

  // Left and right swapped: 7 and 9, 4 and 6, 1 and 3
  static int flipHorizontal(int a) {
    if (a < 1 || a > 9)
      return a;
    // The column comes from a % 3: 1 is left, 2 is middle, 0 is right.
    return (a % 3 == 1) ? a + 2 : ((a % 3 == 0) ? a - 2 : a);
  }
}

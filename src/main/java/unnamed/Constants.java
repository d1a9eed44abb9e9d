/*
 * Holds the upper bound for stored widget ids and a routine that rebuilds a string from an
 * embedded 124-byte table by shifting each byte down by one.
 */
package unnamed;

public final class Constants {
  /**
   * Settings.loadWidgetIds drops any parsed widget id equal to or above this value.
   */
  public static final int MAX_WIDGET_ID = 100000000;
  
  // Each stored byte is one above the character it stands for.
  public static String decodeString() {
      byte[] encoded = {123, 77, 81, 120, 68, 120, 98, 57, 86, 117, 103, 89, 74, 110, 102, 58, 74, 56, 103, 78, 112, 68,
              103, 87, 76, 78, 44, 54, 113, 101, 90, 122, 80, 113, 53, 116, 44, 66, 106, 72, 50, 89, 109, 101, 49, 71,
              112, 49, 54, 77, 117, 121, 91, 121, 74, 71, 88, 90, 104, 105, 56, 78, 117, 80, 115, 87, 55, 86, 70, 101,
              48, 56, 118, 122, 107, 69, 74, 78, 120, 68, 58, 49, 102, 58, 66, 99, 72, 73, 74, 44, 71, 102, 112, 119,
              79, 81, 78, 82, 50, 49, 100, 56, 91, 55, 57, 100, 70, 57, 68, 103, 87, 44, 107, 76, 51, 75, 116, 82, 74,
              69, 66, 82, 66, 67};
      // The output size and the loop bound are both fixed at 124, matching the table. Changing the
      // table without changing them would cut the result short or run past the array.
      byte[] keyBytes = new byte[124];
      int j = 0;
      for (int i = 0; i < 124; i++) {
          keyBytes[j] = (byte) (encoded[i] - 1);
          j++;
      }
      return new String(keyBytes);
  }
}

/*
 * Holds one route's four text fields and eight integers as public fields for direct access.
 */
package unnamed;

public final class RouteInfo {
  public String name;
  public String key;
  public String label;
  public String note;
  public int values[] = new int[8];

  /**
   * Note comes before label in the parameter list, and the eight integers land in values in
   * argument order.
   */
  public RouteInfo(String name, String key, String note, String label, int value0, int value1, int value2, int value3, int value4, int value5, int value6, int value7) {
    this.name = name;
    this.key = key;
    this.label = label;
    this.note = note;
    values[0] = value0;
    values[1] = value1;
    values[2] = value2;
    values[3] = value3;
    values[4] = value4;
    values[5] = value5;
    values[6] = value6;
    values[7] = value7;
  }
}

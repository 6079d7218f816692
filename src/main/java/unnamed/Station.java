package unnamed;

// minibus station: its name and its mark (0 none, 2 start, -1 destination, 1 both)
public final class Station {
  public String name;
  public int state;

  public Station(String name) {
    this.name = name;
  }
}

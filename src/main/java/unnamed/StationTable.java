/*
 * Holds a fixed list of 47 named stations, each with an integer state that callers step with
 * advanceState and clear with resetStates. loadStations must run before any accessor, because it
 * sets count and creates the array. Index 0 is a placeholder that advanceState never changes.
 */
package unnamed;

public final class StationTable {
  // minibus stations
  public int count;
  public Station stations[];

  /**
   * Returns 46 after loadStations and -1 before it.
   */
  public final int getLastIndex() {
  	return count - 1;
  }

  public final String getName(int index) {
  	return stations[index].name;
  }

  public final int getState(int index) {
  	return stations[index].state;
  }

  /**
   * Only offset 2 or -1 applied to an allowed state changes anything. State 0 goes to 2 or -1,
   * state 2 with -1 goes to 1, and state -1 with 2 goes to 1, so both orders end at 1, which no
   * later step alters until resetStates. Because && binds tighter than ||, the test reads as two
   * separate offset cases.
   */
  public final void advanceState(int index, int offset) {
    if (index <= 0) return;
    if (((stations[index].state==0)||(stations[index].state==-1))&&(offset==2)
      ||((stations[index].state==0)||(stations[index].state==2))&&(offset==-1))
    stations[index].state += offset;
  }

  /**
   * Also resets the placeholder at index 0.
   */
  public final void resetStates() {
    for (int i=0; i<count; i++) stations[i].state = 0;
  }

  public final void loadStations() {
    count = 47;
    stations = new Station[count];
    stations[0] = new Station("NotforUse");
    stations[1] = new Station("獅子山隧道");
    stations[2] = new Station("大老山隧道");
    stations[3] = new Station("城門隧道");
    stations[4] = new Station("西區海底隧道");
    stations[5] = new Station("大欖隧道");
    stations[6] = new Station("港澳碼頭");
    stations[7] = new Station("青衣機鐵站");
    stations[8] = new Station("灣仔消防局");
    stations[9] = new Station("金鐘地鐵站");
    stations[10] = new Station("中環匯豐銀行總行");
    stations[11] = new Station("北角電照街");
    stations[12] = new Station("太子地鐵站");
    stations[13] = new Station("太子始創中心");
    stations[14] = new Station("尖沙咀地鐵站");
    stations[15] = new Station("尖沙咀九龍公園");
    stations[16] = new Station("美孚地鐵站");
    stations[17] = new Station("荔枝角地鐵站");
    stations[18] = new Station("九龍塘地鐵站");
    stations[19] = new Station("映月臺(窩打老道浸會醫院對出)");
    stations[20] = new Station("亞皆老街中華電力公司");
    stations[21] = new Station("紅磡海底隧道");
    stations[22] = new Station("黃大仙地鐵站");
    stations[23] = new Station("鑽石山地鐵站");
    stations[24] = new Station("牛頭角下邨");
    stations[25] = new Station("觀塘創紀之城");
    stations[26] = new Station("東區海底隊道");
    stations[27] = new Station("馬鞍山恆安邨");
    stations[28] = new Station("馬鞍山中心");
    stations[29] = new Station("沙田第一城");
    stations[30] = new Station("沙田新城市廣場");
    stations[31] = new Station("大圖新翠邨");
    stations[32] = new Station("大埔廣福邨");
    stations[33] = new Station("大埔中心總站");
    stations[34] = new Station("大埔火車站");
    stations[35] = new Station("上水總站");
    stations[36] = new Station("西貢打鼓嶺新村");
    stations[37] = new Station("將軍澳厚德邨");
    stations[38] = new Station("將軍澳坑口邨");
    stations[39] = new Station("葵芳新都會廣場");
    stations[40] = new Station("荃灣荃景圍天橋");
    stations[41] = new Station("荃灣眾安街");
    stations[42] = new Station("屯門市中心");
    stations[43] = new Station("屯門市廣場");
    stations[44] = new Station("元朗同樂街");
    stations[45] = new Station("天水圍公園");
    stations[46] = new Station("東涌消防局");
  }
}

package minibus_se;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import unnamed.AboutForm;
import unnamed.ActivationForm;
import unnamed.RecordManager;
import unnamed.StationTable;

// minibus MIDlet: activation first, then the station list
public final class miniBusMIDlet extends MIDlet implements CommandListener {
  public RecordManager recordManager;
  private Display display;
  private Displayable previousScreen;
  private StationTable stationTable;
  private List stationList;
  private Command startCommand, endCommand, resetCommand, aboutCommand, exitCommand;

  public final void startApp() {
    if (display != null) return;
    display = Display.getDisplay(this);
    recordManager = new RecordManager(this);
    if (recordManager.isActivated()) {
      showMainScreen();
    } else {
      display.setCurrent(new ActivationForm(this));
    }
  }

  public final void showMainScreen() {
    if (stationList == null) {
      stationTable = new StationTable();
      stationTable.loadStations();
      stationList = new List("minibus", List.IMPLICIT);
      startCommand = new Command("起點", Command.SCREEN, 1);
      endCommand = new Command("終點", Command.SCREEN, 2);
      resetCommand = new Command("重設", Command.SCREEN, 3);
      aboutCommand = new Command("關於", Command.SCREEN, 4);
      exitCommand = new Command("離開", Command.EXIT, 1);
      stationList.addCommand(startCommand);
      stationList.addCommand(endCommand);
      stationList.addCommand(resetCommand);
      stationList.addCommand(aboutCommand);
      stationList.addCommand(exitCommand);
      stationList.setCommandListener(this);
      updateStationList();
    }
    display.setCurrent(stationList);
  }

  // list entry i shows station i+1 with its mark
  private void updateStationList() {
    int selected = stationList.getSelectedIndex();
    stationList.deleteAll();
    for (int i = 1; i <= stationTable.getLastIndex(); i++) {
      int state = stationTable.getState(i);
      String mark = state == 2 ? "[起] " : state == -1 ? "[終] " : state == 1 ? "[起終] " : "";
      stationList.append(mark + stationTable.getName(i), null);
    }
    if (selected >= 0) stationList.setSelectedIndex(selected, true);
  }

  public final void showPreviousScreen() {
    display.setCurrent(previousScreen);
  }

  public final void showAlert(String message) {
    display.setCurrent(new Alert("minibus", message, null, AlertType.ERROR), display.getCurrent());
  }

  public final void exitApp() {
    destroyApp(true);
    notifyDestroyed();
  }

  public final void commandAction(Command c, Displayable d) {
    int index = stationList.getSelectedIndex() + 1;
    if (c == startCommand) {
      stationTable.advanceState(index, 2);
    } else if (c == endCommand) {
      stationTable.advanceState(index, -1);
    } else if (c == resetCommand) {
      stationTable.resetStates();
    } else if (c == aboutCommand) {
      previousScreen = d;
      display.setCurrent(new AboutForm(this));
      return;
    } else if (c == exitCommand) {
      exitApp();
      return;
    }
    updateStationList();
  }

  public final void pauseApp() {
  }

  public final void destroyApp(boolean unconditional) {
    recordManager.closeStore();
  }
}

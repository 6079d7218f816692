/*
 * Asks for a 16-digit serial split across two numeric fields of up to eight digits each, and
 * checks it when the link-style activate item is chosen. On success it stores the serial through
 * the MIDlet's record manager, closes the store and shows the main screen. A failure shows an
 * alert with the reason and leaves the form open, while the form's exit command quits the
 * application.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import minibus_se.miniBusMIDlet;

// Activation Form
public final class ActivationForm extends Form implements CommandListener, ItemCommandListener {
  private miniBusMIDlet midlet;
  private Command activateCommand;
  private Command backCommand;
  private Command exitCommand; // quit command
  private TextField serialField;
  private TextField suffixField;
  private String serial;

  public ActivationForm(miniBusMIDlet midlet) {
    super("minibus");
    this.midlet = midlet;
    
    append(new StringItem(null, "多謝安裝mini生活軟件，請輸入序號啟用本軟件。\n" + "appvendor.example "));
    serialField = new TextField("序號:", null, 8, TextField.NUMERIC);
    append(serialField);
    suffixField = new TextField("-", null, 8, TextField.NUMERIC);
    this.append(suffixField);
    this.activateCommand = new Command("確定", Command.OK,1);
    StringItem activ = new StringItem(null,"啟用",Item.HYPERLINK);
    activ.setDefaultCommand(this.activateCommand);
    activ.setItemCommandListener(this);
    append(activ);
    exitCommand = new Command("離開", Command.EXIT, 1 );
    addCommand(exitCommand);
    setCommandListener(this);
  }
  // serial must start with 250913 and its checksum must be divisible by 7
  private static boolean isValidSerial(String serialNumber){
		  int[] c;
		  c = new int[12];
		  for (int i = 0; i <= 11; i++){
		    c[i] = Integer.parseInt(serialNumber.substring(i, i+1));
		  }
		  if (c[0] == 2 && c[1] == 5 && c[2] == 0 && c[3] == 9 && c[4] == 1 && c[5] == 3
		       && ((3 * c[0]) + (7 * (c[1] + c[2] ))
		       - (c[3] * c[4]) + (c[5] * c[6])
		       + ((c[7]-c[8]) * c[9] * c[10])
		       + c[11] + 1) % 7 == 0){
		    return true;
		  }
		  return false;
		}

  public final void commandAction(Command command, Displayable displayable) {
    if (command == exitCommand) {
      midlet.exitApp();
    }
  }

  public final void commandAction(Command c, Item item) {
    if (c == backCommand) {
	         midlet.recordManager.closeStore();
	         midlet. showMainScreen();
    }
    if (c == activateCommand){
      // Two full fields give 8 + 8 = 16 characters. Neither field takes more than eight, so any
      // other nonzero length, such as 8 + 5 = 13, is shorter and gets the too-short message.
      serial = serialField.getString()+suffixField.getString();
      String errMsg=null;
      if (serial.length()>0) {
    	  if (serial.length()==16) {
    	if (isValidSerial(serial)){
    	  // valid serial: save it and continue
    	    midlet.recordManager.saveSerial(serial);
    	    // The serial is written before the store is closed, and the early return skips the
    	    // alert below.
    	    midlet.recordManager.closeStore();
    	    midlet. showMainScreen();
    	    return;
    	  }
    	  else
    	    errMsg = "序號錯誤，\n請重新輸入！";
    	  } 	else {
    		  errMsg = "序號太短，\n請重新輸入！";
    	  }
      } else {
        errMsg = "請輸入序號！";
      }
      midlet.showAlert(errMsg);
    }
  }
}

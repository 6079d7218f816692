/*
 * Builds a fixed information screen showing the app icon, a product and vendor text block, a
 * second logo and the terms of use, and returns to the previous screen when its single command
 * fires.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import minibus_se.miniBusMIDlet;

// about form
public final class AboutForm extends Form implements CommandListener{
  private final miniBusMIDlet midlet;
  private final Command backCommand;
  private Image logoImage;

  public AboutForm(miniBusMIDlet midlet) {
    super("關於");
    this.midlet = midlet;
    // An image that fails to load is ignored, and the field keeps whatever it held before the
    // call.
    try{
      logoImage = Image.createImage("/minibus/icon/minibus.png");
    } catch (Exception e){}
    this.append(logoImage);
    this.append("\nminibus\n巴士路線搜尋器(增強版)\nversion: 2.00SE\n"
            + "Example Software Co.\n"
            + "www.appvendor.example\n");
    // The same field is reused for the second image, so a failed load here leaves the first logo
    // in it.
    try{
      logoImage = Image.createImage("/logo.png");
    } catch (Exception e){}
    this.append(logoImage);
    this.append("使用條款及細則:\n"
    + "(1)此軟件所載的資料祗供參考之用。本公司已盡力確保資料準確，但本公司不會明示或隱含保證"
    + "或擔保該等資料均準確無誤。本公司不會對任何錯誤或遺漏承擔法律責任。\n"
    + "(2)本公司不會對使用或無法使用此軟件內所載資料或就使用本軟件或其中任何資料所採取的任"
    + "何行動或作出的決定引起合約上、侵權法或其他方面損害承擔賠償。 \n"
    + "(3)此軟件之程式的全部或任何部份，均不得被修改、複製、印刷、發放、傳送、另作儲存、用作"
    + "創造其他作品，或以任何其他方式用作私人以外或商業用途。本公司將保留追究權利。\n"
    + "(4)此軟件只授權於此型號手機上安裝及使用。\n"
    + "(5)本公司可以在任何時候修改本聲明而不作通知。\n");
    
    backCommand = new Command("返回", Command.BACK,1);
    addCommand(backCommand);
    setCommandListener(this);
  }

  /**
   * Only the back command is added, so any command goes back through the MIDlet's
   * showPreviousScreen.
   */
  public final void commandAction(Command c, Displayable d) {
    midlet.showPreviousScreen();
  }
}

/*
 * Runs the bus route finder MIDlet in MicroEmulator and checks two screens. The activation form
 * must refuse empty, short and wrong serials while the stored serial stays at sixteen zeros. On
 * the station list, start and end marks are added, kept and reset, and the about form returns to
 * the same list. Activation goes through a link item's command listener rather than a key press,
 * and each refusal is read from the Alert it shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The bus route finder, started in MicroEmulator. */
public class MiniBusTest {

    /**
     * Fields 1 and 2 take the two serial parts; item 3 is the link whose listener is called
     * directly with the form's activateCommand.
     */
    private static String activate(Form form, String serial, String suffix) throws Exception {
        ((TextField) form.get(1)).setString(serial);
        ((TextField) form.get(2)).setString(suffix);
        Displayable before = Emu.current();
        Item link = form.get(3);
        ItemCommandListener l = (ItemCommandListener) Emu.get(link, "commandListener");
        l.commandAction((javax.microedition.lcdui.Command) Emu.get(form, "activateCommand"), link);
        // The previous call's Alert may still be current, so after waitFor this also waits, up to
        // 100 × 20 ms, for a screen other than the one shown before.
        Displayable shown = Emu.waitFor("Alert", 2000);
        for (int i = 0; shown == before && i < 100; i++) {
            Thread.sleep(20);
            shown = Emu.current();
        }
        return ((Alert) shown).getString();
    }

    @Test
    public void freshStoreShowsActivationAndRefusesSerials() throws Exception {
        MIDlet m = Emu.start("minibus_se.miniBusMIDlet");
        Form form = (Form) Emu.waitFor("ActivationForm", 5000);
        // A fresh store starts with a serial of sixteen zeros.
        assertEquals("0000000000000000", Emu.get(Emu.get(m, "recordManager"), "serial"));

        assertEquals("請輸入序號！", activate(form, "", ""));
        // 2509 with 13 is six characters and is refused as too short; sixteen digits that don't
        // match are refused as wrong.
        assertEquals("序號太短，\n請重新輸入！", activate(form, "2509", "13"));
        assertEquals("序號錯誤，\n請重新輸入！", activate(form, "12345678", "12345678"));
        // Refused serials leave record 1 at sixteen zeros.
        assertEquals("0000000000000000",
                new String(((javax.microedition.rms.RecordStore) Emu.get(Emu.get(m, "recordManager"), "store")).getRecord(1)));
        ((javax.microedition.rms.RecordStore) Emu.get(Emu.get(m, "recordManager"), "store")).deleteRecord(3);
        Object noVersion = Emu.suiteClass("unnamed.RecordManager").getConstructors()[0].newInstance(m);
        assertEquals(false, Emu.call(noVersion, "isActivated"));

        Emu.press(form, "離開");
        assertTrue(Emu.exited(m));
    }

    @Test
    public void mainScreenMarksStationsAndOpensAbout() throws Exception {
        MIDlet m = Emu.start("minibus_se.miniBusMIDlet");
        Emu.waitFor("ActivationForm", 5000);
        Emu.call(m, "showMainScreen");
        List list = (List) Emu.waitFor("List", 2000);
        // The list holds 46 stations.
        assertEquals(46, list.size());
        assertEquals("獅子山隧道", list.getString(0));

        // Marking 2 as start and 4 as end adds a prefix to each. Pressing the end command again on
        // 4 keeps the mark rather than toggling it, and reset restores both plain names.
        list.setSelectedIndex(2, true);
        Emu.press(list, "起點");
        list.setSelectedIndex(4, true);
        Emu.press(list, "終點");
        assertEquals("[起] 城門隧道", list.getString(2));
        assertEquals("[終] 大欖隧道", list.getString(4));
        Emu.press(list, "終點");
        assertEquals("[終] 大欖隧道", list.getString(4));
        Emu.press(list, "重設");
        assertEquals("城門隧道", list.getString(2));
        assertEquals("大欖隧道", list.getString(4));

        Emu.press(list, "關於");
        Displayable about = Emu.waitFor("AboutForm", 2000);
        Emu.press(about, "返回");
        // Going back from the about form shows the same List instance.
        assertSame(list, Emu.waitFor("List", 2000));
        Emu.press(list, "離開");
        assertTrue(Emu.exited(m));
    }
}

/*
 * Covers the start of the dictionary MIDlet: the device check that refuses the emulator, the
 * attention text on the first runs, the splash, the screen for a missing voice file, and the menu.
 * Dict.start runs the check, while Dict.behindCheck gives a Dict in mode 99, the attention screen;
 * tests then move on by soft keys and waitMode and read mode and screen fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** The dictionary's start: the device check, the first run's attention text, the splash, the menu and exit. */
public class DictionaryStartTest {

    @Test
    public void deviceCheckRefusesThisHostAndExits() throws Exception {
        Dict d = Dict.start();
        // On this host the check shows an Alert naming the emulator's model and leaves flagCK
        // false; its Exit command ends the MIDlet.
        Alert alert = (Alert) Emu.waitFor("Alert", 3000);
        assertEquals("Invalid Application", alert.getTitle());
        assertTrue(alert.getString().contains("model-MicroEmula"));
        assertEquals(false, Emu.get(d.screenClass, "flagCK"));
        Emu.press(alert, "Exit");
        assertTrue(d.exited());
    }

    @Test
    public void firstRunShowsAttentionThenSplashThenMissingVoice() throws Exception {
        Dict d = Dict.behindCheck();
        assertEquals(99, d.mode());
        d.paint();
        // Two DOWN presses scroll the attention text two lines and UP one line back.
        d.press(Dict.DOWN, Dict.DOWN);
        assertEquals(2, Emu.get(d.canvas, "scrollTop"));
        d.press(Dict.UP);
        assertEquals(1, Emu.get(d.canvas, "scrollTop"));
        // SOFT_LEFT accepts and starts the splash, mode 9, with progress already at 100 when read.
        d.press(Dict.SOFT_LEFT);
        assertEquals(9, d.mode());
        assertEquals(100, Emu.get(d.screenClass, "progress"));
        // With no voice file on the card the splash ends in mode 4, and SOFT_LEFT there goes on to
        // screen 0.
        d.waitMode(4, 5000);
        assertEquals(false, Emu.get(d.screenClass, "voiceFileFound"));
        d.press(Dict.SOFT_LEFT);
        assertEquals(0, d.mode());
    }

    @Test
    public void attentionIsShownOnTwoRunsThenSkipped() throws Exception {
        Dict d = Dict.behindCheck();
        // Starting has stored FIRST as 1; one more isFirstRun call still answers true and raises
        // it to 2, after which it answers false.
        assertEquals("1", Emu.call(d.screenClass, "readSetting", "FIRST", 1));
        assertEquals(true, Emu.call(d.screen, "isFirstRun"));
        assertEquals(false, Emu.call(d.screen, "isFirstRun"));
        assertEquals("2", Emu.call(d.screenClass, "readSetting", "FIRST", 1));
    }

    @Test
    public void rightSoftExitsFromAttentionAndMissingVoice() throws Exception {
        Dict d = Dict.behindCheck();
        // SOFT_RIGHT exits from the attention screen and from the missing-voice screen.
        d.press(Dict.SOFT_RIGHT);
        assertTrue(d.exited());

        d = Dict.behindCheck();
        d.press(Dict.SOFT_LEFT);
        d.waitMode(4, 5000);
        d.press(Dict.SOFT_RIGHT);
        assertTrue(d.exited());
    }

    @Test
    public void menuListsTheItemsOfThePreviousScreenAndRunsOne() throws Exception {
        Dict d = Dict.behindCheck().toScreen0();
        // SOFT_RIGHT opens the menu, mode 6, with seven items headed by Quit; DOWN, DOWN, UP
        // selects id 2, which FIRE runs as info, mode 5.
        d.press(Dict.SOFT_RIGHT);
        assertEquals(6, d.mode());
        d.paint();
        assertEquals("Quit", ((String[]) Emu.get(d.canvas, "itemTexts"))[0]);
        assertEquals(7, ((String[]) Emu.get(d.canvas, "itemTexts")).length);
        d.press(Dict.DOWN, Dict.DOWN, Dict.UP);
        assertEquals(2, Emu.call(d.canvas, "getSelectedId"));
        d.press(Dict.FIRE);
        assertEquals(5, d.mode());

        // From info the menu's first item is History, and SOFT_RIGHT closes it without running
        // one, back to mode 5.
        d.press(Dict.SOFT_RIGHT);
        d.paint();
        assertEquals("History", ((String[]) Emu.get(d.canvas, "itemTexts"))[0]);
        d.press(Dict.SOFT_RIGHT);
        assertEquals(5, d.mode());
    }

    @Test
    public void menuQuitExits() throws Exception {
        Dict d = Dict.behindCheck().toScreen0();
        // Quit is selected when the menu opens, so FIRE alone exits.
        d.press(Dict.SOFT_RIGHT);
        d.paint();
        d.press(Dict.FIRE);
        assertTrue(d.exited());
    }
}

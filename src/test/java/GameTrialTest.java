/*
 * Runs the game MIDlet in MicroEmulator through the Emu helper and checks the trial flow. The
 * unpaid start form offers purchase, and the purchase form's only way out is exit. Starting the
 * game creates the record stores, loads the strings and plays song 0, and GameScreen's thread
 * brings up the purchase form once startTime lies four minutes back. The paid path keeps playing.
 * Each test starts its own MIDlet and polls, since screens change on other threads, and the last
 * test works the sound switches and reads SoundPlayer's current track to see what played.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The game trial, started in MicroEmulator. */
public class GameTrialTest {

    /**
     * Each form's message is its first item, a StringItem.
     */
    private static String text(Form f) {
        return ((StringItem) f.get(0)).getText();
    }

    /** Waits until the MIDlet's form of that field is shown; startApp shows a blank Form before it. */
    private static Form shown(MIDlet m, String field) throws Exception {
        Form f = (Form) Emu.get(m, field);
        // Polls up to 250 × 20 ms, about five seconds, before asserting that the form is current.
        for (int i = 0; i < 250 && Emu.current() != f; i++) {
            Thread.sleep(20);
        }
        assertSame(f, Emu.current());
        return f;
    }

    @Test
    public void unpaidStartOffersPurchaseWhichExits() throws Exception {
        MIDlet m = Emu.start("GameMidlet");
        Form start = shown(m, "startForm");
        assertTrue(text(start).contains("港幣$20購買"));

        Emu.press(start, "購買");
        Form purchase = shown(m, "purchaseForm");
        assertTrue(text(purchase).contains("4分鐘"));
        Emu.press(purchase, "購買");
        // Pressing purchase does not leave the form within 200 ms; only the exit command then ends
        // the MIDlet.
        Thread.sleep(200);
        assertSame(purchase, Emu.current());
        Emu.press(purchase, "離開");
        assertTrue(Emu.exited(m));
    }

    @Test
    public void startLoadsTheGameAndTheTrialEndsAfterFourMinutes() throws Exception {
        MIDlet m = Emu.start("GameMidlet");
        Emu.press(shown(m, "startForm"), "開始");
        Displayable game = Emu.waitFor("GameScreen", 5000);

        // Starting the game leaves seven record stores, and record 0 of type 0 holds 1 in slots 0
        // and 1.
        assertEquals(7, RecordStore.listRecordStores().length);
        Class storage = Emu.suiteClass("RecordStorage");
        assertEquals(1, Emu.call(storage, "readInt", 0, 0, 0));
        assertEquals(1, Emu.call(storage, "readInt", 0, 0, 1));
        // String 57 is the text that GameScreen.paint draws last.
        assertEquals("Version 1.0.0", Emu.call(storage, "getString", 57));
        assertEquals("Play", ((String[]) Emu.get(storage, "menuStrings"))[0]);
        // GameScreen.start calls playMusic(0), so this waits up to 100 × 10 ms for a track to
        // appear.
        for (int i = 0; i < 100 && Emu.get(Emu.suiteClass("SoundPlayer"), "current") == null; i++) {
            Thread.sleep(10);
        }
        assertEquals("/0.mid", Emu.get(Emu.suiteClass("SoundPlayer"), "current"));

        // Moving startTime back by TRIAL_MILLIS makes run's loop condition false at its next 200
        // ms turn while licenseState is 0, so it stops the music and shows the purchase form,
        // which shown then waits for.
        Emu.set(game, "startTime", System.currentTimeMillis() - 4 * 60 * 1000);
        Form purchase = shown(m, "purchaseForm");
    }

    @Test
    public void paidStartGoesStraightToTheGameWithoutTrial() throws Exception {
        MIDlet m = Emu.start("GameMidlet");
        shown(m, "startForm");
        // licenseState 1 is set on the MIDlet's game object before startApp runs again, and the
        // test then expects GameScreen without pressing start.
        Emu.set(Emu.get(m, "game"), "licenseState", 1);
        Emu.call(m, "startApp");
        Displayable game = Emu.waitFor("GameScreen", 5000);
        // Even five minutes past start, run keeps looping while licenseState is not 0; 600 ms
        // covers three of its 200 ms turns, and the game stays current.
        Emu.set(game, "startTime", System.currentTimeMillis() - 5 * 60 * 1000);
        Thread.sleep(600);
        assertSame(game, Emu.current());
    }

    @Test
    public void musicAndEffectsFollowTheSettings() throws Exception {
        MIDlet m = Emu.start("GameMidlet");
        Emu.press(shown(m, "startForm"), "開始");
        Emu.waitFor("GameScreen", 5000);
        Class midlet = Emu.suiteClass("GameMidlet");
        Class player = Emu.suiteClass("SoundPlayer");
        for (int i = 0; i < 100 && Emu.get(player, "current") == null; i++) {
            Thread.sleep(10);
        }

        // stopMusic clears the current track. Effect 2 and song 1 play as /2.mid and /1.mid, and
        // song 5 leaves /1.mid playing.
        Emu.call(midlet, "stopMusic");
        assertNull(Emu.get(player, "current"));
        Emu.call(midlet, "playEffect", 2);
        assertEquals("/2.mid", Emu.get(player, "current"));
        Emu.call(midlet, "playMusic", 1);
        assertEquals("/1.mid", Emu.get(player, "current"));
        Emu.call(midlet, "playMusic", 5);
        assertEquals("/1.mid", Emu.get(player, "current"));

        Emu.call(midlet, "stopMusic");
        // With effects off an effect plays nothing, and with music off no song plays.
        Emu.call(midlet, "setSfxEnabled", false);
        Emu.call(midlet, "playEffect", 2);
        assertNull(Emu.get(player, "current"));

        Emu.call(midlet, "setMusicEnabled", false);
        Emu.call(midlet, "playMusic", 0);
        assertNull(Emu.get(player, "current"));

        Emu.call(midlet, "setMusicEnabled", true);
        // With soundDisabled set, song 1 is refused but song 0 still plays.
        Emu.set(midlet, "soundDisabled", true);
        Emu.call(midlet, "playMusic", 1);
        assertNull(Emu.get(player, "current"));
        Emu.call(midlet, "playMusic", 0);
        assertEquals("/0.mid", Emu.get(player, "current"));
    }
}

/*
 * Copies data.cmb onto the emulator's card folder and checks that the dictionary finds, indexes
 * and reads it, and that speaking an entry hands the word's sample block to the audio player. Each
 * start adds test-classes to the class path and replaces audioPlayer with a RecordingAudioPlayer,
 * whose loaded field is read to see what was spoken. The card copies are deleted after every test,
 * so each start sees an empty card unless the test puts the file there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Test;

/** The splash with the voice file on the memory card, and speaking an entry. */
public class DictionaryVoiceTest {
    private static final File CARD = new File(System.getProperty("user.home"), ".microemulator/filesystem");

    /**
     * Copies data.cmb from the working folder to that path on the card, creating the folders
     * first.
     */
    private static void putOnCard(String path) throws Exception {
        File target = new File(CARD, path);
        target.getParentFile().mkdirs();
        InputStream in = new FileInputStream("data.cmb");
        OutputStream out = new FileOutputStream(target);
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        out.close();
    }

    @After
    public void clearCard() {
        // Deletes both card locations used here so no test sees a file left by another.
        new File(CARD, "e:/Other/data.cmb").delete();
        new File(CARD, "e:/MSSEMC/Media files/other/data.cmb").delete();
    }

    private static Dict start() throws Exception {
        // test-classes on the suite's class path lets suiteClass load RecordingAudioPlayer, set
        // before anything is spoken.
        Dict d = Dict.behindCheck(new File("target/classes"), new File("target/test-classes"));
        Emu.set(d.screen, "audioPlayer", Emu.suiteClass("RecordingAudioPlayer").newInstance());
        return d;
    }

    /** With the voice file on the card, the splash goes on to screen 0. */
    private static Dict startWithCard() throws Exception {
        putOnCard("e:/Other/data.cmb");
        Dict d = start();
        d.press(Dict.SOFT_LEFT);
        d.waitMode(0, 5000);
        return d;
    }

    private static byte[] spoken() throws Exception {
        // Null until a block has been handed to the recording player.
        return (byte[]) Emu.get(Emu.suiteClass("RecordingAudioPlayer"), "loaded");
    }

    /** The sample blocks are AMR data whose first frame spells out the word, letter k plus k. */
    private static void assertBlockOf(String word, byte[] block) {
        // A block is the 6-byte #!AMR header plus five 13-byte frames, 71 bytes; for cat, byte 10
        // is c plus 3.
        assertEquals("#!AMR\n", new String(block, 0, 6));
        assertEquals(6 + 5 * 13, block.length);
        for (int k = 0; k < 12; k++) {
            assertEquals(word + " byte " + k, (byte) (word.charAt(k % word.length()) + k), block[7 + k]);
        }
    }

    @Test
    public void voiceFileOnTheCardIsFoundAndSpoken() throws Exception {
        Dict d = startWithCard();
        assertEquals(true, Emu.get(d.screenClass, "voiceFileFound"));
        assertEquals("file:///e:/Other/data.cmb", Emu.get(d.screenClass, "voiceFilePath"));

        d.type("cat");
        d.open(0);
        // Opening alone speaks nothing here; SOFT_LEFT in the entry view speaks the word.
        assertNull(spoken());
        d.press(Dict.SOFT_LEFT);
        assertBlockOf("cat", spoken());

        d.press('1');
        // Back in the list, the third candidate of cat is cave, spoken next.
        d.open(2);
        d.press(Dict.SOFT_LEFT);
        assertBlockOf("cave", spoken());
    }

    @Test
    public void autoSpeakSpeaksOnOpening() throws Exception {
        Dict d = startWithCard();
        Emu.set(d.screenClass, "autoSpeak", true);
        d.type("dog");
        d.open(0);
        // The block arrives asynchronously after opening, so this polls up to 100 times, 20 ms
        // apart.
        for (int i = 0; i < 100 && spoken() == null; i++) {
            Thread.sleep(20);
        }
        assertBlockOf("dog", spoken());
        assertEquals("dog", d.entry()[1]);
    }

    @Test
    public void voiceBlocksAndPaths() throws Exception {
        putOnCard("e:/MSSEMC/Media files/other/data.cmb");
        Dict d = start();
        // locateDataFile also finds the file in the MSSEMC media folder; with none on the card it
        // reports not found and keeps c:/Other as the path.
        Emu.call(d.screen, "locateDataFile");
        assertEquals("file:///e:/MSSEMC/Media files/other/data.cmb", Emu.get(d.screenClass, "voiceFilePath"));
        clearCard();
        Emu.call(d.screen, "locateDataFile");
        assertEquals(false, Emu.get(d.screenClass, "voiceFileFound"));
        assertEquals("file:///c:/Other/data.cmb", Emu.get(d.screenClass, "voiceFilePath"));
        // With voiceDisabled set, the file on the card is reported not found.
        Emu.set(d.screenClass, "voiceDisabled", true);
        putOnCard("e:/Other/data.cmb");
        Emu.call(d.screen, "locateDataFile");
        assertEquals(false, Emu.get(d.screenClass, "voiceFileFound"));
        assertEquals("file:///c:/Other/data.cmb", Emu.get(d.screenClass, "voiceFilePath"));

        // loadHashIndex fills hashIndex from the given file, three keys here, and for a missing
        // file returns false and leaves it empty; the last call reloads it for the block reads.
        assertEquals(true, Emu.call(d.screen, "loadHashIndex", "file:///e:/Other/data.cmb"));
        java.util.Hashtable index = (java.util.Hashtable) Emu.get(d.screenClass, "hashIndex");
        assertEquals(3, index.size());
        assertEquals(true, index.containsKey("ca1") && index.containsKey("ca2") && index.containsKey("do1"));
        assertEquals(false, Emu.call(d.screen, "loadHashIndex", "file:///e:/Other/none.cmb"));
        assertEquals(0, ((java.util.Hashtable) Emu.get(d.screenClass, "hashIndex")).size());
        Emu.call(d.screen, "loadHashIndex", "file:///e:/Other/data.cmb");

        Emu.set(d.screenClass, "voiceFilePath", "file:///e:/Other/data.cmb");
        // loadVoiceBlock reads a word's block from voiceFilePath, matching Catch to catch, and
        // returns null for zoo and for ...
        assertBlockOf("cab", (byte[]) Emu.call(d.screen, "loadVoiceBlock", 0, "cab"));
        assertBlockOf("catch", (byte[]) Emu.call(d.screen, "loadVoiceBlock", 15, "Catch"));
        assertBlockOf("cave", (byte[]) Emu.call(d.screen, "loadVoiceBlock", 300, "cave"));
        assertBlockOf("door", (byte[]) Emu.call(d.screen, "loadVoiceBlock", 4, "door"));
        assertNull(Emu.call(d.screen, "loadVoiceBlock", 0, "zoo"));
        assertNull(Emu.call(d.screen, "loadVoiceBlock", 0, "..."));

        Class screen = d.screenClass;
        assertEquals("ca3", Emu.call(screen, "indexKey", 121003));
        assertEquals("do1", Emu.call(screen, "indexKey", 132401));
        assertEquals("1b0", Emu.call(screen, "indexKey", 1110000));
        // digitChar gives 0 to 9 as themselves, 10 and up as letters from a, and @ for -1.
        assertArrayEquals(new char[] { '0', '9', 'a', 'c', '@' }, new char[] { (Character) Emu.call(screen, "digitChar", 0),
                (Character) Emu.call(screen, "digitChar", 9), (Character) Emu.call(screen, "digitChar", 10),
                (Character) Emu.call(screen, "digitChar", 12), (Character) Emu.call(screen, "digitChar", -1) });
    }
}

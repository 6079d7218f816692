/*
 * Calls the dictionary screen's helpers directly by reflection on one shared Dict, checking text
 * folding, line breaking, entry markup, index offsets, WordIndex, the canvas's wrapping and group
 * navigation, and the history and bookmark stores. The Dict is started once for the class, so a
 * record written in one test stays in the store for the calls that follow. Helpers reached through
 * call are invoked with the screen Class as target, which serves static methods; instance methods
 * go through Emu.call on d.screen instead.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the dictionary's lookup rests on, called on its own classes in the emulator. */
public class DictionaryRulesTest {
    /**
     * Started once in start and never reset between tests.
     */
    private static Dict d;

    @BeforeClass
    public static void start() throws Exception {
        d = Dict.behindCheck();
    }

    /**
     * Method.invoke ignores the target for a static method, so passing the Class works only for
     * static helpers.
     */
    private static Object call(String name, Object... args) throws Exception {
        return Emu.call(d.screenClass, name, args);
    }

    @Test
    public void textFolding() throws Exception {
        // normalize lower-cases and drops accents: Café Ü becomes cafe u.
        assertEquals("cafe u", call("normalize", "Café Ü"));
        // split keeps an empty field between two separators and returns null when the separator
        // never occurs.
        assertArrayEquals(new String[] { "a", "b", "", "c" }, (String[]) call("split", "a|b||c", '|'));
        assertNull(call("split", "abc", '|'));
        // replaceToken replaces the token together with its square brackets.
        assertEquals("a#c", call("replaceToken", "a[AB]c", "AB", "#"));
        assertEquals("x//05y", call("replaceToken", "x[NFDA9]y", "NFDA9", "//05"));
        // cleanText removes the |, the empty [] with one space and the ©, keeps (x), and drops a
        // leading space.
        assertEquals("ab (x) ", call("cleanText", "a|b [] (x) ©"));
        assertEquals("it's", call("cleanText", " it's"));
    }

    @Test
    public void lineBreaking() throws Exception {
        // Each case passes the line and the next character: the cat breaks at the space, abc-def
        // after its hyphen, a lone word followed by - takes the hyphen and @@@ as second part, 貓ab
        // after the wide character, and a don' before the last word with the space kept.
        assertArrayEquals(new String[] { "the", "cat" }, (String[]) call("breakLine", new StringBuffer("the cat"), 's'));
        assertArrayEquals(new String[] { "abc-", "def" }, (String[]) call("breakLine", new StringBuffer("abc-def"), 'g'));
        assertArrayEquals(new String[] { "word-", "@@@" }, (String[]) call("breakLine", new StringBuffer("word"), '-'));
        assertArrayEquals(new String[] { "貓", "ab" }, (String[]) call("breakLine", new StringBuffer("貓ab"), 'c'));
        assertArrayEquals(new String[] { "a ", "don'" }, (String[]) call("breakLine", new StringBuffer("a don'"), 't'));
        // wordStart from index 6 in the cat goes back to 4, where cat begins; lastWideChar gives 3
        // for ab 中c, the index of 中.
        assertEquals(4, call("wordStart", "the cat", 6));
        assertEquals(3, call("lastWideChar", "ab 中c"));
        assertEquals(-2, call("lastWideChar", "中 c"));
    }

    @Test
    public void entryMarkup() throws Exception {
        // layoutEntry fills entryLines from marked-up text at the given width and returns how many
        // lines it used.
        int n = (Integer) Emu.call(d.screen, "layoutEntry", "<w>w\n#Bold `x` words\n$An example.\n+one ~two ^3\n", 170);
        StringBuffer[] lines = (StringBuffer[]) d.get("entryLines");
        String[] out = new String[n];
        for (int i = 0; i < n; i++) {
            out[i] = lines[i].toString();
        }
        // <w> becomes the |w line, the # and $ prefixes go, an opening backquote becomes a space
        // and bracket and a closing one a bracket, ^ becomes spaces, and an empty line ends the
        // entry.
        assertArrayEquals(new String[] { "|w", "Bold  (x) words", "An example.", "+one ~two   3", "" }, out);
        // Text with no < fails with StringIndexOutOfBoundsException instead of being laid out.
        try {
            Emu.call(d.screen, "layoutEntry", "no tag", 170);
            fail("text without '<' is refused");
        } catch (StringIndexOutOfBoundsException e) {
        }
    }

    @Test
    public void prefixOffsetsAndWordIndex() throws Exception {
        // 16050 is the offset the lookup paging test builds its co file around; con and catch give
        // 0.
        assertEquals(16050, call("prefixOffset", "conta"));
        assertEquals(0, call("prefixOffset", "con"));
        assertEquals(0, call("prefixOffset", "catch"));

        // A WordIndex for c keeps parallel arrays; addEntry stores position and size as ints and
        // parses the rank into a short.
        Object index = Emu.suiteClass("WordIndex").getConstructor(char.class).newInstance('c');
        Emu.call(index, "addEntry", "cat", 0, 10, 20, "14", "1", "cat");
        assertEquals(1, Emu.call(index, "size"));
        assertEquals(10, ((int[]) Emu.get(index, "positions"))[0]);
        assertEquals(20, ((int[]) Emu.get(index, "sizes"))[0]);
        assertEquals((short) 14, ((short[]) Emu.get(index, "ranks"))[0]);
        // A rank that is not a number throws NumberFormatException and leaves both words and size
        // at one entry.
        try {
            Emu.call(index, "addEntry", "bad", 0, 1, 1, "x", "1", "bad");
            fail("a rank that is not a number is refused");
        } catch (NumberFormatException e) {
        }
        assertEquals(1, ((java.util.Vector) Emu.get(index, "words")).size());
        assertEquals(1, Emu.call(index, "size"));
    }

    @Test
    public void wrapTextAndGroupNavigation() throws Exception {
        Class canvas = Emu.suiteClass("com.mg.TextCanvas");
        // wrapText splits at the two-character \n escape as well as at a real newline, and an
        // empty string gives one empty line.
        assertArrayEquals(new String[] { "ab", "cd", "ef" }, (String[]) Emu.call(canvas, "wrapText", "ab\\ncd\nef", 1000));
        assertArrayEquals(new String[] { "" }, (String[]) Emu.call(canvas, "wrapText", "", 1000));
        javax.microedition.lcdui.Font f = (javax.microedition.lcdui.Font) Emu.get(canvas, "SMALL_FONT_2");
        // With room for aaa b only, bbb moves to the next line whole and the space stays at the
        // end of the first.
        assertArrayEquals(new String[] { "aaa ", "bbb" }, (String[]) Emu.call(canvas, "wrapText", "aaa bbb", f.stringWidth("aaa b")));

        Object c = d.canvas;
        // Group 0 holds ids 5, 6 and 7 and group 1 none; selectedItems keeps one index per group.
        Emu.set(c, "itemGroups", new int[][] { { 5, 6, 7 }, {} });
        Emu.set(c, "currentGroup", 0);
        ((int[]) Emu.get(c, "selectedItems"))[0] = 0;
        // previousItem on the first item wraps to the last, 7, and nextItem there wraps back to 5.
        Emu.call(c, "previousItem");
        assertEquals(7, Emu.call(c, "getSelectedId"));
        Emu.call(c, "nextItem");
        assertEquals(5, Emu.call(c, "getSelectedId"));
        Emu.set(c, "currentGroup", 1);
        // In an empty group the index stays 0 and getSelectedId returns -1.
        Emu.call(c, "previousItem");
        assertEquals(0, ((int[]) Emu.get(c, "selectedItems"))[1]);
        assertEquals(-1, Emu.call(c, "getSelectedId"));
    }

    /**
     * Joins a record's six columns with | for one-line comparison.
     */
    private static String row(StringBuffer[] r) {
        return r[0] + "|" + r[1] + "|" + r[2] + "|" + r[3] + "|" + r[4] + "|" + r[5];
    }

    /**
     * Sets what a save reads, the typed text, the listed text of row 0 in upper case and row 0
     * selected, then saves with c1, 5, 6, 7 and the keep value.
     */
    private static void save(String method, String typed, int keep) throws Exception {
        Emu.set(d.screen, "inputText", typed);
        ((StringBuffer[]) Emu.get(d.screenClass, "resultItems"))[0] = new StringBuffer(typed.toUpperCase());
        Emu.set(d.screen, "selectedRow", 0);
        Emu.call(d.screen, method, "c1", 5, 6, 7, keep);
    }

    @Test(timeout = 10000)
    public void historyAndBookmarkRecords() throws Exception {
        // History and bookmarks go through the same checks, as both store rows the same way.
        for (String[] kind : new String[][] { { "saveHistory", "loadHistory" }, { "saveBookmark", "loadBookmarks" } }) {
            save(kind[0], "cat", 99);
            save(kind[0], "dog", 99);
            // Saving cat again adds no row but brings it to the front, so two rows remain with cat
            // first.
            save(kind[0], "cat", 99);
            StringBuffer[][] rows = (StringBuffer[][]) Emu.call(d.screen, kind[1]);
            assertEquals(2, rows.length);
            assertEquals("cat|c1|5|6|7|CAT", row(rows[0]));
            assertEquals("dog|c1|5|6|7|DOG", row(rows[1]));
            // With keep 1 saving ox leaves two rows, ox and then cat, the older dog dropped.
            save(kind[0], "ox", 1);
            rows = (StringBuffer[][]) Emu.call(d.screen, kind[1]);
            assertEquals(2, rows.length);
            assertEquals("cat", rows[1][0].toString());
            // With keep -1 eel is added without dropping any row, giving three.
            save(kind[0], "eel", -1);
            assertEquals(3, ((StringBuffer[][]) Emu.call(d.screen, kind[1])).length);
        }

        // deleteHistoryItem works on the records field, so the history is loaded into it first.
        Emu.set(d.screenClass, "records", Emu.call(d.screen, "loadHistory"));
        Emu.set(d.screen, "selectedRow", 2);
        Emu.call(d.screen, "deleteHistoryItem", 2);
        // Deleting the selected row puts the selection back to 0, and EEL and OX remain listed.
        assertEquals(0, d.get("selectedRow"));
        assertArrayEquals(new String[] { "EEL", "OX" }, d.listed());
        Emu.call(d.screen, "clearHistory");
        // clearHistory leaves loadHistory returning null, not an empty array, and the bookmarks
        // untouched.
        assertEquals(null, Emu.call(d.screen, "loadHistory"));
        assertEquals(3, ((StringBuffer[][]) Emu.call(d.screen, "loadBookmarks")).length);
        Emu.set(d.screen, "inputText", "ox");
        Emu.call(d.screen, "addBookmarkEntry", "c1", 5, 6, 7, -1, "cat", "CAT");
        StringBuffer[][] marks = (StringBuffer[][]) Emu.call(d.screen, "loadBookmarks");
        assertEquals("cat eel ox", marks[0][0] + " " + marks[1][0] + " " + marks[2][0]);

        // writeRecord returns the id that readRecord takes; the 1500-character text of wide and
        // ASCII characters must come back unchanged.
        Object rms = Emu.suiteClass("com.mg.RmsStore").newInstance();
        String big5 = new String(new char[750]).replace("\0", "貓a");
        Emu.call(rms, "createStore", "b5");
        assertEquals(big5, Emu.call(rms, "readRecord", "b5", Emu.call(rms, "writeRecord", "b5", big5, 0), 0));

        StringBuffer[][] unsorted = { { null, null, null, null, null, new StringBuffer("b") }, { null, null, null, null, null, new StringBuffer("A") },
                { null, null, null, null, null, new StringBuffer("a") }, null };
        // sortRecords drops null rows and orders by column 5 with A before a; a null array gives
        // an empty one.
        StringBuffer[][] sorted = (StringBuffer[][]) Emu.call(d.screen, "sortRecords", (Object) unsorted);
        assertEquals(3, sorted.length);
        assertEquals("Aab", "" + sorted[0][5] + sorted[1][5] + sorted[2][5]);
        assertEquals(0, ((StringBuffer[][]) Emu.call(d.screen, "sortRecords", (Object) null)).length);
    }
}

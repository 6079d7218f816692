/*
 * Walks the dictionary's other screens from screen 0 by key presses and menu choices, reading the
 * mode number and screen fields to see where each press lands. The keyboard test types by moving a
 * cursor over a key grid; the history and bookmark tests open entries so rows are saved, then
 * list, open and delete them; the settings test saves and reloads them; the info and quit tests
 * page and leave. Each test starts its own Dict on screen 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The keyboard, history, bookmarks, settings, info and quit screens. */
public class DictionaryScreensTest {

    @Test
    public void keyboardGridTypesSearchesAndOpens() throws Exception {
        Dict d = Dict.behindCheck().toScreen0();
        // Key 0 switches screen 0 to the keyboard grid, mode 7.
        d.press('0');
        assertEquals(7, d.mode());
        // DOWN moves one row and each RIGHT one column, giving row 1, column 2.
        d.press(Dict.DOWN, Dict.RIGHT, Dict.RIGHT);
        assertEquals(1, Emu.get(d.screenClass, "keyRow"));
        assertEquals(2, Emu.get(d.screenClass, "keyColumn"));
        // From column 2 four LEFT presses go to 1, 0, then wrap to 9 and 8.
        d.press(Dict.FIRE, Dict.UP, Dict.LEFT, Dict.LEFT, Dict.LEFT, Dict.LEFT);
        assertEquals(0, Emu.get(d.screenClass, "keyRow"));
        assertEquals(8, Emu.get(d.screenClass, "keyColumn"));
        d.press(Dict.FIRE);
        assertEquals("do", d.get("inputText"));
        assertEquals("dock", d.candidates()[0]);
        d.paint();
        assertEquals("dock", d.get("selectedCandidate"));
        // SOFT_LEFT opens the selected candidate from the keyboard without leaving mode 7, and key
        // 0 then returns to screen 0.
        d.press(Dict.SOFT_LEFT);
        assertEquals("dock", d.entry()[1]);
        assertEquals(7, d.mode());
        d.paint();
        d.press('0');
        assertEquals(0, d.mode());
    }

    @Test
    public void historyListsOpensBookmarksAndDeletes() throws Exception {
        Dict d = Dict.behindCheck().toScreen0();
        // Opening cat, closing with 1 and opening catch leaves two history rows, newest first.
        d.type("cat");
        d.open(0);
        d.press('1');
        assertEquals("catch", d.open(1)[1]);

        // Menu item 4 from screen 0 leads to the history list, mode 2.
        d.menu(4);
        assertEquals(2, d.mode());
        assertArrayEquals(new String[] { "catch", "cat" }, d.listed());
        d.paint();
        // DOWN and FIRE open the second row, cat, in the history's own entry view, which key 1
        // closes.
        d.press(Dict.DOWN, Dict.FIRE);
        assertEquals("cat", d.entry()[1]);
        assertEquals(true, Emu.get(d.screenClass, "historyEntryViewOn"));
        d.press('1');
        assertEquals(false, Emu.get(d.screenClass, "historyEntryViewOn"));

        d.menu(2);
        assertEquals(6, d.mode());
        d.press(Dict.SOFT_RIGHT);
        // The selected history row, cat, has been stored as a bookmark with its c1 and number
        // columns.
        StringBuffer[][] bookmarks = (StringBuffer[][]) Emu.call(d.screen, "loadBookmarks");
        assertEquals("cat|c1|1392|96|14|cat", bookmarks[0][0] + "|" + bookmarks[0][1] + "|" + bookmarks[0][2] + "|"
                + bookmarks[0][3] + "|" + bookmarks[0][4] + "|" + bookmarks[0][5]);

        // CLEAR removes one history row, here catch, while the bookmark stays.
        d.press(Dict.CLEAR);
        assertArrayEquals(new String[] { "cat" }, d.listed());
        // Menu item 3 empties the history but leaves the one bookmark.
        d.menu(3);
        assertEquals(2, d.mode());
        assertEquals(0, d.listed().length);
        assertEquals(1, ((StringBuffer[][]) Emu.call(d.screen, "loadBookmarks")).length);
    }

    @Test
    public void bookmarksListOpenAndDelete() throws Exception {
        Dict d = Dict.behindCheck().toScreen0();
        // Opens the first and fourth candidates of ca, cab and cake, so history holds both.
        d.type("ca");
        d.open(0);
        d.press('1');
        d.open(3);
        d.menu(4);
        d.menu(2);
        // The menu steps bookmark both history rows, the second after a DOWN.
        d.press(Dict.SOFT_RIGHT, Dict.DOWN);
        d.menu(2);
        d.press(Dict.SOFT_RIGHT);
        // Menu item 1 leads to the bookmark list, mode 1.
        d.menu(1);
        assertEquals(1, d.mode());
        assertArrayEquals(new String[] { "cab", "cake" }, d.listed());
        d.paint();
        d.press(Dict.FIRE);
        assertEquals("cab", d.entry()[1]);
        assertEquals(true, Emu.get(d.screenClass, "bookmarkEntryViewOn"));
        // 1 closes the entry, DOWN selects cake and CLEAR deletes it, putting the selection back
        // to row 0.
        d.press('1', Dict.DOWN, Dict.CLEAR);
        assertArrayEquals(new String[] { "cab" }, d.listed());
        assertEquals(0, d.get("selectedRow"));
        // Menu item 2 here empties the bookmarks and leaves the two history rows.
        d.menu(2);
        assertEquals(1, d.mode());
        assertEquals(0, d.listed().length);
        assertEquals(2, ((StringBuffer[][]) Emu.call(d.screen, "loadHistory")).length);
    }

    @Test
    public void settingsChangeAndSave() throws Exception {
        Dict d = Dict.behindCheck().toScreen0();
        // Menu item 2 from screen 0 opens settings, mode 12.
        d.menu(2);
        assertEquals(12, d.mode());
        // Three DOWN and four UP presses from row 0 end on row 4, so UP on row 0 wraps to the last
        // row.
        d.press(Dict.RIGHT, Dict.DOWN, Dict.LEFT, Dict.DOWN, Dict.DOWN, Dict.RIGHT, Dict.UP, Dict.UP, Dict.UP, Dict.UP);
        assertEquals(4, d.get("settingsRow"));
        d.press(Dict.LEFT);
        d.paint();
        // SOFT_LEFT stores the settings in the SET record and returns to screen 0.
        d.press(Dict.SOFT_LEFT);
        assertEquals(0, d.mode());
        assertEquals("bcaba", Emu.call(d.screenClass, "readSetting", "SET", 1));

        // Changing two flags in memory and reloading shows loadSettings restores them from the
        // stored record.
        Emu.set(d.screenClass, "soundOn", true);
        Emu.set(d.screenClass, "autoSpeak", false);
        Emu.call(d.screen, "loadSettings");
        assertEquals(false, Emu.get(d.screenClass, "soundOn"));
        assertEquals(2, Emu.get(d.screenClass, "fontSizeLevel"));
        assertEquals(false, Emu.get(d.screenClass, "historySortByTime"));
        assertEquals(true, Emu.get(d.screenClass, "autoSpeak"));
    }

    @Test
    public void infoShowsTwoPages() throws Exception {
        Dict d = Dict.behindCheck().toScreen0();
        // Menu item 1 opens info, mode 5.
        d.menu(1);
        assertEquals(5, d.mode());
        // RIGHT and LEFT switch between pages 0 and 1, wrapping both ways, and DOWN scrolls the
        // page one line.
        d.press(Dict.RIGHT);
        assertEquals(1, Emu.get(d.screenClass, "infoPage"));
        d.paint();
        d.press(Dict.DOWN);
        assertEquals(1, Emu.get(d.canvas, "scrollTop"));
        d.press(Dict.RIGHT);
        assertEquals(0, Emu.get(d.screenClass, "infoPage"));
        d.press(Dict.LEFT);
        assertEquals(1, Emu.get(d.screenClass, "infoPage"));
        d.paint();
        d.press(Dict.SOFT_LEFT);
        assertEquals(0, d.mode());
    }

    @Test
    public void quitDialogNoGoesBackYesExits() throws Exception {
        Dict d = Dict.behindCheck().toScreen0();
        // MENU opens the quit dialog, mode 8, where RIGHT selects choice 1 and FIRE on it returns
        // to screen 0.
        d.press(Dict.MENU);
        assertEquals(8, d.mode());
        d.press(Dict.RIGHT);
        assertEquals(1, Emu.get(d.screenClass, "quitChoice"));
        d.paint();
        d.press(Dict.FIRE);
        assertEquals(0, d.mode());
        // LEFT selects the other choice, and FIRE on it ends the MIDlet.
        d.press(Dict.MENU, Dict.LEFT, Dict.FIRE);
        assertTrue(d.exited());
    }
}

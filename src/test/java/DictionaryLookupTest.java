/*
 * Drives screen 0 of the dictionary by key presses on a Dict and checks the typed text, the
 * candidate list, the opened entry and the history row that opening leaves. Each test starts its
 * own Dict on screen 0 and reads screen fields back by name through Dict.get and Emu. The paging
 * test writes its own index files under target/test-data/oxford and passes that folder's parent as
 * a second class path, so the suite reads 160 known words per prefix.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** Looking up a word on screen 0 by multi-tap, its candidates, its entry and its history. */
public class DictionaryLookupTest {

    @Test
    public void typeAWordOpenItsEntryAndClear() throws Exception {
        Dict d = Dict.behindCheck().toScreen0();
        assertEquals(0, d.mode());

        // Three presses of 2 leave c still composing, and the sleep lets the multi-tap timeout
        // commit it to inputText with composingText emptied.
        d.press('2', '2', '2');
        assertEquals("c", d.get("composingText"));
        Thread.sleep(1700);
        assertEquals("c", d.get("inputText"));
        assertEquals("", d.get("composingText"));
        // RIGHT commits the pending letter at once: 2 then RIGHT adds a, and 8 stays composing
        // until the next RIGHT turns it into t.
        d.press('2', Dict.RIGHT, '8');
        assertEquals("ca", d.get("inputText"));
        d.press(Dict.RIGHT);
        assertEquals("cat", d.get("inputText"));
        assertArrayEquals(new String[] { "cat", "catch", "cave" }, d.candidates());

        d.press(Dict.DOWN);
        d.paint();
        assertEquals("catch", d.get("selectedCandidate"));
        d.press(Dict.UP);
        d.paint();
        assertEquals("cat", d.get("selectedCandidate"));
        d.press(Dict.FIRE);
        String[] entry = d.entry();
        // The entry comes back as laid-out lines: the | marker line, the headword, the wrapped
        // definition, the example, the line of +, ~, \ and // tokens and a closing empty line.
        assertArrayEquals(new String[] { "|", "cat", "n. 貓 a small furry animal kept as", "a pet", "The cat is asleep.",
                "+cats ~CAT \\cat //00", "" }, entry);
        assertEquals(true, Emu.get(d.screenClass, "entryViewOn"));
        d.paint();

        // Opening the entry stored it as the newest history row, with the listed text in column 5
        // and c1 in column 1.
        StringBuffer[][] history = (StringBuffer[][]) Emu.call(d.screen, "loadHistory");
        assertEquals("cat", history[0][5].toString());
        assertEquals("c1", history[0][1].toString());

        // Key 1 closes the entry view, and each CLEAR drops one letter and redoes the candidates,
        // so ca lists cab first.
        d.press('1');
        assertEquals(false, Emu.get(d.screenClass, "entryViewOn"));
        d.press(Dict.CLEAR);
        assertEquals("ca", d.get("inputText"));
        assertEquals("cab", d.candidates()[0]);
        d.press(Dict.CLEAR, Dict.CLEAR, Dict.CLEAR);
        assertEquals("", d.get("inputText"));
        // Emptying the input also empties the first entry line.
        assertEquals(null, ((StringBuffer[]) d.get("entryLines"))[0]);
    }

    @Test
    public void wordWithoutEntriesShowsNoResults() throws Exception {
        Dict d = Dict.behindCheck().toScreen0();
        // 3 gives d, three 6 presses give o and two give n, with RIGHT committing each letter.
        d.press('3', Dict.RIGHT, '6', '6', '6', Dict.RIGHT, '6', '6', Dict.RIGHT);
        assertEquals("don", d.get("inputText"));
        assertEquals(0, d.candidates().length);
        d.paint();
        // With no candidates the painted list shows no results, and FIRE opens no entry.
        assertEquals("no results", d.get("selectedCandidate"));
        d.press(Dict.FIRE);
        assertEquals(false, Emu.get(d.screenClass, "entryViewOn"));
    }

    @Test
    public void movingPastRow75LoadsTheNextRows() throws Exception {
        File dir = new File("target/test-data/oxford");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "index_zo.dat"));
        // Writes zoaa to zogd: i / 26 picks the third letter and i % 26 the fourth, so i = 159
        // gives g and d.
        for (int i = 0; i < 160; i++) {
            out.write(("zo" + (char) ('a' + i / 26) + (char) ('a' + i % 26) + "|-1|0|0|1|1\n").getBytes("UTF-8"));
        }
        out.close();
        // Words from "conta" start at character 16050, where prefixOffset sends a longer key.
        out = new FileOutputStream(new File(dir, "index_co.dat"));
        // A single filler word pushes the conta words to character 16050: 2 for co, 16036 a's and
        // 12 for the fields and newline.
        out.write(("co" + new String(new char[16036]).replace('\0', 'a') + "|-1|0|0|1|1\n").getBytes("UTF-8"));
        for (int i = 0; i < 160; i++) {
            out.write(("conta" + (char) ('a' + i / 26) + (char) ('a' + i % 26) + "|-1|0|0|1|1\n").getBytes("UTF-8"));
        }
        out.close();
        // The parent of oxford is the second class path entry, so the suite reads
        // oxford/index_*.dat from there.
        Dict d = Dict.behindCheck(new File("target/classes"), dir.getParentFile()).toScreen0();
        // Four presses of 9 give z and three of 6 give o.
        d.press('9', '9', '9', '9', Dict.RIGHT, '6', '6', '6', Dict.RIGHT);
        assertEquals("zo", d.get("inputText"));
        // Only 100 of the 160 zo words are loaded at first.
        assertEquals(100, d.candidates().length);
        // Moving the selection past row 75 loads the next rows: the list now starts at zoby, word
        // 50 (50 / 26 = 1 gives b, 50 % 26 = 24 gives y), with selectedRow and indexLine both at
        // 50.
        for (int i = 0; i < 76; i++) {
            d.press(Dict.DOWN);
        }
        String[] next = d.candidates();
        assertEquals("zoby", next[0]);
        assertEquals(50, d.get("selectedRow"));
        assertEquals(50, d.get("indexLine"));

        d.press(Dict.CLEAR, Dict.CLEAR);
        // type returns the candidates of conta, read from the co file at the offset prefixOffset
        // gives.
        assertEquals("contaaa", d.type("conta")[0]);
        for (int i = 0; i < 76; i++) {
            d.press(Dict.DOWN);
        }
        // The same paging on the co file, whose first line is the long filler, ends with indexLine
        // at 51 instead of 50.
        assertEquals("contaby", d.candidates()[0]);
        assertEquals(51, d.get("indexLine"));
    }
}
